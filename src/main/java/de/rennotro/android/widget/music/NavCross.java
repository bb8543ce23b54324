/*
 * Implements a touch control that acts as a four-way arrow cross with a center button (mode 0), a
 * rotary disc (mode 1) or a joystick with arrows (mode 2). Geometry is derived in onDraw from the
 * clip bounds whenever lastWidth is negative, and those values drive both drawing and hit testing.
 * accept does the rest: it classifies a press with findRegion and reports arrow and center presses
 * to stream or change listeners. It also turns drags into point indices through computeAngle and
 * emits direction steps scaled by accelScale, which a MotionMonitor thread rewrites from the
 * angle's rate of change until tracking is cleared. onMeasure keeps the view square, and the
 * drawing and angle code rely on that by using centerX for both axes.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.PositionListener;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

/**
 * <strong>COMPONENT CLASS</strong>
 *
 */

public class NavCross extends MultitouchComponent implements Skinnable
{
	//if set, the marker follows the touch relative to where the touch started
	protected  boolean relativeMode = true;
	//paint constants
	protected  boolean accelerating = true;
	/**
	 * computeAngle scales 0–360 degrees by pointCount/360, so with 180 each index covers two
	 * degrees and the left, top, right and bottom of the circle fall on indices 0, 45, 90 and 135.
	 */
	protected  int pointCount = 180;	//number of positions on the indicator circle
	/**
	 * The draw loops step through particles four at a time starting at spinIndex (0–3), so 120
	 * particles give 30 dots per frame.
	 */
	protected  int particleCount = 120;	//number of particles to animate
	protected  int markerRadius = 4;
	/**
	 * Marker index shown in relative mode; accept sets it to angle plus angleOffset and
	 * getColor(81) reports it.
	 */
	protected  int selectedIndex = 0;
	/**
	 * Set on touchdown so the marker keeps its index instead of jumping to the finger; made
	 * non-negative by adding pointCount.
	 */
	protected  int angleOffset = 0;
	protected  int ringInset = 5;	//inset of boundary ring
	protected  int strokeWidth4 = 8;
	protected  int strokeInset = 4;  //inset of stroke
	/**
	 * Number of angle changes to skip before a step is sent; at the default 0 every change sends
	 * one, and setStepSize raises any value below 1 to 1.
	 */
	protected  int stepSize = 0;
	protected  int arrowSize = 12;
	//mode
	protected  int mode = 0; //0 = crosshairs (4-way or 8-way)
	//1 = disc
	//2 = joystick
	protected  int speedFactor = 1;
	protected  int lastSpeedFactor = 1;
	/**
	 * Selects the arrow remapping in mapStreamIndex; set from the "bm" attribute or setArrowMap.
	 */
	protected  int arrowMap = 0;
	//geometry & appearances
	protected  int direction;
	protected  int stepCounter;
	protected  float touchX;
	protected  float touchY;
	/**
	 * Set through setFlag(16); picks the color of the center knob.
	 */
	protected  boolean centerActive;
	/**
	 * Set through setFlag(32); recolors the top and bottom arrows in style 0 and all four arrows
	 * in style 1.
	 */
	protected  boolean reversed;
	/**
	 * Set through setFlag(64) or by a double tap in disc mode; picks the disc colors.
	 */
	protected  boolean toggled;
	/**
	 * Read from the "sss" attribute and reported as bit 8 of getColor(50) in disc mode.
	 */
	protected  boolean sssEnabled;
	/**
	 * Half of lastWidth and lastHeight; drawing, computeAngle and speedFactor also use centerX for
	 * vertical positions, which holds because onMeasure keeps the view square.
	 */
	protected  int centerX, centerY;
	protected  Path path;
	public ComponentRenderer renderer;
	//particle spin
	protected  int lastAngle, spinIndex;
	/**
	 * Offsets from the center of particleCount points on a circle of radius (centerX + 1) ·
	 * unitScale, drawn as the spinning dots while a disc touch is held.
	 */
	protected  float[][] particlePositions;
	/**
	 * radius is half the shorter side and sizes the crosshair ring.
	 */
	protected  int radius, haloOffset;
	protected  int dotRadius, ringWidth;
	protected  boolean touching;
	/**
	 * angle is the latest point index from computeAngle and prevAngle the one before, whose
	 * comparison gives the step direction; lastTouchAngle and lastAction let accept skip a
	 * repeated event on the same index.
	 */
	protected  int angle, prevAngle, lastTouchAngle, lastAction;
	/**
	 * Multiplier applied to each emitted direction; written by the MotionMonitor thread, reset to
	 * 1 when idle and at most 6.
	 */
	protected  int accelScale = 1;
	/**
	 * inRange records whether a joystick drag counts; tracking keeps MotionMonitor running and is
	 * cleared on pointer up.
	 */
	protected  boolean inRange, tracking;
	/**
	 * Offsets from the center of the pointCount marker positions, built once in onDraw; row 0
	 * holds x and row 1 y.
	 */
	protected  float[][] pointPositions;
	protected  boolean changeOnWipe;	//if set, releasing on a corner toggles between crosshair and disc mode

	//hit-detection and anim
	protected  int hitRegion;
	/**
	 * heldMask holds one bit per held region 0–4, read by getColor(49); pendingKey is the corner
	 * pressed at touchdown or -1; cooldown counts move events still to ignore after an arrow
	 * press.
	 */
	protected  int heldMask, pendingKey, cooldown;
	/**
	 * Region 0–4 pressed at touchdown, so the release goes to the same button even if the pointer
	 * slid off it; -1 when none.
	 */
	protected  int savedRegion = -1;
	/**
	 * Ten density-independent pixels (20 px at density 2), set in initialize and passed to
	 * resetSizeIfChanged.
	 */
	protected  int dragThreshold;
	//offsets and sizing
	protected  boolean locationStale;
	/**
	 * knobRadius sizes the center knob and, times 2.1 or 2.5, the half-width of the arrow hit
	 * strips; edgeMargin is the depth of the arrow hit areas at the view edges.
	 */
	protected  int knobRadius, edgeMargin;
	/**
	 * Sizes remembered from EXACTLY measure specs; onMeasure uses each as the floor for the other
	 * axis under AT_MOST.
	 */
	private int fixedWidth = 0;
	private int fixedHeight = 0;
	//
	private int[] stepValues = new int[]{200, 200, 200, 200, 200};
	private RadialGradient gradient;
	/**
	 * Set once onDraw has asked for a refresh after a size reset, so it asks only once; cleared
	 * after each completed setup pass.
	 */
	boolean setupPending = false;

	/**
	 * Calls initDefaults rather than initialize, so no XML attributes are read.
	 */
	public NavCross(Context context)
	{
		super(context);
		initDefaults();
	}

	public NavCross(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(attrs);
	}

	public NavCross(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	/**
	 * A 160 dp square, e.g. 320 × 320 px at density 2.
	 */
	private float[] getPreferredSize()
	{
		float[] ret = new float[2];
		ret[0] = 160 * density;
		ret[1] = 160 * density;

		return ret;
	}

	/**
	 * Remaps the arrow indices (0 L, 1 R, 2 U, 3 D) before they reach change listeners; the center
	 * and maps other than 1–3 pass through. Map 1 swaps left with right and up with down, map 2
	 * swaps the pairs (0→2, 1→3, 2→0, 3→1), map 3 reverses them (0→3, 1→2, 2→1, 3→0).
	 */
	private int mapStreamIndex(int in)
	{
		if(in < 4) switch(arrowMap)
		{
			case 1:
				return in%2==0 ? in+1 : in-1;
			case 2:
				return in <= 1 ? in+2 : in-2;
			case 3:
			{
				if(in <= 1) return (in%2==0) ? 3 : 2;
				else return (in%2!=0) ? 0 : 1;
			}
		}
		return in;
	}

	/**
	 * Returns at once if initialized is set. Attribute names match without case; a value that
	 * fails to parse leaves the field at its default.
	 */
	@Override
	public void initialize(AttributeSet attrs)
	{
		if(initialized) return;
		super.initialize(attrs);
		if(attrs != null)
			for(int i = 0; i < attrs.getAttributeCount(); i++)
			{
				if(attrs.getAttributeName(i).equalsIgnoreCase("changeOnWipe")) try
				{
					changeOnWipe = Boolean.valueOf(attrs.getAttributeValue(i));
				}
				catch(Exception e)
				{ }
				else if(attrs.getAttributeName(i).equalsIgnoreCase("sss")) try
				{
					sssEnabled = Boolean.valueOf(attrs.getAttributeValue(i));
				}
				catch(Exception e)
				{ }
				else if(attrs.getAttributeName(i).equalsIgnoreCase("mode")) try
				{
					mode = Integer.parseInt(attrs.getAttributeValue(i));
				}
				catch(Exception e)
				{ }
				else if(attrs.getAttributeName(i).equalsIgnoreCase("bm")) try
				{
					arrowMap = Integer.parseInt(attrs.getAttributeValue(i));
				}
				catch(Exception e)
				{ }
			}
		dragThreshold = (int) (10 * density);
	}

	/**
	 * At speedFactor 1 a step is sent every stepSize+1 angle changes, so step 3 sends on every
	 * fourth change.
	 */
	public void setStepSize(int step, boolean accel)
	{
		accelerating = accel;
		stepSize = Math.max(step, 1);
	}

	/**
	 * Returns x offsets in row 0 and y offsets in row 1 for div points around the center; an odd
	 * div is reduced by one (181 becomes 180).
	 */
	float[][] buildCirclePoints(int radius, int div)
	{
		div = div % 2 == 0 ? div : div - 1;
		float stepSize = (float) (Math.PI * 2f / (float) div);
		float[][] out = new float[2][div];
		for(int i = -1; ++i < div; )
		{
			// y uses sin with the screen's downward y axis, so indices advance clockwise on
			// screen.
			out[0][i] = (float) (((double) radius) * Math.cos(i * stepSize));
			out[1][i] = (float) (((double) radius) * Math.sin(i * stepSize));
		}
		//flip
		int sh = div / 2;
		// Swapping the halves moves the point at angle π to index 0, making it the leftmost point
		// (−radius, 0); with div 180, index 45 becomes (0, −radius), directly above, matching what
		// computeAngle returns for a touch straight above the center.
		float[] block = new float[sh];
		//swap x
		System.arraycopy(out[0], sh, block, 0, sh);
		System.arraycopy(out[0], 0, out[0], sh, sh);
		System.arraycopy(block, 0, out[0], 0, sh);
		//swap y
		System.arraycopy(out[1], sh, block, 0, sh);
		System.arraycopy(out[1], 0, out[1], sh, sh);
		System.arraycopy(block, 0, out[1], 0, sh);
		return out;
	}

	/**
	 * Flags 16, 32 and 64 set centerActive, reversed and toggled from whether data is positive;
	 * flag 64 also keeps the raw value in toggleState. Every call redraws, unknown flags included.
	 */
	public void setFlag(int flag, int data)
	{
		if(flag == 16) centerActive = data > 0;
		if(flag == 32) reversed = data > 0;
		if(flag == 64)
		{
			toggled = data > 0;
			toggleState = data;
		}
		invalidate();
	}

	public int getMode()
	{
		return mode;
	}

	/*OUTPUT (CALLBACKS) */

	@Override
	public int getNumStreams()
	{
		// Mode 0 offers L, R, U, D, C; mode 2 adds J; any other mode offers R and T.
		return mode == 0 ? 5 : mode == 2 ? 6 : 2;
	}

	@Override
	public String[] getStreamNames()
	{
		return mode == 0 ? new String[]{"L", "R", "U", "D", "C"} : mode == 2 ? new String[]{"L", "R", "U", "D", "C", "J"} : new String[]{"R", "T"};
	}

	@Override
	public boolean isStreamSupported(int stream)
	{
		// Mode 0 supports all five streams, mode 2 all but J, other modes only stream 1.
		if(stream >= 0 && stream < getNumStreams())
		{
			if(mode == 0) return true;
			if(mode == 2) return stream < 5;
			return stream == 1;
		}
		return false;
	}

	/**
	 * Does nothing unless changeOnWipe is set. Releasing on the corner that was pressed only
	 * clears pendingKey; releasing on another corner after a corner press switches between modes 0
	 * and 1, and mode 2 is left as is.
	 */
	protected  void handleRelease(int keyStream)
	{
		if(!changeOnWipe) return;
		if(pendingKey == keyStream) {pendingKey = -1; return;}
		if(pendingKey == 5 || pendingKey == 6 || pendingKey == 7 || pendingKey == 8)
		{
			if(mode == 0) mode = 1; else if(mode == 1) mode = 0;
			invalidate();
		}
		pendingKey = -1;
	}

	/**
	 * Raw value of the last flag 64; 2 or more colors the disc ring with colors[6] instead of the
	 * toggled colors.
	 */
	protected  int toggleState;

	@Override
	protected  void onDraw(Canvas c)
	{
		super.onDraw(c);
		// lastWidth stays negative until the first draw or after setRenderer, which sends control
		// to the setup branch below.
		if(lastWidth >= 0 && lastHeight >= 0)
		{
			resetSizeIfChanged(dragThreshold, dragThreshold);
			// If resetSizeIfChanged left a size negative, one refresh is requested and this frame
			// is skipped; setupPending stops repeat requests until a setup pass runs.
			if(!setupPending && (lastWidth < 0 || lastHeight < 0))
			{
				setupPending = true;
				refresh();
				return;
			}
		}
		else
		{
			c.getClipBounds(clipBounds);
			Rect cb = clipBounds;

			// Clip size minus 2 px; e.g. a 322 × 322 clip gives lastWidth 320, ringInset 13,
			// arrowSize 32, markerRadius 30, edgeMargin 80, strokeWidth4 16 and centerX 160.
			lastWidth = cb.right - 2;
			lastHeight = cb.bottom - 2;
			if(screenWidth >= 600 && density < 1.5) {ringInset *= 2; arrowSize *= 2;}
			radius = Math.min(lastWidth, lastHeight) / 2;
			ringInset = (int) (Math.min(lastWidth, lastHeight) / 23f);
			strokeInset = ringInset / 2;
			arrowSize = (int) (Math.min(lastWidth, lastHeight) / 10f);
			knobRadius = (int) (arrowSize * 0.9f);
			markerRadius = (int) (arrowSize * .95f);
			edgeMargin = (int) (arrowSize * 2.5f);
			fillPaint.setAntiAlias(true);
			strokeWidth4 = (int) (Math.min(lastWidth, lastHeight) / 20f);
			// Compound assignment truncates back to int, so 16 becomes 19.
			if(density >= 3) strokeWidth4 *= 1.2f;
			strokeInset = strokeWidth4 / 2;
			centerX = lastWidth / 2;
			centerY = lastHeight / 2;
			path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			this.getLocationOnScreen(screenOffset);
			// Joystick mode halves the knob, 15 instead of 30 in the example above; screens wider
			// than 1000 px enlarge it by 15 percent, truncated.
			knobRadius = mode == 2 ? markerRadius / 2 : markerRadius;
			if(screenWidth > 1000) knobRadius *= 1.15f;

			// Built only when null, so the radius reflects the mode and size at the first setup;
			// later setMode calls reuse these points.
			if(pointPositions == null)
			{
				// Modes 0 and 1 use radius (centerX/2 − 1)·unitScale with integer halving,
				// 79·unitScale for centerX 160; mode 2 uses centerX/2.4·unitScale, about
				// 66.7·unitScale before truncation.
				if(mode < 2)
					pointPositions = buildCirclePoints((int) ((centerX / 2 - 1) * (unitScale)), pointCount);
				else
					pointPositions = buildCirclePoints((int) (centerX / 2.4f * unitScale), pointCount);
				particlePositions = buildCirclePoints((int) ((centerX + 1) * unitScale), particleCount);
			}

			if(renderer != null) renderer.setGeometry(lastWidth, lastHeight, density);
		}

		setupPending = false;

		// A renderer replaces both built-in looks; only the edit frame is drawn on top.
		if(renderer != null)
		{
			renderer.draw(c);
			this.drawEditFrame(c);
			return;
		}

		try
		{
			// drawStyle selects one of two built-in looks. Each look draws the crosshair or
			// joystick, or the disc, from colors[] when no renderer is set.
			switch(drawStyle)
			{
				case 0:
					if(mode == 0 || mode == 2)
					{
						strokePaint.setColor(colors[2]);
						strokePaint.setStrokeWidth(ringInset * 2);
						c.drawCircle(centerX, centerY, radius - ringInset, strokePaint);
						// Top arrow
						fillPaint.setColor(reversed ? colors[3] : colors[6]);
						path.moveTo(centerX, clipBounds.top);
						path.lineTo(centerX + arrowSize / 1.3f, arrowSize);
						path.lineTo(centerX - arrowSize / 1.3f, arrowSize);
						path.lineTo(centerX, clipBounds.top);
						path.close();
						c.drawPath(path, fillPaint);
						path.reset();

						// Bottom arrow
						path.moveTo(centerX, centerX * 2 + 1);
						path.lineTo(centerX + arrowSize / 1.3f, centerX * 2 + 1 - arrowSize);
						path.lineTo(centerX - arrowSize / 1.3f, centerX * 2 + 1 - arrowSize);
						path.lineTo(centerX, centerX * 2 + 1);
						path.close();
						c.drawPath(path, fillPaint);
						path.reset();

						// Left arrow
						fillPaint.setColor(colors[3]);
						path.moveTo(clipBounds.left, centerY);
						path.lineTo(clipBounds.left + arrowSize, centerY + arrowSize / 1.3f);
						path.lineTo(clipBounds.left + arrowSize, centerY - arrowSize / 1.3f);
						path.lineTo(clipBounds.left, centerY);
						path.close();
						c.drawPath(path, fillPaint);
						path.reset();

						// Right arrow
						if(clipBounds.right > centerX * 1.8f)
						{
							path.moveTo(clipBounds.right, centerY);
							path.lineTo(clipBounds.right - arrowSize, centerY + arrowSize / 1.3f);
							path.lineTo(clipBounds.right - arrowSize, centerY - arrowSize / 1.3f);
							path.lineTo(clipBounds.right, centerY);
						}
						else
						{
							path.moveTo(centerX * 2, centerY);
							path.lineTo(centerX * 2 - arrowSize, centerY + arrowSize / 1.3f);
							path.lineTo(centerX * 2 - arrowSize, centerY - arrowSize / 1.3f);
							path.lineTo(centerX * 2, centerY);
						}
						path.close();
						c.drawPath(path, fillPaint);
						path.reset();
						// Joystick mode draws no center knob.
						if(mode != 2)
						{
							//center
							fillPaint.setColor(centerActive ? colors[3] : colors[6]);
							c.drawCircle(centerX, centerY, knobRadius, fillPaint);
						}
					}
					else if(mode == 1)
					{
						// On wide screens (1000 px or the 800 × 600 case) below density 3 the ring
						// uses colors[3] regardless of toggled and toggleState.
						if(!(density >= 3) && (screenWidth >= 1000 || (screenWidth == 800 && screenHeight == 600)))
						{
							strokePaint.setColor(colors[3]);
							strokePaint.setStrokeWidth(strokeWidth4);
							c.drawCircle(centerX, centerX, centerX - strokeInset * 1.2f, strokePaint);
						}
						else
						{
							if(toggleState < 2) strokePaint.setColor(toggled ? colors[2] : (colors[3]));
							else strokePaint.setColor(colors[6]);
							strokePaint.setStrokeWidth(strokeWidth4);
							c.drawCircle(centerX, centerX, centerX - strokeInset * 1.2f, strokePaint);
						}
						if(touching)
						{
							fillPaint.setColor(colors[0]);
							// Drawing every fourth particle from spinIndex, with spinIndex stepped
							// below, shifts the visible dots one slot per angle change so they
							// appear to turn with the finger.
							for(int i = spinIndex; i < particleCount; i = i + 4)
								c.drawCircle(centerX + particlePositions[0][i], centerX + particlePositions[1][i], dotRadius, fillPaint);

							strokePaint.setColor(colors[0]);
							strokePaint.setStrokeWidth(ringWidth);
							c.drawCircle(centerX, centerX, centerX + haloOffset, strokePaint);
						}

						if(screenWidth >= 1000 && !(density >= 3)) fillPaint.setColor(colors[6]);
						else fillPaint.setColor(toggled ? colors[3] : colors[6]);

						// spinIndex cycles 0–3, advancing when the index grows and stepping back
						// when it shrinks, wrapping at either end.
						if(angle > lastAngle)
						{
							if(++spinIndex > 3) spinIndex = 0;
						}
						else if(angle < lastAngle)
						{
							if(--spinIndex < 0) spinIndex = 3;
						}
						lastAngle = angle;

						//paint extra marker

						try
						{
							// Clamped into the array's range before indexing.
							int currentIndex = relativeMode ? selectedIndex : angle;
							if(currentIndex < 0) currentIndex = 0;
							else if(currentIndex >= pointPositions[0].length) currentIndex = pointPositions[0].length - 1;

							float x = centerX + pointPositions[0][currentIndex];
							float y = centerX + pointPositions[1][currentIndex];
							if(screenWidth < 1000) c.drawCircle(x, y, density < 1 ? markerRadius : markerRadius / 1.2f, fillPaint);
							else c.drawCircle(x, y, markerRadius, fillPaint);
						}
						catch(Exception e)
						{
							DeviceUtils.logIfVerbose(-1, selectedIndex + " " + angle);
							e.printStackTrace();
						}
						fillPaint.setShader(null);
					}

					if(mode == 2)
					{
						//joystick ring
						strokePaint.setColor(DeviceUtils.scaleColor(colors[1], 0.8f));
						strokePaint.setStrokeWidth(ringInset - (screenWidth > 1024 ? 1 : 0));
						c.drawCircle(centerX, centerX, centerX - ringInset * 2.5f, strokePaint);

						fillPaint.setColor(colors[6]);
						int currentAngle = angle;
						if(currentAngle > lastAngle)
						{
							if(++spinIndex > 3) spinIndex = 0;
						}
						else if(currentAngle < lastAngle)
						{
							if(--spinIndex < 0) spinIndex = 3;
						}

						// Both indices are capped at the last point; selectedIndex is written back
						// capped.
						if(currentAngle > (pointPositions[0].length - 1)) currentAngle = pointPositions[0].length - 1;
						if(selectedIndex > (pointPositions[0].length - 1)) selectedIndex = pointPositions[0].length - 1;
						lastAngle = currentAngle;

						try
						{
							int currentIndex = relativeMode ? selectedIndex : currentAngle;
							if(currentIndex < 0) currentIndex = 0;
							else if(currentIndex >= pointPositions[0].length) currentIndex = pointPositions[0].length - 1;

							c.drawCircle(centerX + pointPositions[0][currentIndex], centerX + pointPositions[1][currentIndex], markerRadius / 1.5f, fillPaint);
						}
						catch(Exception e)
						{
							DeviceUtils.logIfVerbose(-1, selectedIndex + " " + currentAngle);
							e.printStackTrace();
						}
						fillPaint.setShader(null);
					}
					break;
				// Style 1 places its buttons at fixed pixel offsets of 20 and 38 from the clip
				// edges with fixed radii, so they do not scale with the view.
				case 1:
					if(mode == 1)
					{
						if(toggleState < 2) strokePaint.setColor(toggled ? colors[2] : colors[3]);
						else strokePaint.setColor(colors[6]);
						strokePaint.setStrokeWidth(strokeWidth4);
						c.drawCircle(centerX, centerX, centerX - strokeInset, strokePaint);
						if(touching)
						{
							fillPaint.setColor(colors[0]);
							for(int i = spinIndex; i < particleCount; i = i + 4)
								c.drawCircle(centerX + particlePositions[0][i], centerX + particlePositions[1][i], dotRadius, fillPaint);

							strokePaint.setColor(colors[0]);
							strokePaint.setStrokeWidth(ringWidth);
							c.drawCircle(centerX, centerX, centerX + haloOffset, strokePaint);
						}
						fillPaint.setColor(toggled ? colors[3] : colors[6]);
						if(angle > lastAngle)
						{
							if(++spinIndex > 3) spinIndex = 0;
						}
						else if(angle < lastAngle)
						{
							if(--spinIndex < 0) spinIndex = 3;
						}
						lastAngle = angle;

						try
						{
							float x = centerX + pointPositions[0][relativeMode ? selectedIndex : angle];
							float y = centerX + pointPositions[1][relativeMode ? selectedIndex : angle];
							// A marker outside the view ends the switch early; drawEditFrame after
							// the switch still runs.
							if(x < 0 || x > lastWidth || y < 0 || y > lastHeight) break;
							c.drawCircle(x, y, markerRadius / 1.5f, fillPaint);
						}
						catch(Exception e)
						{
						}
						fillPaint.setShader(null);
					}
					else if(mode == 0 || mode == 2)
					{
						// background diamond
						fillPaint.setColor(colors[1] & 0x77ffffff);
						// Masking with 0x77ffffff limits the alpha byte to the bits of 0x77, so an
						// opaque color becomes 0x77 alpha.
						path.moveTo(centerX, clipBounds.top + 38);
						path.lineTo(clipBounds.right - 38, centerX);
						path.lineTo(centerX, clipBounds.bottom - 38);
						path.lineTo(clipBounds.left + 38, centerX);
						path.lineTo(centerX, clipBounds.top + 38);
						path.close();
						c.drawPath(path, fillPaint);
						path.reset();

						// Top button
						fillPaint.setColor(0xFF000000);
						// Each button is a 21 px black disc under a 20 px gradient disc, leaving a
						// one-pixel outline.
						c.drawCircle(centerX, clipBounds.top + 20, 21, fillPaint);
						gradient = new RadialGradient(centerX + 5, clipBounds.top + 25, 20, colors[2], 0xFF333333, Shader.TileMode.CLAMP);
						fillPaint.setShader(gradient);
						c.drawCircle(centerX, clipBounds.top + 20, 20, fillPaint);
						fillPaint.setShader(null);
						fillPaint.setColor(reversed ? colors[0] : colors[6]);
						path.moveTo(centerX, clipBounds.top + 6);
						path.lineTo(centerX + arrowSize / 1.7f, arrowSize * 1.5f);
						path.lineTo(centerX - arrowSize / 1.7f, arrowSize * 1.5f);
						path.lineTo(centerX, clipBounds.top + 6);
						path.close();
						c.drawPath(path, fillPaint);
						path.reset();

						// Bottom button
						fillPaint.setColor(0xFF000000);
						c.drawCircle(centerX, clipBounds.bottom - 20, 21, fillPaint);
						gradient = new RadialGradient(centerX + 5, clipBounds.bottom - 15, 20, colors[2], 0xFF333333, Shader.TileMode.CLAMP);
						fillPaint.setShader(gradient);
						c.drawCircle(centerX, clipBounds.bottom - 20, 20, fillPaint);
						fillPaint.setShader(null);
						fillPaint.setColor(reversed ? colors[0] : colors[6]);
						path.moveTo(centerX, clipBounds.bottom - 6);
						path.lineTo(centerX + arrowSize / 1.7f, clipBounds.bottom - arrowSize * 1.5f);
						path.lineTo(centerX - arrowSize / 1.7f, clipBounds.bottom - arrowSize * 1.5f);
						path.lineTo(centerX, clipBounds.bottom - 6);
						path.close();
						c.drawPath(path, fillPaint);
						path.reset();

						// Left button
						fillPaint.setColor(0xFF000000);
						c.drawCircle(clipBounds.left + 20, centerX, 21, fillPaint);
						gradient = new RadialGradient(clipBounds.left + 25, centerX + 5, 10, colors[2], 0xFF333333, Shader.TileMode.CLAMP);
						fillPaint.setShader(gradient);
						c.drawCircle(clipBounds.left + 20, centerX, 20, fillPaint);
						fillPaint.setShader(null);
						fillPaint.setColor(reversed ? colors[0] : colors[6]);
						path.moveTo(clipBounds.left + 6, centerX);
						path.lineTo(clipBounds.left + arrowSize * 1.5f, centerX + arrowSize / 1.7f);
						path.lineTo(clipBounds.left + arrowSize * 1.5f, centerX - arrowSize / 1.7f);
						path.lineTo(clipBounds.left + 6, centerX);
						path.close();
						c.drawPath(path, fillPaint);
						path.reset();

						// Right button
						fillPaint.setColor(0xFF000000);
						c.drawCircle(clipBounds.right - 20, centerX, 21, fillPaint);
						gradient = new RadialGradient(clipBounds.right - 15, centerX + 5, 10, colors[2], 0xFF333333, Shader.TileMode.CLAMP);
						fillPaint.setShader(gradient);
						c.drawCircle(clipBounds.right - 20, centerX, 20, fillPaint);
						fillPaint.setShader(null);
						fillPaint.setColor(reversed ? colors[0] : colors[6]);
						path.moveTo(clipBounds.right - 6, centerX);
						path.lineTo(clipBounds.right - arrowSize * 1.5f, centerX + arrowSize / 1.7f);
						path.lineTo(clipBounds.right - arrowSize * 1.5f, centerX - arrowSize / 1.7f);
						path.lineTo(clipBounds.right - 6, centerX);
						path.close();
						c.drawPath(path, fillPaint);
						path.reset();

						if(mode != 2)
						{
							//center knob
							fillPaint.setColor(0xFF000000);
							c.drawCircle(centerX, centerX, 21, fillPaint);
							gradient = new RadialGradient(centerX + 5, centerX + 5, 20, colors[2], 0xFF333333, Shader.TileMode.CLAMP);
							fillPaint.setShader(gradient);
							c.drawCircle(centerX, centerX, knobRadius, fillPaint);

							// The small inner dot turns colors[10] while the center is active.
							gradient = new RadialGradient(centerX + 1, centerX + 1, 8, centerActive ? colors[10] : colors[3], 0xFF333333, Shader.TileMode.CLAMP);
							fillPaint.setShader(gradient);
							c.drawCircle(centerX, centerX, 8, fillPaint);
						}
					}
					if(mode == 2)
					{
						//inner
						int gradRad = (int) (centerX * 0.68f);
						// The joystick well is three stacked discs at 68 percent of centerX, the
						// last shaded by a linear gradient.
						fillPaint.setShader(null);
						fillPaint.setColor(0xFF222222);
						c.drawCircle(centerX, centerX, gradRad, fillPaint);
						fillPaint.setColor(0xFF333333);
						c.drawCircle(centerX, centerX, gradRad - 1, fillPaint);
						fillPaint.setShader(
								new LinearGradient(centerX - 40, centerX - 60, centerX + 20, centerX, 0xFF111111, 0xFF333333, Shader.TileMode.CLAMP)
						           );
						c.drawCircle(centerX, centerX, gradRad - 3, fillPaint);
						fillPaint.setShader(null);
						if(angle > lastAngle)
						{
							if(++spinIndex > 3) spinIndex = 0;
						}
						else if(angle < lastAngle)
						{
							if(--spinIndex < 0) spinIndex = 3;
						}
						lastAngle = angle;
						// The marker gradient is centered on the raw angle point, while the marker
						// below may sit at selectedIndex in relative mode.
						fillPaint.setShader(
								new RadialGradient(centerX + pointPositions[0][angle], centerX + pointPositions[1][angle], markerRadius, 0xFF666666, 0xFF000000, Shader.TileMode.CLAMP)
						           );

						try
						{
							float x = centerX + pointPositions[0][relativeMode ? selectedIndex : angle];
							float y = centerX + pointPositions[1][relativeMode ? selectedIndex : angle];
							if(x < 0 || x > lastWidth || y < 0 || y > lastHeight) break;
							c.drawCircle(x, y, markerRadius / 1.5f, fillPaint);
						}
						catch(Exception e)
						{
						}
						fillPaint.setShader(null);
					}
					break;
			}
			drawEditFrame(c);
		}
		catch(NullPointerException ne)
		{
			// A NullPointerException clears initialized and reruns initDefaults so a later frame
			// can retry; any other exception abandons the rest of the frame.
			initialized = false;
			try
			{
				initDefaults();
			}
			catch(Exception es)
			{
			}
		}
		catch(Exception e)
		{
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measuredWidth;
		int measuredHeight;

		// Computes each side from its spec, then forces a square of the smaller side. Example:
		// width EXACTLY 300 and height AT_MOST 500 give height max(300, 500) = 500, and the square
		// is 300 × 300.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		switch(widthMode)
		{
			case MeasureSpec.AT_MOST:
				// The larger of floor and offered size is taken, so the result is never below the
				// offered size.
				if(fixedHeight != 0)
					measuredWidth = Math.max(fixedHeight, MeasureSpec.getSize(widthMeasureSpec));
				else
					measuredWidth = (int) Math.max(getPreferredSize()[0], MeasureSpec.getSize(widthMeasureSpec));
				break;
			case MeasureSpec.EXACTLY:
				measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
				fixedWidth = measuredWidth;
				break;
			case MeasureSpec.UNSPECIFIED:
				measuredWidth = (int) getPreferredSize()[0];
				break;
			default:
				measuredWidth = 0;
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		switch(heightMode)
		{
			case MeasureSpec.AT_MOST:
				if(fixedWidth != 0)
					measuredHeight = Math.max(fixedWidth, MeasureSpec.getSize(heightMeasureSpec));
				else
					measuredHeight = (int) Math.max(getPreferredSize()[1], MeasureSpec.getSize(heightMeasureSpec));
				break;
			case MeasureSpec.EXACTLY:
				measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
				fixedHeight = measuredHeight;
				break;
			case MeasureSpec.UNSPECIFIED:
				measuredHeight = (int) getPreferredSize()[1];
				break;
			default:
				measuredHeight = 0;
		}
		// The default measurement applies only when both sides came out 0.
		if(measuredWidth != 0 || measuredHeight != 0)
		{
			measuredWidth = (int) Math.min(measuredWidth, measuredHeight);
			measuredHeight = measuredWidth;
			setMeasuredDimension(measuredWidth, measuredHeight);
		}
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


    /*INPUT (SETTERS */

	public void setArrowMap(int map)
	{
		this.arrowMap = map;
	}

	/**
	 * Values outside 0–2 are ignored; the marker circle built in onDraw is not rebuilt.
	 */
	public void setMode(int mode)
	{
		if(mode >= 0 && mode <= 2)
		{
			this.mode = mode;
			invalidate();
		}
	}

	@Override
	public void setRenderer(ComponentRenderer renderer)
	{

		this.renderer = renderer;
		// Negative sizes send the next onDraw through the setup branch, which calls
		// renderer.setGeometry.
		lastHeight = lastWidth = -1;
		refresh();
	}

	@Override
	public boolean accept(MotionEvent event, int ptrIdx)
	{
		// A negative screenOffset[0] marks an unknown screen position, fetched here before any
		// coordinate conversion.
		if(screenOffset[0] < 0) getLocationOnScreen(screenOffset);
		boolean down = TouchUtils.isPointerDown(event, ptrIdx);
		// Events for a pointer that is neither going down nor held are not consumed.
		if(!(down || touching)) return false;
		if(down || TouchUtils.isPointerUp(event, ptrIdx))
		{
			touching = down;
			touchPoint.set((int) event.getX(), (int) event.getY());
			// The dial check for corners applies only to presses, since touching is passed as the
			// flag.
			hitRegion = findRegion(event, ptrIdx, touching);
			if(touching)
			{
				if(hitRegion >= 0 && hitRegion <= 4)
				{
					heldMask |= (1 << hitRegion);
					savedRegion = hitRegion;
				}
				if(mode == 1)
				{
					// A second press within 300 ms of the last one toggles flag 64, calls
					// setValue(-1, 1) on each change listener and consumes the event without
					// starting tracking.
					if(System.currentTimeMillis() - lastTime < 300)
					{
						//doubletap
						setFlag(64, toggled ? 0 : 1);
						for(int i = 0; i < changeListeners.size(); i++)
							changeListeners.get(i).setValue(-1, 1);
						invalidate();
						return true;
					}
				}
				else if(mode == 2)
				{
					// A joystick drag counts only if it starts off the four arrows and
					// DeviceUtils.isInCircle accepts the point for radius centerX.
					inRange = (hitRegion < 0 || hitRegion > 3) && DeviceUtils.isInCircle((int) (event.getX(ptrIdx) - screenOffset[0]), (int) (event.getY(ptrIdx) - screenOffset[1]), centerX);
				}
				if(hitRegion < 0 && (mode == 1 || mode == 2))
				{
					// Each press outside every region in disc or joystick mode starts a new
					// monitor; its constructor sets tracking before the thread starts.
					new Thread(new MotionMonitor()).start();
				}
				lastTime = createdTime = System.currentTimeMillis();
				// Corner presses are held in pendingKey so the release can be compared with them.
				if(hitRegion > 4) pendingKey = hitRegion;
				else
				{
					pendingKey = -1;
					// With stream listeners attached, a center press is dropped unless the node
					// has the midi_4 attribute.
					if(hitRegion == 4 && streamListeners != null && streamListeners.size() > 0)
						if(!getNode().hasAttribute("midi_4"))
							hitRegion = -1;
				}
				for(int i = 0; i < stepValues.length; i++)
					stepValues[i] = 200;
				System.currentTimeMillis();
			}
			else
			{
				// Clearing tracking ends the MotionMonitor loop at its next check.
				tracking = false;
				// The release goes to the region pressed; a release over an arrow that was not
				// pressed there is dropped.
				if(savedRegion >= 0 && savedRegion <= 4) hitRegion = savedRegion;
				else if(savedRegion < 0 && (hitRegion >= 0 && hitRegion <= 3)) hitRegion = -1;

				if(hitRegion >= 0 && hitRegion <= 4)
					heldMask &= ~(1 << hitRegion);

				if(hitRegion == 4 && streamListeners != null && streamListeners.size() > 0)
					if(!getNode().hasAttribute("midi_4"))
						hitRegion = -1;
				savedRegion = -1;
				inRange = false;
				if(hitRegion > 4)         //here and back: if floating button anim desired, set "pendingKey" until it is fired
				{
					handleRelease(hitRegion);
					hitRegion = -1;
					return true;
				}
				else pendingKey = -1;
			}

			if(mode == 0 || mode == 2)
			{
				// Presses and releases go to stream listeners as value 1 or 0 on stream hitRegion,
				// otherwise to change listeners through mapStreamIndex; cooldown then makes the
				// next five move events return without effect.
				if(hitRegion >= 0 && hitRegion <= 4)
				{
					if(streamListeners != null && streamListeners.size() > 0)
						for(PositionListener pl : streamListeners)
							pl.onPositionChanged(getControlIndex(), hitRegion, touching ? 1f : 0f, touching ? 1 : 0, 0);
					else
						for(int i = 0; i < changeListeners.size(); i++)
							changeListeners.get(i).setValue(mapStreamIndex(hitRegion), touching ? 1 : 0);
					cooldown = touching ? 5 : 0;
					hitRegion = -1;
					invalidate();
					return true;
				}
				else if(mode == 0) return true;
			}

			if(touching) pad = angle;

			// A repeat of the previous action at the same index is consumed without notifying
			// anyone.
			if(event.getAction() == lastAction && angle == lastTouchAngle) return true;
			lastAction = event.getAction();
			lastTouchAngle = angle;

			// inai is the index under the finger; change listeners get 0 when it equals the stored
			// angle and 1 otherwise.
			int inai = computeAngle(event, ptrIdx);//save original
			if(streamListeners != null && streamListeners.size() > 0)
				for(PositionListener pl : streamListeners)
					pl.onPositionChanged(getControlIndex(), 1, touching ? 1f : 0f, touching ? 1 : 0, 0);
			else
				for(int i = 0; i < changeListeners.size(); i++)
					changeListeners.get(i).setPressed(touching, angle == inai ? 0 : 1);

			if(relativeMode && touching)
			{
				// Example with pointCount 180: selectedIndex 10 and a touch at index 50 give
				// offset −40, stored as 140; a later index 55 gives 195, wrapped to 15, moving the
				// marker 5 steps.
				angleOffset = selectedIndex - inai;
				if(angleOffset < 0) angleOffset = pointCount + angleOffset;
			}

			// A release stops here after the redraw; presses fall through to the step logic below.
			if(!touching)
			{
				invalidate();
				return true;
			}
		}
		else if(mode == 0 || hitRegion >= 0) return true;

		// Moves reach this point only in modes 1 and 2 with no region recorded.
		if(this.cooldown > 0)
		{
			this.cooldown--;
			return true;
		}
		// No angle steps are sent while a corner press is pending.
		if(pendingKey >= 0) return true;
		if(mode == 2)
		{
			// A joystick drag that began outside counts once it comes within centerX − edgeMargin
			// of the center.
			if(!inRange)
			{
				getLocationOnScreen(screenOffset);
				inRange = DeviceUtils.isInCircle((int) (event.getX(ptrIdx) - screenOffset[0]), (int) (event.getY(ptrIdx) - screenOffset[1]), centerX - edgeMargin);
			}
			if(!inRange) return true;
		}
		else inRange = true;

		if(accelerating)
		{
			// Uses the larger axis offset from the center: up to centerX gives 1, beyond that the
			// integer quotient, e.g. centerX 160 and touchX 500 give 340/160 = 2. Listeners
			// receive it or'd with 16.
			speedFactor = (int) Math.max(Math.abs(touchX - centerX), Math.abs(touchY - centerX));
			speedFactor = speedFactor <= centerX ? 1 : speedFactor / centerX;
			if(speedFactor != lastSpeedFactor)
			{
				for(int i = 0; i < changeListeners.size(); i++)
					changeListeners.get(i).setPressed(true, 16 | speedFactor);
				lastSpeedFactor = speedFactor;
			}

		}

		angle = computeAngle(event, ptrIdx);

		if(prevAngle != angle)
		{
			// ignore jumps onto a multiple of 90
			if(angle % 90 == 0 && Math.abs(prevAngle - angle) > 10)
			{
				prevAngle = angle;
				return true;
			}
			if(relativeMode)
			{
				// Values above pointCount are wrapped by one turn.
				selectedIndex = angle + angleOffset;
				if(selectedIndex > pointCount) selectedIndex -= pointCount;
			}

			direction = (prevAngle < angle) ? 1 : -1;

			// Crossing the wrap point is judged by proximity: from above pointCount−10 to 10 or
			// below counts as forward, so 175 to 3 gives +1 instead of −1.
			if((angle <= 10) && (prevAngle > pointCount - 10)) direction = 1;
			else if((angle >= pointCount - 10) && (prevAngle <= 10)) direction = -1;
			if(direction == 0) direction = 1;
			// With accelScale from MotionMonitor, a fast spin sends direction values up to ±6.
			direction *= accelScale;

			// stepCounter is compared before it is incremented, so stepSize 3 and speedFactor 1
			// send a step on every fourth change; a larger speedFactor spaces steps further apart.
			if(stepCounter++ >= stepSize * speedFactor)
			{
				if(streamListeners != null && streamListeners.size() > 0)
					for(PositionListener pl : streamListeners)
						pl.onPositionChanged(getControlIndex(), 0, direction, 2, 0);
				else
					for(int i = 0; i < changeListeners.size(); i++)
						changeListeners.get(i).setColor(direction);
				stepCounter = 0;
			}
			prevAngle = angle;
			invalidate();
		}
		return true;
	}

	/**
	 * A vertical strip 2.1·knobRadius either side of center holds the center (mode 0) and the top
	 * and bottom arrows within edgeMargin of the edges. A horizontal strip 2.5·knobRadius wide
	 * holds the left and right arrows. With knobRadius 30 and edgeMargin 80, a touch at (150, 40)
	 * is top (2).
	 */
	private int findRegion(MotionEvent event, int pointerIndex, boolean checkInsideDial)
	{
		if(locationStale) getLocationOnScreen(screenOffset);
		float x = event.getX(pointerIndex) - screenOffset[0];
		float y = event.getY(pointerIndex) - screenOffset[1];

		// The horizontal strip is tested only outside the vertical one, so their overlap belongs
		// to the vertical strip.
		if(mode != 1 && Math.abs(x - centerX) <= knobRadius * 2.1f)
		{
			if(Math.abs(y - centerY) <= knobRadius * 2.1f && mode == 0) return 4;   //press
			if(y <= edgeMargin) return 2;
			if(y >= lastHeight - edgeMargin) return 3;
		}
		else if(mode != 1 && Math.abs(y - centerY) <= knobRadius * 2.5f)
		{
			if(x <= edgeMargin) return 0;
			if(x >= lastWidth - edgeMargin) return 1;
		}
		else
		{
			// Outside both strips, joystick mode has no regions; other modes test the corner
			// thirds, and disc mode reaches here directly.
			if(mode == 2) return -1;
			//top left corner
			if(x < lastWidth / 3f && y < lastHeight / 3f && (!checkInsideDial || isInsideDial(x, y))) return 5;
			//top right corner
			if(x > lastWidth * 0.66f && y < lastHeight / 3f && (!checkInsideDial || isInsideDial(x, y))) return 6;
			//bottom left corner
			if(x < lastWidth / 3f && y > lastHeight * 0.66f && (!checkInsideDial || isInsideDial(x, y))) return 7;
			//bottom right corner
			if(x > lastWidth * 0.66f && y > lastHeight * 0.66f && (!checkInsideDial || isInsideDial(x, y))) return 8;
		}
		return -1;
	}

	/**
	 * Applies only in disc mode: compares the distance of (x, y) from the view origin with a third
	 * of the origin-to-center distance, about 74.7 for a 320 square.
	 */
	private boolean isInsideDial(float x, float y)
	{
		if(mode != 1) return true;
		double dis = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		double msq = Math.sqrt(Math.pow((lastWidth / 2), 2) + Math.pow((lastHeight / 2), 2));
		return !(dis < msq * 0.33f);
	}

	/**
	 * Converts the pointer to view coordinates, measures its angle from the atan of its offsets to
	 * the center, and scales the result to an index.
	 */
	private int computeAngle(MotionEvent event, int pointerIndex)
	{
		if(locationStale)
			getLocationOnScreen(screenOffset);
		//compute on x/y coords
		touchX = event.getX(pointerIndex) - screenOffset[0];
		touchY = event.getY(pointerIndex) - screenOffset[1];

		// col picks the quadrant: 0 upper left, 1 upper right, 2 lower right, 3 lower left, with
		// centerX also splitting vertically.
		int col = 0;
		if(touchX >= centerX)
		{
			if(touchY < centerX) col = 1;
			else col = 2;
		}
		else if(touchY >= centerX) col = 3;
		// Each quadrant maps its atan result into a 90-degree span, giving 0 at the left, 90 at
		// the top, 180 at the right and 270 at the bottom; on the horizontal center line the
		// quotient is infinite and atan yields ±90.
		double tangle = Math.toDegrees(Math.atan((double) (centerX - touchX) / (double) (centerX - touchY)));
		int offset;
		switch(col)
		{
			case 0:
				offset = (int) (90 - tangle);
				break;
			case 1:
				offset = 90 + (int) (tangle * -1);
				break;
			case 2:
				offset = 180 + (int) (90 - tangle);
				break;
			default:
				offset = 270 + (int) (tangle * -1);
		}
		// Example: a touch straight above the center has tangle 0 in quadrant 0, offset 90, and 90
		// · 180/360 = index 45.
		return (int) (offset * (((float) pointCount) / 360f));
	}

	// tracks how fast the angle changes and derives accelScale from it
	private class MotionMonitor extends Thread
	{
		/**
		 * The last eight non-zero sample changes.
		 */
		private int[] deltaHistory;
		/**
		 * The last six speed levels derived from those averages.
		 */
		private int[] levelHistory;
		private int lastDelta, idleCount;

		private MotionMonitor()
		{
			deltaHistory = new int[8];
			levelHistory = new int[6];
			tracking = true;
		}

		@Override
		public void run()
		{
			int curDelta;
			while(tracking)
			{
				// Samples every 100 ms; the change in angle's distance from index 90 stands for
				// how far the finger moved.
				curDelta = Math.abs(angle - 90);
				int acc = Math.abs(curDelta - lastDelta);

				if(acc != 0)
				{
					idleCount = 0;
					for(int i = 1; i < deltaHistory.length; i++)
						deltaHistory[i - 1] = deltaHistory[i];
					deltaHistory[deltaHistory.length - 1] = acc;
					int avg = 0;
					for(int i = 0; i < deltaHistory.length; i++)
						avg += deltaHistory[i];

					// Example: from an empty window a first change of 40 averages to 5, level 1;
					// the level window then averages 1/6, which rounds to 0 and is raised to 1.
					int accF = Math.round((float) avg / (float) deltaHistory.length);
					for(int i = 1; i < levelHistory.length; i++)
						levelHistory[i - 1] = levelHistory[i];
					// Thresholds 9, 22, 33, 45 and 55 split the average into levels 1 to 6.
					if(accF < 9) levelHistory[levelHistory.length - 1] = 1;
					else if(accF < 22) levelHistory[levelHistory.length - 1] = 2;
					else if(accF < 33) levelHistory[levelHistory.length - 1] = 3;
					else if(accF < 45) levelHistory[levelHistory.length - 1] = 4;
					else if(accF < 55) levelHistory[levelHistory.length - 1] = 5;
					else levelHistory[levelHistory.length - 1] = 6;
					avg = 0;
					for(int i = 0; i < levelHistory.length; i++)
						avg += levelHistory[i];

					accelScale = Math.max(1, Math.round((float) avg / (float) levelHistory.length));
					lastDelta = curDelta;
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException ie)
					{
					}
				}
				else
				{
					// More than 50 unchanged samples in a row, about five seconds, end the thread
					// and reset accelScale to 1.
					if(++idleCount > 50)
					{
						tracking = false;
						accelScale = 1;
						return;
					}
					else
					{
						lastDelta = curDelta;
						try
						{
							Thread.sleep(100);
						}
						catch(InterruptedException ie)
						{
						}
					}
				}
			}
		}
	}

	/**
	 * Reports state by key: 48 mode, 81 marker index, 49 heldMask, 50 a flag mask, 0 enabled, 2048
	 * and 1792 custom colors; other keys give -1.
	 */
	@Override
	public int getColor(int key)
	{
		if(key == 48) return mode;
		if(key == 81) return relativeMode ? selectedIndex : angle;
		if(key == 49) return heldMask;
		// Bits: 1 reversed, 2 center active, 4 toggled and 8 sss in disc mode, 16 when mode 0
		// drops center presses because stream listeners exist without midi_4.
		if(key == 50)
		{
			int ret = 0;
			if(reversed) ret |= 1;
			if(centerActive) ret |= 2;
			if(mode == 1 && toggled) ret |= 4;
			if(mode == 1 && sssEnabled) ret |= 8;
			if(mode == 0 && streamListeners != null && streamListeners.size() > 0 && !getNode().hasAttribute("midi_4")) ret |= 16;
			return ret;
		}
		if(key == 0) return enabled ? 1 : 0;
		if(key == 2048)
		{
			return getCustomColor(2);
		}
		if(key == 1792) return getCustomColor(1);
		return -1;
	}

	/**
	 * Returns null for every mode value.
	 */
	@Override
	public String getValue2(int mode)
	{
		return null;
	}
}
