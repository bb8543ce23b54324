/*
 * Draws a monospaced text line whose font is sized so that a sample string fills the view width:
 * eight characters when left-aligned, a much longer one when centred. setTextFlags decodes grid
 * row, column and alignment. When a skin renderer is set, setValue draws a level bar behind the
 * text. accept forwards presses as pairing events when the parent is editing or mode flag 4 is
 * set.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.controlsurface.DeviceUtils;

/** 
 * LCD-like implementation.  
 */
public class LCD extends Label {
	
	private int row = -1, column = -1;
	/**
	 * Sample string the font is sized to, not the text that is shown.
	 */
	String displayText;
	private String shortText = "12345678";
	private String longText = "12345671234567123456712345671234567123456712345671234567";
	private int alignment = 1; // 1 = left, 8 = centered
	
	private float value;
	
	public ComponentRenderer renderer;

	public LCD(Context context) {
		this(context, null, 0);
	}

	public LCD(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LCD(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.displayText = alignment == 1 ? shortText : longText;
		textPaint.setTypeface(Typeface.MONOSPACE);
	}

	@Override
	public boolean accept(MotionEvent event, int pointerIndex) {
		// Touches are consumed but ignored unless the parent is in an edit mode or mode flag 4 is
		// set.
		if(parentEditMode == -1 && (getModeFlags()&4) == 0)  return false;
		// Each non-move action sends onPair with 1 for a pointer going down and 0 otherwise; a
		// first-finger down also records the screen offset and touch point.
		if(event.getAction()!=MotionEvent.ACTION_MOVE && listener!=null){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				this.getLocationOnScreen(screenOffset);
				touchPoint.set((int)event.getX(), (int)event.getY());
			}
			this.listener.onPair(getId(), TouchUtils.isPointerDown(event, pointerIndex) ? 1 : 0);
		}
		return true;	
	}

	public int getColumn() {
		return column;
	}
	
	public int getColumnCount() {
		return 1;
	}

	public int getRow() {
		return row;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = 0;
		// The font is fitted once per size reset: grown one step at a time until the sample is at
		// least as wide as the view minus a 2 dp margin (1.6 dp when centred), then shrunk until
		// it fits.
		if(lastWidth<0 || lastHeight<0) {
			if(clipBounds==null) clipBounds = new Rect();
			canvas.getClipBounds(clipBounds);
			lastWidth = clipBounds.right;
			lastHeight = clipBounds.bottom;

			textPaint.getTextBounds(displayText, 0, displayText.length(), textBounds);		
			while(textBounds.width() < lastWidth-(alignment==8 ? 1.6 : 2)*density) {
				textPaint.setTextSize(textPaint.getTextSize()+1);
				textPaint.getTextBounds(displayText, 0, displayText.length(), textBounds);
			}
			while(textBounds.width() > lastWidth-(alignment==8 ? 1.6 : 2)*density) {
				textPaint.setTextSize(textPaint.getTextSize()-1);
				textPaint.getTextBounds(displayText, 0, displayText.length(), textBounds);
			}
			// Large fonts with over 20 px of slack drop one more step.
			if(textPaint.getTextSize()>50){ // one step smaller when large text leaves much room
				if((lastWidth-textBounds.width())>20){
					textPaint.setTextSize(textPaint.getTextSize()-1);
					textPaint.getTextBounds(displayText, 0, displayText.length(), textBounds);
				}
			}
		}


		if(renderer != null) {
			int bgCol = getCustomColor(0);
			if(bgCol==0) bgCol = colors[5];
			
			fillPaint.setColor(bgCol);

			canvas.drawRect(0, 0, lastWidth, lastHeight, fillPaint);	
		

			int txCol = getCustomColor(1);
			if(txCol == 0) txCol = colors[19];

			// value is used as a fraction of the width, so 0.5 on 200 px ends the bar at 100. When
			// text is present the bar gets alpha 0x55 so the text stays readable over it.
			if(this.value>0) {
				if(text!=null && text.trim().length()>0){
					fillPaint.setColor(txCol & 0x55FFFFFF); //alpha
				} else {
					fillPaint.setColor(txCol);
				}
				canvas.drawRect(2*density, 4*density, lastWidth*this.value, lastHeight-4*density, fillPaint);
				fillPaint.setAlpha(255);
			}

			textPaint.setColor(txCol);
			// The glow uses a brighter text colour at alpha 0x66, blurred by one eighth of the
			// text size.
			txCol = DeviceUtils.scaleColor(txCol, 1.7f); // shadow colour
			textPaint.setShadowLayer(textPaint.getTextSize()/8, 0, 0, (txCol&0x00FFFFFF)|0x66000000);
		} else {
			int txCol = getCustomColor(1);
			if(txCol == 0) txCol = colors[6];
			textPaint.setColor(txCol);
		}

		textBounds.width();
		// Centring and the baseline use the sample's bounds, not those of the shown text.
		if(alignment==8) w = (lastWidth-textBounds.width())/2; 
		canvas.drawText(text, w, lastHeight-((lastHeight-textBounds.height())/2), textPaint);

		drawEditFrame(canvas);
	}

	@Override
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void setText(String text) {
		// null becomes seven spaces, so onDraw always has a string to draw.
		this.text = text==null ? "       " : text;
		this.displayText = alignment == 1 ? shortText : longText;
		postInvalidate();
	}

	@Override
	public void setTextFlags(int flags) {
		// Bits 0-2 give the column, bit 3 centres the text and forces column 0, and bits 4-6 give
		// the row: 0x2B yields centred, column 0, row 2.
		column = flags&0x07;
		if((flags&8) !=0){
			alignment = 8;
			column = 0;
		} else {
			alignment = 1;
		}
		row = ((flags>>4)&0x07);
		
		this.displayText = alignment == 1 ? shortText : longText;
	}

	public void setValue(float value) {
		this.value = value;
		
		refresh();
	}


}
