/*
 * Draws a round indicator centred in the view: a disc filled with an on or off colour chosen by
 * state, a shading pass over it, then an outline and the edit frame. Radius and gradient are
 * computed once, on the first draw while lastWidth or lastHeight is negative. Touches near the
 * disc report press or release to a single kept listener.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.Skinnable;

public class LED extends Label implements Skinnable {
	
	RadialGradient shineGradient;
	private float ringRadius;
	IntPairListener listener2;

	public LED(Context context) {
		this(context, null);
	}

	public LED(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LED(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new Rect();
		initDefaults();
	}

	@Override
	public void setListener(IntPairListener l) {
		// Once listener2 holds a listener, later calls are ignored; a null argument leaves the
		// slot open.
		if(listener2==null) listener2 = l;
	}
	
	@Override
	public boolean accept(MotionEvent e, int pointerId) {
		if(parentEditMode == -1 && (getModeFlags() & 4) == 0) return false;
		getLocationOnScreen(screenOffset);
		float x = (e.getX(pointerId) - (float)screenOffset[0]);
		float y = (e.getY(pointerId) - (float)screenOffset[1]);
		// The hit test is a square of half-side ringRadius around the centre, not the circle: with
		// ringRadius 20, a point 15 px right and 15 px below centre is about 21 px away yet still
		// hits.
		if(Math.abs(lastWidth/2-x)>ringRadius || Math.abs(lastHeight/2-y)>ringRadius) return false;
		// Move events are accepted without notifying; other actions send 1 while the pointer is
		// down and 0 otherwise.
		if(e.getAction()!=MotionEvent.ACTION_MOVE && listener2!=null) listener2.onPair(getId(), TouchUtils.isPointerDown(e, pointerId)?1:0);
		return true;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		try{
			if(lastWidth<0 || lastHeight<0) {
				if(clipBounds == null) clipBounds = new Rect();
				canvas.getClipBounds(clipBounds);
				lastWidth = clipBounds.right;
				lastHeight = clipBounds.bottom;
				
				// Radius is half the shorter side minus 2 dp: a 50 x 50 px view at density 2 gives
				// 25 - 4 = 21.
				ringRadius = ((float)Math.min(lastWidth, lastHeight)/2.0f-(float)(2*density));
                if(ringRadius<=0) ringRadius = 1;
				int offColor = 0x00000000; 
				shineGradient = new RadialGradient(0.45f*(float)lastWidth, 0.475f*(float)lastHeight, ringRadius, offColor, 0x55000000, Shader.TileMode.CLAMP);
			}
							
			/* fill if set */
			int offC = getCustomColor(0);
			// A custom colour of 0 counts as unset, so the default is used.
			if(offC==0) offC = 0xFF444444;
			int onC = getCustomColor(1);
			if(onC==0) onC = 0xFF991111;
			fillPaint.setColor(state>0? onC : offC);
			canvas.drawCircle(lastWidth/2, lastHeight/2, ringRadius, fillPaint);
			
			// The same circle is painted again through the gradient, then the shader is removed so
			// later fills with fillPaint are plain colours.
			fillPaint.setShader(shineGradient);
			canvas.drawCircle(lastWidth/2, lastHeight/2, ringRadius, fillPaint);
			fillPaint.setShader(null);
			
			
			/* lid */	
			int outlineColor = getCustomColor(2);
			if(outlineColor==0) outlineColor = 0x44000000;
			strokePaint.setColor(outlineColor);
			canvas.drawCircle(lastWidth/2, lastHeight/2, ringRadius, strokePaint);
			drawEditFrame(canvas);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public int getColor(int nr) {
		return 0;
	}

	@Override
	protected boolean isDragEnabled() {
		return true;
	}
	
	@Override
	public float[] getPreferredSize() {
		float[] pref = new float[3];
		pref[0] = 25*density;
		pref[1] = 25*density;
		pref[2] = 1;
		return pref;       
	}


	@Override
	protected int getSuggestedMinimumWidth(){
		return (int)(25*density);
	}

	@Override
	protected int getSuggestedMinimumHeight(){
		return (int)(25*density);
	}

	
	@Override
	public Object getValue2(int fuid) {
		return null;
	}


}
