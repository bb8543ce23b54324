/*
 * Turns touches into up to two crosshair points, each reporting four streams in the order X, Y, Z,
 * T to the registered PositionListeners. accept assigns each new touch to a free point slot and
 * records its pixel position. updatePointValues then turns that position into normalised values,
 * stores them in values and sends them to the listeners. onDraw reads the same touchPoints,
 * pointerIds and streamFlags, and applyFloatValue moves an untouched point from outside. With mode
 * bit 2 set, lifting a finger starts animatePoint, which steps the point back to the centre every
 * 10 ms and reports each step.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.PositionListener;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.Skinnable;

import org.w3c.dom.Element;

public class MultiXYPad extends MultitouchComponent implements Skinnable {
	
	private RadialGradient backgroundGradient, activeGradient;
	
	/**
	 * Each point owns this many consecutive stream indices, so stream s belongs to point s / 4.
	 * Its kind (0 X, 1 Y, 2 Z, 3 T) is s % 4, and streamFlags bit s set means that stream is
	 * switched off.
	 */
	private int streamsPerPoint = 4;
	private int zSource;
	private boolean showInactive = true;
	
	private int centerX, centerY;
	private RectF bounds;
	private float radius;
	private float cornerRadius;
		
	private float[][] pointerSizes = new float[2][2];
	private float[] pointerPressures = {.5f, .5f};
	
	/**
	 * Last accepted value per stream, using the same layout as streamNames; -1 means no value yet.
	 */
	private float[] values = {-1, -1, -1, -1, -1, -1, -1, -1};																							
	
	private final String[] streamNames = {"X", "Y", "Z", "T", "X2", "Y2", "Z2", "T2"};
	
	private DashPathEffect dashEffect = new DashPathEffect(new float[]{4, 4}, 0);
	
	@Override
	public int getNumStreams() {
		return 8;
	}
	@Override
	public String[] getStreamNames() {
		return streamNames;
	}
	
	@Override
	public float getFloatValueAt(int index) {
		return -1;
	}
	
	@Override
	public Object getValue2(int index) {
		return null;
	}

	public MultiXYPad(Context c) {
		this(c, null);
	}
	public MultiXYPad(Context c, AttributeSet as) {
		this(c, as, 0);
	}
	public MultiXYPad(Context c, AttributeSet as, int df) {
		super(c, as, df);
		new Point();
		new Point();

		this.pointerIds = new int[]{-1, -1};
		touchPoints = new Point[]{new Point(-1, -1), new Point(-1, -1)};	
	}
	
	@Override
	public void setNode(Element n, boolean setStreamFlags) {
		super.setNode(n, setStreamFlags);
		
		if (n.hasAttribute("mode")) {
			// The attribute is parsed as a decimal integer, so a non-numeric mode throws
			// NumberFormatException. For example, mode 30 (binary 11110) sets bits 1 and 2 and
			// gives zSource 30 >> 3 & 7 = 3, which is pointer pressure.
			int flags = Integer.parseInt(n.getAttribute("mode"));
			setModeFlags(flags);
			// bits 3-5 of the mode select the source of the Z value
			zSource = (flags >> 3) & 7;
		}
	}
	
	@Override
	public int getDefaultModeFlags() {
		// Value 6: bit 1 lets a touch grab a point from anywhere, and bit 2 sends the point back
		// to the centre on release. zSource keeps its default 0.
		return (1 << 1) | (1 << 2);
	}
	
	@Override
	public boolean isStreamSupported(int index) {
		// Of the eight streams, only the T streams 3 and 7 count as supported.
		return (index >= 0 && index < getNumStreams() && (index % streamsPerPoint == streamsPerPoint - 1));
	}
	
	@Override
	public int getMaxPointers() {
		return 2;
	}
	
	@Override
	public int getColor(int index) {
		return 0;
	}
	
	
	void resetPoint(int index) {
		// Step size is one fifteenth of the distance to the centre, negated. With width 400 and x
		// 325, dx is -(325 - 200) / 15 ≈ -8.3 pixels per tick.
		animatePoint(index, (touchPoints[index].x - lastWidth/2)/15f * -1, (touchPoints[index].y - lastHeight/2)/15f * -1, 0);
	}
	
	@Override
	protected void onDraw(Canvas g) {		
		try {
			// Layout values are only rebuilt while both cached sizes are negative. Everything
			// below reads lastWidth and lastHeight as they stand after updateClipBounds(g).
			if (lastWidth < 0 && lastHeight < 0) {
				updateClipBounds(g);
	
				centerX = lastWidth/2;
				centerY = lastHeight/2;
				// Used as the scale for the Z circle. For example, width 400, height 300 and
				// density 2 give 296.
				radius = Math.min(lastWidth, lastHeight) - density * 2;
				bounds = new RectF(density, density, lastWidth - density, lastHeight - density);

				backgroundGradient = new RadialGradient(centerX, centerY, Math.max(lastWidth, lastHeight)/2, 0, 0x88000000, Shader.TileMode.CLAMP);
				int col = getCustomColor(1);
				if (col == 0) col = colors[9];
				activeGradient = new RadialGradient(centerX, centerY, Math.max(lastWidth, lastHeight)/2, col & 0xfffffff, 0, Shader.TileMode.CLAMP);
				
				new LinearGradient(0, 0, lastWidth*2, lastHeight*2, 0x88000000, 0x88cccccc, Shader.TileMode.CLAMP);
				
				cornerRadius = density * 4;
				ensurePaints();
				
				// With mode bit 2, a point that has no value starts at the centre; otherwise it
				// starts at the bottom-left corner.
				int xValue = (getModeFlags() & (1 << 2)) != 0 ? lastWidth/2 : 0;
				int yValue = (getModeFlags() & (1 << 2)) != 0 ? lastHeight/2 : lastHeight;
				for (int i = 0; i < 2; i++) {
					// A stored value of exactly 0 fails the > 0 test, so it is placed like a
					// missing value. Y is flipped, so value 0.25 on a 300 pixel height gives y
					// 225.
					touchPoints[i].x = values[i * streamsPerPoint] > 0 ? (int) ((float)lastWidth * values[i * streamsPerPoint]) : xValue;
					touchPoints[i].y = values[i * streamsPerPoint + 1] > 0 ? (int) ((float)lastHeight * (1 - values[i * streamsPerPoint + 1])) : yValue;
				}
			}
			
			int skinBg = getCustomColor(0);
			if (skinBg != 0) {
				fillPaint.setColor(skinBg);
				g.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
			}
			// The active tint is drawn while either pointer is down.
			if (pointerIds[0] >= 0 || pointerIds[1] >= 0) {
				fillPaint.setShader(activeGradient);
				g.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
				fillPaint.setShader(null);
			}
			
			
			int col; 
			strokePaint.setStrokeWidth(density * 3);
			for (int i = 0; touchPoints != null && i < touchPoints.length; i++) {
				// Untouched points are still drawn when showInactive is on, unless they have never
				// been placed (x < 0).
				if (pointerIds[i] < 0 && (!showInactive || touchPoints[i].x < 0)) continue;
				
				col = getCustomColor(i+1);
				if (col == 0) col = colors[9 + i];
				// Two passes per point: a = 1 draws a wide 7*density halo at reduced alpha, then a
				// = 0 draws the 3*density core on top.
				for (int a = 1; a >= 0; a--) {
					strokePaint.setStrokeWidth((density * 3) + (density * 4 * a));
					int shade = (a == 1) ? col & 0x88ffffff : col;
					// For an untouched point, the core pass also has its alpha masked, so it looks
					// dimmer than a held one.
					if (pointerIds[i] < 0 && a == 0) shade &= (a == 1) ? 0x66ffffff : 0x88ffffff;
					strokePaint.setColor(shade);
					
					// The vertical line shows X, the horizontal line shows Y and the circle shows
					// Z. Each is drawn only while its stream bit is clear.
					if ((streamFlags & (1 << (streamsPerPoint * i))) == 0) g.drawLine(touchPoints[i].x, density, touchPoints[i].x, lastHeight - density, strokePaint);		
					if ((streamFlags & (1 << ((streamsPerPoint * i) + 1))) == 0) g.drawLine(density, touchPoints[i].y, lastWidth - density, touchPoints[i].y, strokePaint);		
					if ((streamFlags & (1 << ((streamsPerPoint * i) + 2))) == 0) {
						// The radius grows with the last Z value but is never below 40*density.
						// With density 2, Z 0.5 and radius 296, max(80, 74) = 80.
						float mod = Math.max(density * 40, (float)pointerPressures[i] * (float)radius/2);
						g.drawCircle(touchPoints[i].x, (float)touchPoints[i].y, mod, strokePaint);
					}
					
					
					// Without mode bit 1, a touch must land near the point to grab it. This circle
					// of 60*density marks that area, and it is drawn unless both X and Y are off.
					if ((streamFlags & (3 << (streamsPerPoint * i))) != (3 << (streamsPerPoint * i)) && (getModeFlags() & (1 << 1)) == 0) {
						fillPaint.setColor(col & 0x44ffffff);
						if (a == 0) g.drawCircle(touchPoints[i].x, (float)touchPoints[i].y, (density * 60), fillPaint);
						strokePaint.setColor(a == 1 ? col & 0x44ffffff : col & 0x88ffffff);
						strokePaint.setStrokeWidth(density * 2);
						strokePaint.setPathEffect(dashEffect);
						g.drawCircle(touchPoints[i].x, (float)touchPoints[i].y, (density * 60), strokePaint);
						strokePaint.setPathEffect(null);
					}
				}
			}
			
			// The dark radial vignette is painted after the points, so it lies over them.
			fillPaint.setShader(backgroundGradient);
			g.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
			fillPaint.setShader(null);
			
			//borders
			strokePaint.setStrokeWidth(density * 8);
			strokePaint.setColor(0xff111111);
			g.drawLine(density * 3, lastHeight, lastWidth, lastHeight, strokePaint);
			g.drawLine(lastWidth, density * 3, lastWidth, lastHeight, strokePaint);
			strokePaint.setColor(0xff000000);
			g.drawLine(0, 0, lastWidth, 0, strokePaint);
			g.drawLine(0, 0, 0, lastHeight, strokePaint);
			
			// Any exception while drawing is printed and the rest of the frame is skipped.
			drawEditFrame(g);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public void setZSource(int zSource) {
		this.zSource = zSource;
	}
	
	
	private float computeZValue(final MotionEvent ev, int index, final float xVal, final float yVal) {
		float val = -1;
		// Position of this point's pointer inside ev. It is -1 when there is no event or the slot
		// holds no pointer, which makes the pressure and tilt sources give -1.
		final int p = (ev != null && index >= 0 && index < pointerIds.length && pointerIds[index] >= 0) ? ev.findPointerIndex(pointerIds[index]) : -1;
		
		switch (zSource) {
			case 0:
				// Example: x 0.2 and y 0.6 give 0.4.
				val = (xVal+yVal)/2;
				break;
			case 1:
				val = 1 - xVal;
				break;
			case 2:
				val = 1 - yVal;
				break;
			case 3:
				val = (ev != null && p >= 0) ? ev.getPressure(p) : -1;
				break;
				
			case 4:
				val = (ev != null && p >= 0) ? ev.getAxisValue(MotionEvent.AXIS_TILT, p) : -1;
		}
		
		// Only the upper end is clamped; negative results, including -1 from unknown sources, are
		// dropped later by updatePointValues.
		val = (val > 1) ? 1 : val;
		return val;
	}
	
	private void updatePointValues(MotionEvent ev, int index, int type) {
		if (index < 0 || index > 1) return;

		float val;
		for (int i = 0; i < streamsPerPoint; i++) {
			
			// The shift covers index * 4 + i, because + binds tighter than <<.
			if ((streamFlags & (1 << (index * streamsPerPoint) + i)) == 0) {
				
				// X grows to the right and Y is flipped so it grows upwards, both as fractions of
				// the view size.
				if (i == 0) val = (float)touchPoints[index].x/(float)lastWidth;
				else if (i == 1) val = 1 - (float)touchPoints[index].y/(float)lastHeight;
				else if (i == 2) {
					val = computeZValue(ev, index, (float)touchPoints[index].x/(float)lastWidth,
												1 - (float)touchPoints[index].y/(float)lastHeight);
					// Kept even when the value is -1, so the Z circle then falls back to its
					// 40*density minimum.
					pointerPressures[index] = val;
				} else if (i == 3) {
					// T only reports touch (1) and release (0); moves give -1 and are skipped
					// below.
					val = (type == MotionEvent.ACTION_MOVE) ? -1 : type; 
				} else val = -1;
				
				// Values outside 0..1 are neither stored nor sent to the listeners.
				if (val < 0 || val > 1) continue;
				values[(index * streamsPerPoint) + i] = val;
				
				for (PositionListener pl : this.streamListeners) pl.onPositionChanged(getControlIndex(), (index * streamsPerPoint) + i,
																								val, type, 0);
			}
		}	
	}

	// type passed on to the listeners: 1 = touched, 0 = released, MotionEvent.ACTION_MOVE = moved
	@Override
	public boolean accept(MotionEvent ev, int eventIndex) {
		ev.getAction();
		final int pId = ev.getPointerId(eventIndex);
		final int maxPoints = getMaxPointers();
		int i;
		
		// A new finger takes the first free slot. In grab mode, a slot whose point is more than
		// 60*density away in x or y is passed over and the next free slot is tried. If no slot
		// takes the finger, it returns false.
		if (TouchUtils.isPointerDown(ev, eventIndex)) {
			for (i = 0; i < maxPoints; i++) {
				if (pointerIds[i] < 0) {
					if (i == 0) touchPoint.set((int) ev.getX(), (int) ev.getY());
					if ((getModeFlags() & (1 << 1)) == 0 && (
							Math.abs(touchPoints[i].x - ((int) ev.getX(eventIndex) - screenOffset[0])) > (density*60) ||
									Math.abs(touchPoints[i].y - ((int) ev.getY(eventIndex) - screenOffset[1]))  > (density*60))) {

								continue;
						}
					// Event coordinates are shifted by screenOffset into view coordinates.
					touchPoints[i].set((int) ev.getX(eventIndex) - screenOffset[0], (int) ev.getY(eventIndex) - screenOffset[1]);
					pointerIds[i] = pId;
					pointerSizes[i][0] = ev.getSize(eventIndex);	
					updatePointValues(ev, i, 1);
					invalidate();
					return true;
				}
			}
			return false;
				
		} else if (TouchUtils.isPointerUp(ev, eventIndex)) {
			for (i = 0; i < maxPoints; i++) {
				if (pointerIds[i] == pId) {
					// Values are sent before the slot is cleared, because computeZValue needs the
					// pointer id to find pressure or tilt.
					updatePointValues(ev, i, 0);
					pointerIds[i] = -1;
					invalidate();
					// In return mode, the point is animated back to the centre after release.
					if ((getModeFlags() & (1 << 2)) != 0) resetPoint(i);
					return true;
				}
			}
			return false;
					
		} else  {
			for (i = 0; i < maxPoints; i++) {
				if (pointerIds[i] == pId) {
					touchPoints[i].set((int) ev.getX(eventIndex) - screenOffset[0], (int) ev.getY(eventIndex) - screenOffset[1]);	
					pointerSizes[i][0] = ev.getSize(eventIndex);
					updatePointValues(ev, i, MotionEvent.ACTION_MOVE);
					invalidate();
					return true;
				}
			}
			return false;	
		}
	}
	
	@Override
	public void applyFloatValue(int controlIndex, float val) {
		if ((streamFlags & (1 << controlIndex)) != 0) return;
		if (val < 0 || val > 1) return;
		// A point held by a finger ignores outside values until it is released.
		if (pointerIds[controlIndex / streamsPerPoint] >= 0) return;
		
		values[controlIndex] = val;
	
		// Only X and Y move the point and redraw; Z and T are only stored.
		switch (controlIndex % streamsPerPoint) {
			case 0:
				if (lastWidth > 0)
					touchPoints[controlIndex / streamsPerPoint].x = (int) ((float)lastWidth * val);
				break;
			case 1:
				if (lastHeight > 0)
					touchPoints[controlIndex / streamsPerPoint].y = (int) ((float)lastHeight * (1 - val));
				break;
			default:
				return;
		}
		refresh();
	}
	
	// moves the point back towards the center in steps of 10 ms
	void animatePoint(final int index, final float dx_orig, final float dy_orig, final int depth) {
		postDelayed(new Runnable() {
			public void run() {
				float dx = dx_orig;
				float dy = dy_orig;

				// Stepping past the centre on an axis snaps that axis onto the centre, so the
				// point never overshoots.
				if (touchPoints[index].x <= lastWidth/2 && touchPoints[index].x + dx > lastWidth/2) 
					touchPoints[index].x = lastWidth/2;
				else if (touchPoints[index].x >= lastWidth/2 && touchPoints[index].x + dx < lastWidth/2) 
					touchPoints[index].x = lastWidth/2;
				else touchPoints[index].x += dx;
				
				if (touchPoints[index].y <= lastHeight/2 && touchPoints[index].y + dy > lastHeight/2) 
					touchPoints[index].y = lastHeight/2;
				else if (touchPoints[index].y >= lastHeight/2 && touchPoints[index].y + dy < lastHeight/2) 
					touchPoints[index].y = lastHeight/2;
				else touchPoints[index].y += dy;
				
				int wd = Math.abs(touchPoints[index].x - lastWidth/2);
				int hd = Math.abs(touchPoints[index].y - lastHeight/2);
				
				// Once the remaining distance on an axis is less than one step, that axis snaps to
				// the centre and its step becomes 0 for the next tick.
				if (wd < Math.abs(dx))
					touchPoints[index].x = lastWidth/2;
				if (hd < Math.abs(dy))
					touchPoints[index].y = lastHeight/2;

				// Another tick is scheduled while either axis is still at least a step away. After
				// 30 repeats, the last tick puts the point at the centre.
				if ((wd >= Math.abs(dx) || hd >= Math.abs(dy)) && depth < 30)
					animatePoint(index, (wd < Math.abs(dx)) ? 0 : dx, (hd < Math.abs(dy)) ? 0 : dy, depth + 1);
				else {
					touchPoints[index].x = lastWidth/2;
					touchPoints[index].y = lastHeight/2;
				}
				
				// Each tick reports the new X, Y and Z as a move, so listeners follow the glide
				// back.
				updatePointValues(null, index, MotionEvent.ACTION_MOVE);
				invalidate();
			}
	    }, 10);
	}
}
