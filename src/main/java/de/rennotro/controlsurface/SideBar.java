/*
 * A side panel that hides itself when swiped to the right by more than 30 density-scaled pixels.
 * handleTouch takes events and a pointer index from its caller. Hiding also zeroes the margins of
 * the handle view in the same parent.
 */
package de.rennotro.controlsurface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SideBar extends LinearLayout {
	private int touchStartX;
	/**
	 * Stays 1 unless the two-argument constructor reads the screen density.
	 */
	private float density = 1f;

	public SideBar(Context context) {
        super(context);
	}

	public void handleTouch(MotionEvent e, int index) {
		// Only the low 8 bits are kept, dropping the pointer index from the action.
		int action = e.getAction()&0xff;
		if (action == MotionEvent.ACTION_DOWN || (action&MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) touchStartX = (int)e.getX(index);
		else if (action == MotionEvent.ACTION_UP || (action&MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
			// The swipe must move right by more than 30 * density, e.g. more than 60 px at density
			// 2.
			if (e.getX(index) > touchStartX && e.getX(index)-touchStartX > 30*density) hide();
		}
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {density = context.getResources().getDisplayMetrics().density;} catch (Exception e) {}
	}

	public void hide() {
		try {
			setVisibility(View.GONE);
			// The handle must sit in the parent and use FrameLayout parameters; any failure is
			// swallowed after the panel is hidden.
			View hv = ((View)getParent()).findViewById(ViewIds.handle);
			FrameLayout.LayoutParams args = (FrameLayout.LayoutParams)hv.getLayoutParams();
			args.setMargins(0, 0, 0, 0);
			hv.setLayoutParams(args);
		} catch (Exception e) {}
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
