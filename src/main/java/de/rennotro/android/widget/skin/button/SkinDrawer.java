/*
 * Draws a square grid of tiles, cols by cols, whose column count and label flag come packed in one
 * component value. When that count differs from lastCols, it recomputes the gap, tile size, frame
 * bitmaps, gradients and label paint; the bitmaps are taken from the skin's cache or generated and
 * stored back. Each frame then walks the rows and columns, reads each cell's state from the
 * component and draws it in one of two layouts chosen by a mode value. Afterwards it fills an
 * optional path and lays a screen-sized gradient over everything. Sizes, paints and tileRect are
 * inherited fields shared across frames.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

/*
	class renders a tiled button matrix
	child of TileGridSkin
*/

public class SkinDrawer extends TileGridSkin {
	private LinearGradient backgroundGradient2;
	private float labelWidth;
		
	public SkinDrawer(Skinnable comp, Skin skin) {
		super(comp, skin);
	} // ---------------------

	
/** {@inheritDoc} */
	@Override
	public void draw(Canvas canvas) {
		int cols;
		boolean showLabels;
		// A zero or negative size means the view has no area yet, so nothing is drawn.
		if(x<=0 || y<=0) return;
		
		int state, cValues = component.getColor(160);
		// The low byte is the column count and bit 8 the label flag; for example, 0x104 gives 4
		// columns with labels shown.
		cols = cValues&0xFF;
		showLabels = (cValues&0x100)!=0;
		
		if(cols!=lastCols) {
	    	// Fewer than 4 columns get a wider gap: scale 2 with 3 columns gives ceil(6*2+0.5) =
	    	// 13, while 4 columns give ceil(8.5) = 9.
	    	int gapScale = cols<4 ? (scale>1 ? 6 : 5) : 4;
	    	gap = (int)Math.ceil(gapScale*scale + 0.5f);
	    	// Only cols-1 gaps sit between tiles; for example, x = 400, 4 columns and gap 9 give
	    	// 373, so each tile is 93 wide after truncation.
	    	availWidth = x-(cols-1)*gap;
	    	availHeight = y-(cols-1)*gap;
	    	tileWidth = (int)availWidth/cols;
	    	tileHeight = (int)availHeight/cols;
	    	cellWidth = (int)(availWidth/(float)cols);
	    	cellHeight = (int)(availHeight/(float)cols);
	    	// Frames are cached in the skin under two keys at the current tile size; if either is
	    	// missing, both are regenerated.
	    	normalBitmap = skin.findBitmap(113, tileWidth, tileHeight);
	    	pressedBitmap = skin.findBitmap(114, tileWidth, tileHeight);
	    	if(normalBitmap==null || pressedBitmap==null) {
	    		normalBitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
	    		Canvas c = new Canvas(normalBitmap);
	    		LinearGradient lg = new LinearGradient(0, 0, tileWidth, tileHeight*.9f, 0x44383838, 0x77181818, Shader.TileMode.CLAMP);
	    		fillPaint.setShader(lg);
	    		pressedBitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
	    		Canvas p = new Canvas(pressedBitmap);
	    		LinearGradient lg2 = new LinearGradient(0, 0, tileWidth, tileHeight*.9f, 0x44282828, 0x77111111, Shader.TileMode.CLAMP);
        		fillPaint.setShader(lg);
        		tileRect.set(0, 0, tileWidth, tileHeight);
        		// The whole tile is filled with the gradient, then a smaller rounded rect is
        		// cleared, leaving only a border ring.
        		c.drawRoundRect(tileRect, (float) (cornerFactor*scale), (float) (cornerFactor*scale), fillPaint);
        		fillPaint.setShader(lg2);
        		p.drawRoundRect(tileRect, (float) (cornerFactor*scale), (float) (cornerFactor*scale), fillPaint);
        			// The border is step*scale thick, 2 for more than 6 columns and 3 otherwise;
        			// the pressed frame uses step-1, so its ring is thinner.
        			int step;
        			if(cols>6) step = 2;
        			else step = 3;
        			tileRect.set(step*scale, step*scale, tileWidth-step*scale, tileHeight-step*scale);
        			fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        			c.drawRoundRect(tileRect, (float) (cornerFactor*scale), (float) (cornerFactor*scale), fillPaint);
	    			tileRect.set((step-1)*scale, (step-1)*scale, tileWidth-(step-1)*scale, tileHeight-(step-1)*scale);
	    			p.drawRoundRect(tileRect, (float) (cornerFactor*scale), (float) (cornerFactor*scale), fillPaint);
        			// The CLEAR mode is removed so that later draws with fillPaint composite
        			// normally.
        			fillPaint.setXfermode(null);
        		// Storing the generated frames lets the next findBitmap at this size return them
        		// without redrawing.
        		skin.addBitmap(normalBitmap, 113);
        		skin.addBitmap(pressedBitmap, 114);
        		fillPaint.setShader(null);
	    	}
	    	// This gradient spans the whole screen size and is drawn last as an overlay.
	    	backgroundGradient2 = new LinearGradient(0, 0, screenWidth, screenHeight, 0x3f555555, 0x08222222, Shader.TileMode.CLAMP);
	    	// edgeShader fades from y/4 to y/2 and shades the accent band in mode 1.
	    	edgeShader = new LinearGradient(0, y/4, 0, y/2, 0x15cccccc, 0x00cccccc, Shader.TileMode.CLAMP);
	    	backgroundGradient = new LinearGradient(0, 0, x, y, 0xFF25211F, 0xFF181818, Shader.TileMode.CLAMP);
	    	extraPaint.setAntiAlias(true);
	    	Typeface btnType ;
	    	// Any failure to load the bundled font asset falls back to the default bold typeface.
	    	try {
	    		btnType = Typeface.createFromAsset(((View)component).getContext().getAssets(), "fonts/Lato-Black.ttf");
	    	} catch(Exception e) {
	    		btnType = Typeface.DEFAULT_BOLD;
	    	}
	    	extraPaint.setTypeface(btnType);
	    	// The mask keeps skin colour 3's RGB and limits its alpha bits to 0x66.
	    	extraPaint.setColor(skin.getColor(3)&0x66FFFFFF);
	    	// Text is a fifth of the cell height, or a tenth when compact, never below 16; a cell
	    	// height of 93 gives 18.
	    	extraPaint.setTextSize(Math.max(16, (int)(cellHeight/(skin.compact ? 10 : 5))));
	    	// This centres the text baseline vertically: 93 - (93-18)/2 = 55.5, truncated to 55.
	    	textY = (int) (cellHeight-(cellHeight-extraPaint.getTextSize())/2f);
	    	// This measures a sample string into charWidths, sized for the widest short label.
	    	extraPaint.getTextWidths("D#-2", charWidths);
		}
		// Only modes 0 and 1 draw cells; any other value just advances through the grid.
		int mode = component.getColor(192);
	    int sx = 0, sy = 0;
	    
		for(int r=0; r<cols; r++) {
			sx = 0;
			for(int c=0; c<cols; c++) {
				state = component.getColor(c+r*cols|0x400);
				switch(mode) {
				case 0 :
					try {
		    		fillPaint.setShader(backgroundGradient);
		    		tileRect.set(sx, sy, sx+tileWidth, sy+tileHeight);
		    		canvas.drawRoundRect(tileRect, (float) (cornerFactor*scale), (float) (cornerFactor*scale), fillPaint);
		    		fillPaint.setShader(null);
		    		state = component.getColor(c+r*cols|0x400);
					} catch(Exception e) {}
					// A positive state adds an orange radial glow centred slightly up and left of
					// the tile centre, under the frame bitmap.
					if(state>0) {
			    		fillPaint.setShader(new RadialGradient(sx+tileWidth/2-8*scale, sy+tileHeight/2-cornerFactor*scale, Math.max(tileWidth, tileHeight), 0xffe78f00, 0xff101010, Shader.TileMode.CLAMP));
			    		canvas.drawRoundRect(tileRect, (float) (cornerFactor*scale), (float) (cornerFactor*scale), fillPaint);
			    		fillPaint.setShader(null);
					}

		    		// State 0 gets the normal frame and positive states the pressed one; a
		    		// negative state gets no frame.
		    		if(normalBitmap!=null && state==0) canvas.drawBitmap(normalBitmap, null, tileRect, null);
		    		else if(pressedBitmap!=null && state>0) canvas.drawBitmap(pressedBitmap, null, tileRect, null);
		    		
		    		if(showLabels) {
		    			String label = component.getValue2(c+r*cols|0x100).toString();
		    			if(label.length()>0) {
		    				// The first pass, offset one scale unit up and left, acts as a shadow,
		    				// dark translucent for state 1 and black otherwise; only state 0 gets
		    				// the grey second pass.
		    				extraPaint.setColor(state==1 ? 0x66222222 : 0xff000000);
		    				// Labels are anchored near the bottom-left of the tile, 9*scale in and
		    				// 8*scale above the bottom edge.
		    				textY = (int) (tileHeight-8*scale);
		    				int tx = (int) (sx+9*scale), ty = (int) (sy+textY);
		    				canvas.drawText(label, tx-scale, ty-scale, extraPaint);
		    				if(state==0) {
		    					extraPaint.setColor(state==0 ? 0xaa555555 : 0xaa777777);
		    					canvas.drawText(label, tx, ty, extraPaint);
		    				}
		    			}
		    		}
					break;
				case 1 :
					// Row 1 in mode 1 is drawn as a continuous band: each cell is widened by the
					// gap, so no seams show between cells.
					if(r==1) {
		    			fillPaint.setColor(skin.getColor(5));
		    			canvas.drawRect(sx, sy, sx+tileWidth+gap, sy+tileHeight, fillPaint);
		    			fillPaint.setShader(edgeShader);
		    			canvas.drawRect(sx, sy, sx+tileWidth+gap, sy+tileHeight, fillPaint);
		    			fillPaint.setShader(null);
		    			sx += tileWidth+gap;
		    			if(c==3) {
		    				// Alpha is the level, at least 8, times 6.3; a level of 8 gives 50 and
		    				// 40 gives 252.
		    				int valueLevel = component.getColor(1023);
		    				valueLevel = Math.max(8, valueLevel);
		    				int colour = (int)(valueLevel*6.3f);
		    				colour = (colour<<24)|(skin.getColor(3)&0xFFFFFF);
		    				extraPaint.setColor(colour);
		    				extraPaint.setShadowLayer(4*scale, 0, 0, 0xA0FFFFFF&colour);
		    				String label = component.getValue2(0x1ff).toString();
		    				extraPaint.getTextWidths(label, charWidths);
		    				int lw = 9;
		    				for(int t=0; t<label.length(); t++) lw += charWidths[t];
		    				// A label nearly as wide as a tile is centred over two tiles plus the
		    				// gap, otherwise over one; tile 93, gap 9 and lw 60 give 46 - 30 + 7 =
		    				// 23.
		    				int x0 = (lw>=tileWidth-5 ? (tileWidth*2+gap)/2 : tileWidth/2) - lw/2 + 7;
		    				float y0 = sy+tileHeight/2+extraPaint.getTextSize()/2f;
		    				canvas.drawText(label, x0, y0, extraPaint);
		    				label = component.getValue2(0x1fe).toString();
		    				extraPaint.getTextWidths(label, charWidths);
		    				labelWidth = 0;
		    				for(int t=0; t<label.length(); t++) labelWidth += charWidths[t];
		    				// The second label is centred in the space between the end of the
		    				// first label and the right edge.
		    				canvas.drawText(label, x0+lw+(x-lw)/2-labelWidth/2, y0, extraPaint);
		    				// A zero radius turns the glow shadow off for later text.
		    				extraPaint.setShadowLayer(0, 0, 0, colour);
		    			}
		    			// the accent row has already advanced sx
		    			continue;
					}
					try {
		    		fillPaint.setShader(backgroundGradient);
		    		tileRect.set(sx, sy, sx+tileWidth, sy+tileHeight);
		    		canvas.drawRoundRect(tileRect, (float) (cornerFactor*scale), (float) (cornerFactor*scale), fillPaint);
		    		fillPaint.setShader(null);
		    		state = component.getColor(c+r*cols|0x400);
					} catch(Exception e) {}
					fillPaint.setShader(null);
					fillPaint.setColor(skin.getColor(1));
		    		if(normalBitmap!=null && state==0) canvas.drawBitmap(normalBitmap, null, tileRect, null);
		    		else if(pressedBitmap!=null && state>0) canvas.drawBitmap(pressedBitmap, null, tileRect, null);
		    		if(showLabels) {
		    			String label = component.getValue2(c+r*cols|0x100).toString();
		    			if(label.length()>0) {
		    				extraPaint.getTextWidths(label, charWidths);
		    				labelWidth = 0;
		    				for(int t=0; t<label.length(); t++) labelWidth += charWidths[t];
		    				extraPaint.setColor(0xff000000);
		    				// Mode 1 labels are centred horizontally and vertically in the tile.
		    				float lx = tileWidth/2+sx-labelWidth/2, ly = tileHeight/2+sy+extraPaint.getTextSize()/2f;
		    				canvas.drawText(label, lx-scale, ly-scale, extraPaint);
		    				extraPaint.setColor(component.getColor(770));
		    				canvas.drawText(label, lx, ly, extraPaint);
		    			}
		    		}
					// Row 3 draws a per-column path with a black outline and a fill, then resets
					// it so the shape must be rebuilt before the next frame.
					if(r==3) {
						Path p =  (Path) component.getValue2(0xB0|c);
						strokePaint.setColor(0xFF000000);
						strokePaint.setStrokeWidth(2*scale);
						canvas.drawPath(p, strokePaint);
						fillPaint.setColor(component.getColor(770));
						canvas.drawPath(p, fillPaint);
						p.reset();
					}
					break;
				}
				sx += tileWidth+gap;
			}
			sy += tileHeight+gap;
		}
		
		// An optional path is filled black over the grid before the overlay is drawn.
		Path p =  (Path) component.getValue2(191);
		if(p!=null) {
			fillPaint.setColor(0xff000000);
			canvas.drawPath(p, fillPaint);
		}
		fillPaint.setShader(backgroundGradient2);
		canvas.drawRect(0, 0, x, y, fillPaint);
		fillPaint.setShader(null);
	} // ---------------------


} // -------------------------
