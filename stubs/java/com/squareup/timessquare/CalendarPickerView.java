/*
 * Stand-in for the times-square month picker (its served builds lack these calls): hands on to
 * the platform's CalendarView, limited to the given dates.
 */
package com.squareup.timessquare;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CalendarView;

import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarPickerView extends CalendarView {
	public interface OnDateSelectedListener {
		void onDateSelected(Date date);
	}

	public CalendarPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Date selectedDate, Date minDate, Date maxDate) {
		setMinDate(minDate.getTime());
		setMaxDate(maxDate.getTime());
		setSelectedDate(selectedDate);
	}

	// Selecting in code does not call the listener; a tap on a day does. The date's month is
	// scrolled into view.
	public void setSelectedDate(Date date) {
		setDate(date.getTime(), false, true);
	}

	public void setOnDateSelectedListener(final OnDateSelectedListener listener) {
		setOnDateChangeListener(new OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				listener.onDateSelected(new GregorianCalendar(year, month, dayOfMonth).getTime());
			}
		});
	}
}
