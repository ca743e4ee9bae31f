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
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** Jobs 9-13: the latest share stream, likes, comments, share options and the full-size photo. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	String bob, ann;

	@Before
	public void setUp() throws Exception {
		startServer();
		bob = call("signup/signup_service", "user_email", "bob@example.com", "user_password", "pw",
				"user_nickname", "Bob", "device_type", "android").getString("howeatoken");
		signUp("ann@example.com", "secret", "Ann");
		ann = pref("howeatoken");
	}

	static int post(String token, int type, String content, String... more) throws Exception {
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
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof Share)
				ids.add(((Share) l.getAdapter().getItem(i)).share_id);
		return ids;
	}

	/** The share's row, scrolled into view. */
	static View row(ListView l, int id) {
		int p = ids(l).indexOf(id) + l.getHeaderViewsCount();
		assertTrue("no row for share " + id, p >= l.getHeaderViewsCount());
		if (p < l.getFirstVisiblePosition() || p > l.getLastVisiblePosition()) {
			l.setSelection(p);
			idle();
		}
		return l.getChildAt(p - l.getFirstVisiblePosition());
	}


	/** A slow drag (no fling) from y0 to y1. */
	static void drag(View v, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, y1, 0));
		idle();
	}

	static JSONObject share(int id) throws Exception {
		for (JSONObject s : ServerStandIn.shares)
			if (s.getInt("share_id") == id)
				return s;
		return null;
	}

	@Test
	public void latestStreamShowsTheCacheLoadsMoreAndRefreshes() throws Exception {
		for (int i = 0; i < 30; i++)
			post(bob, i % 7, "bob " + i);
		ShareListActivity a = openStream();
		ListView l = list(a);
		List<Integer> first = ids(l);
		assertEquals(25, first.size());
		assertEquals(first.get(24), (Integer) new JSONArray(pref("share_stream")).getJSONObject(24).getInt("share_id"));
		drag(l, l.getHeight() - 10, 10);
		List<Integer> all = ids(l);
		assertEquals(30, all.size());
		assertEquals(first, all.subList(0, 25));
		for (int i = 1; i < all.size(); i++)
			assertTrue(all.toString(), all.get(i) < all.get(i - 1));
		assertEquals(25, new JSONArray(pref("share_stream")).length());

		int fresh = post(bob, 3, "fresh");
		l.setSelection(0);
		idle();
		View pull = l;
		while (!(pull instanceof PullToRefreshLayout))
			pull = (View) pull.getParent();
		drag(pull, 20, 400);
		assertEquals(fresh, (int) ids(l).get(0));
		assertEquals(25, ids(l).size());
		synchronized (ServerStandIn.class) { // reopened: the cached page shows before the server answers
			assertEquals(ids(l), ids(list(Robolectric.buildActivity(ShareListActivity.class, a.getIntent()).setup().get())));
		}
		idle();
	}

	@Test
	public void likeAndUnlikeAndSeeWhoLiked() throws Exception {
		int id = post(bob, 1, "clouds");
		call("share/insert_share_likes?howeatoken=" + bob, "share_id", "" + id);
		ShareListActivity a = openStream();
		View row = row(list(a), id);
		ToggleButton like = (ToggleButton) row.findViewById(R.id.like_btn);
		assertFalse(like.isChecked());
		assertEquals("1", text(row, R.id.like_count_txt));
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
		ShareLikeActivity likers = Robolectric.buildActivity(ShareLikeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ListView ll = (ListView) likers.findViewById(android.R.id.list);
		assertEquals("Ann", text(ll.getChildAt(0), android.R.id.text1));
		assertEquals("Bob", text(ll.getChildAt(1), android.R.id.text1));

		click(row, R.id.like_btn);
		assertFalse(like.isChecked());
		assertEquals("1", text(row, R.id.like_count_txt));
		JSONArray likes = share(id).getJSONArray("share_likes");
		assertEquals(1, likes.length());
		assertNotEquals(pref("user_id"), likes.getJSONObject(0).getString("user_id"));
	}

	static void comment(ShareListActivity a, int id, String... texts) {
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
		ViewGroup g = (ViewGroup) row.findViewById(R.id.post_comment_layout);
		for (int i = 0; g.getVisibility() == View.VISIBLE && i < g.getChildCount(); i++)
			r.add(text(g.getChildAt(i), R.id.comment_txt));
		return r;
	}

	@Test
	public void commentsShowTheLatestThreeInTheirRow() throws Exception {
		int rain = post(bob, 2, "rain"), snow = post(bob, 3, "snow");
		ShareListActivity a = openStream();
		comment(a, rain, "  ");
		assertEquals(0, share(rain).getJSONArray("share_comment").length());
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
		assertEquals(3, rowComments(row(list(a), rain)).size());
	}

	@Test
	public void optionsDeleteMyShareOrSendAnothers() throws Exception {
		int bobs = post(bob, 1, "clouds"), mine = post(ann, 4, "fog");
		ShareListActivity a = openStream();
		ListView l = list(a);
		View other = row(l, bobs);
		assertEquals("Share", text(other, R.id.option_txt));
		click(other, R.id.option_btn);
		assertNull(a.getSupportFragmentManager().findFragmentByTag("ListDialogFragment"));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://share-site.example/index.php?phid=" + bobs, send.getStringExtra(Intent.EXTRA_TEXT));

		View own = row(l, mine);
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
		File file = File.createTempFile("photo", ".jpg");
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		int id = post(bob, 0, "sun", "theFile:file", file.getPath());
		ShareListActivity a = openStream();
		((ViewGroup) row(list(a), id).findViewById(R.id.post_photo_holder)).getChildAt(0).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals("https://s3.amazonaws.com/example_bucket/" + share(id).getString("share_photo_url"),
				detail.getStringExtra("extra_image"));
		ShareDetailActivity d = Robolectric.buildActivity(ShareDetailActivity.class, detail).setup().get();
		idle();
		assertEquals(200, ((ImageView) d.findViewById(R.id.detail_image)).getDrawable().getIntrinsicWidth());
	}
}
