/*
 * Draws a rows-by-columns grid of flat rectangular cells, with both counts packed into the low two
 * nibbles of one component value. setGeometry resets gap to -1 and rebuilds the overlay gradient
 * and a 10-entry colour ramp, so the next draw recomputes gap and cell size. draw paints a dark
 * background, then each cell as either a radial glow or a three-layer flat block, then the
 * overlay. An exception during draw is printed and leaves the frame partly drawn.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

/*
	class renders a tiled button matrix
	child of SkinRenderer
*/

public class TileDrawer extends SkinRenderer {
	/**
	 * This is the default ramp, from bright to grey; draw indexes it with 10 - state for states 1
	 * to 9.
	 */
	private int[] colors = new int[] { 0xFFC78F00, 0xFFC08800, 0xFFB78000, 0xFFA77000, 0xFF976500, 0xFF875F00, 
			0xFF775820, 0xFF675330, 0xFF574E40, 0xFF474747}; 
	private Paint paint;
	private int lastColumns, lastRows, rows, columns, gap=-1, cellWidth, cellHeight;	
	private float glowRadius = 1;
	private LinearGradient overlayGradient;

	
	public TileDrawer(Skinnable comp, Skin skin) {
		super(comp, skin);
		paint = new Paint();
	} // ---------------------


/** {@inheritDoc} */
	@Override
	public void setGeometry(int w, int h, float f) {
		super.setGeometry(w, h, f);
		gap = -1;
		try {
			int[] p = new int[2];
			((View)component).getLocationOnScreen(p);
			// The gradient starts half a screen off-canvas, along y in portrait and along x in
			// landscape.
			overlayGradient = new LinearGradient(isPortrait ? 0 : -(screenWidth/2), isPortrait ? -(screenHeight/2) : 0, screenWidth, screenHeight, 0x3f555555, 0x08222222, Shader.TileMode.CLAMP);
			// If interpolation throws, the previous ramp is kept.
			colors = DeviceUtils.interpolateColors(0xffe78f00, 0x88141414, 10);
		} catch(Exception e) {}
	} // ---------------------


/** {@inheritDoc} */
	@Override
	public void draw(Canvas canvas) {
		if(x<=0 || y<=0) return;
		
		try {
	    	fillPaint.setColor(0xff080808);
	    	canvas.drawRect(0, 0, x, y, fillPaint);
			int state, cValues = component.getColor(160);
			// For example, 0x34 gives 4 columns and 3 rows.
			columns = cValues&0xF;
			rows = (cValues>>4)&0xF;
			int gapScale=4;
			// A negative gap marks that no layout has been computed for the current size yet, so
			// the first frame after a resize always measures.
			if(gap<0 || lastColumns!=columns || lastRows!=rows) {
		    	gapScale = columns<4 ? (scale>1 ? 6 : 5) : 4;
		    	gap = (int)Math.ceil(gapScale*scale + 0.5f);
		    	float availWidth = x-(columns-1)*gap;
		    	float availHeight = y-(rows-1)*gap;
		    	cellWidth = (int)availWidth/columns;
		    	cellHeight = (int)availHeight/rows;
		    	glowRadius = 2.5f*cellWidth;
		    	lastColumns = columns;
		    	lastRows = rows;
			}
			int sx2, sx = 0, sy = 0, color;
			int offY=0;
			
		    for(int r=0; r<rows; r++) {
			    for(int c=0; c<columns; c++) {
					// offY stays 0, so sx2 is simply the cell's right edge.
					sx2 = sx+cellWidth+offY;
					int step = r*columns+c;
			    	state = component.getColor(step|0x400);
			    	if(state>0) {
			    		color = 0xfff78f00;
			    		// States of 10 or more use a fixed orange; with the default ramp, state 9
			    		// takes colors[1] (bright) and state 1 takes colors[9] (grey).
			    		if(state<10) color = colors[10-state];
			    		// The glow is centred just past the cell's bottom-right corner, with a
			    		// radius tied to the cell width.
			    		paint.setShader(new RadialGradient(sx+cellWidth+6f, sy+cellHeight+6f, 0.90f*glowRadius, color, 0xff222222, Shader.TileMode.CLAMP));
			    		canvas.drawRect(sx, sy, sx2, sy+cellHeight, paint);
			    	} else {
			    		// The inactive cell uses three layers: a base, the base inset at top-left,
			    		// and the base inset on all sides, which leaves thin lighter edges.
			    		fillPaint.setColor(0xff1e1e1e);
		    			canvas.drawRect(sx, sy, sx2, sy+cellHeight, fillPaint);
		    			fillPaint.setColor(0xff1a1a1a);
		    			canvas.drawRect(sx+scale, sy+scale, sx2, sy+cellHeight, fillPaint);
		    			fillPaint.setColor(0xff191715);
		    			canvas.drawRect(sx+scale, sy+scale, sx2-scale, sy+cellHeight-scale, fillPaint);
			    	}
		    		sx+=cellWidth;
		    		sx+=gap;
				}
		    	sy+=cellHeight+gap;
		    	sx=0;
			}
		    fillPaint.setShader(overlayGradient);
			canvas.drawRect(0, 0, x, y, fillPaint);
			fillPaint.setShader(null);
		} catch(Exception e) {
			e.printStackTrace();
		}
	} // ---------------------


} // -------------------------
