/*
 * Drag shadow drawn as a translucent grey rectangle the size of the dragged view, anchored at a
 * given touch point or at its centre.
 */
package de.rennotro.android.widget;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class DragShadow extends View.DragShadowBuilder {
	private Point touchPoint;
	private Drawable shadowDrawable = new ColorDrawable(0x88888888);

	public DragShadow(View v, Point p) {
		super(v);
		touchPoint = p;
	}
	@Override
	public void onProvideShadowMetrics(Point outShadowSize, Point touchPoint) {
		View view = getView();
	    // A view not yet laid out, with size 0, falls back to 80 by 240.
	    int shadowW = view.getWidth() > 0 ? view.getWidth() : 80;
	    int shadowH = view.getHeight() > 0 ? view.getHeight() : 240;
	
	    shadowDrawable.setBounds(0, 0, shadowW, shadowH);
	
	    outShadowSize.set(shadowW, shadowH);
	    // The parameter shadows the field; a null field centres the point, e.g. (40,120) for 80 by
	    // 240.
	    if (this.touchPoint == null) touchPoint.set(shadowW / 2, shadowH / 2);
	    else touchPoint.set(this.touchPoint.x, this.touchPoint.y);
	}
	
	@Override
	public void onDrawShadow(Canvas canvas) {
		shadowDrawable.draw(canvas);
	}
}
