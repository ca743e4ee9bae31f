/*
 * Exercises the share list screen against ServerStandIn with two users. setUp creates one by a
 * direct server call and signs the other up through the app, keeping both tokens. Shares, likes
 * and comments are seeded with post and call before openStream builds the latest stream, which
 * needs a second of looper time before its first refresh. Rows are found by share id through ids
 * and row, which scroll the list until the row has a child view. Drags, pulls, clicks and child
 * activities built from started intents then drive paging, likes, comments, options and photos,
 * and the asserts read both the rows and the server's lists.
 */
package com.eh.howeather;

import static com.eh.howeather.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.eh.host.ServerStandIn;
import com.eh.viewModel.Share;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** Jobs 9-13: the latest share stream, likes, comments, share options and the full-size photo. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Tokens of the two users: bob exists only through a server call, while ann is the token the
	 * app stores after signing up.
	 */
	String bob, ann;

	@Before
	public void setUp() throws Exception {
		startServer();
		// A direct server call creates this user without the app storing its token.
		bob = call("signup/signup_service", "user_email", "bob@example.com", "user_password", "pw",
				"user_nickname", "Bob", "device_type", "android").getString("howeatoken");
		signUp("ann@example.com", "secret", "Ann");
		// Read after signUp, so this is the token the app itself sends.
		ann = pref("howeatoken");
	}

	static int post(String token, int type, String content, String... more) throws Exception {
		// The form is a flat list of name and value pairs at a fixed location; pairs from more,
		// such as a file field, are appended. The type goes in as text, so 3 becomes "3". The new
		// share_id is returned.
		List<String> p = new ArrayList<String>(Arrays.asList("share_latitude", "25.03", "share_longitude", "121.56",
				"share_weather_type", "" + type, "share_content", content));
		p.addAll(Arrays.asList(more));
		return call("share/insert_share?howeatoken=" + token, p.toArray(new String[0])).getInt("share_id");
	}

	static ShareListActivity openStream() {
		Intent i = new Intent(app(), ShareListActivity.class).putExtra("is_latest", true);
		ShareListActivity a = Robolectric.buildActivity(ShareListActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the first refresh waits 1 s
		idle();
		return a;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.post_listiew);
	}

	static List<Integer> ids(ListView l) {
		// Keeps only adapter items that are Share objects, in list order, and skips any other item
		// kind.
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof Share)
				ids.add(((Share) l.getAdapter().getItem(i)).share_id);
		return ids;
	}

	/** The share's row, scrolled into view. */
	static View row(ListView l, int id) {
		// Adds the header count to turn the share's index into a list position, so with one
		// header, index 2 becomes position 3. A missing id gives indexOf -1, so p falls below the
		// header count and the assert fails.
		int p = ids(l).indexOf(id) + l.getHeaderViewsCount();
		assertTrue("no row for share " + id, p >= l.getHeaderViewsCount());
		// Scrolls only when the row is off screen, because getChildAt counts from the first
		// visible position.
		if (p < l.getFirstVisiblePosition() || p > l.getLastVisiblePosition()) {
			l.setSelection(p);
			idle();
		}
		return l.getChildAt(p - l.getFirstVisiblePosition());
	}


	/** A slow drag (no fling) from y0 to y1. */
	static void drag(View v, float y0, float y1) {
		// All events share one down time. Ten moves 100 ms apart and an up at 2000 ms keep the
		// speed low, so no fling starts. The moves step evenly: from 20 to 400 each step is 38 px.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, y1, 0));
		idle();
	}

	static JSONObject share(int id) throws Exception {
		// A linear search of the server's shares, returning null once a share has been deleted.
		for (JSONObject s : ServerStandIn.shares)
			if (s.getInt("share_id") == id)
				return s;
		return null;
	}

	@Test
	public void latestStreamShowsTheCacheLoadsMoreAndRefreshes() throws Exception {
		// Thirty shares from the other user, with weather types cycling 0 to 6.
		for (int i = 0; i < 30; i++)
			post(bob, i % 7, "bob " + i);
		ShareListActivity a = openStream();
		ListView l = list(a);
		List<Integer> first = ids(l);
		// The first page shows 25 shares, and the cached share_stream preference holds that same
		// page in the same order.
		assertEquals(25, first.size());
		assertEquals(first.get(24), (Integer) new JSONArray(pref("share_stream")).getJSONObject(24).getInt("share_id"));
		// Dragging up to the bottom loads more: 30 in total, the first 25 unchanged and ids
		// strictly descending. The cache still holds 25, so only the first page is kept.
		drag(l, l.getHeight() - 10, 10);
		List<Integer> all = ids(l);
		assertEquals(30, all.size());
		assertEquals(first, all.subList(0, 25));
		for (int i = 1; i < all.size(); i++)
			assertTrue(all.toString(), all.get(i) < all.get(i - 1));
		assertEquals(25, new JSONArray(pref("share_stream")).length());

		// After a refresh the new share is first and the list is back to one page of 25.
		int fresh = post(bob, 3, "fresh");
		pullToRefresh(l);
		assertEquals(fresh, (int) ids(l).get(0));
		assertEquals(25, ids(l).size());
		// Holding the ServerStandIn class monitor blocks any server work that synchronizes on it.
		// The monitor is released before idle, so the reopened screen's request can then finish.
		synchronized (ServerStandIn.class) { // reopened: the cached page shows before the server answers
			assertEquals(ids(l), ids(list(Robolectric.buildActivity(ShareListActivity.class, a.getIntent()).setup().get())));
		}
		idle();
	}

	/** Pulls the list down to refresh; returns whether the refresh bar still shows once it answered. */
	static boolean pullToRefresh(ListView l) {
		// Scrolls to the top first, then climbs the parents to the PullToRefreshLayout and drags
		// down on it. A visible ProgressBar child afterwards means the refresh bar is still up.
		l.setSelection(0);
		idle();
		ViewGroup pull = l;
		while (!(pull instanceof PullToRefreshLayout))
			pull = (ViewGroup) pull.getParent();
		drag(pull, 20, 400);
		for (int i = 0; i < pull.getChildCount(); i++)
			if (pull.getChildAt(i) instanceof ProgressBar && pull.getChildAt(i).getVisibility() == View.VISIBLE)
				return true;
		return false;
	}

	@Test
	public void failedStreamRequestsEndTheirSpinnersAndKeepTheShares() throws Exception {
		for (int i = 0; i < 30; i++)
			post(bob, i % 7, "bob " + i);
		ShareListActivity a = openStream();
		ListView l = list(a);
		// While offline, the last adapter item renders GONE after the failed load, the pull's bar
		// ends, and the 25 shares stay.
		ServerStandIn.offline = true;
		drag(l, l.getHeight() - 10, 10);
		assertEquals(View.GONE, l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l).getVisibility());
		assertFalse(pullToRefresh(l));
		assertEquals(25, ids(l).size());
		// Back online, the next drag loads the other five.
		ServerStandIn.offline = false;
		drag(l, l.getHeight() - 10, 10);
		assertEquals(30, ids(l).size());

		// The marker list is the result array of a two-share stream call, passed as a string
		// extra. That screen too must end its refresh while offline and keep both shares.
		String marker = call("share/get_share_stream?howeatoken=" + ann, "share_count", "2").get("result").toString();
		ShareListActivity m = Robolectric.buildActivity(ShareListActivity.class,
				new Intent(app(), ShareListActivity.class).putExtra("selectedMarkerList", marker)).setup().get();
		idle();
		ServerStandIn.offline = true;
		assertFalse(pullToRefresh(list(m)));
		assertEquals(2, ids(list(m)).size());
	}

	@Test
	public void aTownThatArrivesAfterItsShareLeftTheRowStaysOutOfIt() throws Exception {
		// The first share is at the fixed location, which the asserts expect to resolve to
		// "Taipei". The second, at 23.99, 121.6, has no place listed on the server yet.
		int taipei = post(bob, 1, "clouds");
		int far = call("share/insert_share?howeatoken=" + ann, "share_latitude", "23.99", "share_longitude", "121.6",
				"share_weather_type", "2", "share_content", "rain").getInt("share_id");
		ActivityController<ShareListActivity> c = Robolectric.buildActivity(ShareListActivity.class,
				new Intent(app(), ShareListActivity.class).putExtra("is_latest", true)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idle();
		ListView l = list(c.get());
		assertEquals("Taipei", text(row(l, taipei), R.id.location_txt));
		assertEquals("", text(row(l, far), R.id.location_txt)); // no place within reach yet
		// Adding a place at the far share's coordinates lets a later lookup find its town.
		ServerStandIn.places.add(new JSONObject().put("name", "Hualien").put("locality", "Hualien").put("lat", 23.99).put("lng", 121.6));
		synchronized (ServerStandIn.class) { // the far share's town, looked up again on resume, answers after its deletion
			// pause then resume starts the town lookup again. Option item 0 on the far share,
			// which is the app user's own share, then deletes it before that lookup can be
			// answered. The remaining row must keep its own town.
			c.pause().resume();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			row(l, far).findViewById(R.id.option_btn).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			DialogFragment options = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("ListDialogFragment");
			((AlertDialog) options.getDialog()).getListView().performItemClick(null, 0, 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		idle();
		assertEquals(Arrays.asList(taipei), ids(l));
		assertEquals("Taipei", text(row(l, taipei), R.id.location_txt));
	}

	@Test
	public void likeAndUnlikeAndSeeWhoLiked() throws Exception {
		// The other user likes the share first, so the count starts at 1 and the button is
		// unchecked for the app user.
		int id = post(bob, 1, "clouds");
		call("share/insert_share_likes?howeatoken=" + bob, "share_id", "" + id);
		ShareListActivity a = openStream();
		View row = row(list(a), id);
		ToggleButton like = (ToggleButton) row.findViewById(R.id.like_btn);
		assertFalse(like.isChecked());
		assertEquals("1", text(row, R.id.like_count_txt));
		// Liking checks the button and raises the count to 2 on the row and on the server. It also
		// sends one notification of type 1 for this post from the app user.
		click(row, R.id.like_btn);
		assertTrue(like.isChecked());
		assertEquals("2", text(row, R.id.like_count_txt));
		assertEquals(2, share(id).getJSONArray("share_likes").length());
		JSONObject note = ServerStandIn.notifications.get(0);
		assertEquals(1, ServerStandIn.notifications.size());
		assertEquals(1, note.getInt("notification_type"));
		assertEquals(id, note.getInt("post_id"));
		assertEquals(pref("user_id"), note.getString("user_id_sender"));

		click(row, R.id.view_share_like);
		// The likers screen is built from the intent the row's like link started, and both users
		// show in the asserted order.
		ShareLikeActivity likers = Robolectric.buildActivity(ShareLikeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ListView ll = (ListView) likers.findViewById(android.R.id.list);
		assertEquals("Ann", text(ll.getChildAt(0), android.R.id.text1));
		assertEquals("Bob", text(ll.getChildAt(1), android.R.id.text1));

		// Unliking removes only the app user's like, and the other user's like stays.
		click(row, R.id.like_btn);
		assertFalse(like.isChecked());
		assertEquals("1", text(row, R.id.like_count_txt));
		JSONArray likes = share(id).getJSONArray("share_likes");
		assertEquals(1, likes.length());
		assertNotEquals(pref("user_id"), likes.getJSONObject(0).getString("user_id"));
	}

	@Test
	public void twoLikeScreensOpenTheirOwnLikers() throws Exception {
		int rain = post(bob, 2, "rain"), snow = post(bob, 3, "snow");
		call("share/insert_share_likes?howeatoken=" + bob, "share_id", "" + rain);
		call("share/insert_share_likes?howeatoken=" + bob, "share_id", "" + snow);
		call("share/insert_share_likes?howeatoken=" + ann, "share_id", "" + rain);
		ShareListActivity a = openStream();
		click(row(list(a), rain), R.id.view_share_like);
		// Two likers screens are opened one after another. The first must still list its own
		// share's likers, including the app user, who liked only that share. Tapping that row
		// starts an intent with current_user true.
		ShareLikeActivity first = Robolectric.buildActivity(ShareLikeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		click(row(list(a), snow), R.id.view_share_like);
		Robolectric.buildActivity(ShareLikeActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		ListView ll = (ListView) first.findViewById(android.R.id.list);
		assertEquals("Ann", text(ll.getChildAt(0), android.R.id.text1));
		ll.performItemClick(ll.getChildAt(0), 0, 0);
		assertTrue(shadowOf(first).getNextStartedActivity().getBooleanExtra("current_user", false));
	}

	static void comment(ShareListActivity a, int id, String... texts) {
		// Opens the comment screen for the share's row and sends each text in turn. It then
		// returns that screen's result to the list and idles, so the row updates.
		click(row(list(a), id), R.id.comment_btn);
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		ShareCommentActivity c = Robolectric.buildActivity(ShareCommentActivity.class, started.intent).setup().get();
		for (String t : texts) {
			type(c, R.id.comment_editText, t);
			click(c.getWindow().getDecorView(), R.id.comment_send_btn);
		}
		shadowOf(a).receiveResult(started.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		idle();
	}

	static List<String> rowComments(View row) {
		List<String> r = new ArrayList<String>();
		// Reads each comment's text from the row's comment layout; a layout that is not visible
		// gives an empty list.
		ViewGroup g = (ViewGroup) row.findViewById(R.id.post_comment_layout);
		for (int i = 0; g.getVisibility() == View.VISIBLE && i < g.getChildCount(); i++)
			r.add(text(g.getChildAt(i), R.id.comment_txt));
		return r;
	}

	@Test
	public void commentsShowTheLatestThreeInTheirRow() throws Exception {
		int rain = post(bob, 2, "rain"), snow = post(bob, 3, "snow");
		ShareListActivity a = openStream();
		// A comment of only spaces is not sent to the server.
		comment(a, rain, "  ");
		assertEquals(0, share(rain).getJSONArray("share_comment").length());
		// Four comments give 4 on the server and 4 notifications, the last of type 0. The row
		// shows the newest three, oldest first, with a "View all 4" link.
		comment(a, rain, "one", "two", "three", "four");
		assertEquals(4, share(rain).getJSONArray("share_comment").length());
		assertEquals(4, ServerStandIn.notifications.size());
		assertEquals(0, ServerStandIn.notifications.get(3).getInt("notification_type"));
		View row = row(list(a), rain);
		assertEquals(Arrays.asList("Ann two", "Ann three", "Ann four"), rowComments(row));
		assertEquals("View all 4 comments", text(row, R.id.view_all_comment));
		assertEquals(View.VISIBLE, row.findViewById(R.id.view_all_layout).getVisibility());

		comment(a, snow, "more snow");
		assertEquals(Arrays.asList("Ann more snow"), rowComments(row(list(a), snow)));
		// Commenting on the other share leaves this row at three comments.
		assertEquals(3, rowComments(row(list(a), rain)).size());
	}

	@Test
	public void commentScreensKeepTheirOwnCommentsAndDropAnUnsentOne() throws Exception {
		int rain = post(bob, 2, "rain"), snow = post(bob, 3, "snow");
		call("share/insert_share_comment?howeatoken=" + bob, "share_id", "" + rain, "share_comment_content", "wet");
		call("share/insert_share_comment?howeatoken=" + bob, "share_id", "" + snow, "share_comment_content", "cold");
		ShareListActivity a = openStream();
		click(row(list(a), rain), R.id.comment_btn);
		IntentForResult first = shadowOf(a).getNextStartedActivityForResult();
		ShareCommentActivity c = Robolectric.buildActivity(ShareCommentActivity.class, first.intent).setup().get();
		click(row(list(a), snow), R.id.comment_btn);
		// A second comment screen for the other share is built while the first is open. The first
		// screen's list must then hold only its own two comments, the seeded one and the one it
		// sent. The comment sent while offline is not added.
		Robolectric.buildActivity(ShareCommentActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup();
		type(c, R.id.comment_editText, "more rain");
		click(c.getWindow().getDecorView(), R.id.comment_send_btn);
		ServerStandIn.offline = true;
		type(c, R.id.comment_editText, "lost");
		click(c.getWindow().getDecorView(), R.id.comment_send_btn);
		assertEquals(2, ((ListView) c.findViewById(R.id.share_comment_listview)).getAdapter().getCount());
		shadowOf(a).receiveResult(first.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		idle();
		// Only the screen's own share gains the sent comment, and the other share's row is left as
		// seeded.
		assertEquals(Arrays.asList("Bob wet", "Ann more rain"), rowComments(row(list(a), rain)));
		assertEquals(Arrays.asList("Bob cold"), rowComments(row(list(a), snow)));
	}

	@Test
	public void optionsDeleteMyShareOrSendAnothers() throws Exception {
		int bobs = post(bob, 1, "clouds"), mine = post(ann, 4, "fog");
		ShareListActivity a = openStream();
		ListView l = list(a);
		View other = row(l, bobs);
		// Another user's share offers "Share": it opens a send chooser with the share page link
		// straight away and shows no dialog.
		assertEquals("Share", text(other, R.id.option_txt));
		click(other, R.id.option_btn);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("ListDialogFragment"));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://share-site.example/index.php?phid=" + bobs, send.getStringExtra(Intent.EXTRA_TEXT));

		View own = row(l, mine);
		// The app user's own share offers "Options". Item 0 deletes it from the server and the
		// list. The activity result is RESULT_OK, with the deleted share given as JSON in
		// shareDeleted.
		assertEquals("Options", text(own, R.id.option_txt));
		click(own, R.id.option_btn);
		DialogFragment options = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ListDialogFragment");
		((AlertDialog) options.getDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals(Arrays.asList(bobs), ids(l));
		assertNull(share(mine));
		assertNotNull(share(bobs));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(mine, new JSONArray(shadowOf(a).getResultIntent().getStringExtra("shareDeleted")).getJSONObject(0).getInt("share_id"));
	}

	@Test
	public void photoOpensFullSize() throws Exception {
		// A real 200x100 JPEG is written to a temp file and uploaded with the share through the
		// theFile:file field.
		File file = File.createTempFile("photo", ".jpg");
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		int id = post(bob, 0, "sun", "theFile:file", file.getPath());
		ShareListActivity a = openStream();
		((ViewGroup) row(list(a), id).findViewById(R.id.post_photo_holder)).getChildAt(0).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		// The detail intent carries the stored photo path after the storage prefix. The loaded
		// drawable's width of 200 shows the image kept its full size.
		assertEquals("https://s3.amazonaws.com/example_bucket/" + share(id).getString("share_photo_url"),
				detail.getStringExtra("extra_image"));
		ShareDetailActivity d = Robolectric.buildActivity(ShareDetailActivity.class, detail).setup().get();
		idle();
		assertEquals(200, ((ImageView) d.findViewById(R.id.detail_image)).getDrawable().getIntrinsicWidth());
	}
}
