/*
 * A LevelMeter subclass with no added behaviour; its three constructors pass straight to
 * LevelMeter's.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A meter for larger UIs; see <code>LevelMeter</code> for details.
 */
public class TabletLevelMeter extends LevelMeter {

	public TabletLevelMeter(Context context) {
		super(context);
	}

	public TabletLevelMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabletLevelMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
