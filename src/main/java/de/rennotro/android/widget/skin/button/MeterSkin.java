/*
 * Draws a level meter with a sliding pointer, laid out upright when the view is taller than wide
 * and sideways otherwise. setGeometry sizes the pointer and its travel, then builds two bitmaps
 * through the skin's cache: a ruler background in slot 16, with the track rectangle kept as its
 * tag, and a striped pointer in slot 17. The upright ruler also crops a taller tick strip cached
 * in slot 18. On every frame, draw reads the value, peak and mode from the component and places
 * the pointer over the ruler. draw does nothing until setGeometry has created pointerRect.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

/**
 * LevelMeter presentation.
 */
public class MeterSkin extends SkinRenderer {
	// geometry
	private boolean vertical;
	/**
	 * breadth and thickness are the pointer's size across and along its direction of movement;
	 * travel is how far the pointer can move, which is the view's length minus the pointer's
	 * length.
	 */
	private int breadth, travel, thickness;
	/**
	 * canvasRect covers the whole view. pointerRect is moved in place by draw. sourceRect is the
	 * window cropped from the slot 18 tick strip.
	 */
	private Rect canvasRect, pointerRect, sourceRect;
	
	/**
	 * -1 marks that no accent has been read yet. An accent that equals 0xffffffff is therefore
	 * never painted either.
	 */
	private int accentColor = -1, accentColorShade;
	private int range;
	/**
	 * Replaced with the component's value whenever the upright ruler is rebuilt. getLimit compares
	 * against it to decide whether a rebuild is needed.
	 */
	private float level = 0.775f;
	
	private Path pointerPath;
	/**
	 * Both bitmaps come from the skin's cache and may be shared with other renderers of the same
	 * size.
	 */
	private Bitmap backBitmap, pointerBitmap;
	private LinearGradient trackGradient;
	/**
	 * Set when the upright ruler is drawn, or read back from the cached ruler's tag. draw fills it
	 * with the gradient when mode bit 4 is set.
	 */
	RectF trackRect;
	

	
	public MeterSkin(Skinnable c, Skin s) {
		super(c, s);
	}
	
	@Override
	public void setGeometry(int width, int height, float scaleFactor) {
		super.setGeometry(width, height, scaleFactor);
		// New paints are needed before the two bitmap builders run, because both draw with
		// fillPaint and strokePaint.
		fillPaint = new Paint();
		strokePaint = new Paint();
		canvasRect = new Rect(0, 0, width, height);
		vertical = canvasRect.height() > canvasRect.width();
		if (vertical) {
			// The upright pointer is 20% of the height and at most twice its breadth. For 100x500:
			// thickness 100, breadth min(80, 70) = 70, and travel 400.
			thickness = (int)(height * 0.2f);
			breadth = (int)Math.min(width * 0.8f, thickness * 0.7f);
			if (thickness > breadth * 2) thickness = (int)(breadth * 2f);
			travel = height - thickness;
		} else {
			// The sideways pointer mirrors this. For 500x100: breadth 100, thickness min(80, 70) =
			// 70, and travel 400.
			breadth = (int)(width * 0.2f);
			thickness = (int)Math.min(height * 0.8f, breadth * 0.7f);
			travel = width - breadth;
		}
		int halfThickness = thickness / 2;
		range = component.getColor(18);
		// Built after the sizes are set, because the ruler layout uses vertical, breadth and
		// thickness.
		backBitmap = createRulerBitmap(width, height);
		// If the ruler was freshly drawn, trackRect is already set. If it came from the cache, the
		// rectangle is recovered from the tag stored with it. Any failure leaves trackRect null,
		// and the track is then not drawn.
		if (trackRect == null) { // sloppy check for existence
			try {
				trackRect = (RectF)skin.findTag(16, width, height, 0);
			} catch (Exception e) {}
		}
		pointerBitmap = createColorStripBitmap(breadth, thickness);
		// The upright pointer starts centred across the width at the bottom. The sideways pointer
		// starts at the left edge, centred vertically.
		if (vertical) {
			int halfWidth = (width - breadth) / 2;
			pointerRect = new Rect(halfWidth, 
					height - thickness,
					breadth + halfWidth, 
					height); 
		} else {
			int halfHeight = (height - thickness) / 2;
			pointerRect = new Rect(0, 
					halfHeight,
					breadth, 						 
					height - halfHeight);
		}
		accentColor = component.getColor(2);
		// Adds the colour's own RGB bits to it. For example, 0xff202020 becomes 0xff404040.
		// Carries are not clamped per channel.
		accentColorShade = accentColor + (accentColor & 0x00ffffff);
		// height / 5 is integer division. The alpha of skin colour 9 is masked to at most 0xbf at
		// the start and 0x7f at the end.
		trackGradient = new LinearGradient(0f, height / 5, width, height * 1.25f, 
				skin.getColor(9) & 0xbfffffff, skin.getColor(9) & 0x7fffffff, 
				Shader.TileMode.MIRROR);
	}
	
	private Bitmap createColorStripBitmap(int width, int height) {
		// Sizes of zero or less give no bitmap, and draw then skips the pointer.
		if (width <= 0 || height <= 0) return null;
		// Each row is the stripe palette for one colour scheme, chosen by skin.getColorScheme().
		int[][] aCol = new int[][]{{
			0xff4d4d4d, 0xff6e6e6e, 0xff838383, 0xff969696, 
			0xffe3e3e3, 0xff8a8a8a, 0xff424242, 0xff424242,
			0xff777777, 0xff6f6f6f, 0xff666666, 0xffa1a1a1,
			0xffafafaf, 0xff999999, 0xffcacaca, 0xffe1e1e1,
			0xffbbbbbb, 0xff080808, 0xffbdbdbd, 0xfff9f9f9,
			0xffd5d5d5, 0xffe9e9e9, 0xfff9f9f9, 0xffd5d5d5,
			0xffe8e8e8, 0xffeaeaea, 0xffa8a8a8, 0xffb5b5b5,
			0xffa1a1a1, 0xffb2b2b2, 0xffdadada, 0xff4c4c4c,
			0xff363636, 0xff2f2f2f, 0xff2a2a2a, 0xff232323},
			{0xff232323,
			0xff383838,
			0xff4b4b4b,
			0xff666666,
			0xff444444,
			0xff333333,
			0xff222222,
			0xff101010,
			0xff121212,
			0xff141414,
			0xff161616,
			0xff181818,
			0xff1a1a1a,
			0xff1c1c1c,
			0xff1e1e1e,
			0xff383838,
			0xff444444,
			0xffbbbbbb,
			0xff181818,
			0xff141414,
			0xff181818,
			0xff1b1b1b,
			0xff1f1f1f,
			0xff212121,
			0xff232323,
			0xff242424,
			0xff252525,
			0xff272727,
			0xff303030,
			0xff383838,
			0xff444444,
			0xff3c3c3c,
			0xff303030,
			0xff202020,
			0xff181818,
			0xff101010,
		}};
				
		Bitmap strip = null;
		// A pointer strip of this size already cached in slot 17 is reused without drawing.
		strip = skin.findBitmap(17, width, height);
		if (strip != null) return strip;
		strip = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		try {
			Paint gDevice = new Paint();
			gDevice.setAntiAlias(true);
			// The shadow is on only for the dark base rectangle and is switched off again before
			// the stripes, because fillPaint is shared with draw.
			fillPaint.setShadowLayer(2.0f * scale, 1.0f, 1.0f, 0x88000000);
			Canvas c = new Canvas(strip);
			if (vertical) {
				fillPaint.setColor(0xff111111);
				c.drawRect(2.0f * scale, 2.0f * scale, width - 2.0f * scale, height - 2.0f * scale, fillPaint);
				fillPaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0xff000000);
				// draw fill
				final float dist = (height - 2.0f * scale) / (aCol[skin.getColorScheme()].length + 2f);
				float y1 = dist;
				for (int i = 0; i < aCol[skin.getColorScheme()].length; i++) {
					// Scheme 0 colours are passed through DeviceUtils.scaleColor with 0.75. Every
					// colour is forced opaque.
					if (skin.getColorScheme() == 0) fillPaint.setColor(DeviceUtils.scaleColor(aCol[skin.getColorScheme()][i], 0.75f) | 0xff000000);
					else fillPaint.setColor(aCol[skin.getColorScheme()][i] | 0xff000000);
					float y2 = y1 + dist;
					c.drawRect(dist, y1, width - dist, y2, fillPaint);
					y1 = y2;
				}
			} else {
				fillPaint.setColor(0xff111111);
				c.drawRect(0.0f, 4.0f * scale, width, height - 4.0f * scale, fillPaint);
				fillPaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0xff000000);
				// draw fill
				final float dist = (width - 2.0f * scale) / (aCol[skin.getColorScheme()].length + 2f);
				float x1 = dist;
				for (int i = 0; i < aCol[skin.getColorScheme()].length; i++) {
					if (skin.getColorScheme() == 0) fillPaint.setColor(DeviceUtils.scaleColor(aCol[skin.getColorScheme()][i], 0.75f) | 0xff000000);
					else fillPaint.setColor(aCol[skin.getColorScheme()][i] | 0xff000000);
					float x2 = x1 + dist;
					c.drawRect(x1, dist, x2, width - dist, fillPaint);
					x1 = x2;
				}
			}
			// Cached only when drawing completes. After an exception the partly drawn bitmap is
			// still returned, but it is not cached.
			skin.addBitmap(strip, 17);
		} catch (Exception fu) {
		}
		return strip;
	}
	
	private Bitmap createRulerBitmap(int width, int height) {
		if (width <= 0 || height <= 0) return null;
		// Slot 16 holds the ruler. If it is cached, trackRect is not touched here.
		Bitmap ruler = skin.findBitmap(16, width, height);
		if (ruler != null) return ruler;
		ruler = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		try {
			int offset = 0;
			// skin.scale is compared exactly, so only these three values brighten the line
			// colours. Any other scale adds nothing.
			if (skin.scale == 1.3f){
				offset = 0x080808;
			} else if (skin.scale == 1.6f){
				offset = 0x111111;
			} else if (skin.scale == 1.9f){
				offset = 0x181818;
			}
			Paint g = new Paint();
			g.setAntiAlias(true);
			Canvas ruleCanvas = new Canvas(ruler);
			final int lineColor = (skin.getColorScheme() == 0)?0xff666666:0xff2a2a2a;
			strokePaint.setColor(lineColor + offset);
			if (isLarge) strokePaint.setShadowLayer(scale, 0f, 0f, lineColor);
			int halfThickness = thickness / 2;
			if (!vertical) {
				// Sideways ruler: 11 major ticks, each split around the centre line, with three
				// minor ticks between neighbours. For x = 500 and breadth 100: pixelWidth 400,
				// steps 40, dx 10, majors at 50, 90, … 450, and the first minors at 60, 70, 80.
				int pixelWidth = (int)(x - breadth);
				int lx = breadth / 2, steps = pixelWidth / 10;
				float dx = steps / 4f;
				int iy = y / 2;
				for (int i = 0; i <= 10; i++) {
					// Tick 8 is drawn twice as wide as the others.
					if (i != 8) {
						strokePaint.setStrokeWidth(2.0f);
						ruleCanvas.drawLine(lx, (scale < 1f)?6*scale:0, lx, iy - 8f * scale, strokePaint);
						ruleCanvas.drawLine(lx, iy + 8f * scale, lx, (scale < 1f)?y - 6*scale:y, strokePaint);
					} else {
						strokePaint.setStrokeWidth(4.0f);
						ruleCanvas.drawLine(lx, (scale < 1f)?6*scale:0, lx, iy - 8f * scale, strokePaint);
						ruleCanvas.drawLine(lx, iy + 8f * scale, lx, (scale < 1f)?y - 6*scale:y, strokePaint);
					}
					strokePaint.setStrokeWidth(1.0f);
					// The last major tick has no minor ticks after it.
					if (i == 10) break;
					for (int j = 0; j < 3; j++) {
						float xLoc = lx + ((j + 1) * dx);
						ruleCanvas.drawLine(xLoc, 6 * scale, xLoc, iy - 16f * scale, strokePaint);
						ruleCanvas.drawLine(xLoc, iy + 16f * scale, xLoc, y - 6 * scale, strokePaint);
					}
					lx += steps;
				}
				// Draws the bar from the first to the last major tick. With the example above this
				// runs from 50 to 450.
				int xOffset = (x - pixelWidth) / 2, rectWidth = x - xOffset;
				fillPaint.setColor(0xff333333);		
				ruleCanvas.drawRect(xOffset, halfThickness - 3 * scale, rectWidth, halfThickness + 3 * scale, fillPaint);
				fillPaint.setColor(0xff222222);
				ruleCanvas.drawRect(xOffset, halfThickness - 3 * scale, rectWidth - 1 * scale, halfThickness - 2f * scale, fillPaint);
				// small scales are returned without the center bar and without caching
				if (scale < 1f) return ruler;
				fillPaint.setColor(0xff000000);
				ruleCanvas.drawRect(xOffset, halfThickness - 2 * scale, rectWidth - 1 * scale, halfThickness + 2f * scale, fillPaint);
			} else {
				// Upright ruler: the ticks span the pointer's travel. Narrow meters get shorter
				// centre gaps (iLen) and no outer inset (oLen). Short meters extend their major
				// ticks 3 px outward through isSmall.
				int pixelHeight = (int)(y - thickness), steps = (int)(pixelHeight / 10f);
				int dx = (int)(steps / 4f), lx = width / 2, iLen = (int)(scale * 10), oLen = (int)(scale * 4f);
				if ((scale >= 2.0f && x < (scale * 61f)) || (scale < 2.0f && x < (scale * 45f))) {
					iLen = (int)(6f * scale);
					oLen = 0;
				}
				int rest = iLen * 2;
				int isSmall = 0;
				if (y < scale * 150f) {
					isSmall = 3;
				}
				
				// r is the destination for the cropped tick strip. It starts dx/2 above the
				// pointer's centre at the top of travel.
				Rect r = new Rect(0, halfThickness - (dx / 2), width, halfThickness + pixelHeight);
				range = component.getColor(18);
				level = Float.intBitsToFloat(component.getColor(20));
				// A positive level scrolls the strip so that tick 9 sits shift + dx/2 below the
				// window top. For pixelHeight 400 (steps 40, dx 10) and level 0.775: shift is 90,
				// and the source window is 265 to 665 of the 800-pixel strip.
				if (level <= 0) {
					int shift = (int)((height / (float)range) * steps);
					sourceRect = new Rect(0, 3 * steps + shift, width, 3 * steps + shift + pixelHeight);
				} else {
					int shift = (int)(pixelHeight * (1f - level));
					sourceRect = new Rect(0, 9 * steps - shift - dx / 2, width, 9 * steps + pixelHeight - shift - dx / 2);
				}
				
				// Tall meters get a dot grid over the top half-pointer area, with a pitch of 8, 2
				// or 5 px depending on scale. Shorter meters get a translucent fill instead.
				if (y > scale * 160f) {
					fillPaint.setColor(((skin.getColorScheme() == 0)?0xff4a4a4a:0xff2a2a2a) + offset);
				for (int xf = oLen; xf < x - oLen; xf += (scale >= 2f)?8:(scale == 1f)?2:5) {
					for (int yf = 0; yf <= halfThickness - oLen * 2; yf += (scale >= 2f)?8:(scale == 1f)?2:5) {
						ruleCanvas.drawRect(xf, yf, xf + ((scale >= 2f)?3:1), yf + ((scale >= 2f)?3:1), fillPaint);
					}
				}
				} else {
					fillPaint.setColor(0x662b2b2b);
					ruleCanvas.drawRect(0, 0, x, halfThickness, fillPaint);
				}
				// Slot 18 holds a strip twice the tick span in length: 21 major ticks, steps
				// apart. Only the ruler is dropped on a level change, so this strip is reused and
				// just the window moves.
				Bitmap zero = skin.findBitmap(18, width, pixelHeight * 2);
				if (zero == null) {
					zero = Bitmap.createBitmap(width, pixelHeight * 2, Bitmap.Config.ARGB_8888);
					Canvas scaledScale = new Canvas(zero);
					int yLoc = 0;
					fillPaint.setColor((skin.getColorScheme() == 0)?0xff444444:0xff222222);
					for (int i = 0; i <= 20; i++) {
						// Tick 9 is heavier and lifted by 1 px.
						if (i != 9) {
							strokePaint.setStrokeWidth((scale > 2.0f)?3:2);
							scaledScale.drawLine(oLen - isSmall, yLoc, lx - iLen, yLoc, strokePaint);
							scaledScale.drawLine(lx + iLen, yLoc, width - oLen + isSmall, yLoc, strokePaint);
						} else {
							strokePaint.setStrokeWidth((scale > 2.0f)?5:4);
							scaledScale.drawLine(oLen - isSmall, yLoc - 1, lx - iLen, yLoc - 1, strokePaint);
							scaledScale.drawLine(lx + iLen, yLoc - 1, width - oLen + isSmall, yLoc -1, strokePaint);
						}
						strokePaint.setStrokeWidth((scale > 2.0f)?2:1);
						// On meters at least 200 px tall, the two intervals after ticks 8 and 9
						// get dashed hatching every 3 px, alternately indented by 2 px, in place
						// of the three subdivisions. The paint is restored afterwards for the next
						// ticks.
						if ((i == 8 || i == 9) && y >= 200) {
							strokePaint.setColor(((skin.getColorScheme() == 0)?0xff555555:0xff222222) + offset);
							strokePaint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0f));
							int jStart = (int)(((i == 1)?3:4) * scale);
							int jEnd = (int)(((i == 1)?3:4) * scale);
							int sign = 0;
							for (int j = yLoc + jStart; j < yLoc + steps - jEnd; j = j + 3) {
								sign = sign + 1;
								scaledScale.drawLine(oLen + ((sign % 2 == 1)?2:0), j, lx - iLen, j, strokePaint);
								scaledScale.drawLine(lx + iLen + ((sign % 2 == 1)?2:0), j, width - oLen, j, strokePaint);
							}
							strokePaint.setPathEffect(null);
							strokePaint.setStrokeWidth((scale > 2.0f)?2:1);
							strokePaint.setColor(lineColor + offset);
						} else { 
							for (int s = 1; s <= 3; s++) { // draw subdivisions
							int yyLoc = (int)(yLoc + (s * (dx)));
							scaledScale.drawLine(oLen, yyLoc, lx - rest, yyLoc, strokePaint);
							scaledScale.drawLine(lx + rest, yyLoc, width - oLen, yyLoc, strokePaint);
							}
						}
						yLoc += steps;
					}
					skin.addBitmap(zero, 18);
				}
				ruleCanvas.drawBitmap(zero, sourceRect, r, null);
				// Same treatment as the top margin, mirrored onto the bottom half-pointer area.
				if (y > scale * 160f) {
					fillPaint.setColor(((skin.getColorScheme() == 0)?0xff4a4a4a:0xff2a2a2a) + offset);
					for (int xf = oLen; xf < x - oLen; xf += (scale >= 2f)?8:(scale == 1f)?2:5) {
						for (int yf = y - halfThickness + oLen; yf <= y; yf += (scale >= 2f)?8:(scale == 1f)?2:5) {
							ruleCanvas.drawRect(xf, yf, xf + ((scale >= 2f)?3:1), yf + ((scale >= 2f)?3:1), fillPaint);
						}
					}
				} else {
					fillPaint.setColor(0x662b2b2b);
					ruleCanvas.drawRect(0, y - halfThickness, x, y, fillPaint);
				}
				// At scale 1 or above, a two-tone slot is drawn with a narrower black trackRect
				// inside it. Below scale 1, a plain slot spanning the travel is drawn instead.
				if (scale >= 1f) {
					int wid = ((height <= 1000) || scale > 1.5)?3:6;
					fillPaint.setColor(0xff292929);
					ruleCanvas.drawRect(lx - wid * scale, halfThickness - iLen, lx + wid * scale, height - halfThickness + iLen, fillPaint);
					fillPaint.setColor(0xff383838);
					ruleCanvas.drawRect(lx - (wid/3) * scale, halfThickness - iLen + scale, lx + wid * scale, height - halfThickness + iLen, fillPaint);
					fillPaint.setColor(0xff000000);
					trackRect = new RectF(lx - (wid/3) * scale, halfThickness - iLen + wid * scale, lx + (wid/3) * scale, height - (halfThickness + (wid/2) * scale) + iLen );
					ruleCanvas.drawRect(trackRect, fillPaint);
				} else {
					int wid = ((height <= 1000))?2:4;
					trackRect = new RectF(lx - wid, halfThickness, lx + wid, height - halfThickness);
					ruleCanvas.drawRect(trackRect, fillPaint);
				}
				if (y > scale * 160) {
					fillPaint.setColor(0xff282828);
					strokePaint.setColor(0xff333333);
					strokePaint.setStrokeWidth(1f);
					// Tall meters get two round marks near the top and bottom edges, at y/26 from
					// each end. Their radius is the smaller of halfThickness/5 and x/15.
					int r0 = (int)Math.min(halfThickness / 5, (int)(x / 15f));
					ruleCanvas.drawCircle(lx + 1, (int)(y / 26f), r0, strokePaint);
					ruleCanvas.drawCircle(lx + 1, (int)(y / 26f), r0 - 2, fillPaint);
					ruleCanvas.drawCircle(lx + 1, (int)(y - y / 26f), r0, strokePaint);
					ruleCanvas.drawCircle(lx + 1, (int)(y - y / 26f), r0 - 2, fillPaint);
				}	
			}
			// A copy of the track is stored as the ruler's tag, so that setGeometry can restore
			// trackRect when the ruler is later taken from the cache.
			RectF tag = trackRect != null ? new RectF(trackRect) : null;
			skin.addBitmapWithTag(ruler, 16, tag);
		} catch (Exception bad) {
			bad.printStackTrace();
		}
		return ruler;
	}
	
	@Override
	public int getLimit(int base) {
		switch(base) {
		// Case 17 reports the pointer's travel in pixels.
		case 17:
			return travel;
		case 32:
			// When the component's value 20 differs from the stored level, the cached ruler is
			// dropped and rebuilt. The rebuild reads the new level and moves the tick window. In
			// every case, 32 still returns 0.
			if (component.getColor(20) != level) {
				skin.removeCached(16, -1, -1);
				backBitmap = createRulerBitmap(x, y);
			}
			// falls through
		default:
			return 0;
		}
	}
	
	@Override
	public Object getData(int request) {
		// Request 16 returns the pointer's size. Every other request returns null.
		return request == 16 ? new Rect(0, 0, breadth, thickness) : null;
	}
	
	@Override
	public void draw(Canvas c) {	
		if (pointerRect == null) return;
		if (vertical) {
			int value = component.getColor(16);
			// The stored value is a float in int bits, with 1 at the top. For a value of 0.25 and
			// a travel of 400, the pointer spans 300 to 400.
			float pos = 1f - Float.intBitsToFloat(value);
			int levelLoc = (int)(pos * travel);
			pointerRect.top = levelLoc;
			pointerRect.bottom = pointerRect.top + thickness;
			if (accentColor != -1) {
				fillPaint.setColor((skin.getColorScheme() == 0)?accentColor:accentColorShade);
				c.drawRect(canvasRect, fillPaint);
			}
			if (backBitmap != null) c.drawBitmap(backBitmap, null, canvasRect, null);
			boolean highlight = component.getColor(0) > 0;
			int mode = component.getColor(19);
			// Bits of the mode value: 1 enables limit display, 2 enables peak display, and 4
			// enables the track fill.
			boolean limitDetect = (mode & 1) != 0;
			boolean peakDetect = (mode & 2) != 0;
			boolean drawTrack = (mode & 4) != 0;
			float peak = Float.intBitsToFloat(component.getColor(17));
			// The peak marker needs both mode bits, a peak of zero or more, and the highlight. For
			// y = 500, thickness 100, peak 0.5 and travel 400, the tip sits at 500 − 250 = 250.
			if (peakDetect && peak >= 0 && limitDetect && highlight) {
				fillPaint.setColor(0xbb888888);
				int xLoc = y - (int)((thickness / 2) + (peak * travel));
				// The path is created once and then rewound, so each frame reuses it. Narrow
				// meters get a smaller left-pointing triangle with its tip at x = 3.
				if (pointerPath == null) pointerPath = new Path();
				pointerPath.rewind(); 
				if (scale >= 2f && x < scale * 61) {
					pointerPath.moveTo(3f, xLoc);
					pointerPath.lineTo(9f * scale, xLoc - 4f * scale);
					pointerPath.lineTo(9f * scale, xLoc + 4f * scale);
					pointerPath.lineTo(3f, xLoc);
				} else if (scale < 2f && x < scale * 45) {
					pointerPath.moveTo(3f, xLoc);
					pointerPath.lineTo(9f * scale, xLoc - 4f * scale);
					pointerPath.lineTo(9f * scale, xLoc + 4f * scale);
					pointerPath.lineTo(3f, xLoc);
				} else {
					pointerPath.moveTo(5f, xLoc);
					pointerPath.lineTo(15f * scale, xLoc - 7f * scale);
					pointerPath.lineTo(15f * scale, xLoc + 7f * scale);
					pointerPath.lineTo(5f, xLoc);
				}
				pointerPath.close();
				c.drawPath(pointerPath, fillPaint);	
			}
			if (drawTrack && trackRect != null) {
				fillPaint.setColor(0xff000000);
				// The shader is cleared right after drawing, so later fills with fillPaint use
				// plain colours.
				fillPaint.setShader(trackGradient);
				c.drawRoundRect(trackRect, 2f, 2f, fillPaint);
				fillPaint.setShader(null);
			}
			if (pointerBitmap != null) c.drawBitmap(pointerBitmap, null, pointerRect, null);	
			// Without the highlight, a translucent layer dims the whole meter, pointer included.
			if (!highlight) {
				fillPaint.setColor(0x66383838);
				c.drawRect(canvasRect, fillPaint);
			}

		} else {
			float pos = Float.intBitsToFloat(component.getColor(16));
			// Sideways, the value runs left to right, so the pointer's left edge is pos × travel.
			// This branch draws no accent, peak or track.
			int levelLoc = (int)((breadth / 2) + (pos * travel));
			pointerRect.left = levelLoc - breadth / 2;
			pointerRect.right = pointerRect.left + breadth;
			if (backBitmap != null) c.drawBitmap(backBitmap, null, canvasRect, null);	
			if (pointerBitmap != null) c.drawBitmap(pointerBitmap, null, pointerRect, null);	
		}
	}

}
