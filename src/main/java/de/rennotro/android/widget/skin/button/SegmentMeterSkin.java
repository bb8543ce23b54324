/*
 * Draws a vertical meter of twelve segments stacked with gaps. Segments light from the bottom up
 * as the level value grows. Segments with an index above the midpoint value use the upper colours,
 * and the rest use the lower colours. setGeometry sizes the segments and builds the two lit
 * gradients that draw uses.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

public class SegmentMeterSkin extends SkinRenderer {

	/**
	 * Defaults; the dim colours change for colour scheme 1 or when the component supplies a
	 * nonzero value.
	 */
	int upperColor = 0xFF551100;
	int upperDimColor = 0xFF2A0A00;
	int lowerColor = 0xFF770808;
	int lowerDimColor = 0xFF220808;
	
	int segmentHeight;
	int barWidth;
	int segmentGap = 4;
	LinearGradient upperShader, lowerShader;
	
	public SegmentMeterSkin(Skinnable c, Skin skin) {
		super(c, skin);
		upperColor = DeviceUtils.scaleColor(this.skin.getColor(3), .85f);
		
	}

	@Override
	public void setGeometry(int w, int h, float scale) {
		super.setGeometry(w, h, scale);
		segmentGap = (int) (4 * scale);
		// Twelve segments and eleven gaps fill the height: y=300 at scale 1 gives gaps of 4 and
		// segments of (300-44)/12 = 21.
		segmentHeight = (int) ((y - (11 * segmentGap)) / 12f);
		barWidth = x;

		if (skin.getColorScheme() == 1) {
			upperDimColor = 0xFF333030;
			lowerDimColor = 0xFF373030;
		}

		int c = component.getColor(1536);
		if (c!=0) upperDimColor = lowerDimColor = c;
		c = component.getColor(1792);
		c = c == 0 ? skin.getColor(14) : c;
		int c2 = component.getColor(2048);
		c2 = c2 == 0 ? skin.getColor(15) : c2;
		// Each gradient spans half the width and mirrors, so the shading repeats across the bar.
		upperShader = new LinearGradient(0, 0, x/2+scale, 0, c, DeviceUtils.scaleColor(c, 1.15f), Shader.TileMode.MIRROR);
		lowerShader = new LinearGradient(0, 0, x/2+scale, 0, c2, DeviceUtils.scaleColor(c2, 1.15f), Shader.TileMode.MIRROR);
		
	}

	@Override
	public void draw(Canvas c) {
		int midPoint = component.getColor(114);
		int val = component.getColor(113);
		
		c.save();	
		int y = 0;
		int x1;
		// Segment i is lit when val >= 12-i: val=3 lights i=9, 10 and 11, the bottom three. Unlit
		// segments take the dim colour.
		for (int i = 0; i < 12; i++) {
			if (i > midPoint) {
				if (val >= 12-i) fillPaint.setShader(upperShader);
				else fillPaint.setColor(val >= 12-i ? upperColor : upperDimColor);
				
			} else {
				if (val >= 12-i) fillPaint.setShader(lowerShader);
				else fillPaint.setColor(val >= 12-i ? lowerColor : lowerDimColor);
			} 
			// The local y shadows the field, so this.y is the view height; the last segment
			// stretches to it to take up rounding.
			x1 =  (i == 11) ? this.y : (segmentHeight * i + segmentHeight + y);
			c.drawRect(0, segmentHeight * i + y, barWidth, x1, fillPaint);
			// Each segment moves the running offset down by one gap.
			y += segmentGap;
			fillPaint.setShader(null);
		}
		
		c.restore();
	}

}
