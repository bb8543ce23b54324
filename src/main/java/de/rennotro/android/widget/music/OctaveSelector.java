/*
 * Draws a strip with a cached image of a keyboard and one or more base note markers, and turns
 * taps, drags and swipes on it into base note and octave changes for the attached keyboards. Notes
 * are counted seven per octave. Each KeyNote turns its note into screen bounds from noteWidth and
 * keyArea, so any change to those must be followed by setNote on every marker. onDraw redoes its
 * layout whenever lastWidth or lastHeight is not positive and rebuilds the image when cacheBitmap
 * is null, so methods that change size or range clear them. Swipes and some octave jumps are
 * animated by RepeatHandler, which steps currentNote or secondaryNote every 10 ms and notifies
 * listeners until it passes targetNote.
 */
package de.rennotro.android.widget.music;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Toast;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

import java.util.Vector;

/**
 * Listeners receive both animated and final note changes, and each keyboard added through
 * addKeyboard or attachKeyboard is also registered as a listener.
 */
public class OctaveSelector extends MultitouchComponent implements MessageSink, Skinnable {
	/**
	 * base note marker for one attached keyboard
	 */
	private class KeyNote {
		/**
		 * offset is only ever reset to 0 by taps; interval is read only from the marker at index
		 * 1, as the octave gap between the two keyboards in dual mode.
		 */
		private int offset, index, note, interval;
		private Keyboard keyboard;
		/**
		 * bounds stays all zeros until setNote runs, and is then given in view coordinates.
		 */
		private Rect bounds;

		private KeyNote(int index, Keyboard keyboard, int note, int interval) {
			this.index = index;
			this.keyboard = keyboard;
			this.note = note;
			this.interval = interval;
			bounds = new Rect();
		}

		/**
		 * set a new base note
		 */
		private void setNote(int note) {
			this.note = note;
			// (int)noteWidth drops the fraction before multiplying, e.g. noteWidth 20.6 and note
			// 21 give left = 420 + keyArea.left; bounds go stale whenever noteWidth or keyArea
			// changes.
			bounds.left = note * (int)noteWidth+keyArea.left;
			bounds.top = borderTop;
			bounds.right = bounds.left+noteRectWidth;
			bounds.bottom = borderTop + keyHeight;
		}
	}


	/**
	 * callback interface for note and state changes
	 * keyCode carries the note multiplied by 10 plus a fine offset
	 */
	public interface NoteListener {
		public boolean onNoteChanged(int voiceId, int keyCode, int offset);
		public void onStateChanged(int mode);
	}

	/**
	 * message handler to generate repeat calls
	 */
	private class RepeatHandler extends Handler {

		/**
		 * interpolated repeat handler, called from message loop
		 */
		@Override
		public void handleMessage(Message msg) {
			// A negative step moves down. A step that would pass targetNote stops the animation;
			// when not inverted, a step past minOctave*7 or maxOctave*7 clamps currentNote to that
			// limit and stops. Inverted mode moves secondaryNote and leaves currentNote alone.
			if (msg.what < 0) {
				if (!inverted) {
					if (currentNote + msg.what < minOctave*7)  {
						targetNote = -1;
						currentNote = minOctave*7;
					}
					else if (currentNote + msg.what >= targetNote) currentNote += msg.what;
					else targetNote = -1;
				}
				else  {
					if (secondaryNote + msg.what >= targetNote) secondaryNote += msg.what;
					else targetNote = -1;
				}
			}
			else {
				if (!inverted) {
					if (currentNote + msg.what > (maxOctave)*7) {
						targetNote = -1;
						currentNote = maxOctave*7;
					}
					else if (currentNote + msg.what <= targetNote) currentNote += msg.what;
					else targetNote = -1;
				}
				else  {
					if (secondaryNote + msg.what <= targetNote) secondaryNote += msg.what;
					else targetNote = -1;
				}
			}
			// Example: currentNote 21, step 2 and targetNote 35 run 23, 25 up to 35; the next step
			// to 37 passes the target, so targetNote becomes -1 and the final call sends keyCode
			// 350 plus fineOffset.
			if (targetNote < 0) {
				for (NoteListener l : listeners) {
					l.onStateChanged(4);
					l.onNoteChanged(0, currentNote * 10 + fineOffset, currentNote);
				}
				scrolling = false;
				return;
			}
			// Intermediate notes are sent only when not inverted; the same step is reposted every
			// 10 ms, so the animation ends only through the stop branches above.
			if (!inverted) for (NoteListener l : listeners) l.onNoteChanged(4, currentNote * 10 + fineOffset, currentNote);
			invalidate();
			Message mN = Message.obtain();
			mN.what = msg.what;
			sendMessageDelayed(mN, 10);
		}
	}


	/**
	 * keyScale 75 is the full-width layout; smaller values (setNumWhiteKeys sets 42) show a
	 * scrollable window onto a wider image.
	 */
	private int octaveCount, minOctave, maxOctave = 10, displayMode, borderTop, borderBottom, marginLeft, marginRight;
	private float keyScale = 75;
	private boolean landscape;

	/**
	 * currentNote 21 is the first note of octave 3 at seven notes per octave; currentOctave -1
	 * means no octave has been chosen yet.
	 */
	private int currentNote = 21;
	private int currentOctave = -1;
	/**
	 * targetNote is non-negative while an animation runs and -1 once it ends; secondaryNote is the
	 * animated position in inverted mode.
	 */
	private int octaveWidth, keyHeight, noteRectWidth, noteDelta,targetNote, secondaryNote;
	/**
	 * scrollState2 is the window position in scroll mode: 0 shows the start of the image, 2 shifts
	 * it two octaves left, 4 aligns its right end with the right edge margin.
	 */
	private int edgeMargin, baseEdgeMargin, viewWidth, viewHeight, hitSlop = 0, arrowSize, arrowOffset, scrollState2, touchSlop;
	/**
	 * pointerMask keeps one bit per pointer index that went down in accept, so ups and moves from
	 * other pointers are refused.
	 */
	private int fineOffset = 0, dragOffset, targetIndex = 0, pointerMask = 0, specWidth = 0, specHeight = 0, screenOffsetX;
	private float noteWidth;

	private Vector<KeyNote> noteList = new Vector<KeyNote>();

	private Vector<NoteListener> listeners = new Vector<NoteListener>();
	private Keyboard keyboard;
	private RepeatHandler repeatHandler;
	/**
	 * motionRegistered blocks dragging after a tap already moved the marker; pendingTap marks a
	 * press that began away from the marker; demoRemaining lets a demo-mode drag pass the position
	 * limit until the marker is clamped at a range end.
	 */
	private boolean enabled2 = true, demoMode, demoRemaining = true, motionRegistered, pendingTap, scrolling, inverted, showGradient, dualMode, largeText;
	private Point touchPoint2 = new Point();
	private Rect keyArea = new Rect();
	private Path arrowPath;
    private Bitmap cacheBitmap;

   public OctaveSelector(Context context) {
		super(context);
		initDefaults();
	}

	public OctaveSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		// landscape is set here when the display is narrower than tall; initialize reads it to
		// pick the key height divisor.
		landscape = context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels;
		initialize(attrs);
	}

	public OctaveSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	@Override
	public Object getValue2(int index) {
		return null;
	}

    /**
     * leftmost and rightmost base note markers
     */
    private KeyNote getMinBaseNote() {
        // Only the first and last markers are compared and ties return the first; with an empty
        // noteList Vector.get throws.
        if (noteList.get(noteList.size()-1).bounds.left < noteList.get(0).bounds.left) return noteList.get(noteList.size()-1);
        return noteList.get(0);
    }

    private KeyNote getMaxBaseNote() {
        if (noteList.get(noteList.size()-1).bounds.left > noteList.get(0).bounds.left) return noteList.get(noteList.size()-1);
        return noteList.get(0);
    }


    /**
     * In dual mode touches act on the leftmost marker, which drags its partner along in accept;
     * otherwise on the marker at targetIndex.
     */
    private KeyNote getTouchTarget() {
        return dualMode ? getMinBaseNote() : noteList.get(targetIndex);
    }

    private void setNumWhiteKeys(int width) {
        // The zoomed layout (42) is chosen when the landscape flag is set or the width is under
        // 520 density-independent units, e.g. 1000 px at density 2 gives 500 and so 42.
        if (landscape || !landscape && width / density < 520) {
            keyScale = 42;
        } else {
            keyScale = 75;
        }
    }

	/**
	 * preferred dimensions for xml file and measurement purposes
	 *
	 * @return		preferred width, height
	 */
	protected float[] getPreferredSize() {
		// Also overwrites viewWidth; the height is whatever viewHeight holds, set from the screen
		// height in initialize or by the last measure.
		viewWidth = getContext().getResources().getDisplayMetrics().widthPixels - (marginLeft + marginRight);
		return new float[]{viewWidth, viewHeight};
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {	
		int measuredWidth = 0, measuredHeight = 0;
		int wMode = MeasureSpec.getMode(widthMeasureSpec), hMode = MeasureSpec.getMode(heightMeasureSpec);
		// Every branch clears lastWidth so the next onDraw redoes layout at the new size.
		switch (wMode) {
		case MeasureSpec.AT_MOST:
			if (specHeight != 0) {
				// AT_MOST keeps the preferred aspect against a height fixed by an earlier EXACTLY
				// pass, e.g. preferred 1080 by 200 with specHeight 100 gives 540, capped at the
				// offered width.
				float ratio = getPreferredSize()[0] / getPreferredSize()[1];
				measuredWidth = Math.min((int)((float)specHeight * ratio), MeasureSpec.getSize(widthMeasureSpec));
			}
			else measuredWidth = (int)Math.min(getPreferredSize()[0], MeasureSpec.getSize(widthMeasureSpec));
			lastWidth = -1;
			break;
		case MeasureSpec.EXACTLY:
			measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			specWidth = measuredWidth;
			lastWidth = -1;
			break;
		case MeasureSpec.UNSPECIFIED:
			measuredWidth = (int)getPreferredSize()[0];
			lastWidth = -1;
		}

		switch (hMode) {
		case MeasureSpec.AT_MOST:
			if (specWidth != 0) {
				float ratio = getPreferredSize()[1] / getPreferredSize()[0];
				measuredHeight = Math.min((int)((float)specWidth * ratio), MeasureSpec.getSize(heightMeasureSpec));
			}
			else measuredHeight = (int)Math.min(getPreferredSize()[1], MeasureSpec.getSize(heightMeasureSpec));
			lastHeight = -1;
			break;
		case MeasureSpec.EXACTLY:
			measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			specHeight = measuredHeight;
			lastHeight = -1;
			break;
		case MeasureSpec.UNSPECIFIED:
			measuredHeight = (int)getPreferredSize()[1];
			lastHeight = -1;
		}
		// With no size from either spec the parent's default measurement is used, and viewWidth
		// and viewHeight stay as they were.
		if (measuredWidth == 0 && measuredHeight == 0) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else {
			setMeasuredDimension(measuredWidth, measuredHeight);
			viewWidth = measuredWidth;
			viewHeight = measuredHeight;
			lastHeight = -1;
			lastWidth = -1;
		}
	}

	
	/**
	 * @param octaveCount - number of octaves to display
	 */
	public void setNumOctaves(int octaveCount) {
		// Clearing the cached sizes makes onDraw recompute keyHeight, margins and noteRectWidth
		// for the new count.
		this.octaveCount = octaveCount;
        lastWidth = -1;
        lastHeight = -1;
		invalidate();
	}
	
	/**
	 * deactivate or activate a single key in this component
	 * 
	 * @param keyCode - key to modify
	 * @param active - new state of key
	 */
	public void setKeyActive(int keyCode, boolean active) {
		// Active keys become KEY_OFF and inactive ones KEY_INACTIVE on the drawing keyboard; any
		// exception from the lookup or state change is swallowed, and then no redraw is requested.
		try {
			keyboard.findKeyByNote(keyCode).setState(active ? Keyboard.Key.KEY_OFF : Keyboard.Key.KEY_INACTIVE);
			invalidate();
		} catch (Exception ex) {}
	}
	

	/**
	 * selects the active target note
	 * 
	 * @param targetIndex - target note index
	 */
	public void setTarget(int targetIndex) {
		// An index past the end falls back to marker 0.
		this.targetIndex = targetIndex >= noteList.size() ? 0 : targetIndex;
		// Only in scroll mode with a built image: the window follows the target's octave, e.g.
		// note 42 is octave 6 and selects state 2; octaves up to 5 give state 0, and 8 or above
		// give state 4.
		if (keyScale < 75 && cacheBitmap != null) {
			try {
				int noteValue = noteList.get(this.targetIndex).note;
				int octave = noteValue / 7;
				if (octave <= 5) {
					scrollState2 = 0;
					keyArea.left = 0;
					keyArea.right = keyArea.left + cacheBitmap.getWidth();
				} else if (octave <= 7) {
					scrollState2 = 2;
					keyArea.left = octaveWidth * -2 + edgeMargin;
					keyArea.right = keyArea.left + cacheBitmap.getWidth();
				} else {
					scrollState2 = 4;
					keyArea.right = lastWidth - edgeMargin;
					keyArea.left = keyArea.right - cacheBitmap.getWidth();
				}
				// Marker bounds depend on keyArea, so they are recomputed after the window moves.
				for (KeyNote k : noteList) k.setNote(k.note);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// postInvalidate lets this be called from a thread other than the UI thread.
		this.postInvalidate();
	}

	private int computeKeyWidth(int screenWidth) {
		// Example: a 1080 px width with the landscape flag clear gives 1080 / 55 = 19 px; the
		// result becomes the edge margin and, in scroll mode, the hit slop.
		return (int)((float)screenWidth / (landscape ? 40 : (screenWidth <= 540 ? 53 : 55)));
	}

	/**
	 * takes the octave from the leftmost base note and forces a full redraw
	 */
	public void isInGroup() {
		// Any exception, such as from an empty noteList, is swallowed and leaves the later fields
		// unchanged.
		try {
			currentOctave = getMinBaseNote().note / 7;
			screenOffset[0] = -1;
			if (noteList.size() == 1) this.targetIndex = 0;
			// Clearing lastWidth and the image makes the next onDraw rebuild layout and bitmap
			// from scratch.
			lastWidth = -1;
			cacheBitmap = null;
		} catch (Exception e) {}
	}

	public int getNoteValue(int index) {
		// Returns -1 for any index outside the marker list.
		if (index < 0 || index > noteList.size()-1) return -1;
		return noteList.get(index).note;
	}

	private void scrollOctave(boolean forward) {
		// Does nothing in the full-width layout; otherwise cacheBitmap must already exist.
		if (keyScale >= 75) return;
		// forward steps the window toward state 0 (lower notes), backward toward state 4; at
		// either end the state is kept, but bounds are still recomputed and a redraw requested.
		if (forward) {
			switch (scrollState2) {
			case 2:
				keyArea.left = edgeMargin;
				keyArea.right = keyArea.left + cacheBitmap.getWidth();
				scrollState2 = 0;
				break;
			case 4:
				keyArea.left = octaveWidth * -2 + edgeMargin;
				keyArea.right = keyArea.left + cacheBitmap.getWidth();
				scrollState2 = 2;
			}
		} else {
			switch (scrollState2) {
			case 0:
				keyArea.left = octaveWidth * -2 + edgeMargin;
				keyArea.right = keyArea.left + cacheBitmap.getWidth();
				scrollState2 = 2;
				break;
			case 2:
				keyArea.right = lastWidth - edgeMargin;
				keyArea.left = keyArea.right - cacheBitmap.getWidth();
				scrollState2 = 4;
			}
		}
		for (KeyNote k : noteList) k.setNote(k.note);
		invalidate();
	}
	

	/**
	 * @param octave - new base octave number for the keyboard
	 * @param octaves - number of octaves to display
	 * @param SA_MIN - lowest selectable octave
	 * @param SA_MAX - highest selectable octave
	 */
	public void setKeyRange(int octave, int octaves, int SA_MIN, int SA_MAX)  {
		// Only stores the values: markers, keyboards and the cached layout are not updated and no
		// redraw is requested; currentNote becomes the first note of the octave, e.g. octave 4
		// gives 28.
		this.octaveCount = octaves;
		currentOctave = octave;
		currentNote = currentOctave * 7;
		minOctave = SA_MIN;
		maxOctave = SA_MAX;
	}


	/**
	 * adds a new keyboard to this component
	 * 
	 * @param keyboard - the keyboard that is to be controlled from this component, null removes all keyboards and listeners
	 * @param note - initial base note
	 * @param interval - interval to the other keyboard
	 */
	public void addKeyboard(Keyboard keyboard, int note, int interval) {
		if (keyboard == null) {
			noteList.removeAllElements();
			listeners.removeAllElements();
			return;
		}
		// A negative note defaults to 14, the start of octave 2; the marker's index is its
		// position in noteList, which accept compares with targetIndex.
		if (note < 0) note = 14;
		int index = noteList.size();
		noteList.add(new KeyNote(index, keyboard, note < 0 ? 21 : note, interval));
		// The keyboard is told its start at once, as keyCode note*10 with no fine offset, before
		// being registered as a listener.
		keyboard.onNoteChanged(4, note * 10, note);
		addListener(keyboard);
	}


	/**
	 * detaches a keyboard; its base note marker is kept for the keyboard that replaces it
	 */
	public void removeKeyboard(Keyboard keyboard) {
		// The marker stays in noteList without a keyboard, and accept and changeOctave call
		// methods on markers' keyboards, so attachKeyboard should fill the slot before touch input
		// reaches it.
		for (KeyNote k : noteList) if (k.keyboard == keyboard) k.keyboard = null;
		removeListener(keyboard);
	}

	/**
	 * puts a keyboard on the marker a removed keyboard left, at that marker's note
	 */
	public void attachKeyboard(Keyboard keyboard) {
		// Only the first empty marker is filled; with no empty marker the keyboard is neither
		// notified nor registered.
		for (KeyNote k : noteList) if (k.keyboard == null) {
			k.keyboard = keyboard;
			keyboard.onNoteChanged(4, k.note * 10, k.note);
			addListener(keyboard);
			return;
		}
	}


	/**
	 * main paint routine
	 */
	@Override
	protected void onDraw(Canvas canvas)   {
        // Any exception, e.g. from an empty noteList, silently ends the frame at that point.
        try {
			resetSizeIfChanged(0, 0);
			canvas.save();
			// A non-positive cached size triggers a layout pass from the clip bounds; clearing
			// noteWidth and cacheBitmap forces the two blocks below to run as well.
			if (lastWidth <= 0 || lastHeight <= 0) {
				canvas.getClipBounds(clipBounds);
				lastWidth = clipBounds.right - clipBounds.left;
				lastHeight = clipBounds.bottom - clipBounds.top;
				arrowPath = new Path();
				arrowPath.setFillType(Path.FillType.EVEN_ODD);
				noteWidth = -1;
                cacheBitmap = null;
				keyHeight = lastHeight - (borderTop + borderBottom);
				DisplayMetrics dMetrics = getContext().getResources().getDisplayMetrics();
				// Here landscape is set when the display is taller than wide.
				landscape = dMetrics.heightPixels > dMetrics.widthPixels;
				setNumWhiteKeys(lastWidth);
				baseEdgeMargin = computeKeyWidth(lastWidth);
				edgeMargin = baseEdgeMargin;
				if (keyScale < 75) hitSlop = baseEdgeMargin;
			}
            // The image is rebuilt when missing, when its height differs, or in full-width mode
            // when its width is off by more than both edge margins.
            if (cacheBitmap == null || keyScale == 75 && Math.abs(lastWidth - cacheBitmap.getWidth()) > edgeMargin * 2 || cacheBitmap.getHeight() != lastHeight)  {
                // In scroll mode the image is wider than the view by 75/keyScale, e.g. width 1080
                // and edge margin 20 give (1040 / 42) * 75 = 1857 px.
                int bW = keyScale < 75 ? (int)((float)(lastWidth - edgeMargin * 2) / keyScale * 75) : (lastWidth - edgeMargin * 2);
                cacheBitmap = Bitmap.createBitmap(bW, lastHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(cacheBitmap);
                c.clipRect(0, borderTop, bW, lastHeight - borderBottom);
	        	// The image always comes from the keyboard created in initialize, not from the
	        	// attached keyboards.
	        	keyboard.resetCoordinates();
	            keyboard.drawKeyboard(c);
                // With a single marker and a centre offset, the image is cropped by twice the
                // offset and the margin grown by it, so the keys sit centred.
                if (noteList.size() == 1 && keyboard.getCenterOffset(0) > 0) {
                    edgeMargin = baseEdgeMargin + keyboard.getCenterOffset(0);
                    cacheBitmap = Bitmap.createBitmap(cacheBitmap, 0, 0, bW - keyboard.getCenterOffset(0) * 2, lastHeight);
                }
                keyArea.set(edgeMargin, 0, cacheBitmap.getWidth() + edgeMargin, lastHeight);
                if (keyScale < 75) {
                    arrowSize = (int)Math.min(10 * density, edgeMargin * 0.8f);
                    arrowOffset = (edgeMargin - arrowSize) / 2;
                    try {currentNote = noteList.get(targetIndex).note;} catch (Exception e) {}
                    // When the current note lies past the first 42 notes the window starts
                    // right-aligned and scrollState2 is taken from baseNote.
                    if (currentNote >= keyScale) {
                        keyArea.right = lastWidth - edgeMargin;
                        keyArea.left = keyArea.right - cacheBitmap.getWidth();
                        baseNote = 75 - (keyArea.right - edgeMargin) / keyboard.getNoteWidth();
                        scrollState2 = baseNote / 7;
                    }
                }
            }

			//key content
			if (noteWidth <= 0) {
				noteWidth = keyboard.getNoteWidth_float();
                octaveWidth = (int)(7 * noteWidth);
                noteRectWidth = (int)(7 * noteWidth * octaveCount + (density < 1 ? 0 : noteWidth));
				for (KeyNote k : noteList) k.setNote(k.note);
				// The image rebuild put keyArea back at the left-aligned position, so states 2 and
				// 4 are applied again here.
				if (keyScale < 75) {
					if (scrollState2 == 2) {
						keyArea.left = octaveWidth * -2 + edgeMargin;
						keyArea.right = keyArea.left + cacheBitmap.getWidth();
					}
					else if (scrollState2 == 4) {
						keyArea.right = lastWidth - edgeMargin;
						keyArea.left = keyArea.right - cacheBitmap.getWidth();
					}
				}
			}
			if (cacheBitmap != null) {
				// The image is scaled into keyArea, which in scroll mode may reach past the view.
				canvas.drawBitmap(cacheBitmap, null, keyArea, null);
				keyboard.drawStandingKeys(canvas, keyArea.left);
			}

			//disabled areas
			fillPaint.setShader(null);
			fillPaint.setColor(colors[1] & 0x88ffffff);
			strokePaint.setColor(colors[0]);

            // The strip outside the markers is dimmed with colors[1] at alpha 0x88: left of the
            // leftmost marker, between two markers when they do not overlap, and right of the
            // rightmost up to screenWidth.
            fillPaint.setColor(colors[1] & 0x88ffffff);
            canvas.drawRect(0, borderTop, getMinBaseNote().bounds.left, borderTop + keyHeight, fillPaint);
            if (noteList.size() > 1 && getMaxBaseNote().bounds.left > getMinBaseNote().bounds.right)
                canvas.drawRect(getMinBaseNote().bounds.right, borderTop, getMaxBaseNote().bounds.left, borderTop + keyHeight, fillPaint);
            canvas.drawRect(getMaxBaseNote().bounds.right, borderTop, screenWidth, borderTop + keyHeight, fillPaint);

            for (int i = 0; i < noteList.size(); i++)
                drawNoteBars(canvas, noteList.get(i).bounds, i);

            fillPaint.setShader(null);
            fillPaint.setColor(colors[8]);
            // Both edge margins are covered with colors[8], hiding the image where it runs under
            // them.
            canvas.drawRect(0, borderTop, edgeMargin, borderTop+keyHeight, fillPaint);
            canvas.drawRect(screenWidth - edgeMargin, borderTop, screenWidth, borderTop+keyHeight, fillPaint);

            // Scroll arrows are drawn only in scroll mode with minOctave 0: the left one while the
            // window can still move toward state 0, the right one while it can move toward state
            // 4. Both go into one path that is drawn once and reset for reuse by drawNoteBars.
            if (keyScale < 75 && minOctave == 0) {
                fillPaint.setColor(colors[6]);
                if (scrollState2 > 0) {
                    arrowPath.moveTo(arrowOffset, lastHeight / 2);
                    arrowPath.lineTo(arrowOffset + arrowSize * 0.6f, (lastHeight / 2) - arrowSize / 2);
                    arrowPath.lineTo(arrowOffset + arrowSize * 0.6f, (lastHeight / 2) + arrowSize / 2);
                    arrowPath.close();
                }
                if (scrollState2 < 4) {
                    arrowPath.moveTo(lastWidth - arrowOffset, lastHeight / 2);
                    arrowPath.lineTo(lastWidth - (arrowOffset + arrowSize * 0.6f), (lastHeight / 2) - arrowSize / 2);
                    arrowPath.lineTo(lastWidth - (arrowOffset + arrowSize * 0.6f), (lastHeight / 2) + arrowSize / 2);
                    arrowPath.close();
                }
                arrowPath.close();
                canvas.drawPath(arrowPath, fillPaint);
                arrowPath.reset();
            }

            // Border gradients use fixed colours per display mode and are drawn only when
            // showGradient is set; the side gradient appears only on a wide screen when the view
            // is narrower than it.
            if (borderTop > 0 && showGradient) {
                if (displayMode == 1) {
                    fillPaint.setShader(new LinearGradient(0, 0, 0, borderTop + density * 2, 0x8858585c, 0xff18181c, Shader.TileMode.CLAMP));
                } else {
                    fillPaint.setShader(new LinearGradient(0, 0, 0, borderTop + density, 0x441b1b1b, 0x44000000, Shader.TileMode.CLAMP));
                }
                canvas.drawRect(0, 0, viewWidth, borderTop, fillPaint);
            }
            if (borderBottom > 0 && showGradient) {
                if (displayMode == 1) {
                    fillPaint.setShader(new LinearGradient(0, viewHeight - borderBottom, 0, viewHeight + density, 0xff38383c, 0xff08080c, Shader.TileMode.CLAMP));
                } else {
                    fillPaint.setShader(new LinearGradient(0, viewHeight - borderBottom, 0, viewHeight + density, 0xff2b2b2b, 0x00000000, Shader.TileMode.CLAMP));
                }
                canvas.drawRect(0, viewHeight - borderBottom, viewWidth, viewHeight, fillPaint);
                if (screenWidth > screenHeight && viewWidth < screenWidth) {
                    if (displayMode == 1) {
                        fillPaint.setShader(new LinearGradient(0, 0, borderTop / 2 + density, 0, 0xff38383c, 0xff08080c, Shader.TileMode.CLAMP));
                    } else {
                        fillPaint.setShader(new LinearGradient(0, 0,  borderTop / 2 + density, 0, 0xff1b1b1b, 0x99000000, Shader.TileMode.CLAMP));
                    }
                    canvas.drawRect(0, density * 2, borderTop / 2, lastHeight - borderBottom, fillPaint);
                }
            }
            canvas.restore();
        } catch (Exception e) {}
	}
	
	


	private void drawNoteBars(Canvas canvas, Rect bounds, int index) {
		fillPaint.setShader(null);
		fillPaint.setColor(colors[0]);
		// Solid handles 4 px wide, or 7 px when density is at least 1, sit just outside each
		// marker edge; the right one is skipped when the marker runs past lastWidth.
		int lM = bounds.left - (density < 1 ? 4 : 7), rM = bounds.right + (density < 1 ? 4 : 7);
		canvas.drawRect(lM, borderTop, 	bounds.left, borderTop + keyHeight, fillPaint);
		if (bounds.right <= lastWidth ) canvas.drawRect(bounds.right, borderTop, 	rM, borderTop + keyHeight, fillPaint);

		// Four faded lines per side, each one pixel further out and two pixels shorter at both
		// ends, use colors[4] when inverted or colors[9]; with several markers any non-target
		// marker is grey.
		int c = colors[inverted ? 4 : 9];

		if (noteList.size() > 1 && index != targetIndex) c = 0xff444444;
		strokePaint.setColor(DeviceUtils.withAlpha(c, 0.6f));
		canvas.drawLine(bounds.left - 1, borderTop + 3, 	bounds.left - 1, borderTop + keyHeight-3, strokePaint);
		canvas.drawLine(bounds.left - 2, borderTop + 5, 	bounds.left - 2, borderTop + keyHeight-5, strokePaint);
		canvas.drawLine(bounds.left - 3, borderTop + 7, 	bounds.left - 3, borderTop + keyHeight-7, strokePaint);
		canvas.drawLine(bounds.left - 4, borderTop + 9, 	bounds.left - 4, borderTop + keyHeight-9, strokePaint);
		canvas.drawLine(bounds.right + 1, borderTop + 3, 	bounds.right + 1, borderTop + keyHeight-3, strokePaint);
		canvas.drawLine(bounds.right + 2, borderTop + 5, 	bounds.right + 2, borderTop + keyHeight-5, strokePaint);
		canvas.drawLine(bounds.right + 3, borderTop + 7, 	bounds.right + 3, borderTop + keyHeight-7, strokePaint);
		canvas.drawLine(bounds.right + 4, borderTop + 9, 	bounds.right + 4, borderTop + keyHeight-9, strokePaint);

		// With several markers each gets a triangle whose tip is at 32% of the height for marker 0
		// and 68% for the others, with its base at mid-height, so marker 0 points up and the rest
		// down; largeText widens it.
		if (noteList.size() > 1 && index >= 0) {
			int center = bounds.left + (bounds.right - bounds.left)/2;
			arrowPath.moveTo(center, lastHeight * (index == 0 ? 0.32f : 0.68f));
			arrowPath.lineTo(center - (largeText ? 11 : 7) * density, lastHeight * 0.5f);
			arrowPath.lineTo(center + (largeText ? 11 : 7) * density, lastHeight * 0.5f);
			arrowPath.close();

			textPaint.setColor(index == targetIndex ? 0xffaaaaaa : 0xff777777);
			canvas.drawPath(arrowPath, textPaint);
			arrowPath.reset();
		}
	}

	
	@Override
	public void initialize(AttributeSet attrs) {
		try{
			super.initialize(attrs);
			// Each attribute is parsed on its own, so a bad value skips only that attribute;
			// borders are scaled by density, margins are kept as given.
			for (int i= 0; i < attrs.getAttributeCount(); i++) {
				try {
					if (attrs.getAttributeName(i).equalsIgnoreCase("borderTop")) {
						borderTop = Integer.valueOf(attrs.getAttributeValue(i));
						borderTop = (int)(borderTop * density);
					}
					else if (attrs.getAttributeName(i).equalsIgnoreCase("borderBottom")) {
						borderBottom = DeviceUtils.parseIntFlexible(attrs.getAttributeValue(i));
						borderBottom = (int)(borderBottom * density);
					}
					else if (attrs.getAttributeName(i).equalsIgnoreCase("layout_marginLeft")) {
						marginLeft = DeviceUtils.parseIntFlexible(attrs.getAttributeValue(i));
					}
					else if (attrs.getAttributeName(i).equalsIgnoreCase("layout_marginRight")) {
						marginRight = DeviceUtils.parseIntFlexible(attrs.getAttributeValue(i));
					}
				} catch (Exception e) {}
			}

			clipBounds = new Rect();

			// Key height is a ninth of the screen height when the landscape flag is set, else a
			// seventh, less the borders, e.g. 1920 px with 10 px borders gives 274 - 20 = 254 and
			// a view height of 274.
			keyHeight = (int)(screenHeight / (landscape ? 9f : 7f)) - (borderTop + borderBottom);
			viewHeight = keyHeight + borderTop + borderBottom;
			
			keyboard = new Keyboard(getContext());

			// One extra octave is shown on high-density screens wider than 1000 px (or 950 px with
			// soft keys), or on low-density screens at least 800 px wide.
			if ((density >= 1.5f && (screenWidth > 1000 || screenWidth > 950 && DeviceUtils.hasSoftKeys())) || (density <= 1f && screenWidth >= 800)) octaveCount++;
			
			touchSlop = 15;
			fillPaint = new Paint();

			strokePaint = new Paint();
			strokePaint.setStrokeWidth(2f);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(DeviceUtils.scaleColor(colors[3], 0.65f));

			textPaint = new Paint();
			textPaint.setTextSize(DeviceUtils.toScaledPixels(32, getContext(), landscape));
			textPaint.setColor(0x55aaaaaa);
			screenOffset[0] = -1;
			initialized = true;
            // The cast needs an Activity context; if it fails, the outer catch skips the two
            // assignments below, leaving largeText and demoMode false.
            double sDiagonal = DeviceUtils.getScreenDiagonalInches((Activity)getContext());
			largeText = (sDiagonal >= 6.75 && density < 2.5f) || sDiagonal >= 8;
            // demoMode is on for any package whose name does not contain tdaw.
            demoMode = getContext().getPackageName().indexOf("tdaw") < 0;
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Only a release that moved at least touchSlop (15 px) horizontally counts, and faster swipes
	 * give bigger steps: over 500 ms none, over 200 ms one, over 100 ms two, else three, negative
	 * when the finger moved left. Example: from x 300 to 200 in 150 ms gives -2.
	 */
	private int computeSwipeStep(MotionEvent ev, int index) {
		if (TouchUtils.isPointerUp(ev, index) && (Math.abs(touchPoint.x - (int)(ev.getX(index) - screenOffsetX)) >= touchSlop)) {
			long time = System.currentTimeMillis() - createdTime;
			if (time > 500) return 0;
			if (time > 200) return touchPoint.x > (int)(ev.getX(index) - screenOffsetX) ? -1 : 1;
			if (time > 100) return touchPoint.x > (int)(ev.getX(index) - screenOffsetX) ? -2 : 2;
			return touchPoint.x > (int)(ev.getX(index) - screenOffsetX) ? -3 : 3;
		}
		return 0;
	}

	private boolean changeOctave(int octave, boolean reDraw, int mode) {
		// The top octave is excluded when maxOctave is 9 or more, e.g. maxOctave 10 allows up to
		// 9.
		if (octave < minOctave || octave > (maxOctave - (maxOctave >= 9 ? 1 : 0))) return false;
		// No change when already at that octave with the target marker on its first note.
		if (currentOctave == octave && noteList.get(targetIndex).note == octave * 7) return false;
		// On screens wider than 1000 px in inverted mode a one-octave move is animated:
		// RepeatHandler steps secondaryNote one note at a time toward the new octave start.
		if (screenWidth > 1000 && inverted && !scrolling && Math.abs(currentOctave - octave) == 1) {
			scrolling = true;
			targetNote = octave * 7;
			secondaryNote = currentOctave * 7;
			Message mR = Message.obtain();
			mR.what = (octave > currentOctave ? 1 : -1);
			if (repeatHandler == null) repeatHandler = new RepeatHandler();
			repeatHandler.sendMessage(mR);
		}
		currentOctave = octave;
		// In dual mode the upper keyboard is set |interval| octaves above the lower, using marker
		// 1's interval for both.
		if (noteList.size() == 1 || !dualMode) noteList.get(targetIndex).keyboard.setOctave(currentOctave, inverted, mode);
		else {
			getMinBaseNote().keyboard.setOctave(currentOctave, inverted, mode);
			getMaxBaseNote().keyboard.setOctave(currentOctave + Math.abs(noteList.get(1).interval), inverted, mode);
		}
		return true;
	}


	/**
	 * register a listener - multiple listeners are possible
	 * 
	 * @param l - the listener
	 */
	public void addListener(NoteListener l) {
		// Duplicates are ignored, so a keyboard passed to addKeyboard again is not registered
		// twice.
		if (!listeners.contains(l)) listeners.add(l);
	}
	
	/**
	 * unregister a listener
	 * 
	 * @param l - the listener to remove
	 */
	public void removeListener(NoteListener l) {
		if (listeners.contains(l)) listeners.remove(l);
	}

	/**
	 * set the display mode and whether the border gradients are drawn
	 * 
	 * @param i - display mode identifier
	 */
	public void setDisplayMode(int i, boolean gradient, int overscan) {
		displayMode = i;
		this.showGradient = gradient;
	}

	@Override
	public void onEvent(int voiceId, int eventType, int keyCode, int offset) {
	}

	/**
	 * touch input is enabled only when active is -1
	 */
	@Override
	public void onChannelMessage(int virtualNote, int channelNumber, int active) {
		// Nothing else in this class sets enabled2 back to true.
		enabled2 = active == -1; 
		invalidate();
	}


	/**
	 * disables touch input
	 */
	@Override
	public void onNoteMessage(int virtualNote, int channelNumber, int note, int velocity) {
		enabled2 = false;
	}


	@Override
	public int getColor(int index) {
		return 0;
	}


	@Override
	public void setRenderer(ComponentRenderer renderer) {
	}


	@Override
	public boolean accept(MotionEvent e, int index) {
		// bounds is taken before any change in this event, so the hit tests below use the marker's
		// position at the event's start.
		Rect bounds = getTouchTarget().bounds;
		if (TouchUtils.isPointerDown(e, index)) {
			// screenOffsetX is subtracted from every event x for the rest of the gesture.
			getLocationOnScreen(screenOffset);
			screenOffsetX = screenOffset[0];
			pointerMask |= (1<<index);
			touchPoint.x = (int)e.getX(index) - screenOffsetX;
			createdTime = System.currentTimeMillis();
			// Edge zones two margins wide exist only in scroll mode with minOctave 0 and maxOctave
			// above 6; a press on the left edge scrolls toward lower notes.
			if (keyScale < 75 && minOctave == 0 && maxOctave > 6) {
				// touches on the outer edges scroll the visible octaves
				if (touchPoint.x < edgeMargin * 2 || touchPoint.x > viewWidth - edgeMargin * 2) {
					scrollOctave(touchPoint.x < edgeMargin * 2);
					return true;
				}
			}
			else if (touchPoint.x < keyArea.left || touchPoint.x > keyArea.right) return true;
			if (enabled2) {
				getTouchTarget().keyboard.onStateChanged(1);
				// A press on the marker, widened by hitSlop in scroll mode, starts a drag;
				// dragOffset keeps the marker's left edge at the same distance from the finger.
				if (touchPoint.x >= bounds.left - hitSlop && touchPoint.x <= bounds.right + hitSlop) {
					dragOffset = bounds.left - touchPoint.x;
					pendingTap = false;
					motionRegistered = false;
					lastTime = System.currentTimeMillis();
					getTouchTarget().keyboard.updatePressState(true, 0);
					invalidate();
				} else {
					pendingTap = true;
					// A press elsewhere jumps to the octave under the finger, e.g. keyArea.left
					// -100, x 500 and noteWidth 25 give round(600/25) = 24 and octave 3;
					// motionRegistered then stops moves from dragging the marker.
					int oct = Math.round((-keyArea.left + touchPoint.x) / noteWidth) / 7;
					if (changeOctave(oct, true, 1)) {
						if (noteList.size() == 1) {
							noteList.get(0).setNote(currentOctave * 7);
							noteList.get(0).offset = 0;
						}
						else if (!dualMode) noteList.get(targetIndex).setNote(currentOctave * 7);
						else {
							getMinBaseNote().setNote(currentOctave * 7);
							getMaxBaseNote().setNote(currentOctave * 7 + Math.abs(noteList.get(1).interval) * 7);
						}
						motionRegistered = true;
						invalidate();
					}
					// fineOffset is cleared for any press away from the marker, even when the
					// octave did not change.
					dragOffset = fineOffset = 0;
				}
			}
			return true; 
		}
		if (TouchUtils.isPointerUp(e, index)) {
			if (!enabled2) return true;
			// Releases of pointers not marked as down here are not consumed.
			if ((pointerMask & (1<<index)) == 0) return false;
			pointerMask &= ~(1<<index);
			dragOffset = 0;
			touchPoint2.x = (int)e.getX(index) - screenOffsetX;
			if (touchPoint2.x < keyArea.left  || touchPoint2.x > keyArea.right) return true;
			// The edge tests apply only when the edge-scroll zones exist.
			if (keyScale < 75 && minOctave == 0 && maxOctave > 6 && (touchPoint2.x < edgeMargin * 2 || touchPoint2.x > viewWidth - edgeMargin * 2)) {
				// A release in an edge zone only ends the press: keyboards get state 2 and a tap's
				// press is released.
				for (KeyNote k : noteList) {
					if (dualMode || k.index == targetIndex) {
						k.keyboard.onStateChanged(2);
						if (pendingTap) k.keyboard.updatePressState(false, 1);
					}
				}
				return true;
			}
			// On wide screens a release under 30 px from a press in the right half of the marker
			// jumps to the octave at the release point.
			if (screenWidth > 1000 && touchPoint.x > bounds.left + (bounds.right - bounds.left)/2 && touchPoint.x < bounds.right && Math.abs(touchPoint.x - touchPoint2.x) < 30) {
				int oct = Math.round((-keyArea.left + (touchPoint2.x + dragOffset)) / noteWidth) / 7;
				if (changeOctave(oct, true, 1)) {
					if (noteList.size() == 1) {
						noteList.get(0).setNote(currentOctave * 7);
						noteList.get(0).offset = 0;
					}
					else if (!dualMode) noteList.get(targetIndex).setNote(currentOctave * 7);
					else {
						getMinBaseNote().setNote(currentOctave * 7);
						getMaxBaseNote().setNote(currentOctave * 7 + Math.abs(noteList.get(1).interval) * 7);
					}
					motionRegistered = true;
					invalidate();
				}
				pendingTap = false;
				return true;
			}
			// A tiny move that started on the marker does nothing.
			if (Math.abs(touchPoint2.x - touchPoint.x) < 5 * density && touchPoint.x >= bounds.left && touchPoint.x <= bounds.right) return true;
			int noteChange = computeSwipeStep(e, index);
			if (noteChange != 0) {
				// Swipe steps become whole-octave targets, e.g. currentNote 21 and step 2 give
				// targetNote 35.
				noteDelta = 7 * noteChange;
				targetNote = currentNote + noteDelta;
				// Inverted mode rounds up to the next multiple of 7 (23 gives 28, 28 gives 35) or
				// down to the multiple at or below (23 gives 21).
				if (inverted) {
					if (noteChange > 0) targetNote += 7 - (targetNote % 7);
					else targetNote -= (targetNote % 7);
				}
				scrolling = true;
				Message mR = Message.obtain();
				mR.what = noteChange;
				if (repeatHandler == null) repeatHandler = new RepeatHandler();
				repeatHandler.sendMessage(mR);
			}
			else {
				// Otherwise the gesture ends: a tap only releases the press; a drag sends state 8
				// and, for a type 2 keyboard, snaps the target marker to the nearest octave start,
				// e.g. note 24 becomes 21 and 25 becomes 28.
				for (KeyNote k : noteList) {
                    if (dualMode || k.index == targetIndex) {
                        k.keyboard.onStateChanged(2);
                        if (pendingTap) k.keyboard.updatePressState(false, 1);
                        else {
                            k.keyboard.onStateChanged(8);
                            if (k.keyboard.getType() == 2) {
                                int note = noteList.get(targetIndex).note;
                                if (note % 7 != 0) {
                                    note = Math.round((float)note / 7f) * 7;
                                    noteList.get(targetIndex).setNote(note);
                                    invalidate();
                                }
                            }
                        }
                    }
				}
			}
			pendingTap = false;
			
		}
		else if (TouchUtils.isMove(e, index)) {
			if ((pointerMask & (1 << index)) == 0) return false;
			// Moves are ignored while disabled, after a tap already moved the marker, or within 5
			// px of the press.
			if (!enabled2 || motionRegistered || Math.abs(touchPoint.x - (e.getX(index) - screenOffsetX)) < 5) return true;
			if (e.getX(index) - screenOffsetX + dragOffset < 0) return true;
			// fPos is the fractional note under the marker's left edge, counted from the image
			// start; pos rounds it.
			float fPos = (-keyArea.left + (e.getX(index) - screenOffsetX + dragOffset)) / noteWidth;
			int pos = Math.round(fPos);
			// In full-width mode the marker may not start where its span would pass note 75, e.g.
			// two octaves allow pos up to 60.
			if (keyScale == 75 && pos > keyScale - (octaveCount * 7 + 1)) return true;
			// In scroll mode the limit follows the window: state 4 allows 67 for one octave and 60
			// otherwise; states 0 and 2 allow scrollState2*7 + 42 - (octaveCount*7 + 1), e.g.
			// state 2 with one octave gives 48. Demo mode lets a drag pass while demoRemaining
			// holds.
			if (keyScale < 75 && pos > (scrollState2 == 4 ? (octaveCount == 1 ? 67 : 60) : scrollState2 * 7 + keyScale - (octaveCount * 7 + 1))) {
				if (!demoMode || !demoRemaining) return true;
			}
			// The octave follows the drag; out-of-range octaves are refused by changeOctave and
			// leave the keyboard's octave as it was.
			changeOctave(pos / 7, false, 2);
			KeyNote target = getTouchTarget();
			if (target.note != pos) {
				target.setNote(pos);
				// Leaving the range clamps the marker to its end, shows the demo toast once, and
				// ends this event before any note is sent.
				if (target.note < minOctave * 7) {
					target.setNote(minOctave * 7);
					if (demoMode && demoRemaining) Toast.makeText(getContext(), "Demo mode - Keyrange ends here...", Toast.LENGTH_SHORT).show();
					demoRemaining = false;
					return true;
				}
				if (target.note >= maxOctave*7 + 1) {
					target.setNote(maxOctave * 7);
					if (demoMode && demoRemaining) Toast.makeText(getContext(), "Demo mode - Keyrange ends here...", Toast.LENGTH_SHORT).show();
					demoRemaining = false;
					return true;
				}
				// demoRemaining comes back only once the marker is at least one note inside both
				// range ends.
				if (demoMode && !demoRemaining) demoRemaining = target.note >= minOctave * 7 + 1 && target.note <= maxOctave*7-1;
			}
			// The keyboard receives the fine position, e.g. fPos 23.46 gives keyCode 235, with the
			// rounded note as offset.
			target.keyboard.onNoteChanged(4, Math.round((float)fPos * 10), target.note);
			// In dual mode the rightmost marker follows |interval| octaves (times 7 notes) above
			// and is notified the same way.
			if (noteList.size() > 1 && dualMode) {
				KeyNote target2 = !dualMode ? noteList.get(targetIndex == 0 ? 1 : 0) : getMaxBaseNote();
				float fPos2 = fPos + Math.abs(noteList.get(1).interval) * 7;
				target2.setNote(Math.round(fPos2));
				target2.keyboard.onNoteChanged(4, Math.round((float)fPos2 * 10), target2.note);
			}
			invalidate();
		}
		return true;
	}

}
