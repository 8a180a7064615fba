/*
 * Expandable list whose fading edges take a solid color from mFadeColor instead of the background.
 */
package com.syvavex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class ColorFadeExandableListView extends ExpandableListView {
	/**
	 * Static, so setFadeColor on any instance changes the color for every instance; starts as
	 * opaque gray.
	 */
	private static int	mFadeColor = 0xff404040;

	@Override
	public int getSolidColor() {
		return mFadeColor;
	}

	public ColorFadeExandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Only this constructor sets a 10-pixel edge and turns vertical fading off; the others
		// keep defaults.
		this.setFadingEdgeLength(10); 
		this.setVerticalFadingEdgeEnabled(false); 
	}

	public ColorFadeExandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorFadeExandableListView(Context context) {
		super(context);
	}

	public void setFadeColor(int fadeColor) {
		mFadeColor = fadeColor;
	}

	public int getFadeColor() {
		return mFadeColor;
	}
}
