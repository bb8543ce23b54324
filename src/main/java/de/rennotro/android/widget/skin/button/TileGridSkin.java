/*
 * Draws a grid of rounded tiles for a skinnable component, reading the column and row counts,
 * per-tile colors, states and labels from the component on each draw. setGeometry builds a
 * background gradient in screen coordinates and resets the cached grid size. draw then rebuilds
 * the tile metrics, the normal and pressed overlay bitmaps and the label font whenever the grid
 * size changes. For each tile, draw paints the background, picks a fill through applyFill, adds an
 * overlay, writes the label through drawMultilineText and dims tiles flagged in a bit mask. In
 * colored mode it also paints a glowing block with crosshair lines beside the left columns.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.view.View;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;

public class TileGridSkin extends SkinRenderer {

	/**
	 * Corner radius of every rounded tile, in units of scale. draw resets it to 4 and lowers it to
	 * 3 in the compact layout.
	 */
	protected int cornerFactor = 4;

	/**
	 * lastCols and lastRows hold the grid size that the cached metrics and bitmaps were built for.
	 * Zero forces a rebuild on the next draw.
	 */
	protected int gap, tileWidth, tileHeight, lastCols, lastRows, textSize = 16, textY = 200, cellWidth, cellHeight;
	
	protected int accentColor, textColor;


	protected RectF tileRect = new RectF();
	/**
	 * Scratch buffer for getTextWidths; only the first four entries are written.
	 */
	protected float[] charWidths = new float[24];
	
	/**
	 * Drawing width and height left after subtracting the gaps between tiles.
	 */
	protected float availWidth, availHeight;

	/**
	 * Overlays drawn over each tile's fill: normal for a low state byte of 0, pressed for any
	 * other.
	 */
	protected Bitmap normalBitmap, pressedBitmap;
	protected LinearGradient backgroundGradient;
	
	/**
	 * Created on first use in colored mode and kept afterwards, so their centers stay where they
	 * were first computed.
	 */
	private RadialGradient glowTop, glowBottom, shadowTop, shadowBottom;
	private Point anchorTop, anchorBottom;
	
	protected int rowX, blockWidth, blockHeight;
	private boolean labelsEnabled;
	
	/**
	 * Reused for text measurement, so drawMultilineText allocates no Rect per line.
	 */
	private Rect textBounds = new Rect();
	/**
	 * savedTypeface is captured in setGeometry and restored after a label drawn with the
	 * alternative typeface.
	 */
	private Typeface savedTypeface, boldTypeface;

	public TileGridSkin(Skinnable cp, Skin skin) {
		super(cp, skin);
	}
	
	/**
	 * Picks a label size from the smaller cell side. The side is divided by 4 up to 50 scaled
	 * pixels, by 5.5 up to 90 and by 7 above that. At scale 2 a 150-pixel side falls in the middle
	 * band and gives round(150/5.5) = 27.
	 */
	private int computeTextSize() {
		float referenceSize = (float)Math.min(cellWidth, cellHeight);
		float ratio = referenceSize > 50*scale && referenceSize <= 90*scale ? 5.5f : 
				(referenceSize > 90*scale ? 7 : 4);
		return Math.round(referenceSize / ratio);
	}
	
	/**
	 * Builds the gradient from minus the component's screen position to the screen size, so
	 * components at different places share one continuous screen-wide background. Resetting
	 * lastCols and lastRows makes the next draw rebuild the metrics, bitmaps and font. An
	 * exception silently skips the rest of this setup.
	 */
	@Override
	public void setGeometry(int width, int height, float scale) {
		super.setGeometry(width, height, scale);
		
		try {
			int[] pos = new int[2];
			View v = (View)component;
			v.getLocationOnScreen(pos);

			this.backgroundGradient = new LinearGradient(-pos[0], -pos[1], screenWidth, 
															 screenHeight, 0xFF555555, 0xFF3A3A3A, TileMode.CLAMP);
			lastCols = lastRows = 0;
			savedTypeface = extraPaint.getTypeface();
		} catch (Exception e) {}
	}
	
    /**
     * x and y serve below as the drawing width and height; nothing is drawn until both are
     * positive.
     */
    @Override
    public void draw(Canvas canvas) {
    	if (x <= 0 || y <= 0) return;
    	try {
    		// The 0xA0 channel packs the layout: bits 0-4 hold the rows, bits 5-9 the columns, bit
    		// 10 turns labels on and bit 11 turns on colored mode. For 0xC4 this gives 6 columns
    		// and 4 rows with both flags off.
    		int flags = component.getColor(0xA0);
    		int cols = (flags>>5)&0x1F;
    		int rows = flags&0x1F;
    		labelsEnabled = (flags&0x400) != 0;
    		boolean colored = (flags&0x800) != 0;
    		// Each set bit dims the tile with that index. The value must parse as a long, or the
    		// outer catch abandons the whole draw.
    		long metaMask = Long.parseLong(component.getValue2(0).toString()); 

    		// color2, align and state keep their last values when reading a tile fails
    		int color, rgb, lr, y0, state = 0, color2 = 0, align = 0;

    		// Everything in this block depends only on grid size and scale, so it runs once per
    		// layout change.
    		if (cols != lastCols || rows != lastRows) {
		    	// The gap is 4 scaled units for four or more columns. Below that it is 3 or 6 at a
		    	// scale above 1 and 5 at scale 1, rounded up after adding .5. Six columns at scale
		    	// 2 give ceil(8.5) = 9.
		    	gap = (int)Math.ceil((cols < 4 ? (scale > 1 ? (skin.compact ? 6 : 3) : 5) : 4)*scale + .5f);
    			float spread = 1;
    			cornerFactor = 4;
    			// A compact skin on a component narrower than three quarters of the shorter screen
    			// side shrinks the gap by ceil(scale), thins the tile rims and drops the corner
    			// factor to 3.
    			if (skin.compact && scale >= 2 && x < Math.min(skin.metrics.widthPixels, skin.metrics.heightPixels)*.75f) {
	    			gap = (int)(gap-Math.ceil(scale));
	    			spread = .75f;
	    			if (scale >= 2) cornerFactor--;
    			}
		    	availWidth = x-(cols-1)*gap;
		    	availHeight = y-(rows-1)*gap;
		    	// A width of 600 with 6 columns and a gap of 9 leaves 555 pixels, so each tile is
		    	// 92 wide.
		    	tileWidth = (int) availWidth/cols;
		    	tileHeight = (int) availHeight/rows;
		    	cellWidth = (int) (availWidth/cols);
		    	cellHeight = (int) (availHeight/rows);

	    		// The overlays are shared through the skin under keys 0x71 and 0x72. Only when no
	    		// normal overlay is found are both drawn here and registered.
	    		normalBitmap = skin.findBitmap(0x71, tileWidth, tileHeight);
	       		if (normalBitmap == null) {
		    		normalBitmap =  Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
		    		Canvas bcan = new Canvas(normalBitmap);
		    		Shader s = new LinearGradient(0, 0, tileWidth, tileHeight*.9f, 0x3A777777, 0x77333333, TileMode.CLAMP);
		    		fillPaint.setShader(s);
		    		pressedBitmap =  Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
		    		Canvas pcan = new Canvas(pressedBitmap);
		    		Shader ps = new LinearGradient(0, 0, tileWidth, tileHeight*.9f, 0x38555555, 0x77222222, TileMode.CLAMP);

		    		fillPaint.setShader(s);
		    		tileRect.set(0, 0, tileWidth, tileHeight);
		    		bcan.drawRoundRect(tileRect, cornerFactor*scale, cornerFactor*scale, fillPaint);
		    		fillPaint.setShader(ps);
		    		pcan.drawRoundRect(tileRect, cornerFactor*scale, cornerFactor*scale, fillPaint);

		    		// Each overlay is a rim: the whole rounded tile is painted with the gradient,
		    		// then an inset rounded rect is cleared. The normal rim is delta scaled pixels
		    		// wide and the pressed rim is one scaled pixel thinner. delta is 2 above six
		    		// columns and 3 otherwise, times spread and truncated, so compact 3*.75 gives
		    		// 2.
		    		int delta = (int) ( ((cols > 6 ? 2 : 3)*spread) );
		    		tileRect.set(delta*scale, delta*scale, tileWidth-delta*scale, tileHeight-delta*scale);
		    		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		    		bcan.drawRoundRect(tileRect, cornerFactor*scale, cornerFactor*scale, fillPaint);
		    		tileRect.set((delta-1)*scale, (delta-1)*scale, tileWidth-(delta-1)*scale, tileHeight-(delta-1)*scale);
		    		pcan.drawRoundRect(tileRect, cornerFactor*scale, cornerFactor*scale, fillPaint);
		    		// Resetting the xfermode here, and the shader below, keeps later fills with
		    		// the shared paint unaffected.
		    		fillPaint.setXfermode(null);
		    		skin.addBitmap(normalBitmap, 0x71);
		    		skin.addBitmap(pressedBitmap, 0x72);
		    		fillPaint.setShader(null);
		    	} else {
		    		pressedBitmap = skin.findBitmap(0x72, tileWidth, tileHeight);
		    	}

		    	extraPaint.setAntiAlias(true);
		    	try {
		    		// Loads the label font from the app assets; any failure falls back to the
		    		// platform bold face.
		    		boldTypeface = Typeface.createFromAsset(((View)component).getContext().getAssets(), "fonts/Lato-Black.ttf");
		    	} catch (Exception fontFailed) {
		    		boldTypeface = Typeface.DEFAULT_BOLD;
		    	}
		    	extraPaint.setTypeface(boldTypeface);
		    	// ANDing with 0x66FFFFFF keeps the skin color's RGB and caps its alpha at 0x66.
		    	extraPaint.setColor(skin.getColor(6)&0x66FFFFFF); 
		    	textSize = computeTextSize();
		    	extraPaint.setTextSize(textSize);
		    	// Baseline that centers a line of textSize height vertically in the cell.
		    	textY = (int) (cellHeight-(cellHeight-extraPaint.getTextSize())/2f);
	    
		    	extraPaint.getTextWidths("D#-2", charWidths);
		    	int width = (int) cellWidth/2;
		    	width += charWidths[0]+charWidths[1];
		    	width = (int) cellWidth/2;
		    	width += charWidths[0]+charWidths[1]+charWidths[2];
		    	width = (int) cellWidth/2;
		    	width += charWidths[0]+charWidths[1]+charWidths[2]+charWidths[3];

		    	// Stored last, so a failure earlier in the block makes the next draw retry the
		    	// rebuild.
		    	lastCols = cols;
		    	lastRows = rows;

    		}
    		int reso = Math.min((int)this.scale, 2);
    		
    		// color holds the left x of the current tile and rw the top y of the current row; col
    		// is the tile index in row-major order.
    		for (int i = 0, col, rw = 0; i < rows; i++) {
    			color = 0;
    			for (int j = 0; j < cols; j++) {
    				col = i*cols+j;
    				int dynLight = 0;
    				
    				try {
						// Each tile is first painted with the shared background gradient.
						tileRect.set(color, rw, tileWidth+color, tileHeight+rw);
			    		fillPaint.setShader(backgroundGradient);
			    		canvas.drawRoundRect(tileRect, cornerFactor*scale, cornerFactor*scale, fillPaint);
			    		fillPaint.setShader(null);

	    				// Per-tile values come from channels whose high bits select the attribute
	    				// and whose low bits hold the tile index.
	    				int param = component.getColor(0x200 | col);
	    				int dir = component.getColor(0x300 | col);
	    				dynLight = component.getColor(0x600 | col);
	    				color2 = component.getColor(0x700 | col);
	    				align = component.getColor(0x900 | col);
    					lr = component.getColor(0x800 | col); 
						accentColor = lr;
						rgb = component.getColor(0x400 | col);
						// The low 16 bits of rgb hold the tile state: applyFill reads its high
						// byte and the low byte picks the overlay. Bits 16-23 request an outline.
						state = rgb&0xFFFF;
						// textColor changes only when a tile has a label color, an accent and a
						// positive rgb; otherwise it keeps its earlier value. A brightness above
						// .3 of 255 picks dark text.
						if (color2 != 0 && accentColor != 0 && rgb > 0) {
							float l = (float)DeviceUtils.approxBrightness(accentColor)/255f;
							if (l > .3) textColor = 0xCC111111;
							else textColor = 0xAA999999;
						}
    					// The shader was cleared just above, and the solid-color path of applyFill
    					// relies on that.
    					applyFill(state, param, dir, color, rw, dynLight);
    					rgb = (rgb>>16)&0xFF;
    					if (rgb > 0) {
    						strokePaint.setColor(skin.getColor(3));
    						strokePaint.setStrokeWidth(6);
    						canvas.drawRoundRect(tileRect, cornerFactor*scale, cornerFactor*scale, strokePaint);
    						strokePaint.setStrokeWidth(1);
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				
    				// An idle tile with a dynamic light overrides the fill. The skin's color 1
    				// gives a flat fill; any other color gives a radial glow centered slightly
    				// above and to the left of the tile middle.
    				if ((0xFFFF&state) == 0 && dynLight != 0) {
    					if (dynLight == skin.getColor(1)) {
    						fillPaint.setShader(null);
    						fillPaint.setColor(dynLight);
    					} else {
    						RadialGradient g = new RadialGradient(color+tileWidth/2-this.scale*4, rw+tileHeight/2-cornerFactor*this.scale, Math.max(tileWidth, tileHeight)*3, dynLight, 0xFF101010, TileMode.CLAMP);
    						fillPaint.setShader(g);
    					}
    				}
    				// From here on, only the low state byte decides the overlay and the label
    				// colors.
    				state &= 0xFF;
    				canvas.drawRoundRect(tileRect, cornerFactor*scale, cornerFactor*scale, fillPaint);
    				canvas.save();
    				// Clipping to the tile keeps the overlay, label and dim layer inside it until
    				// restore.
    				canvas.clipRect(tileRect);
    				fillPaint.setShader(null);
    				if (normalBitmap != null && state == 0) {
    					canvas.drawBitmap(normalBitmap, null, tileRect, null);
    				} else if (pressedBitmap != null && state > 0) {
    					canvas.drawBitmap(pressedBitmap, null, tileRect, null);
    				}
    				if (labelsEnabled) {
							Object o = component.getValue2(0x100 | col);
							if (o != null) {
								// The low nibble of align scales the label: 1 shrinks it to .7 and
								// other nonzero values grow it to 1.4, and pressed tiles take a
								// further .9. A size 27 label with align 1 on a pressed tile draws
								// at 27*.7*.9, about 17.
								int ali = align&0xF;
								if (ali > 0) extraPaint.setTextSize(textSize*(ali == 1 ? .7f : 1.4f)*(state > 0 ? .9f : 1));
								else extraPaint.setTextSize(textSize*(state > 0 ? .9f : 1));
								String text = o.toString();
								// Labels of up to four chars whose first byte is non-ASCII are
								// enlarged. Those starting with byte 0xEF grow by 1.25 for one
								// exact string and by 1.75 otherwise; the rest grow by 2.5.
								if (text.length() > 0 && text.length() <= 4 && (text.getBytes()[0]&0xFF) >= 128) {
									if ((text.getBytes()[0]&0xFF) == 0xEF) {
										if (text.equals("\uF04B \uF04C")) extraPaint.setTextSize(extraPaint.getTextSize()*1.25f);
										else extraPaint.setTextSize(extraPaint.getTextSize()*1.75f);
									} else extraPaint.setTextSize(extraPaint.getTextSize()*2.5f);
								} else if (text.equals("|||||") || text.equals("00:00")) {
									extraPaint.setTextSize(extraPaint.getTextSize()*1.4f);
								}
							if (text.length() > 0) {
								extraPaint.setShader(null);
								// The edge offset and textY depend on the column count and
								// density. On tiles narrower than a ninth of the shorter screen
								// side, the offset drops by a third.
								float off = 9*scale;
								textY = (int) (tileHeight-8*scale);
								if (cols == 6 && scale > 2.5f) {
									textY = (int) (tileHeight-6*scale);
									off = 6*scale;
								} else if (cols == 8 && scale > 2.5f) {
									textY = (int) (tileHeight-6*scale);
									off = 5*scale;
								}
								if (tileWidth < Math.min(this.screenWidth, this.screenHeight)/9) off /= 1.5f;
								// Without a label color the text is dark grey, lighter when
								// pressed. Otherwise idle tiles use color2 and pressed tiles use
								// textColor.
								if (color2 == 0) {
									extraPaint.setColor(state == 0 ? 0xFF222222 : 0xFF555555);
								} else extraPaint.setColor(state == 0 ? color2 : textColor);
								drawMultilineText(text, canvas, align, off, color, rw);
							}
      	    			}
    				}
    				// Flagged tiles get a translucent dark layer over everything drawn so far.
    				if ((1L<<col & metaMask) != 0) {
    					fillPaint.setColor(0x66282828);
    					canvas.drawRect(tileRect, fillPaint);
    				}
    				canvas.restore();
    				
    				// Advancing first means color already points at the next column's left edge
    				// when the block is drawn.
    				color += tileWidth+gap;
    				if (colored) {
        				anchorTop = (Point) component.getValue2(0x500);
        				anchorBottom = (Point) component.getValue2(0x501);

	    				// With six columns the block starts at column 4 and spans two tiles plus
	    				// three gaps across three rows. The break ends every row after column 3,
	    				// so columns 4 and 5 are never drawn as tiles. Eight columns work the same
	    				// way from column 2, with a block six tiles wide and four rows high.
	    				if (cols == 6 && j == 3) {
	    					rowX = color;
	    					if (i == 0 || i == 3) {
		    					y0 = rw;
		    					blockWidth = tileWidth*2+gap*3;
		    					blockHeight = tileHeight*3+gap*2;
		    					if (i == 0) {
		    						if (glowTop == null) glowTop = new RadialGradient(color+blockWidth/2, y0+blockHeight/2, blockHeight*1.5f, skin.getColor(12), 0x88000000, TileMode.CLAMP);
		    						if (shadowTop == null) shadowTop = new RadialGradient(color+blockWidth/2, y0+blockHeight/2, blockHeight, skin.getColor(3),0x88000000, TileMode.CLAMP);
		    						fillPaint.setShader(glowTop);	    						
		    					} else if (i == 3) {
		    						if (glowBottom == null) glowBottom = new RadialGradient(color+blockWidth/2, rw+blockHeight/2, blockHeight*1.5f, skin.getColor(12), 0x88000000, TileMode.CLAMP);
		    						if (shadowBottom == null) shadowBottom = new RadialGradient(color+blockWidth/2, rw+blockHeight/2, blockHeight, skin.getColor(3), 0x88000000, TileMode.CLAMP);
		    						fillPaint.setShader(glowBottom);
		    					}
		    					// The glow fills the block. Lines drawn with the shadow shader
		    					// then mark a crosshair at the anchor point or, without an anchor,
		    					// at the block center.
		    					canvas.drawRect(color, rw, color+blockWidth, rw+blockHeight, fillPaint);
		    					fillPaint.setShader(null);
								fillPaint.setShader(i == 0 ? shadowTop : shadowBottom);
		    					fillPaint.setStrokeWidth(2*scale);
		    					if (i == 0) {
		    						if (anchorTop != null) {
			    						canvas.drawLine(anchorTop.x, 0, anchorTop.x, blockHeight , fillPaint);
			    						canvas.drawLine(rowX, anchorTop.y, rowX+blockWidth, anchorTop.y, fillPaint);
		    						} else {
			    						canvas.drawLine(color+blockWidth/2, 0, color+blockWidth/2, blockHeight , fillPaint);
			    						canvas.drawLine(color, blockHeight/2, color+blockWidth, blockHeight/2, fillPaint);
		    						}
		    					} else if (i == 3) {
		    						if (anchorBottom != null) {
			    						// The lower block's vertical line runs from
			    						// gap+blockHeight down to two block heights plus two gaps.
			    						canvas.drawLine(anchorBottom.x, gap+blockHeight, anchorBottom.x, blockHeight*2+gap*2 , fillPaint);
			    						canvas.drawLine(rowX, anchorBottom.y, rowX+blockWidth, anchorBottom.y, fillPaint);
		    						} else {
			    						canvas.drawLine(color+blockWidth/2, rw, color+blockWidth/2, rw+blockHeight , fillPaint);
			    						canvas.drawLine(color, rw+blockHeight/2, color+blockWidth, rw+blockHeight/2, fillPaint);
		    						}
		    	    			}
		    					fillPaint.setShader(null);
	    					}
	    					break;
	    				} else if (cols == 8 && j == 1) {
	    					rowX = color;
	    					if (i == 0 || i == 4) {
		    					y0 = rw;
		    					blockWidth = tileWidth*6+gap*7;
		    					blockHeight = tileHeight*4+gap*3;
		    					if (i == 0) {
		    						if (glowTop == null) glowTop = new RadialGradient(color+blockWidth/2, y0+blockHeight/2, blockHeight*.8f, skin.getColor(12), 0x88000000, TileMode.CLAMP);
		    						if (shadowTop == null) shadowTop = new RadialGradient(color+blockWidth/2, y0+blockHeight/2, blockHeight*.7f, skin.getColor(3), 0x88000000, TileMode.CLAMP);
		    						fillPaint.setShader(glowTop);	    						
		    					} else if (i == 4) {
		    						if (glowBottom == null) glowBottom = new RadialGradient(color+blockWidth/2, rw+blockHeight/2, blockHeight*.8f, skin.getColor(12), 0x88000000, TileMode.CLAMP);
		    						if (shadowBottom == null) shadowBottom = new RadialGradient(color+blockWidth/2, rw+blockHeight/2, blockHeight*.7f, skin.getColor(3), 0x88000000, TileMode.CLAMP);
		    						fillPaint.setShader(glowBottom);
		    					}
		    					canvas.drawRect(color, rw, color+blockWidth, rw+blockHeight, fillPaint);
		    					fillPaint.setShader(null);
								fillPaint.setShader(i == 0 ? shadowTop : shadowBottom);
		    					fillPaint.setStrokeWidth(2*scale);
		    					if (i == 0) {
		    						if (anchorTop != null) {
			    						canvas.drawLine(anchorTop.x, 0, anchorTop.x, blockHeight , fillPaint);
			    						canvas.drawLine(rowX, anchorTop.y, rowX+blockWidth, anchorTop.y, fillPaint);
		    						} else {
			    						canvas.drawLine(color+blockWidth/2, 0, color+blockWidth/2, blockHeight , fillPaint);
			    						canvas.drawLine(color, blockHeight/2, color+blockWidth, blockHeight/2, fillPaint);
		    						}
		    					} else if (i == 4) {
		    						if (anchorBottom != null) {
			    						canvas.drawLine(anchorBottom.x, gap+blockHeight, anchorBottom.x, blockHeight*2+gap*2 , fillPaint);
			    						canvas.drawLine(rowX, anchorBottom.y, rowX+blockWidth, anchorBottom.y, fillPaint);
		    						} else {
			    						canvas.drawLine(color+blockWidth/2, rw, color+blockWidth/2, rw+blockHeight , fillPaint);
			    						canvas.drawLine(color, rw+blockHeight/2, color+blockWidth, rw+blockHeight/2, fillPaint);
		    						}
		    					}
		    					fillPaint.setShader(null);
	    					}
	    					break;
	    				}
    				}
    			}
    			// rw moves down one tile and one gap per row.
    			rw += tileHeight+gap;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
    
    /**
     * Draws text split into lines inside the tile whose top-left corner is x0, y0, placing each
     * line by align>>4. Horizontally, 0, 1, 4 and 7 sit left at offset, 2, 5 and 8 are centered,
     * and 3, 6 and 9 sit right. Vertically, 0, 7, 8 and 9 sit at the bottom, 1, 2 and 3 at the
     * top, and 4, 5 and 6 in the middle. Other values keep the previous line's position, starting
     * at 0, 0. The line pitch is 1.5 times the height of M: an M 20 high gives a pitch of 30, and
     * two bottom-aligned lines in a 100-pixel tile at offset 9 get baselines 61 and 91. Always
     * returns true.
     */
    private boolean drawMultilineText(String text, Canvas canvas, int align, float offset, int x0, int y0) {
   		int start = 0, end = 0, lineCnt = 1, k = 0, line = 0, step, spaceWidth, mod = align>>4;
   		float y, x;
   		// lines are separated by a literal "\n" sequence or, failing that, by a newline character
   		while (true) {
   			step = 2;
   			k = text.indexOf("\\n", end);
   			if (k < 0) {
   				k = text.indexOf("\n", end);
   				step = 1;
   			}
   			// lineCnt is the number of separators plus one, so text without any separator gives
   			// one line.
   			if (k < 0) break;
   			lineCnt++;
   			end = k+step;
   		}
		String s;
		k = 0;
   		
   		// Labels whose first byte is 0xEF use the typeface from ObjectTunnel.getTypeface with
   		// index 3 and switch back to savedTypeface at the end. All other labels use the bold face.
   		if (text.length() > 0 && (text.getBytes()[0]&0xFF) == 0xEF) extraPaint.setTypeface(ObjectTunnel.getTypeface(context, 3));
		else extraPaint.setTypeface(boldTypeface);

		extraPaint.getTextBounds("M", 0, 1, textBounds);
   		spaceWidth = (int) (textBounds.height()*1.5f);
   		// diff is half the extra space between lines; top- and middle-aligned text is lifted by
   		// it.
   		int diff = (spaceWidth-textBounds.height())/2;
   		int total = spaceWidth*lineCnt;
   		x = 0;
   		y = 0;
   		
   		// k turns negative on the last segment, which is still drawn before the loop ends.
   		while (k >= 0) {
   			step = 2;
   			k = text.indexOf("\\n", start);
   			if (k < 0) {
   				k = text.indexOf("\n", start);
   				step = 1;
   			}
   			s = text.substring(start, k < 0 ? text.length() : k);
   			if (k >= 0) start = k + step;
   			extraPaint.getTextBounds(s, 0, s.length(), textBounds);
   			switch (mod) {
	   			case 0: case 1: case 4: case 7:
	   				x = offset;
	   				break;
	   			case 2: case 5: case 8:
	   				x = tileWidth/2-textBounds.width()/2;
	   				break;
	   			case 3: case 6: case 9:
	   				x = tileWidth-offset-textBounds.width();
	   				break;
			}
   			switch (mod) {
	   			case 0: case 7: case 8: case 9:
	   				y = tileHeight-offset-((lineCnt-1-line)*spaceWidth);
	   				break;
	   			case 1: case 2: case 3:
	   				y = offset+(line+1)*spaceWidth-diff*2;
	   				break;
	   			case 4: case 5: case 6:
	   				y = tileHeight/2-total/2+spaceWidth*(line+1)-diff;
	   				break;
   			}
   			// Each line is shifted left by one scale unit.
   			canvas.drawText(s, x0+x-scale, y0+y, extraPaint);
   			line++;
   		}
   		if (text.length() > 0 && (text.getBytes()[0]&0xFF) == 0xEF) extraPaint.setTypeface(savedTypeface);
   		return true;
    }
    
    /**
     * Sets fillPaint for a tile. An active tile gets a radial gradient from a chosen color to near
     * black, with a radius of three times the larger tile side, centered 4 scaled pixels left of
     * and cornerFactor scaled pixels above the middle. The accent color wins when it is set and
     * the state's high byte is 0; otherwise dir is used. A dir equal to skin base color 3 is
     * replaced by scaled color 12, and one equal to base color 1 gets the background gradient
     * instead. An inactive tile gets a flat dynLight or, when dynLight is zero, the skin's color
     * 1.
     */
    private void applyFill(int state, int param, int dir, int color0, int rw, int dynLight) {    
		if (state > 0) {
			if (dir == skin.getBaseColor(3)) {
				dir = DeviceUtils.scaleColor(skin.getColor(12), 1.15f);
			} else if (dir == skin.getBaseColor(1)) {
				fillPaint.setShader(backgroundGradient);
				fillPaint.setColor(skin.getColor(1));
				return;
			}
			int color = accentColor != 0 && (state>>8) == 0 ? accentColor : dir;
			
			RadialGradient g = new RadialGradient(color0+tileWidth/2-4*scale, rw+tileHeight/2-cornerFactor*scale, Math.max(tileWidth, tileHeight)*3, color, 0xFF101010, TileMode.CLAMP);
			fillPaint.setShader(g);
		} else {
			fillPaint.setColor(dynLight == 0 ? skin.getColor(1) : dynLight);
		}
    }

}
