/*
 * Draws text in monospace, centred, showing only the first charCount characters. The text size
 * grows until a 13-character template fills 90% of the view. onDraw computes layout and hit bounds
 * once per size reset, and accept uses those screen bounds. On release, a horizontal swipe longer
 * than 30 dp changes how many characters are shown, while a tap sends a 1-then-0 pair to the
 * listener. In edit mode, press state is forwarded instead.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.TextComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.Skinnable;

/**
 * A drawn timecode display. Extends <code>TextComponent</code>
 */
public class Timecode extends TextComponent implements Skinnable{
	
	private int textX, textBaseline;
	/**
	 * Number of leading characters drawn, ranging from 6 up to the text length.
	 */
	private int charCount = 13;

	public Timecode(Context context) {
		this(context, null);
	}
	
	public Timecode(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public Timecode(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle);
		text = "000.00.00.000";
	}
	
	public void setHandler(Handler handler){
	}
	
	/**
	 * The size increases by 1 until either the width or the height of the template reaches 90%.
	 * lineBounds keeps the final measurement for onDraw, and only the returned value is capped at
	 * 320.
	 */
	private float getTCTextSize(){
		textPaint.getTextBounds("000.00.00.000", 0, charCount, lineBounds);
		while(lineBounds.width() < lastWidth*0.90f && 
			lineBounds.height() < lastHeight * 0.90f){ 
			textPaint.setTextSize(textPaint.getTextSize() + 1.f);
			textPaint.getTextBounds("000.00.00.000", 0, charCount, lineBounds);
			}
		return Math.min(320f, textPaint.getTextSize());
	}

	@Override
	public Object getValue2(int id) {
		return null;
	}

	@Override
	public boolean accept(MotionEvent event, int pointerIndex) {
		getLocationOnScreen(screenOffset);
		// A touch counts as a hit when the view is highlighted or the touch lies inside
		// screenBounds.
		final boolean hit = !highlighted && !screenBounds.contains((int)event.getX(pointerIndex), (int)event.getY(pointerIndex)) ? false : true;
		// Moves, and events when there is no listener, only report the hit; edit modes of 5 or
		// more always count as a hit.
		if(event.getAction() == MotionEvent.ACTION_MOVE || listener == null) return hit || parentEditMode >= 5;
		
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			getLocationOnScreen(screenOffset);
			// The down position is the reference for measuring a swipe on release.
			touchPoint.set((int)event.getX(), (int)event.getY());
		}
		
		if(parentEditMode == -1){
			if(hit && TouchUtils.isPointerUp(event, pointerIndex)){
				int offset = (int)(event.getX()-touchPoint.x);
				// With density 2, a release more than 60 px from the down point counts as a swipe:
				// right removes a character and left adds one.
				if(Math.abs(offset) > 30*density) adjustCharCount((offset >= 0 ? -1 : 1));
				else{
					listener.onPair(getId(), 1);
					listener.onPair(getId(), 0);
				}
			}
		} else {
			// In edit mode, the listener gets 1 while the pointer is down and 0 otherwise.
			if(hit || parentEditMode >= 5) listener.onPair(getId(), TouchUtils.isPointerDown(event, pointerIndex) ? 1 : 0);
		}
		return hit || parentEditMode >= 5;
	}
	
	public float[] getPreferredSize(){
		return new float[]{62.f * density, 30.f * density, 0.5f};
	}
	
	@Override
	protected int getSuggestedMinimumHeight() {
		return (int)(30 * density);
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return (int)(62 * density);
	}
	
	/**
	 * Adds or removes characters to change timecode display resolution
	 * @param dir negative to remove a character, positive to add one
	 */
	private void adjustCharCount(int dir){
		// The count never drops below 6 and never rises above the text length. The text is
		// re-measured and re-centred after each change.
		if(dir < 0 && charCount > 6) charCount--;
		else if(dir > 0 && charCount < text.length()) charCount++;
		
		textPaint.getTextBounds("000.00.00.000", 0, charCount, lineBounds);
		textX = (clipBounds.width() - lineBounds.width())/2;
		refresh();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// This runs on the first draw and after the cached size is reset.
		if(lastWidth < 0 || lastHeight < 0){
			if(clipBounds == null) clipBounds = new Rect();
			canvas.getClipBounds(clipBounds);
			lastWidth = clipBounds.right;lastHeight = clipBounds.bottom;
			textPaint.setTypeface(Typeface.MONOSPACE);
			textSize = getTCTextSize();
			textX = (clipBounds.width() - lineBounds.width())/2;
			// This baseline centres the measured text vertically.
			textBaseline = clipBounds.height() - (clipBounds.height() - lineBounds.height())/2;

			// screenBounds is moved into screen coordinates so that accept can test raw touch
			// positions against it.
			screenBounds.set(textX, textBaseline-lineBounds.height(), textX + lineBounds.width(), textBaseline);
			getLocationOnScreen(screenOffset);
			screenBounds.offset(screenOffset[0], screenOffset[1]);
			
			textPaint.getTextBounds("M", 0, 1, lineBounds);
			lineHeight = (int)(lineBounds.height()*1.5f);
			// The line height uses the height of "M": 1.5 times normally, or 1.2 times when the
			// shorter screen side is 720 or less.
			if(Math.min(screenWidth, screenHeight) <= 720) lineHeight = (int)(lineBounds.height()*1.2f);
			padding = lineBounds.height();
			baselineOffset = (lineHeight - padding)/2;

		}
		final int h = textBounds.height();
		
		int custom = getCustomColor(0);
		// A non-zero custom color 0 paints a background over textBounds, shifted from screen
		// coordinates back into view coordinates.
		if(custom != 0){
			fillPaint.setColor(custom);
			canvas.drawRect(textBounds.left-screenOffset[0], textBounds.top-screenOffset[1], textBounds.right-screenOffset[0], textBounds.bottom-screenOffset[1], fillPaint);
		}
		
		textPaint.setTextSize(textSize);
		custom = getCustomColor(1);
		// When custom color 1 is 0, the text color falls back to colors[6].
		if(custom == 0) custom = colors[6];
		textPaint.setColor(custom);
		
		// charCount shrinks to fit shorter text so that substring stays in range.
		if(text.length() < charCount){
			charCount = text.length();
			textPaint.getTextBounds("000.00.00.000", 0, charCount, lineBounds);
			textX = (clipBounds.width() - lineBounds.width())/2;
		}
		
		canvas.drawText(text.substring(0, charCount), textX, textBaseline, textPaint);
		
		if(h <= 0 && textBounds.height() > 0 && getCustomColor(0) != 0) postInvalidate();
		
		drawEditFrame(canvas);
	}

	
	@Override
	public int getColor(int id) {	
		// Every id returns 0.
		return 0;
	}

}
