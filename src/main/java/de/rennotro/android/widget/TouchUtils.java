/*
 * Static helpers for motion events. They classify an event for one pointer or for any pointer by
 * masking the action code and the pointer-index bits, and hit-test pointers against a view's
 * on-screen rectangle. They also turn a release into a swipe direction and search a view tree for
 * a child under a pointer.
 */
package de.rennotro.android.widget;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TouchUtils {
	
	public static final int DOWN = 1;
	public static final int MOVE = 2;
	public static final int UP = 0;
	
	/**
	 * Down is tested before up, and any other action reports MOVE.
	 */
	public static int getTouchState(MotionEvent ev, int pointerIndex) {
		if (isPointerDown(ev, pointerIndex)) return DOWN;
		if (isPointerUp(ev, pointerIndex)) return UP;
		return MOVE;
	}
	
	public static boolean isPointerDown(MotionEvent ev, int pointerIndex) {
		if (ev == null) return false;
		
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		
		// A negative index means any pointer.
		if (pointerIndex < 0) {
			/* Any down */
			if (action == MotionEvent.ACTION_DOWN) return true;
			return (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN;
		} else {
			int actionIndex = getPointerIndex(ev);
			
			// A primary ACTION_DOWN counts as down for every index.
			if (action == MotionEvent.ACTION_DOWN) return true;
			return (actionIndex == pointerIndex && (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN);
		}
	}
	
	public static boolean isMove(MotionEvent ev, int pointerIndex) {
		if (ev == null) return false;
		
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		return action == MotionEvent.ACTION_MOVE;
		
	}
	
	public static boolean isPointerUp(MotionEvent ev, int pointerIndex) {
		if (ev == null) return false;
		
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		
		// For any pointer, ACTION_CANCEL also counts as up; for a given index, only ACTION_UP or
		// that index's pointer-up counts.
		if (pointerIndex < 0) {
			/* Any up */
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) return true;
			return (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP;
		} else {
			int actionIndex = getPointerIndex(ev);
			
			if (action == MotionEvent.ACTION_UP) return true;
			return (actionIndex == pointerIndex && (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP);
		}
	}
	
	public static int getPointerIndex(MotionEvent ev) {
		if (ev == null) return -1;
		// The index sits in the bits above the action mask: 0x0105 gives pointer 1.
		return (ev.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) & 0xff;
	}
	
	/**
	 * Returns the first pointer strictly inside the view's screen bounds, with edges excluded, or
	 * -1 if none is.
	 */
	public static int findPointerInView(View view, MotionEvent ev) {
		int[] rect = new int[2];
		view.getLocationOnScreen(rect);
		
		for (int i = 0; i < ev.getPointerCount(); i++)
		{
			if (ev.getX(i) > rect[0] && ev.getX(i) < rect[0] + view.getWidth() && 
				ev.getY(i) > rect[1] && ev.getY(i) < rect[1] + view.getHeight()) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Acts only on release. Direction 0 compares x and 1 compares y; movement of at least
	 * pixThresh gives 1 toward larger coordinates, else -1. E.g. start x 100, release at 160,
	 * threshold 50 gives 1; everything else gives 0.
	 */
	public static int getScrollDirection(MotionEvent ev, int pointerId, Point startPos, int direction, int pixThresh) {
		if (startPos == null) return 0;
		
		if (TouchUtils.isPointerUp(ev, pointerId)) {
			if (direction == 0 && Math.abs(startPos.x - (int)ev.getX(pointerId)) >= pixThresh) {
				return (startPos.x) <= (int)ev.getX(pointerId) ? 1 : -1;
			} else if (direction == 1 && Math.abs(startPos.y - (int)ev.getY(pointerId)) >= pixThresh) {
				return (startPos.y) <= (int)ev.getY(pointerId) ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * The container must be a ViewGroup. The first child under a pointer decides: a nested group
	 * is searched recursively and its result is returned without trying later siblings.
	 */
	public static boolean isTouchInside(View container, MotionEvent ev) {
		View child;
		ViewGroup group = (ViewGroup)container;
		
		for (int i = 0; i < group.getChildCount(); i++) {
			child = group.getChildAt(i);
			if (findPointerInView(child, ev) >= 0) {
				if (child instanceof ViewGroup) {
					return isTouchInside(child, ev);
				}
				return true;
			}
		}
		
		return false;
	}
}
