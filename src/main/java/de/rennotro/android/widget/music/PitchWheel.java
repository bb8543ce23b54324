/*
 * A touch slider that maps a finger's place along the view's longer side to an integer value from
 * 0 to maximum and passes each new value to its change listeners through setColor. Touch events
 * come in through accept, which decides whether a press grabbed the thumb or jumps the thumb to
 * the finger; updateFromTouch then turns screen coordinates into the 0..1 position and the integer
 * value. Both fields are read by onDraw, updateThumbRect and getColor. Drawing goes through the
 * skin renderer when one is set; otherwise the view paints its own gradients. In centered mode
 * (midiStatus 224), letting go of the thumb calls startSnapBack, which moves the value back to the
 * middle.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.SizeMeasurer;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;

public class PitchWheel extends MultitouchComponent implements Skinnable {
	/**
	 * Divisors for the snap-back step size, indexed by snapBackMode-1. A larger divisor gives
	 * smaller steps: mode 1 moves an eighteenth of the starting distance to the centre per step,
	 * and mode 3 moves a sixth.
	 */
	float[] snapFactors = new float[] {18f, 12f, 6f};
	protected boolean hitThumb, flatThumb, touching, inverted;
	protected boolean vertical = true, dynamicInsets, allowJumps = true, outsideMoveable = true, enabledFlag = true, centered = true;
	protected int maximum = 1024, currentValue = -1, snapBackMode;
	protected int baseWidth = 80, baseHeight = 270, initialValue, animDelay = 12, midiStatus, halfThumbV, halfThumbH, thumbLengthV, thumbLengthH, layoutOffset, grabOffset;
	protected int trackLength, touchSlop = 15;
	protected float scaleX = 1;
	/**
	 * position is the thumb's place as a fraction from the top or left edge, so on a vertical
	 * wheel 0 means the top and the highest value. It stays -1 until updateLayout seeds it.
	 */
	protected float position = -1, normalized, snapStep;
	private Rect thumbRect;
	private Shader shaderStart, shaderEnd;
	private Paint paint;
	private ComponentRenderer renderer;
	/**
	 * Each snap-back animation keeps the generation it started with. Raising this counter makes a
	 * running animation stop and makes its already posted steps do nothing. It is volatile because
	 * the worker thread reads it.
	 */
	private volatile int snapGeneration;

	public PitchWheel(Context context) {
		super(context);
		initDefaults();
	}
	
	public PitchWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	public PitchWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	/**
	 * updates position and fires listeners on change
	 * @param event (null to re-apply the current position)
	 * 
	 */
	private void updateFromTouch(MotionEvent event, int pointerIdx) {
		if (event != null) {
			if (vertical) {
				// 1-(L-t)/L reduces to t/L. For example, a finger 131 px into a 262 px track gives
				// position 0.5. grabOffset keeps the grabbed point of the thumb under the finger.
				float tmp = event.getY(pointerIdx) + grabOffset - (screenOffset[1]+layoutOffset);
				position = 1f-(trackLength-tmp) / trackLength;
			} else { 
				position = (event.getX(pointerIdx) - screenOffset[0] - grabOffset) / trackLength;
			}
		} 
		// Clamping pins the thumb at either end when the finger goes past the track.
		if (position <= 0) position = 0;
		if (position >= 1) position = 1;
		// Vertical tracks count from the bottom. With maximum 1023, position 0.25 gives
		// (1-0.25)*1023 = 767.25, which truncates to 767.
		int newValue = (int) ((vertical ? 1-position : position) * maximum);
		if (inverted) newValue = maximum - newValue;
		// Listeners and invalidate only run when the value changes.
		if (currentValue != newValue) {
			currentValue = newValue;
			
			// Without a renderer, onDraw rebuilds thumbRect itself, so only the renderer path
			// needs the update here.
			if (renderer != null) updateThumbRect();
			
			for (SkinComponent l : changeListeners) {
				l.setColor(currentValue);
			}
			invalidate();
		}
	}
	
	/**
	 * updates position and size of thumbRect after changes in view size or pos
	 */
	private void updateLayout() {
		try {
			// clipBounds is filled by onDraw just before this call. Orientation follows whichever
			// side is longer and overrides setOrientation.
			lastWidth = clipBounds.right;
			lastHeight = clipBounds.bottom;
			vertical = (lastHeight>lastWidth);
			
			if (vertical) {
				// The thumb's half-length is 11.8% of the long side. A 270 px height gives
				// halfThumbV 31 and a 62 px thumb.
				halfThumbV = (int) (lastHeight*.118f);
				thumbLengthV = halfThumbV * 2;
				// Centered mode starts the thumb in the middle; otherwise it starts at the bottom
				// end.
				if (midiStatus == 224) {
					thumbRect = new Rect(4, (int)(lastHeight*0.5f-halfThumbV), lastWidth-4, (int)(lastHeight*0.5f+halfThumbV));
				} else { 
					thumbRect = new Rect(4, lastHeight-thumbLengthV, lastWidth-4, lastHeight-4);
				}
				int layoutOffset = lastHeight/2;
				// The track leaves a 4 px inset at each end.
				trackLength = lastHeight-8;
				// The position is seeded only while unset (-1), so a relayout keeps the thumb
				// where it was.
				if (position<0) position = (midiStatus == 224)?.5f:1f;
			} else{ 
				halfThumbH = (int) (lastWidth*.118f); 
				thumbLengthH = halfThumbH * 2;
				if (midiStatus == 224) {
					thumbRect = new Rect((int)(lastWidth*0.5f-halfThumbH), 4, (int)(lastWidth*position+halfThumbH), lastHeight-4);
				} else {
					thumbRect = new Rect(4, 4, (int)thumbLengthH, lastHeight-4);
				}
				int layoutOffset = lastHeight/2;
				trackLength = lastWidth-8;
				if (midiStatus == 224) position = .5f;
			} 
			
			if (renderer != null) {
				updateThumbRect();
				renderer.setGeometry(lastWidth, lastHeight, density);
			}
		}catch (Exception e) {}
	}
	
	/**
	 * Modes 1 to 3 animate the value back towards the middle on a worker thread. Mode 4 jumps
	 * there at once. Any other mode leaves the value alone.
	 */
	private void startSnapBack() {
		try {
			// The counter is raised first so that any animation already running sees a stale
			// generation and stops.
			final int gen = ++snapGeneration;
			// The start point comes from the integer value, not from position, as a fraction of
			// maximum.
			normalized = getValue() / (float)maximum;
			final float startNorm = normalized;
			animDelay = 12;
			if (snapBackMode == 1 || snapBackMode == 2 || snapBackMode == 3) {
				
				// Runs the snap-back on its own thread because it sleeps between steps; position
				// and currentValue are only written on the UI thread, and a newer snap-back or a
				// touch ends this one.
				Runnable r = new Runnable() {
					public void run() {
						int count = 0;
						float normalized = startNorm;
						float threshold = (normalized-0.5f);
						// The step is fixed from the starting distance. For example, 0.9 in mode 3
						// gives (0.9-0.5)/6 ≈ 0.067 per step.
						snapStep = (normalized-0.5f)/snapFactors[snapBackMode-1];

						// The loop ends when the animation is cancelled, after (4-mode)*20+1
						// passes (21 in mode 3, 61 in mode 1), or once the value is within 0.0005
						// of the centre.
						while (gen == snapGeneration && count++ <= (4-snapBackMode)*20 && Math.abs(normalized-0.5f) > 0.0005) {
							if (normalized > 0.5f) {
								normalized -= Math.abs(snapStep);
							} else {
								normalized += Math.abs(snapStep);
							}
							// For a start above the centre, such as 0.9 in mode 2, threshold 0.4
							// becomes 0.2. Once the remaining distance is under that, each step
							// sleeps 1 ms less, down to 3 ms.
							if (Math.abs(normalized - 0.5f) < threshold/(4.f/snapBackMode) && animDelay > 3) {
								animDelay--;
							}
							if (normalized <0) normalized = 0;
							else if (normalized > 1) normalized = 1;
							// The step value is taken straight from the fraction, while the drawn
							// position is flipped for vertical tracks.
							final int stepValue = (int) (normalized*maximum);
							final float stepPosition = vertical ? 1 - normalized : normalized;
							// Position and value updates, listener calls and thumb updates are posted
							// so they run on the UI thread, while this worker thread only sleeps and steps.
							Runnable r = new Runnable() {
								public void run() {
									// A step posted before a newer snap-back or a touch began is
									// dropped.
									if (gen != snapGeneration) return;
									position = stepPosition;
									currentValue = stepValue;
									for (SkinComponent l : changeListeners) {
										l.setColor(currentValue);
									}
									if (renderer != null) updateThumbRect();
									postInvalidate();
								}
							};
							post(r);
							try {
								Thread.sleep(animDelay);
							} catch (InterruptedException e) {}
						}
						 
						// The last message sends the listeners the middle value truncated from
						// maximum*0.50005, which is 511 for maximum 1023 and 512 for 1024. It does
						// not change currentValue or position.
						Runnable r = new Runnable() {
							public void run() {
								if (gen != snapGeneration) return;
								for (SkinComponent l : changeListeners) {
									l.setColor((int)(maximum * 0.50005f));
								}
							}
						};
						post(r);
					}
				};
				new Thread(r).start();
			} else if (snapBackMode == 4) {
				setValue(maximum/2);
				for (SkinComponent l : changeListeners) {
					l.setColor((int)(maximum * 0.50005f));
				}
			}
		} catch (Exception e) {}
	}
	
	private void updateThumbRect() {
		// There is no rect until updateLayout has run. Setting the size to -1 makes the next
		// onDraw read the clip bounds and build it.
		if (thumbRect == null) {
			lastWidth = -1;
			lastHeight = -1;
			return;
		}
		
		if (vertical) {
			// The thumb is centred on position. A height of 270 at position 0.5 gives top 104 and
			// bottom 166.
			thumbRect.top = (int) (lastHeight * position - halfThumbV);
			thumbRect.left = 4;
			thumbRect.bottom = (int) (lastHeight * position + halfThumbV);
			thumbRect.right = lastWidth - 4;
		} else {
			thumbRect.left = (int) (lastWidth * position - halfThumbH);
			thumbRect.top = 4;
			thumbRect.right = (int) (lastWidth * position + halfThumbH);
			thumbRect.bottom = lastHeight - 4;		
		}
	}
	
	/**
	 * The returned value is a fraction of the range, not a raw value.
	 */
	public float getDefaultValue() {
		return centered ? .5f : 0f;
	}
	
	public int getMaximum() {
		return maximum;
	}
	
	protected float []getPreferredSize() {
		// View.getMinimumWidth exists only from API 16, so older systems get a fixed 60 by 240 dp.
		if (Build.VERSION.SDK_INT<16) {
			return new float[] {60*density, 240*density};
		} else {
			return new float[] {Math.max(getMinimumWidth(), 60*density), 240*density};
		}
	}
	
	public int getValue() {
		return currentValue;
	}
	
	protected void onDraw(Canvas canvas) {
		resetSizeIfChanged(0, 0);
		// A negative size marks the layout as stale, as set by setRenderer or updateThumbRect. The
		// clip bounds are read before the layout is rebuilt.
		if (lastWidth < 0 || lastHeight < 0) {
			canvas.getClipBounds(clipBounds);
			updateLayout();
		}
		
		// A renderer replaces all of the built-in drawing below.
		if (renderer != null) {
			renderer.draw(canvas);
			drawEditFrame(canvas);
			return;
		}
		
		canvas.save();
		
		try {
			
			if (vertical) {
				fillPaint.setColor(colors[1]);
				canvas.drawRect(0, 0, lastWidth, lastHeight, fillPaint);
		
				fillPaint.setColor(0xFF000000);
				canvas.drawRect(3, 3, lastWidth-3, lastHeight-3, fillPaint);
	
				// cm is the frame colour scaled to 40%. It is used for the bevel gradients on the
				// four edges.
				int cm = DeviceUtils.scaleColor(colors[1], .4f),
					highColor = colors[6];
	
				shaderEnd = new LinearGradient(0, -10, 0, 5, colors[0], cm, TileMode.CLAMP);
				paint.setShader(shaderEnd);
				canvas.drawRect(0, 0, 3, lastHeight, paint);
	
				shaderEnd = new LinearGradient(0, (lastHeight-5), 0, (lastHeight+10), cm, colors[0], TileMode.CLAMP);
				paint.setShader(shaderEnd);
				canvas.drawRect(lastWidth-3, 0, lastWidth, lastHeight, paint);
	
				shaderEnd = new LinearGradient(-10, 0, 5, 0, colors[0], cm, TileMode.CLAMP);
				paint.setShader(shaderEnd);
				canvas.drawRect(3, 0, lastWidth-3, 3, paint);
	
				shaderEnd = new LinearGradient((lastWidth-5), 0, (lastWidth+10), 0, cm, colors[0], TileMode.CLAMP);
				paint.setShader(shaderEnd);
				canvas.drawRect(3, lastHeight-3, lastWidth, lastHeight, paint);
	
				// 12.5% of the length is slightly more than the thumb's 11.8% half-length, which
				// leaves a gap around the thumb between the two track fills.
				float f = lastHeight*.125f;
				if (!flatThumb) {
					shaderStart = new LinearGradient(4, 4, 4, (lastHeight * position - f)+50, colors[0], DeviceUtils.withAlpha(highColor, 1f), TileMode.CLAMP);
					paint.setShader(shaderStart);
					canvas.drawRect(4, 4, lastWidth-4, lastHeight * position - f, paint);
	
					shaderStart = new LinearGradient(0, (lastHeight * position + f)-50, 0, lastHeight, DeviceUtils.withAlpha(highColor, 1f), colors[0], TileMode.CLAMP);
					paint.setShader(shaderStart);
					canvas.drawRect(4, lastHeight * position + f, lastWidth-4, lastHeight-4, paint);
				}
	
				f = lastHeight*.118f;
				// thumbRect is recomputed from position with the 0.118 factor, so the hit-testing
				// in accept matches where the thumb is drawn.
				thumbRect.top = (int) (lastHeight * position - f);
				thumbRect.left = 4;
				thumbRect.bottom = (int) (lastHeight * position + f);
				thumbRect.right = lastWidth - 4;
	
				shaderStart = new LinearGradient(0, lastHeight * position - f*4, 0, lastHeight * position, DeviceUtils.withAlpha(highColor, .5f), DeviceUtils.scaleColor(colors[0], 1.3f), TileMode.MIRROR);
				paint.setShader(shaderStart);
				canvas.drawRect(thumbRect, paint);
	
				if (!enabledFlag) {
					fillPaint.setColor(0x66383838);
					canvas.drawRect(0, 0, lastWidth, lastHeight, fillPaint);			
				}
			} else {
				fillPaint.setColor(colors[1]);
				canvas.drawRect(0, 0, lastWidth, lastHeight, fillPaint);
		
				fillPaint.setColor(0xFF000000);
				canvas.drawRect(3, 3, lastWidth-3, lastHeight-3, fillPaint);
	
				int cm = DeviceUtils.scaleColor(colors[1], .4f),
					highColor = colors[6];
	
				// The horizontal branch repeats the vertical drawing with the axes swapped.
				shaderEnd = new LinearGradient(0, -10, 0, 5, colors[0], cm, TileMode.CLAMP);
				paint.setShader(shaderEnd);
				canvas.drawRect(0, 0, lastWidth, 3, paint);
	
				shaderEnd = new LinearGradient(0, (lastHeight-5), 0, (lastHeight+10), cm, colors[0], TileMode.CLAMP);
				paint.setShader(shaderEnd);
				canvas.drawRect(0, lastHeight-3, lastWidth, lastHeight, paint);
	
				shaderEnd = new LinearGradient(-10, 0, 5, 0, colors[0], cm, TileMode.CLAMP);
				paint.setShader(shaderEnd);
				canvas.drawRect(0, 3, 3, lastHeight-3, paint);
	
				shaderEnd = new LinearGradient((lastWidth-5), 0, (lastWidth+10), 0, cm, colors[0], TileMode.CLAMP);
				paint.setShader(shaderEnd);
				canvas.drawRect(lastWidth-3, 3, lastWidth, lastHeight-3, paint);
	
				float f = lastWidth*.125f;
				if (!flatThumb) {
					shaderStart = new LinearGradient(4, 4, (lastWidth * position - f)+50,  4, colors[0], DeviceUtils.withAlpha(highColor, 1f), TileMode.CLAMP);
					paint.setShader(shaderStart);
					canvas.drawRect(4, 4, lastWidth * position - f, lastHeight-4, paint);
					shaderStart = new LinearGradient((lastWidth * position + f)-50, 0, lastWidth, 0, DeviceUtils.withAlpha(highColor, 1f), colors[0], TileMode.CLAMP);
					paint.setShader(shaderStart);
					canvas.drawRect(lastWidth * position + f, 4, lastWidth-4, lastHeight-4, paint);
				}
	
				f = lastWidth*.118f;
				thumbRect.left = (int) (lastWidth * position - f);
				thumbRect.top = 4;
				thumbRect.right = (int) (lastWidth * position + f);
				thumbRect.bottom = lastHeight - 4;
	
				shaderStart = new LinearGradient(lastWidth * position - f*4, 0, lastWidth * position, 0, DeviceUtils.withAlpha(highColor, .5f), DeviceUtils.scaleColor(colors[0], 1.3f), TileMode.MIRROR);
				paint.setShader(shaderStart);
				canvas.drawRect(thumbRect, paint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		canvas.restore();
		
		drawEditFrame(canvas);
	}
	
	public void setAllowJumps(boolean allowJumps) {
		this.allowJumps = allowJumps;
		// Bit 2 of modeFlags mirrors allowJumps, and setModeFlags reads the same bit back.
		if (allowJumps) {
			modeFlags |= 2;
		} else {
			modeFlags &= ~2;
		}
	}
	
	public void setCentered(boolean centered) {
		this.centered  = centered;
		// Turning centering on sets midiStatus 224 and snap-back mode 3, then animates at once
		// from the current value to the middle. Turning it off only clears midiStatus and leaves
		// snapBackMode unchanged.
		midiStatus = centered?224:0;
		if (centered) {
			setSnapBack(3);
			position = .5f;
			startSnapBack();
		}
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		enabledFlag = enabled;
	}
	
	public void setInverted(boolean inv) {
		this.inverted = inv;
		// Bit 1 of modeFlags mirrors inverted.
		if (inv) {
			modeFlags |= 1;
		} else {
			modeFlags &= ~1;
		}
	}
	
	public void setMaximum(int max) {
		// A maximum of 1024 is stored as 1023, so the range becomes 0..1023. Other values are kept
		// as given.
		maximum = (max==1024) ? --max : max;
		// The initial value from the "value" attribute is applied once the maximum is known, but
		// only when it lies strictly between 0 and the maximum.
		if (initialValue > 0 && initialValue < maximum) setValue(initialValue);
	}
	
	public void setModeFlags(int flags) {
		modeFlags = flags;
		inverted = (modeFlags & 1) != 0;
		allowJumps = ((modeFlags & 2) != 0);
		// Bit 4 means centered. Before the first layout (lastWidth < 0), centering waits 200 ms;
		// updateFromTouch(null) then recomputes the value from position 0.5, giving 511 for
		// maximum 1023.
		if (lastWidth < 0 && (modeFlags & 4) !=0) {
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setCentered(true);
					updateFromTouch(null, -1);
				}
			}, 200);
 		} else {
 			setCentered((modeFlags & 4) != 0);
 		}
	}
	
	public void setOrientation(int orient) {
		this.vertical = orient > 0;
	}
	
	public void setOutsideMoveable(boolean outsideMoveable) {
		this.outsideMoveable = outsideMoveable;
	}
	
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
		// Setting the size to -1 forces onDraw to rebuild the layout and the renderer geometry.
		lastWidth = lastHeight = -1;
	}
	
	public void setSnapBack(int mode) {
		snapBackMode = mode;
	}
	
	public void setValue(int val) {
		try {
			// Outside updates are ignored while a finger holds the slider, so they don't fight the
			// drag.
			if (currentValue == val || touching) return;
			
			if (val < 0) {
				val = 0;
			} else if (val>maximum) { 
				val = maximum;
			} 
			currentValue = val;
			
			// For example, 256 of 1023 gives position ≈ 0.25, which becomes 0.75 when vertical.
			position =  currentValue/(float)maximum;
			if (vertical) position = 1-position;
	
			if (renderer != null) {
				updateThumbRect();
			}
			refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void initialize(AttributeSet attrs) {
		try {
			super.initialize(attrs);
	
			// Only the attributes "value", "midi_status" and "dyn_insets" are read. An unparsable
			// midi_status falls back to 7, and parse failures leave the defaults in place.
			for (int i=0; attrs != null && i<attrs.getAttributeCount(); i++){
				if (attrs.getAttributeName(i).equalsIgnoreCase("value")) {
					try {
						initialValue = Integer.valueOf(attrs.getAttributeValue(i));
					} catch (Exception e) {}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("midi_status")) {
					try {
						midiStatus = attrs.getAttributeIntValue(i, 7);
					} catch (Exception e) {}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("dyn_insets")) {
					try {
						dynamicInsets = attrs.getAttributeBooleanValue(i, false);
					} catch (Exception e) {}
				}
			}	
			
			// Orientation follows whichever preferred dimension is larger.
			vertical = getPreferredSize()[0] < getPreferredSize()[1];
			paint = new Paint();
			
			if (vertical) {
				shaderStart = new LinearGradient(0, -40, 0, 40, 0xFFBBBBBB, 0xFF999999, TileMode.CLAMP);
				shaderEnd = new LinearGradient(0, -40, 0, 40, 0xffDDDDDD, 0xffAAAAAA, TileMode.CLAMP);
				tag = new SizeMeasurer((int) (baseWidth * scaleX),(int) (baseHeight * unitScale));
			} else {
				shaderStart = new LinearGradient(0, 0, 40, 0, 0xff000000, colors[3], TileMode.CLAMP);
				shaderEnd = new LinearGradient(0, 0, 40, 0, colors[3], 0xff000000, TileMode.CLAMP);
				tag = new SizeMeasurer((int) (baseWidth * unitScale),(int) (baseHeight * scaleX));
			}

			fillPaint.setColor(0xFF000000);
			strokePaint.setARGB(255, 40, 40, 40);
			density = getContext().getResources().getDisplayMetrics().density;
	
			textPaint.setColor(0xFF333333);
			Typeface type = ObjectTunnel.loadTypeface(getContext(),Typeface.NORMAL);
			// If the loaded typeface can't be set, a monospace font is used.
			try {
				textPaint.setTypeface(type);
			} catch (Exception e) {
				textPaint.setTypeface(Typeface.MONOSPACE);
			}
			textPaint.setTextSize(11);
		} catch (Exception e) {}
	}
	
	public boolean accept(MotionEvent event, int pointerIdx) {
		
		// The screen offset is fetched lazily the first time; a negative x means it is not known
		// yet.
		if (screenOffset[0] < 0) {
			getLocationOnScreen(screenOffset);
		}
		
		if (!enabledFlag) return false;
		
		// An event with edge flags set is treated as a release, and listeners are told so.
		if (event.getEdgeFlags() != 0) {
			touching = false;
			for (SkinComponent l : changeListeners) {
				l.setPressed(touching, (!touching && pad != getValue())?1:0);
			}
		}
		
		// Events that neither press a pointer nor continue a touch are consumed without changing
		// the value. A pointer going up still clears the listeners' pressed state.
		if (!TouchUtils.isPointerDown(event, pointerIdx) && !touching) {
			if (TouchUtils.isPointerUp(event, pointerIdx)) {
				for (SkinComponent l : changeListeners) {
					l.setPressed(false, 0);
				}
			}
			return true;
		}

		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
			touching = action == MotionEvent.ACTION_DOWN;
			if (touching) {
				touchPoint.set((int)event.getX(), (int)event.getY());
				// A new press cancels any running snap-back and records the value at press time in
				// pad, so the release can report whether it changed.
				snapGeneration++;
				pad = getValue();
			}
			// On a centered release, pad is cleared, so the flag below is 1 unless the value is
			// -1.
			if (!touching && midiStatus == 224) pad = -1;
			
			for (SkinComponent l : changeListeners) {
				l.setPressed(touching, (!touching && pad != getValue())?1:0);
			}
			if (vertical) {
				// The hit test allows 15 dp of slop around the thumb. grabOffset is the finger's
				// distance from the thumb centre, negated for vertical tracks to match the sign
				// used in updateFromTouch, so the thumb doesn't jump on grab.
				hitThumb = (event.getY(pointerIdx) - screenOffset[1]) > thumbRect.top - touchSlop*density && (event.getY(pointerIdx) - screenOffset[1]) < (thumbRect.bottom + touchSlop*density);
				if (hitThumb) {
					grabOffset = (int)((event.getY(pointerIdx) - screenOffset[1]) - (thumbRect.top+((thumbRect.bottom-thumbRect.top)/2)));
					grabOffset *= -1;
				}
			} else {
				hitThumb = (event.getX(pointerIdx) - screenOffset[0]) > thumbRect.left - density*10 && (event.getX(pointerIdx) - screenOffset[0]) < (thumbRect.right + density*10);
				if (hitThumb) {
					grabOffset = (int) ((event.getX(pointerIdx) - screenOffset[0]) - (thumbRect.left+((thumbRect.right-thumbRect.left)/2)));
				}
			}
			// A centered release snaps back when jumps are allowed or the thumb was hit; either
			// way the event is consumed.
			if (!touching && midiStatus == 224) {
				if (allowJumps || hitThumb) {
					startSnapBack(); 
					return true;
				} else {
					return true;
				}
			}
			
			// A press on the thumb does not change the value; the moves that follow drag it.
			if (hitThumb) {
				
			} else { 
				// A press off the thumb jumps the thumb to the finger, or drops the touch when
				// jumps are off. Note that this uses pointer 0.
				grabOffset = 0;
				if (allowJumps) {
					updateFromTouch(event, 0);			
				} else {
					touching = false;
				}
			}
			return true;
		} else if((action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN
				|| (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP){
			touching = (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN;
			if (touching) {
				touchPoint.set((int)event.getX(), (int)event.getY());
				snapGeneration++;
			}
			if (!touching && midiStatus == 224) pad = -1;
			
			for (SkinComponent l : changeListeners) {
				l.setPressed(touching, (!touching && pad != getValue())?1:0);
			}
			if (vertical) {
				hitThumb = (event.getY(pointerIdx) - screenOffset[1]) > thumbRect.top - density*10 && (event.getY(pointerIdx) - screenOffset[1]) < (thumbRect.bottom + density*10);
				if (hitThumb) {
					grabOffset = (int)((event.getY(pointerIdx) - screenOffset[1]) - (thumbRect.top+((thumbRect.bottom-thumbRect.top)/2)));
					grabOffset *= -1;
				}
			} else {
				hitThumb = (event.getX(pointerIdx) - screenOffset[0]) > thumbRect.left - density*40 && (event.getX(pointerIdx) - screenOffset[0]) < (thumbRect.right + density*40);
				if (hitThumb) {
					grabOffset = (int) ((event.getX(pointerIdx) - screenOffset[0]) - (thumbRect.left+((thumbRect.right-thumbRect.left)/2)));
				}
			}
			if (!touching && midiStatus == 224) {
				if (allowJumps || hitThumb) {
					startSnapBack(); return true;
				} else {
					return false;
				}
			}
			 
			if (hitThumb) {
				
			} else { 
				grabOffset = 0;
				if (allowJumps) {
					updateFromTouch(event, pointerIdx);
				}
			}
			return true;
		} else if (touching){ 
			// When outside moves are disabled, leaving the view ends the drag without changing the
			// value.
			if (!outsideMoveable && !isTouchInside(event, pointerIdx)) {
				touching = false;
				for (SkinComponent l : changeListeners) {
					l.setPressed(touching, 0);
				}
				return true;
			}
			updateFromTouch(event, pointerIdx);
			return true;
		}
		// Anything else clears the touch and is not consumed.
		touching = false;
		return false;
	}

	// 16: position, 19: dynamic insets, 0: enabled state
	@Override
	public int getColor(int type) {
		if (type == 16) {
			// The position is returned as raw float bits, so callers need Float.intBitsToFloat to
			// read it. Unknown types give -1.
			return Float.floatToIntBits(position);
		} else if (type == 19) {
			return dynamicInsets?1:0;
		} else if (type == 0) {
			return enabledFlag?1:0;
		}
		return -1;
	}
	
	@Override
	public Object getValue2(int type) {
		return null;
	}
	
	public int getCharacter() {
		return 0;
	}

	@Override
	public int getDefaultModeFlags() {
		// 6 sets bits 2 and 4, meaning jumps are allowed and the slider is centered.
		return 6;
	}
}
