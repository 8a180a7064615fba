package com.syvavex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syvavex.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device and the user for the tests: starts the app, waits, uses the side menu. */
public final class AppDriver {
	public static final String USER = "pat.lee@furniture-store.example";
	public static final String PASSWORD = "sofa-2026";

	private AppDriver() {
	}

	/** MainActivity as a device starts it, with the given saved account (or none). */
	public static MainActivity start(String user, String password) throws Exception {
		StubServer.start();
		ReflectionHelpers.setStaticField(BMFConnectPreferences.class, "_instance", null);
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("username", user).putString("password", password).commit();
		return Robolectric.setupActivity(MainActivity.class);
	}

	/** MainActivity after its background sign-in with the sample user. */
	public static MainActivity startSignedIn() throws Exception {
		MainActivity activity = start(USER, PASSWORD);
		waitFor(() -> signedIn(activity));
		return activity;
	}

	public static boolean signedIn(MainActivity activity) {
		return ((BMFApplication) activity.getApplication()).getService().isAuthenticated();
	}

	/** Runs the main looper (and its clock) until the condition holds, for up to 15 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** From now on the app's background tasks wait here, as on a slow network, until run lets them go. */
	public static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	public static void run(List<Runnable> held) {
		while (!held.isEmpty()) {
			held.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static ActivityController<?> controller(MainActivity activity) {
		return ReflectionHelpers.getField(shadowOf(activity), "controller");
	}

	/** The system closes the activity, as when it takes back its memory. */
	public static void close(MainActivity activity) {
		controller(activity).pause().stop().destroy();
	}

	/** The device is rotated: the activity is made anew from its saved state. */
	public static MainActivity rotate(MainActivity activity) {
		return (MainActivity) controller(activity).recreate().get();
	}

	/** The view of the screen on top. */
	public static View top(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Opens the drawer, taps the side-menu item and lets the drawer close. */
	public static void menu(MainActivity activity, int itemId) {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START);
		settle(drawer);
		activity.findViewById(itemId).performClick();
		settle(drawer);
	}

	public static void settle(DrawerLayout drawer) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		drawer.computeScroll();
		drawer.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step with the stub server reading its data from the given folder. */
	public static void withData(File folder, Step step) throws Exception {
		String before = System.getProperty("stub.data");
		System.setProperty("stub.data", folder.getPath());
		try {
			step.run();
		} finally {
			System.setProperty("stub.data", before);
		}
	}

	/** The action bar's items, as the activity makes them for the screen on top. */
	public static Menu optionsMenu(MainActivity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The message of the alert on screen, which is then dismissed. */
	public static String alert() throws InterruptedException {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		return message;
	}
}
