/*
 * Covers posting a question. QuestionPostActivity opens QuestionMapActivity for a result; the test
 * long-presses the map to drop a pin named by the place lookup, confirms with the right bar button
 * and hands the picker's result intent back through receiveResult. The post screen then takes
 * text, the photo switch and the paid-notify toggle, which CostConfirmDialogFragment guards, and
 * sends the question. Tests check ServerStandIn.questions, its notifications, the coin preference
 * and the toasts. ServerStandIn.offline leaves requests unanswered, to show that loading dialogs
 * end and errors appear.
 */
package com.eh.howeather;

import static com.eh.howeather.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.eh.helper.SharedPref;
import com.eh.host.ServerStandIn;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 15: post a question, its place picked on the map, with a paid notification. */
@RunWith(RobolectricTestRunner.class)
public class QuestionPostTest {

	@Before
	public void setUp() throws Exception {
		startServer();
		location(25.04, 121.53);
		signUp("ann@example.com", "secret", "Ann");
	}

	@Test
	public void aNewPlaceForgetsTheLastOnesNameAndCountAndAFailedCountEndsItsDialog() throws Exception {
		// Bob's location log near Taichung is the user that a pick there counts as around.
		call("user/insert_location_log?howeatoken=" + QuestionTest.user("bob"), "location_latitude", "24.15", "location_longitude", "120.68");
		QuestionMapActivity qm = Robolectric.buildActivity(QuestionMapActivity.class,
				new Intent(app(), QuestionMapActivity.class)).setup().get();
		View screen = qm.getWindow().getDecorView();
		// The first pick near Taichung gets its place name.
		map(qm, R.id.map).longClick(new LatLng(24.1446, 120.6838)); // Taichung, bob near
		idle();
		assertEquals("Taichung", map(qm, R.id.map).getMarkers().get(0).getTitle());
		// Offline, the second press gets no place answer: the loading dialog must close and the
		// earlier Taichung pick must be dropped, so confirming reports no place and the picker
		// stays open.
		ServerStandIn.offline = true;
		map(qm, R.id.map).longClick(new LatLng(24.99, 121.3));
		idle();
		assertNull(qm.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment"));
		click(screen, R.id.abs_right_btn);
		assertEquals("Please choose a place first.", toastText());
		assertFalse(qm.isFinishing());
		ServerStandIn.offline = false;
		// Back online, a press in Tokyo is titled unknownPlace and reports 0 users around, instead
		// of carrying Taichung's name or its count.
		map(qm, R.id.map).longClick(new LatLng(35.68, 139.69)); // Tokyo: no known place within reach
		idle();
		click(screen, R.id.abs_right_btn);
		Intent picked = shadowOf(qm).getResultIntent();
		assertEquals(qm.getString(R.string.unknownPlace), picked.getStringExtra("question_title"));
		assertEquals(0, picked.getIntExtra("around_user", -1));
	}


	/**
	 * Finds the dialog fragment by tag, presses button which (a DialogInterface.BUTTON_ constant)
	 * on its AlertDialog and idles; this throws if no fragment has the tag.
	 */
	static void clickDialog(FragmentActivity a, String tag, int which) {
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		d.getButton(which).performClick();
		idle();
	}

	/**
	 * The GoogleMap of the SupportMapFragment with layout id; tests call longClick, getMarkers,
	 * getCircles and getCameraPosition on it.
	 */
	static GoogleMap map(FragmentActivity a, int id) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	@Test
	public void postAPaidQuestionAtAPlacePickedOnTheMap() throws Exception {
		// bob was last seen near Taichung Park
		call("user/insert_location_log?howeatoken=" + QuestionTest.user("bob"), "location_latitude", "24.15", "location_longitude", "120.68");

		MainActivity main = show(MainActivity.class, null).get();
		idle();
		// The new item opens a chooser dialog, and item 1 starts QuestionPostActivity for a
		// result.
		clickBarItem(main, R.id.action_new);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(QuestionPostActivity.class.getName(), open.getComponent().getClassName());
		QuestionPostActivity post = Robolectric.buildActivity(QuestionPostActivity.class, open).setup().get();
		idle();

		click(post.getWindow().getDecorView(), R.id.set_location_btn);
		IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
		QuestionMapActivity qm = Robolectric.buildActivity(QuestionMapActivity.class, pick.intent).setup().get();
		idle();
		// place search: Taichung, then a long press there
		click(qm.getWindow().getDecorView(), R.id.map_search_edtxt);
		type(qm, R.id.map_search_edtxt, "Taichung");
		idle();
		ListView results = (ListView) qm.findViewById(R.id.search_list);
		assertEquals(1, results.getCount());
		// Compares the screen y positions: the first result row must start at or below the bottom
		// edge of the search bar, not behind it.
		int[] row = new int[2], bar = new int[2];
		results.getChildAt(0).getLocationOnScreen(row);
		View searchBar = qm.findViewById(R.id.map_search_bar);
		searchBar.getLocationOnScreen(bar);
		assertTrue("the first result starts under the search bar", row[1] >= bar[1] + searchBar.getHeight());
		results.performItemClick(results.getChildAt(0), 0, 0);
		idle();
		GoogleMap map = map(qm, R.id.map);
		// Picking the result moves the camera to about latitude 24.1446, and a long press at that
		// target drops the named pin with one circle.
		LatLng at = map.getCameraPosition().target;
		assertEquals(24.1446, at.latitude, 1e-3);
		map.longClick(at);
		idle();
		Marker pin = map.getMarkers().get(0);
		assertEquals("Taichung", pin.getTitle());
		assertEquals(2, map.getMarkers().size());
		assertEquals(1, map.getCircles().size());
		click(qm.getWindow().getDecorView(), R.id.abs_right_btn);
		assertEquals(Activity.RESULT_OK, shadowOf(qm).getResultCode());
		// The picker's result is delivered by hand as the platform would deliver it;
		// user_around_txt then shows Bob as the single user near.
		shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(qm).getResultIntent());
		idle();
		assertEquals("1", ((TextView) post.findViewById(R.id.user_around_txt)).getText().toString());

		type(post, R.id.question_content_edtxt, "Is it raining at the park?");
		((Switch) post.findViewById(R.id.required_photo_switch)).setChecked(true);
		// The notify toggle asks for the cost first and turns checked only after the positive
		// button.
		click(post.getWindow().getDecorView(), R.id.notify_toggle);
		clickDialog(post, "CostConfirmDialogFragment", DialogInterface.BUTTON_POSITIVE);
		assertTrue(((ToggleButton) post.findViewById(R.id.notify_toggle)).isChecked());
		click(post.getWindow().getDecorView(), R.id.abs_right_btn);

		// One question is stored with its content, the photo flag and the picked latitude; the
		// paid notification costs a coin (5 to 4) and adds a type 5 notification.
		assertEquals(1, ServerStandIn.questions.size());
		JSONObject q = ServerStandIn.questions.get(0);
		assertEquals("Is it raining at the park?", q.getString("question_content"));
		assertEquals(1, q.getInt("question_is_photo_needed"));
		assertEquals(24.1446, q.getDouble("question_latitude"), 1e-3);
		assertEquals("4", pref("coin"));
		assertEquals("Your question was sent!", toastText());
		assertEquals(5, ServerStandIn.notifications.get(0).getInt("notification_type"));
		// Advancing the main looper by one second runs the post screen's delayed close, after
		// which it finishes with RESULT_OK.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(post.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
	}

	@Test
	public void aPlaceIsNeededAndAPaidNotificationNeedsCoins() throws Exception {
		// The latlng extra gives the screen a "lat;lng" start point but no chosen place, so
		// sending is refused until the picker answers.
		QuestionPostActivity post = Robolectric.buildActivity(QuestionPostActivity.class,
				new Intent(app(), QuestionPostActivity.class).putExtra("latlng", "25.04;121.53")).setup().get();
		View screen = post.getWindow().getDecorView();
		type(post, R.id.question_content_edtxt, "Foggy?");
		click(screen, R.id.abs_right_btn);
		assertEquals("Please choose a place first.", toastText());
		assertTrue(ServerStandIn.questions.isEmpty());

		click(screen, R.id.set_location_btn);
		IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
		QuestionMapActivity qm = Robolectric.buildActivity(QuestionMapActivity.class, pick.intent).setup().get();
		// Confirming the picker with no pin is refused as well, and the picker stays open.
		click(qm.getWindow().getDecorView(), R.id.abs_right_btn);
		assertEquals("Please choose a place first.", toastText());
		assertFalse(qm.isFinishing());
		map(qm, R.id.map).longClick(new LatLng(35.68, 139.69)); // Tokyo: no known place within reach
		idle();
		assertEquals(qm.getString(R.string.unknownPlace), map(qm, R.id.map).getMarkers().get(0).getTitle());
		// A second press near Taipei 101 replaces Tokyo, and nobody is logged near it, so the
		// count shown is "0".
		map(qm, R.id.map).longClick(new LatLng(25.0339, 121.5645));
		idle();
		click(qm.getWindow().getDecorView(), R.id.abs_right_btn);
		shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(qm).getResultIntent());
		idle();
		assertEquals("0", ((TextView) post.findViewById(R.id.user_around_txt)).getText().toString());

		ToggleButton pay = (ToggleButton) post.findViewById(R.id.notify_toggle);
		click(screen, R.id.notify_toggle);
		// Cancelling the cost dialog leaves the toggle off.
		clickDialog(post, "CostConfirmDialogFragment", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(pay.isChecked());

		// With 0 coins in preferences, the positive button is refused with a toast and the toggle
		// stays off.
		SharedPref.newInstance().setMyPref(app(), "coin", "0");
		click(screen, R.id.notify_toggle);
		clickDialog(post, "CostConfirmDialogFragment", DialogInterface.BUTTON_POSITIVE);
		assertFalse(pay.isChecked());
		assertEquals("You do not have enough coins.", toastText());

		// the server holds no coin though the phone still counts one: the post fails
		SharedPref.newInstance().setMyPref(app(), "coin", "1");
		// users.get(0) is Ann, the only account. Her server balance is 0 while the phone counts 1,
		// so the toggle turns on but the post fails, the preference stays "1" and no question is
		// stored.
		ServerStandIn.users.get(0).put("user_money", 0);
		click(screen, R.id.notify_toggle);
		clickDialog(post, "CostConfirmDialogFragment", DialogInterface.BUTTON_POSITIVE);
		assertTrue(pay.isChecked());
		click(screen, R.id.abs_right_btn);
		assertEquals("Your question could not be posted.", toastText());
		assertEquals("1", pref("coin"));
		assertTrue(ServerStandIn.questions.isEmpty());
	}

	/**
	 * A resumed post screen with the same latlng extra, returned as its controller so tests can
	 * drive its lifecycle.
	 */
	static ActivityController<QuestionPostActivity> postScreen() {
		return Robolectric.buildActivity(QuestionPostActivity.class,
				new Intent(app(), QuestionPostActivity.class).putExtra("latlng", "25.04;121.53")).setup();
	}

	/** Picks Taipei 101 on the place picker the screen opened; returns the picker's answer. */
	static Intent pickTaipei(IntentForResult pick) {
		// Long-presses near Taipei 101, idles for the place name, confirms, and returns the intent
		// the picker set as its result.
		QuestionMapActivity qm = Robolectric.buildActivity(QuestionMapActivity.class, pick.intent).setup().get();
		map(qm, R.id.map).longClick(new LatLng(25.0339, 121.5645));
		idle();
		click(qm.getWindow().getDecorView(), R.id.abs_right_btn);
		return shadowOf(qm).getResultIntent();
	}

	/**
	 * Opens the picker from the set-location button and delivers pickTaipei's answer, which leaves
	 * the screen ready to send.
	 */
	static QuestionPostActivity placed(ActivityController<QuestionPostActivity> c) {
		click(c.get().getWindow().getDecorView(), R.id.set_location_btn);
		IntentForResult pick = shadowOf(c.get()).getNextStartedActivityForResult();
		shadowOf(c.get()).receiveResult(pick.intent, Activity.RESULT_OK, pickTaipei(pick));
		idle();
		return c.get();
	}

	@Test
	public void aPostThatGetsNoAnswerEndsItsLoadingAndSaysSo() throws Exception {
		QuestionPostActivity post = placed(postScreen());
		// Offline, the send gets no answer: the loading dialog must be gone and the failure toast
		// shown.
		ServerStandIn.offline = true;
		click(post.getWindow().getDecorView(), R.id.abs_right_btn);
		assertNull(post.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment"));
		assertEquals("Your question could not be posted.", toastText());
	}

	@Test
	public void leavingTheScreenWhileTheQuestionIsPostedIsSafe() throws Exception {
		// the screen goes away while the post runs
		ActivityController<QuestionPostActivity> c = postScreen();
		// The first screen is destroyed while its post is pending; its late answer must not throw
		// into the dead screen.
		placed(c).findViewById(R.id.abs_right_btn).performClick();
		c.pause().stop().destroy();
		idle();

		// back, once the post has answered, before the screen closes itself half a second later
		c = postScreen();
		QuestionPostActivity post = placed(c);
		// Records the toast count, then idles the main looper and sleeps 10 ms per round, up to
		// 500 rounds (about 5 seconds), until a new toast shows the post has answered.
		int toasts = ShadowToast.shownToastCount();
		post.findViewById(R.id.abs_right_btn).performClick();
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("Your question was sent!", toastText());
		// Back is pressed and the screen destroyed before its own delayed close runs.
		post.onBackPressed();
		c.pause().stop().destroy();
		idle();
	}

	@Test
	public void aPlacePickedWhileTheScreenWasRecreatedShowsOnItsMap() throws Exception {
		ActivityController<QuestionPostActivity> c = postScreen();
		click(c.get().getWindow().getDecorView(), R.id.set_location_btn);
		IntentForResult pick = shadowOf(c.get()).getNextStartedActivityForResult();
		Bundle saved = new Bundle();
		// The post screen is saved and destroyed while the picker is open; a new screen is
		// restored from the same Bundle and receives the result before resume, as after a real
		// recreation.
		c.pause().stop().saveInstanceState(saved).destroy();
		Intent picked = pickTaipei(pick);
		c = Robolectric.buildActivity(QuestionPostActivity.class, c.getIntent()).create(saved).start()
				.restoreInstanceState(saved).postCreate(saved);
		shadowOf(c.get()).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, picked);
		c.resume().visible();
		idle();
		// The restored screen's question_map shows the picked place, and sending stores its
		// latitude.
		assertEquals("Taipei", map(c.get(), R.id.question_map).getMarkers().get(0).getTitle());
		click(c.get().getWindow().getDecorView(), R.id.abs_right_btn);
		assertEquals(25.0339, ServerStandIn.questions.get(0).getDouble("question_latitude"), 1e-3);
	}
}
