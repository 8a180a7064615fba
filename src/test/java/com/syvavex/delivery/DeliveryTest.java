/*
 * Covers the delivery-charge lookup. Opening the screen loads the charge data while a dialog
 * shows, and typing a zip code fills the seven weekday markers and the minimum charge. The tests
 * drive the screen through the menu and the search field. They swap the served data with
 * AppDriver.withData, raise the local database version, stop the server, or hold background tasks
 * so the activity can be closed midway. The last test uses DeliveryChargeDB directly to check
 * which rows are kept and how the day columns are read.
 */
package com.syvavex.delivery;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.syvavex.AppDriver;
import com.syvavex.MainActivity;
import com.syvavex.R;
import com.syvavex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Delivery days and minimum charge by zip code. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
	/**
	 * Ordered Sunday through Saturday, matching the letters used in days().
	 */
	private static final int[] DAYS = {R.id.delivery_available_sunday, R.id.delivery_available_monday,
			R.id.delivery_available_tuesday, R.id.delivery_available_wednesday, R.id.delivery_available_thursday,
			R.id.delivery_available_friday, R.id.delivery_available_saturday};
	private MainActivity _main;

	private void open() throws Exception {
		AppDriver.menu(_main, R.id.menuitem_delivery);
		// Waits for the latest dialog to close, so lookups run against loaded rows.
		AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private EditText zip() {
		return (EditText) AppDriver.top(_main).findViewById(R.id.delivery_search);
	}

	/** The delivery days shown, Sunday first, as S M T W T F S letters or '-'. */
	private String days() {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < DAYS.length; i++) {
			// Index i picks both the view id and its letter, so position 1 is M: -M-W-F- means
			// Monday, Wednesday and Friday only.
			shown.append(AppDriver.top(_main).findViewById(DAYS[i]).getVisibility() == View.VISIBLE ? "SMTWTFS".charAt(i) : '-');
		}
		return shown.toString();
	}

	private String minimum() {
		return AppDriver.text(AppDriver.top(_main), R.id.delivery_minimum_charge);
	}

	@Test
	public void zipLookupClearAnd304() throws Exception {
		_main = AppDriver.startSignedIn();
		open();
		zip().setText("60601");
		assertEquals("-M-W-F-", days());
		assertEquals("$79.00", minimum());
		// A four-digit entry matches no row: every day marker hides and the minimum shows two
		// dashes.
		zip().setText("6060");
		assertEquals("-------", days());
		assertEquals("--", minimum());
		zip().setText("60602");
		assertEquals("S-T-T-S", days());
		assertEquals("$89.50", minimum());

		// Each of these five-digit codes must bring up the zip-not-found alert rather than blank
		// fields.
		for (String unknown : new String[] {"70000", "49999", "80211"}) {
			zip().setText(unknown);
			assertEquals(_main.getString(R.string.delivery_zipnotfound), AppDriver.alert());
		}

		zip().setText("60601");
		long now = SystemClock.uptimeMillis();
		// A touch two pixels in from the field's right edge must empty the text, and with it the
		// day markers.
		zip().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, zip().getWidth() - 2, 5, 0));
		assertEquals("", zip().getText().toString());
		assertEquals("-------", days());

		// Opened again: If-Modified-Since is sent, an unchanged file answers 304 and the rows stay.
		File data = Files.createTempDirectory("delivery").toFile();
		File csv = new File(data, "delivery_charge.csv");
		// This file would give 60601 a 99.00 minimum, so still seeing $79.00 shows the stored rows
		// were kept rather than replaced.
		Files.write(csv.toPath(), "60601,R12,A,A,A,A,A,A,A,99.00\n".getBytes("UTF-8"));
		// Gives the file a fixed modification time for the If-Modified-Since comparison.
		csv.setLastModified(946684800000L);
		AppDriver.withData(data, () -> {
			AppDriver.menu(_main, R.id.menuitem_productsearch);
			open();
			zip().setText("60601");
			assertEquals("$79.00", minimum());
		});
	}

	@Test
	public void newDatabaseVersionLoadsAllRowsAgain() throws Exception {
		_main = AppDriver.startSignedIn();
		open();
		AppDriver.menu(_main, R.id.menuitem_productsearch);
		// as after an update that raises the database version, with the download date still saved
		SQLiteDatabase db = SQLiteDatabase.openDatabase(_main.getDatabasePath("deliveryCharge").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.setVersion(3);
		db.close();
		open();
		zip().setText("60601");
		assertEquals("$79.00", minimum());
	}

	/** The system closes the screen while the charges load, then just after they have loaded. */
	@Test
	public void closedWhileLoadingOrJustAfter() throws Exception {
		_main = AppDriver.startSignedIn();
		// The held tasks are run at three points: after the first close, after a new activity is
		// set up, and after the second open but before its close.
		List<Runnable> held = AppDriver.holdTasks();
		AppDriver.menu(_main, R.id.menuitem_delivery);
		AppDriver.close(_main);
		AppDriver.run(held);
		_main = Robolectric.setupActivity(MainActivity.class);
		AppDriver.run(held);
		AppDriver.menu(_main, R.id.menuitem_delivery);
		AppDriver.run(held);
		AppDriver.close(_main);
		// Advances the main looper 200 ms so that work posted around the close runs; the test
		// passes if nothing throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void serverDownShowsTheLoadError() throws Exception {
		_main = AppDriver.startSignedIn();
		StubServer.stop();
		try {
			AppDriver.menu(_main, R.id.menuitem_delivery);
			assertEquals(_main.getString(R.string.delivery_loaderror), AppDriver.alert());
		} finally {
			// Restarts in finally, so later tests find the server even when the assertion fails.
			StubServer.start();
		}
	}

	@Test
	public void rowsKeepOnlyTheServedRangeAndExactDayFlags() {
		DeliveryChargeDB db = new DeliveryChargeDB(RuntimeEnvironment.getApplication());
		db.beginTransaction();
		// Day columns run Monday to Sunday, and only an exact A counts. Here A, a, Y, empty, A, A,
		// A gives Monday and Sunday true, while the lowercase a, the Y and the empty field give
		// false.
		db.addDeliveryCharge("50000,R1,A,a,Y,,A,A,A,10.00");
		// Six empty columns and A last make 90000 a Sunday-only row.
		db.addDeliveryCharge("90000,R2,,,,,,,A,20.00");
		db.addDeliveryCharge("90001,R3,A,A,A,A,A,A,A,30.00");
		db.endTransaction(true);

		DeliveryCharge low = db.findDeliveryCharge("50000");
		assertEquals(true, low.onMonday());
		assertEquals(false, low.onTuesday());
		assertEquals(false, low.onWednesday());
		assertEquals(false, low.onThursday());
		assertEquals(true, low.onSunday());
		assertEquals("10.00", low.getMinCharge());
		assertEquals(true, db.findDeliveryCharge("90000").onSunday());
		assertEquals(false, db.findDeliveryCharge("90000").onMonday());
		// 90001 is not found although 90000 is, so rows above that bound are not kept; an empty
		// zip also finds nothing.
		assertNull(db.findDeliveryCharge("90001"));
		assertNull(db.findDeliveryCharge(""));
		db.close();
	}
}
