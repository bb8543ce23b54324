/*
 * A keyboard that shows only the notes of one scale as a row of equal-width keys, built by
 * repeating the activeNotes intervals above rootNote octave by octave up to MIDI note 127. Keys
 * are built on the first drawKeyboard, once the clip gives noteWidth and key height; afterwards
 * setActiveNotes rebuilds them, onNoteChanged with flag 4 and setScrollAbsolute slide the row
 * horizontally, and repositionKeys moves it to a new origin.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import de.rennotro.controlsurface.DeviceUtils;

public class ScalePad extends Keyboard {
	private int visibleKeys = 10;
	private float keyScale = 1f;
	
	public ScalePad(Context context) {
		this(context, null);
	}

	public ScalePad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScalePad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public int getType() {
		return 1;
	}
	
	@Override
	public void setActiveNotes(int[] notes, int root) {
		activeNotes = notes;
		rootNote = root;
		
		// Before the first draw no keys exist; drawKeyboard will build them with these values.
		if (allKeys.size() == 0) return;
		buildKeys();
		invalidate();
	}
		
	@Override
	protected void repositionKeys(int left, int top, int right, int bottom) {
		clipBounds = new Rect(left, top, right, bottom);
		if (allKeys.size() <= 0) return;
		// Only when the origin moves are all keys shifted by the same horizontal difference and
		// snapped to the new top and key height.
		if (left != allKeys.get(0).getBounds().left || top != allKeys.get(0).getBounds().top) { 
			Rect r; 
			int diff = left - (int)allKeys.get(0).getBounds().left;
			for (Key k: allKeys) { 
				r = k.getBounds();
				r.top = top;
				r.left += diff;
				r.right = r.left + noteWidth;
				r.bottom = top + whiteKeyHeight ;
				k.set(r);
			}
		}
	}

	@Override
	protected void buildKeys() {
		try {
		
		allKeys.removeAllElements();
		blackKeys.removeAllElements();
		whiteKeys.removeAllElements();

		Key k;
		int octave = 0;
		int noteIndex = -1;
				
		// Root 60 with intervals {0, 2, 4} gives 60, 62, 64, 72, 74, 76 and so on, stopping at the
		// first note of 128 or above. An empty activeNotes throws on the first lookup, and the
		// catch leaves the key lists empty.
		for (int i = 0; i < 128;) {
			noteIndex++;
			if (noteIndex >= activeNotes.length) {
				noteIndex = 0;
				octave += 12;
			}

			i = rootNote + octave + activeNotes[noteIndex];
			if (i >= 128) break;
			
			// Keys sit side by side in build order, so a key's x is its index times noteWidth.
			k = new Key(allKeys.size() * noteWidth, 0, noteWidth, whiteKeyHeight, i, blackNoteFlag(i) == 1, getId());
			k.setRenderStyle(1);
			if (k.isBlackKey) blackKeys.add(k);
			else whiteKeys.add(k);
			allKeys.add(k);
		} 
		if (renderer != null) renderer.setGeometry(lastWidth, lastHeight, density);
		
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
	public int getOctaveWidth() { return noteWidth * 12; } 
	@Override
	protected int chromaticToKeyIndex(int note) {
		int j = 0;
		for (Key k: allKeys) {
			// Returns an exact match's index, otherwise the key just below: keys 60, 62, 64 give 1
			// for note 63 and -1 for note 50; a note above every key gives 0.
			if (k.midiNote >= note) return k.midiNote > note ? j-1 : j;
			j++;
		}
		return 0;
	}
	 
	@Override
	public void setScrollAbsolute(int absolutePosition) {
		Rect bb = new Rect();
		// Lays keys out contiguously from absolutePosition, keeping each key's top; a negative
		// position scrolls the row left.
		for (Key k: allKeys) {
			bb.left = absolutePosition; 
			bb.right = absolutePosition + noteWidth;;
			bb.top = k.getBounds().top;
			bb.bottom = bb.top + whiteKeyHeight;
			k.set(bb);
			absolutePosition += noteWidth;
		}
		invalidate();
	}
	
	@Override
	public boolean onNoteChanged(int valFlag, int scroll, int index) {
		currentNote = index;
		if (valFlag == 1) DeviceUtils.noop();
		else if (valFlag == 0) DeviceUtils.noop();
		else if (valFlag == 2) DeviceUtils.noop();
		else if (valFlag == 4) {
			initialScroll = scroll;
			// Without a note width there is no layout yet; drawKeyboard repeats this call after
			// measuring.
			if (noteWidth == 0) return true;
			// currentNote is read as diatonic steps: 9 gives 9/7*12 = 12 plus 2/7*12 ≈ 3.43, so
			// note 15, and the row scrolls so the key at or below it starts at the left edge.
			setScrollAbsolute((-chromaticToKeyIndex((int)(currentNote/7*12 + (currentNote%7)/7.0f*12)) * noteWidth));
		}
		
		return true; 
	}
	
	@Override
	protected void drawKeyboard(Canvas canvas) {
		try {
			canvas.save(); 
			resetSizeIfChanged(0, 0);
			if (lastWidth < 0 || lastHeight < 0) {
				canvas.getClipBounds(clipBounds);
				lastWidth = clipBounds.width();
				lastHeight = clipBounds.height();
				screenWidth = DeviceUtils.getScreenSize(getContext())[0];
				// A 1100-pixel clip with 10 visible keys is split into 11 slots, giving 100-pixel
				// keys.
				noteWidth = Math.round((lastWidth)/((visibleKeys*keyScale)+1));
				whiteKeyHeight = lastHeight;
				buildKeys();
				contentWidth = noteWidth * allKeys.size();
				
				if (topOffset > 0) repositionKeys(0, topOffset, contentWidth, topOffset + lastHeight);
				// Applies the stored initial scroll now that keys exist.
				onNoteChanged(4, initialScroll, initialScroll / 10);
			}
			firstVisibleKey = -1;
			for (Key k: allKeys) {
				k.drawKey(canvas);
				// Records the MIDI note of the leftmost key whose right edge has not scrolled past
				// the left edge.
				if (firstVisibleKey < 0 && k.getBounds().right >= 0) firstVisibleKey = k.midiNote;
			} 
		} catch (Exception e) {e.printStackTrace();}
	}
}
