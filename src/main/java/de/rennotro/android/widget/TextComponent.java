/*
 * Draws multi-line text inside the view. drawWrappedText counts line breaks (a literal backslash-n
 * sequence or a real newline) and wraps single-line text that is wider than the view. It then
 * places each line by a 0–9 alignment code and records the drawn area in textBounds and
 * screenBounds. sampleText caches the last laid-out text so unchanged text skips layout; setText
 * and setTextFlags null it and reset lineCount to force a new layout.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import de.rennotro.controlsurface.DeviceUtils;

/**
 * Rectangular text output field that draws wrapped and aligned text.
 * 
 */
public class TextComponent extends MultitouchComponent {
	public int state;
	public String text = "";
	public int gravity;
	
	public boolean highlighted;
	
	public IntPairListener listener;
	
	public float textSize;
	
	/**
	 * rightLimit and bottomLimit, when nonzero, replace the view's width and height for right and
	 * bottom alignment.
	 */
	public int lineHeight, leftInset, rightLimit, topInset, bottomLimit, baselineOffset;
	
	public int padding;
	
	public Rect textBounds = new Rect(), lineBounds = new Rect(), screenBounds = new Rect();
	
	public int lineCount;
	public String sampleText = "x";
	
	public Typeface typeface;
	
	public TextComponent(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setListener(IntPairListener listener) {
		// Only the first listener is kept; later calls are ignored.
		if (this.listener == null) this.listener = listener;
	}
	
	/**
	 * Set x and y offsets for text placement.
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setInsets(int left, int top, int right, int bottom) {
		leftInset = left;
		rightLimit = right;
		topInset = top;
		bottomLimit = bottom;
	}
	
	public String getText() {
		return text;
	}
	
	public void setState(int state) {
		this.state = state;
		postInvalidate();
	}

	public void setText(String text) {
		this.text = DeviceUtils.decodeCharEntities(text);
		this.lineCount = 1;
		this.sampleText = null;
		postInvalidate();
	}

	/**
	 * Set the text placement flags.
	 * @param flags
	 */
	public void setTextFlags(int flags) {
		this.gravity = flags;
		this.lineCount = 1;
		this.sampleText = null;
	}
	
	public boolean drawWrappedText(String text, Canvas canvas, int flags, float inset) {
		if (text == null || text.length() == 0) return false;
		
		// The upper bits carry the alignment code, e.g. flags 0x50 gives 5, centered in both
		// directions.
		int gravity = flags >> 4;
		
		// Layout is redone only when the trimmed text differs, ignoring case, from the cached
		// sample.
		if (!text.trim().equalsIgnoreCase(sampleText)) {
			int newLineIndex = -1, startIndex = 0, integer = 0;

			lineCount = 1;
			// Literal backslash-n sequences are searched first; real newlines count only after
			// none remain. "a\\nb" plus a newline plus "c" yields 3 lines.
			while (newLineIndex >= 0 || integer == 0) {
				int offset = 1;				// length of the line break marker
				newLineIndex = text.indexOf("\\n", startIndex);
				
				if (newLineIndex < 0) {
					newLineIndex = text.indexOf("\n", integer);
					offset = 1;
				}
				else offset = 2;
				
				if (newLineIndex >= 0) {
					integer = newLineIndex + offset;
					startIndex = newLineIndex + offset;
					lineCount++;
				}
				else break;
			}
			
			if (lineCount <= 1) {
				textPaint.getTextBounds("n", 0, 1, textBounds);
				int x0 = (textBounds.right - textBounds.left);
				// Estimated characters per line from the width of "n": a 300 px view with a 15 px
				// "n" gives 19, and never less than 1.
				int numChars = Math.max(1, lastWidth / x0 - 1);

				
				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				
				if (textBounds.right - textBounds.left > lastWidth) {
					newLineIndex = 0;
					int o = numChars;
					StringBuffer b = new StringBuffer();
					while (o < text.length()) {
						// p is the last space at or before the limit o; each segment is trimmed
						// and the lines are joined with real newlines.
						int p = text.lastIndexOf(" ", o);
						// When no space exists before the limit, the word is broken at the limit.
						if (p < newLineIndex) {
							text = text.substring(0, o) + " " + text.substring(o);
							p = o;
						}
						if (newLineIndex >= 0 && p >= 0) {
							b.append(text.substring(newLineIndex, p).trim());
							newLineIndex = p + 1; 
							o = Math.min(text.length(), newLineIndex + numChars); 
							if (o < text.length()) b.append("\n");
							else b.append("\n" + text.substring(newLineIndex));
							lineCount++;
						}
						else {
							System.out.println("oops " + newLineIndex + " " + p);
							break;
						}
					}
					if (b.length() > 0) {
						this.text = b.toString().trim();
						// The wrapped text is stored and drawn again; it now has real newlines, so
						// lineCount exceeds 1 and wrapping is skipped.
						return drawWrappedText(this.text, canvas, flags, inset);
					}
				}
			}
		}
			
		if (lineCount > 1) {
			// Reset to extremes so the min and max below collect the union over all lines.
			textBounds.left = 5000;
			textBounds.top = 5000;
			textBounds.right = 0;
			textBounds.bottom = 0;
		}
		int shiftY = lineCount * lineHeight;
		int startIndex = 0;
		int newLineIndex = 0;
		float x = 0;
		float y = 0;
		int line = 0;
		while (newLineIndex >= 0) {
			int offset = 1;				// length of the line break marker
			newLineIndex = text.indexOf("\\n", startIndex);
			
			if (newLineIndex < 0) {
				newLineIndex = text.indexOf("\n", startIndex);
				offset = 1;
			}
			else offset = 2;
			
			String s = text.substring(startIndex, newLineIndex < 0 ? text.length() : newLineIndex);
			
			if (newLineIndex >= 0) startIndex = newLineIndex + offset;
			textPaint.getTextBounds(s, 0, s.length(), lineBounds);
			
			// Codes 3, 6 and 9 align right; 0, 1, 4 and 7 align left; 2, 5 and 8 center. Other
			// codes keep the previous line's x.
			switch (gravity) {// direction & alignment
			case 3: // right
			case 6:
			case 9:
				// Example: width 200, inset 4, line width 50 gives x = 146.
				x = (rightLimit != 0 ? rightLimit - inset : lastWidth - inset) - lineBounds.width();
				break;
			case 0: // left
			case 1:
			case 4:
			case 7:
				x = leftInset + inset - (density * 2.5f);
				break;
			case 2: // centered
			case 5:
			case 8:
				x = lastWidth / 2 - lineBounds.width() / 2; 
				break;
			}
			
			switch (gravity) {// direction & alignment
			case 7: // bottom
			case 8:
			case 9:
				// The last line sits at the bottom and earlier lines stack upward: height 100, 3
				// lines of 20 give y = 60, 80 and 100.
				y = (bottomLimit != 0 ? bottomLimit - inset : lastHeight - inset) - (((lineCount - 1) - line) * lineHeight);
				break;
			case 0: // top
			case 1:
			case 2:
			case 3:
				y = topInset + inset + ((line + 1) * lineHeight) - baselineOffset * 2;
				break;
			case 4: // middle
			case 5:
			case 6:
				// Centers the block of lineCount × lineHeight; the baseline offset is subtracted
				// unless there is one line and the view is at least twice the block height.
				y = lastHeight / 2 - shiftY / 2 + ((line + 1) * lineHeight) - ((lineCount <= 1 && lastHeight >= shiftY * 2) ? 0 : baselineOffset);
				break;
			}
			
			// A line that would start more than 2.5 dp above the top, or end below the bottom, is
			// drawn at the bottom edge instead.
			if (y - lineHeight < -2.5f * density|| y > lastHeight) y = lastHeight;
			canvas.drawText(s, x, y, textPaint);

			if (lineBounds.top < 0) lineBounds.offset(0, -lineBounds.top);
			
			textBounds.left = Math.min(textBounds.left, (int)x);
			textBounds.top = Math.min(textBounds.top, (int)lineBounds.bottom);
			textBounds.bottom = Math.max(textBounds.bottom, (int)y);				
			textBounds.right = Math.max(textBounds.right, lineBounds.right);
			line++;
		}

		sampleText = text;
		
		// Restores the stored typeface when the text's first encoded byte is 0xef.
		if (text.length() > 0 && ((int)text.getBytes()[0] & 0xff) == 0xef) textPaint.setTypeface(typeface);
		
		int y1 = textBounds.bottom;
		// Final box: the top is the bottom minus the block height, widened by 8 dp on each side
		// and extended 6 dp below; screenBounds is the same box in screen coordinates.
		textBounds.top = y1 - shiftY;
		textBounds.left -= 8 * density;
		textBounds.right += 8 * density;
		textBounds.bottom = (int)(y1 + 6 * density);
		screenBounds.set(textBounds);
		getLocationOnScreen(screenOffset);
		screenBounds.offset(screenOffset[0], screenOffset[1]);
		
		return true;
	}

	public TextComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new Paint();

		gravity = 80;
		lineCount = 1;
		initDefaults();
		// 16 dp in pixels, e.g. 32 px at density 2.
		textSize = 16 * density;
		textPaint.setTextSize(textSize);
		
		// Keeps the paint's initial typeface so drawWrappedText can restore it.
		typeface = textPaint.getTypeface();
	}
}
