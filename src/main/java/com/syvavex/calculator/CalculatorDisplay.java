package com.syvavex.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The line that shows the expression being typed, or the result.
 */
public class CalculatorDisplay extends EditText {
	// Results are rounded to fit this many characters.
	private static final int MAX_DIGITS = 12;

	public CalculatorDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getMaxDigits() {
		return MAX_DIGITS;
	}
}
