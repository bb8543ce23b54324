/*
 * Paints a round, layered dark knob with a small marker disc near its rim. setGeometry sets the
 * edge gradient and a marker radius of one twelfth of the width. It also builds outerPoints, an x
 * and y offset table from circlePoints sized by a quarter of the width. draw stacks four shaded
 * circles over the background and then places the marker at the table entry chosen by component
 * slot 81. A brighter palette is used when skin.scale exceeds 1.3.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

public class GlossDialSkin extends SkinRenderer {
	
	private int markerIndex;
	private int knobRadius;
	
	public GlossDialSkin(Skinnable s, Skin skin) {
		super(s, skin);
	}
	
	@Override
	public void setGeometry(int w, int h, float density) {
		super.setGeometry(w, h, density);
		// scale2 is 1 here, so the marker offset radius stays x / 4 - 1. draw later overwrites
		// scale2 with scale for its gradients.
		scale2 = 1;
		
		edgeShader = new LinearGradient(-20, -10, 0, y, skin.getColor(6), skin.getColor(1), Shader.TileMode.CLAMP);
		int c1 = 0xFF333333;
		int c2 = 0xFF0F0F0F;
		new LinearGradient(-80, -20, x, y, c1, c2, Shader.TileMode.CLAMP);
		c1 = 0xFF232323;
		c2 = 0xFF050505;
		new LinearGradient(centerX - 40, centerX - 60, centerX + 50, centerX + 20, c1, c2, Shader.TileMode.CLAMP);
		knobRadius = (int) (x / 12f);
		outerPoints = circlePoints((int) ((x / 2 / 2 - 1) * scale2), 360);
	}	
		
	@Override
	public void draw(Canvas c) {

		scale2 = scale;
		markerIndex = component.getColor(81);
		// An index of 360 wraps to 1.
		if(markerIndex == 360) markerIndex = 1;
		
		boolean gen2 = skin.scale > 1.3f;

		fillPaint.setShader(backgroundShader);
		c.drawCircle(centerX, centerY, centerX, fillPaint);
		// Circles at 100%, 85%, 80% and 75% of this radius, each with its own gradient, build up
		// the rim and face of the knob.
		int circle = (int) (centerX - 2 * scale);

		if(gen2) fillPaint.setShader(new LinearGradient(-30 * scale2, 0, 20 * scale2, y / 2, 0xFF999999, 0xFF000000, Shader.TileMode.CLAMP));
		else fillPaint.setShader(new LinearGradient(-30 * scale2, 0, 20 * scale2, y / 2, 0xFF666666, 0xFF000000, Shader.TileMode.CLAMP));
		c.drawCircle(centerX, centerY, circle, fillPaint);
		if(gen2) fillPaint.setShader(new LinearGradient(0, y / 2, 20 * scale2, y, 0xFF000000, 0xFF444444, Shader.TileMode.CLAMP));
		else fillPaint.setShader(new LinearGradient(0, y / 2, 40 * scale2, y + 10 * scale2, 0xFF000000, 0xAA333333, Shader.TileMode.CLAMP));		
		c.drawCircle(centerX, centerY, circle * 0.85f, fillPaint);
		if(gen2) fillPaint.setShader(new LinearGradient(-20 * scale2, 0, 20 * scale2, y / 2, 0xFF555555, 0xFF000000, Shader.TileMode.CLAMP));
		else fillPaint.setShader(new LinearGradient(-20 * scale2, 0, 20 * scale2, y / 2, 0xFF444444, 0xFF000000, Shader.TileMode.CLAMP));		
		c.drawCircle(centerX, centerY, circle * 0.8f, fillPaint);
		if(gen2) fillPaint.setShader(new RadialGradient(x / 2 - 20 * scale2, -circle * 0.7f, circle * 2, 0xFF555555, 0xFF000000, Shader.TileMode.CLAMP));
		else fillPaint.setShader(new RadialGradient(x / 2 - 30 * scale2, -circle * 0.7f, circle * 2, 0xFF444444, 0xFF000000, Shader.TileMode.CLAMP));
		c.drawCircle(centerX, centerY, circle * 0.75f, fillPaint);				

		try {

			float kx = centerX + outerPoints[0][markerIndex];
			float ky = centerY + outerPoints[1][markerIndex];

			// Drawing stops if the marker centre falls outside the view. An index with no table
			// entry throws and is caught, leaving the marker undrawn.
			if(kx < 0 || kx > x || ky < 0 || ky > y) return;
			fillPaint.setShader(new LinearGradient(kx + knobRadius / 2, ky - knobRadius / 2, kx + knobRadius, ky + knobRadius, 0xFF0A0A0A, 0xFF333333, Shader.TileMode.CLAMP));
			c.drawCircle(kx, ky, knobRadius, fillPaint);
			fillPaint.setShader(new RadialGradient(x / 2 - 20, -0.5f * circle, circle * 2, 0xFF444444, 0xFF0A0A0A, Shader.TileMode.CLAMP));
			c.drawCircle(kx, ky, knobRadius * 0.9f, fillPaint);
			
		} catch (Exception e) { }	
		
		// Clearing the shader keeps the last gradient off later fills that use fillPaint.
		fillPaint.setShader(null);
		
	}	
}
