/*
 * Fills its bounds with custom color 0 and skips the fill when that color is 0, then draws the
 * edit frame. Touches only drive the pressed state of skin listeners, and accept claims the event
 * only while the parent edit mode is 5 or higher.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.skin.Skinnable;

/**
 * Blank, color-filled rectangle that can also serve as edit marker.
 * 
 */
public class Space extends MultitouchComponent implements Skinnable {

	public Space(Context context) {
		super(context);
		visibleRect = new Rect();
		initDefaults();
	}
	
	@Override
	public boolean accept(MotionEvent e, int index) {
		// A down event records the screen offset and touch point and presses every listener; they
		// are released only on a pointer-up in edit mode 5 or above.
		int a = e.getAction();
		if (a == MotionEvent.ACTION_DOWN) {
			getLocationOnScreen(screenOffset);
			touchPoint.set((int) e.getX(), (int) e.getY());

			for (SkinComponent sc : changeListeners)
				sc.setPressed(true, 0);
		}
		else {
			if (TouchUtils.isPointerUp(e, index) && parentEditMode >= 5) {
				for (SkinComponent sc : changeListeners)
					sc.setPressed(false, 0);
			}
		}

		if (parentEditMode >= 5) return true;
		else return false;
	}

	@Override
	public Rect getEditRect() {
		// Recreated if null, then filled with the part of the view currently visible on screen.
		if (visibleRect == null) visibleRect = new Rect();
		getLocalVisibleRect(visibleRect);
		return visibleRect;
	}

	@Override
	public void onDraw(Canvas canvas) {
  		int op = getCustomColor(0);
  		if (op != 0) {
  			fillPaint.setColor(op);
  			canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
  		}
  		drawEditFrame(canvas);
	}

	@Override
	public Object getValue2(int index) {
		return null;
	}

	@Override
	public int getColor(int which) { return 0; }

	public Space(Context context, AttributeSet attrs) {
		super(context, attrs);
		visibleRect = new Rect();
		initDefaults();
	}

	public Space(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		visibleRect = new Rect();
		initDefaults();
	}
}
