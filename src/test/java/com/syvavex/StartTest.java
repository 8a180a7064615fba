/*
 * Covers three starts. Without an account the search screen is built, sign-in is asked for at
 * once, and a cancelled sign-in finishes MainActivity. A saved account signs in in the background
 * with nothing started. A refused saved account leads to sign-in once the background attempt
 * fails.
 */
package com.syvavex;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, with and without a saved account. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void withoutAccountAsksForSignInAndCancellingCloses() throws Exception {
		MainActivity main = AppDriver.start(null, null);
		// The search screen exists before sign-in is answered, so it lies behind the sign-in
		// request.
		assertNotNull(main.findViewById(R.id.search_productid));
		IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());

		// A cancelled sign-in finishes MainActivity.
		shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
		assertTrue(main.isFinishing());
	}

	@Test
	public void savedAccountSignsInInTheBackground() throws Exception {
		MainActivity main = AppDriver.startSignedIn();
		// No activity start was recorded, so sign-in never opened.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	@Test
	public void refusedSavedAccountAsksForSignIn() throws Exception {
		MainActivity main = AppDriver.start(AppDriver.USER, "wrong");
		// The refusal arrives from the background, so the test peeks until the request appears and
		// only then takes it.
		AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		assertEquals(SignInActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
