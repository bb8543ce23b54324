/*
 * Draws a round rotary knob and turns touch positions into a value on a scale of steps units (180
 * here), telling the registered SkinComponent listeners whether each change rose or fell.
 * initialize sizes everything from the minWidth attribute and the longer screen side, and
 * precomputes the dot rings with circlePoints. accept, called per pointer, updates angle, offset
 * and lastValue3 and invalidates; onDraw then reads those fields to place the knob dot and to step
 * the tick pattern. In relative mode a drag moves the knob from where it was, through the
 * baseOffset captured on touch-down.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.SizeMeasurer;
import de.rennotro.android.widget.SkinComponent;

public final class Potentiometer extends MultitouchComponent {
	/**
	 * Dot positions as offsets from the centre, row 0 holding x and row 1 holding y, filled by
	 * circlePoints.
	 */
	private float[][] knobPoints, tickPoints;
	/**
	 * steps is the size of the angle scale; angle is the latest touch value, lastValue3 the last
	 * one sent to listeners, lastAngle the one seen by the previous onDraw, and dotPhase, 0 to 3,
	 * picks which quarter of the tick dots is drawn.
	 */
	private int radius,  steps = 180, tickCount = 120, strokeWidth5, knobRadius = 8, angle, lastAngle, lastValue3, dotPhase;
	/**
	 * halfRange is steps/2, the span one half of the view covers in the inside-touch mapping;
	 * offset is the knob position shown in relative mode and baseOffset the angle that maps to
	 * offset 0.
	 */
	private int markerRadius, ringOffset, halfRange, offset, baseOffset, minSize = 80;
	private float localX, localY;
	private boolean relative = true;
	private RectF oval = new RectF(6, 6, 70, 70);
	private Shader gradient = new RadialGradient(-120, -100, 260, 0xffbb8833, 0xff000000, Shader.TileMode.CLAMP);
	
	
	public Potentiometer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	public Potentiometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	@Override
	public boolean accept(MotionEvent event, int i) {
		// A negative x marks the screen position as not yet fetched; it is looked up once and
		// cached.
		if (screenOffset[0] < 0) getLocationOnScreen(screenOffset);
		// Touches outside the view's screen rectangle become an angle around the centre; touches
		// inside use the linear mapping further down.
		if (event.getX(i) < screenOffset[0] || event.getX(i) > screenOffset[0] + getWidth() || event.getY(i) < screenOffset[1] || event.getY(i) > screenOffset[1] + getHeight()) {
			localX = event.getX(i) - screenOffset[0];
			localY = event.getY(i) - screenOffset[1];
			angle = -1;
			
			int sqn = 0;
			if (localX < radius) {
				if (localY < radius) sqn = 0;
				else sqn = 3;
			} else {
				if (localY < radius) sqn = 1;
				else sqn = 2;
			}
			
			// Degrees between -90 and 90 from the vertical through the centre; with the quadrant
			// below this yields 0 at the left edge, 90 at the top, 180 at the right and 270 at the
			// bottom.
			double a = Math.toDegrees(Math.atan((double)(radius - localX) / (double)(radius - localY)));
			
			angle = sqn * 90;
			
			if (sqn == 0) angle += (int)(90.0-a);
			else if (sqn == 1) angle += (int)(-1.0*a);
			else if (sqn == 2) angle += (int)(90.0-a);
			else if (sqn == 3) angle += (int)(-1.0*a);
			
			// The compound assignment truncates back to int: with steps 180, a touch up and to the
			// right at 45 degrees (sqn 1, a = -45) gives 135 and then 67.
			angle *= (float)steps/360.0f; 
			
			if (lastValue3 != angle) {
				if (relative) {
					// Wraps into 0..steps-1, e.g. angle 10 with baseOffset 30 gives -20 and then
					// 160.
					offset = angle-baseOffset;
					if (offset < 0) offset = steps + offset;
				}
				for (SkinComponent l : changeListeners) l.setColor(lastValue3 < angle ? 1 : -1);
				lastValue3 = angle;
				invalidate();
			}
			
			return false;
		}
	
		// Inside the view only the horizontal position counts: the top half runs 0..halfRange from
		// left to right, the bottom half back from 180 toward 90, matching the order of
		// knobPoints. With width 320, x 80 gives 22 on top and 90 - 22 + 90 = 158 below.
		int pressAngle = (int)(((event.getX(i) - screenOffset[0]) / (float)getWidth()) * halfRange);
		boolean bottom = event.getY(i) - screenOffset[1] > getHeight()/2;
		if (!bottom) angle = pressAngle;
		else angle = halfRange - pressAngle + 90;

		if (lastValue3 != angle) {
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
				for (SkinComponent l : changeListeners) l.setPressed(event.getAction() == MotionEvent.ACTION_DOWN, MotionEvent.ACTION_DOWN);
				// Re-anchoring on touch-down keeps offset at its old value, so the knob moves from
				// where it was rather than jumping to the finger.
				if (relative && event.getAction() == MotionEvent.ACTION_DOWN) {
					baseOffset = angle-offset;
					if (baseOffset < 0) baseOffset = steps + baseOffset;
				}
			}
			if (relative) {
				offset = angle-baseOffset;
				if (offset < 0) offset = steps + offset;
			}
			for (SkinComponent l : changeListeners) l.setColor((lastValue3 < angle ? 1 : -1));
			lastValue3 = angle;
			invalidate();
		}
		return true;
	}

	@Override
	public void initialize(AttributeSet attrs) {
		if (initialized) return;
		super.initialize(attrs);
		
		for (int i = 0; i < attrs.getAttributeCount(); i++)
			if (attrs.getAttributeName(i).equalsIgnoreCase("minWidth"))	try {
				minSize = Integer.valueOf(attrs.getAttributeValue(i));
			} catch (Exception e) {
				try {
					if (attrs.getAttributeValue(i).indexOf(".") != -1) 
						minSize = Integer.valueOf(attrs.getAttributeValue(i).substring(0, attrs.getAttributeValue(i).indexOf(".")));
				} catch (Exception e2) {
					minSize = attrs.getAttributeIntValue(i, 60);	
				}
			}
		
		Display dsp = ((WindowManager)getContext().getSystemService("window")).getDefaultDisplay();
		screenWidth = dsp.getWidth(); 
		screenHeight = dsp.getHeight();
		// A 1280-pixel longer side gives scale 4, so minSize 80 yields a 320-pixel square and
		// radius 160.
		unitScale = Math.max(screenHeight, screenWidth)/320f; 
				
		radius  = (int)(minSize*unitScale)/2;
		tag = new SizeMeasurer((int)(minSize*unitScale), (int)(minSize*unitScale));
		
		fillPaint.setARGB(0xff, 0x5a, 0x5a, 0x5a);
		fillPaint.setAntiAlias(true);
		strokePaint.setAntiAlias(true);
		
		// Integer division comes before scaling: 80 / 11 is 7, so the dot radius is 28 at scale 4.
		knobRadius = (int)((minSize / 11) * unitScale);
		
		// This listener prints every event and consumes it by returning true.
		this.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				System.out.println(event);
				event.getAction();
				return true;
			}});
		
		halfRange = steps/2;
		strokePaint.setARGB(0xff, 0x28, 0x28, 0x28); 
		knobPoints = circlePoints((int)(((minSize / 2) / 2 + 1)* unitScale), steps);
		tickPoints = circlePoints((int)((minSize / 2 + 1) * unitScale), tickCount);
		
		strokeWidth5 = (int)(3f * unitScale);
		
		markerRadius = (int)(4f * unitScale);
		ringOffset = (int)(4f * unitScale);
	} 
	
	float[][] circlePoints(int radius, int unitCount) {
		// An odd count is lowered by one so the halves swapped below are equal, e.g. 121 becomes
		// 120.
		if (unitCount % 2 != 0) unitCount--;
		float angleUnit = (float)(Math.PI * 2 / (double) unitCount);
		float[][] retVal = new float[2][unitCount];

		for (int i = -1; ++i < unitCount;) {
			retVal[0][i] = (float) (Math.cos(i * angleUnit) * radius);
			retVal[1][i] = (float) (Math.sin(i * angleUnit) * radius);
		}
		// rotate both coordinate arrays by half a turn
		float[] swap = new float[unitCount/2];
		// Afterwards index 0 is the leftmost point and, with screen y pointing down, indices run
		// clockwise over the top: for 180 points index 45 is the top and 90 the right edge, the
		// order accept produces.
		System.arraycopy(retVal[0], unitCount/2, swap, 0, unitCount/2);
		System.arraycopy(retVal[0], 0, retVal[0], unitCount/2, unitCount/2);
		System.arraycopy(swap, 0, retVal[0], 0, unitCount/2);
		System.arraycopy(retVal[1], unitCount/2, swap, 0, unitCount/2);
		System.arraycopy(retVal[1], 0, retVal[1], unitCount/2, unitCount/2);
		System.arraycopy(swap, 0, retVal[1], 0, unitCount/2);
		return retVal;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// On the first draw, while both sizes are still negative, the radius is re-derived from
		// the canvas clip.
		if (lastWidth < 0 && lastHeight < 0) {
	    	canvas.getClipBounds(clipBounds);
	    	lastWidth = clipBounds.right - 2;
	    	lastHeight = clipBounds.bottom - 2;
	    	radius  = lastWidth / 2;
		}
		
		fillPaint.setARGB(0xff, 0x5a, 0x5a, 0x5a);
		canvas.drawCircle(radius, radius, radius, fillPaint);
		strokePaint.setARGB(0xff, 0x28, 0x28, 0x28);
		strokePaint.setStrokeWidth(strokeWidth5);
		strokePaint.setShader(gradient);
		canvas.drawCircle(radius, radius, radius - markerRadius, strokePaint);
		strokePaint.setShader(null); 
		fillPaint.setARGB(0xff, 0x28, 0x28, 0x28);

		// Every fourth tick dot is drawn, 30 of 120, starting at dotPhase.
		for (int i = dotPhase; i < tickCount; i = i+4)
			canvas.drawCircle(radius + tickPoints[0][i], radius + tickPoints[1][i], markerRadius, fillPaint);
		strokePaint.setARGB(0xff, 0x00, 0x00, 0x00);
		strokePaint.setStrokeWidth(strokeWidth5);
		canvas.drawCircle(radius, radius, radius + ringOffset, strokePaint);
		fillPaint.setARGB(0xff, 0x6e, 0x3c, 0x3c);
		
		// Stepping dotPhase each time the angle rises or falls makes the dots appear to turn with
		// the knob; the new phase shows on the next draw.
		int a = angle;
		if (a > lastAngle) { 
			dotPhase++;
			if (dotPhase > 3) dotPhase = 0;
		} else if (a < lastAngle) {
			dotPhase--;
			if (dotPhase < 0) dotPhase = 3;
		}
		lastAngle = a;
		// An index outside knobPoints throws, and the catch skips the knob dot for that frame.
		try {canvas.drawCircle(radius + knobPoints[0][relative ? offset : a], radius + knobPoints[1][relative ? offset : a], knobRadius, fillPaint);
		} catch (Exception e) {}
		fillPaint.setShader(null);
	}
	 
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// tag is created in initialize; until then one side comes from the measure spec and the
		// other is scaled by display density.
		if (tag == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            
            int x = MeasureSpec.getSize(widthMeasureSpec);
        	int y = MeasureSpec.getSize(heightMeasureSpec);
        	float f = getResources().getDisplayMetrics().density;
        	
        	if (x < y) setMeasuredDimension(x, (int)(f * x));
        	else setMeasuredDimension((int)(y / f), y);
        } else {
        	tag.measure(widthMeasureSpec, heightMeasureSpec);
        	setMeasuredDimension(tag.getMeasuredWidth(), tag.getMeasuredHeight());
        }
	}
}
