/*
 * Drives ProfileActivity under Robolectric against ServerStandIn. setUp signs Ann up through the
 * screen and Bob through a direct signup call, and keeps each token as a ready "?howeatoken="
 * query suffix along with each user id. Tests build profile screens with the current_user and
 * selected_user_id extras, then read the text views, the badge rows and the exp bar, or tap
 * through to the coin, map and setting screens. Some tests change ServerStandIn's users or medals
 * lists directly to set up server state. Two tests hold the ServerStandIn class lock while
 * building screens, so no data arrives until the lock is released and idle() runs.
 */
package com.eh.howeather;

import static com.eh.howeather.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.eh.host.ServerStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 19-21: my profile and another user's, changing my badge, my coins. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * ann and bob are query suffixes appended to service paths, and annId and bobId are the ids
	 * those accounts carry; Ann's values are read from the preferences her screen signup wrote.
	 */
	String ann, bob, annId, bobId;

	@Before
	public void setUp() throws Exception {
		startServer();
		// Pops the intent the signup screen started, so it is not mistaken for a later started
		// activity.
		shadowOf(signUp("ann@example.com", "secret", "Ann")).getNextStartedActivity();
		ann = "?howeatoken=" + pref("howeatoken");
		annId = pref("user_id");
		// Bob signs up with a direct service call and not through a screen, so Ann stays the user
		// stored in preferences.
		JSONObject b = call("signup/signup_service", "user_email", "bob@example.com", "user_password", "pw",
				"user_nickname", "Bob");
		bob = "?howeatoken=" + b.getString("howeatoken");
		bobId = b.getString("user_id");
	}

	/** Opens a profile with the extras its callers put (MainActivity, the lists, the notifications). */
	static ProfileActivity profile(boolean me, String userId) {
		// build returns right after setup; idle then lets the profile's requests complete before
		// the caller reads any view.
		ProfileActivity p = build(me, userId);
		idle();
		return p;
	}

	static ProfileActivity build(boolean me, String userId) {
		// setup takes the activity through create, start and resume; tests that need the
		// still-loading state call build directly inside the lock instead of profile.
		return Robolectric.buildActivity(ProfileActivity.class, new Intent(app(), ProfileActivity.class)
				.putExtra("current_user", me).putExtra("selected_user_id", userId)).setup().get();
	}


	/**
	 * Child i of profile_badge_list; the tests expect "Weather reporter" at index 1 and "Curious"
	 * at index 2.
	 */
	static View badgeRow(ProfileActivity p, int i) {
		return ((ViewGroup) p.findViewById(R.id.profile_badge_list)).getChildAt(i);
	}

	/**
	 * A down event and an up event at point (1,1), 10 ms apart, sent through dispatchTouchEvent so
	 * the row gets a real touch sequence, then idle so any dialog or request the tap starts has
	 * run.
	 */
	static void tap(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/**
	 * Linear search of ServerStandIn.users by user_id that returns null on no match; callers chain
	 * put or getInt, so the id must exist.
	 */
	static JSONObject user(String id) throws Exception {
		for (JSONObject u : ServerStandIn.users)
			if (u.getString("user_id").equals(id))
				return u;
		return null;
	}


	/**
	 * Posts a question under the token suffix who, with is_pay pay ("1" paid, "0" free), and
	 * returns its id; the content, reward, time and place are fixed.
	 */
	String question(String who, String pay) throws Exception {
		return call("question/insert_question" + who, "question_content", "Windy?", "question_reward", "0",
				"question_time_left", "30", "question_is_photo_needed", "0", "question_latitude", "25.03",
				"question_longitude", "121.56", "question_distance_limited", "1000", "is_pay", pay)
				.getString("question_id");
	}

	@Test
	public void myProfileShowsStatsBadgeExpAndBadges() throws Exception {
		// Two shares and one answer give Ann the share count 2 and the answer count 1 checked
		// below.
		for (String w : new String[] { "1", "2" })
			call("share/insert_share" + ann, "share_weather_type", w, "share_content", "here",
					"share_latitude", "25.03", "share_longitude", "121.56");
		String answer = call("question/insert_answer" + ann, "question_id", question(bob, "0"), "answer_content", "yes",
				"answer_latitude", "25.03", "answer_longitude", "121.56").getString("answer_id");
		// Bob is the asker, so he scores Ann's answer: her exp goes from 0 to 2 on a bar that ends
		// at 50.
		call("question/insert_answer_scores" + bob, "answer_id", answer, "scores", "1"); // +2 exp
		question(ann, "1"); // a paid question: 5 coins -> 4

		// The location is set before MainActivity starts, and the profile is reached the way a
		// user reaches it, through the bar's profile item.
		location(25.03, 121.56);
		MainActivity main = show(MainActivity.class, null).get();
		idle();
		clickBarItem(main, R.id.action_profile);
		// Replays the intent MainActivity started, so the extras under test are the ones
		// MainActivity actually put.
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		assertEquals("2", text(p, R.id.profile_share_txt));
		assertEquals("1", text(p, R.id.profile_answer_txt));
		assertEquals("1", text(p, R.id.profile_rank_txt));
		assertEquals("Ann", text(p, R.id.profile_nickname));
		assertEquals("Newcomer", text(p, R.id.profile_badge_name));
		// The user's own profile has two pager pages; another user's profile has one, as the next
		// test checks.
		assertEquals(2, ((ViewPager) p.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("0 2 50", text(p, R.id.profile_exp_start) + " " + text(p, R.id.profile_exp_current) + " "
				+ text(p, R.id.profile_exp_end));
		// Row 2's name pins the badge order; the list holds three rows.
		assertEquals("Curious", text(badgeRow(p, 2), R.id.badge_detail_name));
		assertEquals(3, ((ViewGroup) p.findViewById(R.id.profile_badge_list)).getChildCount());
		// The coin preference follows the server balance: 5 at signup, minus 1 for the paid
		// question.
		assertEquals("4", pref("coin"));

		// The map button opens WeatherMapActivity for Ann's own id, and the right bar button opens
		// SettingActivity.
		click(p.getWindow().getDecorView(), R.id.weather_map_btn);
		Intent map = shadowOf(p).getNextStartedActivity();
		assertEquals(WeatherMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(annId, map.getStringExtra("selected_user_id"));
		click(p.getWindow().getDecorView(), R.id.abs_right_btn);
		assertEquals(SettingActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anotherUsersProfile() throws Exception {
		call("share/insert_share" + bob, "share_weather_type", "1", "share_content", "sun",
				"share_latitude", "25.03", "share_longitude", "121.56");
		// Ann's preference must still read her signup 5 afterwards, so a 9 there would mean Bob's
		// balance leaked in.
		user(bobId).put("user_money", 9); // must not become my coin balance
		ProfileActivity p = profile(false, bobId);
		assertEquals("Bob", text(p, R.id.profile_nickname));
		assertEquals("1", text(p, R.id.profile_share_txt));
		// One pager page, the weather-map label and the hidden coin and setting buttons mark the
		// screen as someone else's.
		assertEquals(1, ((ViewPager) p.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(p.getString(R.string.profile_weather_map), text(p, R.id.profile_weather_txt));
		assertEquals(View.GONE, p.findViewById(R.id.profile_coin_btn).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.abs_right_btn).getVisibility());
		assertEquals("5", pref("coin"));
		// A badge tap on another user's profile leaves no EnableLocationDialogFragment; on the
		// user's own profile the fragment appears, as the next test shows.
		tap(badgeRow(p, 1));
		assertNull(p.getSupportFragmentManager().findFragmentByTag("EnableLocationDialogFragment"));
	}

	@Test
	public void anotherProfileOpenedWhileMineLoadsLeavesMineMine() throws Exception {
		// Ann's server balance drops to 4 before either screen loads.
		question(ann, "1"); // a paid question: 5 coins -> 4
		ProfileActivity mine, bobs;
		// The server stand-in answers under this lock: neither profile has its data yet.
		synchronized (ServerStandIn.class) {
			// Both screens are built while ServerStandIn is locked, so their answers come in the
			// same idle; Bob's answer must not overwrite Ann's coins or her screen's own-profile
			// state.
			mine = build(true, annId);
			bobs = build(false, bobId);
		}
		idle();
		assertEquals("4", pref("coin"));
		// Ann's screen still opens the dialog fragment and Bob's does not, so each screen kept its
		// own current_user flag.
		tap(badgeRow(mine, 1));
		assertNotNull(mine.getSupportFragmentManager().findFragmentByTag("EnableLocationDialogFragment"));
		tap(badgeRow(bobs, 1));
		assertNull(bobs.getSupportFragmentManager().findFragmentByTag("EnableLocationDialogFragment"));
	}

	@Test
	public void changeMyBadge() throws Exception {
		ProfileActivity p = profile(true, annId);
		// Tapping row 1 opens a confirm dialog titled with that badge; the positive button stores
		// medal 1 on the server, renames the badge on screen and shows the update_badge_ok toast.
		tap(badgeRow(p, 1));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Weather reporter", shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, user(annId).getInt("user_medal"));
		assertEquals("Weather reporter", text(p, R.id.profile_badge_name));
		assertEquals(p.getString(R.string.update_badge_ok), toastText());
	}

	@Test
	public void badgeChangeCancelledOrRefused() throws Exception {
		ProfileActivity p = profile(true, annId);
		tap(badgeRow(p, 2));
		// The negative button sends nothing: the name stays Newcomer and the server medal stays 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Newcomer", text(p, R.id.profile_badge_name));
		assertEquals(0, user(annId).getInt("user_medal"));
		// The server no longer holds the badge: its message shows and the server keeps the old one.
		ServerStandIn.medals.removeIf(m -> m.optString("user_id").equals(annId) && m.optInt("medal_id") == 2);
		// With medal 2 removed on the server, the positive button now brings back the server's
		// refusal text as a toast.
		tap(badgeRow(p, 2));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("You do not hold this badge", toastText());
		assertEquals(0, user(annId).getInt("user_medal"));
	}

	@Test
	public void expBarSpansByLevel() throws Exception {
		// Each row is {exp, level start, level end}: 49 lies in 0..50, exactly 50 starts 50..200,
		// 320 lies in 200..500 and 12000 in 10000..999999, so a boundary value belongs to the
		// higher level.
		int[][] cases = { { 49, 0, 50 }, { 50, 50, 200 }, { 320, 200, 500 }, { 12000, 10000, 999999 } };
		for (int[] c : cases) {
			user(annId).put("user_exp", c[0]);
			ProfileActivity p = profile(true, annId);
			assertEquals(c[1] + " " + c[0] + " " + c[2], text(p, R.id.profile_exp_start) + " "
					+ text(p, R.id.profile_exp_current) + " " + text(p, R.id.profile_exp_end));
			ProgressBar bar = (ProgressBar) p.findViewById(R.id.profile_exp_bar);
			// The bar's max is the level span and its progress the exp above the start: for 320,
			// max is 500-200=300 and progress is 320-200=120.
			assertEquals(c[2] - c[1], bar.getMax());
			assertEquals(c[0] - c[1], bar.getProgress());
		}
	}

	@Test
	public void myCoinsBalanceAndPackages() throws Exception {
		// The paid question leaves 4 coins, which the profile passes to MyCoinActivity as a string
		// extra that coin_own shows.
		question(ann, "1");
		ProfileActivity p = profile(true, annId);
		click(p.getWindow().getDecorView(), R.id.profile_coin_btn);
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals("4", i.getStringExtra("coin"));
		MyCoinActivity c = Robolectric.buildActivity(MyCoinActivity.class, i).setup().get();
		assertEquals("4", text(c, R.id.coin_own));
		ListView list = (ListView) c.findViewById(R.id.coin_package_list);
		// Four coin packages; the view built for position 1 reads "500 coins".
		assertEquals(4, list.getCount());
		assertEquals("500 coins", text(list.getAdapter().getView(1, null, list), R.id.coin_package));
	}

	@Test
	public void coinEntryWaitsForTheUserData() throws Exception {
		ProfileActivity p;
		// The server stand-in answers under this lock: the user data has not arrived yet.
		synchronized (ServerStandIn.class) {
			p = Robolectric.buildActivity(ProfileActivity.class, new Intent(app(), ProfileActivity.class)
					.putExtra("current_user", true).putExtra("selected_user_id", annId)).setup().get();
			// The user data is still held back, so the coin button must start nothing yet.
			p.findViewById(R.id.profile_coin_btn).performClick();
			assertNull(shadowOf(p).getNextStartedActivity());
		}
		// Once idle delivers the data, the same button opens MyCoinActivity.
		idle();
		click(p.getWindow().getDecorView(), R.id.profile_coin_btn);
		assertEquals(MyCoinActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}
}
