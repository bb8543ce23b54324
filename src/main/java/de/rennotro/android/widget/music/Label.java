/*
 * Draws wrapped text with an optional background rectangle and a state-dependent text colour, and
 * turns touches into press or release reports for its listener. Typeface, size, line height and
 * padding are computed once, on the first draw while lastWidth or lastHeight is negative. A touch
 * counts when the label is highlighted, the pointer lies in screenBounds, or parentEditMode is 5
 * or more.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.TextComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.ObjectTunnel;

public class Label extends TextComponent implements Skinnable {

	public Label(Context context) {
		this(context, null);
	}

	public Label(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Label(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean accept(MotionEvent e, int pointerId) {
		if(parentEditMode == -1 && (getModeFlags() & 4) == 0) return false;
		getLocationOnScreen(screenOffset);
		int x = (int)e.getX(pointerId);
		int y = (int)e.getY(pointerId);
		// highlighted is set by onDraw for single-character text or text starting above code point
		// 255, so such labels take every touch passed to them.
		boolean hit = (highlighted || screenBounds.contains(x, y));
		if(e.getAction()!=MotionEvent.ACTION_MOVE && listener!=null) {
			if(e.getAction()==MotionEvent.ACTION_DOWN) {
				getLocationOnScreen(screenOffset);
				// The touch point comes from the event's first pointer, not from pointerId.
				touchPoint.set((int)e.getX(), (int)e.getY());
			}

			if(hit || parentEditMode>=5) listener.onPair(getId(), TouchUtils.isPointerDown(e, pointerId) ? 1 : 0);

		}
		return (hit || parentEditMode>=5);
	}



	public float[] getPreferredSize() {
		float[] pref = new float[3];
		pref[0] = 62*density;
		pref[1] = 30*density;
		pref[2] = (float)0.5;
		return pref;
	}


	@Override
	protected int getSuggestedMinimumWidth(){
		return (int)(62*density);
	}

	@Override
	protected int getSuggestedMinimumHeight(){
		return (int)(30*density);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(lastWidth<0 || lastHeight<0) {
			if(clipBounds==null)clipBounds=new Rect(); 
			canvas.getClipBounds(clipBounds);
			lastWidth = clipBounds.right;
			lastHeight = clipBounds.bottom;

			if(text.length()>0 && (text.getBytes()[0]&0xFF)== 239) textPaint.setTypeface(ObjectTunnel.getTypeface(getContext(), 3));
			else textPaint.setTypeface(typeface);
			// Base size is 16 dp, e.g. 32 px at density 2, or 64 px when the doubling below
			// applies.
			textSize = 16*density;
			// single characters and symbols are drawn at double size
			if(text.length()>0 && (text.codePointAt(0)> 255 || text.length()==1)) {
				highlighted = true;
				textSize *= 2;
			}
			textPaint.setTextSize(textSize);
			// The low three gravity bits scale the size: 1 gives 0.75, any other non-zero value
			// 1.4, so 32 px becomes 24 or 44.8 px.
			if((gravity & 0x7)>0) textPaint.setTextSize(textSize*((gravity & 0x7) ==1? 0.75f : 1.4f));
			textPaint.getTextBounds("M", 0, 1, lineBounds);
			lineHeight = (int)(1.5f*lineBounds.height());
			if(Math.min(screenWidth, screenHeight)<=720) lineHeight = (int)(1.2f*lineBounds.height());
			padding = lineBounds.height();
			// With an M 20 px tall: lineHeight 30 (24 when the screen's shorter side is at most
			// 720 px), padding 20, baselineOffset 5.
			baselineOffset = (lineHeight-padding)/2;
		} 

		// The height is taken before drawWrappedText runs so the check below can tell when
		// textBounds first became non-empty.
		int setActY = textBounds.height();

		
		int customColor = getCustomColor(0);
		if(customColor!=0) {
			fillPaint.setColor(customColor);
			// Subtracting screenOffset moves textBounds from screen into view coordinates.
			canvas.drawRect(textBounds.left - screenOffset[0],
					textBounds.top - screenOffset[1],				
					textBounds.right - screenOffset[0], 
					textBounds.bottom - screenOffset[1], fillPaint);
		}
		textPaint.setTextSize(textSize);
		if((gravity & 0x7)>0) textPaint.setTextSize(textSize*((gravity & 0x7) ==1? 0.75f : 1.4f));
		// A state above 0 picks custom colour 2, otherwise 1; 0 falls back to colors[6].
		int texCol = getCustomColor(state>0? 2 : 1);
		if(texCol==0) texCol = colors[6];


		textPaint.setColor(texCol);
		drawWrappedText(text, canvas, gravity, 4*density);

		if(setActY<=0 && textBounds.height()>0 && getCustomColor(0)!=0) { //redraw once the text bounds are known
			postInvalidate();
		}
		drawEditFrame(canvas);
	}





	@Override
	public int getColor(int nr) {
		return 0;
	}



	@Override
	public Object getValue2(int fuid) {
		return null;
	}

}
