package com.eh.howeather;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.internal.view.menu.MenuView;
import com.eh.helper.RestClient;
import com.eh.helper.SharedPref;
import com.eh.host.MediaStoreStandIn;
import com.eh.host.ServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Shared by the job tests: the server stand-in and router, idling until the AsyncTasks have
 * answered, the host's location, and a user signed up through the app's own form.
 */
public class TestSupport {

	/** Starts the server stand-in and the router, with the data reset to the seed. */
	public static void startServer() throws Exception {
		ServerStandIn.start();
		// Reset follows start so each test begins from the seed data, whatever earlier tests
		// wrote.
		ServerStandIn.reset();
		// Content URIs under MediaStore's authority now reach MediaStoreStandIn; takePhoto looks
		// up their files in its files map.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/** Runs the main looper and its clock until the background tasks have been quiet for half a second. */
	public static void idle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// At most 600 rounds of 50 ms looper time, so 30 s simulated. Ten quiet rounds in a row
		// (500 ms) end it early; reaching the limit returns without failing.
		for (int i = 0, quiet = 0; i < 600 && quiet < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty())
				quiet++;
			else
				quiet = 0;
			// Also when quiet: plain threads post to the main looper too, and a task just handed to
			// the pool shows as active only once its thread runs.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Gives the host a fix from both providers. */
	public static void location(double lat, double lng) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix, so code that reads or listens to either one sees it.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** Signs up through AuthActivity's form, as a new user does; returns the activity. */
	public static AuthActivity signUp(String email, String password, String nickname) {
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		// Lets the activity's startup work answer before the form is filled.
		idle();
		type(auth, R.id.email_etxt, email);
		type(auth, R.id.password_etxt, password);
		type(auth, R.id.nickname_etxt, nickname);
		auth.findViewById(R.id.auth_submit).performClick();
		idle();
		return auth;
	}

	/**
	 * Builds and shows an activity as a device does: the server answers no sooner than the
	 * screen's first frames (where the options menu is made), as a real network would.
	 */
	public static <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
		// Setup runs while holding the ServerStandIn class lock, which, per this method's
		// contract, holds back the server's answers until create, start, resume and the options
		// menu are done.
		synchronized (ServerStandIn.class) {
			return Robolectric.buildActivity(type, intent).setup();
		}
	}

	public static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Idles after the click so any background work it started has answered before the caller
	 * checks.
	 */
	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/** Taps the action bar's drawn view of a menu item, as a user does; it must have a width. */
	public static void clickBarItem(Activity activity, int itemId) {
		View item = barItem(activity.getWindow().getDecorView(), itemId);
		assertNotNull("no bar item " + itemId, item);
		// A zero width means the item was never laid out in the bar, so a user could not tap it.
		assertTrue("bar item " + itemId + " has no width", item.getWidth() > 0);
		item.performClick();
		idle();
	}

	/**
	 * Depth-first in child order: the first item view whose menu item has this id wins, and null
	 * comes back when none does.
	 */
	static View barItem(View v, int itemId) {
		if (v instanceof MenuView.ItemView && ((MenuView.ItemView) v).getItemData().getItemId() == itemId)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = barItem(((ViewGroup) v).getChildAt(i), itemId);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The host's camera: answers the activity's pending ACTION_IMAGE_CAPTURE by writing a photo to
	 * its output and returning RESULT_OK. Returns the photo's file.
	 */
	public static File takePhoto(Activity activity) throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// This takes the intent off the shadow's queue, so each call needs its own capture
		// request.
		Intent capture = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// file: URIs name the path directly; any other URI must be one MediaStoreStandIn has
		// mapped to a file.
		File file = new File(output.getScheme().equals("file") ? output.getPath() : MediaStoreStandIn.files.get(output));
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result carries no data intent, so the activity must read the photo from the output
		// URI it chose.
		shadow.receiveResult(capture, Activity.RESULT_OK, null);
		idle();
		return file;
	}

	/** Calls the server as another client would, through the app's RestClient. */
	public static JSONObject call(String url, String... params) throws Exception {
		RestClient client = new RestClient(app());
		client.AddUrl(url);
		// Params alternate name and value: ("city", "Oslo", "days", "3") sends city=Oslo and
		// days=3. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			client.AddParam(params[i], params[i + 1]);
		client.Execute(RestClient.RequestMethod.POST);
		return new JSONObject(client.getResponse());
	}

	public static String text(View root, int id) {
		return ((android.widget.TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The text of the latest custom toast (R.layout.toast_layout). */
	public static String toastText() {
		return ((android.widget.TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()
				.findViewById(R.id.toast_description)).getText().toString();
	}

	public static String pref(String key) {
		return SharedPref.newInstance().getMyPref(app(), key);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
