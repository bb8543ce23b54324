/*
 * Implements a square drum pad. Touches become press, release or toggle events, optionally
 * carrying a value from touch height or pressure, and go to stream listeners or else to the pair
 * listener. setNode reads a color-code index, MIDI note and input mode from an XML node. Color
 * codes are loaded once into a static list shared by every pad, first from a bundled asset and
 * then from the current map. onDraw redoes text and square layout after a size or renderer change,
 * and getColor exposes state, value and colors by numeric property code.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import de.rennotro.android.widget.PositionListener;
import de.rennotro.android.widget.TextComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.cs.MidiMapIO;
import de.rennotro.controlsurface.ObjectTunnel;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DrumPad extends TextComponent implements Skinnable {
	private int  minSide, value;
	/**
	 * Shared by every DrumPad and filled only while null; a code's position in this list is the
	 * index the vc attribute selects.
	 */
	static Vector<ColorCode> colorCodes;
	private ColorCode colorCode;
	/**
	 * lastWidth2 and lastHeight2 hold the first size onMeasure sees, and wSpec and hSpec remember
	 * the last exact width and height across measure passes. colorIdx -1 means no color code, and
	 * midiNote scales incoming values.
	 */
	private int lastWidth2 = 0, lastHeight2 = 0, wSpec = 0, hSpec = 0, inputMode = 0, colorIdx = -1, midiNote = 127;
	/**
	 * On/off state kept between presses in toggle mode.
	 */
	private boolean toggled;
	private ComponentRenderer render;
	
	public DrumPad(Context context) {
		this(context, null);
	}
	
	public DrumPad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The first parameter is not used; the colors come from the selected color code for the given
	 * index.
	 */
	private int[] getColorValues(int stepCount, int index) {
		return colorCode.getColorForVelocity(index);
	}
	
	/**
	 * Appends one ColorCode per colorcodes/colorcode element of the bundled asset, numbered by
	 * position. Errors are printed, and the list keeps whatever was added before the failure.
	 */
	private void getAssetColorCodes() {
		try {
			NodeList n = MidiMapIO.getNestedElements(MidiMapIO.parseAsset(getContext(), "etc/colorcodes.xml"), "colorcodes", "colorcode");
			if (colorCodes == null)
				colorCodes = new Vector<ColorCode>();
			for (int i = 0; i < n.getLength(); i++)
				colorCodes.add(new ColorCode(i, (Element)n.item(i), i));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null until the codes are loaded. A non-null s goes first, so s with three codes
	 * gives four names, with s at index 0.
	 */
	public static String[] getColorNames(String s) {
		if (colorCodes == null)
			return null;
		String names[] = new String[colorCodes.size() + (s != null ? 1 : 0)];
		int i = 0;
		if (s != null)
			names[i++] = s;
		for (int j = 0; j < colorCodes.size(); i++, j++)
			names[i] = colorCodes.get(j).getName();
		return names;
	}
	
	@Override
	public boolean accept(MotionEvent event, int id) {
		// Moves are ignored and nothing happens without a listener; the event is consumed either
		// way.
		if (event.getAction() != MotionEvent.ACTION_MOVE && (listener != null || streamListeners != null)) {
			// In toggle mode (low modeFlags bits equal to 1) outside edit mode, a release is
			// ignored, so only presses flip the state.
			if (((modeFlags & 3) == 1) && TouchUtils.isPointerUp(event, id) && parentEditMode == -1)
				return true;
			state = TouchUtils.isPointerDown(event, id) ? 1 : 0;
			if (state == 1)
				touchPoint.set((int)event.getX(id), (int)event.getY(id));
			// Each press flips toggled and state follows it, so one press sends 1 and the next
			// press sends 0.
			if (((modeFlags & 3) == 1) && parentEditMode == -1) {
				toggled = !toggled;
				state = toggled ? 1 : 0;
			}
			float v = state;
			// inputMode 1 maps touch height to a value that runs from 1 at the top to 0 at the
			// bottom. With height 200 and y 50 after subtracting screenOffset, v is 1 - 50/200 =
			// 0.75. inputMode 2 uses touch pressure, and a release sends 0.
			if (inputMode == 1 && state > 0)
				v = 1.0f - (event.getY(id) - screenOffset[1]) / getHeight();
			else if (inputMode == 2 && state > 0)
				v = event.getPressure(id);
			// In mode 2 only presses are reported, unless parentEditMode is 5 or more. Stream
			// listeners take precedence over the pair listener.
			if (((modeFlags & 3) != 2) || state == 1 || parentEditMode >= 5) {
				if (streamListeners != null && streamListeners.size() > 0) {
					for (PositionListener l : streamListeners)
						l.onPositionChanged(getControlIndex(), 0, v, state, 0);
				} else
					listener.onPair(getId(), state);
			}
			invalidate();
		}
		return true;
	}
	
	@Override
	public void setNode(Element node, boolean preview) {
		super.setNode(node, preview);
		// vc selects a color code by list position, loading the list on first use; a bad index or
		// a failure resets colorIdx to -1.
		colorIdx = !node.hasAttribute("vc") ? -1 : Integer.parseInt(node.getAttribute("vc"));
		if (colorIdx >= 0) {
			try {
				if (colorCodes == null)
					isInGroup();
				colorCode = colorCodes.get(colorIdx);
				colorCode.loadColors();
			} catch (Exception e) { colorIdx = -1; }
		}
		if (node.hasAttribute("midi")) {
			// The last parsed byte becomes the note that scales applyFloatValue.
			byte[] midichars = DeviceUtils.parseBytes(node.getAttribute("midi"));
			midiNote = midichars[midichars.length - 1];
		}
		if (node.hasAttribute("mode")) {
			int md = Integer.parseInt(node.getAttribute("mode"));
			// Bits 3 and 4 of mode give inputMode: mode 8 gives 1, mode 16 gives 2 and mode 24
			// gives 3.
			inputMode = (md >> 3) & 3;
		}
	}
	
	/**
	 * Loads the shared codes once: asset codes first, then the current map's colorcodes/colorcode
	 * and xy-pads/colorcode nodes. Each new code takes its list position as its first number, and
	 * the third argument counts map codes from 0 across both lists. A failed map lookup is
	 * silently skipped.
	 */
	protected void isInGroup() {
		int i = 0;
		String mapName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("midi_map", "default.xml");
		if (colorCodes == null) {
			getAssetColorCodes();
			// codes from the current map are appended after the asset codes, numbered on from 0
			try {
				NodeList n = ObjectTunnel.getInstance().getMapNodes(mapName, "colorcodes/colorcode");
				for (int j = 0; j < n.getLength(); j++)
					colorCodes.add(new ColorCode(colorCodes.size(), (Element)n.item(j), i++));
			} catch (Exception e) { }
			try {
				NodeList n = ObjectTunnel.getInstance().getMapNodes(mapName, "xy-pads/colorcode");
				for (int j = 0; j < n.getLength(); j++, i++)
					colorCodes.add(new ColorCode(colorCodes.size(), (Element)n.item(j), i));
			} catch (Exception e) { }
		}
	}
	
	@Override
	protected boolean isDragEnabled() {
		return true;
	}

	@Override
	public int getColor(int property) {
		// Packs state into the low byte and value above it: state 1 with value 100 gives 1 +
		// 100*256 = 25601. A negative state counts as 0.
		if (property == 160)
			return (state > 0 ? state : 0) | (value << 8);
		if (property == 1536)
			return getCustomColor(0);
		if (property == 2048)
			return getCustomColor(2);
		if (property == 1792)
			return getCustomColor(1);
		if (property == 512)
			return colorIdx;
		// With a color code, returns its first color for the current value; otherwise custom color
		// 2, or a fixed default when that is unset.
		if (property == 768) {
			if (colorIdx >= 0)
				return getColorValues(colorIdx, value)[0];
			int markerColor = getCustomColor(2);
			return markerColor != 0x0 ? markerColor : 0xff551800;
		}
		return 0x0;
	}

	@Override
	public Object getValue2(int code) {
		return null;
	}

	@Override
	public void applyFloatValue(int index, float value) {
		// Scales the 0..1 value by midiNote and truncates: 0.5 with note 127 gives 63.
		this.value = (int)(value * midiNote);
		refresh();
	}

	public float[] getPreferredSize() {
		return new float[] {80 * density, 80 * density, 1.0f};
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        try {
        	// Layout is redone only while the cached size is negative, as onMeasure and
        	// setRenderer leave it.
        	if (lastWidth < 0 || lastHeight < 0) {
            	resetSizeIfChanged(10, 10);
            	getLocationOnScreen(screenOffset);
            	if (clipBounds == null)
            		clipBounds = new Rect();
            	canvas.getClipBounds(clipBounds);
            	// The clip bounds' right and bottom edges serve as the width and height.
            	lastWidth = clipBounds.right;
            	lastHeight = clipBounds.bottom;
            	if (render != null) 
            		render.setGeometry(lastWidth, lastHeight, density);
            	minSide = Math.min(lastWidth, lastHeight);
            	textSize = 16 * density;
        		// Text whose first encoded byte is 0xef is drawn with typeface 3 from
        		// ObjectTunnel.
        		if (text.length() > 0 && (int)(0xff & text.getBytes()[0]) == 0xef)
        			textPaint.setTypeface(ObjectTunnel.getTypeface(getContext(), 3));
        		else
        			textPaint.setTypeface(typeface);
        		// A single character, or a first code point above 255, is highlighted at twice the
        		// text size.
        		if (text.length() > 0 && (text.codePointAt(0) > 255 || text.length() == 1)) {
        			highlighted = true;
        			textSize *= 2;
        		}
        		if (text != null && text.length() > 0) {
        			if ((int)(0xff & text.getBytes()[0]) == 0xef)
        				textPaint.setTypeface(ObjectTunnel.getTypeface(getContext(), 3));
        			else
        				textPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        			textPaint.setTextSize(textSize);
        			// Gravity's low three bits scale the text: 1 gives 0.75 and any other non-zero
        			// value gives 1.4.
        			if ((gravity & 0x7) > 0)
        				textPaint.setTextSize(textSize * ((gravity & 0x7) == 1 ? 0.75f : 1.4f));
        			textPaint.getTextBounds("M", 0, 1, textBounds);
        		}
        		lineHeight = (int)(1.5f * textBounds.height());
        		padding = textBounds.height();
        		baselineOffset = (lineHeight - padding) / 2;
        		int off = (int)(4 * density);
        		// The insets form the centred square of side minSide, shrunk by 4dp on each side.
        		// A 200x120 view at density 2 gives 48, 8, 152, 112.
        		setInsets((lastWidth - minSide) / 2 + off, (lastHeight - minSide) / 2  + off, (lastWidth - minSide) / 2 + minSide - off, (lastHeight - minSide) / 2 + minSide - off);
            }
        	if (render == null) {
        		int customFillColor = getCustomColor(0);
        		if (customFillColor == 0x0)
        			customFillColor = colors[8];
        		int markerColor = getCustomColor(2);
        		if (markerColor == 0x0)
        			markerColor = colors[9];
        		// Without a renderer, the pad is a centred square filled with the marker color
        		// while pressed.
        		fillPaint.setColor(state == 1 ? markerColor : customFillColor);
        		int off = (lastWidth - minSide) / 2;
        		int offY = (lastHeight - minSide) / 2;
        		canvas.drawRect(off, offY, off + minSide, offY + minSide, fillPaint);
        	} else {
        		render.draw(canvas);
        	}
        	textBounds.height();
    		int customColor = getCustomColor(0);
    		if (customColor != 0x0)
    			fillPaint.setColor(customColor);
    		if (text != null && text.length() > 0) {
    			if ((int)(0xff & text.getBytes()[0]) == 0xef)
        			textPaint.setTypeface(ObjectTunnel.getTypeface(getContext(), 3));
    			// While pressed, the text shrinks to 0.9 of its size and its color is brightened
    			// by 1.5.
    			textPaint.setTextSize(state > 0 ? textSize * 0.9f : textSize);
    			if ((gravity & 0x7) > 0)
    				textPaint.setTextSize((state > 0 ? textSize * 0.9f : textSize) * ((gravity & 0x7) == 1 ? 0.75f : 1.4f));
    			int textColor = getCustomColor(1);
    			if (textColor == 0x0)
    				textColor = colors[0];
    			textColor = state > 0 ? DeviceUtils.scaleColor(textColor, 1.5f) : textColor;
    			textPaint.setColor(textColor);
    			drawWrappedText(text, canvas, gravity, 4 * density);
    		}
        	drawEditFrame(canvas);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		return (int)(80 * density);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return (int)(80 * density);
	}
	
	/**
	 * Measures toward the preferred 80dp square. A side fixed by an earlier exact measure drives
	 * the other side. When a side moves more than 5 px from the first measured size, the layout is
	 * marked for redoing.
	 */
	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		if (lastWidth2 <= 0 || lastHeight2 <= 0) {
			lastWidth2 = getWidth();
			lastHeight2 = getHeight();
		}
		int wLocal = 0, hLocal = 0;
		int specMode = MeasureSpec.getMode(wSpec);
		switch (specMode) {
		case MeasureSpec.AT_MOST:
			int hSize = MeasureSpec.getSize(wSpec);
			// When an exact height was seen before, the width follows it at the preferred ratio;
			// otherwise it is the preferred width capped by the available space.
			wLocal = (int)(this.hSpec != 0 ? this.hSpec * (getPreferredSize()[0]/getPreferredSize()[1]) : Math.min(getPreferredSize()[0], MeasureSpec.getSize(wSpec)));
			if (lastWidth2 > 0 && Math.abs(lastWidth2 - wLocal) > 5)
				lastWidth = -1;
			break;
		case MeasureSpec.EXACTLY:
			wLocal = MeasureSpec.getSize(wSpec);
			this.wSpec = wLocal;
			if (this.wSpec == 0)
				hLocal = (int)(this.wSpec * (getPreferredSize()[1]/getPreferredSize()[0]));
			if (lastWidth2 > 0 && Math.abs(lastWidth2 - wLocal) > 5)
				lastWidth = -1;
			break;
		case MeasureSpec.UNSPECIFIED: wLocal = (int)getPreferredSize()[0]; break;
		}
		specMode = MeasureSpec.getMode(hSpec);
		switch (specMode) {
		case MeasureSpec.AT_MOST:
			int wSize = MeasureSpec.getSize(hSpec);
			hLocal = (int)(this.wSpec != 0 ? this.wSpec * (getPreferredSize()[1]/getPreferredSize()[0]) : Math.min(getPreferredSize()[1], MeasureSpec.getSize(hSpec)));
			if (lastHeight2 > 0 && Math.abs(lastHeight2 - hLocal) > 5)
				lastHeight = -1;
			break;
		case MeasureSpec.EXACTLY:
			hLocal = MeasureSpec.getSize(hSpec);
			this.hSpec = hLocal;
			if (this.wSpec == 0)
				wLocal = (int)(this.hSpec * (getPreferredSize()[0]/getPreferredSize()[1]));
			if (lastHeight2 > 0 && Math.abs(lastHeight2 - hLocal) > 5)
				lastHeight = -1;
			break;
		case MeasureSpec.UNSPECIFIED: hLocal = (int)getPreferredSize()[1]; break;
		}
		if (wLocal == 0 && hLocal == 0)
			super.onMeasure(wSpec, hSpec);
		else {
			// If the ratio strays more than 0.3 from the preferred one, the longer side sets the
			// other, so 300 by 100 becomes 300 by 300. A zero side becomes equal to the other.
			if (Math.abs(wLocal/(float)hLocal - getPreferredSize()[0]/getPreferredSize()[1]) > 0.3f) {
				if (wLocal > hLocal)
					hLocal = (int)(wLocal * (getPreferredSize()[1]/getPreferredSize()[0]));
				else 
					wLocal = (int)(hLocal * (getPreferredSize()[0]/getPreferredSize()[1]));
			}
			setMeasuredDimension(wLocal, hLocal);
		}
	}
	
	@Override
	public void setRenderer(ComponentRenderer renderer) {
		render = renderer;
		lastWidth = lastHeight = -1;
	}
}
