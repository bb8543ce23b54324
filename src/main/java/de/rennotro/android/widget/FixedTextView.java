/*
 * A TextView whose layout callback and layout requests are both turned into no-ops, so changes to
 * this view never ask its parents to run a new layout pass.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FixedTextView extends TextView {

	public FixedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void onLayout (boolean changed, int left, int top, int right, int bottom) {}

	public void requestLayout(){}
}
