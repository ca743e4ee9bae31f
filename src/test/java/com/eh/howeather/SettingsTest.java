/*
 * Drives the settings screen under Robolectric against ServerStandIn. Each test signs a user up,
 * builds SettingActivity, and taps preference rows through the list adapter. It then checks
 * toasts, stored preferences, the intents the screen started and the server's lists. The helpers
 * tap, changeNickname and logOut end with idle, so background requests and main-looper work settle
 * before the asserts. Feedback and news tests first tap a row and then build the next activity
 * from the intent the settings screen started, so that order is required.
 */
package com.eh.howeather;

import static com.eh.howeather.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eh.host.ServerStandIn;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 24-28: settings, log out, feedback and news. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private SettingActivity settings;
	private JSONObject me;

	@Before
	public void setUp() throws Exception {
		startServer();
		shadowOf(signUp("ann@example.com", "secret", "Ann")).getNextStartedActivity();
		// The newest user record is the one just signed up. Later asserts read fields from this
		// same object, so changes the server makes to it show through.
		me = ServerStandIn.users.get(ServerStandIn.users.size() - 1);
		// setup() runs create, start, resume and visible, so the preference list exists before
		// idle lets any startup requests finish.
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		idle();
	}

	/** Taps the preference's row in the settings list. */
	private int tap(String key) {
		// The row is found by identity: the adapter item must be the very Preference object that
		// findPreference returns. The position is returned so a caller can render that row again,
		// as the version check does. A key with no row throws an AssertionError carrying the key.
		ListView list = settings.getListView();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == settings.findPreference(key)) {
				// getView with a null convert view builds a fresh row just for this click, and
				// performItemClick fires the same item listener a real tap would.
				list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
				idle();
				return i;
			}
		throw new AssertionError(key);
	}

	/**
	 * Removes and returns the oldest unread intent the settings activity started, or null when
	 * none is queued.
	 */
	private Intent started() {
		return shadowOf(settings).getNextStartedActivity();
	}

	private void changeNickname(String name) {
		// Tapping the row opens the EditTextPreference dialog; the text is set in its field and
		// the positive button commits it, and idle lets the save request and toast finish.
		tap("edittext_nickname");
		((EditTextPreference) settings.findPreference("edittext_nickname")).getEditText().setText(name);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void changeTheNickname() throws Exception {
		// The nickname preference shows the current nickname as its title.
		assertEquals("Ann", settings.findPreference("edittext_nickname").getTitle());
		changeNickname("Bob");
		assertEquals("Your nickname was changed.", toastText());
		assertEquals("Bob", me.getString("user_nickname"));
		assertEquals("Bob", pref("nickname"));
		assertEquals("Bob", settings.findPreference("edittext_nickname").getTitle());

		// A name of only spaces counts as empty: the toast says so, and neither the server record
		// nor the stored preference changes.
		changeNickname("  ");
		assertEquals("The nickname cannot be empty.", toastText());
		assertEquals("Bob", me.getString("user_nickname"));
		assertEquals("Bob", pref("nickname"));
	}

	@Test
	public void switchesVersionAndTheOutsideLinks() {
		// Each pair is the preference key, used as it stands, followed by the stored preference it
		// writes. The first tap turns a default-on switch off ("false") and the second turns it
		// back on ("true").
		String[][] switches = { { "checkbox_virbation", "notification_vibration" }, { "checkbox_sound", "notification_sound" },
				{ "checkbox_save_photo", "save_photo" } };
		for (String[] s : switches) {
			tap(s[0]);
			assertEquals(s[1], "false", pref(s[1]));
			tap(s[0]);
			assertEquals(s[1], "true", pref(s[1]));
		}
		// tap returns the row position, which is used to render that row again and read its
		// right-hand text.
		int version = tap("version");
		ListView list = settings.getListView();
		assertEquals("1.0", ((TextView) list.getAdapter().getView(version, null, list).findViewById(R.id.right_txt)).getText().toString());

		tap("tell_friend");
		// Telling a friend wraps a mailto intent in a chooser; the inner intent sits in
		// EXTRA_INTENT.
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:", mail.getDataString());
		assertEquals("Look at the weather where I am", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		tap("rate_us");
		// With no activity check in force, the rating row opens the store scheme directly.
		assertEquals("market://details?id=com.eh.howeather", started().getDataString());
		tap("facebook");
		assertEquals("https://www.facebook.com/", started().getDataString());
		tap("twitter");
		assertEquals("https://twitter.com/", started().getDataString());

		// With no store app the same listing opens as a web page.
		String web = "http://play.google.com/store/apps/details?id=com.eh.howeather";
		// A match is registered only for the web URL. checkActivities(true) then makes starting an
		// intent with no matching activity throw, so the store-scheme intent cannot start.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = browser.activityInfo.name = "browser";
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		shadowOf(app()).checkActivities(true);
		tap("rate_us");
		assertEquals(web, started().getDataString());
	}

	private void logOut(int button) {
		// Opens the log-out confirmation and presses the given dialog button; idle lets the
		// sign-out request and its handling finish.
		tap("screen_logout");
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void logOutIsRefusedForATokenTheServerNoLongerKnows() {
		// Emptying the server's device list makes the saved token unknown there; the refused
		// sign-out must keep the token, start nothing and leave the screen open.
		ServerStandIn.devices.clear();
		logOut(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Logging out failed. Please try again.", toastText());
		assertNotNull(pref("howeatoken"));
		assertNull(started());
		assertFalse(settings.isFinishing());
	}

	@Test
	public void logOutAfterTheConfirmation() {
		logOut(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(pref("howeatoken"));
		// Counted after the cancel, so the confirmed log-out below must remove exactly one device.
		int devices = ServerStandIn.devices.size();

		logOut(DialogInterface.BUTTON_POSITIVE);
		assertEquals(devices - 1, ServerStandIn.devices.size());
		assertNull(pref("howeatoken"));
		// Log-out clears other stored preferences as well as the token, notification_sound
		// included.
		assertNull(pref("notification_sound"));
		Intent start = started();
		assertEquals(AuthActivity.class.getName(), start.getComponent().getClassName());
		// CLEAR_TASK makes the auth screen replace the whole task, and the settings screen
		// finishes too.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(settings.isFinishing());
		// Building AuthActivity from that very intent checks it opens normally with its nickname
		// field.
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, start).setup().get();
		idle();
		assertNotNull(auth.findViewById(R.id.nickname_etxt));
	}

	@Test
	public void sendFeedback() throws Exception {
		tap("advice_us");
		Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, started()).setup().get();
		int rows = ServerStandIn.feedback.size();
		// Sending with empty content adds no row and keeps the screen open.
		click(feedback.getWindow().getDecorView(), R.id.abs_right_btn);
		assertEquals(rows, ServerStandIn.feedback.size());
		assertFalse(feedback.isFinishing());

		type(feedback, R.id.feedback_content, "More badges, please");
		click(feedback.getWindow().getDecorView(), R.id.abs_right_btn);
		assertEquals("Thank you for your feedback!", toastText());
		idle();
		// The new row sits at index rows, the count taken before sending, so the list was appended
		// to.
		JSONObject row = ServerStandIn.feedback.get(rows);
		assertEquals("More badges, please", row.getString("feedback_content"));
		assertEquals(me.getInt("user_id"), row.getInt("user_id"));
		assertTrue(feedback.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
	}

	@Test
	public void aFailedFeedbackClosesTheLoadingDialogAndSaysSo() {
		tap("advice_us");
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started()).setup().get();
		type(feedback, R.id.feedback_content, "More badges, please");
		// While offline the send fails; the loading dialog fragment must be removed and the
		// failure toast shown.
		ServerStandIn.offline = true;
		click(feedback.getWindow().getDecorView(), R.id.abs_right_btn);
		assertNull(feedback.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment"));
		assertEquals("Your feedback could not be sent.", toastText());
	}

	@Test
	public void feedbackAnsweredWhileTheScreenTurnsClosesTheTurnedScreen() throws Exception {
		tap("advice_us");
		ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class, started()).setup();
		type(c.get(), R.id.feedback_content, "More badges, please");
		c.get().findViewById(R.id.abs_right_btn).performClick();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits until the AsyncTask pool has had no active or queued task for 20 checks in a row,
		// 10 ms apart (about 200 ms of quiet); any busy check resets the count to 0. The main
		// looper is not idled here, so the answer is handled only after recreate.
		for (int quiet = 0; quiet < 20; Thread.sleep(10)) // the server has answered
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
		// recreate destroys the activity and builds a new instance, and c.get() returns the new
		// one: it must show the toast, have no loading dialog and be finishing.
		c.recreate();
		idle();
		assertEquals("Thank you for your feedback!", toastText());
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment"));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void readTheNews() {
		tap("news");
		Activity news = Robolectric.buildActivity(NewsActivity.class, started()).setup().get();
		idle();
		ListView list = (ListView) news.findViewById(R.id.news_listiew);
		// The adapter holds three entries; populateItems lays out child views so that rows can be
		// read with getChildAt.
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		assertEquals("Welcome", ((TextView) list.getChildAt(0).findViewById(R.id.news_title_txt)).getText().toString());
		assertEquals("2013-11-01", ((TextView) list.getChildAt(0).findViewById(R.id.news_time_txt)).getText().toString());
		assertEquals("Badges", ((TextView) list.getChildAt(1).findViewById(R.id.news_title_txt)).getText().toString());
	}
}
