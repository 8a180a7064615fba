/*
 * Drives SignInActivity as MainActivity launches it when no account is saved. It fills the two
 * fields, taps Done, then checks the alert, the result code and what preferences hold. Each result
 * is handed back to MainActivity by hand to see whether it stays open or finishes.
 */
package com.syvavex;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in screen as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private MainActivity _main;
	/**
	 * The request MainActivity made; its intent builds the sign-in activity and carries the result
	 * back.
	 */
	private IntentForResult _request;

	private SignInActivity open() throws Exception {
		_main = AppDriver.start(null, null);
		// With no saved account MainActivity asks for sign-in at once, so this is the sign-in
		// request.
		_request = shadowOf(_main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(SignInActivity.class, _request.intent).setup().get();
	}

	private static void fill(SignInActivity signIn, String user, String password) {
		((EditText) signIn.findViewById(R.id.signin_username)).setText(user);
		((EditText) signIn.findViewById(R.id.signin_password)).setText(password);
		shadowOf(signIn).clickMenuItem(1); // Done
	}

	@Test
	public void knownUserSignsInAndIsSaved() throws Exception {
		SignInActivity signIn = open();
		fill(signIn, AppDriver.USER, AppDriver.PASSWORD);
		// The credentials are checked against the stub server off the main thread, so the test
		// waits until the activity finishes itself.
		AppDriver.waitFor(signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals(AppDriver.USER, BMFConnectPreferences.getInstance().getUsername());
		assertEquals(AppDriver.PASSWORD, BMFConnectPreferences.getInstance().getPassword());

		// An OK result keeps MainActivity running.
		shadowOf(_main).receiveResult(_request.intent, Activity.RESULT_OK, null);
		assertFalse(_main.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServiceDescription() throws Exception {
		SignInActivity signIn = open();
		fill(signIn, AppDriver.USER, "sofa-2025");
		// The alert shows the description text from the stub server's reply.
		assertEquals("Invalid email address or password.", AppDriver.alert());
		assertFalse(signIn.isFinishing());
		// A refused sign-in saves nothing, so preferences keep the null account that start wrote.
		assertEquals(null, BMFConnectPreferences.getInstance().getUsername());
	}

	@Test
	public void emptyFieldsShowTheirAlerts() throws Exception {
		SignInActivity signIn = open();
		fill(signIn, "", "x");
		assertEquals(signIn.getString(R.string.signin_nousername_text), AppDriver.alert());
		// A password of only spaces must get the same alert as a missing one.
		fill(signIn, AppDriver.USER, "  ");
		assertEquals(signIn.getString(R.string.signin_nopassword_text), AppDriver.alert());
		assertFalse(signIn.isFinishing());
	}

	@Test
	public void backCancelsAndMainCloses() throws Exception {
		SignInActivity signIn = open();
		// Back yields RESULT_CANCELED, and handing that to MainActivity finishes it.
		signIn.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
		shadowOf(_main).receiveResult(_request.intent, shadowOf(signIn).getResultCode(), null);
		assertTrue(_main.isFinishing());
	}

	@Test
	public void sideMenuLogInReopensSignInAndToasts() throws Exception {
		MainActivity main = AppDriver.startSignedIn();
		// From a signed-in start, the side menu's login item opens sign-in again; an OK result
		// then makes MainActivity toast the saved user name.
		AppDriver.menu(main, R.id.menuitem_login);
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SignInActivity.class.getName(), request.intent.getComponent().getClassName());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals("Logged in as " + AppDriver.USER, ShadowToast.getTextOfLatestToast());
	}
}
