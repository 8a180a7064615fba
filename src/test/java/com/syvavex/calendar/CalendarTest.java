/*
 * Checks the calendar screen with a Google account added to the shadow AccountManager. The month
 * grid must span from the first of the current month through two months later, the account
 * chooser's result selects the account, and the list under the grid shows the chosen day's events.
 * Days are picked by touching the platform CalendarView's week rows, and the list is polled until
 * its adapter holds the expected count. The time zone is moved west of UTC for the test and
 * restored after it, and reopening the screen must reuse the saved account without a new chooser.
 */
package com.syvavex.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;

import com.syvavex.AppDriver;
import com.syvavex.MainActivity;
import com.syvavex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calendar with a Google account on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class CalendarTest {
	private static final String ACCOUNT = "owner@mail.example";
	private MainActivity _main;
	/**
	 * The zone is captured when the test object is built and restored after each test.
	 * TimeZone.setDefault is JVM-wide, so without the restore the Chicago zone would carry into
	 * later tests.
	 */
	private final TimeZone _zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(_zone);
	}

	private ListView list() {
		return (ListView) AppDriver.top(_main).findViewById(R.id.calendar_list);
	}

	/**
	 * Builds the row's view from the adapter, so a row can be read whether or not the list has
	 * laid it out.
	 */
	private String row(int position, int id) {
		return AppDriver.text(list().getAdapter().getView(position, null, list()), id);
	}

	private void waitForEvents(int count) throws Exception {
		// Polls until the list exists and its adapter holds exactly count rows; a count of 0 waits
		// for an empty day.
		AppDriver.waitFor(() -> list() != null && list().getAdapter().getCount() == count);
	}

	/** Taps the day in the month's weeks as a user does (the platform's week rows, week number first). */
	private void tap(CalendarView month, Calendar day) {
		Calendar weekStart = Calendar.getInstance();
		weekStart.setTimeInMillis(month.getMinDate());
		// Moves back to the start of the week that holds the grid's first date. With Sunday first
		// (1) and a Wednesday (4) minimum date, (4 − 1 + 7) % 7 = 3 days back.
		weekStart.add(Calendar.DAY_OF_MONTH, -((weekStart.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7));
		weekStart.set(Calendar.HOUR_OF_DAY, 0);
		// With weekStart at hour 0 and the day at noon, dividing by a day's milliseconds lands on
		// the right whole day even when a daylight-saving change makes a day 23 or 25 hours long.
		// This also changes the hour of the caller's Calendar.
		day.set(Calendar.HOUR_OF_DAY, 12);
		int days = (int) ((day.getTimeInMillis() - weekStart.getTimeInMillis()) / (24 * 3600 * 1000L));
		ListView weeks = (ListView) month.findViewById(android.R.id.list);
		// getChildAt counts only visible rows, so the week index is offset by the first visible
		// position. For example, day 10 lies in week 1, column 3.
		View week = weeks.getChildAt(days / 7 - weeks.getFirstVisiblePosition());
		// When week numbers show, the first eighth of the row holds them and the seven day columns
		// share the rest; x is the centre of column days % 7.
		int start = month.getShowWeekNumber() ? week.getWidth() / 8 : 0;
		float x = start + (days % 7 + 0.5f) * (week.getWidth() - start) / 7, y = week.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap.
		week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		week.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void chooseAccountThenListEventsByDay() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago")); // west of UTC, where all-day dates fall a day early if read as local
		_main = AppDriver.startSignedIn();
		shadowOf(AccountManager.get(_main)).addAccount(new Account(ACCOUNT, "com.google"));
		AppDriver.menu(_main, R.id.menuitem_calendar);
		assertEquals("Calendar", _main.getSupportActionBar().getTitle());

		CalendarView month = (CalendarView) AppDriver.top(_main).findViewById(R.id.calendar_grid);
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(month.getMinDate());
		Calendar last = Calendar.getInstance();
		last.setTimeInMillis(month.getMaxDate());
		Calendar now = Calendar.getInstance();
		assertEquals(1, first.get(Calendar.DAY_OF_MONTH));
		assertEquals(now.get(Calendar.MONTH), first.get(Calendar.MONTH));
		// The last date falls two months on, wrapping past December: for November (month 10), (10
		// + 2) % 12 = 0, which is January.
		assertEquals((now.get(Calendar.MONTH) + 2) % 12, last.get(Calendar.MONTH));

		// The screen starts the account chooser for a result; answering it with the account name
		// selects that account.
		IntentForResult chooser = shadowOf(_main).getNextStartedActivityForResult();
		shadowOf(_main).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		waitForEvents(3);
		assertEquals("Sales meeting", row(0, R.id.event_name));
		// Timed events show a start–end range, while the all-day event shows an empty time.
		assertEquals("9:00AM - 10:30AM", row(0, R.id.event_time));
		assertEquals("Holiday sale", row(1, R.id.event_name));
		assertEquals("", row(1, R.id.event_time));
		assertEquals("2:00PM - 3:00PM", row(2, R.id.event_time));

		assertTrue(((ListView) month.findViewById(android.R.id.list)).getChildCount() >= 6); // a month's weeks show
		now.add(Calendar.DAY_OF_MONTH, 1);
		tap(month, now);
		waitForEvents(1);
		assertEquals("Vendor visit", row(0, R.id.event_name));
		now.add(Calendar.DAY_OF_MONTH, 1);
		tap(month, now);
		// Two days on has no events, so the list empties.
		waitForEvents(0);

		// Options item 1 returns the grid to today, and that day's three events come back.
		shadowOf(_main).clickMenuItem(1); // today
		waitForEvents(3);

		// reopened, the saved account is used without the chooser
		AppDriver.menu(_main, R.id.menuitem_productsearch);
		AppDriver.menu(_main, R.id.menuitem_calendar);
		waitForEvents(3);
		assertNull(shadowOf(_main).getNextStartedActivityForResult());
	}
}
