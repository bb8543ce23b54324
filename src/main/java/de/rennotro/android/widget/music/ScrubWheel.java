/*
 * Full-circle jog wheel built on Encoder. accept turns each touch position into an angle of 0 to
 * 359, compares it with previousAngle and, when not continuous, sends a step of plus or minus one
 * to the stream listeners or change listeners. In continuous mode it sends an absolute value
 * instead. getVelocity turns the run of same-direction steps counted in accept into a 0 to 63
 * velocity, scaled by the factor that setTravelRange sets. onDraw reads the angles that accept
 * writes, and either hands drawing to a renderer installed by setRenderer or draws the face, ticks
 * and hub itself, rebuilding its geometry whenever the size changes.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.PositionListener;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

/**
 * A jog wheel
 */
public class ScrubWheel extends Encoder implements Skinnable{

	/**
	 * Outer-ring positions indexed by angle, with x in row 0 and y in row 1, already shifted to
	 * the wheel centre.
	 */
	protected float[][] tickPoints;
	private int scrollAccum;
	/**
	 * When set, this renderer replaces all built-in drawing in onDraw.
	 */
	private ComponentRenderer renderer3;

	/**
	 * Circle clips for the face (98.5% of the radius) and the hub (27%), rebuilt with the other
	 * geometry.
	 */
	private Path faceClip;
	private Path hubClip;
	
	/**
	 * Multiplier applied in getVelocity; it stays 0 until setTravelRange is called.
	 */
	private int travelScale = 0;

	public ScrubWheel(Context context) {
		super(context);
		initialize(null);
	}
	
	@Override
	public void initialize(AttributeSet attrs){
		// Constructors call this, so the guard makes the angle range and superclass setup happen
		// only once.
		if(initialized) return;
		
		// The wheel covers a whole turn, and this is set before super.initialize runs.
		angleRange = 360;
		
		super.initialize(attrs);
	}
	
	/**
	 * Maps wheel travel to a 0-63 velocity value
	 * @return 0 when the travel count is below 8
	 */
	@Override
	public int getVelocity(){
		// forwardCount and backwardCount hold consecutive moves in one direction, because accept
		// clears the opposite counter on each move. The larger one is taken as the travel.
		int range = Math.max(forwardCount, backwardCount);
		if(range < 8) return 0;
		// The travel above 8 is wrapped into 0..32, normalised to 0..1, shaped by expCurve and
		// multiplied by travelScale.
		averageSpeed = Math.round(DeviceUtils.expCurve(DeviceUtils.wrapIndex(range-8, 0, 32, false)/32.f)*travelScale);
		
		return DeviceUtils.wrapIndex(averageSpeed, 0, 63, false);	
	}
	
	@Override
	public boolean isStreamSupported(int num){
		// Of the two streams, only index 1 is reported as supported.
		return num>=0 && num < getNumStreams() && num == 1;
	}
	
	 @Override
	 protected void onDraw(Canvas canvas) {
		 try{
			 // A size change of more than 10 px in either direction clears the cached size, which
			 // forces the geometry below to be rebuilt.
			 if(Math.abs(lastHeight-getHeight()) > 10 || Math.abs(lastWidth-getWidth()) > 10){lastHeight = -1;lastWidth = -1;}
			 if(lastWidth <= 0 || lastHeight <= 0){
				 updateClipBounds(canvas);
				 // If the clip bounds still give no size, nothing is drawn on this pass.
				 if(lastWidth <= 0 || lastHeight <= 0) return;			 
				 center = lastWidth/2;
				 centerY = lastHeight/2;
				 outerRadius = center;
				 // The inner dot ring sits at 40% of the radius. Both rings are translated from
				 // the origin to the centre.
				 dotPositions = buildDotPositions((int)(0.4f * outerRadius), angleRange);
				 for(int i = 0; i < dotPositions[0].length; i++){dotPositions[0][i] += center;dotPositions[1][i] += centerY;}
				 tickPoints = buildDotPositions(outerRadius, angleRange);
				 for(int i = 0; i < dotPositions[0].length; i++){tickPoints[0][i] += center;tickPoints[1][i] += centerY;}
				 
				 faceClip = new Path();
				 faceClip.addCircle(center, centerY, outerRadius*0.985f, Path.Direction.CCW);
				 hubClip = new Path();
				 hubClip.addCircle(center, centerY, outerRadius*0.27f, Path.Direction.CCW);
				 
				 // The renderer receives the new size and density each time the geometry is
				 // rebuilt.
				 if(renderer3 != null) renderer3.setGeometry(lastWidth, lastHeight, density);
			 }
			 
			 if(renderer3 != null){
				 renderer3.draw(canvas);
				 drawEditFrame(canvas);
				 return;
		 	 } else{
			 fillPaint.setColor(0xFF000000);
			 canvas.save();
			 canvas.clipPath(faceClip, Region.Op.INTERSECT);
			 
			 fillPaint.setColor(colors[1]);
			 canvas.drawCircle(center, centerY, outerRadius*0.985f, fillPaint);

			 // Ticks are drawn every 18 degrees, which is 20 ticks over 360. The start is offset
			 // by previousPosition % 18, so the ring turns with the last touch angle.
			 for(int i = previousPosition % 18; i < angleRange; i+=18){
				 fillPaint.setColor(0xFF333333);
				 canvas.drawCircle(tickPoints[0][i], tickPoints[1][i], outerRadius*0.1f, fillPaint);
			 }
			 
			 fillPaint.setColor(colors[1]);
			 canvas.drawCircle(center, centerY, outerRadius*0.965f, fillPaint);
	 	
			 fillPaint.setColor(colors[0]);
			 canvas.drawCircle(center, centerY, outerRadius*0.90f, fillPaint);
	 	
			 if(currentAngle > 0){
				 if(currentAngle > previousPosition) scrollAccum+=2;
				 else if(currentAngle < previousPosition) scrollAccum-=2;
				 // previousPosition follows currentAngle only while the angle is positive, and
				 // both tick rings read it.
				 previousPosition = currentAngle;

				 if(scrollAccum >= angleRange) scrollAccum = 0;
				 else if(scrollAccum < 0) scrollAccum = angleRange-1;
				 scrollAccum = currentAngle;
			 	}
	 	
			 fillPaint.setColor(0xFF444444);
			 fillPaint.setStrokeWidth(density*2);
			 strokePaint.setColor(0x99080808);
			 fillPaint.setColor(colors[0]);
			 canvas.drawCircle(center, centerY, outerRadius*0.27f, fillPaint);
			 fillPaint.setShader(null);
			 fillPaint.setColor(0xFF111111);
			 
			 canvas.drawCircle(center, centerY, outerRadius*0.26f, fillPaint);
			 // While a finger is down, the hub is filled with colors[3].
			 if(touchPoint != null){
					 fillPaint.setColor(colors[3]);
					 canvas.drawCircle(center, centerY, outerRadius*0.26f, fillPaint);
					 fillPaint.setShader(null);
			 	}
		
			 fillPaint.setColor(0xFF111111);		 	
			 canvas.restore();
			 canvas.save();
			 canvas.clipPath(hubClip, Region.Op.INTERSECT);
			 
			 strokePaint.setStrokeWidth(1);
			 fillPaint.setColor(colors[1]);
			 // A step of 120 gives three hub dots, offset by previousPosition and clipped to the
			 // hub circle.
			 for(int i = previousPosition % 120; i < angleRange; i+=120){
				 final float r = outerRadius*0.31f;
				 canvas.drawCircle(
						 dotPositions[0][i%angleRange], 
						 dotPositions[1][i%angleRange], r, fillPaint);	 
				 strokePaint.setColor(colors[0]);
				 canvas.drawCircle(
						 dotPositions[0][i%angleRange], 
						 dotPositions[1][i%angleRange], r, strokePaint);
				 }
				 
			 // A translucent grey disc covers the whole wheel when it is disabled.
			 if(!enabled){
					 fillPaint.setColor(0x66383838);
					 canvas.drawCircle(center, centerY, outerRadius, fillPaint);
					 }
	 		}
		 
			 canvas.restore();
			 drawEditFrame(canvas);
		 } catch(Exception ex){ex.printStackTrace();}
	 }
	 
	 @Override
	public void setRenderer(ComponentRenderer renderer){
		 // Resetting the cached size makes the next onDraw rebuild the geometry and pass it to the
		 // new renderer.
		 this.renderer3 = renderer;
		 lastHeight = lastWidth = -1;
	 }
	 
	 /**
	  * Sets the velocity scaling
	  * @param range 0 (no velocity) to 8 (max velocity) 
	  */
	 public void setTravelRange(int range){
		 // The range is clamped to 0..8, and 1 << range-1 parses as 1 << (range-1): for example, 3
		 // gives 4 and 8 gives 128.
		 range = Math.max(0, Math.min(range, 8));
		 if(range == 0) travelScale = 0;
		 else travelScale = 1 << range-1;
		 
	 }
	

	@Override
	public String getValue2(int id) {return id == 39 ?  text : null;}

	@Override
	public int getColor(int id) {
		if(id == 32) return mode;
		if(id == 34) return vpotMode;
		if(id == 35) return currentAngle;
		if(id == 36) return arcOffset;
		if(id == 37) return this.value;
		if(id == 33) return valueId;
		// Boolean state is packed into bits: dragging 1, showDot 2, isActive 4, flagOne 8,
		// switchable 0x10, selected 0x20, touch active 0x80.
		if(id == 38) {
			int val = 0;
			if(dragging) val |= 1;
			if(showDot) val |= 2;
			if(isActive) val |= 4;
			if(flagOne) val |= 8;
			if(switchable) val |= 0x10;	
			if(selected) val |= 0x20;
			if(touchPoint != null) val |= 0x80;
			return val;
		}
		if(id == 0) return enabled ? 1 : 0;
		if(id == 40) return idLocation;
		if(id == 2048) return getCustomColor(2);
		if(id == 1792) return getCustomColor(1);
		
		// Any id not listed above gives -1.
		return -1;
	}

	@Override
	public int getNumStreams(){return 2;}

	@Override
	public String[] getStreamNames() {return new String[]{"R", "T"};}

	public ScrubWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public ScrubWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	@Override
	public boolean accept(MotionEvent event, int pointerIndex) {	
		// While disabled, every event is consumed without effect.
		if(!enabled) return true;
		int action = event.getAction() & 0xff;
		// Events whose pointer is not down are ignored unless a touch is already tracked.
		if(!TouchUtils.isPointerDown(event, pointerIndex) && touchPoint == null) return false;
	
		if(action == MotionEvent.ACTION_DOWN || (action & 0x5) >= MotionEvent.ACTION_POINTER_DOWN){
			// A press that getQuadrant places at a non-negative result is rejected.
			if(getQuadrant((int)event.getX(pointerIndex)+touchOffsetX, (int)event.getY(pointerIndex)+touchOffsetY) >= 0) return false;
			
			if(streamListeners != null && streamListeners.size() > 0) for(PositionListener l : streamListeners) l.onPositionChanged(getControlIndex(), 1, 1f, 1, 0);
			else for(SkinComponent l : changeListeners) l.setPressed(true, switchable ? 2 : 0);
			
			touchPoint = new Point((int)event.getX(pointerIndex), (int)event.getY(pointerIndex));
			// value and currentAngle are stored at press time so that the release can tell whether
			// anything moved.
			pad = value;
			lastAngle = currentAngle;
			changed = false;
			return true;
		}
		else if(action == MotionEvent.ACTION_UP || (action & 0x6) >= MotionEvent.ACTION_POINTER_UP){
			if(touchPoint == null) return false;
			lastReleaseTime = System.currentTimeMillis();
			dragging = false;
			touchPoint = null;

			refresh();
			// The release counts as a change only for non-switchable wheels whose value moved or
			// whose angle moved by more than 2 degrees.
			changed = !switchable && (value != pad || Math.abs(currentAngle-lastAngle) > 2);
			
			if(streamListeners != null && streamListeners.size() > 0) for(PositionListener l : streamListeners) l.onPositionChanged(getControlIndex(), 1, 0f, 0, 0);
			else for(SkinComponent l : changeListeners) l.setPressed(false, changed ? 1: 0);
			
			return true;
		}
		
		float touchX = event.getX(pointerIndex)+touchOffsetX;
		float touchY = event.getY(pointerIndex)+touchOffsetY;
		
		clickCount = 0;
				
		dragging = !continuous;

				touchDeltaX = touchX-screenOffset[0];
				touchDeltaY = touchY-screenOffset[1];
				currentAngle = -1;
				int res = -1;
				// The quadrant is chosen by comparing both deltas with center, which is half the
				// width: 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left.
				if(touchDeltaX < center){
					if(touchDeltaY < center) res = 0;
					else res = 3;
				} else {
					if(touchDeltaY < center) res = 1;
					else res = 2;
				}
				double angleRad = Math.atan((double)(center-touchDeltaX)/(center-touchDeltaY));
				
				angleRad = Math.toDegrees(angleRad);
				
				// The angle starts at the left and grows clockwise. With center 100, touches at
				// (50,50), (150,50), (150,150) and (50,150) give atan results of 45, -45, 45 and
				// -45, which yield 45, 135, 225 and 315.
				currentAngle = 90 * res;
				switch(res){
				case 0:
					currentAngle	+= (int)(90 - angleRad); 	break;
				case 3:	
					currentAngle	+= (int)(-1*angleRad); 	break;
				case 1:
					currentAngle	+= (int)(-1*angleRad); 	break;
				case 2:
					currentAngle	+= (int)(90 - angleRad); 	break;
				}
				// With angleRange 360, this factor is 1.
				currentAngle	*= (angleRange/360f);

				if(previousAngle != currentAngle){
					// A jump of more than 10 degrees onto an exact multiple of 90 is dropped, with
					// no step sent.
					if(currentAngle % 90 == 0 && Math.abs(previousAngle - currentAngle) > 10) return true;
					
					int thresh = 4;
					// The wrap threshold is 4 degrees, and it grows to 20 once the touch is more
					// than 100 ms old.
					if(System.currentTimeMillis()-touchStartTime > 100 ) thresh *= 5;
					
					// A difference near a full turn, such as 359 to 1 (358 ≥ 356), is a wrap:
					// previousAngle is resynced and no step is sent.
					if(Math.abs(currentAngle - previousAngle) >= angleRange-thresh){
						previousAngle = currentAngle; 	// prevents jumps when exceeding
						return true; 					// range
					}
				changed = true;
				if(previousAngle == currentAngle) return true;
				int dir = previousAngle < currentAngle ? 1 : -1;
									
					stepDelta = 0;
					if(!continuous){
						// Each move resets the opposite counter, and inverted flips the sign of
						// the step.
						if(dir < 0){
							backwardCount++;
							forwardCount = 0;
							if(backwardCount >= 1) stepDelta = inverted ? 1 : -1;
						} else{
							forwardCount++;
							backwardCount = 0;
							if(forwardCount >= 1) stepDelta = inverted ? -1 : 1;
						}
					if(this.relativeMode){
						dotIndex = currentAngle - angleBias;
						// dotIndex is the angle relative to angleBias, wrapped back into
						// 0..angleRange.
						if(dotIndex < 0) dotIndex = angleRange + dotIndex;
					}
					if(stepDelta != 0){
						if(streamListeners != null && streamListeners.size() > 0){
							// Steps go to stream listeners only when the parent edit mode is -1,
							// and the velocity is ORed with 0x20000.
							if(getParentEditMode() == -1) 
								for(PositionListener l : streamListeners) l.onPositionChanged(getControlIndex(), 0, stepDelta, 2, getVelocity() | 0x20000);
						} else for(SkinComponent l : changeListeners) l.setColor(stepDelta);		
						repeatCounter = 0;
					}
				}	else {	
					// In continuous mode, the angle folds into an absolute value that peaks at
					// 180. With maximum 127, angles 90 and 270 both give 63.
					stepDelta =  (int)((currentAngle < 180 ?  currentAngle/180f : 1f - ((currentAngle - 180) /180f))*maximum);
					if(streamListeners != null && streamListeners.size() > 0) for(PositionListener l : streamListeners) l.onPositionChanged(getControlIndex(), 0, (inverted ? (int)(maximum-stepDelta) : stepDelta), 2, 0);
					else for(SkinComponent l : changeListeners) l.setColor(inverted ? (int)(maximum-stepDelta) : stepDelta);
				}
				previousAngle = currentAngle;
				refresh();
		}
		return true;
	}



	
}
