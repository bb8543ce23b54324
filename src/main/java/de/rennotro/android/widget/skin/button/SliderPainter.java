/*
 * Draws a slider: background, groove, eight numbered ticks, thumb, dot markings, a cached shine
 * overlay and a dim veil when not connected, in that order so each layer covers the ones before
 * it. setGeometry picks the orientation from the aspect ratio, sizes the thumb, computes the
 * travel and builds the shine bitmap. getLimit(17) and getData(16) expose the travel and the thumb
 * size. draw reads the position as float bits from component.getColor(16) and moves thumbRect
 * before painting.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

public class SliderPainter extends SkinRenderer {
	
	private Bitmap shineBitmap;
	private Rect bounds2, thumbRect;
	private RectF thumbRectF;
	private LinearGradient glossGradient;
	private int thumbLength, thumbThickness, travel, bgColor = 0xffffffff,
			colorA, colorB, activeColor, itemId;
	private boolean vertical;

	public SliderPainter(Skinnable c, Skin si) {
		super(c, si);
	}

	@Override
	public void setGeometry(int width, int height, float scale) {
		super.setGeometry(width, height, scale);
		fillPaint = new Paint();
		strokePaint = new Paint();
		bounds2 = new Rect(0, 0, width, height);
		// A square counts as horizontal; only a strictly taller shape is vertical.
		vertical = bounds2.height() > bounds2.width();
		// Vertical 60x300 gives length 60 and thickness min(48, 42) = 42, travel 240; horizontal
		// 300x60 gives length 240, thickness 60, travel 240.
		thumbLength = (int)(vertical ? height*.2f : width*.8f);
		thumbThickness = (int)(vertical ? Math.min(width*.8f, thumbLength*.7f) :  width*.2f);
		if(vertical) {
			// Keeps a vertical thumb at most twice as long as it is thick.
			if(thumbLength > 2*thumbThickness) thumbLength = (int)(2*thumbThickness);
			travel = height-thumbLength;
		} else travel = width-thumbThickness;
		
		colorA = component.getColor(1792);
		colorB = component.getColor(2048);

		thumbRectF = new RectF(0, 0, thumbThickness, thumbLength);
			
		shineBitmap = createShineBitmap(thumbThickness, thumbLength);
		
		if(vertical) {
			int ox = (int)((width-thumbThickness)/2);
			thumbRect = new Rect(ox, height-thumbLength, ox + thumbThickness, height);
		} else {
			int oy = (int)((height-thumbLength)/2);
			thumbRect = new Rect(width-thumbThickness, oy, width, oy + thumbLength);
		}
		bgColor = component.getColor(2);
		// Adds the low 24 bits to the color itself, e.g. 0xff101010 becomes 0xff202020.
		activeColor = bgColor+(0xffffff&bgColor);
		
		glossGradient = new LinearGradient(0, 0, 0, 12*scale, 0xaa000000, 0x00000000, Shader.TileMode.CLAMP);
		
		itemId = ((View)component).getId();
	}
	
	@Override
	public int getLimit(int query) {
		switch(query) {
		case 17:
			return travel;
		default:
			return 0;
		}
	}

	private Bitmap createShineBitmap(int w, int h) {
	  	// Non-positive sizes yield no bitmap; otherwise the skin's bitmap 24 is tried first.
	  	if(w > 0 && h > 0) {
	  		Bitmap c = skin.findBitmap(24, w, h);
	  		if(c != null) return c;
	  	} else return null;
	  	
	  	Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	  	try {
	  		Canvas c = new Canvas(b);
	  		
	  		if(vertical) {
		  		fillPaint.setShader(new LinearGradient(0, 0, 20, 0.6f*h, 0x00ffffff, 0x22ffffff, Shader.TileMode.CLAMP));
		  		c.drawRect(0.05f*w, 0.05f*h, 0.95f*w, 0.6f*h, fillPaint);
		  		fillPaint.setShader(new LinearGradient(0, 0.6f*h, 0, 0.8f*h, 0x11ffffff, 0x55ffffff, Shader.TileMode.MIRROR));
		  		c.drawRect(0.1f*w, 0.6f*h, 0.9f*w, h, fillPaint);
		  		fillPaint.setShader(null);
	  		} else {
		  		fillPaint.setShader(new LinearGradient(0, 0, 0.6f*w, 20, 0x00ffffff, 0x22ffffff, Shader.TileMode.CLAMP));
		  		c.drawRect(0.05f*w, 0.05f*h, 0.6f*w, 0.95f*h, fillPaint);
		  		fillPaint.setShader(new LinearGradient(0.6f*w, 0, 0.8f*w, 0, 0x11ffffff, 0x55ffffff, Shader.TileMode.MIRROR));
		  		c.drawRect(0.6f*w, 0.1f*h, w, 0.9f*h, fillPaint);
		  		fillPaint.setShader(null);
	  		}
			// Cached only after drawing succeeds; on an exception the bitmap is still returned but
			// not stored.
			skin.addBitmap(b, 24);
	  		
	  	} catch (Exception e) {}
	  	
		return b;
	}
	
	@Override
	public Object getData(int query) {
		switch(query) {
		case 16:
			return new Rect(0, 0, thumbThickness, thumbLength);
		default:
			return null;
		}
	}
	
	@Override
	public void draw(Canvas c) {
		// The float position travels as raw int bits; vertical inverts it so 0 sits at the bottom,
		// e.g. 0.25 with travel 240 puts a vertical top at 180 and a horizontal left at 60.
		float pos = vertical ? 1f-Float.intBitsToFloat((int)component.getColor(16)) : Float.intBitsToFloat((int)component.getColor(16));
		int offset = (int)(travel*pos);
		if(vertical) {
			thumbRect.top = offset;
			thumbRect.bottom = thumbRect.top+thumbLength; 
		} else {
			thumbRect.left = offset;
			thumbRect.right = thumbRect.left+thumbThickness; 
		}
		// A bgColor of -1 (opaque white) skips the background; color scheme 0 uses bgColor, any
		// other uses activeColor.
		if(bgColor != -1) {
			fillPaint.setColor(skin.getColorScheme() == 0 ? bgColor : activeColor);
			c.drawRect(bounds2, fillPaint);
		}
		
		boolean connected = component.getColor(0) > 0;
		int behaviour = component.getColor(19);
		boolean sustain = (behaviour&1) != 0,
				trigger = (behaviour&2) != 0,
				hi = (behaviour&0x20) != 0;
		
		// groove
		fillPaint.setColor(0xff222222);
		float box;
		if(vertical) {
			// Narrows the groove by a further 0.1 on each side when the thumb edge leaves room
			// past the quarter line; the groove only fills the part before the thumb.
			box = x*0.25f < thumbRect.left+3*scale ? 0.1f : 0f;
			c.drawRect(x*(0.25f+box), 0, x*(1f-(0.25f+box)), thumbRect.top, fillPaint);
		} else {
			box = y*0.25f > thumbRect.top+3*scale ? 0.1f : 0f;
			c.drawRect(0, y*(0.25f+box), thumbRect.left, y*(1f-(0.25f+box)), fillPaint);
		}
		
		fillPaint.setColor(0xff666666);
		if(vertical) {
			c.drawRect(x*(box+0.27f), 0f, x*(box+0.27f+0.01f), (float)thumbRect.top, fillPaint);
			c.drawRect(x*(1f-(box+0.27f+0.01f)), 0f, x*(1f-(box+0.27f)), (float)thumbRect.top, fillPaint);
		} else {
			c.drawRect(0f, y*(box+0.27f), (float)thumbRect.left, y*(box+0.27f+0.01f), fillPaint);
			c.drawRect(0f, y*(1f-(box+0.27f+0.01f)), (float)thumbRect.left, y*(1f-(box+0.27f)), fillPaint);
		}
		extraPaint.setColor(0xff888888);
		// Text is 0.4 of the cross size, or 0.27 when the groove is narrowed.
		extraPaint.setTextSize((vertical ? x : y)*(box == 0 ? 0.4f : 0.27f));
		
		// gap splits the space left beside the thumb into eight; e.g. 300 minus a 60 thumb gives
		// 30, and 24-pixel vertical text gives ge = (30-24)/2 = 3, so ticks sit 3, 33, 63 and so
		// on before the thumb.
		int gap = ((vertical ? y : x)-(vertical ? 
					(thumbRect.bottom-thumbRect.top) : (thumbRect.right-thumbRect.left)))/8;
		int ge = (int)((gap-extraPaint.getTextSize())/(vertical ? 2.0 : 0.6));
		for(int i=0; i<8; i++) {
			if(vertical) {
				c.drawText(String.valueOf(i+1), x*(0.39f+box/3), thumbRect.top-(ge+i*gap), extraPaint);
			} else {
				c.drawText(String.valueOf(i+1), thumbRect.left-(i*gap+ge), y*(0.63f-box/3), extraPaint);
			}
		}
		
		// gloss
		if(vertical) {
			fillPaint.setShader(glossGradient);
			c.drawRect(0, 0, x, 15*scale, fillPaint);
			fillPaint.setShader(null);
		}

		if(colorA != 0) fillPaint.setColor(colorA);
		else if(hi) {
			fillPaint.setColor(0xff333333);
			extraPaint.setColor(0x77111111);
		} else {
			fillPaint.setColor(0xff888888);
			extraPaint.setColor(0x88666666);
		}

		// thumb
		thumbRectF.top = (float)thumbRect.top;
		thumbRectF.bottom = thumbRectF.top+thumbLength;
		thumbRectF.left = (float)thumbRect.left;
		thumbRectF.right = thumbRectF.left+thumbThickness;
		
		if(vertical) c.drawRoundRect(thumbRectF, 3*scale, 4*scale, fillPaint);
		else c.drawRoundRect(thumbRectF, 8*scale, 5*scale, fillPaint);
		
		// # dots
		if(colorB != 0) {
			extraPaint.setColor(colorB);
			fillPaint.setColor(colorB);
		}
		
		if(vertical && scale <= 2 && x <= (720*scale)/9f) extraPaint.setTextSize(x*(scale == 1.5f ? 0.25f : 0.4f));
		else if(!vertical) extraPaint.setTextSize(y*0.7f);
		
		// One dot when bit 0x40 is clear and itemId is below 9 or at least 18; otherwise two dots,
		// covering bit 0x40 set or itemId 9 to 17.
		if((behaviour&0x40) == 0 && (itemId < 9 || itemId >= 18)) {
			float tw = extraPaint.measureText("\u25CF");
			// A dot wider than a third of x has its text size divided by scale and reduced by 15%.
			if(tw > x/3) {
				extraPaint.setTextSize(extraPaint.getTextSize()/scale*0.85f);		// hi dpi
				tw = extraPaint.measureText("\u25CF");
			}
				
			if(vertical) {
				c.drawText("\u25CF", (x-tw)/2, thumbRect.top+thumbLength*0.4f, extraPaint);
			} else {
				float tx = thumbRect.left+0.325f*thumbThickness;
				fillPaint.setColor(!hi ? 0x88666666 : 0x77111111);
				c.drawCircle(tx, y/2, y/7, fillPaint);
			}
		} else if((behaviour&0x40) != 0 || itemId < 18) {
			float tw = extraPaint.measureText("\u25CF\u25CF");			
			if(tw > x*0.7f) {
				extraPaint.setTextSize(extraPaint.getTextSize()/scale*0.8f);		// hi dpi
				tw = extraPaint.measureText("\u25CF\u25CF");
			}
			if(vertical) {
				c.drawText("\u25CF\u25CF", (x-tw)/2, thumbRect.top+thumbLength*0.4f, extraPaint);
			} else {
				fillPaint.setColor(!hi ? 0x66666666 : 0x77111111);
				float tx = thumbRect.left+0.22f*thumbThickness;
				c.drawCircle(tx, y/2, y/7, fillPaint);
				tx = thumbRect.left+0.43f*thumbThickness;
				c.drawCircle(tx, y/2, y/7, fillPaint);
			}
		}
		
		// The shine is stretched over thumbRect with no paint, so it follows the thumb position
		// set above.
		if(shineBitmap != null) c.drawBitmap(shineBitmap, null, thumbRect, null);
		
		// A translucent grey veil covers everything when getColor(0) is zero or negative.
		if(!connected) {
			fillPaint.setColor(0x66383838);
			c.drawRect(bounds2, fillPaint);
		}
	}
}
