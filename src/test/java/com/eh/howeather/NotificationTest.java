/*
 * Robolectric tests of NotificationActivity's list: the empty hint, pull-to-refresh, paging when a
 * scroll stops, the cached first page, the text and target of each type, and failed loads. setUp
 * clears NotificationFragment's static notificationList by reflection, signs ann up through the UI
 * and bob by a call, and has ann post one share and one question for bob to act on. open builds
 * the activity with a notification_count extra. Helpers read rows through the adapter, drive the
 * scroll listener or dispatch a drag. ServerStandIn is read and switched offline directly to check
 * how the list handles failures.
 */
package com.eh.howeather;

import static com.eh.howeather.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eh.host.ServerStandIn;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 22: the notification list, its paging and refresh, and what each row opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	/**
	 * ann and bob hold "?howeatoken=..." suffixes ready to append to a path; share and question
	 * are the ids of ann's posts.
	 */
	String ann, bob, bobId, share, question;

	@Before
	public void setUp() throws Exception {
		startServer();
		// A fresh process: the fragment keeps its rows in a static list.
		clearStaticList();
		location(25.0339, 121.5645);
		// Consumes the intent that the sign-up screen started.
		shadowOf(signUp("ann@example.com", "secret", "Ann")).getNextStartedActivity();
		ann = "?howeatoken=" + pref("howeatoken");
		JSONObject b = call("signup/signup_service", "user_email", "bob@example.com", "user_password", "pw",
				"user_nickname", "Bob");
		bob = "?howeatoken=" + b.getString("howeatoken");
		bobId = b.getString("user_id");
		share = call("share/insert_share" + ann, "share_weather_type", "2", "share_content", "rain",
				"share_latitude", "25.03", "share_longitude", "121.56").getString("share_id");
		question = question(ann, "0");
	}

	/**
	 * Posts as who with is_pay set to pay ("0" or "1") and returns the question id.
	 */
	String question(String who, String pay) throws Exception {
		return call("question/insert_question" + who, "question_content", "Windy?", "question_reward", "0",
				"question_time_left", "30", "question_is_photo_needed", "0", "question_latitude", "25.03",
				"question_longitude", "121.56", "question_distance_limited", "1000", "is_pay", pay)
				.getString("question_id");
	}

	String answer(String who, String q) throws Exception {
		return call("question/insert_answer" + who, "question_id", q, "answer_content", "yes",
				"answer_latitude", "25.03", "answer_longitude", "121.56").getString("answer_id");
	}

	/**
	 * bob comments on ann's share, which gives ann one comment notification.
	 */
	void comment() throws Exception {
		call("share/insert_share_comment" + bob, "share_id", share, "share_comment_content", "nice");
	}

	NotificationActivity activity;

	/** Opens the list with the count the map screen passes. */
	ListView open(int count) {
		// setup runs the activity through create, start and resume.
		activity = Robolectric.buildActivity(NotificationActivity.class,
				new Intent(app(), NotificationActivity.class).putExtra("notification_count", count)).setup().get();
		idle();
		return (ListView) activity.findViewById(R.id.notification_list);
	}

	static View row(ListView list, int i) {
		// Builds a new row view from the adapter with no recycled view, so positions that are not
		// on screen can be read too.
		return list.getAdapter().getView(i, null, list);
	}

	static String row(ListView list, int i, int id) {
		return text(row(list, i), id);
	}

	static Intent clickRow(ListView list, int i) {
		// Clicks position i with id i and returns the next activity the app started, or null.
		list.performItemClick(row(list, i), i, i);
		idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	static int rows(ListView list) {
		// The adapter count includes header and footer views, so subtracting them leaves only the
		// data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static int id(ListView list, int i) {
		// getItemAtPosition counts headers, so i is a list position.
		return ((com.eh.viewModel.Notification) list.getItemAtPosition(i)).notification_id;
	}

	static void scrollStops(ListView list) {
		// State 0 is SCROLL_STATE_IDLE; the paging tests use it to load the next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
		idle();
	}

	static void pull(ListView list) {
		// Sends a down, moves of 40 and 80 dp and an up to the view two levels above the list.
		// Offsets are scaled by density, so at density 2 the drag ends 160 px below its start.
		View layout = (View) list.getParent().getParent();
		float d = list.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 40 },
				{ MotionEvent.ACTION_MOVE, 80 }, { MotionEvent.ACTION_UP, 80 } })
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, 10 + e[1] * d, 0));
		idle();
	}

	static JSONObject notification(int n) {
		return ServerStandIn.notifications.get(n);
	}

	static void clearStaticList() throws Exception {
		// The list is static, so without this its rows would carry over between tests in one
		// process.
		Field f = NotificationFragment.class.getDeclaredField("notificationList");
		f.setAccessible(true);
		((List<?>) f.get(null)).clear();
	}

	@Test
	public void listRefreshOpenShareAndSender() throws Exception {
		ListView list = open(0);
		// With no notifications, the first child is the hint text.
		assertEquals(app().getString(R.string.no_notification_hint), ((TextView) list.getChildAt(0)).getText().toString());
		// An 80x60 blue JPEG is stored as the share's photo, so the row thumbnail's colour can be
		// checked after decoding.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ServerStandIn.photos.put("p1.jpg", jpeg.toByteArray());
		ServerStandIn.shares.get(0).put("share_photo_url", "p1.jpg");
		comment();
		call("share/insert_share_likes" + bob, "share_id", share);
		pull(list);
		assertEquals(0, list.getHeaderViewsCount());
		assertEquals(2, rows(list));
		// Newest first: the like, posted last, is row 0.
		assertEquals("Bob likes your share", row(list, 0, R.id.right_row_content));
		assertEquals("Bob commented on your share", row(list, 1, R.id.right_row_content));
		assertEquals(app().getResources().getColor(R.color.grey3), ((ColorDrawable) row(list, 1).getBackground()).getColor());

		View thumb = ((ViewGroup) list.getChildAt(0).findViewById(R.id.right_row_photo_holder)).getChildAt(0);
		Bitmap shown = ((BitmapDrawable) ((ImageView) thumb).getDrawable()).getBitmap();
		int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// JPEG compression shifts colours, so the centre pixel is checked against thresholds
		// rather than exact blue.
		assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
		list.getChildAt(0).findViewById(R.id.right_row_username).performClick();
		idle();
		Intent sender = shadowOf(app()).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), sender.getComponent().getClassName());
		assertFalse(sender.getBooleanExtra("current_user", true));
		assertEquals(bobId, sender.getStringExtra("selected_user_id"));

		// Opening the comment row finishes the list and marks only that notification as recorded.
		// notification(0) is the comment, stored first.
		Intent open = clickRow(list, 1);
		assertEquals(ShareListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(share, open.getStringExtra("selectedShareId"));
		assertTrue(activity.isFinishing());
		assertEquals(1, notification(0).getInt("notification_is_record"));
		assertEquals(0, notification(1).getInt("notification_is_record"));
	}

	/** Waits until the background tasks have answered, without running their results yet. */
	static void answered() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Counts consecutive polls, 10 ms apart, in which the pool has no active or queued task.
		// 20 in a row (about 200 ms) ends the wait, and any busy poll resets the count.
		for (int quiet = 0; quiet < 20; Thread.sleep(10))
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
	}

	@Test
	public void failedLoadsHideTheFooterAndEndTheRefresh() throws Exception {
		comment();
		ServerStandIn.offline = true;
		ListView list = open(0);
		// While offline, the only adapter item is the footer, and it is hidden.
		assertEquals(View.GONE, row(list, 0).getVisibility());
		ServerStandIn.offline = false;
		pull(list);
		assertEquals(1, rows(list));
		ServerStandIn.offline = true;
		// Offline again, both a pull and a next-page load fail; one row remains and the footer at
		// position 1 is hidden.
		pull(list);
		scrollStops(list);
		assertEquals(1, rows(list));
		assertEquals(View.GONE, row(list, 1).getVisibility());
		ServerStandIn.offline = false;
		// Once back online, a new comment and a pull give two rows.
		comment();
		pull(list);
		assertEquals(2, rows(list));
	}

	@Test
	public void tappingTheLoadingFooterOpensNothing() throws Exception {
		comment();
		ListView list = open(0);
		// The server stand-in answers under this lock: the next page is still loading.
		synchronized (ServerStandIn.class) {
			// The scroll stop starts a next-page load that blocks on the lock, so the footer stays
			// visible while it is tapped.
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			View footer = list.getChildAt(list.getChildCount() - 1);
			assertEquals(View.VISIBLE, footer.getVisibility());
			float x = list.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			// A tap is a down, then an up 50 ms later, at the footer's centre.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		idle();
		// Nothing was started and no row was added by the tap.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(1, rows(list));
	}

	@Test
	public void aMarkAsReadRefusedAfterTheListClosedShowsTheMessage() throws Exception {
		comment();
		// Built without a count extra.
		ActivityController<NotificationActivity> c = Robolectric.buildActivity(NotificationActivity.class,
				new Intent(app(), NotificationActivity.class)).setup();
		idle();
		ListView list = (ListView) c.get().findViewById(R.id.notification_list);
		ServerStandIn.notifications.clear(); // the server no longer holds it
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Waits until the mark-as-read request is answered; the activity is destroyed before its
		// result runs on the main thread.
		answered();
		c.pause().stop().destroy(); // the click finished the list
		idle();
		assertEquals("No such notification", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pagesByTheLastIdAndCachesTheFirstPage() throws Exception {
		// 30 comments exceed the first page of 25.
		for (int i = 0; i < 30; i++)
			comment();
		ListView list = open(0);
		assertEquals(25, rows(list));
		scrollStops(list);
		assertEquals(30, rows(list));
		// Ids fall strictly from row to row, and the last row holds the oldest, the one stored
		// first.
		for (int i = 1; i < 30; i++)
			assertTrue(id(list, i) < id(list, i - 1));
		assertEquals(notification(0).getInt("notification_id"), id(list, 29));
		// Only the first page of 25 is saved in notification_list_pref.
		assertEquals(25, new JSONArray(pref("notification_list_pref")).length());

		// Next start of the app: the cached first page, and a reload only when the map counted new ones.
		comment();
		// With the static list cleared and count 0, the 25 cached rows come back without a fetch.
		// The new comment is not among them, the footer at 25 is hidden, and row 0 is still
		// notification 29.
		clearStaticList();
		list = open(0);
		assertEquals(25, rows(list));
		assertEquals(View.GONE, list.getAdapter().getView(25, null, list).getVisibility());
		assertEquals(notification(29).getInt("notification_id"), id(list, 0));
		clearStaticList();
		// Count 1 makes the list reload, so row 0 becomes notification 30, the newest.
		list = open(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idle();
		assertEquals(notification(30).getInt("notification_id"), id(list, 0));
	}

	@Test
	public void eachTypeHasItsTextExpAndTarget() throws Exception {
		comment();
		call("share/insert_share_likes" + bob, "share_id", share);
		answer(bob, question);
		String asked = question(bob, "0"), a = answer(ann, asked);
		call("question/insert_answer_scores" + bob, "answer_id", a, "scores", "1");
		call("question/set_best_answer" + bob, "answer_id", a);
		call("user/insert_location_log" + ann, "location_latitude", "25.03", "location_longitude", "121.56");
		String paid = question(bob, "1");
		ListView list = open(0);
		// Expected rows, newest first: the paid question, best answer, answer like, answer, share
		// like and comment.
		String[] texts = { "asks a question near you", "chose your answer as the best", "likes your answer",
				"answered your question", "likes your share", "commented on your share" };
		String[] exps = { "", "EXP +10", "EXP +2", "", "EXP +1", "EXP +1" };
		String[] posts = { paid, asked, asked, question, share, share };
		assertEquals(6, rows(list));
		for (int i = 0; i < 6; i++) {
			assertEquals("Bob " + texts[i], row(list, i, R.id.right_row_content));
			assertEquals(exps[i], row(list, i, R.id.right_row_content_exp));
			// The cut_line divider shows only when the row has an EXP text.
			assertEquals(exps[i].isEmpty() ? View.GONE : View.VISIBLE, row(list, i).findViewById(R.id.cut_line).getVisibility());
			Intent open = clickRow(list, i);
			// Rows 4 and 5 concern the share and open ShareListActivity with selectedShareId; the
			// others open QuestionListActivity with selectedQuestionId.
			boolean isShare = i >= 4;
			assertEquals((isShare ? ShareListActivity.class : QuestionListActivity.class).getName(), open.getComponent().getClassName());
			assertEquals(posts[i], open.getStringExtra(isShare ? "selectedShareId" : "selectedQuestionId"));
		}
	}
}
