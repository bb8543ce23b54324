/*
 * Decides whether a motion event's given pointer is accepted.
 */
package de.rennotro.android.widget;

import android.view.MotionEvent;

public interface TouchFilter {

	public abstract boolean accept(MotionEvent ev, int pointerId);
}
