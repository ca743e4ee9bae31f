/*
 * Checks posting a share from the main map. setUp signs up, sets a device location and shows
 * MainActivity. openPost picks the first chooser entry, keeps the started-for-result intent and
 * builds SharePostActivity from it. Tests pick a weather type, type text, may take a photo and
 * send, then check ServerStandIn's shares and photos and the toasts. Handing the post screen's
 * result back to MainActivity lets them check the map markers and the share stream.
 */
package com.eh.howeather;

import static com.eh.howeather.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.eh.host.ServerStandIn;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 8: a share posted from the map's post chooser. */
@RunWith(RobolectricTestRunner.class)
public class SharePostTest {
	MainActivity main;
	/**
	 * Holds the intent openPost launched, so the post screen's result can be given back to main
	 * through receiveResult with the same request.
	 */
	IntentForResult started;

	@Before
	public void setUp() throws Exception {
		startServer();
		Intent next = shadowOf(signUp("ann@example.com", "secret", "Ann")).getNextStartedActivity();
		// The location is set before the main screen starts, so the post intent carries it as
		// latlng "25.03;121.56".
		location(25.03, 121.56);
		main = show(MainActivity.class, next).get();
		idle();
	}

	SharePostActivity openPost() {
		clickBarItem(main, R.id.action_new);
		DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PostDialogFragment");
		((AlertDialog) chooser.getDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("25.03;121.56", started.intent.getStringExtra("latlng"));
		return Robolectric.buildActivity(SharePostActivity.class, started.intent).setup().get();
	}

	void pickWeather(SharePostActivity post, int type) {
		click(post.getWindow().getDecorView(), R.id.share_weather_btn);
		// The picker is a fragment holding a ViewPager. The first page's grid holds the weather
		// types, and the grid position is passed as both position and id. After a pick the picker
		// must have removed itself.
		WeatherTypeFragment picker = (WeatherTypeFragment) post.getSupportFragmentManager().findFragmentByTag("WeatherTypeFragment");
		ViewPager pager = (ViewPager) picker.getView().findViewById(R.id.pager);
		GridView grid = (GridView) pager.getChildAt(0).findViewById(R.id.weatherTypeGrid);
		grid.performItemClick(grid.getChildAt(type), type, type);
		idle();
		assertNull(post.getSupportFragmentManager().findFragmentByTag("WeatherTypeFragment"));
	}

	void send(SharePostActivity post) {
		click(post.getWindow().getDecorView(), R.id.abs_right_btn);
		idle(); // the screen closes 500 ms after the answer
	}


	@Test
	public void postedShareShowsOnTheMapAndInTheStream() throws Exception {
		SharePostActivity post = openPost();
		send(post);
		// Sending before a weather is picked is refused, and no share is saved.
		assertEquals("Pick the weather first", toastText());
		assertTrue(ServerStandIn.shares.isEmpty());
		pickWeather(post, 2);
		// Grid position 2 shows as "Rain" on the button and is sent as share_weather_type 2.
		assertEquals("Rain", ((Button) post.findViewById(R.id.share_weather_btn)).getText().toString());
		type(post, R.id.share_content_edtxt, "Rain on the way");
		click(post.getWindow().getDecorView(), R.id.share_take_photo_btn);
		// takePhoto answers the camera request, and the preview then turns visible.
		takePhoto(post);
		assertEquals(View.VISIBLE, post.findViewById(R.id.share_photo_img).getVisibility());
		send(post);
		assertEquals("Your share is posted", toastText());
		JSONObject s = ServerStandIn.shares.get(0);
		assertEquals(2, s.getInt("share_weather_type"));
		assertEquals("Rain on the way", s.getString("share_content"));
		assertEquals(121.56, s.getDouble("share_longitude"), 1e-9);
		// The uploaded photo is stored under the path that the share row names.
		assertNotNull(ServerStandIn.photos.get(s.getString("share_photo_url")));
		assertTrue(post.isFinishing());

		// The post screen's result code and intent are passed to main with the original request.
		// This adds the new marker, whose title is the bracketed weather followed by the content.
		shadowOf(main).receiveResult(started.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		idle();
		List<String> titles = new ArrayList<String>();
		for (Marker m : ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers())
			titles.add(m.getTitle());
		assertTrue(titles.toString(), titles.contains("[Rain] Rain on the way"));

		clickBarItem(main, R.id.action_share_list);
		ShareListActivity stream = Robolectric.buildActivity(ShareListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The stream's first refresh is delayed, so the looper is moved on a second before idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idle();
		View row = ((ListView) stream.findViewById(R.id.post_listiew)).getChildAt(0);
		assertEquals("Ann [Rain] Rain on the way", ((TextView) row.findViewById(R.id.content_txt)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.post_photo_holder).getVisibility());
	}

	@Test
	public void cancelledPhotoIsNotSentAndAFailedPostIsReported() throws Exception {
		SharePostActivity post = openPost();
		pickWeather(post, 0);
		click(post.getWindow().getDecorView(), R.id.share_take_photo_btn);
		// Cancelling the camera request leaves no photo: the share goes out with an empty
		// share_photo_url, and nothing is stored.
		shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		send(post);
		assertEquals("", ServerStandIn.shares.get(0).getString("share_photo_url"));
		assertTrue(ServerStandIn.photos.isEmpty());

		post = openPost();
		// The token is signed out on the server before sending, so the post fails and the share
		// count stays at 1.
		call("user/signout?howeatoken=" + pref("howeatoken"));
		pickWeather(post, 1);
		send(post);
		assertEquals("The share could not be posted", toastText());
		assertEquals(1, ServerStandIn.shares.size());
	}
}
