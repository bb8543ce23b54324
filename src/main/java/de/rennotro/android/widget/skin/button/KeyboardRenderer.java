/*
 * Draws a piano-style keyboard component in one of three looks chosen by the keyboard's type.
 * setGeometry must run before any drawing: it reads the mirrored flag and type from the component,
 * builds the gradients, gives each key its own KeyRenderer and, for type 1, sizes the label font.
 * Each KeyRenderer.draw then reads its key's state bits and paints the key inside its bounds. The
 * outer renderer's paints, scratch path, gradients, text bounds and bitmap caches are shared by
 * all key renderers. Bitmaps are looked up in, and stored to, the skin under the ids 120, 115 and
 * 121.
 */
package de.rennotro.android.widget.skin.button;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.view.View;

import de.rennotro.android.widget.music.Keyboard;
import de.rennotro.android.widget.music.Keyboard.Key;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

import java.util.Vector;

public class KeyboardRenderer extends SkinRenderer{
	
	/**
	 * Reused for every triangle and bevel path; each use calls reset() first.
	 */
	private Path scratchPath = new Path();
	private int keyboardType;
	/**
	 * Taken from bit 0 of the component's value 115 in setGeometry.
	 */
	private boolean mirrored;
	/**
	 * True once the view is wider than 640 px; type 0 then fills keys with gradients instead of
	 * flat grays.
	 */
	private boolean isWide;
	private LinearGradient pressedKeyGradient;
	private LinearGradient keyGradient;
	private LinearGradient pressedBlackKeyGradient;
	private LinearGradient shadeTopGradient;
	private LinearGradient shadeBottomGradient;	
	private LinearGradient leftEdgeGradient;
	private LinearGradient rightEdgeGradient;
	/**
	 * Not reset between setGeometry calls, so a later call grows the size from the previous
	 * result.
	 */
	private float labelTextSize = 9 * scale;
	private Rect textBounds = new Rect();
	
	private Vector<Key> keys = new Vector<Key>();
	/**
	 * Copied from x after super.setGeometry, so it holds the keyboard's own width, which edge
	 * tests in draw compare against.
	 */
	private int viewWidth;

	/**
	 * Grid overlay shared by all keys; rebuilt whenever a key of another size draws it.
	 */
	private Bitmap whiteKeyCache;
	private Bitmap keyCache;
	
	private Bitmap blackKeyCache;
	/**
	 * 
	 * @param comp Keyboard instance
	 * @param skin The skin to use for this keyboard
	 */
	public KeyboardRenderer(Skinnable comp, Skin skin){
		super(comp, skin);
	}
	
	/**
	 * Forwards the id to component.getColor and returns that value unchanged; no unit conversion
	 * happens here.
	 */
	private int toPixels(int dp) {
		return this.component.getColor(dp);
	}
	
	/**
	 * Returns null when either side is zero or negative. Otherwise it reuses a skin bitmap with id
	 * 120 of that size, or draws 2 px gray lines every 4 px and registers the result. For example,
	 * h = 20 gives lines at 4, 8 and 12, each inset 4 px from both sides.
	 */
	private Bitmap createGridBitmap(int w, int h) {
		Bitmap img = null;
		if (w > 0 && h > 0) {
    		img = this.skin.findBitmap(120, w, h);
    		if (img != null) return img;
    		img = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    		Canvas iCanvas = new Canvas(img);
    		fillPaint.setShader(null);
    		fillPaint.setColor(0xff333333);
    		fillPaint.setStyle(Style.STROKE);
    		fillPaint.setStrokeWidth(2);
    		for (int i = 4; i < h - 4; i += 4) {
    			iCanvas.drawLine(4, i, w - 4, i, fillPaint);
    		}
    		// Restores FILL so later fills on the shared paint are not drawn as outlines.
    		fillPaint.setStyle(Style.FILL);
    		this.skin.addBitmap(img, 120);
    	}
		return img;
	}

	/**
	 * Sets {@link ComponentRenderer} attributes from external geometry 
	 * as well as additional (internal) parameters.
	 * 
	 * @param w New width
	 * @param h New height
	 * @param sc Factor by which all pixel values shall be multiplied for resolution independence
	 */
	@Override
	public void setGeometry(int w, int h, float sc) {
		super.setGeometry(w, h, sc);
		this.mirrored = (this.component.getColor(115) & 1)!=0;
		
		// The parent's width is 0 before layout, so the display width is used instead.
		View pp = (View)((View)this.component).getParent();
		screenWidth = pp.getWidth();
		if (screenWidth <= 0)  {
			Context c = ((View)component).getContext(); 
			screenWidth = c.getResources().getDisplayMetrics().widthPixels;
		}
		
		viewWidth = x;
		
		isWide = viewWidth > 640;
		
		
		// The gradients span the full height y, so they must be rebuilt whenever the geometry
		// changes. keyGradient starts at -20, so a key's top edge is already partway into the
		// ramp.
		pressedKeyGradient = new LinearGradient(0, 0, 0, y, 0xff939393, 0xff4e4e4e, TileMode.CLAMP);
		keyGradient = new LinearGradient(0, -20, 0, y, 0xffb3b3b3, 0xff595959, TileMode.CLAMP);
		pressedBlackKeyGradient = new LinearGradient(0, -20, 0, y/2, 0xff444444, 0xff333333, TileMode.CLAMP);
		shadeTopGradient = new LinearGradient(0, 0, 0, 7 * scale, 0xff000000, 0x00000000, TileMode.CLAMP);
		
		keyboardType = ((Keyboard)component).getType();
		keys = ((Keyboard)component).getKeys();
		int i = 0;
		// Each renderer gets its key's width but bounds.bottom as height, so its x and y describe
		// the key's own size.
		for (Key k : keys) {
			ComponentRenderer r = new KeyRenderer(k, i++, skin);
			r.setGeometry(k.getBounds().right - k.getBounds().left, k.getBounds().bottom, scale);
			k.setRenderer(r);
		}
		
		if (keyboardType == 1) {
			
			// Sizing uses the first key only, so type 1 needs at least one key or get(0) throws.
			int kw = keys.get(0).getBounds().width(); 
			int kh = keys.get(0).getBounds().height(); 
			this.shadeTopGradient = new LinearGradient(0, 0, 0, 7 * scale, 0xff111111, 0x00383838, TileMode.CLAMP);
			this.shadeBottomGradient = new LinearGradient(0, y - 7 * scale, 0, y, 0x00000000, 0xf0080808, TileMode.CLAMP);
			this.leftEdgeGradient = new LinearGradient(0, 0, 8 * scale, 0, 0xaa0a0a0a, 0x00383838, TileMode.CLAMP);
			this.rightEdgeGradient = new LinearGradient(viewWidth - 4 * scale, 0, viewWidth, 0, 0xf0222222, 0xaa060606, TileMode.CLAMP);
			
			// grow the label font until it fills the key width or half of a twelfth of its height
			extraPaint.setTextSize(labelTextSize);
			extraPaint.getTextBounds("MMM", 0, 3, textBounds);
			while (textBounds.width() < kw * 0.8f && textBounds.height() < (float)kh/12 * 0.5f) {
				labelTextSize += 1;
				extraPaint.setTextSize(labelTextSize);
				extraPaint.getTextBounds("MMM", 0, 3, textBounds);
			}
			// Steps back to the last size that still fit. If the starting size already broke a
			// limit, the result ends up one below the start.
			labelTextSize -= 1;
		}

	}

	/**
	 * Renderer for individual keys
	 *
	 */
	private class KeyRenderer extends ComponentRenderer {

		private Key key;
		private String label = "";

		public KeyRenderer(Skinnable comp, int index, Skin skin) {
			super(comp, skin);
			
			this.key = (Key)comp;
			fillPaint.setAntiAlias(true);
			// The label is read once here, so later changes to value 116 are not shown.
			this.label = comp.getValue2(116).toString();
		}
		
		/* (non-Javadoc)
		 * @see de.rennotro.android.widget.skin.ComponentRenderer#draw(android.graphics.Canvas)
		 */
		@Override
		public void draw(Canvas canvas) {
			// extended state flags of the key
			int extState = this.component.getColor(115);
			boolean isHl = (extState & 1)!=0;
			boolean isDown = (extState & 2)!=0;
			boolean urgent = (extState & 4)!=0;	
			boolean bfl = (extState & 8)!=0;
			boolean flat = (extState & 0x10)!=0;
			Rect bounds = key.getBounds();
			
			// Skips keys that lie wholly left of the view or start within 12 px of its right edge.
			// With viewWidth 800, a key whose left is 790 is not drawn.
			if (bounds.right <= 0 || bounds.left >= viewWidth - 12) return;
			
			boolean reachesLeftEdge = (bounds.left >= 0) && (bounds.left <= 10);
			// With viewWidth 800 and key width 60, this holds for a left between 728 and 799.
			boolean reachesRightEdge = (viewWidth - bounds.left) > 0 && (viewWidth - bounds.left) <= bounds.width() + 12;
			switch(keyboardType) {
			case 1:
				
				fillPaint.setShader(null);
				if (isDown) fillPaint.setColor(0xff2d2d2c);
				else fillPaint.setColor(0xff232322);
				// A key counts as root when values 117 and 118 agree modulo 12; for example, 62
				// and 50 both give 2.
				boolean root = (this.component.getColor(117)%12) == (toPixels(118)%12);
				if (root) fillPaint.setColor(DeviceUtils.scaleColor(fillPaint.getColor(), 1.6f));
				canvas.drawRect(bounds, fillPaint);
				// The 1*scale width stays in effect for the pressed outlines drawn below.
				strokePaint.setStrokeWidth(1 * scale);
				strokePaint.setColor(0xff040404);
				canvas.drawLine(bounds.right -1, bounds.top, bounds.right -1 , bounds.bottom, strokePaint);
				strokePaint.setColor(0xff2f2f2f);
				if (!reachesLeftEdge) canvas.drawLine(bounds.left + 1, bounds.top, bounds.left + 1 , bounds.bottom, strokePaint);
				else canvas.drawLine(bounds.left + 1, bounds.top + 3 * scale, bounds.left + 1 , bounds.bottom - 3 * scale, strokePaint);
				
				if (root) {
					if (isHl) fillPaint.setColor(isDown ? 0xaa222222 : 0x88000000);
					else fillPaint.setColor(isDown ? 0xaa777777 : 0xaa555555);
					// The marker is the middle third of the key's width, square, and sits 14*scale
					// above the key's bottom.
					RectF noteMarker =  new RectF(bounds.left + bounds.width()/3, bounds.bottom - 14 * scale - bounds.width()/3, bounds.right - bounds.width()/3, bounds.bottom - 14 * scale);
					canvas.drawRoundRect(noteMarker, 2 * scale, 2 * scale, fillPaint);
				}
				if (isDown) {
					// Alphas scale with value 119 over 127. At 127 the four nested outlines get
					// 0.5, 0.4, 0.3 and 0.2, each inset one more scale step.
					float val = this.component.getColor(119) / 127f;
					for (int ii = 0; ii < 4; ii++) {
						int oc = DeviceUtils.withAlpha(this.skin.getColor(19), (0.5f - 0.1f * ii) * val);
						strokePaint.setColor(oc);
						canvas.drawRect(bounds.left + ii * scale, bounds.top + ii * scale, bounds.right - ii * scale, bounds.bottom - ii * scale, strokePaint);
					}
					fillPaint.setColor(DeviceUtils.withAlpha(this.skin.getColor(19), 0.05f * val));
					canvas.drawRect(bounds.left + 5 * scale, bounds.top + 5 * scale, bounds.right - 5 * scale, bounds.bottom - 5 * scale, fillPaint);
				}
				if (!flat) {
					if (isHl) fillPaint.setColor(0x88111111);
					else fillPaint.setColor(0x88666666);
					// The label box starts 14*scale from the top and is one twelfth of the view's
					// height tall; the text is centered in it.
					RectF labelBg =  new RectF(bounds.left + 4 * scale, 14 * scale, bounds.right - 4 * scale, 14 * scale + (float)y/12);
					canvas.drawRoundRect(labelBg, 3 * scale, 3 * scale, fillPaint);
					extraPaint.setTextSize(labelTextSize);
					extraPaint.getTextBounds(this.label, 0, this.label.length(), textBounds);
					// Value 120 becomes the alpha byte; only its low 8 bits survive the shift to
					// bit 24.
					extraPaint.setColor(toPixels(120) << 24 | 0xaaaaaa);
					if (isDown) extraPaint.setColor(DeviceUtils.scaleColor(extraPaint.getColor(), 1.5f));
					canvas.drawText(this.label, bounds.left + bounds.width()/2 - textBounds.width()/2 - (root ?2:1) * scale, labelBg.top + labelBg.height()/2 + textBounds.height()/2, extraPaint);
				}
				else {
					if (isHl) fillPaint.setColor(isDown ? 0xcc111111 : 0x88000000);
					else fillPaint.setColor(isDown ? 0x99777777 : 0x99444444);
					RectF dotBg =  new RectF(bounds.left + bounds.width()/3, 14 * scale, bounds.right - bounds.width()/3, 14 * scale + bounds.width()/3);
					canvas.drawRoundRect(dotBg, 2 * scale, 2 * scale, fillPaint);
				}
				if (isDown) fillPaint.setColor(0xff2d2d2c);
				else fillPaint.setColor(0xff232322);
				
				// Only an edge key gets a 4*scale gradient strip, and the left edge wins if both
				// flags hold.
				if (reachesLeftEdge) {
					fillPaint.setShader(leftEdgeGradient);
					canvas.drawRect(bounds.left, bounds.top, bounds.left + 4 * scale, bounds.bottom, fillPaint);
				} else if (reachesRightEdge) {
					fillPaint.setShader(rightEdgeGradient);
					canvas.drawRect(viewWidth - 4 * scale, bounds.top, viewWidth, bounds.bottom, fillPaint);
				}
				fillPaint.setShader(shadeTopGradient);
				canvas.drawRect(bounds.left, 0, bounds.right, 7  * scale, fillPaint);
				fillPaint.setShader(shadeBottomGradient);
				canvas.drawRect(bounds.left, y - 7  * scale, bounds.right, y, fillPaint);
				// Clears the shader so later fills on this paint are plain colors.
				fillPaint.setShader(null);
				
				break;
			case 2:
				// the key draws itself with two skin colors
				key.drawOffset(canvas, this.skin.getColor(5), this.skin.getColor(19));
				break;
			case 0:
				// Narrow views set only a color, so any shader left from an earlier draw is
				// cleared at the end of each branch below.
				if (isWide) {
					if (isDown) fillPaint.setShader(pressedKeyGradient);
					else fillPaint.setShader(keyGradient);
				}
				else {
					
					fillPaint.setColor(isDown ? 0xff707070 : 0xffaaaaaa);	
				}
				if (!isHl) {
					canvas.drawRect(bounds, fillPaint);
					if (bfl) {
						// The cache is rebuilt when this key's size differs from the cached
						// bitmap, so keys of mixed sizes cause repeated rebuilds.
						if (keyCache == null || keyCache.getWidth() != (bounds.right - bounds.left) || keyCache.getHeight() != bounds.bottom - bounds.top)
							keyCache = createGridBitmap(bounds.right - bounds.left, bounds.bottom - bounds.top);
						canvas.drawBitmap(keyCache, null, bounds, fillPaint);
					}
					fillPaint.setShader(null);
					fillPaint.setColor(0xff000000);
					// A 4*scale outline is drawn first, so the 2*scale outline drawn next leaves a
					// thicker dark rim on pressed or flagged keys.
					if (isDown || bfl) {
						strokePaint.setStrokeWidth(4 * scale);
						strokePaint.setColor(0xff333333);
						canvas.drawRect(bounds, strokePaint);
					}
					strokePaint.setStrokeWidth(2 * scale);
					canvas.drawRect(bounds, strokePaint);
					if (!mirrored) {
						scratchPath.reset();
						// The triangle's base lies at top + bottom and straddles the key's left
						// edge by 5*scale on each side.
						scratchPath.moveTo(bounds.left, bounds.top + bounds.bottom - 5 * scale);
						scratchPath.lineTo(bounds.left + 5 * scale, bounds.top + bounds.bottom);
						scratchPath.lineTo(bounds.left - 5 * scale, bounds.top +bounds.bottom);
						scratchPath.close();
						canvas.drawPath(scratchPath, fillPaint);
					}
					else if (index > 800) {
						// marker step size follows the scale only below 2, else 1
						float sz = scale < 2f ? scale : 1;
						// Three rectangles 2, 4 and 6 steps wide, stacked upward, give a stepped
						// triangle at the key's left edge.
						canvas.drawRect(bounds.left - 1 * sz, bounds.top + bounds.bottom - 3 * sz, bounds.left + 1 * sz, bounds.top + bounds.bottom, strokePaint);
						canvas.drawRect(bounds.left - 2 * sz, bounds.top + bounds.bottom - 2 * sz, bounds.left + 2 * sz, bounds.top + bounds.bottom, strokePaint);
						canvas.drawRect(bounds.left - 3 * sz, bounds.top + bounds.bottom - 1 * sz, bounds.left + 3 * sz, bounds.top + bounds.bottom, strokePaint);
					}
					fillPaint.setShader(shadeTopGradient);
					canvas.drawRect(bounds.left, 0, bounds.right, 8 * scale, fillPaint);
					
					fillPaint.setShader(null);
				}
				else if (isDown) {
					if (mirrored && urgent) {
						fillPaint.setColor(skin.getColor(3));
					}
					else {
						fillPaint.setShader(pressedBlackKeyGradient);
					
					}
					float panY =0;
					// panY is 0, so the body is inset 5 px on each side and stops 8 px (4 px when
					// scale is below 1) above top + bottom, where a strip in skin color 0 is then
					// drawn.
					canvas.drawRect(bounds.left + 5, bounds.top + panY + 1, bounds.right - 5, panY + bounds.top+bounds.bottom - (scale < 1 ? 4 : 8), fillPaint);
					fillPaint.setShader(null);
					fillPaint.setColor(skin.getColor(0));
					canvas.drawRect(bounds.left + 5,  bounds.top + bounds.bottom - (scale < 1 ? 4 : 8), bounds.right - 5,  bounds.top + bounds.bottom, fillPaint);
					fillPaint.setShader(shadeTopGradient);
					canvas.drawRect(bounds.left, panY, bounds.right, panY + 11  * scale, fillPaint);
					fillPaint.setShader(null);
				}
				
				else {
					// Built once from this renderer's x and y and then stretched into the bounds
					// on each draw.
					if (whiteKeyCache == null) whiteKeyCache = createKeyBitmap(false);
					canvas.drawBitmap(whiteKeyCache, null, bounds, fillPaint);
					
					if (bfl) {
						if (blackKeyCache == null || blackKeyCache.getWidth() != (bounds.right - bounds.left) || blackKeyCache.getHeight() != (bounds.bottom - bounds.top))
							blackKeyCache = createKeyBitmap(true);
						canvas.drawBitmap(blackKeyCache, null, bounds, fillPaint);
					}
				}	

				
				break;
			}
		}
		
		/**
		 * Paints a shaded key into an x-by-y bitmap: a diagonal body gradient, a bottom bevel from
		 * y - y/17, thin side bevels, a black base strip, a 2*scale outline and an 8*scale top
		 * shade. For black, it adds grid lines and an 11*scale shade. The bitmap is stored in the
		 * skin under 121 or 115.
		 */
		private Bitmap createKeyBitmap(boolean black) {
			Bitmap img = this.skin.findBitmap(black ? 121 : 115, x, y);
    		if (img == null) img = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
    		Canvas iCanvas = new Canvas(img);
    		fillPaint.setShader(new LinearGradient(0, 0, x * 0.75f, y/2, 0xff333333, 0xff080808, TileMode.CLAMP));
    		iCanvas.drawRect(0, 0, x, y, fillPaint);
    		scratchPath.reset();
    		scratchPath.moveTo(1.5f * scale, y - 2 * scale);
    		scratchPath.lineTo(3 * scale, y - y/17f);
    		scratchPath.lineTo(x - 3 * scale, y - y/17f);
    		scratchPath.lineTo(x - 1.5f * scale, y - 2 * scale);
    		scratchPath.close();
    		fillPaint.setShader(new RadialGradient(0, y - y/17f, x, 0xff333333, 0xff000000, TileMode.CLAMP));
    		iCanvas.drawPath(scratchPath,fillPaint);
    		fillPaint.setShader(null);
    		scratchPath.reset();
    		scratchPath.moveTo(1.5f * scale, y - 2 * scale);
    		scratchPath.lineTo(3 * scale, y - y/15f);
    		scratchPath.lineTo(2 * scale, 0);
    		scratchPath.lineTo(1.5f * scale, 0);
    		scratchPath.close();
    		fillPaint.setShader(new LinearGradient(0, 0, 3 * scale, 0, 0xff000000, 0xff686868, TileMode.CLAMP));
    		
    		iCanvas.drawPath(scratchPath,fillPaint);
    		scratchPath.reset();
    		scratchPath.moveTo(x - 1.5f * scale, y - 2 * scale);
    		scratchPath.lineTo(x - 3 * scale, y - y/15f);
    		scratchPath.lineTo(x - 2 * scale, 0);
    		scratchPath.lineTo(x - 1.5f * scale, 0);
    		scratchPath.close();
    		fillPaint.setShader(new LinearGradient(x, 0, x - 3 * scale, 0, 0xff000000, 0xff333333,TileMode.CLAMP));
    		iCanvas.drawPath(scratchPath,fillPaint);
    		fillPaint.setShader(null);
    		fillPaint.setColor(0xff000000);
    		iCanvas.drawRect(0, y - 3 * scale, x, y, fillPaint);
    			
    		strokePaint.setColor(0xff000000);
			strokePaint.setStrokeWidth(2 * scale);
			iCanvas.drawRect(0, 0, x, y, strokePaint);
			
			fillPaint.setShader(shadeTopGradient);
			iCanvas.drawRect(0, 0, x, 8  * scale, fillPaint);
			fillPaint.setShader(null);
    		if (black) {
    			fillPaint.setColor(0xff555555);
    			fillPaint.setStyle(Style.STROKE);
    			fillPaint.setStrokeWidth(2);
    			// Lines run every 4 px; those below the bevel are darker. With y = 170 and scale
    			// 1, the bevel starts at 160, so only the line at 164 is darker.
    			for (int i = 4; i < y - 2 * scale; i += 4) {
    				if (i > y - y/17f)
    					fillPaint.setColor(0xff333333);
    				iCanvas.drawLine(3 * scale, i, x - 3 * scale, i, fillPaint);
    			}
    			fillPaint.setStyle(Style.FILL);
				fillPaint.setColor(0xff000000);
				iCanvas.drawRect(0, 0, x, y, strokePaint);
				fillPaint.setShader(shadeTopGradient);
				iCanvas.drawRect(0, 0, x, 11  * scale, fillPaint);
				fillPaint.setShader(null);
			}
    		this.skin.addBitmap(img, black ? 121 : 115);
    		return img;
		}
	}
}
