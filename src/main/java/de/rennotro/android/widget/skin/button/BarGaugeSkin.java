/*
 * Renders an eight-bar level display. setGeometry must run before draw. It paints a static bitmap
 * once: a filled panel, a gradient wash and a bevelled three-step border, with the upper-left half
 * in darker greys than the lower-right. draw copies that bitmap into bounds. It then draws each of
 * eight bars as stacked horizontal lines, reading its level from component.getColor slots 128 to
 * 135 and scaling it against slot 136. The bar at slot 138, or the bar at slot 137 when 138 is -1,
 * gets a different colour.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

public class BarGaugeSkin extends SkinRenderer {

	private int [] barTops = new int[8];
	private int barStep;
	private Bitmap background;
	
	public BarGaugeSkin(Skinnable s, Skin sk) {
		super(s, sk);
	}
	
	@Override
	public void setGeometry(int w, int h, float density) {
		super.setGeometry(w, h, density);

		
		strokePaint.setColor(skin.getColor(0));
		
		extraPaint.setColor(skin.getColor(6));
		Typeface typeFace = Typeface.MONOSPACE;
		try {
			typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Black.ttf");
		} catch (Exception e) {}

		extraPaint.setTypeface(typeFace);
		extraPaint.setTextSize(x / 11f);

		edgeShader = new LinearGradient(x / 2, -10, x / 2 + 3, y, 0x33FFFFFF, 0x22000000, Shader.TileMode.CLAMP);
		// Each bar gets an equal integer share of the width less 6 pixels, e.g. x = 326 gives (320
		// / 8) = 40.
		barStep = (int) ((x - 6) / 8f);
		
		background = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(background);
		
		fillPaint.setColor(skin.getColor(5));
		c.drawRect(density, density, x - 2 * density, y - 2 * density, fillPaint);
		fillPaint.setShader(edgeShader);
		c.drawRect(0, 0, x, y, fillPaint);
		fillPaint.setShader(null);
		
		// The stroke is density cast down to an int but at least 1 pixel, so the three nested
		// rectangles step inward one stroke each.
		int s = (int) ((density < 1f ? 1 : density));
		strokePaint.setStrokeWidth(s);
		
		// This triangle covers the top-left half of the view, so clipping to it paints the top and
		// left border edges in the darker greys.
		Path borderPath = new Path();
		borderPath.moveTo(0,0);
		borderPath.lineTo(x, 0);
		borderPath.lineTo(x - 3 * density, 3 * density);
		borderPath.lineTo(0, y);
		borderPath.close();
		
		c.save();
		c.clipPath(borderPath);
		
		strokePaint.setColor(0xFF303030);
		c.drawRect(0, 0, x, y, strokePaint);
		strokePaint.setColor(0xFF282828);
		c.drawRect(s, s, x - s, y - s, strokePaint);
		strokePaint.setColor(0xFF222222);
		c.drawRect(s * 2, s * 2, x - s * 2, y - s * 2, strokePaint);		
		
		borderPath.reset();
		c.restore();
		
		// This is the matching bottom-right triangle, painted in lighter greys for the lower and
		// right bevel.
		borderPath.moveTo(0, y);
		borderPath.lineTo(3 * density, y - 3 * density);
		borderPath.lineTo(x, 0);
		borderPath.lineTo(x, y);
		borderPath.close();
		
		c.save();
		c.clipPath(borderPath);
		
		strokePaint.setColor(0xFF404040);
		c.drawRect(0, 0, x, y, strokePaint);
		strokePaint.setColor(0xFF383838);
		c.drawRect(s, s, x - s, y - s, strokePaint);
		strokePaint.setColor(0xFF303030);
		c.drawRect(s * 2, s * 2, x - s * 2, y - s * 2, strokePaint);		
		
		borderPath.reset();
		c.restore();
	}
	
	@Override
	public void draw(Canvas c) {
		int sel = component.getColor(137);
		int act = component.getColor(138);
		// This is the full-scale level that each bar's value is divided by.
		float max = component.getColor(136);
		
		c.drawBitmap(background, null, bounds, null);		
		
		for(int i = 0; i < 8; i++) {
			float x0 = barStep * i + 2 * scale;
			int dCol = skin.getColor(9) & (skin.getColorScheme() == 0 ? 0x88FFFFFF : 0xBBFFFFFF);
			// The active bar at slot 138 takes skin colour 10; only when no bar is active (-1)
			// does the selected bar get a translucent colour 6.
			if(act != -1 && i == act) dCol = skin.getColor(10);
			else if(act == -1 && i == sel) dCol = skin.getColor(6) & 0xBBFFFFFF;

			fillPaint.setColor(dCol);
			// Only bars that are neither selected nor active get a glow in their own colour.
			if(i != sel && i != act) fillPaint.setShadowLayer(2 * scale, 0f, 0f, dCol);
			// The baseline sits at y - 3, and the level's fraction of (y - 6 * scale) is
			// subtracted from it, e.g. y = 100, scale 1, value 50 of 100 gives 97 - 47 = 50.
			barTops[i] = y - 6 + 3;
			barTops[i] -= (int) (((float) component.getColor(128 + i) / (float) max) * (float) (y - 6 * scale));					 
			fillPaint.setStrokeWidth(scale < 1 ? 1 : scale);
			// Lines start at y - 4 * scale and step up by 2 * scale while still below the bar top,
			// leaving gaps that segment the bar.
			for(float yy = y - 4 * scale; yy > barTops[i]; yy -= 2 * scale)
				c.drawLine(x0 + 2 * scale, yy, x0 + barStep - 2 * scale, yy, fillPaint);
		}
	}
	
}
