/*
 * A round touch control that draws a ring with an arc for its current value, turns touch gestures
 * into value changes, and reports them to the SkinComponent objects in changeListeners. Values
 * live on four scales: the external 0..maximum value, the arc sweep `value` in degrees 0..270,
 * `tickIndex` 0..10, and a position scale of angleRange (180) steps around the circle that touch
 * angles use. Touches take one of three paths: rotating around the center, a straight drag in
 * interaction mode 2, or button-like presses when a selection mode or switchable is set. Incoming
 * commands go through handleCommand or setValueInternal, and both end in refresh. onDraw works out
 * its geometry lazily and does it again whenever the size changes by more than 10 pixels or a
 * renderer is set.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;

/**
 * Implements Skinnable, so a ComponentRenderer passed to setRenderer takes over all drawing from
 * the built-in styles.
 */
public class Encoder  extends MultitouchComponent implements Skinnable {

	/**
	 * specWidth and specHeight hold the last EXACTLY sizes, so an AT_MOST or UNSPECIFIED dimension
	 * can copy the other one and keep the view square. measuredMax, once set, becomes the side
	 * length.
	 */
	private int specWidth = 0, specHeight = 0, measuredMax = 0;
	protected int centerY, center, outerRadius = 8, strokeWidth2;
	/**
	 * Placeholder bounds; onDraw replaces them as soon as the view has a size.
	 */
	private RectF arcBounds = new RectF(6, 6, 70, 70);
	private RectF bitmapBounds = new RectF(6, 6, 70, 70);
	private RectF glowBounds = new RectF();
	/**
	 * Each array has two rows: x offsets in row 0 and y offsets in row 1, measured from the center
	 * and built by buildDotPositions.
	 */
	protected float[][] dotPositions, skinPoints;
	/**
	 * maximum is the top of the external value range. textSize is for the main text and labelSize
	 * for the one-based id label.
	 */
	protected float labelSize, textSize, textWidth, maximum = 1024, iconY, dotOffset, dotSize;
	/**
	 * Buffer for per-character text widths; updateText enlarges it to the text length.
	 */
	private float[] textWidths = new float[12];
	protected boolean showDot, useGradient;
	/**
	 * ringLevel measures how far outside the knob the finger is, in multiples of the radius. A
	 * higher level slows step output.
	 */
	protected int dotIndex, ringLevel, lastRingLevel ;
	/**
	 * One step event is sent to listeners for every stepMultiplier*ringLevel+1 direction steps.
	 */
	protected int repeatCounter, averageSpeed, stepMultiplier = 1;
	/**
	 * flashCount is the number of frames that still draw the interaction-mode icon.
	 */
	protected int clickCount, flashCount, savedInteraction;
	protected int skinStyle;
	protected boolean activeHighlight;
	protected float normalizedValue;
	protected String text;
	
						// states
	protected boolean selected, isActive, dragging, 
					  resetEnabled, repeatEnabled = true, continuous, inverted, 
					  switchable, switchArmed, highlightRing, 
					  modeTwo, modeThree, awaitingNoInsert, 
					  vpotEnabled = true, useDot, pointerLine, relativeMode = true, changed;
	
						// values
	protected int angleRange = 180, valueId, activeId = -1, previousId = -1;
	/**
	 * value is the arc sweep in degrees, 0..270, and stays -1 until set. tickIndex is 0..10, or -1
	 * when no tick arc is drawn. idLocation -1 places the id label by the view's side of the
	 * screen.
	 */
	protected int vpotMode = 2, mode, value = -1, idLocation = -1, tickIndex = -1;
	/**
	 * interactionMode 0 is plain rotation, 1 is rotation shifted by angleOffset, and 2 is a
	 * straight up/down or left/right drag. A negative alternating value dims the value arc.
	 */
	protected int interactionMode = 0, alternating;
	private Shader radialShader, highlightShader;
	private Bitmap shadowBitmap, dotBitmap;
	private ComponentRenderer renderer;
	
						// coordinate tracking	
	protected int currentAngle = -1, previousAngle, lastAngle,  arcOffset;
	protected int previousPosition;
	protected int angleOffset, angleBias;
	protected int stepDelta, forwardCount, backwardCount;
	protected int touchOffsetX, touchOffsetY;
	protected float touchDeltaX, touchDeltaY, lastTouchX, lastTouchY;
	
						// timing
	protected long lastTapTime = 0, lastReleaseTime, lastPressTime, noInsertTime, touchStartTime;
	
	
	/**
	 * Rows are indexed by tickIndex 0..10 and hold drawArc start angles and sweeps in degrees,
	 * measured clockwise from 3 o'clock. Rows 0/1 serve vpot mode 1, for example tick 0 gives
	 * 135..270 and tick 5 sweeps 0, so the arc grows out from the top. Rows 2/3 serve mode 3, for
	 * example tick 5 gives 257..284 and tick 0 the full 270. Row 4 gives mode 0 the start of a
	 * moving 26-degree segment.
	 */
	private int[][] arcAngles = { 
									{	// vpot pos mode 1
										135, 162, 189, 216,243, 270,270, 270, 270, 270, 270
									}, 
									{
										135, 108, 81, 54, 27, 0, 27, 54, 81, 108, 135
									},
									{	// vpot pos mode 3
										135, 162, 189, 216,243, 257,243, 216, 189, 162, 135
									}, 
									{
										270, 216, 162, 108, 54, 27, 54, 108, 162, 216, 270
									},
									{
										135, 159, 184, 209, 233, 257, 283, 307, 321, 346, 19
									},
									{
										27
									}
								}; 

	public Encoder(Context context) {
		super(context);
		// No attribute set, so only the defaults and screen-based scaling are applied.
		initialize(null);
	}
	
	private float[] getPreferredSize() {
		// 100 dp square, used when a measure spec is UNSPECIFIED and no exact size has been seen.
		return new float[] {density * 100f, density * 100f};
	}

	/**
	 * Adds the offset recorded at touch-down and folds the result back by 180. For example, angle
	 * 170 with offset 20 gives 190, which folds to 10.
	 */
	private int wrapAngle (int angle) {
		angle += angleOffset;
		if(angle<0) {
			angle+=180;
		}
		else if(angle > 180) {
			angle-= 180;
		}
		return angle;
	}
	
	/**
	 * Maps a value onto the position scale used by getAngleAt with angleRange 180. The usable
	 * 0..134 span starts at position 158, so the low 22 steps map to 158..179: val 0 gives 158,
	 * while val 512 of 1024 gives 67 - 22 = 45.
	 */
	private int valueToPosition(int val) {
		int ang = (int) ((val*134)/ maximum);
		if(ang<22) ang = 158+ang;
		else ang-=22;
		return ang;
	}
	
	/**
	 * Turns a position back into a value and notifies every listener with it, mirrored as
	 * maximum-newValue when inverted. Positions below -22 and in the dead zone 113..157 are
	 * rejected. For example, with maximum 1024, position 45 gives 67/134*1024 = 512, and 170 gives
	 * 12 and so value 91. A return of false tells callers to skip the redraw.
	 */
	private boolean applyPosition(int ang) {
		if(ang<-22 || (ang> 112 && ang < 158)) return false;
		int calcAngle = ang;
		if(calcAngle >= 158) calcAngle-=158; else calcAngle+=22;
		if(calcAngle > 134) return false;
		int newValue = (int)((float)calcAngle / 134f * maximum);
		// absolute=true keeps the arc uninverted and leaves currentAngle as the touch set it.
		this.setValueInternal(0, newValue, true);
		for(SkinComponent cl : this.changeListeners) cl.setColor(inverted ? (int)(maximum-newValue) : newValue);
		return true;
	}
	
	@Override
	public void initialize(AttributeSet attSet) {
		// Returns at once when the inherited initialized flag is already set, so a second call
		// does nothing.
		if(initialized) return;
		super.initialize(attSet);
				// get custom attributes
		for(int j=0;attSet!=null && j<attSet.getAttributeCount();j++) {
			if (attSet.getAttributeName(j).equalsIgnoreCase("minWidth")) {
				try {
					int value = Integer.valueOf(attSet.getAttributeValue(j)).intValue();
				}
				catch (Exception e) {
					try {
						if(attSet.getAttributeValue(j).indexOf(".")!=-1) {
							int value = Integer.valueOf(attSet.getAttributeValue(j).substring(0,attSet.getAttributeValue(j).indexOf("."))).intValue();
						}
					}
					catch(Exception ee) {
						int value = attSet.getAttributeIntValue(j, 60);
					}
				}
			} 
			else if(attSet.getAttributeName(j).equalsIgnoreCase("value")) {
				try {
					// Stored here and applied through setValue at the end, after the paints are
					// set up.
					this.value = Integer.valueOf(attSet.getAttributeValue(j)).intValue();
				} catch (Exception ee) {
				}
			}
			else if(attSet.getAttributeName(j).equalsIgnoreCase("shadow_bmp")) {
				try {
					// -1 is the default when the attribute holds no resource reference, so no
					// bitmap is decoded.
					int shadowId = attSet.getAttributeResourceValue(j, -1);
					if(shadowId !=-1) 	shadowBitmap = BitmapFactory.decodeResource(getResources(), shadowId);
				}
				catch (Exception ee) {
					
				}
			}
			else if(attSet.getAttributeName(j).equalsIgnoreCase("dot_bmp")) {
				try {
					int dotId = attSet.getAttributeResourceValue(j, -1);
					if(dotId !=-1) 	dotBitmap = BitmapFactory.decodeResource(getResources(), dotId);
				}
				catch (Exception ee) {
					
				}
			}
			else if(attSet.getAttributeName(j).equalsIgnoreCase("idLoc")) {
				try {
					idLocation = Integer.valueOf(attSet.getAttributeValue(j)).intValue();
				} catch (Exception ee) {
				}
			}
		}
		
		// A null touchPoint means no press is in progress. Move and release events test it.
		touchPoint = null; 

		// Scale starts as the longer screen side over 320, then bands override it. Height up to
		// 320 gives 1.05, a longest side up to 432 gives 1.08, 800..849 divides by 370, and 850 or
		// more divides by 385. For example, a longest side of 800 gives 800/370 ≈ 2.16.
		unitScale = (screenHeight> screenWidth ? (float)screenHeight : (float)screenWidth)/320f;
		if(screenHeight<=320) unitScale = 1.05f; 
		else if(Math.max(screenHeight, screenWidth)<=432) unitScale = 1.08f;
		else if(Math.max(screenHeight, screenWidth)>= 800 && Math.max(screenHeight, screenWidth)<850) unitScale = (screenHeight> screenWidth ? (float)screenHeight : (float)screenWidth)/370f;
		else if(Math.max(screenHeight, screenWidth)>= 850) unitScale = (screenHeight> screenWidth ? (float)screenHeight : (float)screenWidth)/385f;
		
		fillPaint.setARGB(255, 90,90,90);
		fillPaint.setAntiAlias(true);
		strokePaint.setAntiAlias(true); 
		strokePaint.setARGB(255, 40,40,40);
		
		textPaint.setColor(0xffddddDD);
		
		Typeface tf = ObjectTunnel.getTypeface(getContext(), 0);
		textPaint.setTypeface(tf);
		
		// Starts at Long.MAX_VALUE, so the current time minus it stays negative until a real press
		// is recorded.
		lastPressTime = Long.MAX_VALUE;
		
		// setValueInternal ignores the call while the control is disabled.
		if(this.value >= 0) this.setValue(this.value);
	}

	/**
	 * The low nibble of data is a tick code that must be under 12, and for type 0 the high nibble
	 * holds the mode flags. For example, max 10 and data 0x16 set vpotMode 1, step 270/10 = 27,
	 * value 27*5 = 135 and tickIndex 5. Tick code 0 clamps value to 0 and sets tickIndex -1, so no
	 * tick arc is drawn. Any other type moves the glow marker instead. A max of 0 throws
	 * ArithmeticException, which the catch prints.
	 */
	public void handleCommand(int type, int data, int max){
		try {
			if(data >= 0 && enabled) {
				int dat = (data & 0x0f);
				if(dat < 12) {
					if(type == 0) {
						this.setModeFlags2(data>>4, false) ;
						int tmpInt = 270/max;
						this.value = tmpInt * (dat-1);
						if(this.value < 0) this.value = 0;
						else if(this.value > maximum) this.value = (int)maximum;
						this.tickIndex = dat - 1;
					}
					else {
						this.setValueInternal(1, (int)(maximum/10.0f*(dat-1)), false);
					}
					// While a finger is dragging, the stored value is updated without redrawing;
					// the next refresh shows it.
					if(dragging) return;
					 
					refresh();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * mult sets how many steps are absorbed per ring level. repeat turns on the ring-level
	 * calculation in accept.
	 */
	public void setSensitivity(int mult, boolean repeat) {
		stepMultiplier = mult;
		repeatEnabled = repeat;
	}
	
	/**
	 * Difference between two angles after shifting both onto the 0..134 position range.
	 * 
	 * @param inAngle first angle
	 * @param outAngle second angle
	 * @return position of inAngle minus position of outAngle
	 */
	private int angleDelta (int inAngle, int outAngle) {
		// For example, 170 and 10 give positions 12 and 32, so the result is -20.
		int a = 0, b = 0;
		if(inAngle >= 158 ) a = inAngle-158; else a = inAngle+22;
		if(outAngle >= 158 ) b = outAngle-158; else b = outAngle+22;
		return a-b;
	}
	
	int getQuadrant(int x, int y) {
		// Works in screen coordinates: the view's on-screen origin plus half its width, shifted by
		// the touch offsets.
		this.getLocationOnScreen(screenOffset);
		int radius = (int)(getWidth()/2);
		int cx = screenOffset[0] + radius + touchOffsetX;
		int cy = screenOffset[1] + radius + touchOffsetY;
		int dxC = Math.abs(x-cx);
		int dyC = Math.abs(y-cy);
		// Points inside the knob circle return -1. Points outside return 0 for top-left, 1 for
		// top-right, 2 for bottom-left and 3 for bottom-right.
		if((int)Math.sqrt(dxC*dxC + dyC*dyC)< radius) return -1;
		return (x>cx ? 1 : 0)+(y>cy ? 2 : 0);	
	}
	
	float[][] buildDotPositions(int rad, final int values) {
		// An odd count is rounded down to even, so 13 gives 12 points, 30 degrees apart.
		int stepCount = values%2==0 ? values : values-1;
		float step = (float)(Math.PI*2d / (double)stepCount);
		float[][] retVal = new float[2][stepCount];
		for(int j=-1;++j<stepCount;) {
			// Starts at 3 o'clock and runs clockwise, because screen y grows downward.
			retVal[0][j] = (float)( Math.cos(j*step)*(double)rad);
			retVal[1][j] = (float)( Math.sin(j*step)*(double)rad);
		}
		int intHalf = stepCount/2;
		float[] tmp = new float[intHalf];
		
		// Swapping the two halves puts index 0 at 9 o'clock, which matches getAngleAt where
		// position 0 is left of center. With 180 points, index 45 lies straight above the center.
		System.arraycopy(retVal[0], intHalf, tmp, 0, intHalf);
		System.arraycopy(retVal[0], 0, retVal[0], intHalf, intHalf);
		System.arraycopy(tmp, 0, retVal[0], 0, intHalf);
		
		System.arraycopy(retVal[1], intHalf, tmp, 0, intHalf);
		System.arraycopy(retVal[1], 0, retVal[1], intHalf, intHalf);
		System.arraycopy(tmp, 0, retVal[1], 0, intHalf);
		
		return retVal;
	}
	
	public void setIdValue(int id, int val) {
		// When the id changes, modeTwo toggles. If it is on, the old id is remembered and the mode
		// cleared; if it is off and an id was remembered, the mode comes back.
		if(this.valueId != id) {
			if(modeTwo) {
				previousId = valueId;
				modeTwo = false;
			}
			else if(previousId != -1) {
				modeTwo = true;
			}
		}
		this.valueId = id;
		this.isActive = (activeId == valueId);
		// A negative value only redraws and keeps the current value.
		if(val>=0)this.setValue(val);
		else this.refresh();
	}
	
	@Override
	public float getDefaultValue() {
		// Half scale is the default only for continuous controls with reset enabled.
		return continuous && resetEnabled  ? 0.5f : 0;
	}
	
	public int getID() {
		return valueId;
	}
	
	public int getMode() {
		return this.mode;
	}
	
	public String getText() {
		return this.text == null ? "" :this.text;
	}
	
	public int getVPotMode() {
		return this.vpotMode;
	}
	
	@Override
	public int getValue() {
		// Converts the arc sweep back to the external scale. For example, value 135 with maximum
		// 1024 gives 512, and value 270 gives 1024, or 0 when inverted.
		return (int)(inverted ? maximum - ((float)value / 270f * maximum) : (float)value / 270f * maximum);
	}
	
	public void setMidiValue(int midiVal, int steps) {
		handleCommand(0, midiVal, steps);
	}

	public void setID(int id, int val) { setIdValue(id, val); }

	public void setFeature(int mult, boolean repeat) { setSensitivity(mult, repeat); }

	public void setCaptureMode(int velId, boolean enable) { setVPotEnabled(velId, enable); }

	/** Sets mode flags (high nibble) and tick (low nibble) of midiVal as a DAW would. */
	public void configure(int midiVal, int steps) { setMidiValue(midiVal, steps); }
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// A change of more than 10 pixels in either dimension forces the geometry below to be
			// worked out again.
			if(Math.abs(lastHeight-getHeight())>10 || Math.abs(lastWidth-getWidth())>10) {	
				lastHeight = -1; lastWidth = -1;
			}
			
			// If lastWidth or lastHeight is still not positive after updateClipBounds, nothing is
			// drawn in this pass.
			if(lastWidth <= 0 || lastHeight <= 0) {
				this.updateClipBounds(canvas);
				if(lastWidth > 0 && lastHeight > 0) {
					center = lastWidth/2;
					outerRadius = center-1;
					// Ring stroke is outerRadius/2.7. For example, a width of 100 gives center 50,
					// outerRadius 49 and stroke 18. The arc bounds are inset by 10, half the
					// stroke plus one, so the thick stroke stays inside the view.
					strokeWidth2 = (int)(outerRadius/2.7f);
					arcBounds = new RectF(strokeWidth2/2+1, strokeWidth2/2+1, lastWidth-strokeWidth2/2-1, lastWidth-strokeWidth2/2-1);
					bitmapBounds = new RectF(0, 0, lastWidth, lastWidth);
					textSize = outerRadius/3f; 
					labelSize = outerRadius/4.9f; 
					dotOffset = 5*unitScale;
					dotSize = 9*unitScale;
					iconY = labelSize/1.4f+density;
					
					if(text!=null) {
						textWidth = 0;
						textPaint.setTextSize(textSize);
						// textWidths is grown in updateText to fit the text.
						textPaint.getTextWidths(text, textWidths);
						for(int j=-1;++j<text.length();) textWidth += textWidths[j];
					}
					
					if(skinStyle!=0) {
						radialShader = new RadialGradient(center-20, center, center*2, 0xff999999, 0xff000000, Shader.TileMode.CLAMP);
					}
						// angleRange points on the ring's center line, so dotPositions can be
						// indexed directly by a position value.
						dotPositions = buildDotPositions((int)(outerRadius*unitScale-strokeWidth2/2),  angleRange);
					
					if(useGradient) {
						// With useGradient set, this replaces the shader chosen for skinStyle
						// above.
						radialShader = new RadialGradient(-40, -20, 260, 0xddc78f00, 0xddf7bf00, Shader.TileMode.CLAMP);
						highlightShader = new RadialGradient(-40, -20, 160, 0xff777777, 0xff595959, Shader.TileMode.CLAMP);
					}
					if(renderer!=null) renderer.setGeometry(lastWidth, lastHeight, density);
				}
				else {
					return;
				}
			}
			
			// A renderer draws everything itself. The built-in styles and the disabled overlay are
			// skipped, and only the edit frame is added.
			if(renderer!=null) {
				renderer.draw(canvas);
				this.drawEditFrame(canvas);
				return;
			}
			else if(skinStyle == 0) { 
				// The selection dot appears only for idLocation -1 or 2, on an enabled control
				// that is selected or active. The id label then turns black to stand out on it.
				if((this.idLocation < 0 || this.idLocation == 2) && enabled && (selected || isActive)) {
					if(isActive && activeHighlight) fillPaint.setColor(colors[4]); else fillPaint.setColor(colors[3]);
					if(idLocation < 0) {
						// If the last recorded screen x is under 40 px, the marker goes at the
						// left edge; otherwise it goes at the right.
						canvas.drawCircle((this.screenOffset[0] < 40) ? ((dotOffset)-4 ) : getWidth()-((dotOffset)-3), (dotOffset)-1 , dotSize/2f, fillPaint);
					}
					else {
						canvas.drawCircle((dotOffset)-4 , (dotOffset)-1 , dotSize/2f, fillPaint);
					}
					textPaint.setColor(0xff000000);
				}
				else if(enabled) textPaint.setColor(colors[6]);
				else textPaint.setColor(colors[1]);
				
				textPaint.setTextSize(labelSize);
				
				if(idLocation < 0) {
					// The id label is one-based, so valueId 0 shows as 1.
					canvas.drawText(String.valueOf(valueId+1), (this.screenOffset[0] < 40) ? iconY/2f-2 :  getWidth()-iconY/2f-4, iconY+3, textPaint);
				}
				else if(idLocation == 0 || idLocation == 2) {
					canvas.drawText(String.valueOf(valueId+1), iconY/2f-2, iconY+3, textPaint);
				}
				else if(idLocation == 1) {
					canvas.drawText(String.valueOf(valueId+1), getWidth()-iconY/2f-4, iconY+3, textPaint);
				}
				textPaint.setColor(colors[6]);	
				if(dotBitmap != null) canvas.drawBitmap(dotBitmap, 0, 0, null);
				if(shadowBitmap!=null) canvas.drawBitmap(shadowBitmap, null, bitmapBounds, null);
				
				fillPaint.setColor(colors[2]);
				if(useGradient) fillPaint.setShader(highlightShader);
				canvas.drawCircle(center, center, outerRadius, fillPaint );
				if(useGradient) fillPaint.setShader(null);
					
				/////// angle, range + arc draw ////////	
				strokePaint.setColor(colors[1]);
				strokePaint.setStrokeWidth(strokeWidth2);
				// While dragging, a full-circle track is drawn with a pointer line, a dot, or a
				// 120-degree arc. The dot and line use dotIndex in relative mode and currentAngle
				// otherwise. The arc start is 2*currentAngle, which turns positions into degrees.
				if(dragging) {
					//////// track + indicator ///////
					canvas.drawArc(arcBounds, 0f, 360f, false, strokePaint);
					strokePaint.setColor(isActive && activeHighlight ? colors[4] : colors[3]);
					if(pointerLine) {
						strokePaint.setStrokeWidth(5f);
						canvas.drawLine(center+dotPositions[0][relativeMode ? dotIndex : currentAngle], center+dotPositions[1][relativeMode ? dotIndex : currentAngle], center, center, strokePaint);
						fillPaint.setColor(colors[2]);
						canvas.drawCircle(center, center, outerRadius/3, fillPaint);
					}
					else if(useDot) {
						try {
							canvas.drawCircle(center+dotPositions[0][relativeMode ? dotIndex : currentAngle], center+dotPositions[1][relativeMode ? dotIndex : currentAngle], strokeWidth2/2, fillPaint);
						} catch (Exception ee) {
							
						}
					}
					else {
						strokePaint.setColor(isActive && activeHighlight ? colors[4] : colors[3]);
						canvas.drawArc(arcBounds, 2*currentAngle, 120f, false, strokePaint);							
					}
				}
				else {
					//////// encoder ////////
					canvas.drawArc(arcBounds, 135f, 270f, false, strokePaint);
					if(enabled) {
						// A negative alternating value draws the value arc at 75% brightness. A
						// disabled control uses a dimmed text color.
						if(this.alternating>=0) {
							strokePaint.setColor(isActive && activeHighlight ? colors[4] : colors[3]);
						}
						else {
							strokePaint.setColor(DeviceUtils.scaleColor(isActive && activeHighlight ? colors[4] : colors[3], 0.75f));
						}
					}
					else {
						strokePaint.setColor(DeviceUtils.scaleColor(colors[6], 0.7f));
					}
					
					if(useGradient) strokePaint.setShader(radialShader);
					// Mode 0 draws a 26-degree segment that moves with the tick. Modes 1 and 3
					// spread from the top using the arcAngles rows. Mode 2 sweeps value degrees
					// from 135, so value 135 ends at the top. In the tick modes, nothing is drawn
					// while tickIndex is -1.
					switch(vpotMode) {
					case 0:
						if(tickIndex>=0) canvas.drawArc(arcBounds,  arcAngles[4][tickIndex], 26f, false, strokePaint);
						break;
					case 1:
						if(tickIndex>=0) canvas.drawArc(arcBounds,  arcAngles[0][tickIndex], arcAngles[1][tickIndex], false, strokePaint);
						break;
					case 2: canvas.drawArc(arcBounds,  135f, this.value, false, strokePaint);
						break;
					case 3:
						if(tickIndex>=0) canvas.drawArc(arcBounds,  arcAngles[2][tickIndex], arcAngles[3][tickIndex], false, strokePaint);
					}
					// The glow marker stacks thin arcs, each one pixel further out and wider,
					// centered on 145+arcOffset degrees. At density 2 there are 15 arcs, widening
					// by 1 from 4 to 18 degrees. Lower densities use fewer arcs that widen by 2.
					if(isActive && enabled) {
						strokePaint.setStrokeWidth(2f);
						strokePaint.setColor(0xbb000000 | (colors[6] & 0xffffff));
						int numSteps = 8, stepSize = 4;
						glowBounds.set(strokeWidth2-2, strokeWidth2-2, lastWidth-strokeWidth2+2, lastWidth-strokeWidth2+2);
						if(density>=2) numSteps = 15;
						if(density>1 && density < 2) numSteps = 10;
						if(density<1) numSteps = 6;
						
						for(int p=-1;++p<numSteps;) {
							glowBounds.left-=1f; glowBounds.top-=1f; glowBounds.right+=1f; glowBounds.bottom+=1f;
							// Subtracting half the width keeps every arc centered on the same
							// angle.
							canvas.drawArc(glowBounds, 145+arcOffset - stepSize/2, stepSize, false, strokePaint);
							stepSize += density>=2 ? 1 : 2;
						}
					}
					if(useGradient) strokePaint.setShader(null);
					if(showDot) {
						fillPaint.setColor(colors[0]);
						canvas.drawCircle(center, lastHeight-strokeWidth2*0.67f, strokeWidth2*0.3f, fillPaint);
					}
				}
					
				// The highlight ring fills the inner disc, brighter when selected (0.8) than not
				// (0.5).
				if(highlightRing) {
					fillPaint.setColor(DeviceUtils.scaleColor(colors[3], selected ? 0.8f : 0.5f));
					canvas.drawCircle(center, center, outerRadius-strokeWidth2, fillPaint);
				}
				else if((this.switchable && switchArmed && text.length() > 1) || modeTwo || modeThree) {
					fillPaint.setColor(colors[0]);
					canvas.drawCircle(center, center, outerRadius-strokeWidth2, fillPaint);
				}
		
				if(text!=null) {
					textPaint.setTextSize(textSize);
					textWidth = 0;
					// Widths are measured again at the current text size before centering. The
					// baseline sits 5 px below the center.
					textPaint.getTextWidths(text, textWidths);
					for(int j=-1;++j<text.length();) textWidth += textWidths[j];
					canvas.drawText(text, center-textWidth/2, center+5, textPaint);
				}	
				// Each draw with flashCount above 0 shows the interaction-mode icon and uses up
				// one count. Icons: 0 is a circle, 1 a circle with a slash, 2 a vertical line.
				if(flashCount>0 ) {
					if(lastWidth/density < 50) {
						strokePaint.setColor(colors[6]);
						strokePaint.setStrokeWidth(Math.min(2, density));
					}
					else {
						strokePaint.setColor(0x66111111);
						strokePaint.setStrokeWidth(3f*density);
					}
					if(interactionMode == 0) canvas.drawCircle(center, center, outerRadius*0.2f, strokePaint);
					else if(interactionMode == 1) { 
						canvas.drawCircle(center, center, outerRadius*0.2f, strokePaint);
						canvas.drawLine(center-(outerRadius*0.1f), center+(outerRadius*0.1f), center+(outerRadius*0.1f), center-(outerRadius*0.1f), strokePaint);
					}
					else if(interactionMode == 2) { 
						canvas.drawLine(center, center+(outerRadius*0.2f), center, center-(outerRadius*0.2f), strokePaint);
					}
					flashCount--;
					strokePaint.setColor(0xff111111);
				}
			}
			else if(skinStyle == 1) { 
				fillPaint.setColor(0xff000000);
				canvas.drawCircle(center, center, outerRadius+1, fillPaint);
				fillPaint.setColor(colors[2]);
				canvas.drawCircle(center, center, outerRadius, fillPaint);

					for(int j=-1;++j<skinPoints[0].length;) {
						if(j<8 || j>=11) {
							fillPaint.setColor(colors[10]);
							canvas.drawCircle(center+skinPoints[0][j], center+skinPoints[1][j] , 4f*unitScale, fillPaint);
						}
					}
					LinearGradient bgr = new LinearGradient(-10, -10, 300, 200, 0x22000000, 0x44ffffff, android.graphics.Shader.TileMode.CLAMP);
					fillPaint.setShader(bgr);
					canvas.drawCircle(center, center, outerRadius, fillPaint);
					fillPaint.setShader(null);
					
					fillPaint.setColor(colors[0]);
					canvas.drawCircle(center, lastHeight*1.5f, outerRadius*1.5f, fillPaint);

					canvas.drawCircle(center, center, outerRadius/2+2, fillPaint );
					fillPaint.setShader(radialShader);
					canvas.drawCircle(center, center, outerRadius/2, fillPaint );
					fillPaint.setShader(null);
				
				fillPaint.setColor(colors[10]);
				canvas.drawCircle(center+skinPoints[0][9], center+skinPoints[1][9], 4f*unitScale, fillPaint);
			}
			
			if(!enabled) { 
				// A translucent grey layer over the whole view marks it as disabled.
				fillPaint.setColor(0x66383838);
				canvas.drawRect(0, 0, lastWidth, lastHeight, fillPaint);
			}
			this.drawEditFrame(canvas);
		} catch (Exception e) {
			// If drawing throws, the stack trace is printed and the frame keeps whatever was
			// already drawn.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		try {
			super.onLayout(changed, left, top, right, bottom);
			// If a mode icon is still pending after a layout change, a redraw after 3 seconds lets
			// it clear.
			if(changed) if(flashCount > 0) postInvalidateDelayed(3000);
		} catch (Exception ee) {
			
		}
	}
	
	@Override
	protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		int pWidth = 0, pHeight = 0;
		// The width switch reads specHeight from the previous measure pass, because height is
		// handled after width.
		switch(MeasureSpec.getMode(wMeasureSpec)) {
		case MeasureSpec.EXACTLY: 
			pWidth = MeasureSpec.getSize(wMeasureSpec);
			specWidth = pWidth; measuredMax = specWidth;
			break;
		case MeasureSpec.AT_MOST: 
			pWidth = specHeight == 0 ? MeasureSpec.getSize(wMeasureSpec) : specHeight; 
			break;
		case MeasureSpec.UNSPECIFIED: 
			pWidth = specHeight == 0 ? (int)this.getPreferredSize()[0] : specHeight;
			break;
		}
		switch(MeasureSpec.getMode(hMeasureSpec)) {
		case MeasureSpec.EXACTLY:
			pHeight = MeasureSpec.getSize(hMeasureSpec);
			specHeight = pHeight; measuredMax = specHeight;
			break;
		case MeasureSpec.AT_MOST: 
			pHeight = specWidth == 0 ? MeasureSpec.getSize(hMeasureSpec) : specWidth;
			break;
		case MeasureSpec.UNSPECIFIED: 
			pHeight = specWidth == 0 ? (int)this.getPreferredSize()[1] : specWidth;
			break;
		}
		if(pWidth !=0 || pHeight!=0) {
			// Once any exact size has been seen, it fixes the side length. Otherwise the larger
			// proposed dimension is used. For example, width EXACTLY 120 with height AT_MOST 300
			// measures 120x120.
			int newMax = measuredMax > 0 ? measuredMax : Math.max(pWidth, Math.max(pWidth, pHeight));
			setMeasuredDimension(newMax, newMax);
		}
		else super.onMeasure(wMeasureSpec, hMeasureSpec);
	}
	
	public void setAlternating (int alt) {
		alternating = alt;
	}
	
	public void setIDLoc(int loc) {
		idLocation = loc;
	}
	
	public 	void setInteractionMode(int intMode) {
		// A negative mode toggles between 0 and 2. Either change sets flashCount to 1, so the next
		// draw shows the icon, and the redraw 3 seconds later clears it.
		if(intMode == this.interactionMode) return;
		if(intMode < 0) {
			this.interactionMode = this.interactionMode==0 ? 2 : 0;
			this.flashCount = 1;
		}
		else {
			this.interactionMode = intMode;
			this.flashCount = 1;
		}
		this.refresh();
		postInvalidateDelayed(3000);
	}
	
	@Override 
	public void setMaximum(int maxVal) {
		// Values already stored are not rescaled.
		this.maximum = (float)maxVal;
	}
	
	@Override
	public void setRenderer(ComponentRenderer newRend) {
		renderer = newRend;
		// Resetting the last size makes the next onDraw work out geometry again and pass it to the
		// new renderer.
		lastHeight = -1; lastWidth = -1;
	}
	
	@Override
	public void setSelected(boolean val) {
		if(val != this.selected) { 
			this.selected = val;
			refresh(); 
		}
	}
	
	public void setSelectionMode(int mod) {
		mode = mod;
		// Mode 3 is kept only for ids 0..4; other ids fall back to 0. Clearing previousId stops
		// setIdValue from bringing modeTwo back.
		if(mode == 3 && this.valueId  > 4) mode = 0;
		previousId = -1;
		highlightRing = mode == 1;
		modeTwo = mode == 2;
		modeThree = mode == 3;
		if(mode == 0) switchable = false;
		this.refresh();
	}
	
	public void setSkin(int style) {
		skinStyle = style;
		// 13 rounds down to 12 points on a 30 dp radius.
		if(skinStyle != 0) skinPoints = buildDotPositions((int)(30f*density), 13);
	}
	
	public void setSwitchable(boolean val) {
		switchable = val;
		// Disarmed here; updateText arms it again when the text has at most one character.
		switchArmed = false;
		refresh();
	}
	
	/**
	 * Sets the text displayed within the component.
	 * 
	 * @param newText Text.
	 */
	public void setText(String newText) {	
		updateText(newText, true);
	}
	
	@Override
	public void setValue(int val) {
		// Not absolute, so inversion applies and currentAngle follows the value.
		this.setValueInternal(0, val, false);
		
	}	
	
	private int getAngleAt(float x, float y) {
		float prevX = 0;
		float prevY = 0;
		
		int quadrant;

		// The view is square, so center serves as both the x and the y of the middle.
		prevX = center;
		prevY = center;
		// Quadrants run clockwise from top-left as 0..3, so the angle grows clockwise starting
		// from the left.
		if(x<prevX) {
			if(y<prevY) quadrant = 0;
			else quadrant = 3;
		}
		else {
			if(y<prevY) quadrant = 1;
			else quadrant = 2;
		}
		double dif = Math.atan((double)(prevX-x)/(double)(prevY-y));
		dif =  Math.toDegrees(dif);
		// For example, a touch 10 px right of and 1 px above the center is quadrant 1. atan(-10) ≈
		// -84, so the angle is 90+84 = 174 degrees, which becomes position 87 with angleRange 180.
		dif = 90 * quadrant + (quadrant !=1 && quadrant != 3 ? (int)(90-dif) : (int)(-1*dif));
		return (int)((float)dif*((float)angleRange/360f));
	}
	
	@Override
	public String getValue2(int key) {
		// Key 39 returns the raw text, which may be null, unlike getText.
		if(key == 39) return text;
		return null;
	}
	
	/**
	 * Set component specific flags.
	 * 
	 * @param flags
	 * Bit 2 shows the dot, bits 0-1 select the vpot mode when vpot support is enabled,
	 * any bit above 7 clears the tick index.
	 * @param redraw
	 * True to request a redraw.
	 */
	public void setModeFlags2(int flags, boolean redraw) {
		if(flags<0) return; 
		int vFlags = flags >> 8;
		if(vFlags != 0) tickIndex = -1;
		showDot = (flags & 0x04) != 0;
		// The low two bits choose the draw branch in onDraw, but only while vpot support is
		// enabled.
		if(vpotEnabled) vpotMode = (flags & 0x3);
		
		if(redraw) refresh(); 
	}
	
	public Encoder(Context context, AttributeSet attSet) {
		super(context, attSet);
		initialize(attSet);
	}
	
	/**
	 * Enable vpot mode support.
	 * When disabled, the vpot mode falls back to 2.
	 * 
	 * @param velId
	 * Only 0 is handled.
	 * @param enable
	 * Flag.
	 */
	public void setVPotEnabled(int velId, boolean enable) {
		if(velId == 0) {
			vpotEnabled = enable;
			if(!vpotEnabled) vpotMode = 2;
		}
		this.refresh();
	}
	
	public Encoder(Context context, AttributeSet attSet, int arg2) {
		super(context, attSet, arg2);
		initialize(attSet);
	}
	
	@Override
	public boolean accept(MotionEvent evt, int fingerId) {
		// A disabled control consumes every event without reacting.
		if(!enabled) return true;
		
		int edge = evt.getAction()& MotionEvent.ACTION_MASK;
		int currentAngle2;
		float eventX = evt.getX(fingerId) + touchOffsetX; 
		float eventY = evt.getY(fingerId) + touchOffsetY;
		// Events with edge flags end the touch. Listeners get 1 if the value differs from the one
		// saved at press, else 0.
		if(evt.getEdgeFlags() != 0) {
			for(SkinComponent cl : changeListeners) {
				cl.setPressed(false, pad != this.value ? 1 : 0 );
			}
			return true;
		}
		
		// This branch takes everything that is neither a first nor a further press, so moves and
		// the releases handled below.
		if(edge != MotionEvent.ACTION_DOWN && (edge & MotionEvent.ACTION_POINTER_DOWN) < MotionEvent.ACTION_POINTER_DOWN) {
			if(edge != MotionEvent.ACTION_UP && (edge & MotionEvent.ACTION_POINTER_UP) < MotionEvent.ACTION_POINTER_UP) {
				
				// Moves within 200 ms of a press are ignored. Button-like modes never rotate.
				if(System.currentTimeMillis() - lastPressTime < 200
					|| this.switchable || this.highlightRing || this.modeTwo) {
					return true;
				}	
				else {
					this.clickCount = 0;
					// A move with no stored press is not handled.
					if(touchPoint==null) return false;
					// Moving more than 15 dp away from the press point cancels the pending
					// long-press message.
					if(Math.abs(evt.getX(fingerId) - touchPoint.x) > 15* density || Math.abs(evt.getY(fingerId) - touchPoint.y) > 15* density) {
						clearMessages(8);
					}
					
					// Straight drag: the larger axis decides the direction. Moving up or right
					// gives +1, moving down or left gives -1.
					if(interactionMode == 2) {
						dragging = !continuous;
						float diffX = Math.abs(eventX - lastTouchX);
						float diffY = Math.abs(eventY - lastTouchY);
						// Moves under 2 px on both axes leave the last point unchanged, so small
						// moves add up until they pass the threshold.
						if(diffX < 2 && diffY < 2) return true;
						boolean directionSide = (!(diffX > diffY)) ? (eventY > lastTouchY) : (eventX > lastTouchX) ?  false : true;
						int dir = (directionSide ? -1 : 1);
						lastTouchX = eventX; lastTouchY = eventY;
						if(this.continuous) {
							// In continuous mode a step into the dead zone is refused.
							if(currentAngle + dir < -22 || (currentAngle + dir > 112 && currentAngle + dir < 158)) return true;
						}
						// Non-continuous controls move 4 positions per step and send listeners
						// only the direction, flipped when inverted. Continuous controls move 1
						// position and set an absolute value.
						currentAngle = !this.continuous ? currentAngle + dir * 4 : currentAngle + dir;
						// Java's remainder keeps the sign, so a negative angle stays negative
						// here.
						currentAngle %= 180;
						if(!this.continuous) for(SkinComponent cl : changeListeners) cl.setColor(this.inverted ? (dir * -1) : (dir));
						else {
							
							if(!applyPosition(currentAngle)) return true;
						}
						refresh();
						return true;
					}
							
					dragging = !continuous;
					touchDeltaX = eventX - screenOffset[0];
					touchDeltaY = eventY - screenOffset[1];
					currentAngle = -1;
					
					if(repeatEnabled) {
						// Distance uses the larger axis offset. Within 1.5 radii the level is 0;
						// beyond, it is distance/radius. For example, radius 50 and 160 px give
						// level 3. Listeners hear 0x10|level whenever the level changes.
						int dist = (int)Math.max(Math.abs(touchDeltaX - center), Math.abs(touchDeltaY - centerY));
						ringLevel = dist <= center * 1.5f  ? 0 : dist/center;
						if(ringLevel != lastRingLevel) {
							for(SkinComponent cl : changeListeners) cl.setPressed(true, (0x10 | ringLevel));
							lastRingLevel = ringLevel;
						}
					}
					currentAngle = getAngleAt(touchDeltaX, touchDeltaY);

					if(previousAngle != currentAngle) {
						// An angle on an exact quadrant boundary that jumps more than 10 positions
						// is skipped.
						if(currentAngle%90 == 0 && Math.abs(previousAngle - currentAngle)> 10) return true;
						// The tolerance is 20 positions after 100 ms from touch start and 4 before
						// that. For example, 180-20 = 160, so a move from 2 to 175 is adopted
						// without a step.
						if(Math.abs(currentAngle - previousAngle)>=angleRange-(System.currentTimeMillis()-touchStartTime>100 ? 20 : 4)) {
							previousAngle = currentAngle;
							return true; // treat a jump this large as wrap-around and adopt the new angle
						}
						changed = true;
						if(previousAngle == currentAngle) return true;
						int direction = previousAngle < currentAngle ? 1 : -1;
						stepDelta = 0;
						
						
						// A step needs two moves in a row in the same direction, and any reversal
						// resets the count. After that, every further move the same way sends a
						// step.
						if(!continuous ) {
							if (direction <0){	
								backwardCount++;	forwardCount=0;
								if(backwardCount>=2) stepDelta = this.inverted ? 1 : -1;
							}
							else {
								forwardCount++;	backwardCount=0;
								if(forwardCount>=2) stepDelta = this.inverted ? -1 : 1;				
							}
							if(relativeMode) {
								dotIndex = currentAngle - angleBias;
								// dotIndex is the angle relative to angleBias, wrapped into
								// 0..angleRange-1.
								if(dotIndex<0) dotIndex = angleRange + dotIndex;
							}
							if (stepDelta!=0) {
								repeatCounter++;
								// For example, with multiplier 2 and ring level 3, one step goes
								// out on every 7th qualifying move.
								if(repeatCounter > stepMultiplier*ringLevel) {
									for(SkinComponent cl : changeListeners) cl.setColor((int)stepDelta);
									repeatCounter = 0;
								}
							}
						}
						else {
							if(interactionMode == 1) {
								// Mode 1 shifts the touch angle by the offset taken at press, so
								// the value continues from where it was instead of jumping to the
								// finger.
								currentAngle = wrapAngle(currentAngle);
							}
							// A rejected position returns before previousAngle is updated, so the
							// next move is compared with the last accepted angle.
							if(!applyPosition(currentAngle)) return true;
						}	
						previousAngle = currentAngle;
						refresh();
					}
					return true;
				}
			}
			else {
				if(touchPoint==null) return false;
				lastReleaseTime = System.currentTimeMillis();
				clearMessages(8);
				// Button-like modes only record the tap time; a new press within 300 ms of it is
				// ignored.
				if(this.highlightRing || this.modeTwo) { 
					lastTapTime = System.currentTimeMillis();
					this.clickCount = 0;
					return true;
				}
				dragging = false;
				touchPoint = null;
				// A release within 200 ms of its press counts as a click. The second click sends
				// setValue(16, 1) to listeners and, when reset is enabled, sets half of
				// getMaximum().
				if(System.currentTimeMillis() - this.lastPressTime > 200) this.clickCount = 0;
				else {
					this.clickCount++;
					if(this.clickCount > 1) {
						for(SkinComponent cl : changeListeners) cl.setValue(16, 1);
						this.clickCount = 0;
						this.lastPressTime = Long.MAX_VALUE;
						if(this.resetEnabled) {
							setValueInternal(0, getMaximum()/2, true);
				  			for(SkinComponent cl : changeListeners) cl.setColor((int) (this.maximum/2f + 1));
				  			if(this.interactionMode == 2) this.currentAngle = 45;
				  			
						}
						return true;
					}
				}
				
				refresh();
				// Switchable controls never report a change. Others report one if the value
				// differs from the saved pad or the angle moved more than 2 positions since the
				// press.
				changed = switchable ? false : (this.value != pad || Math.abs(currentAngle-lastAngle) >2);
				for(SkinComponent cl : changeListeners) cl.setPressed(false, changed ? 1 : 0 );
				return true;
			}
		}
		else {
			// While a scroll is active, a press outside the knob circle is refused so the
			// container can take it.
			if((getScrollState()>1) && getQuadrant((int)evt.getX(fingerId)+touchOffsetX, (int)evt.getY(fingerId)+touchOffsetY)>=0) return false;
			
			if(highlightRing || modeTwo || switchable || modeThree) {
				// Button-like press codes: 1 for the highlight ring, 2 for modeTwo or switchable,
				// 3 for modeThree.
				for(SkinComponent cl : changeListeners) cl.setPressed(true, highlightRing ? 1 : ((modeTwo || switchable) ? 2 : 3));
				this.clickCount = 0;
				return true;
			}
			touchStartTime = System.currentTimeMillis();
			lastPressTime = switchable ? 0 : touchStartTime;
			
			if(lastPressTime - lastTapTime < 300) return true;
			
			// A pause of more than 500 ms since the last release starts click counting again.
			if(lastPressTime - lastReleaseTime > 500) this.clickCount = 0;
			for(SkinComponent cl : changeListeners) cl.setPressed(true, switchable ? 2 : 0);
			// The value and angle at press are saved for the change test on release.
			pad = this.value;
			lastAngle = currentAngle;
			currentAngle2 = getAngleAt(eventX-screenOffset[0], eventY-screenOffset[1]);
			// While scrolling, a press in the bottom dead zone within the lowest quarter of the
			// view is refused.
			if(currentAngle2 > 112 && currentAngle2 < 158 && eventY-screenOffset[1] > getHeight()*0.75f) {
				if(getScrollState() > 1) return false;
			}
			touchPoint = new Point((int)evt.getX(fingerId), (int)evt.getY(fingerId));
			// For example, a previous angle of 45 and a touch at 90 give 67-112 = -45. wrapAngle
			// adds this offset in mode 1.
			if(currentAngle>=0) angleOffset = angleDelta(lastAngle, currentAngle2);
	
			changed = false;
			// The long-press message fires after 1000 ms unless a move or the release clears it;
			// onMessage case 8 handles it.
			postMessage(8, "long_click", valueId, 1000);

			return true;
		}
	
	}
	
	/**
	 * Changes the component's text.
	 * 
	 * @param newText Text
	 * @param validate True to convert the text to upper case.
	 */
	public void updateText(String newText, boolean validate) {	
		if(newText==null) return;
		// Text equal to the current one, ignoring case, is skipped unless switchable, so a
		// switchable control can still re-arm.
		if(this.text != null && this.text.equalsIgnoreCase(newText) && !this.switchable) return;
		// Text over 7 characters that contains '=' keeps only the part before it, always in upper
		// case. For example, "GAIN=12dB" becomes "GAIN".
		if(newText.length()>7 && newText.indexOf("=")!=-1) this.text = newText.substring(0, newText.indexOf("=")).toUpperCase();
		else this.text = validate ? newText.toUpperCase().trim() : newText.trim();
		if(textWidths.length < text.length()) textWidths = new float[text.length()];
		
		// Measuring and mode changes happen only while the view is visible and has a paint.
		if(getVisibility() == View.VISIBLE && textPaint!=null) {
			textWidth = 0;
			textPaint.setTextSize(textSize);
			textPaint.getTextWidths(text, textWidths);
			for(int j=-1;++j<text.length();) textWidth += textWidths[j];
			
			if(switchable && text.length()<=1) switchArmed = true;
			
			// "No Insert" ends modeThree and opens a 500 ms window. A different text longer than
			// one character arriving in that window brings modeThree back.
			if(modeThree && text.equalsIgnoreCase("No Insert")) {
				modeThree = false;
				noInsertTime = System.currentTimeMillis();
				awaitingNoInsert = true;
			}
			else if(awaitingNoInsert && text.length()>1) {
				if(!text.equalsIgnoreCase("No Insert") && System.currentTimeMillis()-noInsertTime < 500) {
					modeThree = true; 
					awaitingNoInsert = false;
				}
			}
					
			refresh();
		}
	}

	public void applyRemoteState(boolean physable, int selState, int pitchedValue) {
		// For example, pitchedValue 0x26 with 10 steps gives 27*5 = 135 degrees of arc. It is
		// applied only when this control is not the active one.
		isActive = (selState == this.getID());
		activeId = selState;
		if(pitchedValue != -1 && !isActive) {
			setMidiValue(pitchedValue, 10);
		}
		refresh();
	}

	/** Flipped, the ring lights as active for the given id; -1 ends it. */
	public void setFlipMode(boolean flip, int id, int value) { applyRemoteState(flip, id, value); }
	
	
	public void setValueInternal(int type, int val, boolean absolute) {
		// Disabled controls ignore the value entirely and do not redraw.
		if(!enabled) return;
		if(val>maximum) val = (int)maximum;
		if(val<0) val = 0;
		if(type == 0) {
			dragging = false;
			// For example, with maximum 1024 and val 256, tick is 2 and value 67. Inverted and not
			// absolute, these become tick 8 and value 203, and currentAngle becomes
			// valueToPosition(256) = 11.
			tickIndex = (int)((float)val/(maximum/10f));
			
			normalizedValue = (float)val/(maximum);
			value = (int)(normalizedValue * 270f);
			if(!absolute && this.inverted) {
				tickIndex = 10-tickIndex;
				value = 270-value;
			}
			// Absolute calls come from touch, which already set currentAngle.
			if(!absolute) currentAngle = valueToPosition(val);
		}
		else {
			// Type 1 places the glow marker 0..250 degrees past its start.
			arcOffset = (int)(((float)val/(maximum))*250f);
		}
		
		refresh();
	}
	
	@Override
	public int getColor(int type) {
		if (type == 32) return this.mode;
		else if (type == 34) return this.vpotMode;
		else if (type == 35) return !dragging ? tickIndex : (tickIndex <<16)|(currentAngle < 0 ? currentAngle + 180 : currentAngle);
		else if (type == 36) return this.arcOffset;
		else if (type == 37) return this.value;
		else if (type == 33) return this.valueId;
		else if (type == 38) {
			// Key 38 packs the flags as bits 0x01..0x80 and puts the interaction mode above bit 8.
			// For example, dragging and selected in mode 2 give 0x221.
			int retVal = dragging ? 1 : 0;
			if(showDot) retVal |= 0x02;
			if(isActive) retVal |= 0x04;
			if(activeHighlight) retVal |= 0x08;
			if(switchable) retVal |= 0x10;
			if(selected) retVal |= 0x20;
			if(continuous) retVal |= 0x40;
			if(touchPoint != null) retVal |= 0x80;
			return retVal | (interactionMode << 8);
		}
		else if (type == 0) return this.enabled ? 1 : 0;
		else if (type == 40) return this.idLocation;
		else if (type == 1536) return this.getCustomColor(0);
		else if (type == 2048) return this.getCustomColor(1);
		else if (type == 1792) return this.getCustomColor(2);
		
		else return -1;
	}

	public void configure (boolean cont, int limit, boolean inv, boolean reset) {
		// Continuous only when requested and |limit| is above 2. A new continuous control starts
		// at position 158, the position of value 0.
		continuous = (cont && (Math.abs(limit)>2));
		currentAngle = continuous && currentAngle < 0 ? 158 : currentAngle;
		// A |limit| of 3 or less uses 1023, so limit 3 is continuous with maximum 1023.
		maximum = Math.abs(limit)<=3 ? 1023 :  Math.abs(limit);
		inverted = inv;
		// Continuous saves the vpot mode and forces flags 2, which mean mode 2 without the dot.
		// With reset, the value is centered and position 45 matches valueToPosition of half scale.
		if(continuous) { 
			this.savedInteraction = this.vpotMode;
			this.setModeFlags2(2, true);
			if(reset) {
				this.resetEnabled = true;
				this.setValue((int)(maximum/2f));
				 this.currentAngle = 45;
				 this.refresh();
			}
		}
		else if (Math.abs(limit)==1) {
			
			this.savedInteraction = this.vpotMode;
			this.setModeFlags2(2, false);
			this.setValue(0);
		}
		else {
			// Any other limit brings back the mode saved by an earlier call.
			this.setModeFlags2(this.savedInteraction, true);
		}
	}
	
	@Override
	protected void onMessage(Message msg) {
		// Messages are ignored while an edit mode is set.
		if(getEditMode()!=-1) return;
		
		switch(msg.what) {
			case 8: // long press
				for(SkinComponent cl : changeListeners) cl.setValue(8, 0);
				return;
			case 2323 : // travel speed
				int distance;
				// Distance between polls handles crossing position 0. For example, a previous 170
				// and a current 10 give (180-170)+10 = 20.
				if(currentAngle< angleRange/4 && previousPosition>angleRange*.75f) {
					distance = ((angleRange - previousPosition) + currentAngle);
				}
				else {
					if(currentAngle>angleRange*.75f && previousPosition < angleRange/4) {
						distance = ((angleRange-currentAngle)+previousPosition);
					}
					else {
						distance = (int)Math.abs(currentAngle-previousPosition);
					}
				}
				// Each nonzero distance moves averageSpeed halfway toward it.
				if(distance>0) averageSpeed= (averageSpeed+distance)/2;
				previousPosition = currentAngle;

				// Polls again every 100 ms while a touch is in progress.
				if(this.touchPoint != null) postMessage(2323, "travel", valueId, 100);
				return;
		}
	}
	
	@Override
	protected boolean isDragEnabled() {
		return true;
	}
	
	public int getVelocity() {
		return 0;
	}

	@Override
	public int getCharacter() {
		return 1;
	}
	
}
