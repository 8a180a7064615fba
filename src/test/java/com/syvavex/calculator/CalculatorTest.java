/*
 * Drives the calculator screen end to end through view clicks: it opens the screen from the side
 * menu, types with the key buttons, and reads back the display text and the visibility of the
 * clear and delete buttons. Every lookup goes through AppDriver.top, so the helpers read whichever
 * screen is on top, which matters once the screen has been left and reopened. The single test runs
 * in order, and each check depends on the state the earlier keys left, including the history kept
 * across navigation.
 */
package com.syvavex.calculator;

import android.view.View;
import android.widget.TextView;

import com.syvavex.AppDriver;
import com.syvavex.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The calculator from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
	private MainActivity _main;

	/**
	 * Clicks each id in the given order and looks the view up again for every key.
	 */
	private void keys(int... ids) {
		for (int id : ids) {
			AppDriver.top(_main).findViewById(id).performClick();
		}
	}

	private String display() {
		return ((TextView) AppDriver.top(_main).findViewById(R.id.display)).getText().toString();
	}

	private int visibility(int id) {
		return AppDriver.top(_main).findViewById(id).getVisibility();
	}

	@Test
	public void calculatorJob() throws Exception {
		_main = AppDriver.startSignedIn();
		AppDriver.menu(_main, com.syvavex.R.id.menuitem_calculator);

		keys(R.id.digit1, R.id.digit2, R.id.plus, R.id.digit3, R.id.mul, R.id.digit4);
		assertEquals("12+3×4", display());
		keys(R.id.equal);
		assertEquals("24", display());
		// After equals, the clear button shows and the delete button is gone; after clear, delete
		// shows again.
		assertEquals(View.VISIBLE, visibility(R.id.clear));
		assertEquals(View.GONE, visibility(R.id.del));
		keys(R.id.clear);
		assertEquals("", display());
		assertEquals(View.VISIBLE, visibility(R.id.del));

		keys(R.id.digit7, R.id.div, R.id.digit0, R.id.equal);
		assertEquals("Error", display());
		// Clear first leaves the Error state, then 9 and 8 are typed and one delete removes the
		// last digit, so 98 becomes 9.
		keys(R.id.clear, R.id.digit9, R.id.digit8, R.id.del);
		assertEquals("9", display());
		// A long press on delete empties the whole line rather than one character.
		AppDriver.top(_main).findViewById(R.id.del).performLongClick();
		assertEquals("", display());

		// history, kept across leaving and reopening the screen
		keys(R.id.digit5, R.id.minus, R.id.digit2, R.id.equal);
		AppDriver.menu(_main, com.syvavex.R.id.menuitem_productsearch);
		AppDriver.menu(_main, com.syvavex.R.id.menuitem_calculator);
		// The last result, 5−2 = 3, is on the display again after reopening.
		assertEquals("3", display());
		assertEquals(View.VISIBLE, visibility(R.id.clear));
		CalculatorDisplay field = (CalculatorDisplay) AppDriver.top(_main).findViewById(R.id.display);
		// Each DPAD_UP key-up steps one entry back through history, newest first. After 5−2 the
		// test expects 12+3×4, so 7÷0, which ended in Error, does not appear between them.
		field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_UP));
		assertEquals("5−2", display());
		field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_UP));
		assertEquals("12+3×4", display());

		// the action bar's "Clear history" empties it
		assertEquals("Clear history", AppDriver.optionsMenu(_main).findItem(1).getTitle().toString());
		shadowOf(_main).clickMenuItem(1);
		keys(R.id.clear);
		field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_UP));
		assertEquals("", display());
	}
}
