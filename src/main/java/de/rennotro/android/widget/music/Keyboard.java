/*
 * Renders a piano keybed as a touch view, turns touches into note, release and pitch-bend messages
 * for MessageSink listeners, or feeds them to an MPEGenerator when MPE mode is on. Layout is lazy:
 * whenever lastWidth or lastHeight is negative, the next drawKeyboard measures the canvas, sizes
 * the keys, calls buildKeys to create one Key region per MIDI note and then scrolls them into
 * place. Scrolling only moves key bounds through setScrollAbsolute. Handler message 1 fades the
 * note labels and message 2 animates scrolling toward scrollTarget. The three Paint objects are
 * shared by every drawing routine, so each routine resets shader, style, width or colour before it
 * relies on them.
 */
package de.rennotro.android.widget.music;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.android.widget.skin.classic.ClassicSkin;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ScaleTables;
import de.rennotro.mpe.MPE;
import de.rennotro.mpe.MPEGenerator;

import java.util.Iterator;
import java.util.Vector;

/**
 * <p>
 *     Keyboard is a multi-touch component which can be used to play MIDI notes. It features velocity control
 *     and optional label overlays. In MPE mode, Keyboard uses an MPEGenerator instance to produce its messages.
 * </p>
 */

public class Keyboard extends MultitouchComponent implements OctaveSelector.NoteListener, PositionListener, Skinnable {

	/**
	 * Selects how Key.computeVelocity gets a velocity: 1 from touch position, 2 from pressure, 3
	 * from fixedVelocity, 4 from presetVelocity. Any other value keeps the default of 100. Program
	 * change mode forces 1 and keeps the previous value in savedVelocityMode.
	 */
	private int velocityMode;

	/**
	 * Touch rectangles last returned by mpeGenerator.updateRects. drawTouchIndicators draws only
	 * those whose flags equal this view's id.
	 */
	private Vector<MPE.MPERect> mpeRects;
	/**
	 * Set only through setMPEGenerator, which also sets mode to 1 when it is non-null and to 0
	 * when it is null.
	 */
	private MPEGenerator mpeGenerator;
	private Path trianglePath;
	/**
	 * Program change number as text. The setters zero-pad it to three digits, and
	 * getPrgChangeNumber parses it back. It stays null until one of the program change methods
	 * runs.
	 */
	private StringBuffer prgNumberText;
	/**
	 * Created in buildKeys from the current key heights, so they are rebuilt on every relayout.
	 */
	private Shader whiteKeyGradient, blackKeyGradient, keyHighlightGradient, scrollTrackGradient;
	ComponentRenderer renderer;
	/**
	 * Cached stripe textures for inactive keys. drawKey regenerates one only when the key size no
	 * longer matches the bitmap.
	 */
	private Bitmap scrollKeyTexture, keyTexture;
	/**
	 * noteWidthFloat is the width per white key before truncation. baseTextSize is the
	 * density-based label size chosen in initialize, and code restores it after each temporary
	 * enlargement.
	 */
	private float noteWidthFloat, baseTextSize;
	
	/**
	 * currentNote is the note last passed to onNoteChanged. baseNote2 is the MIDI note of the
	 * first visible white key. pointerMask holds one bit per pointer id that is down, and move
	 * events are ignored for pointers whose bit is clear.
	 */
	protected int noteWidth, whiteKeyHeight, blackKeyWidth, blackKeyHeight, contentWidth, keyCount,
		scrollPercent, topOffset, centerOffset, currentNote, rootNote, baseNote2, lastVelocity,
		savedVelocityMode, wipeDirection, midiChannel, pointerMask;

	/**
	 * Pitch classes, relative to rootNote, that stay playable. The default keeps all twelve
	 * active.
	 */
	protected int[] activeNotes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
	
	/**
	 * Black keys in ascending MIDI order. setScrollAbsolute relies on this order for its five-key
	 * cycle.
	 */
	protected Vector<Key> blackKeys = new Vector<>();
	protected Vector<Key> whiteKeys = new Vector<>();
	/**
	 * Holds black keys first, then white keys, because buildKeys adds them in that order. Scans
	 * over allKeys therefore meet a black key before the white key it overlaps.
	 */
	protected Vector<Key> allKeys = new Vector<>();
	/**
	 * MIDI numbers of the white keys from 0 to 127 in ascending order, 75 entries. Index i is the
	 * i-th white key, so every multiple of 7 is a C.
	 */
	protected int[] whiteKeyNotes = {0, 2, 4, 5, 7, 9, 11, 12, 14, 16, 17, 19, 21, 23, 24, 26, 28, 29, 31, 33, 35, 36, 38, 40, 41, 43, 45, 47, 48, 50, 52, 53, 55, 57, 59, 60, 62, 64, 65, 67, 69, 71, 72, 74, 76, 77, 79, 81, 83, 84, 86, 88, 89, 91, 93, 95, 96, 98, 100, 101, 103, 105, 107, 108, 110, 112, 113, 115, 117, 119, 120, 122, 124, 125, 127};
   	/**
   	 * White-key octave the keybed starts at. setOctave clamps it to 0..9, and buildKeys offsets
   	 * the first key by -(octaveShift * 7 * noteWidth).
   	 */
   	protected int octaveShift = 3;
   	/**
   	 * Index of the first white key on screen, recomputed on each draw. It stays -1 until a visible
   	 * key is found.
   	 */
   	protected int firstVisibleKey = -1;
	protected int numOctaves = 1;
	/**
	 * Scroll position in tenths of a white key, used by onNoteChanged type 4 when that call
	 * arrives before layout. The default of 210 puts white key 21 at the left edge.
	 */
	protected int initialScroll = 210;
	protected int firstWhite = 21;
	/**
	 * 0 for plain note messages to listeners, 1 for MPE through mpeGenerator.
	 */
	protected int mode = 0;
	/**
	 * Updated by onPositionChanged, with type 3 for fixedVelocity and type 4 for presetVelocity.
	 */
	protected int fixedVelocity = 100;
	protected int presetVelocity = 100;
	protected int keybedId;
	/**
	 * Alpha byte for note labels drawn when highlighting is off. getColor(120) reports it.
	 */
	protected int keyAlpha = 0xFF;
	/**
	 * lowBitFlag is bit 0 of setFlags and picks the static-layout width source. pressedFlag comes
	 * from updatePressState. scrollLocked stops the scroll animation. prgChangeEnabled turns on
	 * the program change overlay.
	 */
	private boolean lowBitFlag, pressedFlag, scrollLocked, prgChangeEnabled;
	/**
	 * Left edge of the first white key that the message 2 animation moves toward, one pixel step
	 * at a time.
	 */
	private int scrollTarget;

	/**
	 * True only when the single-argument constructor is used. A static layout spreads all 75 white
	 * keys across the view, never scrolls, and accept ignores touches.
	 */
	private boolean staticLayout;

	/**
	 * prgTextSize is fitted by setPrgChangeMode. velocityScale is a factor, so a percentage of 150
	 * becomes 1.5.
	 */
	private float prgTextSize = 36.0f, velocityScale = 1.0f;
	/**
	 * gradientsEnabled is recomputed for static layouts as lastWidth > 640. When it is false,
	 * black keys are only filled black. showLabels is cleared by the fade when highlighting is on.
	 */
	private boolean gradientsEnabled = true, showLabels = true, highlightEnabled = true;


	/**
	 * noteLabel indexes this by white key index modulo 7.
	 */
	private String [] whiteNoteNames = {"C", "D", "E", "F", "G", "A", "B"};
	private String [] sharpNoteNames = {"C#", "D#", "F#", "G#", "A#"};
	/**
	 * Program change overlay labels, indexed by semitone distance from baseNote2. Only keys within
	 * twelve semitones above the first visible white key get one.
	 */
	private String [] keyLabels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "Bank", "Prg"};

	/**
	 * addListener skips duplicates, so each sink receives every message once.
	 */
	Vector<MessageSink> listeners = new Vector<>();

	/**
	 * Reused by drawKey to measure label text without allocating on each draw.
	 */
	private Rect textBounds = new Rect();
	
	/**
	 *
	 * Create a new Keyboard instance with the specified context.
	 *
	 * @param context The context defining the element's environment.
	 *
	 */
	public Keyboard(Context context) {
		super(context);
		new Matrix();
		// Only this constructor selects the static layout, so the label fade and the scroll logic
		// stay inactive for such instances.
		staticLayout = true;
		initDefaults();
	}

	/**
	 *
	 * Create a new Keyboard instance with attributes as specified.
	 *
	 * @param context The context defining the element's environment.
	 * @param attrs The attributes defining the element's properties.
	 *
	 */
	public Keyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		new Matrix();
		// initialize runs with staticLayout still false, so this path gets a scrolling keybed and
		// schedules the first label fade.
		initialize(attrs);
	}

	/**
	 *
	 * Create a new Keyboard instance with attributes as specified. Optionally apply a style.
	 *
	 * @param context The context defining the element's environment.
	 * @param attrs The attributes defining the element's properties.
	 * @param defStyle Style definition
	 *
	 */
	public Keyboard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new Matrix();
		initialize(attrs);
	}
	
	@Override
	public void initialize(AttributeSet attrs) {
		// The superclass sets density, screen sizes and colors before this method reads them. Any
		// exception here is swallowed, leaving initialized false.
		super.initialize(attrs);
		try {
			clipBounds = new Rect();
			fillPaint = new Paint();
			strokePaint = new Paint();
			strokePaint.setStrokeWidth(1.0f);
			strokePaint.setStyle(Paint.Style.STROKE);
			textPaint = new Paint();

			// text size by display density and width
			if (density < 1.0f) textPaint.setTextSize(12.0f);
			else if (density == 1.0f) textPaint.setTextSize(20.0f);
			else if (density == 1.0f && Math.max(screenWidth, screenHeight) < 1000) textPaint.setTextSize(18.0f);
			else if (density > 1.0f && density < 1.5f) textPaint.setTextSize(22.0f);
			else if (density == 1.5f) {
				if (screenWidth > 1900) textPaint.setTextSize(28.0f);
				else if (screenWidth > 1000) textPaint.setTextSize(20.0f);
				else textPaint.setTextSize(28.0f);
			} else if (density >= 2.0f && density < 3.0f) {
				if (screenWidth > 1920) textPaint.setTextSize(40.0f);
				else textPaint.setTextSize(28.0f);
			} else if (density >= 3.0f) {
				if (screenWidth > 1920) textPaint.setTextSize(44.0f);
				else textPaint.setTextSize(40.0f);
			}
			// A density that matches no branch above, for example 1.75, keeps the Paint's default
			// text size, and that becomes the base size.
			baseTextSize = textPaint.getTextSize();
			textPaint.setColor(colors[3]);

			if (screenWidth > screenHeight) {
				int displayOffsetX = getDisplayOffset()[0];
			}
			// Static layouts stop here, so only scrolling keybeds start a label fade, 5000 ms
			// after setup.
			initialized = true;
			if (staticLayout) return;
			scheduleMessage(1, 5000);
		} catch (Exception e) {}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		drawKeyboard(canvas);	
		// In MPE mode the finger indicators are painted over the keys, because they are drawn
		// after them.
		if (mode == 1) drawTouchIndicators(canvas);
	}


	/**
	 * Toggle (negative value) or set the key highlight display.
	 *
	 * @return the new highlight state
	 */
	public boolean toggleHighlight(int value) {
		// A negative value toggles; otherwise any nonzero value enables highlighting.
		if (value < 0) highlightEnabled = !highlightEnabled;
		else highlightEnabled = value != 0;

		// With highlighting off the fade is cancelled, the text alpha is forced back to opaque and
		// labels stay visible. With it on, visible labels start fading after 100 ms.
		if (!highlightEnabled) {
			clearMessages(1);
			textPaint.setColor(textPaint.getColor() | 0xFF000000);
			showLabels = true;
			refresh();
		} else if (showLabels) {
			scheduleMessage(1, 100);
		}

		return highlightEnabled;
	}
	
	// intended for use from generic color picker
	@Override
	public void setColors(int[] cp) {
		// colors[3] is the label colour used throughout. An array with fewer than four entries
		// leaves the text colour unchanged, because the exception is ignored.
		colors = cp;
		try {
			textPaint.setColor(colors[3]);
		} catch (Exception e) {}
	}

	void setFlags(int _f) {
		lowBitFlag = (_f & 1) != 0;
	}
	
	/**
	 * 
	 * Set the KeyBed ID to be used when dispatching key events to listener classes.
	 * 
	 * @param _id The keybed ID.
	 * 
	 */
	public void setKeybedId(int _id) {
		keybedId = _id;
	}
	
	/**
	 * 
	 * Set the MIDI channel to be used for events dispatched from this Keyboard object.
	 * 
	 * @param _channel The MIDI channel to use.
	 * 
	 */
	public void setMIDIChannel(int _channel) {
		midiChannel = _channel;
	}

	public int getMIDIChannel() {
		return midiChannel;
	}
	
	/**
	 * 
	 * Access the MPEGenerator instance used by this keyboard.
	 * 
	 * @return The MPEGenerator currently in used, or null if MPE is OFF
	 * 
	 */
	public MPEGenerator getMPEGenerator() {
		return mpeGenerator;
	}
	
	/**
	 * 
	 * Set an MPEGenerator instance to be used by this keyboard instead of sending explicit
	 * messages to the listeners.
	 * 
	 * @param gen An MPEGenerator instance configured to emit the desired messages.
	 * 
	 */
	public void setMPEGenerator(MPEGenerator gen) {
		mpeGenerator = gen;
		// Passing null returns to plain note messages. processMidi and the MPE branches in accept
		// use mpeGenerator only while mode is 1.
		mode = gen == null ? 0 : 1;
	}
	
	/**
	 * 
	 * Access the operation mode (MPE or conventional MIDI mode).
	 * 
	 * @return The operation mode.
	 *  
	 */
	public int getMode() {
		return mode;
	}
	
	/**
	 * 
	 * Set the number of octaves to display. This defaults to 1 octave, or 7 white keys.
	 * 
	 * @param _octs The number of octaves to display
	 * 
	 */
	public void setNumOctaves(int _octs) {
		// Values below 1 become 1. Clearing the cached size makes the next draw recompute
		// noteWidth as width / (octaves * 7 + 1), so 800 px and 2 octaves give 800 / 15 = 53 px
		// per key.
		numOctaves = Math.max(1, _octs);
		lastWidth = -1;
		lastHeight = -1;
		invalidate();
	}
	
	/**
	 * 
	 * Control the Program Change mode. Program Change mode extends the Keyboard's label display
	 * to allow the user to send Program Change information to select presets of the receiving
	 * device.
	 * 
	 * @param _b true activates the mode, false returns to normal key display.
	 * 
	 */
	public void setPrgChangeMode(boolean _b) {
		if (_b) {
			// Program change mode uses position velocity. The earlier mode is restored when the
			// mode is switched off.
			savedVelocityMode = velocityMode;
			velocityMode = 1;
		} else velocityMode = savedVelocityMode;

		prgChangeEnabled = _b;

		// Both switching on and switching off reset the displayed number to 000.
		if (prgNumberText == null) prgNumberText = new StringBuffer("000");
		prgNumberText.delete(0, prgNumberText.length());
		prgNumberText.append("000");
		try {
			// Starts at 1.8 times the base text size and shrinks in steps of 0.1 until "000" is
			// narrower than the first white key. If no keys exist yet, the get throws and
			// prgTextSize keeps its earlier value.
			Key k = whiteKeys.get(0);
			int w = k.getBounds().right - k.getBounds().left;
			float cts = 1.8f;
			textPaint.setTextSize(baseTextSize * 1.8f);

			while(getTextWidth("000") >= w) {
				cts -= 0.1f;
				textPaint.setTextSize(baseTextSize * cts);
			}
			prgTextSize = baseTextSize * cts;

		} catch (Exception e) {}
		invalidate();
	}
	
	/**
	 * 
	 * Set the Program Change number.
	 * 
	 * @param _num Value between 0 and 127
	 * 
	 */
	public void setPrgChangeNumber(int _num) {
		if (prgNumberText == null) prgNumberText = new StringBuffer();
		prgNumberText.delete(0, prgNumberText.length());
		// Pads to three digits, so 7 becomes 007 and 42 becomes 042.
		if (_num < 10) prgNumberText.append("00");
		else if (_num < 100) prgNumberText.append("0");
		prgNumberText.append(String.valueOf(_num));
		
		invalidate();
	}

	@Override
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
		if (renderer == null) return;
		try {
			// The classic skin keeps the colour array's label colour. Any other skin supplies it
			// as its colour 7.
			if (renderer.getSkin() instanceof ClassicSkin) textPaint.setColor(colors[3]);
			else textPaint.setColor(renderer.getSkin().getColor(7));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected Rect getBounds() {
		return clipBounds;
	}
	
	protected float[] getPreferredSize() {
		return new float[] {320.0f, 200.0f};
	}
	
	/**
	 * 
	 * Access all keys of this keyboard, black keys first.
	 * 
	 * @return Vector holding all Key objects
	 * 
	 */
	public Vector<Key> getKeys() {
		return allKeys;
	}

	/**
	 *
	 * @return Actual with of one octave.
	 */
	public int getOctaveWidth() {
		// Based on the truncated per-key width, so it can be a few pixels less than seven times
		// noteWidthFloat.
		return noteWidth * 7;
	}

	/**
	 *
	 * @return Actual note width on screen.
	 */
	protected int getNoteWidth() {
		return noteWidth;
	}
	
	/**
	 * 
	 * @return Actual note width on screen.
	 */
	protected float getNoteWidth_float() {
		return noteWidthFloat;
	}
	
	/**
	 * 
	 * Get the base MIDI note number.
	 * 
	 * @return MIDI note of the first visible white key.
	 * 
	 */
	public int getBaseNote() {
		return baseNote2;
	}
	
	/**
	 * 
	 * Get the first visible white key number. 
	 * 
	 * @return First displayed white key, taking into account the scroll offset of the view.
	 * 
	 */
	public int getFirstWhite() {
		return firstWhite;
	}

	/**
	 * 
	 * Get the currently set Program Change number.
	 * 
	 * @return Program Change number (0..127).
	 * 
	 */
	public byte getPrgChangeNumber() {
		// Clamps the parsed value to 0..127 before the byte cast. This needs prgNumberText to have
		// been created by one of the program change methods.
		int val = Integer.parseInt(prgNumberText.toString());
		if (val < 0) val = 0;
		else if (val > 127) val = 127;
		return (byte)val;
	}

	/**
	 * 
	 * Intended to facilitate scrolling across widget boundaries. 
	 * 
	 * @return true if scrolling (or other gesture behavior) is OK.
	 * 
	 */
	protected boolean getScrollable() {
		// Standing keys do not block scrolling; only keys that are on and not standing do.
		for (Key k : allKeys) {
			if (k.isOn() && !k.standing) return false;
		}
		return true;
	}
	
	@Override
	public int getColor(int what) {

		// Query codes: 115 reports 1 for a static layout and 0 otherwise, 118 the root note, 120
		// the label alpha. Any other code gives 0.
		if (what == 115) return staticLayout ? 1 : 0;
		if (what == 118) return rootNote;
        if (what == 120) return keyAlpha;
		
		return 0;
	}
	
	@Override
	public Object getValue2(int what) {
		return null;
	}
	
	/**
	 * 
	 * Pass byte values assumed to constitute valid MIDI messages to the MPEGenerator instance.
	 * Has no effect if MPE is off.
	 * 
	 * @param _bytes The array of bytes to be processed (e.g. System Exclusive message)
	 */
	public void processMidi(byte[] _bytes) {
		// Forwarded only in MPE mode, where mpeGenerator is non-null.
		if (mode == 1) mpeGenerator.handleMidi(_bytes); 
	}

	private void drawTouchIndicators(Canvas cv) {
		try {
            for (MPE.MPERect touch: mpeRects) {
                // A rectangle is drawn only if it belongs to this view (flags equals the view id)
                // and has a nonzero right and bottom.
                if (touch.right != 0 && touch.bottom != 0 && touch.flags == getId()) {

                    int tbc = colors[3];

                    strokePaint.setStrokeWidth(2.0f);
                    fillPaint.setColor(tbc);
                    fillPaint.setAlpha(80);
                    // Large translucent circles mark (left, top) and (right, bottom). Small dots
                    // mark those points and the corner (left, bottom), and two lines join them
                    // through that corner.
                    cv.drawCircle(touch.left, touch.top, 30 * density, fillPaint);
                    cv.drawCircle(touch.right, touch.bottom, 40 * density, fillPaint);

                    fillPaint.setAlpha(192);
                    cv.drawCircle(touch.left, touch.top, 3 * density, fillPaint);
                    cv.drawCircle(touch.left, touch.bottom, 3 * density, fillPaint);
                    cv.drawCircle(touch.right, touch.bottom, 4 * density, fillPaint);

                    strokePaint.setColor(tbc);
                    // A nonzero channel gets a thicker outline in a distinct colour.
                    if (touch.channel != 0) {
                        strokePaint.setStrokeWidth(3.0f);
                        strokePaint.setColor(0xDDAA1100);
                    }
                    cv.drawCircle(touch.left, touch.top, 30 * density, strokePaint);
                    cv.drawCircle(touch.right, touch.bottom, 40 * density, strokePaint);

                    strokePaint.setColor(tbc);
                    strokePaint.setStrokeWidth(6);
                    strokePaint.setAlpha(128);
                    cv.drawLine(touch.left, touch.top, touch.left, touch.bottom, strokePaint);
                    cv.drawLine(touch.right, touch.bottom, touch.left, touch.bottom, strokePaint);
                }
            }

			// The paints are shared with key drawing, so width, colours and alpha are put back to
			// their defaults after the overlay.
			strokePaint.setStrokeWidth(1.0f);
			strokePaint.setColor(0xFF000000);
			fillPaint.setColor(0xFFFFFFFF);
			fillPaint.setAlpha(0xFF);
			strokePaint.setAlpha(0xFF);
		} catch (Exception e) {}
	}

    /**
     * Move the keys so that the keybed starts at the given left / top position.
     * @param left The left edge of the area to cover
     * @param top The top pixel of the area to cover
     * @param right The right edge of the area to cover
     * @param bottom The bottom edge of the area to cover
     */
    protected void repositionKeys(int left, int top, int right, int bottom) {

        // The bounds are stored even when no keys exist yet, so getBounds reflects the latest
        // request.
        clipBounds = new Rect(left, top, right, bottom);

		if (whiteKeys.size() <= 0) return;

		Region k;
        Rect updateRect = new Rect();

        // Keys are moved only when the first white key's left or top differs from the request.
        // Every key then shifts by the same horizontal offset; for example, a first key at -100
        // and left 0 shift all keys right by 100.
        if (left != whiteKeys.get(0).getBounds().left || top != whiteKeys.get(0).getBounds().top) {
            int offL = left - whiteKeys.get(0).getBounds().left;

            for (Iterator<Key> i = whiteKeys.iterator(); i.hasNext(); ) {
                k = i.next();
                Rect r = k.getBounds();
                updateRect.top = top;
                updateRect.left = r.left + offL;
                updateRect.right = updateRect.left + noteWidth;
                updateRect.bottom = top + whiteKeyHeight;
                k.set(updateRect);
            }

            for (Iterator<Key> i = blackKeys.iterator(); i.hasNext(); ) {
                k = i.next();
                Rect r = k.getBounds();
                updateRect.top = top;
                updateRect.left = r.left + offL;
                // Black keys keep their own left edge plus the shift, and their width becomes
                // blackKeyWidth.
                updateRect.right = r.left + offL + blackKeyWidth;
                updateRect.bottom = top + blackKeyHeight;
                k.set(updateRect);
            }
        }
    }

	@Override
	public void onStateChanged(int _event) {
		// Event 1 locks scrolling and cancels the fade. Event 2 unlocks it. Event 4 unlocks it and
		// fades the labels after 3 s. Event 8 starts an animated snap.
		if (_event == 1) {
			scrollLocked = true;
			clearMessages(1);
		} else if (_event == 2) {
			scrollLocked = false;
		} else if (_event == 4) {
			scrollLocked = false;
			scheduleMessage(1, 3000);
		} else if (_event == 8) {
			// The snap is skipped when getType returns 1.
			if (getType() == 1) return;
			int offset = computeScrollOffset(false, scrollPercent);
			int left = getBounds().left;
			// The target is the absolute offset computeScrollOffset derives from currentNote.
			// Message 2 then steps the keys there.
			scrollTarget = computeScrollOffset(false, offset);
			scheduleMessage(2, 0);
		}
	}

	private int computeScrollOffset(boolean relative, int val) {
		int add = 0;
		// Absolute mode places white key currentNote at the left edge. For example, note index 21
		// with 40 px keys gives -840.
		if (!relative) {
			// Type 1 first turns a white-key count into a chromatic note: index 10 gives 1 * 12 +
			// 3/7 * 12 = 17.14, truncated to 17, and then maps it through chromaticToKeyIndex.
			if (getType() == 0)
				return -(currentNote * noteWidth);
			else if (getType() == 1)
				return -(chromaticToKeyIndex((int)((currentNote / 7 * 12) + (currentNote % 7 / 7f * 12f))) * noteWidth);
        } else {
			if (getType() == 0) {
				// Relative mode rounds firstVisibleKey to the nearest octave start: a remainder
				// above 4 rounds up. For example, 19 has remainder 5 and snaps to 21.
				add = firstVisibleKey % 7 > 4 ? 7 : 0;
				return -((firstVisibleKey - firstVisibleKey % 7 + add) * noteWidth);
			} else if (getType() == 1) {
				add = firstVisibleKey % 12 > 4 ? 12 : 0;
				return -((firstVisibleKey - firstVisibleKey % 12 + add) * noteWidth);
			}
		}
		
		return 0;
	}
	
	protected Key keyAt(int x, int y) {
	    // Black keys are tested first because their regions lie on top of the white key regions.
	    for (Key k : blackKeys) {
            if (k.getBounds().contains(x, y)) {
                return k;
            }
        }
        for (Key k : whiteKeys) {
            if (k.getBounds().contains(x, y)) {
                return k;
            }
        }
		return null;
	}
	
	/*************************
	 * 
	 * Utility functions
	 * 
	 *************************/
	
	/**
	 * <b>Currently for internal use only</b>. Set how velocity is determined.
	 * 
	 * @param _mode 1: touch position, 2: touch pressure, 3: fixed velocity, 4: preset velocity
	 * @param _scale Percentage to apply to measured pressure values
	 */
	public void setVelocityMode(int _mode, int _scale) {
		velocityMode = _mode; 
		// The scale is a percentage, so 150 turns a pressure of 0.5 into min(127, 0.5 * 127 * 1.5)
		// = 95.
		velocityScale = _scale / 100f;
	}
	
	protected boolean anyKeyOn() {
		for (Key k : allKeys) {
			// Standing keys are not counted. accept sends channel value -2 once this returns
			// false.
			if (k.isOn() && !k.standing) return true;
		}
		return false;
	}
	
	protected void resetCoordinates() {
		// A negative size makes the next drawKeyboard rebuild all keys.
		lastHeight = -1;
		lastWidth = -1;
	}
	
	public void clearTouchState() {
			lastHeight = -1;
			lastWidth = -1;
			// Also invalidates the cached screen offset so touches are mapped afresh.
			screenOffset[1] = -1;
			screenOffset[0] = -1;
			refresh();
	}

	/**
	 * 
	 * <b>Intended for internal use only</b>. Negative values step the Program Change number
	 * (-1 up, -2 down), values up to 10 enter a digit (10 is 0).
	 * 
	 * @param _oct
	 */
	public void adjustPrgNumber(int _oct) {
		if (prgNumberText == null) prgNumberText = new StringBuffer("000");
		// -1 increments up to 127 and -2 decrements down to 0. Any other negative value only
		// reformats the number.
		if (_oct < 0) {
			int num = Integer.parseInt(prgNumberText.toString());
			if (num > 0 && _oct == -2) num--;
			else if (num < 127 && _oct == -1) num++;
			
			prgNumberText.delete(0, prgNumberText.length());
			if (num < 10) prgNumberText.append("00");
			else if (num < 100) prgNumberText.append("0");
			prgNumberText.append(String.valueOf(num));
		} else {
			// 0 to 10 shift a digit in from the right, with 10 entering 0: 012 followed by 5
			// becomes 125. Values above 10 are ignored.
			if (_oct <= 10) {
				prgNumberText.delete(0, 1);
				prgNumberText.append(String.valueOf(_oct == 10 ? 0 : _oct));
				// A result above 127 gets its leading digit replaced with 0, so 045 followed by 9
				// gives 459 and then 059.
				if (Integer.parseInt(prgNumberText.toString()) > 127) {
					prgNumberText.delete(0, 1);
					prgNumberText.insert(0, "0");
				}
			}
		}
		
		invalidate();
	}
	
	protected int getCenterOffset(int _w) {
		return centerOffset;
	}


	protected Key findKeyByNote(int note) {
	    for (Key k : allKeys) {
            if (k.displayedNote == note) {
                return k;
            }
        }

        return null;
    }
	
	protected int blackNoteFlag(int _val) {
		// Reduces the value to a pitch class. For example, 37 gives 37 % 36 = 1.
		if (_val / 12 != 0) _val = _val % (_val / 12 * 12);
		// Black pitch classes are the odd ones below 5 (1, 3) and the even ones above 5 (6, 8,
		// 10). The result is 1 for black and 0 for white.
		return (_val < 5 && _val % 2 == 1 || _val > 5 && _val % 2 == 0) ? 1 : 0;
	}
	
	protected boolean isBlackNote(int _val) {
		// Expects a pitch class 0..11. For that range it agrees with blackNoteFlag.
		return (_val < 5 && _val % 2 == 1 || _val >= 5 && _val % 2 == 0);
	}

	private Bitmap createGridBitmap(int _x, int _y) {
		// A zero or negative size yields null instead of a bitmap.
		if (_x <= 0 || _y <= 0) return null;
		Bitmap bm = Bitmap.createBitmap(_x, _y, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bm);
		fillPaint.setShader(null);
        fillPaint.setColor(0xFF666666);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(2.0f);
		// Draws 2 px grey lines every 4 px with an 8 px side margin. This is the texture for
		// inactive black keys.
		for (int y = 8; y < _y - 12; y += 4) {
			cv.drawLine(8, y, _x - 8, y, fillPaint);
        }
		// Only the style is restored. The colour and stroke width stay changed for the next user
		// of fillPaint.
		fillPaint.setStyle(Paint.Style.FILL);
		return bm;
	}
	
	private Bitmap createKeyBitmap(int _x, int _y) {
		if (_x <= 0 || _y <= 0) return null;
		Bitmap bm = Bitmap.createBitmap(_x, _y, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bm);
		fillPaint.setShader(null);
		fillPaint.setColor(0xFF333333);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(2.0f);
		// A tighter version of the grid texture with 4 px margins, used for inactive white keys.
		for (int y = 4; y < _y - 4; y += 4) {
			cv.drawLine(4, y, _x - 4, y, fillPaint);
        }
		fillPaint.setStyle(Paint.Style.FILL); 
		return bm;
	}
	
	/**
	 * Remove a listener monitoring the Keyboard's MIDI message stream.
	 * 
	 * @param listener
	 */
	public void removeListener(MessageSink listener) {
		// Vector.remove drops only the first match; addListener keeps the list free of duplicates.
		if (listeners.contains(listener)) listeners.remove(listener);
	}
	
	public void addListener(MessageSink listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}
	
	public void setScale(int[] _active, int _root) { setActiveNotes(_active, _root); }

	public void setActiveNotes(int[] _active, int _root) {
		activeNotes = _active;
		rootNote = _root;
		try {
            for (Key k : allKeys) {
                // A null scale marks every key as off.
                if (_active == null) k.setState(Key.KEY_OFF);
                else {
                    if (k.midiNote < _root) k.setState(Key.KEY_INACTIVE);
                    boolean in = false;
                    for (int i = 0; i < activeNotes.length; i++) {
                        // A key is active when (midiNote - root) % 12 is listed. With root 60 and
                        // {0, 4, 7}, key 64 gives 4 and is active, 61 gives 1 and is inactive.
                        // Keys below the root give negative remainders and never match.
                        if ((k.midiNote - _root) % 12 == activeNotes[i]) {
                            in = true;
                            break;
                        }
                    }
                    // Setting a key off also clears its pointer id through setState.
                    k.setState(!in ? Key.KEY_INACTIVE : Key.KEY_OFF);
                }
            }
			invalidate();
		} catch (Exception e) {}
	}
	
	@Override
	public void onPositionChanged(int _type, int _pos) {
		if (_type == 3) {
			fixedVelocity = _pos;
		} else if (_type == 4) {
			presetVelocity = _pos;
		}
	}
	
	protected void drawStandingKeys(Canvas cv, int _xOffset) {
	    for (int i=0; i < whiteKeys.size(); i++) {
            Key k = whiteKeys.get(i);
            // Region.getBounds returns a new Rect, so adding the offset changes only the drawn
            // rectangle, not the key.
            if (k.standing) {
                // Standing keys are filled with colors[4] while pressedFlag is set and with
                // colors[3] otherwise, then outlined.
                Rect r = k.getBounds();
                r.left += _xOffset;
                r.right += _xOffset;
                fillPaint.setColor(colors[pressedFlag ? 4 : 3]);
                cv.drawRect(r, fillPaint);
                strokePaint.setStrokeWidth(density >= 2.0f ? density : 1.5f);
                cv.drawRect(r, strokePaint);
            }
        }
		for (int i = 0; i < blackKeys.size(); i++) {
            Key k = blackKeys.get(i);
            if (k.standing) {
                Rect r = k.getBounds();
                r.left += _xOffset;
                r.right += _xOffset;
                fillPaint.setColor(colors[pressedFlag ? 4 : 3]);
                cv.drawRect(r.left, r.top + 2, r.right, r.bottom, fillPaint);
                strokePaint.setStrokeWidth(density >= 2.0f ? density : 1.5f);
                cv.drawRect(r, strokePaint);
            }
        }
	}
	
	private Key findKeyByPitch(int boundKey, boolean blacks) {
        // Black keys are searched first. With blacks true, white keys are never returned.
        for (Key k : blackKeys) {
            if (k.midiNote == boundKey) {
                return k;
            }
        }
        if (blacks) {
            return null;
        }
        for (Key k : whiteKeys) {
            if (k.midiNote == boundKey) {
                return k;
            }
        }
        return null;
    }
	
	private String noteLabel(boolean white, int no) {
		// Equals (no / 7) - 2, so white key index 21 gives octave 1 and the label C1, matching
		// MIDI note 36.
		int octave = ((((no / 7) * 12) + 1) / 12) - 2;
		return whiteNoteNames[no % 7] + String.valueOf(octave);
	}
	
	public boolean setOctave(int _oct, boolean _static, int _context) {
		// The clamp applies to octaveShift only. The type 2 branch below uses the raw argument.
		octaveShift = Math.max(0, Math.min(9, _oct));

		if (getType() == 0) {
			// For type 0 the keybed starts at white key octaveShift * 7. Octave 3 with 40 px keys
			// gives -840.
			setScrollAbsolute(-(octaveShift * 7 * noteWidth));
		}
		else if (getType() == 1) {
			setScrollAbsolute(-(chromaticToKeyIndex(octaveShift * 12) * noteWidth));
		}
		else if (getType() == 2) {
			// Type 2 delegates with the value in tenths of a white key: octave 3 becomes 210.
			onNoteChanged(4, _oct * 70, _oct * 7);
        }
		
		showLabels = true;
		// Labels reappear, and every context except 2 fades them 3 s later.
		if (_context != 2) scheduleMessage(1, 3000);
		
		return true;
	}
	
	@Override
	public boolean onNoteChanged(int _type, int _value, int _note) {
		
		currentNote = _note;
		
		// Type 1 snaps to the nearest octave, type 0 jumps to currentNote, type 2 takes a raw
		// pixel offset, and type 4 takes tenths of a white key.
		if (_type == 1) {
			setScrollAbsolute(computeScrollOffset(true, _value));
		}
		else if (_type == 0) {
			setScrollAbsolute(computeScrollOffset(false, _value));
		}
		else if (_type == 2) {
			setScrollAbsolute(_value);
        }
		else if (_type == 4) {
            // Before layout noteWidth is 0, so the value is stored and drawKeyboard applies it
            // after buildKeys.
            if (noteWidth == 0) {
                initialScroll = _value;
                return true;
            }

			// Whole keys plus tenths: 215 with 40 px keys gives 21 * 40 + 5 * 4.0 = 860, so the
			// offset is -860.
			setScrollAbsolute(-(((_value / 10) * noteWidth) + (int)((_value % 10) * (noteWidth / 10f))));
        }
		return true;
	}
	
	/** Moves a scale pad to a new base note the way the octave selector does. */
	public void updateScalePad(int _type, int _value, int _note) { onNoteChanged(_type, _value, _note); }

	public void updatePressState(boolean _press, int _type) {
		try {
			// Releasing with type 1 starts the label fade.
			if (!_press && _type == 1) {
				scheduleMessage(1, 3000);
			}
			// Releasing with types 0..3 snaps the keybed: type 0 to the absolute position, type 1
			// to the nearest octave.
			if (!_press && (_type & ~3) == 0) {
				if (_type == 0) setScrollAbsolute(computeScrollOffset(false, scrollPercent));
				else if (_type == 1) setScrollAbsolute(computeScrollOffset(true, scrollPercent));
			}
			else if ((_type & 4) != 0) {
			    // Types with bit 2 set track the pressed state and switch the label colour between
			    // colors[4] and colors[3]. A press shows labels and schedules their fade.
			    pressedFlag = _press;
	            try {
	            	textPaint.setColor(pressedFlag ? colors[4] : colors[3]);
	            } catch (Exception e) {}
	            
	            if (pressedFlag) {
	            	showLabels = true;
	                scheduleMessage(1, 3000);
                }
				
			}
			
			// When bit 0 is clear, a press makes labels opaque and visible and a release schedules
			// the fade.
			if ((_type & 1) == 0) {
                if (_press) {
                    textPaint.setColor(textPaint.getColor() | 0xFF000000);
                    showLabels = true;
                } else {
                    scheduleMessage(1, 3000);
                }
            }

			invalidate();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	protected void scheduleMessage(int type, int delay) {
		super.scheduleMessage(type, delay);
		// Each new fade restarts from full opacity, because the fade lowers alpha from the current
		// colour.
		if (type == 1) {
			try {
				textPaint.setColor(textPaint.getColor() | 0xFF000000);
			} catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Called with each alpha the fade applies. It does nothing in this class.
	 */
	protected void setTextAlpha(int _alpha) {
	}

	// message 1 fades out the labels, message 2 animates scrolling towards scrollTarget
	@Override
	public void onMessage(Message msg) {
		try {
			// Each fade step lowers the label alpha by 17 and reposts itself after 200 ms. From
			// 255 that takes 15 steps, about 3 s, to reach 0.
			if ((pendingMessages & 1) != 0) {
				int col = textPaint.getColor() & 0x00FFFFFF;
				// The mask reads the alpha as 0..255. The shift in the next line is signed, but
				// shifting the result back by 24 still yields alpha minus 17.
				if ((textPaint.getColor() >> 24 & 0x000000FF) > 0 && highlightEnabled) {
					int alph = (textPaint.getColor() >> 24) - 17;
					setTextAlpha(alph);
					textPaint.setColor(col | (alph << 24));
					invalidate();
					Message cont = Message.obtain();
					cont.what = 1;
					handler.sendMessageDelayed(cont, 200);
				} else {
					// At alpha 0, or with highlighting off, the fade ends. Labels hide only while
					// highlighting is on, and the text colour returns to opaque for the next
					// display.
					handler.removeMessages(1);  
					pendingMessages = pendingMessages & ~1;
					showLabels = !highlightEnabled;
					textPaint.setColor(col | 0xFF000000);
					setTextAlpha(0xFF);
				}
			}

			if ((pendingMessages & 2) != 0) {
			    // While scrolling is locked no follow-up message is posted, so the animation
			    // pauses. Its bit in pendingMessages stays set.
			    if (scrollLocked) return;

				int lft = whiteKeys.get(0).getBounds().left; 
				if (lft != scrollTarget) {
					
					// Moves at most 3 px per step toward scrollTarget.
					int add = Math.min(3, Math.abs(Math.abs(lft)-Math.abs(scrollTarget))); 
					setScrollAbsolute(lft < scrollTarget ? lft + add : lft - add);

					Message cont = Message.obtain();
					cont.what = 2;
					// The delay is 10 ms divided by the remaining distance in integer maths, so it
					// is 0 ms whenever more than 10 px remain.
					handler.sendMessageDelayed(cont, 10/Math.abs(Math.abs(lft)-Math.abs(scrollTarget)));
				} else {
					handler.removeMessages(2);
					pendingMessages = pendingMessages & ~2;
                    // Once the target is reached, the labels shown during scrolling fade after 3
                    // s.
                    scheduleMessage(1, 3000);
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public int getMaxPointers() {
		// Up to ten pointers are tracked. Their ids also index bits of pointerMask.
		return 10;
	}

	public int getType() {
		// Type 0 is this white-key scrolling layout. The branches for types 1 and 2 elsewhere
		// apply only when this is overridden.
		return 0;
	}

	protected int chromaticToKeyIndex(int _note) {
		// Returns -1 in this class, so type 1 offsets are meaningful only when this is overridden.
		return -1;
	}

	/**
	 * One key as a Region holding its own bounds, plus the state that press, release, bends and
	 * drawing share. Its messages go to the outer Keyboard's listeners.
	 */
	public class Key extends Region implements Skinnable {
		
		/**
		 * renderStyle picks the fallback drawing (0 classic, 1 flat) and the velocity formula.
		 * midiNote is the note sent in messages.
		 */
		int renderStyle, touchIndex, midiNote;
		int initialNote, displayedNote;
		int keyHeight;
		boolean isBlackKey;
		boolean standing;
		
		/**
		 * Y of the last velocity calculation. sendPitchBend measures from it, and release resets
		 * it to -1.
		 */
		float touchY;
		
		protected static final int KEY_OFF = 0;
		protected static final int KEY_ON = 1;
		protected static final int KEY_INACTIVE = 3;
		/**
		 * KEY_OFF, KEY_ON or KEY_INACTIVE. Inactive keys ignore press, release, bends and
		 * velocity.
		 */
		int state = KEY_OFF;
		private Rect cachedBounds;
		int lastBend;
		int samePressureCount;
		int pendingValue;
		/**
		 * Reused across calls of buildMessage with the same gesture type, so callers must use its
		 * contents before the next call.
		 */
		private int[] messageBuffer;
		ComponentRenderer keyRenderer;
		int pressVelocity;
		/**
		 * -1 while no pointer owns the key. findKeyByPointer matches on it.
		 */
		int pointerId = -1;
		
		public Key(int xPos, int yPos, int keyWidth, int keyHeight, int noteNumber, boolean black, int target) {
			
			// The region spans xPos to xPos + keyWidth and yPos to yPos + keyHeight.
			super(xPos, yPos, keyWidth + xPos, yPos + keyHeight);
			this.keyHeight = keyHeight;
			midiNote = noteNumber;
			displayedNote = initialNote = midiNote;
			isBlackKey = black;
		}
		
		int computeVelocity(float _y, float _pressure, float _width, int _context) {

			// Inactive keys yield velocity 0.
			if (state == KEY_INACTIVE) return 0;

			int vel = 100;
            
			try {
				touchY = _y;

				switch (velocityMode) {
					case 1:
						// Styles 0 and 1 scale with depth: y 150 on a 300 px key gives 150 / 300 *
						// 127 = 63.
						if (renderStyle < 2) {
							vel = (int)((touchY / keyHeight) * 127f);
						} else {
							// For other styles a move (context 2) reuses the velocity stored at
							// the last touch-down.
							if (_context == 2) return lastVelocity;
							float tp = _y - getBounds().top;
							// The velocity peaks mid-key with a floor of 48. On a 200 px key, 50
							// px gives 63, 150 px gives 127 - 63 = 64, and 10 px gives 48.
							vel = tp < keyHeight / 2 ? Math.max(48, (int)(((tp) / (keyHeight / 2)) * 127f))
									: Math.max(48, 127 - (int)(((tp - keyHeight / 2) / (keyHeight / 2)) * 127f));
						}
						break;
					case 2:
						// An unchanged pressure keeps the default 100 and counts the repeat. A new
						// reading is scaled and capped at 127.
						if (_pressure == lastValue) {
							samePressureCount++;
						} else {
							samePressureCount = 0;
							vel = (int)Math.min(127f, _pressure * 127f * velocityScale);
                        }
						lastValue = _pressure;
						break;
					case 3:
						vel = fixedVelocity;
						break;
					case 4:
						vel = presetVelocity;
						break;
					default:
						break;
				}
            } catch (Exception e) {
				e.printStackTrace();
			}

			// Only touch-down calls (context 1) store the velocity that later moves reuse.
			if (_context == 1) lastVelocity = vel;
			
			return vel;
		}
		
		int getPointerId() {
			return pointerId;
		}
		
		boolean isOn() {
			return (state == KEY_ON);
		}
		
		void release() {
			try {
                // Keys that are not on are left alone, so releasing twice sends nothing twice.
                if (!isOn() || state == KEY_INACTIVE) return;

				setState(KEY_OFF);
				touchY = -1;
				pointerId = -1;
                // A standing key first sends note value -2, then loses the standing flag, so a
                // later release skips that message.
                if (standing) {
                    for (MessageSink listener : listeners) {
                        listener.onNoteMessage(keybedId, midiChannel, getNote(), -2);
                    }
                }
				standing = false;

				// Each release also sends a channel message that carries the note number.
				for (MessageSink listener : listeners) {
                    listener.onChannelMessage(keybedId, midiChannel, getNote());
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        void setState(int _state) {
			// Any state of 0 or below clears the pointer id.
			state = _state;
			if (_state <= 0) pointerId = -1;
		}

		protected void setPointerId(int id) {
			pointerId = id;
		}

		@Override
		public void setColors(int[] cp) {
			// Writes the outer Keyboard's colour array, so the change applies to every key.
			Keyboard.this.colors = cp;
		}

		@Override
		public void setRenderer(ComponentRenderer renderer) {
			this.keyRenderer = renderer;
		}
		
		@Override
		public String toString() {
			return "Key " + (isBlackKey ? "#" : "") + midiNote + "/" + getNote() + ", " + getBounds() + ", on: " + isOn() + ", standing " + standing;
		}

		@Override
		public Object getValue2(int what) {
			if (what == 116) {
				// Note name from ScaleTables plus midiNote / 12 - 2 as the octave: 60 gives
				// noteNames[0] followed by 3.
				return ScaleTables.noteNames[midiNote % 12] + String.valueOf(midiNote / 12 - 2);
			} else return null;
		}
		
		void press(int velocity) {
            // A key that is already on or inactive is not pressed again, so no duplicate note
            // message is sent.
            if (isOn() || state == KEY_INACTIVE) return;
            
            try {
                pressVelocity = velocity;

				setState(KEY_ON);
				for (MessageSink listener : listeners) {
					listener.onNoteMessage(keybedId, midiChannel, getNote(), pressVelocity);
                }
            } catch (Exception e) {
               e.printStackTrace();
            }
		}

		protected void setRenderStyle(int _style) {
			renderStyle = _style;
		}

		protected int[] buildMessage(int x, int y, int type, int velocity) {
			// {note, gesture type, x, y, velocity, octave width, key width, key height, pending value}
			if (messageBuffer == null || messageBuffer[1] != type || messageBuffer.length < 9) {
				messageBuffer = new int[9];
			}
            messageBuffer[0] = getNote();
            messageBuffer[1] = type;
            messageBuffer[2] = x;
            messageBuffer[3] = y;
            messageBuffer[4] = velocity;
            messageBuffer[5] = getOctaveWidth();
            messageBuffer[6] = getBounds().right - getBounds().left;
            messageBuffer[7] = getBounds().bottom - getBounds().top;
            messageBuffer[8] = pendingValue;

			return messageBuffer;
		}
		
		protected void setStanding(boolean _on) {
			// Listeners get value -1 for this key whether the flag is set or cleared.
			standing = _on;
			for (MessageSink listener : listeners) {
				listener.onNoteMessage(keybedId, midiChannel, getNote(), -1);
            }
		}

		// Continuously moving will produce pitch bend events.
		void sendPitchBend(float posY) {
			if (state == KEY_INACTIVE) return;
            else {
                try {
                    // The bend is centred on 64 and follows the vertical distance from touchY,
                    // clamped to 0..127. touchY 100 and posY 130 give 94.
                    int bnd = 64 + ((int) (posY - touchY));
					if (bnd > 127) bnd = 127;
					else if (bnd < 0) bnd = 0;
                    // Listeners are notified only when the bend value changes.
                    if (bnd == lastBend) return;

                    for (MessageSink listener : listeners) {
                        listener.onEvent(keybedId, midiChannel, getNote(), bnd);
                    }
                    lastBend = bnd;
                } catch (Exception e) {}
			}
		}
		
		protected int getNote() {
			return midiNote;
		}

		@Override
		public int getColor(int what) {
			if (what == 115)  {
                // Attribute bits: 1 black, 2 on, 4 standing, 8 inactive, 0x10 highlighting. A
                // pressed black key with highlighting gives 0x13.
                int keyAttribs = 0;
                if (isBlackKey) keyAttribs = 1;
                if (isOn()) keyAttribs |= 2;
                if (standing) keyAttribs |= 4;
				if (state == KEY_INACTIVE) keyAttribs |= 8;
				return highlightEnabled ? keyAttribs | 0x10 : keyAttribs;
			} else if (what == 117) {
				return midiNote;
			} else if (what == 119) {
				return pressVelocity;
			}
			
			return 0;
		}
		
		
		void drawKey(Canvas cv) {
			// An assigned skin renderer replaces the built-in drawing. renderStyle values other
			// than 0 and 1 draw nothing in the fallback.
			if (keyRenderer != null) keyRenderer.draw(cv);
			else {
				cachedBounds = getBounds();

				// Style 1 draws a flat dark key. It is brighter while on and brightened by 1.6 for
				// keys sharing the root note's pitch class.
				if (renderStyle != 0) {
					if (renderStyle == 1) {

	                    fillPaint.setShader(null);
	                    if (isOn()) fillPaint.setColor(0xFF2D2D2C);
	                    else fillPaint.setColor(0xFF232322);

	                    // Root keys also get a small dot near the bottom edge.
	                    boolean isRoot = (midiNote % 12) == (rootNote % 12);
	                    if (isRoot) fillPaint.setColor(DeviceUtils.scaleColor(fillPaint.getColor(), 1.6f));
	                    cv.drawRect(cachedBounds, fillPaint);

	                    strokePaint.setStrokeWidth(density * 1);
	                    strokePaint.setColor(0xFF040404);
	                    cv.drawLine(cachedBounds.right - 1, cachedBounds.top, cachedBounds.right - 1, cachedBounds.bottom, strokePaint);
	                    strokePaint.setColor(0xFF2E2E2E);
	                    if (midiNote == firstVisibleKey) cv.drawLine(cachedBounds.left + 1, cachedBounds.top, cachedBounds.left + 1, cachedBounds.bottom, strokePaint);
	                    else cv.drawLine(cachedBounds.left + 1, cachedBounds.top + density * 3, cachedBounds.left + 1, cachedBounds.bottom - density * 3, strokePaint);

	                    if (isRoot) {
	                        if (isBlackKey) fillPaint.setColor(isOn() ? 0xDD222222 : 0xAA000000);
	                        else fillPaint.setColor(isOn() ? 0xDD666666 : 0xAA555555);
	                        cv.drawCircle(cachedBounds.left + (cachedBounds.width() / 2), cachedBounds.bottom - (cachedBounds.width() / 2), cachedBounds.width() / 6, fillPaint);
	                    }

	                    if (isOn()) {
	                        // A pressed key gets four inset outlines whose alpha falls from 0.5 to
	                        // 0.2 times velocity / 127, plus a faint fill.
	                        float amp = (float) pressVelocity / 127f;
	                        for (int i = 0; i < 4; i++) {
	                            int c = colors[19];
	                            c = DeviceUtils.withAlpha(c, (0.5f - i * 0.1f) * amp);
	                            strokePaint.setColor(c);
	                            cv.drawRect(cachedBounds.left + i * density, cachedBounds.top + i * density, cachedBounds.right - i * density, cachedBounds.bottom - i * density, strokePaint);
	                        }
	                        fillPaint.setColor(DeviceUtils.withAlpha(colors[19], 0.05f * amp));
	                        cv.drawRect(cachedBounds.left + 5 * density, cachedBounds.top + 5 * density, cachedBounds.right - 5 * density, cachedBounds.bottom - 5 * density, fillPaint);

	                    }

	                    if (!highlightEnabled) {
	                        // With highlighting off each key shows a note-name badge. Views under
	                        // 200 density-independent pixels tall use a 0.6 times smaller text.
	                        boolean smallSize = lastHeight / density < 200;
	                        if (isBlackKey) fillPaint.setColor(0x88111111);
	                        else fillPaint.setColor(0x88666666);
	                        float t = smallSize ? 8 : 14, b = smallSize ? 8 : 14;
	                        // The badge is 4 density-scaled pixels in from the sides. Its height
	                        // adds one twelfth of the view height.
	                        RectF keyDim = new RectF(cachedBounds.left + 4 * density, t * density, cachedBounds.right - 4 * density, b * density + lastHeight / 12f);
	                        cv.drawRoundRect(keyDim, 3 * density, 3 * density, fillPaint);

	                        String nlab = ScaleTables.noteNames[midiNote % 12] + String.valueOf(midiNote / 12 - 2);

	                        textPaint.setTextSize(smallSize ? baseTextSize * 0.6f : baseTextSize);
	                        textPaint.getTextBounds(nlab, 0, nlab.length(), textBounds);
	                        textPaint.setColor((keyAlpha << 24) | 0x00AAAAAA);
	                        if (isOn()) textPaint.setColor(DeviceUtils.scaleColor(textPaint.getColor(), 1.5f));
	                        cv.drawText(nlab, cachedBounds.left + (cachedBounds.width() / 2) - (textBounds.width() / 2) - (isRoot ? 2 : 1) * density, keyDim.top + keyDim.height() / 2f + textBounds.height() / 2, textPaint);
	                    } else {
	                        if (isBlackKey) fillPaint.setColor(0xAA000000);
	                        else fillPaint.setColor(0xAA555555);
	                        cv.drawCircle(cachedBounds.left + (cachedBounds.width() / 2), cachedBounds.top + (cachedBounds.width() / 2), cachedBounds.width() / 6, fillPaint);
	                    }

	                    if (isOn()) fillPaint.setColor(0xFF2D2D2C);
	                    else fillPaint.setColor(0xFF232322);
	                    strokePaint.setColor(0xFF111111);
	                    cv.drawLine(cachedBounds.left, cachedBounds.top, cachedBounds.right, cachedBounds.top, strokePaint);
	                    if (midiNote == firstVisibleKey) cv.drawLine(cachedBounds.left + density, cachedBounds.top, cachedBounds.left + density, cachedBounds.bottom, strokePaint);
	                    strokePaint.setColor(0xFF000000);
	                    cv.drawLine(cachedBounds.left, cachedBounds.bottom, cachedBounds.right, cachedBounds.bottom, strokePaint);
						fillPaint.setShader(null);
					}

				} else if (!isBlackKey) {

					// A static standing white key uses the colour from pressedFlag. Otherwise
					// pressed keys use whiteKeyGradient and released keys blackKeyGradient, or
					// flat greys when gradients are off.
					if (staticLayout && standing) fillPaint.setColor(colors[pressedFlag ? 4 : 3]);
					else if (gradientsEnabled)  fillPaint.setShader(isOn() ? whiteKeyGradient : blackKeyGradient);
					else fillPaint.setColor(isOn() ? 0xFF707070 : 0xFFAAAAAA);

					cv.drawRect(cachedBounds, fillPaint);

					// Inactive keys in a scrolling layout are overlaid with the stripe texture,
					// rebuilt only when the key size changes.
					if (state == KEY_INACTIVE && !staticLayout) {
						if (keyTexture == null || keyTexture.getWidth() != cachedBounds.right - cachedBounds.left || keyTexture.getHeight() !=  cachedBounds.bottom - cachedBounds.top) keyTexture = (createKeyBitmap(cachedBounds.right - cachedBounds.left, cachedBounds.bottom - cachedBounds.top));
						cv.drawBitmap(keyTexture, null, cachedBounds, fillPaint);
					}

					fillPaint.setShader(null);

					fillPaint.setColor(0xFF000000);
					if (isOn() || state == KEY_INACTIVE) {
						// The border width is state * 3: 3 px for KEY_ON and 9 px for
						// KEY_INACTIVE.
						strokePaint.setStrokeWidth(state * 3);
						strokePaint.setColor(0xFF333333);
						cv.drawRect(cachedBounds, strokePaint);
						strokePaint.setStrokeWidth(1.0f);
						strokePaint.setColor(0xFF000000);
					}
					// Density-2 screens wider than 1400 px in portrait or 2000 px in landscape get
					// a fixed 3 px outline. Others use the density, with a minimum of 1.5.
					if ((density == 2.0f) && (screenWidth > (screenWidth < screenHeight ? 1400 : 2000))) {
						strokePaint.setStrokeWidth(3.0f);
					} else {
						strokePaint.setStrokeWidth(density >= 2.0f ? density : 1.5f);
					}
					cv.drawRect(cachedBounds, strokePaint);

					// Scrolling layouts draw a small triangle centred on the key's left edge,
					// ending at y = top + bottom, which is the bottom edge when top is 0.
					if (!staticLayout) {
						if (trianglePath == null) trianglePath = new Path();
						trianglePath.reset();
						trianglePath.moveTo(cachedBounds.left, cachedBounds.top + cachedBounds.bottom - 3 * density);
						trianglePath.lineTo(cachedBounds.left + 3 * density, cachedBounds.top + cachedBounds.bottom);
						trianglePath.lineTo(cachedBounds.left - 3 * density, cachedBounds.top + cachedBounds.bottom);
						trianglePath.close();
						cv.drawPath(trianglePath, fillPaint);
					} else if (screenWidth > 800) {
						fillPaint.setColor(0xFF000000);
						cv.drawRect(cachedBounds.left, cachedBounds.bottom - density, cachedBounds.left + density, cachedBounds.bottom, fillPaint);
						cv.drawRect(cachedBounds.right - density, cachedBounds.bottom - density, cachedBounds.right, cachedBounds.bottom, fillPaint);
					}

				} else {
					
					Rect r = getBounds();

					// Released black keys get the bevelled look only in scrolling layouts and when
					// at least 8 px wide. Densities below 1 use smaller insets.
					if (!isOn()) {
						if ((r.right - r.left) >= 8 && !staticLayout) {
							fillPaint.setShader(null);
							fillPaint.setColor(0xFF282828);
							if (state == KEY_INACTIVE) fillPaint.setColor(0xFF555555);

							// Each pair of insets draws the side bevel lines, shorter toward the
							// middle. Then the top face is filled with the highlight gradient, or
							// with grey for inactive keys.
							if (density >= 1.0f) {
								cv.drawRect(r.left + 7, r.bottom - (int)(r.bottom * 0.07f), r.right - 7, r.bottom - 4, fillPaint);
							} else {
								cv.drawRect(r.left + 5, r.bottom - (int)(r.bottom * 0.03f), r.right - 5, r.bottom - 6, fillPaint);
							}
							if (density >= 1.0f) {
								cv.drawRect(r.left + 3, r.top + 1, r.left + 3, r.bottom - 7, fillPaint);
								cv.drawRect(r.left + 5, r.top + 1, r.left + 5, r.bottom - 10, fillPaint);
								cv.drawRect(r.left + 7, r.top + 1, r.left + 7, r.bottom - 13, fillPaint);
								cv.drawRect(r.right - 7, r.top + 1, r.right - 7, r.bottom - 13, fillPaint);
								cv.drawRect(r.right - 5, r.top + 1, r.right - 5, r.bottom - 10, fillPaint);
								cv.drawRect(r.right - 3, r.top + 1, r.right - 3, r.bottom - 7, fillPaint);
								if (state == KEY_INACTIVE) fillPaint.setColor(0xFF555555);
								else fillPaint.setShader(keyHighlightGradient);
								cv.drawRect(r.left + 6, r.top + 1, r.right - 6, r.bottom - 8 * density, fillPaint);
							} else {
								cv.drawRect(r.left + 1, r.top + 1, r.left + 1, r.top + r.bottom - 4, fillPaint);
								cv.drawRect(r.left + 3, r.top + 1, r.left + 3, r.top + r.bottom - 7, fillPaint);
								cv.drawRect(r.left + 4, r.top + 1, r.left + 4, r.top + r.bottom - 10, fillPaint);
								cv.drawRect(r.right - 4, r.top + 1, r.right - 4, r.top + r.bottom - 10, fillPaint);
								cv.drawRect(r.right - 3, r.top + 1, r.right - 3, r.top + r.bottom - 7, fillPaint);
								cv.drawRect(r.right - 1, r.top + 1, r.right - 1, r.top + r.bottom - 4, fillPaint);
								if (state == KEY_INACTIVE) fillPaint.setColor(0xFF444444);
								else fillPaint.setShader(keyHighlightGradient);
								cv.drawRect(r.left + 5, r.top + 1, r.right - 5, r.top + r.bottom - 8, fillPaint);
							}
							
							// Inactive black keys get the grid texture, cached like the white-key
							// stripes.
							if (state == KEY_INACTIVE) {
								if (scrollKeyTexture == null || scrollKeyTexture.getWidth() != (r.right - r.left) || scrollKeyTexture.getHeight() !=  (r.bottom - r.top)) scrollKeyTexture = (createGridBitmap(r.right - r.left, r.bottom - r.top));
								cv.drawBitmap(scrollKeyTexture, null, r, fillPaint);
							}
						}
						fillPaint.setShader(null);
					} else {
						// A pressed black key shows the track gradient over its top. A strip in
						// colors[0] covers its lower 4 or 8 px.
						if (staticLayout && standing) fillPaint.setColor(colors[3]);
						else fillPaint.setShader(scrollTrackGradient);
						cv.drawRect(r.left + 5, r.top + 1, r.right - 5, r.top + r.bottom - (density < 1.0f ? 4 : 8), fillPaint);
						fillPaint.setShader(null);
						fillPaint.setColor(colors[0]);
						cv.drawRect(r.left + 5, r.top + r.bottom - (density < 1.0f ? 4 : 8), r.right - 5, r.top + r.bottom, fillPaint);
					}
				}
			}
		}

		public void drawOffset(Canvas cv, int x, int y) {}
	}
	
	protected void buildKeys() {
		try {
			// Keys are rebuilt from scratch, so any pressed or standing state is discarded on
			// relayout.
			allKeys.removeAllElements();
			blackKeys.removeAllElements();
			whiteKeys.removeAllElements();
		} catch (Exception e) {}

		try {
	        int xOffset;

			// Gradient lengths follow the current key heights, which is why they are created here
			// and not in initialize.
			whiteKeyGradient = new LinearGradient(0, 20, 0, whiteKeyHeight, 0xFF737373, 0xFF393939, Shader.TileMode.CLAMP);
			blackKeyGradient = new LinearGradient(0, -20, 0, whiteKeyHeight, 0xFFB3B3B3, 0xFF595959, Shader.TileMode.CLAMP);
			// When Build.MANUFACTURER contains that string, the black key highlight gradient uses
			// darker colours.
			if (Build.MANUFACTURER.toLowerCase().indexOf("htc") != -1) keyHighlightGradient = new LinearGradient(0, -20, 0, blackKeyHeight  / 2, 0xFF363636, 0xFF101010, Shader.TileMode.CLAMP);
			else keyHighlightGradient = new LinearGradient(0, -20, 0, blackKeyHeight / 2, 0xFF474747, 0xFF181818, Shader.TileMode.CLAMP);
			scrollTrackGradient = new LinearGradient(0, -20, 0, blackKeyHeight / 2, 0xFF444444, 0xFF333333, Shader.TileMode.CLAMP);
			
			new LinearGradient(0, (int)(blackKeyHeight * 0.25f), 0, blackKeyHeight, 0xFF000000, 0xFF2B2B2B, Shader.TileMode.CLAMP);
			new LinearGradient(0, 0, 0, 12, 0xFF000000, 0x00383838, Shader.TileMode.CLAMP);

			// Scrolling layouts start with octave octaveShift at the left edge. Static layouts
			// start at 0.
			if (staticLayout) xOffset = 0;
			else xOffset = -(octaveShift * 7 * noteWidth); 
			
			// Creates keyCount white keys of noteWidth each, with MIDI numbers taken from
			// whiteKeyNotes.
			for (int i = 0; i < keyCount; i++) {

	            int note = whiteKeyNotes[i];
	            whiteKeys.add(new Key(xOffset, 0, noteWidth, whiteKeyHeight, note, false, getId()));
				xOffset += noteWidth;
			}

			if (staticLayout) xOffset = 0;
			else xOffset = -(octaveShift * 7 * noteWidth);
			int accum = 0;
			// Each pass places the five black keys of an octave (offsets 1, 3, 6, 8 and 10)
			// centred on the white key boundaries, advancing seven key widths in total.
			for (int i = 0; i < 11; i++) {
				xOffset += noteWidth; 
				blackKeys.add(new Key(xOffset - blackKeyWidth / 2, 0, blackKeyWidth, blackKeyHeight, accum + 1, true, getId()));
				xOffset += noteWidth;
				blackKeys.add(new Key(xOffset - blackKeyWidth / 2, 0, blackKeyWidth, blackKeyHeight, accum + 3, true, getId()));
				xOffset += (noteWidth * 2);
				blackKeys.add(new Key(xOffset - blackKeyWidth / 2, 0, blackKeyWidth, blackKeyHeight, accum + 6, true, getId()));
	            // The eleventh octave stops after offset 6 (notes 121, 123 and 126), so 53 black
	            // keys and 75 white keys together cover MIDI 0..127.
	            if (i >= 10) break;
				xOffset += noteWidth;
				blackKeys.add(new Key(xOffset - blackKeyWidth / 2, 0, blackKeyWidth, blackKeyHeight, accum + 8, true, getId()));
				xOffset += noteWidth;
				blackKeys.add(new Key(xOffset - blackKeyWidth / 2, 0, blackKeyWidth, blackKeyHeight, accum + 10, true, getId()));
				xOffset += noteWidth;
				accum += 12;
			}
			// Black keys go in first, matching the order hit tests over allKeys rely on.
			allKeys.addAll(blackKeys);
	        allKeys.addAll(whiteKeys);

	        if (renderer != null) {
	            renderer.setGeometry(lastWidth, lastHeight, density);
	        }

			// New keys start as KEY_OFF, so the current scale is applied again to mark inactive
			// notes.
			setActiveNotes(activeNotes, rootNote);
		} catch (Exception e) {}
	}

	/**
	 * Lays out the keys on the first pass after a size reset, then draws keys and labels.
	 */
	protected void drawKeyboard(Canvas cv) {

		try {

			// Balanced by the restore at the end of the try block.
			cv.save();

			resetSizeIfChanged(0, 0);

            // A negative size, set by setNumOctaves, resetCoordinates or clearTouchState, triggers
            // a full layout on this draw.
            if (lastWidth < 0 || lastHeight < 0) {
                cv.getClipBounds(clipBounds);
                if (staticLayout) {
                    topOffset = clipBounds.top;
                    // Static layouts take the width either from the clip width, when bit 0 of
                    // setFlags is set, or from the clip's right edge.
                    if (lowBitFlag) {
                        lastWidth = clipBounds.right - clipBounds.left;
                        lastHeight = clipBounds.bottom - clipBounds.top;
                    } else {
                        lastWidth = clipBounds.right;
                        lastHeight = clipBounds.bottom - clipBounds.top;
                    }
                    gradientsEnabled = lastWidth > 640;
                } else {
                    lastWidth = clipBounds.right;
                    lastHeight = clipBounds.bottom - clipBounds.top;
                }

                // The key count is fixed at 75 whatever the octave setting; numOctaves only
                // decides how many fit on screen.
                keyCount = 75;
                screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
                // On API 17 and later the real display width is used when the context is an
                // Activity. Otherwise the resource width is kept, because the failed cast is
                // ignored.
                if (Build.VERSION.SDK_INT >= 17) {
                    try {
                        Display dm = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
                        DisplayMetrics dms = new DisplayMetrics();
                        dm.getRealMetrics(dms);
                        screenWidth = dms.widthPixels;
                    } catch (Exception e) {
                    }
                }

                // Both operands are ints, so the division truncates. A scrolling keybed fits
                // numOctaves * 7 + 1 keys: 1200 px and 1 octave give 150 px keys.
                if (!staticLayout) noteWidthFloat = lastWidth / (numOctaves * 7 + 1);
                else noteWidthFloat = lastWidth / 75f;

                noteWidth = (int)noteWidthFloat;

                whiteKeyHeight = lastHeight;
                // Black keys are 60 percent of the white key width and height, so 150 px keys give
                // 90 px black keys.
                blackKeyWidth = (int)(noteWidth * 0.6f);
                blackKeyHeight = (int)(whiteKeyHeight * 0.6f);
                contentWidth = noteWidth * keyCount;

                // Static keybeds narrower than the view are centred. For example, 1000 px gives 13
                // px keys, 975 px of content and an offset of 12.
                if (staticLayout && contentWidth < lastWidth) centerOffset = (lastWidth - contentWidth) / 2;

                getLocationOnScreen(screenOffset);

                // The sizes above must be set first, because buildKeys and the gradients read
                // them.
                buildKeys();

                repositionKeys(0, topOffset, contentWidth, topOffset + lastHeight);

                // Applies the scroll position stored while noteWidth was still 0.
                if (!staticLayout) onNoteChanged(4, initialScroll, initialScroll / 10);
            }

			Key k;
			Rect r;
			// Recomputed below as the first white key that overlaps the screen, together with
			// baseNote2 and firstWhite.
			firstVisibleKey = -1;

			for (int i = 0; i < whiteKeys.size(); i++) {

				k = whiteKeys.get(i);
				r = k.getBounds();
				
				// Off-screen white keys are skipped in scrolling layouts, which also keeps them
				// from setting firstVisibleKey.
				if (!staticLayout && (r.right <= 0 || r.left > screenWidth)) continue;
                else if (!staticLayout && firstVisibleKey < 0) {
                    firstVisibleKey = i;
                    baseNote2 = k.midiNote;
                    firstWhite = i;
                }
				
				// After each key, the first visible key and every C are labelled with note and
				// octave, but only in scrolling layouts and while labels are shown.
				k.drawKey(cv);

				// label keys and octaves
				if (showLabels && (i == firstVisibleKey || i % 7 == 0)) {
					textPaint.setTextSize(baseTextSize);
					String note = noteLabel(true, i);
					int w = getTextWidth(note);
                    if (!staticLayout) cv.drawText(note, r.left + (noteWidth / 2 - w / 2), r.bottom - (10 * density), textPaint);
				}
				
				// In program change mode keys within twelve semitones above baseNote2 get their
				// overlay label. The vertical offset bbs grows with screen height: 20 up to 240
				// px, 30 up to 320 px, 50 from 720 px, otherwise 40.
				if (!staticLayout && prgChangeEnabled && baseNote2 >= 0) {

					int bbs = 40;
					if (screenHeight >= 720) bbs = 50;
					if (screenHeight <= 240) bbs = 20;
					else if (screenHeight <= 320) bbs = 30;

					if (k.midiNote - baseNote2 < keyLabels.length) {
						textPaint.setTextSize(baseTextSize);
						int basecol = textPaint.getColor();
						textPaint.setColor(0xBB080808);
						String label = keyLabels[k.midiNote - baseNote2];
						int w = getTextWidth(label);
						cv.drawText(label, r.left + (noteWidth / 2 - w / 2), blackKeyHeight + bbs, textPaint);

						// The fourth visible white key also shows the program number, placed no
						// lower than the key height allows.
						if (i - firstVisibleKey == 3) {
							textPaint.setTextSize(prgTextSize);
							textPaint.setColor(0xDD080808);
							String num = prgNumberText.toString();
							w = getTextWidth(num);
							cv.drawText(num, r.left + (noteWidth / 2 - w / 2), Math.min(whiteKeyHeight - prgTextSize / density, blackKeyHeight + (bbs * 3 - 10)), textPaint);
							textPaint.setTextSize(baseTextSize);
						} else if (i - firstVisibleKey == 6 || i - firstVisibleKey == 7) {
							// The seventh and eighth visible white keys show the minus and plus
							// marks.
							textPaint.setTextSize(baseTextSize * 1.1f);
							textPaint.setColor(0xBB080808);
							w = getTextWidth("+");
							cv.drawText("-", r.left + (noteWidth / 2f - w / 2), blackKeyHeight / 5, textPaint);
							cv.drawText("+", r.left + (noteWidth / 2f - w / 2), blackKeyHeight / 1.8f, textPaint);
							textPaint.setTextSize(baseTextSize);
						}
						textPaint.setColor(basecol);
					}
				}
			}
	
			for (int i = 0; i < blackKeys.size(); i++) {
				k = blackKeys.get(i);
				r = k.getBounds();
				
				// Black keys are always filled first. Static standing keys stop there, and without
				// gradients black keys keep only the plain fill.
				if (!staticLayout && (r.right < 0 || r.left > screenWidth)) continue;

				if (staticLayout && k.standing) {
					fillPaint.setColor(colors[pressedFlag ? 4 : 3]);
					cv.drawRect(r.left, r.top + 2, r.right, r.bottom, fillPaint);
				} else {
					fillPaint.setColor(0xFF000000);
					cv.drawRect(r, fillPaint);
				}

				if (staticLayout && k.standing) continue;
				if (!gradientsEnabled) continue;

				k.drawKey(cv);

                // Program change labels on black keys use lighter text. Offsets 10 and 11 add the
                // minus and plus marks.
                if (!staticLayout && prgChangeEnabled && baseNote2 >= 0 && k.midiNote > baseNote2) {
                    if (k.midiNote - baseNote2 < keyLabels.length) {
                        int basecol = textPaint.getColor();
                        textPaint.setColor(0xAADDDDDD);
                        textPaint.setTextSize(baseTextSize * 0.9f);
                        String label = keyLabels[k.midiNote - baseNote2];
                        int w = getTextWidth(label);
                        cv.drawText(label, r.left + ((r.right - r.left) / 2 - w / 2), blackKeyHeight - (18 * density), textPaint);
                        if (k.midiNote - baseNote2 == 10 || k.midiNote - baseNote2 == 11) {
                            textPaint.setTextSize(baseTextSize * 1.3f);
                            textPaint.setColor(0xAADDDDDD);
                            w = getTextWidth("+");
                            cv.drawText("-", r.left + (blackKeyWidth / 2 - w / 2), blackKeyHeight / 5, textPaint);
                            cv.drawText("+", r.left + (blackKeyWidth / 2 - w / 2), blackKeyHeight / 1.8f, textPaint);
                            textPaint.setTextSize(baseTextSize);
                        }
						textPaint.setTextSize(baseTextSize);
                        textPaint.setColor(basecol);
                    }
                }
            }

			if (!staticLayout) {
                // Everything right of the intended key count is painted with colors[0]. With 2
                // octaves and 53 px keys, 795 px to the view width is covered, hiding the extra
                // keys.
                int max_x = (numOctaves * 7 + 1) * noteWidth;
                fillPaint.setColor(colors[0]);
                cv.drawRect(max_x, 0, lastWidth, whiteKeyHeight, fillPaint);
            }

			cv.restore();
        } catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public boolean accept(MotionEvent ev, int pointer) {
		
		// The view's screen position is refreshed on every event, and all coordinates below are
		// made view-relative with it.
		getLocationOnScreen(screenOffset);

		// Static layouts accept events but never play keys.
		if (staticLayout) return true;

		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		boolean blackKeyHit = false;

		if (action == MotionEvent.ACTION_UP) {
			// The last pointer has lifted, so every pointer bit is cleared.
			pointerMask = 0;
            
			if (mode == 1) {
				// In MPE mode all touch rectangles are cleared (pointer -1) and active keys are
				// set off without listener messages. Inactive keys keep their state.
				mpeRects = mpeGenerator.updateRects(null, null, -1);
                for (Key k : allKeys) {
                    k.setState(k.state == Key.KEY_INACTIVE ? Key.KEY_INACTIVE : Key.KEY_OFF);
                }
				invalidate();
				return true;
			}

			// Keys that are not standing are released if on. A standing key is released only when
			// the final pointer lifts on top of it.
			for (Key k : allKeys) {
				boolean contains = k.contains((int) ev.getX() - screenOffset[0], (int) ev.getY() - screenOffset[1]);
				if (!k.standing || contains) {
					if (contains) k.release();
					else if (k.isOn()) k.release();
				}
			}

			// After the final lift listeners get channel value -1.
			for (MessageSink listener : listeners) {
                listener.onChannelMessage(keybedId, midiChannel, -1);
            }
			invalidate();
		} else if ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
			
			// This clears only the lifted pointer's bit, so the mask keeps the other bits.
			pointerMask &= ~(1 << ev.getPointerId(pointer));
			
			// MPE keys are found by pointer id, because positions may overlap while sliding.
			if (mode == 1) {
			    mpeRects = mpeGenerator.updateRects(null, null, ev.getPointerId(pointer));
				// the key is looked up by pointer ID, because looking it up by position will not discriminate between keys when gliding past
				Key pk = findKeyByPointer(ev.getPointerId(pointer));
				if (pk != null) pk.setState(Key.KEY_OFF);
				invalidate();
				return true;
			}

			// Outside MPE the key under the lifted pointer is released. Once no key is held,
			// listeners get channel value -2.
			Key k = keyAt((int)ev.getX(pointer) - screenOffset[0], (int)ev.getY(pointer) - screenOffset[1]);

            if (k == null) return true;

			k.release();
            if (!anyKeyOn()) {
                for (MessageSink listener : listeners) {
                    listener.onChannelMessage(keybedId, midiChannel, -2);
                }
            }
			invalidate();
		} else if (action == MotionEvent.ACTION_DOWN) {
			
			// Marks this pointer as down so its later move events are processed.
			pointerMask |= 1 << ev.getPointerId(pointer);
			Key k = keyAt((int)ev.getX() - screenOffset[0], (int)ev.getY() - screenOffset[1]);
			if (k == null) return true;
			if (k.state == Key.KEY_INACTIVE) return true;
			// The first pointer is recorded as id 0. Touches on no key or on an inactive key are
			// consumed without effect.
			k.setPointerId(0);
			
			// Context 1 stores this velocity so later slides onto keys with other render styles
			// reuse it.
			int vel = k.computeVelocity(ev.getY() - screenOffset[1], ev.getPressure(0), ev.getSize(pointer), 1);

			if (mode == 1) {
				// MPE touch-down passes gesture type 2 with a touch radius of 75 density-scaled
				// pixels. The key is only marked on; the generator produces the messages.
				mpeRects = mpeGenerator.updateRects(k.buildMessage((int)ev.getX() - screenOffset[0], (int)ev.getY() - screenOffset[1],
						2, vel), mpeGenerator.processTouch(ev, pointer, screenOffset, (int)(density * 75), getId()), 0);
				k.setState(Key.KEY_ON);
				invalidate();
				return true;
			}

			// Touching a standing key releases it instead of sounding it again.
			if (k.standing) {
				k.release();
				invalidate();
				return true;
			}

			k.press(vel);
			invalidate();
			
		} else if ((action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
			pointerMask |= 1 << ev.getPointerId(pointer);
			Key k = keyAt((int)ev.getX(pointer) - screenOffset[0], (int)ev.getY(pointer) - screenOffset[1]);
			if (k == null) return true;
			if (k.state == Key.KEY_INACTIVE) return true;
			// Same as the first touch, but with this pointer's own id, pressure and gesture type
			// 3.
			k.setPointerId(ev.getPointerId(pointer));

			int vel = k.computeVelocity(ev.getY(pointer) - screenOffset[1], ev.getPressure(pointer), ev.getSize(pointer), 1);

			if (mode == 1) {
				mpeRects = mpeGenerator.updateRects(k.buildMessage((int)ev.getX(pointer) - screenOffset[0], (int) ev.getY(pointer) - screenOffset[1], 
								3, vel), mpeGenerator.processTouch(ev, pointer, screenOffset, (int)(density * 75), getId()), 0);
				k.setState(Key.KEY_ON);
				invalidate();
				return true;
			}

			if (k.standing) {
				k.release();
				invalidate();
				return true;
			}

			k.press(vel);
			invalidate();
			
		} else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
			
			// Moves from pointers that are not down according to pointerMask are ignored.
			if ((pointerMask & (1 << ev.getPointerId(pointer))) == 0) return true;
			
			boolean changed = false;
            for (Key k : allKeys) {

                // Outside this key only the key held by this pointer is handled. MPE mode skips
                // this branch entirely.
                if (!k.contains((int) ev.getX(pointer) - screenOffset[0], (int) ev.getY(pointer) - screenOffset[1])) {
                    if (mode == 1 || k.getPointerId() != ev.getPointerId(pointer)) continue;

                    // Leaving through the top or bottom while still within the key's width counts
                    // as a vertical exit. Leaving sideways releases the key.
                    if (ev.getX(pointer) - screenOffset[0] > k.getBounds().left && ev.getX(pointer) - screenOffset[0] < k.getBounds().right &&
                            (ev.getY(pointer) - screenOffset[1] > k.getBounds().bottom || ev.getY(pointer) - screenOffset[1] < k.getBounds().top)) { // glissando over key end / top

                        int touchRegion;
                        if (ev.getY(pointer) - screenOffset[1] > k.getBounds().bottom) {
                            touchRegion = 1;
                        } else if (ev.getY(pointer) - screenOffset[1] < k.getBounds().top) {
                            touchRegion = 2;
                        } else {
                            touchRegion = 0;
                        }

                        // Wipe direction 1 makes any vertical exit latch the key as standing.
                        // Direction 2 latches only an exit above the top (region 2).
                        if (wipeDirection > 0 && touchRegion > 0) {
                            if (wipeDirection == 1 || wipeDirection == 2 && touchRegion == 2) {
                                k.setStanding(true);
                            }
                        }
                        // While no non-standing key is held, listeners get channel value -1.
                        if (getScrollable()) {
                            for (MessageSink listener : listeners) {
                                listener.onChannelMessage(keybedId, midiChannel, -1);
                            }
                        }
                    } else {
                        // Standing keys survive a sideways exit.
                        if (k.standing) continue;
                        k.release();
                    }
                } else {

                    if (mode == 1) {
                        try {
                            // In MPE mode a white key gives way to the neighbouring black key a
                            // semitone away when that key spans the pointer's x at y 20.
                            // findKeyByPitch returning null is caught.
                            if (!k.isBlackKey && k.midiNote > 1 && findKeyByPitch(k.midiNote - 1, true).contains((int) ev.getX(pointer) - screenOffset[0], 20)) {
                                k = findKeyByPitch(k.midiNote - 1, true);
                            } else if (!k.isBlackKey && k.midiNote < 126 && findKeyByPitch(k.midiNote + 1, true).contains((int) ev.getX(pointer) - screenOffset[0], 20)) {
                                k = findKeyByPitch(k.midiNote + 1, true);
                            }
                        } catch (NullPointerException e) { // findKeyByPitch may return null
                        }
                        // MPE moves pass gesture type 4 with no velocity, and the first key under
                        // the pointer ends the scan.
                        mpeRects = mpeGenerator.updateRects(k.buildMessage((int) ev.getX(pointer) - screenOffset[0], (int) ev.getY(pointer) - screenOffset[1],
                                4, -1), mpeGenerator.processTouch(ev, pointer, screenOffset, (int) (density * 75), getId()), ev.getPointerId(pointer));

                        invalidate();
                        return true;
                    }

                    // A white key under a black key is not pressed. The black key gets the bend
                    // and the scan stops.
                    if (!k.isOn()) {
                        if (!k.isBlackKey) {
                            // Relies on the same overlap that keyAt resolves by testing black keys
                            // first.
                            for (Key bk : blackKeys) {
                                if (bk.contains((int) ev.getX(pointer) - screenOffset[0], (int) ev.getY(pointer) - screenOffset[1])) {
                                    bk.sendPitchBend(ev.getY(pointer) - screenOffset[1]);
                                    blackKeyHit = true;
                                    break;
                                }
                            }
                            if (blackKeyHit) break;
                        }

                        // Sliding onto a key presses it with move context 2 and hands it to this
                        // pointer.
                        k.press(k.computeVelocity(ev.getY(pointer) - screenOffset[1], ev.getPressure(pointer), ev.getSize(pointer), 2));
                        k.setPointerId(ev.getPointerId(pointer));

                        changed = true;
                        break;
                    }

                    // A held white key is released when the pointer reaches an overlapping black
                    // key. Otherwise vertical movement bends the key.
                    if (!k.standing) {
                        if (!k.isBlackKey) {
                            for (Key bk : blackKeys) {
                                if (bk.contains((int) ev.getX(pointer) - screenOffset[0], (int) ev.getY(pointer) - screenOffset[1])) {
                                    k.release();
                                    invalidate();
                                    return true;
                                }
                            }
                        }
                        // Bends are measured from touchY, the y at which the key's velocity was
                        // last computed.
                        k.sendPitchBend(ev.getY(pointer) - screenOffset[1]);
                        continue;
                    }

                    // A standing key under the pointer stays latched while a black key covers the
                    // point. Otherwise the move releases it.
                    if (!k.isBlackKey) {
                        for (Key bk : blackKeys) {
                            if (bk.contains((int) ev.getX(pointer) - screenOffset[0], (int) ev.getY(pointer) - screenOffset[1])) {
                                return true;
                            }
                        }
                    }
                    // Any key passing through these branches marks the view for redraw.
                    k.release();
                }
                changed = true;
            }
			if (changed) invalidate();
			return true;
		} 

		return true;
	}

	private Key findKeyByPointer(int index) {
	    for (Key k : allKeys) {
            // Keys without a pointer hold -1, so a valid id matches only a key pressed by that
            // pointer.
            if (k.pointerId == index) return k;
        }
        return null;
    }

    public void setScrollAbsolute(int val) {

		try {
			Key k;
			Rect r = new Rect();
			int x = val;

			// White keys are laid out edge to edge from val, each noteWidth wide.
			for (Iterator<Key> i = whiteKeys.iterator(); i.hasNext();) {
                k = i.next();
				r.left = x;
				r.right = noteWidth + x;
				// The Rect's top stays 0, so keys are placed at the top of the view.
				r.bottom = whiteKeyHeight;
				k.set(r);
				x += noteWidth;
			}

			// Black keys are nudged by 13 percent of their width: C# and F# to the left, D# and A#
			// to the right, G# stays centred.
			int offShift = (int)(blackKeyWidth * 0.13f);
			int count = 0;
			// black keys are placed from the original offset
			x = val;
			for (Iterator<Key> i = blackKeys.iterator(); i.hasNext(); ) {
				k = i.next();
				x += noteWidth;
				r.left = x - blackKeyWidth / 2;
				// Using ceil keeps odd widths whole: 31 px gives left x - 15 and right x + 16.
				r.right = (int)Math.ceil((float)blackKeyWidth / 2f) + x;
				r.bottom = blackKeyHeight;

                // count is the position in the five-key cycle C#, D#, F#, G#, A#, matching the
                // order buildKeys creates them in.
                if (count == 0 || count == 2) {
					r.left -= offShift;
					r.right -= offShift;
				} else if (count == 1 || count == 4) {
					r.left += offShift;
					r.right += offShift;
				}
                k.set(r);

				count++;
                // An extra key width is skipped after D# (no E/F black key) and after A# (no B/C
                // black key), so each cycle advances seven widths.
                if (count == 2) x += noteWidth;
                if (count == 5) {
                    count = 0;
                    x += noteWidth;
                }
			}

			invalidate();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void setScrollPercentage(int _perc) {
		scrollPercent = _perc;
		// The value is in tenths of a white key minus one whole key. With 40 px keys, 215 gives 20
		// * 40 + 4 * 5 = 820, so the offset is -820.
		int octave = (int)(_perc / 10) - 1;
		setScrollAbsolute(-((octave * noteWidth) + (noteWidth / 10) * (_perc % 10)));
	}
	
	/**
	 * <b>Internal use only</b>.
	 * 
	 * @param dir
	 */
	public void setWipeDir(int dir) {
		// 1 latches a key on any vertical exit, 2 only on an exit above the top. Other values
		// leave keys unlatched.
		wipeDirection = dir;
	}

}
