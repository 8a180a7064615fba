package com.syvavex.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A calculator key; its clicks go to the calculator's event listener.
 */
public class ColorButton extends Button {
	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attachCalculator(CalculatorFragment calculator) {
		setOnClickListener(calculator.mListener);
	}
}
