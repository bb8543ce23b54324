/*
 * Records where a pointer goes down and, on release, prints the horizontal travel as start x minus
 * end x, e.g. 300 to 120 prints 180; accept always returns false, so it never claims the touch.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipePanel extends MultitouchComponent {
	private Point startPoint = new Point();

	public SwipePanel(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	@Override
	public boolean accept(MotionEvent e, int index) {
		boolean overlayHandles = false;
		if (TouchUtils.isPointerDown(e, index)) startPoint.set((int) e.getX(index), (int) e.getY(index));
		else if (TouchUtils.isPointerUp(e, index)) {
			System.out.println("travel " + (startPoint.x - e.getX(index)));
		}
		return overlayHandles;
	}
	
	public SwipePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
