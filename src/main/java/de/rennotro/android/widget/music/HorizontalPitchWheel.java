/*
 * Picks a preferred size for the horizontal pitch wheel from screen width and display density; the
 * constructors pass everything to PitchWheel unchanged.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Horizontal orientation of the Pitch Wheel Component
 */
public class HorizontalPitchWheel extends PitchWheel{

	public HorizontalPitchWheel(Context context, AttributeSet attrs,
		int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalPitchWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalPitchWheel(Context context) {
		super(context);
	}
	
	@Override
	protected float[] getPreferredSize() {
		// Branches are tried in order and the first match wins: screenWidth 2000 at density 2
		// misses the 2200 test and returns 230*2 by 43*2 = 460 by 86. The density-above-2 branch
		// alone returns fixed, unscaled values.
		if(screenWidth >= 2200 && (density >= 1.5f && density <= 2f)) {
			return new float[] {250*density, 45*density};
		}
		else if(screenWidth >= 1900 && (density >= 1.5f && density <= 2f)) {
			return new float[] {230*density, 43*density};
		}
		else if(screenWidth >= 1900 && density > 2) {
			return new float[] {335, 62};
		}
		else if(screenWidth >= 1200 && (density > 1 && density < 2)) {
			return new float[] {190*density, 36*density};
		}
		else if(screenWidth >= 1000 && (density <= 1)) {
			return new float[] {230*density, 44*density};
		}
		else {
			return new float[] {120*density,25*density};
		}
	}
}
