/*
 * Exercises the calculator rules without the screen. Each test builds a Logic over a fresh History
 * and a CalculatorDisplay created in code, feeds it characters and commands, and reads the display
 * text. setUp passes the display's digit limit to the Logic as its line length and counts every
 * delete-mode change reported to the listener. The last test also writes the history and delete
 * mode through Persist and reads them back into a new Logic.
 */
package com.syvavex.calculator;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The calculator's rules under the keys. */
@RunWith(RobolectricTestRunner.class)
public class LogicTest {
	private Context _context;
	private CalculatorDisplay _display;
	private History _history;
	private Logic _logic;
	/**
	 * Counts listener calls since setUp; checked at the end of the delete-mode test.
	 */
	private int _modeChanges;

	@Before
	public void setUp() {
		_context = RuntimeEnvironment.getApplication();
		_display = new CalculatorDisplay(_context, null);
		_history = new History();
		_logic = new Logic(_context, _history, _display);
		// The line length sets how results are rounded and formatted, as in 1÷3 shown as
		// 0.33333333333 and a large product shown as 1.2E+19.
		_logic.setLineLength(_display.getMaxDigits());
		_logic.setListener(() -> _modeChanges++);
	}

	/**
	 * Clears first, inserts each character as its own one-character string, then presses enter.
	 * Each call therefore evaluates a whole expression from scratch and returns the display text
	 * after evaluation.
	 */
	private String enter(String expression) {
		_logic.onClear();
		for (char c : expression.toCharArray()) {
			_logic.insert(String.valueOf(c));
		}
		_logic.onEnter();
		return _display.getText().toString();
	}

	@Test
	public void evaluatesWithPrecedenceAndRoundsToTheLine() {
		assertEquals("14", enter("2+3×4"));
		// Division binds first: 1 − 1.5 + 0 = −0.5, shown with an ASCII minus. Likewise 0.1+0.2
		// shows 0.3, not a binary rounding tail.
		assertEquals("-0.5", enter("1−6÷4+0"));
		assertEquals("0.3", enter("0.1+0.2"));
		assertEquals("0.33333333333", enter("1÷3"));
		// 3e9 × 4e9 = 1.2e19 is too long for the line, so it is shown in exponent form.
		assertEquals("1.2E+19", enter("3000000000×4000000000"));
	}

	@Test
	public void invalidExpressionShowsErrorAndTheNextKeyStartsAfresh() {
		assertEquals("Error", enter("5+"));
		assertEquals("Error", enter("2÷0"));
		_logic.insert("7");
		assertEquals("7", _display.getText().toString());
	}

	@Test
	public void deleteModeTurnsToClearAfterAResultAndBackOnTyping() {
		enter("8×2");
		assertEquals(Logic.DELETE_MODE_CLEAR, _logic.getDeleteMode());
		_logic.insert("+"); // an operator goes on from the result
		assertEquals("16+", _display.getText().toString());
		assertEquals(Logic.DELETE_MODE_BACKSPACE, _logic.getDeleteMode());
		// 16+ ends in an operator, which the error test shows to be invalid, so this enter leaves
		// Error and the next digit starts a new line.
		_logic.onEnter();
		_logic.insert("3"); // a digit starts a new expression
		assertEquals("3", _display.getText().toString());
		_logic.setDeleteMode(Logic.DELETE_MODE_BACKSPACE);
		// The count covers every mode change reported since setUp, including any caused by enter's
		// own clear and evaluation steps.
		assertEquals(4, _modeChanges);
	}

	@Test
	public void historyMovesKeepTheLineBeingTyped() {
		enter("1+1");
		enter("2+2");
		enter("2+2");
		_logic.onClear();
		_logic.insert("9");
		// Down with no newer entry keeps the typed 9. The repeated 2+2 is stored once, so two ups
		// reach 1+1, and a third up stays at that oldest entry.
		_logic.onDown();
		assertEquals("9", _display.getText().toString());
		_logic.onUp();
		assertEquals("2+2", _display.getText().toString());
		_logic.onUp();
		assertEquals("1+1", _display.getText().toString());
		_logic.onUp();
		assertEquals("1+1", _display.getText().toString());
		// Two downs move back past the newest entry to the line that was being typed.
		_logic.onDown();
		_logic.onDown();
		assertEquals("9", _display.getText().toString());
	}

	@Test
	public void persistKeepsHistoryAndDeleteMode() {
		enter("6×7");
		// Runs before the History is handed to Persist; the restored Logic below must show the
		// result 42 and step up to 6×7.
		_logic.updateHistory();
		Persist persist = new Persist(_context);
		persist.history = _history;
		persist.setDeleteMode(_logic.getDeleteMode());
		persist.save();

		Persist loaded = new Persist(_context);
		loaded.load();
		assertEquals(Logic.DELETE_MODE_CLEAR, loaded.getDeleteMode());
		Logic logic = new Logic(_context, loaded.history, _display);
		// Resuming puts the saved result on the display, and one up then brings back its
		// expression.
		logic.resumeWithHistory();
		assertEquals("42", _display.getText().toString());
		logic.onUp();
		assertEquals("6×7", _display.getText().toString());
	}
}
