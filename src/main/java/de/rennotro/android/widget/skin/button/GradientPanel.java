/*
 * Renders a skinned panel: a dark rounded background bitmap, built once per size and shared
 * through the skin, is overlaid each frame with an optional grid, a crosshair, optional glow rings
 * and an optional text label. setGeometry must run before draw, since it fixes the size and the
 * background bitmap. draw builds the gradients and inner bounds itself when the cached bitmap was
 * reused and they were never made. All per-frame inputs come from the component through keys 144
 * to 148.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

public class GradientPanel extends SkinRenderer {
	private LinearGradient horizontalGradient, verticalGradient;
	private RadialGradient outerGlow, innerGlow, highlight;
	private Bitmap background;
	private RectF bounds3;
	private int cornerRadius = 4, maxDimension;
	
	public GradientPanel(Skinnable s, Skin sk) {
		super(s, sk);
	}
	
	/**
	 * Builds the crosshair and glow shaders from the current size and bounds3. The linear ones
	 * mirror about the midpoint, so each crosshair line fades the same way toward both ends. Skin
	 * color 3 keeps its RGB while its alpha bits are masked down.
	 */
	private void createGradients() {
		try {
			fillPaint.setTextSize(16f * scale);
			horizontalGradient = new LinearGradient(bounds3.left, 0, x / 2, 0, skin.getColor(3) & 0x22ffffff, skin.getColor(3) & 0x55ffffff, TileMode.MIRROR);
			verticalGradient = new LinearGradient(0, bounds3.top, 0, y / 2, skin.getColor(3) & 0x22ffffff, skin.getColor(3) & 0x55ffffff, TileMode.MIRROR);
	        innerGlow = new RadialGradient(x / 2, y / 2,  Math.min(x, y) / 1.5f, 0x20FFBBBB, 0x12FFBBBB, TileMode.CLAMP  );
	        outerGlow = new RadialGradient(x / 2, y / 2, Math.max(x, y) / 1.5f, skin.getColor(3) & 0x44ffffff, skin.getColor(3) & 0x8ffffff, TileMode.CLAMP );
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	public void setGeometry(int x, int y, float sc) {
		super.setGeometry(x, y, sc);
		try {
			// the rendered background is cached in the skin and only built once
			if ((background = skin.findBitmap(112, this.x, this.y)) == null) {
				background = Bitmap.createBitmap(this.x, this.y, Config.ARGB_8888);
				Paint p = new Paint();
				p.setAntiAlias(true);
				Canvas bc = new Canvas(background);
				// bounds3 starts as the full bounds and is inset step by step: 3*sc for the middle
				// layer, then 2*sc more for the radial face, so each layer leaves a rim of the one
				// beneath.
				bounds3 = new RectF(bounds);
				
				p.setShader(new LinearGradient( 0, 0, this.x, this.y,  0xFF333333, 0xFF222222, TileMode.CLAMP));
				p.setShader(new LinearGradient( 0, 0, this.x/1.5f, this.y/2,  0xFF0B0B0B, 0xFF000000, TileMode.CLAMP));
				bc.drawRoundRect(bounds3, cornerRadius * sc, cornerRadius * sc, p);
				bounds3.inset(3 * sc, 3.f * sc);
				
				p.setShader(new LinearGradient( 0, 0, this.x / 1f, this.y / 1f,  0xFF161616, 0xFF000000, TileMode.CLAMP));
				bc.drawRoundRect(bounds3, cornerRadius * sc, cornerRadius * sc, p);
				bounds3.inset(2 * sc, 2 * sc);
				p.setShader(new RadialGradient(centerX, centerY,  centerX * 1.5f, skin.getColor(12), 0x88000000, TileMode.CLAMP  ));
				bc.drawRoundRect(bounds3, cornerRadius * sc, cornerRadius * sc, p);
				skin.addBitmap(background, 112);
				
				// Gradients are built here only on a cache miss; when the bitmap comes from the
				// skin, draw builds them on first use.
				createGradients();
				maxDimension = Math.max(this.x, this.y);
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void draw(Canvas c) {
		// option bits: 0x1 grid, 0x2 glow highlight, 0x4 label; bits 8-11 columns, 12-15 rows
		int ou = component.getColor(147);
		// Example: option word 0x3401 gives 4 columns, 3 rows and the grid bit.
		int cc = ou >> 8 & 0xf, rc = ou >> 12 & 0xf;
		// The glow scale arrives as raw float bits in an int slot.
		float gl = Float.intBitsToFloat(component.getColor(146));
		// These local x and y are the crosshair position and shadow the panel size, which is
		// reached through this.x and this.y.
		int x = component.getColor(144);
		int y = component.getColor(145);

		fillPaint.setColor(0xFF222222);
		c.drawBitmap(background, null, bounds, null);
		
		if (bounds3 == null) bounds3 = new RectF(bounds);
		if (horizontalGradient == null || verticalGradient == null) createGradients();
		
        if ((ou & 0x1) != 0) {
			strokePaint.setStrokeWidth(scale > 2 ? scale : 2);
			strokePaint.setShader(innerGlow);
			// Integer division: a width of 100 with 3 columns puts lines at 33 and 66. With a
			// count of 0 or 1 the loop does not run, so there is no division by zero.
			for (int i = 1; i < cc; i++) c.drawLine(this.x / cc * i, bounds3.top, this.x / cc * i, bounds3.bottom, strokePaint);
			for (int i = 1; i < rc; i++) c.drawLine(bounds3.left, this.y / rc * i, bounds3.right, this.y / rc * i, strokePaint);
			strokePaint.setShader(null);
        }
	    
		strokePaint.setStrokeWidth(3f * scale);
		strokePaint.setShader(verticalGradient);
		c.drawLine(x, bounds3.top, x, bounds3.bottom, strokePaint);
		strokePaint.setShader(horizontalGradient);
		c.drawLine(bounds3.left, y, bounds3.right, y, strokePaint);

        if (gl > 0) {
        	strokePaint.setShader(outerGlow);
        	strokePaint.setStrokeWidth(2f * scale);
        	if(maxDimension <= 0) maxDimension = (this.x > this.y) ? this.x : this.y;
        	// With maxDimension 200 and gl 0.5, this ring has radius 50 and the inner ring below
        	// has radius 25.
        	c.drawCircle(x, y, maxDimension / 2 * gl, strokePaint);
            if ((ou & 0x2) != 0) {
            	// Rebuilt each frame because its centre and radius follow the crosshair position
            	// and gl.
            	highlight = new RadialGradient(x, y, (maxDimension / 1.5f) * gl, skin.getColor(3) & 0x28ffffff, 0x00000000, TileMode.CLAMP );
            	fillPaint.setShader(highlight);
            	c.drawCircle(x, y, maxDimension * gl, fillPaint);
            	fillPaint.setShader(null);
            }
        	strokePaint.setStrokeWidth(1f * scale);
        	c.drawCircle(x, y, (maxDimension / 4) * gl, strokePaint);
        }
        if ((ou & 0x4) != 0) {
        	Object tv = component.getValue2(148);
        	// Any value is drawn through toString; a null value draws no label.
        	String tx = tv == null ? null : tv.toString();
        	if (tx != null) {
        		fillPaint.setColor(skin.getColor(3));
        		c.drawText(tx, 10f * scale, 20f * scale, fillPaint);
        	}
        }
	}
}
