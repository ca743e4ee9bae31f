/*
 * Simulates push delivery. push() broadcasts a C2DM RECEIVE intent with string extras, checks that
 * the receiver started GcmIntentService, runs that service by hand and returns the shadow
 * notification manager. Tests read the posted notification's text and defaults, then take the last
 * intent saved in its content PendingIntent and open it as a real activity to see which share or
 * question it leads to.
 */
package com.eh.howeather;

import static com.eh.howeather.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.eh.helper.SharedPref;
import com.eh.host.ServerStandIn;
import com.eh.viewModel.Share;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 23: a push message becomes a notification that opens its share or question. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Before
	public void setUp() throws Exception {
		startServer();
		shadowOf(signUp("ann@example.com", "secret", "Ann")).getNextStartedActivity();
	}

	/** Delivers a push broadcast as the system does and runs the service the receiver starts. */
	private static ShadowNotificationManager push(String... extras) {
		// Extras come as alternating key and value pairs; an odd count throws on the missing
		// value.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2)
			push.putExtra(extras[i], extras[i + 1]);
		app().sendBroadcast(push);
		idle();
		// Robolectric records the started service but does not run it, so the test builds the
		// service and calls handleIntent itself.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * A content PendingIntent may hold a stack of intents; the last one is the screen the
	 * notification opens.
	 */
	private static Intent opens(Notification note) {
		Intent[] intents = shadowOf(note.contentIntent).getSavedIntents();
		return intents[intents.length - 1];
	}

	@Test
	public void aCommentPushOpensTheShare() throws Exception {
		int share = call("share/insert_share?howeatoken=" + pref("howeatoken"), "share_weather_type", "1", "share_content",
				"Sunny", "share_latitude", "25.03", "share_longitude", "121.56").getInt("share_id");
		String bob = call("signup/signup_service", "user_email", "bob@example.com", "user_password", "pw", "user_nickname",
				"Bob", "device_type", "2").getString("howeatoken");
		call("share/insert_share_comment?howeatoken=" + bob, "share_id", "" + share, "share_comment_content", "Nice");
		// The newest server notification supplies the notification_id the push carries, so opening
		// the share can mark that row read.
		JSONObject n = ServerStandIn.notifications.get(ServerStandIn.notifications.size() - 1);

		Notification note = push("PUSH_MESSAGE_TYPE", "0", "post_id", "" + share, "user_nickname", "Bob",
				"notification_id", n.getString("notification_id"), "comment", "Nice").getNotification(0);
		// The text joins the nickname, the share phrase and the comment.
		assertEquals("Bob commented on your share Nice", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = opens(note);
		assertEquals(ShareListActivity.class.getName(), open.getComponent().getClassName());

		Activity list = Robolectric.buildActivity(ShareListActivity.class, open).setup().get();
		idle();
		// Opening the share list sets notification_is_record to 1 on the server.
		assertEquals(1, n.getInt("notification_is_record"));
		ListView rows = (ListView) list.findViewById(R.id.post_listiew);
		assertEquals(share, ((Share) rows.getAdapter().getItem(0)).share_id);
	}

	@Test
	public void aQuestionPushFollowsTheSoundSettingAndSystemMessagesPostNothing() {
		SharedPref.newInstance().setMyPref(app(), "notification_sound", "false");
		// A deleted_messages system message posts no notification.
		assertEquals(0, push("message_type", "deleted_messages", "total_deleted", "3").size());

		ShadowNotificationManager nm = push("PUSH_MESSAGE_TYPE", "2", "post_id", "7", "user_nickname", "Bob",
				"notification_id", "9");
		assertEquals(1, nm.size());
		// The notification id follows PUSH_MESSAGE_TYPE: type 0 posted under id 0 above, and type
		// 2 posts under id 2 here.
		Notification note = nm.getNotification(2);
		assertEquals("Bob answered your question", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With notification_sound "false", defaults carry only DEFAULT_VIBRATE, with no sound.
		assertEquals(Notification.DEFAULT_VIBRATE, note.defaults);
		Intent open = opens(note);
		assertEquals(QuestionListActivity.class.getName(), open.getComponent().getClassName());
		// post_id and notification_id arrive as string extras, and fromNotification tells the list
		// to mark the notification read.
		assertEquals("7", open.getStringExtra("selectedQuestionId"));
		assertEquals("9", open.getStringExtra("notification_id"));
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}
}
