/*
 * Paints a square knob from layers prepared once in setGeometry: the paints, a centred square
 * bounds, two overlay bitmaps and two radial gradients. The overlays are first looked up in the
 * skin. Only when the first one is missing are both rendered as gradient-filled rounded rectangles
 * with their middles cleared, leaving a frame, and then stored back for reuse. draw reads a state
 * word from the component to choose the fill (gradient or flat color), whether to stroke, and
 * which overlay to blit, so setGeometry must have run with a positive size first.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

public class KnobPainter extends SkinRenderer {
    int size;
    int cornerScale = 4;
    protected Bitmap knobBitmap, knobHighlight;
    protected RectF knobBounds;
    protected RectF scratch = new RectF();
    private RadialGradient shadeGradient, highlightGradient;
	
	public KnobPainter(Skinnable c, Skin si) {
		super(c, si);
	}
	
	@Override
	public void setGeometry(int width, int height, float scale) {
		super.setGeometry(width, height, scale);
		fillPaint = new Paint();
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2*scale);
		size = Math.min(width, height);
		// Returns before bounds, bitmaps or gradients are built, so those fields keep whatever
		// they held before.
		if(size <= 0) return;
		// Centres a size-by-size square using half of (x - size) and (y - size); e.g. with size
		// 60, x 100 and y 60 the square runs from 20,0 to 80,60.
		knobBounds = new RectF((x-size)/2, (y-size)/2, (x-size)/2+size, (y-size)/2+size);
		knobBitmap = skin.findBitmap(104, x, y);
		
		if(knobBitmap == null) {
			knobBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(knobBitmap);
			LinearGradient lg = new LinearGradient(0, 0, size, size*0.9f,
	                 					0x3A777777,
	                 					0x77444444,
	                 					Shader.TileMode.CLAMP);
			fillPaint.setShader(lg);
			
			knobHighlight = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas c2 = new Canvas(knobHighlight);
			LinearGradient lgh = new LinearGradient(0, 0, size, size*0.9f,
					0x38555555,
 					0x77222222,
 					Shader.TileMode.CLAMP);
			
			 fillPaint.setShader(lg);
			 scratch.set(0, 0, size, size);
			 c.drawRoundRect(scratch, cornerScale*scale, cornerScale*scale, fillPaint);
			 fillPaint.setShader(lgh);
			 c2.drawRoundRect(scratch, cornerScale*scale, cornerScale*scale, fillPaint);
	
			 // Insets accumulate: scratch shrinks by 3*scale here and by 2*scale more below, so
			 // the knob bitmap keeps a 3*scale ring while the highlight keeps a 5*scale ring.
			 scratch.inset(3*scale, 3*scale);
			 // CLEAR makes every pixel under the shape transparent, punching out the middle; the
			 // mode is reset afterwards so later draws with this paint blend normally.
			 fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			 c.drawRoundRect(scratch, cornerScale*scale, cornerScale*scale, fillPaint);
	
			 scratch.inset(2*scale, 2*scale);
			 c2.drawRoundRect(scratch, cornerScale*scale, cornerScale*scale, fillPaint);
	
			 fillPaint.setXfermode(null);
	
			 	// Stored under the same ids that setGeometry looks up, so the next painter reuses
			 	// them instead of rendering again.
			 	skin.addBitmap(knobBitmap, 104);
				skin.addBitmap(knobHighlight, 105);
				
			 fillPaint.setShader(null);
		} else knobHighlight = skin.findBitmap(105, size, size);
		
		int colorA = component.getColor(2048);
		// A zero color from the component falls back to the skin color.
		if(colorA == 0) colorA = skin.getColor(10);
		shadeGradient = new RadialGradient(width/2-4*scale, height/2-cornerScale*scale, size*1.5f,
				colorA&0xaaffffff, 0xff333333, Shader.TileMode.CLAMP);
		
		int colorB = component.getColor(1536);
		if(colorB == 0) colorB = skin.getColor(1);
		highlightGradient = new RadialGradient(width/2-4*scale, height/2-cornerScale*scale, size*2f, colorB,
				0xff101010, Shader.TileMode.CLAMP);
		
		component.getColor(512);
	}
	
	@Override
	public void draw(Canvas c) {		
		int state = component.getColor(160);
		// stroked is set by either of the two low bits, mute by any bit inside 0x7f00.
		boolean stroked = (state&3) != 0,
				mute = (state&0x0007f00) != 0;
		
		// When mute, no shader is set; the shader is cleared after every draw below, so the flat
		// color from the component applies.
		if(!mute) fillPaint.setShader(stroked ? shadeGradient : highlightGradient);
			else {
				fillPaint.setColor(component.getColor(768));
			}
		c.drawRoundRect(knobBounds, cornerScale*scale, cornerScale*scale, fillPaint);
		fillPaint.setShader(null);
		
		if(stroked) c.drawRect(knobBounds, strokePaint);
		// fillPaint has no shader by now, so the bitmap is drawn scaled into knobBounds without a
		// gradient tint.
		if(knobBitmap != null) c.drawBitmap((stroked ? knobHighlight : knobBitmap), null, knobBounds, fillPaint);
	}
}
