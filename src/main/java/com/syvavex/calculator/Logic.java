/*
 * Turns key presses into edits of the display's text and evaluates that text on Enter with exp4j,
 * after mapping the display's ×, ÷ and − signs to ASCII operators. A valid result is stored in
 * History and rounded to fit the line, while any runtime failure shows the error string instead.
 * The delete mode flips to clear after each Enter and back to backspace after any edit, and the
 * listener hears of each change. Up and Down first save the shown text at the history's cursor,
 * then show the neighbouring entry.
 */
package com.syvavex.calculator;

import android.content.Context;

import net.objecthunter.exp4j.ExpressionBuilder;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * The calculator's rules: keys edit the expression on the display, Enter evaluates it, and the
 * delete key turns into clear after a result.
 */
class Logic {
	interface Listener {
		void onDeleteModeChange();
	}

	static final int DELETE_MODE_BACKSPACE = 0;
	static final int DELETE_MODE_CLEAR = 1;

	private History _history;
	private CalculatorDisplay _display;
	private Listener _listener;
	private String _errorText;
	private int _deleteMode = DELETE_MODE_BACKSPACE;
	/**
	 * Until this is set above 1, format rounds results to 15 significant digits.
	 */
	private int _lineLength;

	Logic(Context context, History history, CalculatorDisplay display) {
		_history = history;
		_display = display;
		_errorText = context.getString(R.string.calculator_error);
	}

	void setListener(Listener listener) {
		_listener = listener;
	}

	void setDeleteMode(int mode) {
		if (_deleteMode != mode) {
			_deleteMode = mode;
			if (_listener != null) {
				_listener.onDeleteModeChange();
			}
		}
	}

	int getDeleteMode() {
		return _deleteMode;
	}

	void setLineLength(int length) {
		_lineLength = length;
	}

	/**
	 * After a result an operator goes on from it, while a digit or point starts a new expression.
	 */
	void insert(String text) {
		String current = getText();
		// In clear mode a digit or a point replaces the shown result, so "4" then "7" gives "7",
		// while an operator such as "+" extends it to "4+"; the error text is always dropped.
		if (current.equals(_errorText)
				|| (_deleteMode == DELETE_MODE_CLEAR && (Character.isDigit(text.charAt(0)) || text.charAt(0) == '.'))) {
			current = "";
		}
		setText(current + text);
		setDeleteMode(DELETE_MODE_BACKSPACE);
	}

	void onDelete() {
		String current = getText();
		if (current.length() == 0 || current.equals(_errorText)) {
			setText("");
		} else {
			setText(current.substring(0, current.length() - 1));
		}
		setDeleteMode(DELETE_MODE_BACKSPACE);
	}

	void onClear() {
		setText("");
		setDeleteMode(DELETE_MODE_BACKSPACE);
	}

	void onEnter() {
		String expression = getText();
		// Empty text or the error string does nothing, so the delete mode stays as it was.
		if (expression.length() == 0 || expression.equals(_errorText)) {
			return;
		}
		try {
			double value = new ExpressionBuilder(expression.replace('×', '*').replace('÷', '/').replace('−', '-'))
					.build().evaluate();
			// NaN and infinite values take the error path, so they are never stored or shown.
			if (Double.isNaN(value) || Double.isInfinite(value)) {
				throw new ArithmeticException(expression);
			}
			// The expression is stored before the display is overwritten with its result.
			_history.enter(expression);
			setText(format(value));
		} catch (RuntimeException e) {
			setText(_errorText);
		}
		setDeleteMode(DELETE_MODE_CLEAR);
	}

	void onUp() {
		_history.update(getText());
		if (_history.moveUp()) {
			setText(_history.current());
		}
	}

	void onDown() {
		_history.update(getText());
		if (_history.moveDown()) {
			setText(_history.current());
		}
	}

	/**
	 * Keeps a left or right move that would leave the display at its edge.
	 */
	boolean eatHorizontalMove(boolean toLeft) {
		int cursor = _display.getSelectionStart();
		// Returns true at the left edge for a left move or at the right edge for a right move, so
		// the caller can consume that key.
		return toLeft ? cursor <= 0 : cursor >= _display.length();
	}

	void updateHistory() {
		_history.update(getText());
	}

	void resumeWithHistory() {
		setText(_history.current());
	}

	private String format(double value) {
		// A line of 12 gives 11 significant digits; 1e20 then rounds to 1E+20, whose plain form
		// "100000000000000000000" has 21 characters, more than 12, so toString gives "1E+20".
		int digits = _lineLength > 1 ? _lineLength - 1 : 15;
		BigDecimal rounded = new BigDecimal(value).round(new MathContext(digits)).stripTrailingZeros();
		String text = rounded.toPlainString();
		return text.length() <= digits + 1 ? text : rounded.toString();
	}

	private String getText() {
		return _display.getText().toString();
	}

	private void setText(String text) {
		_display.setText(text);
		// Each text change leaves the cursor after the last character.
		_display.setSelection(text.length());
	}
}
