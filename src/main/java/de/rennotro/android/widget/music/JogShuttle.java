/*
 * Turns drags around a circular wheel into either an absolute value or stepped direction signals
 * for the listening skin components, and draws the wheel unless a renderer is set. accept converts
 * each pointer position to an angle with angleAt, filters quadrant jumps and reversals, and
 * reports through setColor on changeListeners. onDraw builds dot tables with buildDotPositions on
 * first draw or resize. A VelocityThread started on each touch-down samples position every 100 ms
 * and writes velocity, which accept multiplies into each step; the shared threadRunning flag stops
 * it on release or after idling.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

/**
 * JogShuttle: an Encoder drawn as a wheel with a built in rate function.
 */
public class JogShuttle extends Encoder implements Skinnable {
	
	
	/**
	 * When non-null, onDraw hands all painting except the edit frame to this renderer.
	 */
	private ComponentRenderer renderer2;
	/**
	 * With wrapEnabled the indicator follows wheelPosition, which keeps the offset taken at
	 * touch-down so the wheel does not jump to the finger; touching holds from a down inside the
	 * circle until the next up.
	 */
	private boolean wrapEnabled = true, accelerate = true, touching;
	protected int position, prevPosition, wheelPosition, offset, radius, pointCount = 120, lastDirection,
			range = 360, strokeWidth3 = 10, stepCounter, indicatorRadius = 4, sensitivity;
	protected int halfStroke = 4, highlightWidth, tickRadius, highlightOffset, direction,
			lastAction, lastTouchPosition, animFrame, lastDrawnPosition;
	protected float touchDx, touchDy;
	private int[] history = new int[] {200, 200, 200, 200, 200};
	/**
	 * Row 0 holds x and row 1 y offsets from the wheel center; outerPoints has one entry per unit
	 * of range, so a position indexes its own point.
	 */
	protected float [][] outerPoints, innerPoints;
	
	public JogShuttle(Context context) {
		super(context);
		initDefaults();
	}

	public JogShuttle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults();
	}

	public JogShuttle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDefaults();
	}

	/** angle of the touch point around the wheel center, scaled to range */
	private int angleAt(MotionEvent event, int ptrIdx) {
		float x = event.getX(event.findPointerIndex(ptrIdx));
		float y = event.getY(event.findPointerIndex(ptrIdx));
		int quadrant = 0;
		touchDx = x - screenOffset[0];
		touchDy = y - screenOffset[1];
		// Quadrants in screen coordinates around the center (radius, radius): 0 upper left, 1
		// upper right, 2 lower right, 3 lower left.
		if(touchDx < radius) {
			if(!(touchDy < radius)) quadrant = 3;
		}
		else if(touchDy < radius) quadrant = 1;
		else quadrant = 2;
		double dx = radius - touchDx;
		double dy = radius - touchDy;
		double degrees = Math.toDegrees(Math.atan(dx / dy));
		// Angles grow clockwise from the left edge: left 0, top 90, right 180, bottom 270; the
		// upper-left diagonal gives 90-45 = 45.
		int angle = quadrant * 90;
		if(quadrant == 0 || quadrant == 2) angle += (int)(90.0 - degrees);
		else angle += (int)(-degrees);
		// Scales 0..360 onto 0..range; with the default range of 360 the factor is 1.
		return (int)(angle * (range / 360f));
	}

	private float[] getPreferredSize() {
		return new float[] {density*120f, density*120f};
	}

	@Override
	public void initialize(AttributeSet attrs) {
		// Repeated calls are no-ops until setPreferredWidth clears the flag.
		if(initialized) return; 
		super.initialize(attrs);
		if (attrs != null) {
			for (int i = 0, n = attrs.getAttributeCount(); i < n; i++) {
				if (!attrs.getAttributeName(i).equalsIgnoreCase("minWidth"))
					continue;
				try {
					Integer.valueOf(attrs.getAttributeValue(i)).intValue();
				} catch (Exception e) {
					try {
						if (attrs.getAttributeValue(i).indexOf(".") != -1) {
							Integer.valueOf(attrs.getAttributeValue(i)
									.substring(0, attrs.getAttributeValue(i).indexOf(".")))
									.intValue();
						}
					} catch (Exception f) {
						attrs.getAttributeIntValue(i, 60);
					}
				}
			}
		}
		// Rebuilt from 10 each time so repeated initialization does not compound; screenWidth 800
		// at density 1 gives 10*2*1 = 20 and halfStroke 10. onDraw replaces it again on layout.
		strokeWidth3 = 10;
		if(screenWidth >= 600 && density < 1.5f) {strokeWidth3 *= 2;}
		unitScale = 1f;
		strokeWidth3 *= density;
		if(screenWidth >= 1400 && density >= 3f) strokeWidth3*=1.2f;
		halfStroke = strokeWidth3/2;
		highlightWidth = (int)(3*density);
		tickRadius = (int)(2*density);
		highlightOffset = (int)(4*density);
		fillPaint.setAntiAlias(true);
	}
	
	@Override
	public void setSensitivity(int sensitivity, boolean velocitySensitive) {
		this.accelerate = velocitySensitive;
		// Clamped to at least 1 because accept emits a step only once stepCounter reaches
		// sensitivity*accelFactor.
		this.sensitivity = Math.max(sensitivity, 1);
	}
	
	/** calculate positions of n points on a circle of radius r */
	@Override
	float [][] buildDotPositions(int r, int n) {
		// An odd count is cut by one so both halves below are equal.
		if(n%2 != 0)n--;// deal w. uneven no of points
		float f =(float) ((2*Math.PI)/n);
		float [][] ftab = new float[2][n];
		for(int i = -1; ++i < n;) {
			ftab[0][i] = (float)(r*Math.cos(f*i));
			ftab[1][i] = (float)(r*Math.sin(f*i));
		}
		
		// Swapping halves moves the angle-pi point, the left side on screen, to index 0; indices
		// then run clockwise, matching angleAt, so index 90 of 360 is the top.
		f = n/2;
		float [] ftemp = new float[(int)f];
		System.arraycopy(ftab[0], n/2, ftemp, 0, ftemp.length);
		// Overlapping copies within one array act as if through a temporary, so the first half
		// arrives intact.
		System.arraycopy(ftab[0], 0, ftab[0], ftemp.length, ftemp.length);
		System.arraycopy(ftemp, 0, ftab[0], 0, ftemp.length);
		System.arraycopy(ftab[1], n/2, ftemp, 0, ftemp.length);
		System.arraycopy(ftab[1], 0, ftab[1], ftemp.length, ftemp.length);
		System.arraycopy(ftemp, 0, ftab[1], 0, ftemp.length);
		
		return ftab;
	}
	
	public void setPreferredWidth(int width) {
		initialized = false;
		initialize(null);
	}	
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// A change of more than 10 pixels in either size marks cached geometry stale, triggering
		// the layout block below.
		if( Math.abs(lastHeight - getHeight()) > 10 || Math.abs(lastWidth - getWidth()) > 10) {
			lastHeight = lastWidth = -1;
		}
		/** first call or size change */
		if(lastWidth < 0 && lastHeight < 0) {
			canvas.getClipBounds(clipBounds);
			lastWidth = clipBounds.right - 2;
			lastHeight = clipBounds.bottom - 2;
			// The center is drawn at (radius, radius), so the drawing assumes a square view.
			radius =(lastWidth)/2;
			indicatorRadius = (int)(lastWidth/12f);
			float maxRadius = (lastWidth)/2;
			// With width 200 and unitScale 1 the indicator circle radius is 100/1.75-1 = 56.
			outerPoints = buildDotPositions((int)((maxRadius/1.75f-1)*unitScale), range);
			maxRadius = (lastWidth)/2;
			innerPoints = buildDotPositions((int)((maxRadius+1)*unitScale), pointCount);
			
			// Smaller wheels get thinner rings: width 150 at density 2 is under 180 but not under
			// 100, giving 3*2 = 6.
			strokeWidth3 = (int)(9*density);
			if(lastWidth < 90*density) {
				strokeWidth3 = (int)((lastWidth < 50f*density ? 2 : 3)*density);
			}
			else if(lastWidth < 120*density) strokeWidth3 = (int)(5*density);
			halfStroke = strokeWidth3/2;

			if(renderer2 != null) renderer2.setGeometry(lastWidth, lastHeight, density);
		}

		if(renderer2 != null) {
			renderer2.draw(canvas);
			drawEditFrame(canvas);
			return;
		}

		float pointX, pointY;

		try {
			strokePaint.setColor(colors[3]);
			strokePaint.setStrokeWidth(strokeWidth3);
			canvas.drawCircle(radius, radius, radius-halfStroke, strokePaint);// background ring
			
			if(touching) {
				fillPaint.setColor(colors[0]);
				// Every fourth dot from animFrame is drawn, so shifting animFrame by one makes the
				// ticks appear to turn.
				for(int i = animFrame; i < pointCount; i+=4) {
					canvas.drawCircle(radius+innerPoints[0][i], radius+innerPoints[1][i], tickRadius, fillPaint);
				}
				strokePaint.setColor(colors[0]);
				strokePaint.setStrokeWidth(highlightWidth);
				canvas.drawCircle(radius, radius, radius+highlightOffset, strokePaint);// highlight ring
			}
			
			fillPaint.setColor(colors[6]);
			
			int no = position;
			// animFrame cycles 0..3 forward when position grew since the last draw and backward
			// when it shrank.
			if(no > lastDrawnPosition) {
				animFrame += 1;
				if(animFrame > 3)animFrame = 0;
			}
			else if(no < lastDrawnPosition) {
				animFrame -= 1;
				if(animFrame < 0)animFrame = 3;
			}
			lastDrawnPosition = no;
			
			int index = wrapEnabled ? wheelPosition : position;
			// Clamped into the table, since wheelPosition can equal range: with range 360 it
			// becomes 359.
			index = index < 0 ? 0 : index>=outerPoints[0].length ? outerPoints[0].length-1 : index;
			pointX = outerPoints[0][index]+radius;
			pointY = outerPoints[1][index]+radius;
		
			if(pointX < 0 || pointX > lastWidth || pointY < 0 || pointY > lastHeight){
				pointX = radius + outerPoints[0][0];
				pointY = radius + outerPoints[1][0];
			}
			
			try {
				canvas.drawCircle(pointX, pointY, indicatorRadius, fillPaint);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			fillPaint.setShader(null);
			drawEditFrame(canvas);
		}catch(NullPointerException n) {
			initialized = false;
			try {initDefaults();}
			catch(Exception e) {}
		}
		catch(Exception e) {}
	}
	
	private boolean threadRunning;
	
	public void angleDelta( int first , int second  ){
	}
	
	@Override 
	public boolean accept(MotionEvent event, int ptrIdx) {
		// screenOffset is fetched lazily while negative; angleAt and the circle test subtract it
		// from event coordinates.
		if(screenOffset[0] < 0) getLocationOnScreen(screenOffset);

		if(!TouchUtils.isPointerDown(event, ptrIdx) && !touching) return false;		
		
		
		int step = 0;
		if( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || 
				(event.getAction() & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN ||
				(event.getAction() & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {

			// Only a down whose point lies within radius of the center starts a touch; any up ends
			// it.
			touching = (event.getAction() == MotionEvent.ACTION_DOWN || (event.getAction() & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) &&
						DeviceUtils.isInCircle((int)(event.getX(ptrIdx)-screenOffset[0]), (int)(event.getY(ptrIdx)-screenOffset[1]), radius);
			if(touching) {
				// Each touch-down starts a fresh velocity sampler.
				velocityThread = new VelocityThread();
				(new Thread(velocityThread)).start();
				
				for(int i = 0; i < history.length; i++) {
					history[i] = 200;
				}

				pad = System.currentTimeMillis();
				pad = position;
			}
			// ignore a repeated action at an unchanged position
			if(event.getAction() == lastAction && position == lastTouchPosition){
				return true;
			}
			lastAction = event.getAction();
			lastTouchPosition = position;
			
			step =  angleAt( event , ptrIdx );
			
			for(SkinComponent sc : changeListeners) {
				sc.setPressed(touching, position == step ? 0 : 1);
			}
			
			if(wrapEnabled && touching) {
				// Keeps the indicator in place: wheelPosition 100 with a touch at 300 gives -200,
				// normalized to 160.
				offset = wheelPosition-step;
				if(offset < 0) offset = range+offset;			
			}
			
			/**  not touching anymore */
			if(!touching){
				// Clearing the flag ends the velocity thread's loop.
				threadRunning = false;
				invalidate();
				return true;
			}
		}
		
		touchDx = event.getX(ptrIdx)-screenOffset[0];
		touchDy = event.getY(ptrIdx)-screenOffset[1];
		if(!touching) return false;
		
		if(accelerate) {
			// Touches within radius of the center on both axes use factor 1; farther out, 250 with
			// radius 100 gives 2 by integer division, raising the per-step threshold.
			int increment = (int)Math.max(Math.abs(touchDx-radius), Math.abs(touchDy-radius));
			accelFactor = increment <= radius ? 1 : increment/radius;
		}
		
		position = angleAt( event , ptrIdx);
		
		if(prevPosition != position) {
			// skip jumps at quadrant boundaries
			if(position%90 == 0 && Math.abs(prevPosition-position) > 10) {
				 prevPosition = position;
				 return true;
			}
			
			if(wrapEnabled) {
				// Continuing the example, the finger at 310 gives 470, wrapped to 110, so the
				// indicator moved 10 with the finger.
				wheelPosition = position+offset;
				if(wheelPosition > range) wheelPosition = wheelPosition-range;
			}
			
			int currentDirection = prevPosition < position ? 1 : -1;
			// A reversal is swallowed until two events agree: lastDirection stays unchanged, so
			// the second counts again, reaches 2, and resets the velocity history.
			if(currentDirection != lastDirection) {
				if(currentDirection < 0) {
					forwardCount = 0;
					backwardCount++;
				}
				else {
					backwardCount = 0;
					forwardCount++;
				}
				
				if(Math.max(forwardCount, backwardCount) < 2) {
					prevPosition = position;
					return true;
				}
				try {velocityThread.resetHistory();}
				catch(Exception e) {}
			}
			
			lastDirection = direction = currentDirection;

			/** wrap-around at the 0 / range boundary */
			if(position <= 10 && prevPosition > range-10) direction = 1;
			else if(position >= range-10 && prevPosition <= 10) direction = -1;
			direction = direction == 0 ? 1 : direction;
			
			// Scales the step by the velocity level 1..6 from the sampling thread.
			direction *= velocity;
			
			if(continuous) {
				// Maps the angle as a triangle: 0 gives 0, 180 gives maximum, 270 gives 1-90/180 =
				// 0.5 of maximum; inverted mirrors it.
				float _step = position < 180 ? (float)position/180f : 1f-((float)(position-180)/180f);
				value = (int)(inverted ? maximum-_step*maximum : _step*maximum);
				
				for(SkinComponent sc : changeListeners)sc.setColor(value);
			}
			else {
				// With sensitivity 2 and accelFactor 1 the counter passes 0, 1, 2, emitting on the
				// third moving event before resetting.
				if(stepCounter++ >= sensitivity*accelFactor) {
					for(SkinComponent sc : changeListeners)sc.setColor(inverted ? -direction : direction);
					stepCounter = 0;
				}
			}

			prevPosition = position;
			invalidate();
		}
		return true;
	}
	
	protected int accelFactor = 1, velocity = 1;
	
	@Override
	public int getValue() {
		return value;
	}
	
	@Override
	public int getColor(int type) {
		// Returns the drawn wheel angle, a 1/0 stepped-mode flag, or a 1/0 enabled flag depending
		// on type, and -1 for other types.
		if(type == 81) return wrapEnabled ? wheelPosition : position;
		else if( type == 82){ 
			return !this.continuous ? 1 : 0;			
		}
		else if( type == 0){ 
			return enabled ?  1 : 0;			
		}
		return -1;
	}
	
	@Override
	public int getVelocity() {
		// Reports velocity levels 1..6 as 0..5.
		return Math.max(0, velocity-1);
	}
	
	@Override
	public void setRenderer(ComponentRenderer r) {
		renderer2 = r;
		// Forces the next onDraw to recompute geometry and pass it to the new renderer.
		lastHeight = lastWidth = -1;
	}
	
	private VelocityThread velocityThread;
	/**
	 * Averages angle changes over the last eight 100 ms samples, maps the average to a level 1..6,
	 * and sets velocity to the rounded mean of the last six levels. More than 50 idle samples,
	 * about five seconds, stops it and resets velocity to 1.
	 */
	private class VelocityThread extends Thread {
		private int [] deltas =  new int[8]; 
		private int [] velocities = new int [6];
		private int lastAngle;
		private int idleCount;
		@Override
		public void run() {
			while(threadRunning) {
				int delta = 0, angle = Math.abs(position-90);
				lastAngle = lastAngle == -1 ? angle : lastAngle;

				delta = Math.abs(angle-lastAngle);
				
				if(delta == 0){
					if((++idleCount) > 50){
						
						threadRunning = false; 
						velocity = 1;
						lastAngle = -1;
						return;
					}
				}
				else{
					idleCount = 0;
					
					for( int n = 1; n < deltas.length; n++ ){
						deltas[ n-1 ] = deltas[ n ];
					}
					deltas[ deltas.length-1 ] = delta;
					delta = 0;
					for( int n = 0; n < deltas.length; n++ ){
						delta += deltas[ n ];	
					}
					
					// Deltas summing 80 over eight samples give 10, level 2.
					delta = Math.round( ( (float) delta / (float) deltas.length ) );
					for( int n = 1; n < velocities.length; n++ ){
						velocities[ n-1 ] = velocities[ n ];
					}
					if( delta < 9 ){
						velocities[ velocities.length-1 ] = 1;
					} 
					else if( delta < 22 ){
						velocities[ velocities.length-1 ] = 2;						
					} 
					
					else if( delta < 33 ){
						velocities[ velocities.length-1 ] = 3;						
					} 
					else if( delta < 45 ){
						velocities[ velocities.length-1 ] = 4;						
					} 
					else if( delta < 55 ){
						velocities[ velocities.length-1 ] = 5;						
					} 
					else {
						velocities[ velocities.length-1 ] = 6;						
					}
	
					delta = 0;
					for( int n = 0; n < velocities.length; n++ ){
						delta += velocities[ n ];	
					}
					// Levels 1,1,2,2,2,3 sum to 11 and round from 1.83 to 2.
					delta = Math.round( (float) delta / (float) velocities.length );
					velocity = Math.max( 1 , delta );
					lastAngle = angle;
				}
				
				try {Thread.sleep(100);}
				catch (InterruptedException e) {}
			}
		}	
		private VelocityThread() {
			// Set before the thread starts so the run loop enters.
			threadRunning = true;
			
		}
		private void resetHistory() {
			// Called on a confirmed reversal so earlier speed does not carry over; lastAngle -1
			// makes the next sample its own baseline.
			lastAngle = -1;
			for(int i = 0; i < deltas.length; i++)deltas[i] = 0;
		}
	}
}
