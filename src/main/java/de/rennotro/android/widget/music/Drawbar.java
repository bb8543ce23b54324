/*
 * Implements an organ-drawbar style slider view that turns touches into an integer value from 0 to
 * the maximum and draws itself either with built-in styles or through a pluggable skin renderer.
 * initialize parses the attributes and fixes the minimum size, orientation and scale factors.
 * prepareLayout runs from onDraw while the cached size is not positive and derives the thumb and
 * track geometry from the real size. accept takes each MotionEvent, hit-tests the thumb, tracks
 * the press in proxyDown and hands moves to onDrag, which updates normalizedValue and value and
 * tells every change listener. Host values arrive through applyValue, which ignores them while a
 * press is held unless they are flagged, and getColor answers numbered property queries.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.SizeMeasurer;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.android.widget.skin.classic.BarRenderer;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;

/**
 * A MultitouchComponent that imitates a classic organ drawbar. <br>
 * DrawBar delivers integer values between 0 and getMaximum.
 */
public class Drawbar extends MultitouchComponent implements Skinnable {

	/**
	 * Skin renderer; when non-null, onDraw hands all drawing to it, and layout takes the thumb
	 * size and track length from it instead of from the built-in styles.
	 */
	public ComponentRenderer renderer;

	/**
	 * Recomputed from the measured aspect in prepareLayout and onDraw, where taller than wide
	 * means vertical, so setOrientation only holds until the next layout.
	 */
	protected boolean vertical = true;
	protected boolean inverted;
	protected boolean stepped;	
	protected boolean allowJumps;
	protected boolean pitchWheelEmulation;
	protected boolean outsideMoveable = true;
	protected boolean showLiveInput = true;
	protected boolean showTicks;
	protected boolean showCenterLine;
	/**
	 * Result of the last thumb hit test in accept; a press that misses the thumb is released at
	 * once.
	 */
	protected boolean touchHit;
	
	/**
	 * setMaximum stores 1024 as 1023, but this initial 1024 is kept as is until setMaximum is
	 * called.
	 */
	protected int maximum = 1024;
	/**
	 * Output value; stays -1 until the first applyValue or drag stores one.
	 */
	protected int value = -1;

	protected int minWidth = 80;
	protected int minHeight = 270;
	/**
	 * Geometry in view pixels, derived in prepareLayout or, with a renderer, from the renderer's
	 * thumb rectangle in onDraw.
	 */
	protected int trackStart, trackEnd, trackLength, centerX, halfThumbHeight, halfThumbWidth, 
				  thumbWidth, thumbHeight, tickSpacing, scaleLabelSize;
	/**
	 * knobArea is the touch slack in dp added on both sides of the thumb along the track for hit
	 * tests; the knob_area attribute overrides it.
	 */
	protected int marginX, marginY, knobMargin, knobArea = 40;
	
	/**
	 * Signed distance from the touch to the thumb centre at press time, so a drag keeps the grab
	 * point under the finger instead of snapping the centre to it; it is negated for vertical bars
	 * because onDrag adds it there but subtracts it for horizontal ones.
	 */
	protected int dragOffset;
	protected int topOffset;

	/**
	 * Read from midi_status; 224 centres the horizontal thumb at layout and sets bit 0x10 of
	 * property 19.
	 */
	protected int midiStatus;	
	/**
	 * Knob position reported as property 18; it is recomputed only while it is not larger than
	 * thumbHeight, and onDraw sets it to -1 before the first layout to force that.
	 */
	protected int knobLayoutPos;
	
	protected int thumbMinPos, thumbMaxPos;
	/**
	 * Index of the last eighth reached in stepped mode, -1 before any.
	 */
	protected int lastStep = -1;
	
	/**
	 * Reported unchanged as property 2; -1 unless fill_bg is given.
	 */
	protected int fillBg = -1;

	protected int alternatingMode;
	/**
	 * Value from the value attribute, or the last one applied; setMaximum applies it again once
	 * the real maximum is known.
	 */
	protected int savedValue;
	protected int knobStyle;
	/**
	 * 0 while a long click may still fire, 1 or 2 once a drag has moved past a small threshold;
	 * onMessage fires only at 0 and then sets 2.
	 */
	protected int longClickState;
	
	/**
	 * Time of the last press, used for the 300 ms double-tap test; it is zeroed after a double tap
	 * so a third tap starts a new pair.
	 */
	protected long lastClickTime;
	
	/**
	 * normalizedValue is the thumb position along the track from 0 to 1, measured from the bottom
	 * when vertical and from the left when horizontal, and value is derived from it with
	 * inversion. wheelValue holds channel 1 as a fraction of maximum and is -1 until set.
	 */
	protected float normalizedValue = 1.f, wheelValue = -1.f;
	/**
	 * scaleFactor2 scales the cross-axis size hint in initialize. Property 20 reports
	 * defaultKnobFactor while customKnobFactor is negative.
	 */
	protected float scaleFactor2 = 1f, defaultKnobFactor = 0.775f, customKnobFactor = -1;

	protected boolean flipped, flipHighlight;
	
	/**
	 * True while a press on the thumb is held; applyValue drops host values during it unless bit
	 * 0x100 of hot is set.
	 */
	protected boolean proxyDown;

	/**
	 * Thumb bounds used for hit testing; created in prepareLayout and moved by updateThumbRect and
	 * by the built-in draw styles. trackRect is only created for vertical bars.
	 */
	private Rect thumbRect, trackRect;
	private Bitmap knobBitmap, scaleBitmap, trackBitmap;

	/**
	 * Groove offsets from the thumb centre, set only in the horizontal layout.
	 */
	private int[] knobOffsets;
	
	/**
	 * Per pointer index, whether that pointer's press hit the thumb; index 0 is used on the first
	 * down and the pointer index on later downs.
	 */
	private boolean[] pointerDownFlags = new boolean[12];
	
	/**
	 * Construction from code, which takes defaults from initDefaults instead of from attributes.
	 */
	public Drawbar(Context ctx) { 
		super(ctx);
		new Path();

		initDefaults();
	}

	public Drawbar(Context ctx, AttributeSet atts, int defaultStyle) {
		super(ctx, atts, defaultStyle);
		new Path();

		initialize(atts);
	}
	
	public Drawbar(Context ctx, AttributeSet atts) { 
		super(ctx, atts);
		new Path();

		initialize(atts);
	}

	/**
	 * Parses the XML attributes, then fixes orientation, the size hint stored in tag, paints,
	 * margins and tick visibility. Any failure is swallowed and leaves the fields set so far.
	 */
	@Override
	public void initialize(AttributeSet atts) {

		try {
			super.initialize(atts);
			visibleRect = new Rect();
			
			try {
				
			    // Attribute names match case-insensitively, and unknown names are skipped.
			    for (int i = 0; i < atts.getAttributeCount(); i++) {				   
				   	
			    	if (atts.getAttributeName(i).equalsIgnoreCase("minWidth")) {
						// A size such as 80.5 fails Integer.valueOf, so the part before the dot is
						// used, giving 80. A value without a dot that fails keeps the default, and
						// only a part before the dot that also fails falls back to
						// getAttributeIntValue.
						try {
							minWidth = Integer.valueOf(atts.getAttributeValue(i));	
						} catch (Exception ee) {
							try {
								if (atts.getAttributeValue(i).indexOf(".") != -1) minWidth = 
									Integer.valueOf(atts.getAttributeValue(i).substring(0, atts.getAttributeValue(i).indexOf(".")));
							} catch (Exception eee) {
								minWidth = atts.getAttributeIntValue(i, 80);
							}
						}
					} else if (atts.getAttributeName(i).equalsIgnoreCase("minHeight")) {
						try {
							minHeight = Integer.valueOf(atts.getAttributeValue(i));	
						} catch (Exception ee) {
							try {
								if (atts.getAttributeValue(i).indexOf(".") != -1) minHeight = 
									Integer.valueOf(atts.getAttributeValue(i).substring(0, atts.getAttributeValue(i).indexOf(".")));
							} catch (Exception eee) {
								minHeight = atts.getAttributeIntValue(i, 270);
							}
						}
					} else if (atts.getAttributeName(i).equalsIgnoreCase("value")) {
						// A non-numeric value is ignored and savedValue stays 0.
						try {
							savedValue = Integer.valueOf(atts.getAttributeValue(i));
						} catch (Exception e) {
						}
					} else if (atts.getAttributeName(i).equalsIgnoreCase("knob_bmp")) {				
						try {
							// -1 means the attribute holds no resource reference, and the bitmap
							// then stays unset.
							int rsrc = atts.getAttributeResourceValue(i, -1);
							if (rsrc != -1) knobBitmap = BitmapFactory.decodeResource(getResources(), rsrc);
						} catch (Exception e) {
						} 						
					} else if (atts.getAttributeName(i).equalsIgnoreCase("track_bmp")) {				
						try {
							int rsrc = atts.getAttributeResourceValue(i, -1);
							if (rsrc != -1) trackBitmap = BitmapFactory.decodeResource(getResources(), rsrc);
						} catch (Exception e) {
						} 						
					} else if (atts.getAttributeName(i).equalsIgnoreCase("midi_status")) {
						try {
							midiStatus = atts.getAttributeIntValue(i, 7);
						} catch (Exception e) {
						}
					} else if (atts.getAttributeName(i).equalsIgnoreCase("knob_area")) {
						try {
							knobArea = atts.getAttributeIntValue(i, 30);
						} catch (Exception e) {
						}
					} else if (atts.getAttributeName(i).equalsIgnoreCase("fill_bg")) {
						try {
							fillBg = atts.getAttributeIntValue(i, -1);
						} catch (Exception e) {
							
						}
					}

			    }
			
			   	// Percentage sizing takes precedence over minWidth and minHeight. A screen of 1280
			   	// by 720 with percentWidth 10 gives 128, which the 1.06 band turns into 135;
			   	// orientation then follows from the resulting aspect.
			   	if (percentWidth > 0f && percentHeight > 0f) {
		    		
		    		minWidth = (int)((float)screenWidth / 100f * percentWidth);
		    		
		    		if (density < 1f) {
		    			minWidth *= 0.93f;
			    	} else if (screenWidth > 800 && screenHeight < 960) {
		    			minWidth *= 1.06f;
		    		} else if (screenWidth >= 960 && screenHeight < 1000) {
		    			minWidth *= 1.08f;
		    		}
		    		minHeight = (int)((float)screenHeight / 100f * percentHeight);
		    		vertical = minHeight > minWidth;
		    		
		    	} else {
		    		// Without percentages the attribute sizes decide orientation. Horizontal bars
		    		// get a width correction per screen-width band, and vertical bars get
		    		// unitScale from the longer screen side and scaleFactor2 from the shorter one.
		    		vertical = minHeight > minWidth;			    		
			    		
			    	if (!vertical) {		    		
			    		if (screenWidth > 820 && (screenWidth < 1000)) {
		    				minWidth *= 1.03f;
		    			} else if (screenWidth > 1000 && screenWidth <= 1024) {
		    				if (density > 1) {
		    					minWidth *= 0.8f;
		    					minHeight *= 0.85f;
		    				} else {
		    					minWidth *= 0.95f;
		    				}
		    			} else if (screenWidth > 1024) {
		    				minWidth *= 1.145f;
		    			}

		    			if (screenWidth > 1000 || screenHeight > 1000) {
		                	unitScale = 1f;
		                }


					} else {
			    		if (screenHeight == 480) {
							// On a screen 480 high and 800 wide, unitScale becomes 800 / 365,
							// about 2.19.
							unitScale = (screenHeight > screenWidth ? screenHeight : screenWidth) / 365f;
			    		} else if (screenHeight == 800) {
							unitScale = (screenHeight > screenWidth ? screenHeight : screenWidth) / 361.5f;
			    		} else if (screenHeight > 800) {
							unitScale = (screenHeight > screenWidth ? screenHeight : screenWidth) / 362f;
			    		} else if (screenHeight > 330 && screenHeight < 420) { 
							unitScale = (screenHeight > screenWidth ? screenHeight : screenWidth) / 362f;
						} else {	
			    			unitScale = (screenHeight > screenWidth ? screenHeight : screenWidth) / 350f;
			    		}
						
						// A third of the width in portrait, or screenHeight / 3.25 in landscape,
						// divided by 90; 480 high and 800 wide gives 480 / 3.25 / 90, about 1.64.
						scaleFactor2 = (screenHeight > screenWidth ? screenWidth /3f : screenHeight /3.25f) / 90f;
						if (screenHeight > 330 && screenHeight < 420) scaleFactor2 -= 0.05f; 
					}

		    	}
					

				// The hint scales the cross axis by scaleFactor2 and the track axis by unitScale,
				// swapped for horizontal bars; scaleFactor2 stays 1 except for vertical bars sized
				// without percentages.
				if (vertical) {
					tag = new SizeMeasurer((int)(minWidth * scaleFactor2), (int)(minHeight * unitScale));
				} else {
					tag = new SizeMeasurer((int)(minWidth * unitScale), (int)(minHeight * scaleFactor2));
				}
				fillPaint.setColor(Color.BLACK);
				strokePaint.setARGB(255, 40, 40, 40);
				
			    // The sizing above ran with whatever density already held; from here on it is the
			    // display metric.
			    density = getContext().getResources().getDisplayMetrics().density;
			    	textPaint.setColor(0xFF333333);
					Typeface tryFont = ObjectTunnel.loadTypeface(getContext(), 0);
					try {
						textPaint.setTypeface(tryFont);
					} catch (Exception e) {
						textPaint.setTypeface(Typeface.MONOSPACE);
					}
					textPaint.setTextSize(36f);
			    	
					try {
						DeviceUtils.scaleColor(colors[2], 1.3f);
						DeviceUtils.scaleColor(colors[3], 1.15f);
					} catch (Exception e) {
						
					}
					
					// Vertical bars get fixed margins and a thumb 21 dp high until prepareLayout
					// replaces them with size-based values. Horizontal bars start with the thumb
					// at the left end.
					if (vertical) {
				    	marginX = (int)(7f * density);
				    	marginY = (int)(7f * density);
				    	scaleLabelSize = 21;
				    	thumbHeight = (int)(scaleLabelSize * density);
						halfThumbHeight = thumbHeight / 2;		    	
					} else {
						marginX = (int)(4f * density);
				    	marginY = (int)(2f * density);			    	
				    	normalizedValue = 0f;
					}
					
					// For ids 0 to 31, ticks are hidden when id % 9 is 2, 3, 5 or 8: id 11 gives 2
					// and hides them, id 4 shows them. Other ids keep showTicks as it was.
					int id = getId();
					if (id >= 0 && id < 32) {
						showTicks = id % 9 == 2 || id % 9 == 3 || id % 9 == 5 || id % 9 == 8 ? false : true;
				    }

			}
			catch (Exception e) {
			} 
			} catch (Exception e) {
			}
	}

	/**
	 * Enables long-click events.
	 * @see android.view.View#setLongClickable(boolean)
	 */
	@Override
	public void setLongClickable(boolean bah) {
		// Only sets the flag read by accept and onDrag; the View's own long-click setting is left
		// alone.
		longClickEnabled = bah;
	}

	@Override
	public void setEnabled(boolean what) {
		super.setEnabled(what);
		// Mirrors the state into enabled, which gates applyValue and accept, and redraws so the
		// dimming veil appears or goes.
		enabled = what;		
		refresh();
	}

	/**
	 * Define if drawbar has horizontal or vertical direction.
	 * @param to values greater than 0 for a vertical drawbar.
	 */
	@Override
	public void setOrientation(int to) {
		// Overwritten on the next layout, because prepareLayout derives vertical from the measured
		// aspect.
		vertical = to > 0;
		
		DeviceUtils.dumpStackTrace();
	}
	
	/**
	 * Set the Drawbar to use flipped length.
	 * @param what
	 */
	public void setFlipped(boolean what) {
		// Setting the same value returns without a redraw.
		if (flipped == what) return;
		flipped = what;
		refresh();
	}
	
	/**
	 * Define if the drawbar's value direction is inverted. <br>
	 * Can be changed at runtime.
	 */
	public void setInverted(boolean to) {
		
		inverted = to;
		
		if (inverted) {
			// Bit 0x01 of modeFlags mirrors inverted, and setModeFlags decodes the same bit.
			modeFlags |= 0x01;
		} else {
			modeFlags &= 0xFFFFFFFE;
		}
						
	}

	/**
	 * Returns invert status.
	 * @see #setInverted(boolean).
	 */
	public boolean getInverted() {
		return inverted;
	}

	/**
	 * Define if jumps to a touched position are allowed. <br>
	 * Can be changed at runtime.
	 */
	public void setAllowJumps(boolean to) {
		
		allowJumps = to;
		
		if (allowJumps) {
			// Bit 0x02 mirrors allowJumps; without jumps, a double tap only holds the press when
			// the touch is near the thumb.
			modeFlags |= 0x02;
		} else {
			modeFlags &= 0xFFFFFFFD;
		}
						
	}

	/**
	 * Returns jumps allowance status.
	 * @see #setAllowJumps(boolean).
	 */
	public boolean getAllowJumps() {
		return allowJumps;
	}
	
	/**
	 * Switches on/off pitchbend emulation. If set to on, the drawbar returns to its center when released.
	 * @param to new status
	 */
	public void setPitchWheelEmulation(boolean to) {
		
		pitchWheelEmulation = to;
		
		if (pitchWheelEmulation) {
			// Bit 0x08; setModeFlags does not read this bit back, so it leaves pitchWheelEmulation
			// as it is.
			modeFlags |= 0x08;
		} else {
			modeFlags &= 0xFFFFFFF7;
		}
	}
	
	/**
	 * 
	 * @return mode status of pitchbend emulation
	 */
	public boolean getPitchWheelEmulation() {
		return pitchWheelEmulation;
	}
	
	/**
	 * Sets whether the bar keeps following touches that leave the component.
	 */
	public void setOutsideMoveable(boolean to) {
		// When false, accept ends the press as soon as a move leaves the view.
		outsideMoveable = to;
	}

	/**
	 * In stepped mode the bar only moves in eighths of its range.
	 */
	public void setStepped(boolean to) {
		// Bit 0x10; onDrag then only accepts positions just past a multiple of 0.125.
		stepped = to;
		if (stepped) {
			modeFlags |= 0x10;
		} else {
			modeFlags &= 0xFFFFFFEF;
		}
	}
	
	public boolean getStepped() {
		return stepped;
	}
	
	@Override
	public void setModeFlags(int flags) {
		// Decodes bits 0x01 inverted, 0x02 jumps, 0x10 stepped, 0x20 ticks and 0x40 centre line,
		// so 0x21 gives an inverted bar with ticks and everything else off. Bit 0x08 is stored but
		// not decoded.
		modeFlags = flags;
		inverted = (modeFlags & 0x01) != 0;
		allowJumps = (modeFlags & 0x02) != 0;
		stepped = (modeFlags & 0x10) != 0;
		showTicks = (modeFlags & 0x20) != 0;
		showCenterLine = (modeFlags & 0x40) != 0;
	}
	
	public void setAlternating(int to) {
		// Only reported, as bit 0x08 of property 19 when positive.
		alternatingMode = to;
	}
	
	public void setPointerID(int id) {
		singlePointerId = id;
		refresh();
	}
	
	public void setProxyDown(boolean to) {
		// Lets a caller hold or release the press state, which gates host values in applyValue.
		proxyDown = to;
	}
	
	@Override
	public void setRenderer(ComponentRenderer renderer) {
		// Renderers other than BarRenderer get a thumb half-height of 22 % of the current height.
		// Setting lastWidth and lastHeight to -1 marks the size unknown, which is the condition
		// onDraw checks before laying out again.
		this.renderer = renderer;
		if (renderer != null && !(renderer instanceof BarRenderer)) {
			halfThumbHeight = (int)(getHeight() * 0.22f);
		}
		lastHeight = -1;
		lastWidth = -1;
	}
	
	public void setShowLiveInput(boolean to) {
		showLiveInput = to;
	}
	
	@Override
	public int getMaximum() {
		return maximum;
	}
	
	/**
	 * Sets the maximum output value.
	 */
	@Override
	public void setMaximum(int to) {
		
		// 1024 is stored as 1023, giving a range of 0 to 1023, so a repeated setMaximum(1024)
		// passes the equality check again. savedValue is applied again through setValue only when
		// it lies strictly between 0 and the new maximum.
		if (to == maximum) return;
		else maximum = to;
		
		if (maximum == 1024) maximum--;
		
		if (savedValue > 0 && savedValue < maximum) 
			setValue(savedValue);
	}
	
	@Override
	public int getValue() {
		return value;
	}
	
	@Override
	public void setValue(int to) {
		// Host value for channel 0 without the 0x100 flag, so it is dropped while a press is held.
		applyValue(0, to, 0);
	}
	
	/**
	 * Called whenever a value is pushed from the host or when the component
	 * is first loaded. If the value is new, the drawbar is redrawn.
	 * @param to value between 0 and getMaximum. 
	 */
	public void applyValue(int channel, int to, int hot) {

		// Disabled bars drop every channel, and values are clamped to the range 0 to maximum
		// before use.
		if (!enabled) return;
		
		try {
		
			if (to < 0) to = 0;
			else if (to > maximum) to = maximum;
		
			if (channel == 0) {
				// An unchanged value returns without a redraw. While the user holds the thumb,
				// host values are ignored unless hot has bit 0x100, so the finger keeps control.
				if (value == to) return;
				if (proxyDown && ((hot & 0x100) == 0)) return;
				value = to;
				savedValue = value;
				// The position is flipped where value grows towards the bottom (vertical, not
				// inverted) or towards the left (horizontal, inverted). With maximum 1023, value
				// 256 gives 0.25, which a non-inverted vertical bar stores as 0.75.
				normalizedValue = value == 0 ? 0f : (float)value / (float)maximum;
				if (vertical && !inverted || !vertical && inverted) normalizedValue = 1f - normalizedValue;
				
				// With a renderer the thumb rectangle has to follow here, because the built-in
				// styles place it only while drawing.
				if (renderer != null) updateThumbRect();

			} else if (channel == 1) {
				// Channel 1 only stores a fraction for property 17, e.g. 512 of 1023 is about 0.5,
				// and leaves the main value untouched. Any other channel just redraws.
				wheelValue = (float)to / (float)maximum;				
			}
			
			refresh();

		} catch (Exception e) { 
			e.printStackTrace();
		}			
	}
	
	
	@Override
	public void setColorAt(int whichColor, int toColor) {
		super.setColorAt(whichColor, toColor);
		if (whichColor == 2) DeviceUtils.scaleColor(colors[2], 1.3f);
		else if (whichColor == 3) DeviceUtils.scaleColor(colors[3], 1.15f);
	}

	/**
	 * Derives all geometry from the measured size. A vertical bar 600 high gives thumbHeight 50,
	 * halfThumbHeight 25, thumbMinPos 25 + topOffset, thumbMaxPos 575, trackLength 550 - topOffset
	 * and tickSpacing 68 at topOffset 0. With a renderer it passes the size on and returns before
	 * building the scale bitmap and the knob position.
	 */
	private void prepareLayout(Canvas lastCanvas) {
		
		try {
			updateClipBounds(lastCanvas);
			vertical = lastHeight > lastWidth;
					
			// Relate the real size to the minimum size taken from the attributes.
			scaleFactor = (float)lastWidth / (float)minWidth;
			baseScale = (float)lastHeight / (float)minHeight;
			
			if (vertical) {
		    	dropZoneY = (int)((float)lastHeight * 0.030f);
		    	thumbHeight = (int)((float)lastHeight /  12f);
		    	halfThumbHeight = thumbHeight / 2;		    	
		    	marginX = (int)((float)lastWidth / 14f);
		    	marginY = (int)((float)thumbHeight / 2.5f);

		    	thumbRect = new Rect(0, lastHeight - thumbHeight, lastWidth, lastHeight);
		    	trackRect = new Rect(0, 0, lastWidth, lastHeight);
		    	centerX = lastWidth / 2;
		    	// At 0 the new rectangle already sits at the bottom, where position 0 belongs.
		    	if (normalizedValue != 0) updateThumbRect();

		    	thumbMinPos = halfThumbHeight + topOffset;
		    	thumbMaxPos = lastHeight - halfThumbHeight;
		    	trackLength = lastHeight - halfThumbHeight*2 - topOffset;
		    	
		    	tickSpacing = trackLength / 8;
		    	
		    	if (renderer != null) { 
		    		renderer.setGeometry(lastWidth, lastHeight, density);	
		    		return;
		    	}
		    	
		    	// Without a renderer the thumb face is a bitmap: a colors[1] background with an
		    	// inner block of colors[6] inset by marginX and marginY, filled pixel by pixel
		    	// once per layout.
		    	scaleBitmap = Bitmap.createBitmap(lastWidth, thumbHeight, Bitmap.Config.ARGB_8888);
		    	scaleBitmap.eraseColor(colors[1]);
		    	for (int y = marginY; y < thumbHeight - marginY; y++) {
		          	for (int x = marginX; x < lastWidth - marginX; x++) {
		          		scaleBitmap.setPixel(x, y, colors[6]);
		          	}
		    	}

			} else {
				
				// A bar 480 wide gives thumbWidth 40, halfThumbWidth 20, knobOffsets {13, 6},
				// trackStart 20, trackEnd 460 and trackLength 440. centerX here is the vertical
				// middle and serves as the slot's y.
				thumbWidth = (int)((float)lastWidth /  12f);		    	
		    	halfThumbWidth = thumbWidth / 2;
		    	knobOffsets = new int[] {halfThumbWidth * 2 / 3, halfThumbWidth / 3};
		    	marginY = (int)((float)lastHeight / 14f);
		    	marginX = (int)((float)thumbWidth / 3f);
						    	
		    	thumbRect = new Rect(0, 0, thumbWidth, lastHeight);
		    	centerX = lastHeight / 2;
		    	if (normalizedValue != 0) updateThumbRect();

		    	trackStart = halfThumbWidth;
		    	trackEnd = lastWidth - halfThumbWidth;
		    	trackLength = lastWidth - thumbWidth;
		    	// Eight tick gaps over the width less 40 units of unitScale.
		    	tickSpacing = (int)((float)(lastWidth - 40f * unitScale) / 8f);
		    	
		    	if (renderer != null) { 
		    		renderer.setGeometry(lastWidth, lastHeight, density);	
		    		return;
		    	}
		    	
		    	scaleBitmap = Bitmap.createBitmap(thumbWidth, lastHeight, Bitmap.Config.ARGB_8888);
		    	scaleBitmap.eraseColor(colors[1]);
		    	for (int y = marginY; y < lastHeight - marginY; y++) {
		          	for (int x = marginX; x < thumbWidth - marginX; x++) {
		          		scaleBitmap.setPixel(x, y, colors[6]);
		          	}
		    	}

				// Status 224 starts the thumb at the middle of the track.
				if (midiStatus == 224) {
	    			normalizedValue = 0.5f;
	    		}

			}
			
			// Recomputed only while not beyond thumbHeight. With trackLength 550 and knobStyle 0
			// this gives (int)(550 - 415.25) = 134; a positive customKnobFactor also adds
			// halfThumbHeight.
			if (knobLayoutPos <= thumbHeight) {
				if (customKnobFactor > 0) {
					knobLayoutPos = (int)(trackLength - (float)trackLength * customKnobFactor + halfThumbHeight);
				} else if (knobStyle == 0) {
		    		knobLayoutPos = (int)(trackLength - (float)trackLength * 0.755f);
		    	} else if (knobStyle == 1) {
		    		knobLayoutPos = (int)(trackLength - (float)trackLength * 0.81f);
		    	} else if (knobStyle == 3) {
		    		knobLayoutPos = (int)(trackLength - (float)trackLength * 0.725f);
		    	} else if (knobStyle == 4 || knobStyle == 10) {
		    		knobLayoutPos = (int)(trackLength - (float)trackLength * 0.765f);
		    	} else if (knobStyle == 7) {
		    		knobLayoutPos = (int)(trackLength - (float)trackLength * 0.71f);
		    	} else {
					knobLayoutPos = (int)(trackLength - (float)trackLength * 0.8f);
					
				}
			}
										
			int offsetY = tickSpacing / 2;	    
		   	
		} catch (Exception e) {
			
		}

	}
	
    /**
     * Places thumbRect from normalizedValue and the track length, inset 4 px across the track, and
     * returns when layout has not run yet. For a vertical bar, trackLength 550, position 0.75 and
     * thumbHeight 50 give top 137 and bottom 187, and position 1 puts the top at 0.
     */
    private void updateThumbRect() {
   
    	if (thumbRect == null) return;
    	if (vertical) {

    		thumbRect.top = (int)((float)trackLength * (1f - normalizedValue));
	    	thumbRect.left = 4;
	    	thumbRect.bottom = thumbRect.top + thumbHeight;
	    	thumbRect.right = lastWidth - 4;
    	} else {
    		thumbRect.left = (int)((float)trackLength * normalizedValue);
	    	thumbRect.top = 4;
	    	thumbRect.right = thumbRect.left + thumbWidth;
	    	thumbRect.bottom = lastHeight - 4;

    	}
	    	
	}
	
    /**
     * Moves the value back to the center in small steps on a background thread.
     */
    private void returnToCenter() {
    	
    	// Posted to the view's thread, so listeners get each step's value there while the worker
    	// sleeps.
    	final Runnable notifyUpdate = new Runnable() { 
	           public void run() { 
	        	   for (SkinComponent c: changeListeners) c.setColor(getValue());
	           } 
	       };
    	
	       // Moves 5 % of the range every 10 ms. With maximum 1023, starting from 1023 gives 0.95
	       // and 972, then 0.90 and 921, and reaches the centre after about ten steps. It stops
	       // when a step lands within 0.005 of the centre or makes no progress, then sets (maximum
	       // + 1) / 2, which is 512 for 1023. An exact centre at the start returns without that
	       // final set.
	       Runnable r = new Runnable() {
	        	public void run() {
	        		try {
	        			float nv = 0f, v = getValue(), m = getMaximum();
	        			while (true) {
	        				if (v/m == 0.5f) return;
	        				if (v/m > 0.5f) nv = Math.max(0.5f, v/m - 0.05f);
	        				else if (getValue()/getMaximum() < 0.5f) nv = Math.min(0.5f, v/m + 0.05f);
							setValue(Math.round(maximum * nv));
		    	        	post(notifyUpdate); 
		    	        	if (Math.abs(nv - 0.5f) < 0.005f) break;
		    	        	if (nv == (v/m)) break;
		    	        	else Thread.sleep(10);
		    	        	v = getValue();
		        			m = getMaximum();
	        			}
	        			setValue((maximum + 1) / 2);
	        			post(notifyUpdate); 
	               	} catch (Exception e) {}	
	        }
	    };
	    new Thread(r).start();
	    
    }

	/**
	 * Converts a drag position into a new value and notifies the listeners.
	 */
	private void onDrag(MotionEvent event, int id) {
		
		if (vertical) {
			float pos = event.getY(id) + dragOffset - (screenOffset[1] + thumbMinPos);
			normalizedValue = (trackLength - pos) / trackLength;
		} else {
			normalizedValue = (event.getX(id) - dragOffset - (screenOffset[0] + trackStart)) / trackLength;
		}
		
		// Stepped mode discards positions more than 0.01 past a multiple of 0.125: 0.255 passes
		// and 0.3 is dropped. This check runs before clamping; a negative position leaves a
		// non-positive remainder, so it passes and is clamped to 0.
		if (stepped && normalizedValue % 0.125f > 0.01) return;
		
		if (normalizedValue < 0f) normalizedValue = 0f;
		if (normalizedValue > 1f) normalizedValue = 1f;
		
		// A drag that rounds to the stored value returns without notifying anyone.
		if (value == Math.round(normalizedValue * maximum)) return;
		
		if (stepped) {
			if ((int)(normalizedValue / 0.125f) != lastStep) lastStep = (int)(normalizedValue / 0.125f);
		}
		
		value = Math.round(normalizedValue * maximum);
		// Same inversion rule as in applyValue.
		if (vertical && !inverted || !vertical && inverted) value = maximum - value;
		
		// Movement away from pad, the value at press time, cancels the pending long click. More
		// than 3 steps (1 on screens wider than 1000) sets state 1, and more than 5 (2) sets state
		// 2 and clears the messages. onMessage fires only at state 0.
		if (longClickEnabled) {
			if (longClickState < 2 && Math.abs(value - pad) > (screenWidth > 1000 ? 2 : 5)) longClickState = 2;
			if (longClickState < 1 && Math.abs(value - pad) > (screenWidth > 1000 ? 1 : 3)) longClickState = 1;
			if (longClickState > 1) clearMessages(255);
		}
		
		if (renderer != null) updateThumbRect();
		
		// Each change listener receives the new value through setColor.
		for (SkinComponent c: changeListeners) c.setColor(value);
		refresh();
	}

	/**
	 * Lays out on the first draw after the size became unknown, then either lets the renderer draw
	 * or paints a built-in style. Exceptions are swallowed, so the edit frame and the canvas
	 * restore still run.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		canvas.save();

		try {
			
			resetSizeIfChanged(dropZoneX, dropZoneY);
			
			if (lastWidth <= 0 || lastHeight <= 0) {
				
				vertical = lastHeight > lastWidth;
				
				knobLayoutPos = -1;
				prepareLayout(canvas);
			
				if (renderer != null) {
					
					// The renderer's thumb rectangle (data 16) and limit 17 override the thumb
					// size and track length that prepareLayout derived, and thumbMinPos and
					// trackStart lose the topOffset.
					Rect rThumb = (Rect)renderer.getData(16);

					thumbWidth = rThumb.width();
					thumbHeight = rThumb.height();
					halfThumbWidth = thumbWidth / 2;
					halfThumbHeight = thumbHeight / 2;
	
					thumbMinPos = halfThumbHeight;
					trackStart = halfThumbWidth;
					
					thumbMaxPos = lastHeight - halfThumbHeight;
					trackLength = renderer.getLimit(17);
	
					updateThumbRect();					
	
				}
			}

			if (renderer != null) {
				
				renderer.draw(canvas);
				drawEditFrame(canvas);
				canvas.restore();
				return;
				
			}
				
			if (vertical) {
				// Built-in vertical styles place the thumb centre from the bottom: lastHeight 600,
				// topOffset 0, thumbMinPos 25, trackLength 550 and position 0.5 give y 300.
				// thumbRect follows the drawn thumb so that hit tests match it.
				int thumbPos = topOffset + lastHeight - (int)(thumbMinPos + (float)trackLength * normalizedValue);

				if (drawStyle == 0) {
					
					fillPaint.setColor(flipped && flipHighlight ? colors[4] : colors[3]); 
					// Style 0 fills the bar from the top edge down to the thumb over the middle 56
					// % of the width; a flipped bar with highlight uses colors[4].
					canvas.drawRect(0.22f * lastWidth, 0f, 0.78f * lastWidth, thumbPos, fillPaint);
					textPaint.setColor(Color.DKGRAY);
					textPaint.setTextSize((float)lastWidth * 0.4f);
					thumbRect.top = thumbPos - halfThumbHeight;
					thumbRect.bottom = thumbRect.top + thumbHeight;
					thumbRect.left = 0;
					thumbRect.right = lastWidth;
					canvas.drawBitmap(scaleBitmap, null, thumbRect, null);
					if (showCenterLine) {
						fillPaint.setColor(colors[1]);
						canvas.drawRect(0.475f * lastWidth, thumbRect.top, 0.525f * lastWidth, thumbRect.bottom, fillPaint);
					}
					// Hidden ticks lay a translucent white veil over the thumb and lighten the
					// labels.
					if (!showTicks) {
						fillPaint.setColor(0x66FFFFFF);
						canvas.drawRect(thumbRect, fillPaint);
						textPaint.setColor(Color.LTGRAY);
					}
					// Labels 1 to 8 go upward from 30 px above the thumb, lastHeight / 8.9 apart,
					// so they move with the bar.
					for (int i = 0; i < 8; i++) {
						canvas.drawText(String.valueOf(i+1), 0.37f * lastWidth, thumbRect.top - 30 - (float)i * lastHeight / 8.9f, textPaint);
					}
					
				} else if (drawStyle == 1) {
					fillPaint.setColor(0xFF000000);
					
					fillPaint.setColor(colors[8]);
					strokePaint.setColor(colors[8]);

					// Style 1 draws 11 rules from y 20 in steps of (lastHeight - 40) / 10, which
					// is 56 for a height of 600. Rule 2 is 4 px thick, and a gap of 16 px around
					// centerX leaves the slot open. Rows 1 and 2 are dotted every 3 px, the other
					// rows get three thin lines at quarter spacing, and the loop stops after the
					// last rule.
					int ySpace = (lastHeight - 40) / 10;  
					int yThumbSpace = ySpace / 4;
					int y = 20;

					for (int i = 0; i <= 10; i++) {
						if (i == 2) {								
							strokePaint.setStrokeWidth(4);
							canvas.drawLine(4, y - 1, (float)centerX - 8, y - 1, strokePaint);
							canvas.drawLine((float)centerX + 8, y - 1, lastWidth - 4, y - 1, strokePaint);
						} else {
							strokePaint.setStrokeWidth(2);
							canvas.drawLine(4, y, (float)centerX - 8, y, strokePaint);
							canvas.drawLine((float)centerX + 8, y, lastWidth - 4, y, strokePaint);
						} 

						strokePaint.setStrokeWidth(1);

						if (i == 10) {
							break;
						} else if (i == 1 || i == 2) {
							
							for (int x = 0; x < centerX - 8; x+=3) {
								for (int y2 = 4; y2 <= ySpace-4; y2+=3) {
									canvas.drawRect(4 + x, y + y2, 5 + x, y + y2 + 1, fillPaint);
									if (centerX + 8 + x < lastWidth - 4) canvas.drawRect(centerX + 8 + x, y + y2, centerX + 8 + x + 1, y + y2 + 1, fillPaint);
								}
							}
						} else {
							for (int n = 0; n < 3; n++) {
								canvas.drawLine(4, y + (n + 1) * yThumbSpace, (float)centerX - 16, y + (n + 1) * yThumbSpace, strokePaint);
								canvas.drawLine((float)centerX + 16, y + (n + 1) * yThumbSpace, lastWidth - 4, y + (n + 1) * yThumbSpace, strokePaint);
							}
						}
						y += ySpace;
					}
				
					// The slot runs between the thumb's end positions; then a 44 by 76 px cap with
					// grip lines is drawn centred on thumbPos, and thumbRect's top and bottom
					// follow it for hit tests.
					canvas.drawRect(centerX - 3, thumbMinPos, centerX + 3, thumbMaxPos, fillPaint);
					
					fillPaint.setColor(colors[6]);
					canvas.drawRect(centerX - 22, thumbPos - 38, centerX + 22, thumbPos + 38, fillPaint);
					thumbRect.top = thumbPos - 38;
					thumbRect.bottom = thumbPos + 38;
					
					strokePaint.setColor(0xFF000000);
					strokePaint.setStrokeWidth(2);
					canvas.drawLine((float)centerX - 19, thumbPos - 8, (float)centerX + 19, thumbPos - 8, strokePaint);
					canvas.drawLine((float)centerX - 19, thumbPos + 8, (float)centerX + 19, thumbPos + 8, strokePaint);

					canvas.drawLine((float)centerX - 18, thumbPos - 15, (float)centerX + 18, thumbPos - 15, strokePaint);
					canvas.drawLine((float)centerX - 18, thumbPos + 15, (float)centerX + 18, thumbPos + 15, strokePaint);

					canvas.drawLine((float)centerX - 17, thumbPos - 22, (float)centerX + 17, thumbPos - 22, strokePaint);
					canvas.drawLine((float)centerX - 17, thumbPos + 22, (float)centerX + 17, thumbPos + 22, strokePaint);

					strokePaint.setColor(0xFF555555);
					canvas.drawLine((float)centerX - 17, thumbPos - 28, (float)centerX + 17, thumbPos - 28, strokePaint);
					canvas.drawLine((float)centerX - 17, thumbPos + 28, (float)centerX + 17, thumbPos + 28, strokePaint);
					
					canvas.drawLine(centerX - 24, thumbPos - 38, centerX - 17, thumbPos - 28, strokePaint);
					canvas.drawLine(centerX + 24, thumbPos - 38, centerX + 17, thumbPos - 28, strokePaint);
					canvas.drawLine(centerX - 17, thumbPos - 28, centerX - 21, thumbPos, strokePaint);
					canvas.drawLine(centerX + 17, thumbPos - 28, centerX + 21, thumbPos, strokePaint);

					canvas.drawLine(centerX - 24, thumbPos + 38, centerX - 17, thumbPos + 28, strokePaint);
					canvas.drawLine(centerX + 24, thumbPos + 38, centerX + 17, thumbPos + 28, strokePaint);
					canvas.drawLine(centerX - 17, thumbPos + 28, centerX - 21, thumbPos, strokePaint);
					canvas.drawLine(centerX + 17, thumbPos + 28, centerX + 21, thumbPos, strokePaint);

					fillPaint.setColor(0xFF000000);
					canvas.drawRect(centerX - 20, thumbPos - 2, centerX + 20, thumbPos + 2, fillPaint);

				} else if (drawStyle == 2) {
					// Style 2 stretches the track bitmap over the whole view and draws no thumb.
					canvas.drawBitmap(trackBitmap, null, trackRect, null);
				}	
				
			} else {						

				// The horizontal position runs from the left: trackStart 20, trackLength 440 and
				// position 0.25 give x 130.
				int thumbPos = (int)(trackStart + (float)trackLength * normalizedValue);
				if (drawStyle == 0) {
					fillPaint.setColor(colors[3]); 
					// The bar fills from the left edge to the thumb over the middle 60 % of the
					// height.
					canvas.drawRect(0f, 0.2f * lastHeight, thumbPos, 0.8f * lastHeight, fillPaint);
					textPaint.setTextSize((float)lastHeight * 0.4f);
					textPaint.setColor(Color.DKGRAY);
						thumbRect.left = thumbPos - halfThumbWidth;
						thumbRect.right = thumbRect.left + thumbWidth;
						thumbRect.top = 0;
						thumbRect.bottom = lastHeight;
						canvas.drawBitmap(scaleBitmap, null, thumbRect, null);
						if (showCenterLine) {
							fillPaint.setColor(colors[1]);
							canvas.drawRect(thumbRect.left, 0.475f * lastHeight, thumbRect.right, 0.525f * lastHeight, fillPaint);
						}
					if (!showTicks) {
						fillPaint.setColor(0x66FFFFFF);
						canvas.drawRect(thumbRect, fillPaint);
						textPaint.setColor(Color.LTGRAY);
					}
					for (int i = 0; i < 8; i++) {
						// Labels go leftward from 22 dp before the thumb, lastWidth / 8.9 apart.
						canvas.drawText(String.valueOf(i+1), thumbRect.left - 22f * density - (float)i * lastWidth / 8.9f, 0.63f * lastHeight, textPaint);
					}
				} else if (drawStyle == 1) {
					// Style 1 draws a black background, eight stripes tickSpacing apart from
					// thumbMinPos in strokePaint, a slot around centerX of half-height h = 9 ×
					// unitScale, and a frame.
					fillPaint.setColor(0xFF000000);
					canvas.drawRect(0, 0, lastWidth, lastHeight, fillPaint);
					fillPaint.setARGB(255, 35, 35, 35);
					//STRIPES
					for (int n = 0; n < 8; n++) {
						canvas.drawLine(thumbMinPos + (float)n * tickSpacing, 6, thumbMinPos + (float)n * tickSpacing, lastHeight - 6, strokePaint);
					}

					int h = (int)(9f * unitScale);
					
					fillPaint.setColor(0xFF000000);
					canvas.drawRect(trackStart, centerX - h, trackEnd, centerX + h - 2, fillPaint); 
					fillPaint.setARGB(255, 70, 70, 70);
					canvas.drawRect(trackStart, centerX, trackEnd, centerX + h/2, fillPaint);
					fillPaint.setARGB(255, 55, 55, 55);
					canvas.drawRect(trackStart, centerX - 1, trackEnd, centerX + h/2 - 1, fillPaint);

					canvas.drawRect(1, 1, lastWidth - 1, lastHeight - 1, strokePaint);
					
					thumbPos = (int)(trackStart + (float)trackLength * normalizedValue);

					// knob_bmp, when given, replaces the drawn knob; otherwise a grey cap gets
					// five dark grooves, at plus and minus each knobOffsets entry and at the
					// centre.
					if (knobBitmap != null) {
						thumbRect.left = thumbPos - halfThumbWidth;
						thumbRect.right = thumbRect.left + thumbWidth;
						canvas.drawBitmap(knobBitmap, null, thumbRect, null);
						
					} else {
						
						fillPaint.setARGB(255, 120, 120, 120);
						canvas.drawRect(thumbPos - halfThumbWidth, knobMargin, thumbPos + halfThumbWidth, lastHeight - knobMargin, fillPaint);				
						fillPaint.setColor(0xFF000000);				
						// knobOffsets are set with the thumb's width in the horizontal layout.
						canvas.drawRect(thumbPos - knobOffsets[0], knobMargin + 4, thumbPos - (knobOffsets[0] + 2), lastHeight - (knobMargin + 4), fillPaint);
						canvas.drawRect(thumbPos - knobOffsets[1], knobMargin + 5, thumbPos - (knobOffsets[1] + 2), lastHeight - (knobMargin + 5), fillPaint);
						canvas.drawRect(thumbPos - 1, knobMargin +6, thumbPos + 1, lastHeight - (knobMargin + 6), fillPaint);
						canvas.drawRect(thumbPos + knobOffsets[1], knobMargin + 5, thumbPos + knobOffsets[1] + 2, lastHeight - (knobMargin + 5), fillPaint);
						canvas.drawRect(thumbPos + knobOffsets[0], knobMargin + 4, thumbPos + knobOffsets[0] + 2, lastHeight - (knobMargin + 4), fillPaint);				
					}
 
				}	

			}
			// Disabled bars get a dark translucent veil over any style.
			if (!enabled) {
				fillPaint.setColor(0x66383838);
				canvas.drawRect(0, 0, lastWidth, lastHeight, fillPaint);
			}

		} catch (Exception e) {			
		}

		drawEditFrame(canvas);
		canvas.restore();

	}	

	/**
	 * Handles one MotionEvent for pointer index id and returns whether it was used; it returns
	 * false while disabled or before layout has made a thumb rectangle.
	 */
	@Override
	public boolean accept(MotionEvent event, int id) {
		
		if (!enabled || (renderer == null && thumbRect == null)) return false;
		
		// Any edge flag releases the press and tells listeners the thumb is up.
		if (event.getEdgeFlags() != 0) {
			proxyDown = false;
			for (SkinComponent c: changeListeners) c.setPressed(proxyDown, 0);
		}
	
		// Masking with 255 keeps the action code and drops the pointer index bits.
		int action = event.getAction() & 255;
		
		// Primary down and up hit-test the thumb widened by knobArea dp on both sides along the
		// track; knobArea 40 at density 2 gives 80 px of slack.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) { 

			if (vertical) {
				
				touchHit = event.getY(id) - screenOffset[1] > thumbRect.top - knobArea * density && event.getY(id) - screenOffset[1] < thumbRect.bottom + knobArea * density;
				
				if (touchHit) {
			
					dragOffset = (int)(event.getY(id) - screenOffset[1] - (thumbRect.top + halfThumbHeight));
					dragOffset *= -1;
					
				} 
				
			} else {

				touchHit = event.getX(id) - screenOffset[0] > thumbRect.left - knobArea * density && event.getX(id) - screenOffset[0] < thumbRect.right + knobArea * density;
				
				if (touchHit) {
			
					dragOffset = (int)(event.getX(id) - screenOffset[0] - (thumbRect.left + (thumbRect.right - thumbRect.left) / 2));
					
				}
				
			}
			
			proxyDown = action == MotionEvent.ACTION_DOWN;
	    	if (proxyDown) {	
	    		// A second down within 300 ms counts as a double tap: listeners receive
	    		// setValue(16, 0), no long click is armed, and without jumps the press only holds
	    		// if the touch is near the thumb.
	    		if (System.currentTimeMillis() - lastClickTime < 300) {
	    			lastClickTime = 0;
	    			for (SkinComponent c: changeListeners) c.setValue(16, 0);
	    			if (!allowJumps) proxyDown = isTouchInside(vertical ? event.getY(id) : event.getX(id));
	    				
	    			return touchHit;
	    		}
	    		// A normal down records the time, the point and the value in pad, and with long
	    		// clicks enabled arms message 8 for 1100 ms.
	    		lastClickTime = System.currentTimeMillis();
	    		touchPoint.set((int)event.getX(id), (int)event.getY(id));
	    		pad = getValue();
	    		if (longClickEnabled) {
	    			longClickState = 0;
					postMessage(8, "long_click", channel, 1100);	    
	    		}
	    			
	    	} else {
	    		// A release cancels pending messages and frees the pointer.
	    		clearMessages(255);
	    		singlePointerId = -1;
	    	}
	    	if (proxyDown) pointerDownFlags[0] = touchHit;
			else if (pitchWheelEmulation) {
				returnToCenter();
				return true;
			}
	    	
	    	// A press that missed the thumb is dropped, and the event is left to other views.
	    	if (!touchHit) {
	    		proxyDown = false;
	    		return false;
	    	}
	    	
			// setPressed's second argument is 1 only on a release whose value differs from pad.
			for (SkinComponent c: changeListeners) c.setPressed(proxyDown, !proxyDown && pad != getValue() ? 1 : 0);
	    	// createdTime is the time onMessage checks, so a long click needs more than a second
	    	// of holding.
	    	createdTime = System.currentTimeMillis();
			return true;

		} else if ((action & 5) != 5 && (action & 6) != 6) {
			
			// A move without a held press starts one only on vertical bars and only within 10 dp
			// of the bottom edge, hit-testing with 40 dp of slack; a miss is consumed without a
			// drag.
			if (!proxyDown) {
				if (!vertical || !(event.getY(id) > screenOffset[1] + getHeight() - density * 10f)) return false;
				
				touchHit = event.getY(id) - screenOffset[1] > thumbRect.top - density * 40f && event.getY(id) - screenOffset[1] < thumbRect.bottom + density * 40f;
				
				if (!touchHit) return true;
				
				proxyDown = true;
				for (SkinComponent c: changeListeners) c.setPressed(proxyDown, !proxyDown && pad != getValue() ? 1 : 0);
				createdTime = System.currentTimeMillis();
			}
			
			boolean inside = isTouchInside(event, id);
			// With outside moves off, leaving the view ends the press and reports the thumb as up.
			if (!outsideMoveable && !inside) {
				proxyDown = false;
				clearMessages(255);
				for (SkinComponent c: changeListeners) c.setPressed(proxyDown, 0);
				return true;
			}
			
			onDrag(event, id);
			return true;
			
		} else {
		
			// Secondary pointers: pointer down presses and pointer up releases. The hit test and
			// drag offset match the primary case, but the long click waits 1000 ms and a double
			// tap ignores allowJumps.
			proxyDown = (action & 5) == 5;	
			
			if (vertical) {
				
				touchHit = event.getY(id) - screenOffset[1] > thumbRect.top - knobArea * density && event.getY(id) - screenOffset[1] < thumbRect.bottom + knobArea * density;
				
				if (touchHit) {
			
					dragOffset = (int)(event.getY(id) - screenOffset[1] - (thumbRect.top + (thumbRect.bottom - thumbRect.top) / 2));
					dragOffset *= -1;
					
				} 
				
			} else {

				touchHit = event.getX(id) - screenOffset[0] > thumbRect.left - knobArea * density && event.getX(id) - screenOffset[0] < thumbRect.right + knobArea * density;
				
				if (touchHit) {
			
					dragOffset = (int)(event.getX(id) - screenOffset[0] - (thumbRect.left + (thumbRect.right - thumbRect.left) / 2));
					
				}
				
			}
			
	    	if (proxyDown) {	
	    		touchPoint.set((int)event.getX(id), (int)event.getY(id));
	    		pad = getValue();
	    		if (System.currentTimeMillis() - lastClickTime < 300) {
	    			lastClickTime = 0;
	    			for (SkinComponent c: changeListeners) c.setValue(16, 0);
	    			return touchHit;
	    		}
	    		lastClickTime = System.currentTimeMillis();
	    		if (longClickEnabled) {
	    			longClickState = 0;
					postMessage(8, "long_click", channel, 1000);	    
	    		}
	    	
	    	} else {
	    		clearMessages(255);
	    		singlePointerId = -1;
	    	}
		    	
	    	// The flag is stored at pointer index id; the array has 12 slots.
	    	if (proxyDown) pointerDownFlags[id] = touchHit;
	    	else if (pitchWheelEmulation) {
				returnToCenter();
				return true;
			}
	    	
	    	if (!touchHit) {
	    		proxyDown = false;
	    		return false;
	    	}
	    	
			for (SkinComponent c: changeListeners) c.setPressed(proxyDown, !proxyDown && pad != getValue() ? 1 : 0);
	    	createdTime = System.currentTimeMillis();
			return true;
		}
	}
	
	/**
	 * Hit test of a single coordinate against the thumb, with knobArea dp of slack when vertical
	 * and a fixed 40 dp when horizontal.
	 */
	private boolean isTouchInside(float pos) {
				
		if (vertical) {
			return pos - screenOffset[1] > thumbRect.top - knobArea * density && pos - screenOffset[1] < thumbRect.bottom + knobArea * density;
		} else {
			return pos - screenOffset[0] > thumbRect.left - 40f * density &&
						pos - screenOffset[0] < thumbRect.right + 40f * density;			
		}
		
	}
	
	
	/**
	 * Part of the host communication interface. Answers property requests. 
	 * @param which type of property to ask.
	 * @return the request result
	 */
	@Override
	public int getColor(int which)  {

		if (which == 0) {
			return enabled ? 1 : 0;
		}

		if (which == 19) {
			// Property 19 packs state bits: 0x01 flipped, 0x02 live input, 0x04 flipped with
			// highlight, 0x08 alternating, 0x10 status 224, 0x20 ticks and 0x40 centre line. A
			// flipped bar with ticks gives 0x21.
			return (flipped ? 0x01 : 0x00) | 
				   (showLiveInput ? 0x02 : 0x00) | 
				   (flipped && flipHighlight ? 0x04 : 0x00) | 
				   (alternatingMode > 0 ? 0x08 : 0x00) | 
				   (midiStatus == 224 ? 0x10 : 0x00) |
				   (showTicks ? 0x20 : 0x00) |
				   (showCenterLine ? 0x40 : 0x00);
		}
      
		if (which == 2) return fillBg;
		// Property 18 repeats the knob-position rule of prepareLayout after taking the track
		// length from the renderer, because prepareLayout returns before that rule when a renderer
		// is set.
		if (which == 18) {
    		if (renderer != null) trackLength = renderer.getLimit(17);
    		
			if (knobLayoutPos <= thumbHeight) {
				if (customKnobFactor > 0) {
					knobLayoutPos = (int)(trackLength - (float)trackLength * customKnobFactor + halfThumbHeight);
				} else if (knobStyle == 0) {
		    		knobLayoutPos = (int)(trackLength - (float)trackLength * 0.755f);
		    	} else if (knobStyle == 1) {
		    		knobLayoutPos = (int)(trackLength - (float)trackLength * 0.81f);
		    	} else if (knobStyle == 3) {
		    		knobLayoutPos = (int)(trackLength - (float)trackLength * 0.725f);
		    	} else if (knobStyle == 4 || knobStyle == 10) {
		    		knobLayoutPos = (int)(trackLength - (float)trackLength * 0.765f);
		    	} else if (knobStyle == 7) {
		    		knobLayoutPos = (int)(trackLength - (float)trackLength * 0.71f);
		    	} else {
					knobLayoutPos = (int)(trackLength - (float)trackLength * 0.8f);
					
				}
			}
			return knobLayoutPos;
		}
		    
		// Floats are returned as their raw bits so they fit the int result, and
		// Float.intBitsToFloat restores them.
		if (which == 17) return Float.floatToIntBits(wheelValue);

		if (which == 16) return Float.floatToIntBits(normalizedValue);
	        
        if (which == 20) {
        	// customKnobFactor replaces the default 0.775 once it is not negative, which includes
        	// 0.
        	if (customKnobFactor < 0) return Float.floatToIntBits(defaultKnobFactor);
        	return Float.floatToIntBits(customKnobFactor);
        }
    
        if (which == 0x00000700) return getCustomColor(1);

        if (which == 0x00000800) return getCustomColor(2);
	    
        return -1;
	}

	@Override
	protected void onMessage(Message m) {
		
		// Message 8 is the long click posted by accept. It calls each listener's setValue(8, 0)
		// only if no drag has moved the value and the press is more than a second old, and state 2
		// then keeps it from firing again.
		if (m.what == 8 && longClickState == 0) {
			if ((System.currentTimeMillis() - createdTime) > 1000) {
				for (SkinComponent c: changeListeners) c.setValue(8, 0);
				longClickState = 2;
				
			}
		}
		
	}

	@Override
	public int getCharacter() {		
		return 0;
	}

	@Override
	public String getValue2(int which) {
		return null;
	}

}
