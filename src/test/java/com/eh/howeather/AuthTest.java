package com.eh.howeather;

import static com.eh.howeather.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3: the start, sign up and sign in. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

	@Before
	public void setUp() throws Exception {
		startServer();
	}

	@Test
	public void signUpStoresTheTokenAndOpensTheMap() {
		AuthActivity auth = signUp("ann@example.com", "secret", "Ann");
		assertEquals("12:30", pref("share_time"));
		assertNotNull(pref("registration_id"));
		assertNotNull(pref("howeatoken"));
		assertEquals("5", pref("coin"));
		Intent next = shadowOf(auth).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
