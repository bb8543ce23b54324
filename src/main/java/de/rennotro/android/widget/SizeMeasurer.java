/*
 * Measures a view to a fixed width and height given at construction, ignoring the mode and size in
 * the measure specs. Callers read the result through the getters after calling measure.
 */
package de.rennotro.android.widget;

import android.view.View.MeasureSpec;

/**
 * Implements view measurement that always yields the fixed default width/height
 */
public class SizeMeasurer {
	
	/**
	 * The constructor always replaces these initial values.
	 */
	private int defaultWidth = 30;
	private int defaultHeight = 230;
	private int measuredWidth;
	private int measuredHeight;
	
	public SizeMeasurer(int width, int height) {
		this.defaultWidth = width;
		this.defaultHeight = height;
	}
	
	/**
	 * Until measure runs, both getters return 0.
	 */
	public void measure(int widthSpec, int heightSpec) {
		int widthMode = MeasureSpec.getMode(widthSpec);
		int widthSize = MeasureSpec.getSize(widthSpec);
		
		int heightMode = MeasureSpec.getMode(heightSpec);
		int heightSize = MeasureSpec.getSize(heightSpec);
		
		measuredWidth = resolveWidth(widthMode, widthSize);
		measuredHeight = resolveHeight(heightMode, heightSize);
	}

	private int resolveHeight(int heightMode, int heightSize) {
		// Every mode, including an unrecognised one, returns the default; heightSize is never
		// consulted.
		switch (heightMode) {
		case MeasureSpec.UNSPECIFIED: 
			return getDefaultHeight();
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY:
			return getDefaultHeight();
		}
		
		return getDefaultHeight();
	}

	private int getDefaultHeight() {
		return defaultHeight;
	}

	private int resolveWidth(int widthMode, int widthSize) {
		// As with height, widthSize plays no part in the result.
		switch (widthMode) {
		case MeasureSpec.UNSPECIFIED: 
			return getDefaultWidth();
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY:
			return getDefaultWidth();
		}
		
		return getDefaultWidth();
	}

	private int getDefaultWidth() {
		return defaultWidth;
	}

	public int getMeasuredWidth() {
		return measuredWidth;
	}

	public int getMeasuredHeight() {
		return measuredHeight;
	}
}
