/*
 * Renders a slider made of a track bitmap and a thumb bitmap that moves along it. setGeometry
 * picks the orientation from the aspect ratio, sizes the thumb, computes the travel distance and
 * rebuilds both bitmaps. draw positions the thumb from a float stored as int bits in
 * component.getColor(16); in the vertical case it also adds a shadow, an optional arrow marker and
 * a dim overlay. getLimit and getData report the travel and the thumb size for keys 17 and 16. The
 * bitmap builders read vertical, thumbWidth, thumbHeight and travel, so setGeometry sets these
 * before calling them.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

public class SlidingPanelSkin extends SkinRenderer {

	private Bitmap thumbBitmap, trackBitmap;
	private Rect thumbBounds, trackBounds;
	private boolean vertical;
	/**
	 * travel is how far, in pixels, the thumb can move along the long axis.
	 */
	private int thumbWidth, thumbHeight, travel;
	private Path arrowPath;
	
	public SlidingPanelSkin(Skinnable component, Skin skin) {
		super(component, skin);
	}
	
	@Override
	public void setGeometry(int width, int height, float scale) {
		super.setGeometry(width, height, scale);
		trackBounds = new Rect(0, 0,  width, height);
		// A square view counts as horizontal.
		vertical = trackBounds.height() > trackBounds.width();
		if(vertical) {
			// If height divided by scale is below 200, the thumb takes 30% of the height,
			// otherwise 20%; its width is 66% of the view width or of the thumb height, whichever
			// is smaller. For example, height 300, width 100 and scale 2 give 150 < 200,
			// thumbHeight 90, thumbWidth min(66, 59.4) = 59 and travel 300 − 90 − 16 = 194.
			if((float)height/(float)scale < 200) {
				thumbHeight = (int)((float)height * 0.3f);
				thumbWidth = (int)(Math.min((float)width * 0.66f, thumbHeight * 0.66f));
			} else {
				thumbHeight = (int)((float)height * 0.2f);
				thumbWidth = (int)(Math.min((float)width * 0.66f, thumbHeight * 0.66f));
			}
			// Subtracting 8*scale leaves a 4*scale margin at each end, which matches the 4*scale
			// offset added in draw.
			travel = (int)((float)height - thumbHeight - 8f * scale);
		} else {
			if((float)width/scale < 200) {
				thumbWidth = (int)((float)width * 0.3f);
				thumbHeight = (int)(Math.min((float)height * 0.66f, thumbWidth * 0.66f));
			} else {
				// Wide horizontal views size the thumb from each axis separately, without the 0.66
				// ratio.
				thumbHeight = (int)((float)height * 0.8f);
				thumbWidth = (int)((float)width * 0.25f);
			}
			travel = (int)((float)width - thumbWidth - 8f * scale);
		}
 		try {
			// Old bitmaps are recycled before being replaced, and any exception from recycling is
			// ignored.
			if(trackBitmap != null) trackBitmap.recycle();
			if(thumbBitmap != null) thumbBitmap.recycle();
		} catch (Exception x) {}
		// The opaque flag comes from bit 0x10 of getColor(19) and changes the line widths in the
		// track.
		trackBitmap = createTrackBitmap(width, height, (component.getColor(19) & 0x10) != 0);
		// This returns null when either thumb dimension is zero, so the bounds below use the
		// thumb size instead of the bitmap.
		thumbBitmap = createThumbBitmap(thumbWidth, thumbHeight);
		
		// draw overwrites the position along the travel axis on every frame, so only the
		// cross-axis placement set here lasts.
		if(vertical) thumbBounds = new Rect((width-thumbWidth)/2, height - thumbHeight, (width-thumbWidth)/2 + thumbWidth, height);
		else thumbBounds = new Rect((width-thumbWidth)/2, (height-thumbHeight)/2, (width-thumbWidth)/2 + thumbWidth, height - (height-thumbHeight)/2);
	}
	
	@Override
	public int getLimit(int which) {
		// Only key 17 is answered; every other key yields 0.
		switch(which) {
		case 17: return travel;
		}
		return 0;
	}
	
	@Override
	public Object getData(int which) {
		// A new Rect at the origin with the thumb's size is built on each call; other keys yield
		// null.
		switch(which) {
		case 16 : return new Rect(0, 0, thumbWidth, thumbHeight);
		}
		return null;
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		if(vertical) {
			// The value is inverted so that 0 puts the thumb at the bottom. With travel 194 and
			// scale 2, a value of 0.25 gives 0.75*194 + 8 = 153.5, so the top is at 153; a value
			// of 0 gives 202, which leaves 4*scale below the thumb.
			float range = 1f - Float.intBitsToFloat(component.getColor(16)); 
			int thumbY = (int)((float)travel * range + 4f * scale);
			thumbBounds.top = thumbY;
			thumbBounds.bottom = thumbBounds.top + thumbHeight;
			
			if(trackBitmap != null) canvas.drawBitmap(trackBitmap, null, trackBounds, null);
			
			// st is 1 only when getColor(0) is positive; when it is 0, a translucent overlay is
			// drawn over everything at the end.
			int st = (component.getColor(0) > 0) ? 1 : 0;
			boolean tracking = 0 != (component.getColor(19) & 1); 
			
			range = Float.intBitsToFloat(component.getColor(17));
			// The arrow is drawn only when bit 0 of getColor(19) is set, st is 1 and the float
			// from getColor(17) is not negative.
			if(tracking && st != 0 && range >= 0) {
				fillPaint.setColor(0xBB888888);
				// The arrow's y is measured up from the bottom edge y by half the thumb height
				// plus travel*range; the path is a triangle with its tip at x = 5 and a base
				// 14*scale tall at x = 15*scale.
				thumbY = y - (int)((float)(thumbHeight/2) + (float)travel * range);
				if(arrowPath == null) arrowPath = new Path();
				// rewind clears the reused path so that shapes from earlier frames don't
				// accumulate.
				arrowPath.rewind();
				
				arrowPath.moveTo(5, thumbY);
				arrowPath.lineTo(15 * scale, thumbY - 7f * scale);
				arrowPath.lineTo(15 * scale, thumbY + 7f * scale);
				arrowPath.lineTo(5, thumbY);
				arrowPath.close();
				canvas.drawPath(arrowPath, fillPaint);
			}
			
			if(thumbBitmap != null) {
				canvas.drawBitmap(thumbBitmap, null, thumbBounds, null);
				// The shadow is ten black lines below and to the right of the thumb, with alpha
				// falling 80, 72, ... down to 8. The first four right-hand lines span the full
				// height, and the rest cover only a band from 45% to 65% that shrinks by i at each
				// end.
				for(int i = 0; i < 10; i++) {
					fillPaint.setColor(((80-8*i) << 24));
					canvas.drawLine(thumbBounds.left+i, thumbBounds.bottom + i, thumbBounds.right + i, thumbBounds.bottom + i, fillPaint);
					if(i < 4) canvas.drawLine(thumbBounds.right + i, thumbBounds.top + i, thumbBounds.right + i, thumbBounds.bottom + i, fillPaint);
					else {
						canvas.drawLine(thumbBounds.right + i, (int)(thumbBounds.top + thumbBounds.height() * 0.45f) + i, thumbBounds.right + i, (int)(thumbBounds.top + thumbBounds.height() * 0.65f) - i, fillPaint);
					}
				}
			}
			// The overlay is drawn after the thumb so it dims the whole control.
			if(st == 0) {
				fillPaint.setColor(0x66383838);
				canvas.drawRect(trackBounds, fillPaint);
			}
		} else {
			// The horizontal value is not inverted: 0 puts the thumb 4*scale from the left edge.
			float range = Float.intBitsToFloat(component.getColor(16)); 
			int thumbX = (int)((float)travel * range + 4f * scale);
			thumbBounds.left = thumbX;
			thumbBounds.right = thumbBounds.left + thumbWidth;
			
			if(trackBitmap != null) canvas.drawBitmap(trackBitmap, null, trackBounds, null);
			if(thumbBitmap != null)canvas.drawBitmap(thumbBitmap, null, thumbBounds, null);
		}
	}
	
	private Bitmap createThumbBitmap(int width, int height) {
		// A non-positive size returns null, and draw checks for null before drawing.
		if(width <= 0 || height <= 0) return null;
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		try {
			Paint hiliPaint = new Paint();
			hiliPaint.setAntiAlias(true);
			Canvas c = new Canvas(b);

			// Vertical thumb: the upper and lower halves get different gradients, a lighter grip
			// band fills the middle third, and a black line splits it at height/2. fillPaint and
			// strokePaint are the inherited paints draw also uses, so the shader is cleared again
			// before leaving.
			if(vertical) {
				// body
				fillPaint.setShader(new LinearGradient(0, 0, 10f * scale, height/2, 0xffAAAAAA, 0xff888888, Shader.TileMode.CLAMP));
				c.drawRoundRect(new RectF(0, 0, width, height/2), 3f * scale, 3f * scale, fillPaint);
				fillPaint.setShader(new LinearGradient(width/2, height/2, width/2 + 2f * scale, height, 0xff555555, 0xff888888, Shader.TileMode.CLAMP));
				c.drawRoundRect(new RectF(0, height/2, width, height), 3f * scale, 3f * scale, fillPaint);
				
				// grip
				fillPaint.setShader(null);
				fillPaint.setColor(0xffBBBBBB);
				c.drawRoundRect(new RectF(0, height/3, width, height - height/3), scale, scale, fillPaint);
				fillPaint.setShader(new LinearGradient(0, height/3, 0f, height/2, 0x00BBBBBB, 0x99CCCCCC, Shader.TileMode.CLAMP));
				c.drawRoundRect(new RectF(0, height/3, width, height/2), scale, scale, fillPaint);
				fillPaint.setShader(new LinearGradient(0, height/2, 0, height-height/3, 0x88CCCCCC, 0x00555555, Shader.TileMode.CLAMP));
				c.drawRoundRect(new RectF(0, height/2, width, height-height/3), scale, scale, fillPaint);
		
				fillPaint.setShader(null);							
				
				// topbright
				LinearGradient shader = new LinearGradient(-10f, -10f, 1.6f * (float)width, 1.4f * (float)height, 0x44FFFFFF, 0x22000000, Shader.TileMode.CLAMP);	
				fillPaint.setShader(shader);
				fillPaint.setShader(null);
				strokePaint.setColor(0xff000000);
				strokePaint.setStrokeWidth(2f * scale);
				c.drawLine(scale, height/2, width - scale, height / 2, strokePaint);
			} else {
				// body 
				fillPaint.setShader(new LinearGradient(0, 0, width/2, 0.4f * (float)height, 0xff999999, 0xffAAAAAA, Shader.TileMode.CLAMP));
				// Horizontal thumb: the left and right halves are filled separately, the grip band
				// covers the middle third of the width, and a black line runs down the centre.
				c.drawRoundRect(new RectF(0, 0, width/2, height), 3f * scale, 3f * scale, fillPaint);
				fillPaint.setShader(new LinearGradient(width/2, 0, width, 0.8f * (float)height, 0xff444444, 0xff999999, Shader.TileMode.CLAMP));
				c.drawRoundRect(new RectF(width/2, 0, width, height), 3f * scale, 3f * scale, fillPaint);
				
				// grip
				fillPaint.setShader(null);
				fillPaint.setColor(0xffBBBBBB);
				c.drawRoundRect(new RectF(width/3, 0, width - width/3, height), scale, scale, fillPaint);
				
				// topbright
				LinearGradient shader = new LinearGradient(-10f, -10f, 1.6f * (float)width, 1.4f * (float)height, 0x44FFFFFF, 0x22000000, Shader.TileMode.CLAMP);	
				fillPaint.setShader(shader);
				
				fillPaint.setShader(null);
				strokePaint.setColor(0xff000000);
				strokePaint.setStrokeWidth(2f * scale);
				c.drawLine(width / 2, scale, width/2, height - scale, strokePaint);
			}
		} catch(Exception x) {}
		return b;
	}
	
	
	/**
	 * Drawing uses the inherited x and y fields for extents rather than the width and height
	 * parameters.
	 */
	private Bitmap createTrackBitmap(int width, int height, boolean opaque) {
		if(width <= 0 || height <= 0) return null;
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		try {
			Paint hiliPaint = new Paint();
			hiliPaint.setAntiAlias(true);
			Canvas c = new Canvas(b);
			strokePaint.setColor(0xaa666666);

			if(vertical) {
				int t;
				// zM is the tick spacing, travel/10 rounded up, so five ticks on each side of the
				// centre reach about half the travel. For example, travel 194 gives zM 20 and
				// ticks at ±20 … ±100 around y/2; hS is the horizontal centre.
				int tH = thumbHeight/2, z, zM = (int)Math.ceil((float)travel / 10f), vS, hS = x/2;
					
				vS = component.getColor(1536);
				// When getColor(1536) is 0, a fixed background colour is used instead.
				if(vS == 0) vS = 0xff2a2a2a;
								
				fillPaint.setColor(vS);
				c.drawRoundRect(new RectF(0, 0, x, y), 3f * scale, 3f * scale, fillPaint);
				strokePaint.setStrokeWidth(scale);
				
				strokePaint.setShader(new LinearGradient(x/2, y/2-scale, x/2 + 2, y, 0xff101010, 0xff222222, Shader.TileMode.CLAMP));
				// The border is inset by half a stroke so it stays inside the bitmap.
				c.drawRoundRect(new RectF(scale/2, scale/2, x - scale/2, y - scale/2), 3f * scale, 3f * scale, strokePaint);
				strokePaint.setShader(null);
				// The centre line is 4 wide when opaque and 2 otherwise, and breaks for x/7 on
				// each side of hS to leave room for the slot.
				strokePaint.setStrokeWidth( (opaque) ? 4 : 2f );
				c.drawLine(scale, y/2, hS-x/7, y/2, strokePaint);
				c.drawLine(hS+x/7, y/2, x - scale, y/2, strokePaint);
				strokePaint.setStrokeWidth(2f);
				
				for(int i = 1; i < 6; i++) {
					// When not opaque, only the third tick above the centre is drawn 4 wide,
					// because the width is reset before the lines below the centre.
					if(i == 3 && !opaque) strokePaint.setStrokeWidth(4f);
					c.drawLine(scale*2f, y/2-i*zM, hS-x/7, y/2-i*zM, strokePaint);
					c.drawLine(hS+x/7, y/2-i*zM, x - scale*2f, y/2-i*zM, strokePaint);
					if(i == 3 && !opaque) strokePaint.setStrokeWidth(2f);
					c.drawLine(scale*2f, y/2+i*zM, hS-x/7, y/2+i*zM, strokePaint);
					c.drawLine(hS+x/7, y/2+i*zM, x - scale*2f, y/2+i*zM, strokePaint);
				}
				
				// The slot spans the centred travel plus half a tick spacing at each end. It is
				// drawn twice: a lighter rectangle shifted by 1 px (2 px when scale > 2), then a
				// darker one on top.
				t = (y-travel)/2;
				z = (int)(zM/2);
				fillPaint.setColor(0xff282828);
				c.drawRect(hS-2f*scale, t-z+((scale>2) ? 2:1), hS+2f*scale+((scale>2) ? 2:1), t+travel+z+((!(scale>2)) ? 1:2), fillPaint);
				fillPaint.setColor(0xff080808);
				c.drawRect(hS-2f*scale, t-z, hS+2f*scale, t+travel+z, fillPaint);
				
			} else {
				int vS = component.getColor(1536), tW = thumbWidth/2, z, zM = (int)Math.ceil((float)travel / 10f), vM = y/2;

				// The horizontal background falls back to its own colour and uses a corner radius
				// of 5*scale.
				if(vS == 0) vS = 0x883a3a3a;
				fillPaint.setColor(vS);
				c.drawRoundRect(new RectF(0, 0, x, y), 5f*scale, 5f*scale, fillPaint);
				strokePaint.setStrokeWidth(scale);
				
				strokePaint.setShader(new LinearGradient(x/2, y/2-scale, x/2 + 1, y, 0xff101010, 0xff222222, Shader.TileMode.CLAMP));
				c.drawRoundRect(new RectF(scale/2, scale/2, x - scale/2,  y - scale/2), 5f * scale, 5f * scale, strokePaint);
				strokePaint.setShader(null);					

				// centre line and ticks
				z = (int)Math.ceil((float)travel / 10f);
				vM = y/2;
				strokePaint.setColor(0xff666666);
				strokePaint.setStrokeWidth( (opaque) ? 4 : 2f);
				// The vertical centre line breaks for y/7 above and below vM, where the slot runs.
				c.drawLine(x/2, scale, x/2, vM-y/7, strokePaint);
				c.drawLine(x/2, vM+y/7, x/2, y-scale, strokePaint);
				strokePaint.setStrokeWidth(2f);
				for(int i = 1; i < 6; i++) {
					c.drawLine(x/2-i*z, scale*2f, x/2-i*z, vM-y/7, strokePaint);
					c.drawLine(x/2-i*z, vM+y/7, x/2-i*z, y-scale*2f, strokePaint);
					// Here the thick tick is the third one right of the centre, since the left
					// pair is drawn before the width changes.
					if(i == 3 && !opaque) strokePaint.setStrokeWidth(4f);					
					c.drawLine(x/2+i*z, scale*2f, x/2+i*z, vM-y/7, strokePaint);
					c.drawLine(x/2+i*z, vM+y/7, x/2+i*z, y-scale*2f, strokePaint);
					if(i == 3 && !opaque) strokePaint.setStrokeWidth(2f);
				}
				
				// tW1 and tW2 are the ends of the centred travel. For example, x = 400 and travel
				// 284 give tW1 58 and tW2 342, and z = ceil(28.4) = 29, halved to 14, so the dark
				// slot spans 44 to 356.
				int tW1 = (x-travel)/2, tW2 = x - tW1;
				z = (int)((float)z / 2f);
				
				fillPaint.setColor(0xff282828);
				c.drawRect(tW1-z+((scale>2) ? 2:1), vM-1.5f*scale, tW2+z+((scale>2) ? 2:1), vM+1.5f*scale+((scale>2) ? 2:1), fillPaint);
				fillPaint.setColor(0xff080808);
				c.drawRect(tW1-z, vM-1.5f*scale, tW2+z, vM+1.5f*scale, fillPaint);
				
				// At scale below 1 the method returns early; both paths return the same bitmap.
				if(scale<1) return b;
				fillPaint.setColor(0xff000000);
			}
		} catch(Exception x){x.printStackTrace();} 
		return b;
	}
}
