/*
 * Paints a pair of square buttons, stacked one above the other when the view is taller than wide
 * and side by side otherwise. setGeometry derives both button rectangles and four radial gradients
 * from the inherited x and y fields and the skin's colours. draw then picks a gradient or a flat
 * colour for each button from two bit pairs of one component value. It fills each button as a
 * rounded rectangle and can add edge lines. setGeometry must run before draw, because draw reads
 * the bounds and shaders it builds.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Canvas;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

public class ButtonPairSkin extends SkinRenderer {
	
	private Rect upperBounds, lowerBounds;
	private RadialGradient upperShader, lowerShader, upperHighlight, lowerHighlight;
	/**
	 * unit is the grid step every position is derived from; topMargin is only set and used by the
	 * side-by-side layout.
	 */
	private int topMargin, unit;
	
	public ButtonPairSkin(Skinnable component, Skin skin) {
		super(component, skin);
	}
	
	@Override
	public void setGeometry(int width, int height, float scale) {
		super.setGeometry(width, height, scale);
		// A square view (width == height) takes the side-by-side branch.
		boolean stacked = width < height;
		try {
			int active = skin.getColor(9);
			// ANDing with 0x44FFFFFF keeps the colour channels and only the alpha bits also set in
			// 0x44, so the outer highlight colour has alpha of at most 0x44 (0x11 when compact).
			int inactive =  skin.getColor(9) & ((skin.compact) ? 0x11FFFFFF : 0x44FFFFFF);
			int base = (skin.compact) ? 0xff333333 : 0xff444444; 
			if(stacked) {
				// The height is split into 18 units; for example y = 180 gives unit 10, upper
				// Rect(0,50,30,80) and lower Rect(0,130,30,160), both three units square.
				unit = (int)((float)y/18f);
				upperBounds = new Rect(0, unit*5, unit*3, unit*8);
				lowerBounds = new Rect(0, unit*13, unit*3, unit*16);

				// Centres (1.5, 6.5) and (1.5, 14.5) units are the middles of the two button
				// rectangles; the outer colour has its alpha byte cleared, so the fill fades to
				// transparent.
				upperShader = new RadialGradient(unit*1.5f, unit*6.5f, unit*2f, 
						(skin.getColorScheme() == 0) ? base : 0x00242424, skin.getColor(1) & 0x00FFFFFF, Shader.TileMode.CLAMP);
				lowerShader = new RadialGradient(unit*1.5f, unit*14.5f, unit*2f, 
						base, skin.getColor(1) & 0x00FFFFFF, Shader.TileMode.CLAMP);
				
				upperHighlight = new RadialGradient(unit*1.5f, unit*6.5f, ((skin.compact) ? 1.9f : 1.5f) * (float)unit, active, inactive, Shader.TileMode.CLAMP);
				lowerHighlight = new RadialGradient(unit*1.5f, unit*14.5f, ((skin.compact) ? 2.1f : 1.7f) * (float)unit, active, inactive, Shader.TileMode.CLAMP);
			} else {
				// The width is split into 10 units, with buttons two units square at columns 2–4
				// and 6–8 and centred vertically; for example x = 200 and y = 60 give unit 20,
				// topMargin 10, upper Rect(40,10,80,50) and lower Rect(120,10,160,50).
				unit = (int)((float)x/10f);
				topMargin = (y - unit*2)/2;
				upperBounds = new Rect(unit*2, topMargin, unit*4, topMargin+unit*2);
				lowerBounds = new Rect(unit*6, topMargin, unit*8, topMargin+unit*2);

				upperShader = new RadialGradient(unit*3, y/2, unit*2f, 
						(skin.getColorScheme() == 0) ? base : 0x00242424, skin.getColor(1) & 0x00FFFFFF, Shader.TileMode.CLAMP);
				lowerShader = new RadialGradient(unit*7, y/2, unit*2f, 
						base, skin.getColor(1) & 0x00FFFFFF, Shader.TileMode.CLAMP);
				// Highlight centres sit scale pixels up and left of the button centres.
				upperHighlight = new RadialGradient(unit*3-this.scale, y/2-this.scale, ((skin.compact) ? 1.5f : 1.3f) * (float)unit, active, inactive, Shader.TileMode.CLAMP);
				lowerHighlight = new RadialGradient(unit*7-this.scale, y/2-this.scale, ((skin.compact) ? 1.5f : 1.3f) * (float)unit, active, inactive, Shader.TileMode.CLAMP);
			}
		} catch(Exception x) {}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Bits 8 and 9 of s choose the upper button's fill and bits 0 and 1 the lower one's, with
		// the first bit winning over the second; for example s = 0x201 gives the upper highlight
		// and the lower shader.
		int s = component.getColor(114);
		canvas.save();
		
		if((s >> 8 & 1) != 0) {
			fillPaint.setShader(upperShader);
		} else if((s >> 8 & 2) != 0) {
			fillPaint.setShader(upperHighlight);
		} else {
			fillPaint.setShader(null);
			fillPaint.setColor((skin.getColorScheme() == 0) ? 0xFF282828 : 0xAA404044);
		}
		
		// The corner radius equals the scale factor.
		canvas.drawRoundRect(new RectF(upperBounds.left, upperBounds.top, upperBounds.right, upperBounds.bottom), scale, scale, fillPaint);
		
		// Edge lines appear only in compact mode or at scale 2 and above, with width 2*scale
		// capped at 4; top and left share one colour, while bottom and right use another with
		// higher alpha.
		if(skin.compact || scale >= 2) {
			fillPaint.setStrokeWidth(Math.min(4, 2*scale));
			fillPaint.setShader(null);
			fillPaint.setColor((skin.getColorScheme() == 0) ? 0x88080808 : 0x88303030);
			canvas.drawLine(upperBounds.left, upperBounds.top, upperBounds.right, upperBounds.top, fillPaint);
			canvas.drawLine(upperBounds.left, upperBounds.top, upperBounds.left, upperBounds.bottom, fillPaint);
			fillPaint.setColor((skin.getColorScheme() == 0) ? 0xcc181818 : 0xcc383838);
			canvas.drawLine(upperBounds.left, upperBounds.bottom, upperBounds.right, upperBounds.bottom, fillPaint);
			canvas.drawLine(upperBounds.right, upperBounds.top, upperBounds.right, upperBounds.bottom, fillPaint);
		}
		
		if((s & 1) != 0) {
			fillPaint.setShader(lowerShader);
		} else if((s & 2) != 0) {
			fillPaint.setShader(lowerHighlight);
		} else {
			fillPaint.setShader(null);
			fillPaint.setColor((skin.getColorScheme() == 0) ? 0xFF282828 : 0xAA404044);
		}

		canvas.drawRoundRect(new RectF(lowerBounds.left, lowerBounds.top, lowerBounds.right, lowerBounds.bottom), scale, scale, fillPaint);	
		if(skin.compact || scale >= 2) {
			fillPaint.setStrokeWidth(Math.min(4, 2*scale));
			fillPaint.setShader(null);
			// Same colours as the upper button's edges, with the scheme test written inverted.
			fillPaint.setColor((skin.getColorScheme() != 0) ? 0x88303030 : 0x88080808);
			canvas.drawLine(lowerBounds.left, lowerBounds.top, lowerBounds.right, lowerBounds.top, fillPaint);
			canvas.drawLine(lowerBounds.left, lowerBounds.top, lowerBounds.left, lowerBounds.bottom, fillPaint);
			fillPaint.setColor((skin.getColorScheme() != 0) ? 0xcc383838 : 0xcc181818);
			canvas.drawLine(lowerBounds.left, lowerBounds.bottom, lowerBounds.right, lowerBounds.bottom, fillPaint);
			canvas.drawLine(lowerBounds.right, lowerBounds.top, lowerBounds.right, lowerBounds.bottom, fillPaint);	
		}
		canvas.restore();
	}
}
