/*
 * Draws a slider: a dark frame, a track inset by a margin, ridged strips from the thumb out to
 * both ends of the track, the thumb, and a skin gradient over the whole view. setGeometry picks
 * the layout and creates the rectangles that draw moves and clips against, so it must run before
 * draw. On each draw, the bits of component.getColor(16) are read as a float, and the thumb is
 * centered on that fraction of the track.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

public class ScrollBarRenderer extends SkinRenderer {

	private boolean isHorizontal, isHighlighted;
	private RectF thumbRect, frameRect;
	private Rect trackRect;
	private int margin = 2;
	private float horizontalTickGap, verticalTickGap, horizontalTickStep, verticalTickStep;
	private int thumbLength, thumbThickness;
	
	public ScrollBarRenderer(Skinnable component, Skin skin) {
		super(component, skin);
	}
	
	@Override
	public void setGeometry(int width, int height, float scale) {
		super.setGeometry(width, height, scale);
		
		// isHorizontal is true when the view is taller than wide, and then the thumb moves along
		// y. thumbLength serves that case and thumbThickness the other.
		isHorizontal = y > x;
		thumbLength = (int) (y * 0.26f);
		thumbThickness = (int) (x * 0.26f);
		
		if(isHorizontal) {
			thumbRect = new RectF(0, y*0.32f, x, y*0.58f);
			edgeShader = new LinearGradient(-20 * this.scale, 0, 0, y, 0x3A555555, 0, Shader.TileMode.CLAMP);
		} else {
			thumbRect = new RectF(x*0.32f, 0, x*0.58f, y);
			edgeShader = new LinearGradient(-20 * this.scale, 0, 0, y, 0x99555555, 0, Shader.TileMode.CLAMP);
		}
		
		// With scale 2 and x 60 the first form gives max(6, 6) = 6; the second form with x 300
		// gives 300 / 70, truncated to 4. The margin is halved when integer division of the long
		// side by the short one exceeds 8, so 60 by 600 gives 3.
		margin = (int) (isHorizontal ? Math.max(3 * this.scale, x / 10f) : x / (40 + 15 * this.scale));
		if(Math.max(x, y) / Math.min(x,y) > 8) margin /= 2;

		trackRect = new Rect(bounds); 
		// Only when isHorizontal is false does scale get added to both insets.
		trackRect.inset((int)(margin+(isHorizontal ? 0 : this.scale)), (int) (margin+(!isHorizontal ? this.scale : 0)));
		frameRect = new RectF(bounds);
		
		// Read only here, so a change in that bit shows after the next setGeometry.
		isHighlighted = (component.getColor(19) & 1) != 0;
	}

	
	@Override
	public void draw(Canvas canvas) {
		if(isHorizontal) {
			if(isHighlighted) {
				trackRect.set(bounds);
				
				// Overwrites the margin field with x / 10, dropping the 3 * scale floor and the
				// halving. Later draws keep this value.
				margin = (int) (x / 10f);
				trackRect.inset((int)(margin+(isHorizontal ? 0 : scale)), (int) (margin+(isHorizontal ? 0 : scale)));
			}
			
			boolean onOff = component.getColor(0) > 0;
			
			float t = Float.intBitsToFloat(component.getColor(16));

			// With y 400, margin 6, scale 2 and t 0.5, the span is 376 and the top is 12 + 188 -
			// 52 = 148. The bottom is then 252.
			thumbRect.top = margin * scale + (int) (t * (int) (y - 2 * margin * scale)) - thumbLength/2;
			thumbRect.bottom = thumbRect.top + thumbLength;
			
			fillPaint.setShader(new LinearGradient(0, 0, x, x, 0x990E0E0E, 0xCC0B0B0B, Shader.TileMode.CLAMP));
			canvas.drawRoundRect(frameRect, 2 * scale, 2 * scale, fillPaint);
			fillPaint.setShader(null);
			
			strokePaint.setColor(0xBB000000);
			strokePaint.setStrokeWidth(Math.min(scale, 2.0f));
			canvas.drawRect(trackRect, strokePaint);	
			strokePaint.setStrokeWidth(1.0f);
			
			canvas.save();
			canvas.clipRect(trackRect);
			
			// upper part
			int i = (int) thumbRect.top;
			// With y 400 and scale 2, the gap is 10, the step 8, and the gap becomes 8. Each strip
			// is 16 high while i moves by 8, so consecutive strips overlap.
			verticalTickGap = y / (scale > 2 ? 30f : 40f);
			verticalTickStep = verticalTickGap * 0.8f;
			verticalTickGap = Math.max(1f, verticalTickStep);
			// The casts truncate each step. The gap is held at 1 pixel or more so i always moves
			// and the loop ends.
			while(i > trackRect.top) {
				fillPaint.setShader(new LinearGradient(0, i - verticalTickGap * Math.min(2.5f, scale), 0, i, 0xff121212, 0xff282828, Shader.TileMode.REPEAT));
				canvas.drawRect(trackRect.left, i-verticalTickGap * Math.min(2.5f, scale), trackRect.right, i, fillPaint);
				i -= (int) verticalTickGap;
			}
			
			// lower part
			i = (int) thumbRect.bottom;
			// This loop runs to y rather than to the track bottom; the clip trims the overhang.
			while(i < y) {
				fillPaint.setShader(new LinearGradient(0, (float)i, 0, i+verticalTickGap * Math.min(2.5f, scale), 0xff121212, 0xff282828, Shader.TileMode.REPEAT));
				canvas.drawRect(trackRect.left, i, trackRect.right, i + verticalTickGap * Math.min(2.5f, scale), fillPaint);
				i += (int) verticalTickGap;
			}
			
			// For t between 0 and 1, c grows from 0 at the middle to 17 at either end and is taken
			// off each color channel. At t 0 the second gradient color is 0xff333333 instead of
			// 0xff444444.
			int c = (int)(34 * Math.abs(t - 0.5f));
			fillPaint.setShader(new LinearGradient(-2*scale, thumbRect.top, 0, thumbRect.bottom, 0xff080808, 0xff444444 - (c | c << 8 | c << 16), Shader.TileMode.CLAMP));
			canvas.drawRect(thumbRect, fillPaint);
			
			canvas.restore();						

			fillPaint.setShader(skin.createGradient(screenLocation[0], screenLocation[1] * 4));
			canvas.drawRect(0, 0, x, y, fillPaint);
			fillPaint.setShader(null);
			
			if(onOff == false) {
				int previousColor = fillPaint.getColor();
				fillPaint.setColor(0x66383838);
				canvas.drawRect(trackRect, fillPaint);
				fillPaint.setColor(previousColor);
			} 
		} else {
			float t = Float.intBitsToFloat(component.getColor(16));

			thumbRect.left = margin * scale + (int)(t * (int) (x - 2*margin*scale)) - thumbThickness/2;
			thumbRect.right = thumbRect.left + thumbThickness;
			
			fillPaint.setShader(new LinearGradient(0, 0, y, y, 0x880C0C0C, 0xAA0B0B0B, Shader.TileMode.CLAMP));
			canvas.drawRoundRect(frameRect, 3 * scale, 3 * scale, fillPaint);
			fillPaint.setShader(null);
			
			strokePaint.setColor(0xAA000000);
			strokePaint.setStrokeWidth(2.0f);
			canvas.drawRect(trackRect, strokePaint);	
			strokePaint.setStrokeWidth(1.0f);
			
			canvas.save();
			canvas.clipRect(trackRect);
			
			// left part
			int i = (int) thumbRect.left;
			// With x 400 the gap is 3. With scale 2, each strip is 6 wide and i moves by 6. The
			// step is never below 1, so both loops end.
			horizontalTickGap = x / 40f;
			horizontalTickStep = horizontalTickGap * 0.3f;
			horizontalTickGap = horizontalTickStep;
			while(i > margin) {
				fillPaint.setShader(new LinearGradient(i - horizontalTickGap * scale, 0, i, 0, 0xff2b2b2b, 0xff121212, Shader.TileMode.REPEAT));
				canvas.drawRect(Math.max(margin, i-horizontalTickGap * scale), trackRect.top, i, trackRect.bottom, fillPaint);
				i -= Math.max(1, (int) (horizontalTickGap * scale));
				// Once i passes the margin, one more strip fills from the margin up to where i
				// stood before, so the left end has no gap.
				if(i < margin){
					fillPaint.setShader(new LinearGradient(margin*scale, 0, i + horizontalTickGap * scale, 0, 0xff2b2b2b, 0xff121212, Shader.TileMode.REPEAT));
					canvas.drawRect(margin, trackRect.top, i + horizontalTickGap * scale, trackRect.bottom, fillPaint);
				}
			}
			
			// right part
			i = (int) thumbRect.right;
			while(i + horizontalTickGap * scale <= x-margin + horizontalTickGap) {
				fillPaint.setShader(new LinearGradient((float) i, 0, i + horizontalTickGap * scale, 0, 0xff2a2a2a, 0xff121212, Shader.TileMode.REPEAT));
				canvas.drawRect((float) i, trackRect.top, (float) i+horizontalTickGap * scale, trackRect.bottom, fillPaint);
				i += Math.max(1, (int) (horizontalTickGap * scale));
			}
			
			int c = (int)(34 * Math.abs(t - 0.5f));
			fillPaint.setShader(new LinearGradient(thumbRect.left-2*scale, thumbRect.top, thumbRect.left+10*scale, thumbRect.bottom, 0xff101010, 0xff444444 - (c | c << 8 | c << 16), Shader.TileMode.CLAMP));

			// When the thumb's left edge is at or before the scaled margin, the thumb is drawn
			// starting from margin instead.
			if(thumbRect.left > margin * scale) canvas.drawRect(thumbRect, fillPaint);
			else canvas.drawRect(margin, thumbRect.top, thumbRect.right, thumbRect.bottom, fillPaint);

			canvas.restore();						

			fillPaint.setShader(skin.createGradient(screenLocation[0], screenLocation[1] * 4));
			canvas.drawRect(0, 0, x, y, fillPaint);
			fillPaint.setShader(null);
		}
	}
}
