/*
 * Robolectric tests of the map screens: MainActivity's map, drawer search and settings,
 * WeatherMapActivity, and the list, profile and notification screens they open. setUp starts the
 * server and fixes the device location. It signs one user up with signUp and reads that token from
 * preferences, and creates a second user with a direct signup call. Each test then seeds shares
 * and questions through call, or by editing ServerStandIn's static lists, before it shows a
 * screen. Helpers read the map back: shown gives visible markers as sorted "title | snippet"
 * texts, fetched gives every held marker title, and assertCamera checks the target and zoom.
 */
package com.eh.howeather;

import static com.eh.howeather.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;

import com.eh.host.ServerStandIn;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 4-7, 14, 22 (the count badge) and 29: the map screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	/**
	 * Tests expect the main map to open on this point at zoom 13; the location-settings test
	 * applies it again.
	 */
	static final double LAT = 25.0339, LNG = 121.5645; // where Ann stands
	/**
	 * ann's token comes from preferences and bob's from the signup reply; bobId opens bob's
	 * profile and weather map.
	 */
	String ann, bob, bobId;

	@Before
	public void setUp() throws Exception {
		startServer();
		location(LAT, LNG);
		// The first user signs up through signUp, so the app holds that session and its token is
		// read back from preferences.
		signUp("ann@example.com", "secret", "Ann");
		ann = pref("howeatoken");
		// The second user exists only on the server; his token and id come from the JSON reply,
		// and the app holds no session for him.
		JSONObject b = call("signup/signup_service", "user_email", "bob@example.com", "user_password", "pw",
				"user_nickname", "Bob", "device_type", "android");
		bob = b.getString("howeatoken");
		bobId = b.getString("user_id");
	}

	/**
	 * Posts a share as the token's user and returns its share_id. Numbers go as strings via "" +
	 * value. The assertions below show type 0 as [Sunny], 1 as [Cloudy], 2 as [Rain] and 4 as
	 * [Fog].
	 */
	int share(String token, int type, String text, double lat, double lng) throws Exception {
		return call("share/insert_share?howeatoken=" + token, "share_weather_type", "" + type, "share_content", text,
				"share_latitude", "" + lat, "share_longitude", "" + lng).getInt("share_id");
	}

	/**
	 * Always posts as bob, with reward 0, is_pay 0 and the fixed time_left, photo and distance
	 * fields shown.
	 */
	void question(String text, double lat, double lng) throws Exception {
		call("question/insert_question?howeatoken=" + bob, "question_content", text, "question_reward", "0",
				"question_time_left", "24", "question_is_photo_needed", "0", "question_latitude", "" + lat,
				"question_longitude", "" + lng, "question_distance_limited", "1000", "is_pay", "0");
	}

	/** Dates a share back by some minutes. */
	static void age(int shareId, int minutes) throws Exception {
		// Rewrites share_time in the stored JSON to now minus the given minutes, in yyyy-MM-dd
		// HH:mm:ss form. The 60000L literal keeps the product in long. An unknown id changes
		// nothing.
		for (JSONObject s : ServerStandIn.shares)
			if (s.getInt("share_id") == shareId)
				s.put("share_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date(System.currentTimeMillis() - minutes * 60000L)));
	}

	/**
	 * Builds MainActivity with no intent, then idles so callers see the screen after its queued
	 * startup work.
	 */
	static ActivityController<MainActivity> main() {
		ActivityController<MainActivity> c = show(MainActivity.class, null);
		idle();
		return c;
	}

	/**
	 * Each helper looks the map up again through the fragment with id map, so it follows whatever
	 * fragment the activity holds at that moment.
	 */
	static GoogleMap map(FragmentActivity a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The info-window texts of the markers shown, sorted. */
	static List<String> shown(FragmentActivity a) {
		// Renders each visible marker's info window once per text view and joins title and snippet
		// with " | ". Sorting makes expected lists independent of marker order. Invisible markers
		// are skipped.
		List<String> r = new ArrayList<String>();
		for (Marker m : map(a).getMarkers())
			if (m.isVisible())
				r.add(text(map(a).renderInfoWindow(m), R.id.info_title) + " | "
						+ text(map(a).renderInfoWindow(m), R.id.info_snippt));
		Collections.sort(r);
		return r;
	}

	/**
	 * Returns the first visible marker whose rendered title starts with the prefix. On failure the
	 * message carries the whole shown list.
	 */
	static Marker marker(FragmentActivity a, String titlePrefix) {
		for (Marker m : map(a).getMarkers())
			if (m.isVisible() && text(map(a).renderInfoWindow(m), R.id.info_title).startsWith(titlePrefix))
				return m;
		throw new AssertionError("no marker " + titlePrefix + " in " + shown(a));
	}


	/**
	 * Moves the camera at once, with no animation, then idles so work queued by the move has run
	 * before assertions.
	 */
	static void pan(FragmentActivity a, double lat, double lng, float zoom) {
		map(a).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
		idle();
	}

	/**
	 * The target must match within 1e-6 degrees; the zoom must match exactly (delta 0).
	 */
	static void assertCamera(FragmentActivity a, double lat, double lng, float zoom) {
		CameraPosition c = map(a).getCameraPosition();
		assertEquals(lat, c.target.latitude, 1e-6);
		assertEquals(lng, c.target.longitude, 1e-6);
		assertEquals(zoom, c.zoom, 0);
	}

	@Test
	public void nearbySharesAndQuestionsShowAsClusteredMarkers() throws Exception {
		// The two shares and the question lie a few hundred metres from the user. At zoom 13 the
		// two shares merge into one cluster, titled by the later rain share, while the question
		// keeps its own marker.
		share(bob, 0, "Sunny walk", 25.034, 121.565);
		share(ann, 2, "Light rain", 25.035, 121.566);
		question("Is it windy?", 25.0345, 121.5655);
		share(bob, 1, "Clouds east", 25.034, 121.585); // 116 px away at zoom 13: its own marker
		age(share(bob, 1, "Old clouds", 25.033, 121.564), 12 * 60 + 40); // older than the 12:30 window
		MainActivity a = main().get();
		assertCamera(a, LAT, LNG, 13);
		assertEquals(asList("Is it windy? | just now by Bob", "[Cloudy] Clouds east | just now by Bob",
				"[Rain] Light rain and 1 other shares | Latest share: just now by Ann"), shown(a));
		// Opening the map is expected to log exactly one location on the server.
		assertEquals(1, ServerStandIn.locations.size());

		// A new share inside the same cluster becomes its title after refresh and counts the two
		// earlier shares.
		share(bob, 4, "Fog now", 25.0342, 121.5648);
		click(a.getWindow().getDecorView(), R.id.refresh_btn);
		assertTrue(shown(a).contains("[Fog] Fog now and 2 other shares | Latest share: just now by Bob"));
	}

	@Test
	public void sharesLoadWhereTheMapLiesSouthAndWestOfZero() throws Exception {
		location(-34.6037, -58.3816); // Buenos Aires
		share(bob, 0, "Sunny in Buenos Aires", -34.604, -58.382);
		// Negative latitude and longitude check that shares load on the other side of zero.
		MainActivity a = main().get();
		assertCamera(a, -34.6037, -58.3816, 13);
		assertEquals(asList("[Sunny] Sunny in Buenos Aires | just now by Bob"), shown(a));
	}

	@Test
	public void infoWindowOpensItsListAndTheChoiceComesBack() throws Exception {
		int walk = share(bob, 0, "Sunny walk", 25.034, 121.565);
		share(ann, 2, "Light rain", 25.035, 121.566);
		question("Is it windy?", 25.0345, 121.5655);
		MainActivity a = main().get();

		// Tapping the cluster's window starts ShareListActivity for a result. is_latest defaults
		// to true in the read, so asserting false proves the extra is set to false.
		map(a).clickInfoWindow(marker(a, "[Rain] Light rain and 1"));
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ShareListActivity.class.getName(), started.intent.getComponent().getClassName());
		assertFalse(started.intent.getBooleanExtra("is_latest", true));
		// The list is built from the captured intent, because Robolectric does not start it by
		// itself.
		ShareListActivity list = show(ShareListActivity.class, started.intent).get();
		idle();
		ListView rows = (ListView) list.findViewById(R.id.post_listiew);
		assertEquals(2, rows.getCount());
		// The signed-in user's share is deleted through its row's option menu.
		click(row(rows, "Ann"), R.id.option_btn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // delete
		idle();
		// Tapping the location text of bob's row is expected to finish the list with a result.
		click(row(rows, "Bob"), R.id.location_txt);
		assertTrue(list.isFinishing());
		// The list's result code and intent are handed back to the map by hand.
		shadowOf(a).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idle();
		// Only the walk share remains on the server. The camera moves to its point at zoom 13, and
		// the cluster has split into single markers.
		assertEquals(1, ServerStandIn.shares.size());
		assertEquals(walk, ServerStandIn.shares.get(0).getInt("share_id"));
		assertCamera(a, 25.034, 121.565, 13);
		assertEquals(asList("Is it windy? | just now by Bob", "[Sunny] Sunny walk | just now by Bob"), shown(a));

		// The question's window opens QuestionListActivity; picking its location moves the camera
		// to the question's point.
		map(a).clickInfoWindow(marker(a, "Is it windy?"));
		started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(QuestionListActivity.class.getName(), started.intent.getComponent().getClassName());
		QuestionListActivity qlist = show(QuestionListActivity.class, started.intent).get();
		idle();
		rows = (ListView) qlist.findViewById(R.id.post_listiew);
		assertEquals(1, rows.getCount());
		click(rows.getChildAt(0), R.id.question_location_txt);
		shadowOf(a).receiveResult(started.intent, shadowOf(qlist).getResultCode(), shadowOf(qlist).getResultIntent());
		idle();
		assertCamera(a, 25.0345, 121.5655, 13);
	}

	/**
	 * Searches only laid-out children, so the row must be on screen. The match is on the exact
	 * user_name text.
	 */
	static View row(ListView rows, String nickname) {
		for (int i = 0; i < rows.getChildCount(); i++)
			if (text(rows.getChildAt(i), R.id.user_name).equals(nickname))
				return rows.getChildAt(i);
		throw new AssertionError("no row of " + nickname);
	}

	@Test
	public void drawerSearchFliesThereAndKeepsTheNewestInHistory() throws Exception {
		share(bob, 0, "Sunny in Taichung", 24.1446, 120.6838);
		MainActivity a = main().get();
		// Each pass opens the drawer, focuses the box, types the place and picks the first result.
		// Only the Taichung pick is checked for camera and markers.
		for (String place : new String[] { "Taichung", "Kaohsiung", "Hyde Park", "Taipei" }) {
			clickBarItem(a, R.id.action_drawer);
			EditText box = (EditText) a.findViewById(R.id.search_edtxt);
			box.performClick();
			idle();
			box.setText(place);
			idle();
			pickFirst(a, place);
			if (place.equals("Taichung")) {
				assertCamera(a, 24.1446, 120.6838, 13);
				assertEquals(asList("[Sunny] Sunny in Taichung | just now by Bob"), shown(a));
			}
		}
		clickBarItem(a, R.id.action_drawer);
		// The partial history keeps the three newest picks, newest first, and shows the part of
		// each address before the first comma. The expected names are the results' own titles,
		// such as "Taipei 101" for "Taipei".
		android.view.ViewGroup partial = (android.view.ViewGroup) a.findViewById(R.id.search_history_partial);
		List<String> newest = new ArrayList<String>();
		for (int i = 0; i < partial.getChildCount(); i++)
			newest.add(text(partial.getChildAt(i), R.id.search_address).split(",")[0]);
		assertEquals(asList("Taipei 101", "Hyde Park", "Kaohsiung Harbor"), newest);
		// View all lists all four picks; the oldest, Taichung, is last at position 3.
		click(a.getWindow().getDecorView(), R.id.view_all_layout);
		ListView all = (ListView) a.findViewById(R.id.search_list);
		assertEquals(4, all.getCount());
		all.performItemClick(all.getChildAt(3), 3, 3); // the oldest: Taichung
		idle();
		assertCamera(a, 24.1446, 120.6838, 13);
	}

	static void pickFirst(MainActivity a, String place) {
		ListView results = (ListView) a.findViewById(R.id.search_list);
		// The first result's address must begin with the typed text before it is clicked as
		// position 0, id 0.
		assertTrue(text(results.getChildAt(0), R.id.search_address).startsWith(place));
		results.performItemClick(results.getChildAt(0), 0, 0);
		idle();
	}

	/** Opens the drawer and draws frames, as the screen does, until its slide has ended. */
	static void openDrawer(MainActivity a) {
		clickBarItem(a, R.id.action_drawer);
		View decor = a.getWindow().getDecorView();
		// The frames are drawn into a bitmap the size of the decor view. 40 frames of 16 ms each
		// cover 640 ms of slide.
		Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			decor.draw(frame);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	@Test
	public void afterViewAllAndBackTheDrawerSearchStillShowsRows() throws Exception {
		MainActivity a = main().get();
		for (String place : new String[] { "Kaohsiung", "Taichung", "Hyde Park" }) {
			clickBarItem(a, R.id.action_drawer);
			if (place.equals("Hyde Park")) { // first the oldest from "View all", then Back to the menu
				click(a.getWindow().getDecorView(), R.id.view_all_layout);
				ListView all = (ListView) a.findViewById(R.id.search_list);
				// After two picks the history reads Taichung then Kaohsiung, so position 1 is the
				// oldest, Kaohsiung.
				all.performItemClick(all.getChildAt(1), 1, 1);
				idle();
				// The drawer is fully slid open by drawn frames before Back is pressed, so Back
				// acts on an open drawer.
				openDrawer(a);
				a.onBackPressed();
				idle();
			}
			click(a.getWindow().getDecorView(), R.id.search_edtxt);
			// Typing one key at a time, with idle after each, checks the search as every character
			// arrives.
			for (char key : place.toCharArray()) {
				((EditText) a.findViewById(R.id.search_edtxt)).append("" + key);
				idle();
			}
			pickFirst(a, place);
		}
		// The last pick, Hyde Park, leaves the camera at its coordinates.
		assertCamera(a, 51.5073, -0.1657, 13);
	}

	@Test
	public void afterARecreateTheDrawerSearchKeepsOneResultList() throws Exception {
		ActivityController<MainActivity> c = main();
		clickBarItem(c.get(), R.id.action_drawer);
		click(c.get().getWindow().getDecorView(), R.id.search_edtxt);
		c.recreate(); // e.g. the phone turned
		idle();
		MainActivity a = c.get();
		// One child in the left drawer after recreate means the search view was not added twice.
		assertEquals(1, ((android.view.ViewGroup) a.findViewById(R.id.left_drawer)).getChildCount());
		clickBarItem(a, R.id.action_drawer);
		((EditText) a.findViewById(R.id.search_edtxt)).setText("Taichung");
		idle();
		// One child in the result container means a single result list after recreate.
		assertEquals(1, ((android.view.ViewGroup) a.findViewById(R.id.search_result_container)).getChildCount());
		ListView results = (ListView) a.findViewById(R.id.search_list);
		assertTrue(text(results.getChildAt(0), R.id.search_address).startsWith("Taichung"));
	}

	@Test
	public void mapSettingsSetTheShareWindowAndShowOrHide() throws Exception {
		// The shares are aged 80 and 100 minutes. A window of 1:30 (90 minutes) keeps only the
		// first, and the switch hides the question.
		age(share(bob, 0, "Sunny walk", 25.034, 121.565), 80);
		age(share(bob, 1, "Clouds before", 25.034, 121.585), 100);
		question("Is it windy?", 25.0345, 121.5655);
		MainActivity a = main().get();
		assertEquals(3, shown(a).size());

		Dialog d = openMapSetting(a);
		TimePicker time = (TimePicker) d.findViewById(R.id.map_time_picker);
		time.setHour(1);
		time.setMinute(30);
		((Switch) d.findViewById(R.id.question_switch)).setChecked(false);
		// The save button is clicked through its own root view, the dialog's window, because it is
		// not in the activity's view tree.
		click(d.findViewById(R.id.map_setting_btn).getRootView(), R.id.map_setting_btn);
		// The window is stored in preferences as hours:minutes text.
		assertEquals("1:30", pref("share_time"));
		// The 80-minute share reads "1 h ago", so the age is shown in whole hours.
		assertEquals(asList("[Sunny] Sunny walk | 1 h ago by Bob"), shown(a));

		// This time the switches change and the dialog is dismissed without saving. The new state
		// still applies, and show_share is stored as false.
		d = openMapSetting(a);
		((Switch) d.findViewById(R.id.share_switch)).setChecked(false);
		((Switch) d.findViewById(R.id.question_switch)).setChecked(true);
		d.dismiss();
		idle();
		assertEquals(asList("Is it windy? | just now by Bob"), shown(a));
		assertEquals("false", pref("show_share"));
	}

	static Dialog openMapSetting(MainActivity a) {
		clickBarItem(a, R.id.action_drawer);
		click(a.getWindow().getDecorView(), R.id.map_setting_btn);
		// The dialog is looked up by the MapSettingFragment tag right after the click.
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("MapSettingFragment")).getDialog();
	}

	@Test
	public void weatherMapShowsAUsersSharesAroundTheirLatestPlace() throws Exception {
		share(bob, 0, "Sunny walk", 25.034, 121.565);
		// 30 * 60 minutes is 30 hours, which reads "1 days ago".
		age(share(bob, 2, "Rain at the harbor", 22.6163, 120.2826), 30 * 60);
		share(ann, 3, "Not Bob's", 22.617, 120.283);
		// bob's latest location log at the harbour is where his weather map must centre, at zoom
		// 8.
		call("user/insert_location_log?howeatoken=" + bob, "location_latitude", "22.6163", "location_longitude", "120.2826");
		Intent i = new Intent(app(), ProfileActivity.class).putExtra(MainActivity.CURRENT_USER, false)
				.putExtra(MainActivity.SELECTED_USER_ID, bobId);
		ProfileActivity profile = show(ProfileActivity.class, i).get();
		idle();
		click(profile.getWindow().getDecorView(), R.id.weather_map_btn);
		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(WeatherMapActivity.class.getName(), next.getComponent().getClassName());
		WeatherMapActivity w = show(WeatherMapActivity.class, next).get();
		idle();
		assertCamera(w, 22.6163, 120.2826, 8);
		// The map holds two markers, but only the harbour share is visible; ann's nearby share is
		// not shown.
		assertEquals(2, ((pl.mg6.android.maps.extensions.SupportMapFragment) w.getSupportFragmentManager()
				.findFragmentById(R.id.map)).getExtendedMap().getMarkers().size());
		assertEquals(asList("[Rain] Rain at the harbor | 1 days ago by Bob"), shown(w));
		// The loading dialog is gone once loading has ended.
		assertNull(w.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment"));
	}

	@Test
	public void aWeatherMapFetchFailingLateClosesItsDialogAndShowsNoOldShares() throws Exception {
		share(bob, 0, "Sunny walk", 25.034, 121.565);
		show(WeatherMapActivity.class, new Intent(app(), WeatherMapActivity.class)
				.putExtra(WeatherMapActivity.SELECTED_USER_ID, bobId)); // Bob's map first
		idle();
		// Runnables the AsyncTask shadow would run are collected here instead.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add); // the requests wait until the dialog shows
		WeatherMapActivity w = show(WeatherMapActivity.class, new Intent(app(), WeatherMapActivity.class)
				.putExtra(WeatherMapActivity.SELECTED_USER_ID, pref("user_id"))).get(); // then Ann's, offline
		// One second of main-looper time lets the loading dialog appear while the held requests
		// have not run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(w.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment"));
		// The default executor is restored and the server goes offline. The held requests then run
		// on the real pool, so they fail after the dialog is shown.
		ShadowPausedAsyncTask.overrideExecutor(null);
		ServerStandIn.offline = true;
		for (Runnable r : held)
			AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		idle();
		assertNull(w.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment"));
		// No markers at all: nothing from bob's earlier map carries over.
		assertTrue(fetched(w).isEmpty());
	}

	@Test
	public void notificationCountShowsAsABadge() throws Exception {
		int mine = share(ann, 0, "Sunny walk", 25.034, 121.565);
		// bob liking ann's share gives ann one notification, the count the badge should show.
		call("share/insert_share_likes?howeatoken=" + bob, "share_id", "" + mine);
		MainActivity a = main().get();
		// the action bar's notification item, as the screen keeps it
		java.lang.reflect.Field f = MainActivity.class.getDeclaredField("menu_notification");
		f.setAccessible(true);
		com.actionbarsherlock.view.MenuItem item = (com.actionbarsherlock.view.MenuItem) f.get(a);
		assertTrue(hasBadge(item));
		clickBarItem(a, R.id.action_notification);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
		// The count passes to NotificationActivity, and the badge clears once the screen is
		// opened.
		assertEquals(1, next.getIntExtra(MainActivity.NOTIFICATION_COUNT, 0));
		assertFalse(hasBadge(item));
	}

	static boolean hasBadge(com.actionbarsherlock.view.MenuItem item) {
		// Scans every pixel for a strong red (red above 200, green below 100); any such pixel
		// counts as a badge. The icon must be a BitmapDrawable, or the cast fails.
		Bitmap icon = ((BitmapDrawable) item.getIcon()).getBitmap();
		for (int x = 0; x < icon.getWidth(); x++)
			for (int y = 0; y < icon.getHeight(); y++)
				if (Color.red(icon.getPixel(x, y)) > 200 && Color.green(icon.getPixel(x, y)) < 100)
					return true;
		return false;
	}

	@Test
	public void withoutALocationTheDialogLeadsToTheSettings() throws Exception {
		share(bob, 0, "Sunny walk", 25.034, 121.565);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With every provider disabled there is no location, so the enable-location dialog is
		// expected and no markers appear.
		for (String provider : lm.getAllProviders())
			shadowOf(lm).setProviderEnabled(provider, false);
		ActivityController<MainActivity> c = main();
		MainActivity a = c.get();
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
				.findFragmentByTag("EnableLocationDialogFragment")).getDialog();
		assertEquals(a.getString(R.string.enable_location_msg), shadowOf(d).getMessage());
		assertTrue(shown(a).isEmpty());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button opens the location source settings for a result with request code 1.
		IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(1, settings.requestCode);

		// Mimics leaving for the settings and coming back: pause and stop, location enabled,
		// restart and start, the cancelled result delivered, then resume. The map then loads at
		// the user's position.
		c.pause().stop();
		location(LAT, LNG); // turned on in the settings
		c.restart().start();
		shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		c.resume();
		idle();
		assertCamera(a, LAT, LNG, 13);
		assertEquals(asList("[Sunny] Sunny walk | just now by Bob"), shown(a));
	}

	/** The titles of every marker the map holds, shown or not, sorted. */
	static List<String> fetched(FragmentActivity a) {
		List<String> r = new ArrayList<String>();
		// No visibility filter is applied here, unlike shown, and titles come from the markers
		// rather than rendered windows.
		for (pl.mg6.android.maps.extensions.Marker m : ((pl.mg6.android.maps.extensions.SupportMapFragment) a
				.getSupportFragmentManager().findFragmentById(R.id.map)).getExtendedMap().getMarkers())
			r.add(m.getTitle());
		Collections.sort(r);
		return r;
	}

	@Test
	public void theFetchBoxIsThreeScreensAndOnlyAFarPanRefetches() throws Exception {
		share(bob, 0, "Inside the box", 25.13, LNG); // 1.3 screens north
		share(bob, 1, "Beyond the box", 25.16, LNG); // 1.7 screens north
		MainActivity a = main().get();
		// At the start only the share inside the fetch box is loaded.
		assertEquals(asList("[Sunny] Inside the box"), fetched(a));
		pan(a, 25.075, LNG, 13); // half a screen
		assertEquals(asList("[Sunny] Inside the box"), fetched(a));
		// A pan of more than a screen refetches around the new centre, which now takes in the
		// farther share.
		pan(a, 25.12, LNG, 13); // more than a screen
		assertEquals(asList("[Cloudy] Beyond the box", "[Sunny] Inside the box"), fetched(a));
	}

	@Test
	public void zoomingOutClustersTheSharesButNotTheQuestion() throws Exception {
		share(bob, 0, "Sunny walk", 25.034, 121.565);
		share(bob, 1, "Clouds east", 25.034, 121.585);
		question("Is it windy?", 25.0345, 121.5655);
		MainActivity a = main().get();
		assertEquals(3, shown(a).size());
		// At zoom 11 the two shares, 0.02 degrees of longitude apart, merge into one cluster while
		// the question keeps its own marker. Back at 13 all three separate again.
		pan(a, LAT, LNG, 11);
		assertEquals(asList("Is it windy? | just now by Bob",
				"[Cloudy] Clouds east and 1 other shares | Latest share: just now by Bob"), shown(a));
		pan(a, LAT, LNG, 13);
		assertEquals(3, shown(a).size());
	}

	@Test
	public void aFailedFetchStillAllowsTheNextRefresh() throws Exception {
		MainActivity a = main().get();
		// One object whose latitude is not a number goes into both lists; the same instance is
		// removed from each afterwards.
		JSONObject broken = new JSONObject().put("share_latitude", "?").put("question_latitude", "?");
		ServerStandIn.shares.add(broken); // the server fails both fetches
		ServerStandIn.questions.add(broken);
		View bar = a.getWindow().getDecorView();
		click(bar, R.id.refresh_btn);
		ServerStandIn.shares.remove(broken);
		ServerStandIn.questions.remove(broken);
		share(bob, 0, "Sunny walk", 25.034, 121.565);
		// After the failed refresh the button must be visible again, and a second refresh then
		// loads the new share.
		assertEquals(View.VISIBLE, bar.findViewById(R.id.refresh_btn).getVisibility());
		click(bar, R.id.refresh_btn);
		assertEquals(asList("[Sunny] Sunny walk | just now by Bob"), shown(a));
	}
}
