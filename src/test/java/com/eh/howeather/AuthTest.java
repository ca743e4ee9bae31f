/*
 * Drives AuthActivity under Robolectric against ServerStandIn, which the shared TestSupport
 * helpers start before each test. It checks the defaults stored on first start, sign up and sign
 * in, and the form switch between them. It also covers the toasts for empty, taken and wrong
 * input. Outcomes are read from stored preferences, the server's user and device lists, and the
 * next activity started. Network failure is simulated by turning ServerStandIn.offline on and off.
 */
package com.eh.howeather;

import static com.eh.howeather.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.eh.helper.SharedPref;
import com.eh.host.ServerStandIn;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-3: the start, sign up and sign in. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	private static AuthActivity start() {
		// Each call gives a fresh activity run through create, start and resume, then idles before
		// returning it.
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		idle();
		return auth;
	}

	private static String nextStarted(AuthActivity auth) {
		// The shadow hands out each started intent once, so every call consumes one; null means
		// nothing was started.
		Intent next = shadowOf(auth).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void startStoresDefaultsRegistersAndShowsTheSignUpForm() {
		AuthActivity auth = start();
		for (String key : new String[] { "notification_vibration", "notification_sound", "save_photo", "show_share", "show_question" })
			assertEquals(key, "true", pref(key));
		assertEquals("12:30", pref("share_time"));
		assertNotNull(pref("screen_width"));
		assertFalse(pref("registration_id").isEmpty());
		assertEquals("1", pref("appVersion"));
		assertEquals(View.VISIBLE, auth.findViewById(R.id.nickname_etxt).getVisibility());
		assertEquals("Sign up", text(auth, R.id.auth_submit));
		assertNull(nextStarted(auth));
	}

	@Test
	public void startOpensTheMapWhenSignedInAndRegistersAgainAfterAnUpdate() throws Exception {
		// Called only to consume the intent started by the sign up, so the next check reads the
		// one started by the new activity.
		nextStarted(signUp("ann@example.com", "secret", "Ann"));
		AuthActivity again = start();
		assertEquals(MainActivity.class.getName(), nextStarted(again));
		assertNull(again.findViewById(R.id.auth_submit));

		// A registration id stored by an older version is dropped: a new one is sent to the server.
		SharedPref.newInstance().setMyPref(app(), "appVersion", "0");
		// The last device record loses its token, so the check below passes only if the restart
		// sent a new registration id.
		JSONObject device = ServerStandIn.devices.get(ServerStandIn.devices.size() - 1);
		device.remove("device_token");
		AuthActivity updated = start();
		assertEquals("1", pref("appVersion"));
		assertEquals(pref("registration_id"), device.getString("device_token"));
		assertEquals(MainActivity.class.getName(), nextStarted(updated));
	}

	@Test
	public void signUpStoresTheTokenAndOpensTheMap() throws Exception {
		AuthActivity auth = signUp("ann@example.com", "secret", "Ann");
		assertEquals("12:30", pref("share_time"));
		assertNotNull(pref("registration_id"));
		assertNotNull(pref("howeatoken"));
		assertEquals("Ann", pref("nickname"));
		assertEquals("5", pref("coin"));
		assertEquals(pref("registration_id"), ServerStandIn.devices.get(ServerStandIn.devices.size() - 1).getString("device_token"));
		assertEquals(MainActivity.class.getName(), nextStarted(auth));
	}

	@Test
	public void signUpShowsAMessageForEachEmptyFieldAndForATakenEmail() {
		int users = ServerStandIn.users.size();
		// Each case leaves one field blank or only a space, so a space-only email or nickname
		// counts as empty; the last element is the expected toast.
		String[][] cases = { { " ", "secret", "Ann", "Please enter your email." },
				{ "ann@example.com", "", "Ann", "Please enter your password." },
				{ "ann@example.com", "secret", " ", "Please enter a nickname." } };
		for (String[] c : cases) {
			AuthActivity auth = signUp(c[0], c[1], c[2]);
			assertEquals(c[3], toastText());
			assertNull(pref("howeatoken"));
			assertNull(nextStarted(auth));
		}
		// None of the rejected attempts created a user on the server.
		assertEquals(users, ServerStandIn.users.size());

		nextStarted(signUp("ann@example.com", "secret", "Ann"));
		// Preferences are cleared so the second sign-up starts signed out; its email differs only
		// in case and must still be refused.
		SharedPref.newInstance().clearMyPref(app());
		AuthActivity dup = signUp("Ann@example.com", "other", "Annie");
		assertEquals("This email is already registered", toastText());
		assertNull(pref("howeatoken"));
		assertNull(nextStarted(dup));
	}

	@Test
	public void signInSwitchesTheFormAndShowsTheServersMessage() throws Exception {
		// The account is created directly on the server so the sign-in form has a user to check
		// against.
		call("signup/signup_service", "user_email", "ann@example.com", "user_password", "secret", "user_nickname", "Ann",
				"device_type", "2");
		AuthActivity auth = start();
		View nickname = auth.findViewById(R.id.nickname_etxt);
		// sign_btn toggles the form; in sign-in mode the nickname field is gone.
		click(auth.getWindow().getDecorView(), R.id.sign_btn);
		assertEquals("Sign in", text(auth, R.id.auth_submit));
		assertEquals(View.GONE, nickname.getVisibility());

		type(auth, R.id.email_etxt, "ann@example.com");
		type(auth, R.id.password_etxt, "wrong");
		click(auth.getWindow().getDecorView(), R.id.auth_submit);
		assertEquals("Wrong password", toastText());
		assertNull(pref("howeatoken"));

		type(auth, R.id.password_etxt, "secret");
		click(auth.getWindow().getDecorView(), R.id.auth_submit);
		assertEquals("Ann", pref("nickname"));
		assertNotNull(pref("howeatoken"));
		assertEquals("5", pref("coin"));
		assertEquals(MainActivity.class.getName(), nextStarted(auth));

		click(auth.getWindow().getDecorView(), R.id.sign_btn);
		assertEquals("Sign up", text(auth, R.id.auth_submit));
		assertEquals(View.VISIBLE, nickname.getVisibility());
	}

	@Test
	public void aFailedSignUpClosesTheLoadingDialog() {
		AuthActivity auth = start();
		type(auth, R.id.email_etxt, "ann@example.com");
		type(auth, R.id.password_etxt, "secret");
		type(auth, R.id.nickname_etxt, "Ann");
		ServerStandIn.offline = true;
		click(auth.getWindow().getDecorView(), R.id.auth_submit);
		// After the failed request the loading dialog must be gone, and the same filled form
		// succeeds once the server is back.
		assertNull(auth.getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment"));
		assertNull(pref("howeatoken"));
		ServerStandIn.offline = false;
		click(auth.getWindow().getDecorView(), R.id.auth_submit);
		assertEquals(MainActivity.class.getName(), nextStarted(auth));
	}

	@Test
	public void signUpOpensTheMapWhenTheUserDataRequestFails() throws Exception {
		AuthActivity auth = start();
		type(auth, R.id.email_etxt, "ann@example.com");
		type(auth, R.id.password_etxt, "secret");
		type(auth, R.id.nickname_etxt, "Ann");
		// Waits up to 1000 × 5 ms = 5 s for the server to record the new user, then cuts the
		// network so only the requests after the sign-up fail.
		int users = ServerStandIn.users.size();
		auth.findViewById(R.id.auth_submit).performClick();
		// The network drops once the sign-up has reached the server: the requests after it fail.
		for (int i = 0; i < 1000 && ServerStandIn.users.size() == users; i++)
			Thread.sleep(5);
		ServerStandIn.offline = true;
		idle();
		// The stored token alone is enough to open the map.
		assertNotNull(pref("howeatoken"));
		assertEquals(MainActivity.class.getName(), nextStarted(auth));
	}
}
