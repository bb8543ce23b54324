/*
 * Sizes a horizontal fader, whose preferred size is picked from tiers of screen width and density.
 * The measure pass keeps roughly a 6:1 shape: it derives any free side from a side fixed exactly,
 * in this pass or an earlier one.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalFader extends SmallFader {
	/**
	 * Last exact sizes, kept across measure passes; 0 means none has been seen.
	 */
	private int fixedWidth = 0, fixedHeight = 0;
	public HorizontalFader(Context context) {
		super(context);
	}

	public HorizontalFader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalFader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Tiers are tried in order, and the 1900 px tier above density 2 returns raw pixels that are
	 * not density-scaled. A 1280 px screen at density 1.5 gives 285 by 48.
	 */
	private float[] getPreferredSize() {
		if (screenWidth >= 2200 && (density >= 1.5 && density <= 2)) {
			return new float[] {250 * density, 41 * density};
		} else if (screenWidth >= 1900 && (density >= 1.5 && density <= 2)) {
			return new float[] {230 * density, 38 * density};
		} else if (screenWidth >= 1900 && density > 2) {
			return new float[] {335, 57};
		} else if (screenWidth >= 1200 && (density > 1 && density < 2)) {
			return new float[] {190 * density, 32 * density};
		} else if (screenWidth >= 1000 && density <= 1) {
			return new float[] {230 * density, 38 * density};
		} else 
			return new float[] {120 * density, 20 * density};
	}
	
	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		int wLocal = 0, hLocal = 0;
		int specMode = MeasureSpec.getMode(wSpec);
		// The exact height is recorded before the width is resolved, so an at-most width in the
		// same pass can be 6 times it: height 40 gives width 240.
		if (MeasureSpec.getMode(hSpec) == MeasureSpec.EXACTLY)
			fixedHeight = MeasureSpec.getSize(hSpec);
		switch (specMode) {
		case MeasureSpec.AT_MOST:
			wLocal = fixedHeight != 0 ? (6 * fixedHeight) : (int)Math.min(getPreferredSize()[0], MeasureSpec.getSize(wSpec));
			break;
		case MeasureSpec.EXACTLY:
			wLocal = MeasureSpec.getSize(wSpec);
			fixedWidth = wLocal;
			break;
		case MeasureSpec.UNSPECIFIED: wLocal = (int)getPreferredSize()[0]; break;
		}
		specMode = MeasureSpec.getMode(hSpec);
		switch (specMode) {
		case MeasureSpec.AT_MOST:
			// An at-most height follows a fixed width at 0.18 of it, so width 300 gives 54.
			hLocal = fixedWidth != 0 ? (int)(0.18f * fixedWidth) : (int)Math.min(getPreferredSize()[1], MeasureSpec.getSize(hSpec));
			break;
		case MeasureSpec.EXACTLY:
			hLocal = MeasureSpec.getSize(hSpec);
			fixedHeight = hLocal;
			break;
		case MeasureSpec.UNSPECIFIED: hLocal = (int)getPreferredSize()[1]; break;
		}
		if (wLocal == 0 && hLocal == 0)
			super.onMeasure(wSpec, hSpec);
		else
			setMeasuredDimension(wLocal, hLocal);
	}
}
