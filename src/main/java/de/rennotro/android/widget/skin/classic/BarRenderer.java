/*
 * Draws a bar with a thumb bitmap placed along a track on an Android Canvas. setGeometry must run
 * before draw: it chooses vertical or horizontal layout by comparing this.y with this.x, sizes the
 * thumb and track, and builds the thumb bitmap once. draw then reads a float position and a flag
 * word from the component each frame, paints the two track segments plus an optional arrow and
 * marker, and stretches the cached bitmap to the computed coordinate. getLimit and getData pass on
 * the track length and thumb size that setGeometry computed.
 */
package de.rennotro.android.widget.skin.classic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

public class BarRenderer extends SkinRenderer {
    
	/**
	 * Created on the first arrow draw and rewound on each later one, so a single Path is reused
	 * across frames.
	 */
	private Path arrowPath;
	private Bitmap pattern;
	private boolean isVertical;
	private Rect destRect;
	/**
	 * Vertical layout sets only thumbHeight, thumbHalfHeight and trackOffsetH; horizontal sets
	 * only thumbWidth, thumbHalfWidth and trackOffsetV, so the other group keeps its previous
	 * value.
	 */
	private int marginY, marginX, thumbWidth, thumbHeight, 
		thumbHalfWidth, thumbHalfHeight,
		trackLength, trackOffsetH, trackOffsetV;

	public BarRenderer(Skinnable component, Skin skin) {
		super(component, skin);
	}
	
	@Override
	public void setGeometry(int visibleWidth, int visibleHeight, float scale) {
		super.setGeometry(visibleWidth, visibleHeight, scale);
		// The test is strict, so equal values fall to the horizontal branch.
		isVertical = this.y>this.x;
		if(isVertical) {		
			// Example with y=440 and scale=2: max(16, 20) gives 20, the half height is 10 and
			// marginY is 6, which meets the 3*scale floor.
			thumbHeight = (int)Math.max(8*scale, (int)(this.y/22f));
			thumbHalfHeight = thumbHeight/2;
			marginX = (int)(x/14f);
			marginY = (int)(thumbHeight/3f);
			if(marginY<3*scale) marginY=(int)(3*scale);
			destRect = new Rect(0,0,this.x,thumbHeight);
			trackOffsetH = thumbHalfHeight;
			// Half a thumb is kept free at each end so the thumb stays inside the view; 440 - 2*10
			// gives a track of 420.
			trackLength = this.y-2*trackOffsetH;
			// The thumb pattern is skin color 0 with an inner rectangle, inset by the margins, set
			// pixel by pixel to skin color 6.
			pattern = Bitmap.createBitmap(this.x, thumbHeight, Bitmap.Config.ARGB_8888);
			pattern.eraseColor(skin.getColor(0));
			for(int y=marginY; y<thumbHeight-marginY; y++)
				for(int x=marginX; x<this.x-marginX; x++)
					pattern.setPixel(x, y, skin.getColor(6));
		}
		else { // horizontal
			thumbWidth = (int)Math.max(8*scale,(int)(this.x/20f));
			thumbHalfWidth = thumbWidth/2;
			marginY = (int)(this.y/14f);
			marginX = (int)(thumbWidth/3f);
			if(marginX<3*scale) marginX=(int)(3*scale);
			destRect = new Rect(0,0,thumbWidth,this.y);
			trackOffsetV = thumbHalfWidth;
			// Example with x=400 and scale=1: the thumb width is max(8, 20), which is 20, so the
			// track is 380 and the offset is 10.
			trackLength = this.x-thumbWidth;
			pattern = Bitmap.createBitmap(thumbWidth,this.y, Bitmap.Config.ARGB_8888);
			pattern.eraseColor(skin.getColor(0));
			for(int y=marginY; y<this.y-marginY; y++)
				for(int x=marginX; x<thumbWidth-marginX; x++)
					pattern.setPixel(x, y, skin.getColor(6));
		}
	}
	
	@Override
	public int getLimit(int type) {
		switch(type) {
		case 17:
			return trackLength;
		}
		return 0;
	}
	
	@Override
	public Object getData(int type) {
		switch(type) {
		case 16:
			return new Rect(0,0, thumbWidth,thumbHeight);
		}
		return null;
	}
	
	@Override
	public void draw(Canvas g) {
		boolean arrow, accent, fill, inact, outside, markerV;
		float p, z;
		int coord, b;
		
		// Reads the float position from its raw int bits. In vertical layout it is inverted so
		// that 1 sits at the top: for example 0.25 becomes z=0.75, giving coord 10+420*0.75=325.
		inact = component.getColor(0)>0;
		
		/**
		 Flag bits:
		 	0: arrow, 1: marker, 2: outside, 3: accent, 4: fill
		*/
		int flags = component.getColor(19);
		arrow = (flags&1)!=0;
		markerV = (flags&2)!=0;
		outside=(flags&4)!=0;
		accent = (flags&8)!=0;
		fill = (flags&16)!=0;
		
		int markerY = component.getColor(18);
		
		if(isVertical) {
			
			z = 1f-Float.intBitsToFloat(component.getColor(16));
			coord = (int)(thumbHeight/2+trackLength*z);
			fillPaint.setColor(skin.getColor(inact?2:1));
			if(fill) g.drawRect(0,0, x, this.y, fillPaint);
			else g.drawRect(0,0, x, coord, fillPaint);
			if(inact) {
				if(accent) fillPaint.setColor(arrow&&outside?skin.getColor(4):skin.getColor(3));
				else fillPaint.setColor(DeviceUtils.scaleColor(arrow&&outside?skin.getColor(4):skin.getColor(3),0.95f));
			} else fillPaint.setColor(skin.getColor(2));
			
			if(fill) {
                // z above 0.5 puts coord below the midpoint. Choosing the rectangle's edges this
                // way keeps the top coordinate above the bottom one.
                if (z > 0.5f) g.drawRect(0, y/2, x, coord, fillPaint);
                else g.drawRect(0, coord, x, y/2, fillPaint);
			} else g.drawRect(0,coord, x, this.y, fillPaint);
			
			z = Float.intBitsToFloat(component.getColor(17));
			// The arrow needs a non-negative value 17 together with the arrow, inact and marker
			// flags. It uses skin color 6 at alpha 0xbb.
			if(z>=0&&arrow&&inact&&markerV) {
				fillPaint.setColor(0xbb000000|skin.getColor(6)&0xffffff);
				// Measured up from the bottom edge, which matches the inverted thumb position.
				int arrowY = y-(int)(trackOffsetH+trackLength*z);
				if(arrowPath==null) arrowPath = new Path();
				arrowPath.rewind();
				arrowPath.moveTo(3, arrowY);
				p= 13;
				b = 7;
				// On scale 2 or above with a narrow bar, the triangle shrinks from 13 by 7 to 7 by
				// 3 (times scale).
				if(scale>=2&&(x<50*scale)) {
					p= 7;
					b = 3;
				}
				arrowPath.lineTo(p*scale,arrowY-b*scale);
				arrowPath.lineTo(p*scale,arrowY+b*scale);
				arrowPath.lineTo(3,arrowY);
				arrowPath.close();
				g.drawPath(arrowPath, fillPaint);
			}
			if(!fill) {
                strokePaint.setStrokeWidth(scale >= 2 ? scale : 1);
                // The marker color depends on whether the thumb center lies below markerY.
                if (coord > markerY) strokePaint.setColor(DeviceUtils.scaleColor(skin.getColor(2), 1.3f));
                else strokePaint.setColor(DeviceUtils.scaleColor(skin.getColor(3), 1.15f));
				if(!arrow&&inact) {
                    g.drawLine(5, markerY, x / 4, markerY, strokePaint);
                    g.drawLine(x - x / 4, markerY, x - 5, markerY, strokePaint);
                }
			}
            // destRect is reused and is centered on coord, so the bitmap is drawn at the thumb's
            // size.
            destRect.top = coord - thumbHalfHeight;
			destRect.bottom = destRect.top+thumbHeight;
			destRect.left=0;
			destRect.right=this.x;
			g.drawBitmap(pattern, null, destRect, null);	
			
		} else {
			// Horizontal positions are not inverted and coord counts from the left edge.
			z = Float.intBitsToFloat(component.getColor(16));
			coord = (int)(trackOffsetV+trackLength*z);
			if(fill){
				fillPaint.setColor(skin.getColor(2));
				g.drawRect(0, 0, this.x, this.y, fillPaint);
				fillPaint.setColor(arrow&&outside?skin.getColor(4):skin.getColor(3));
				// In fill mode the accent band runs from the center to coord, ordering its edges
				// by side.
				if(coord<x/2) g.drawRect(coord, 0, x/2, this.y, fillPaint);
				else g.drawRect(x/2, 0, coord, this.y, fillPaint);
				
			} else {
				fillPaint.setColor(arrow&&outside?skin.getColor(4):skin.getColor(3));
				g.drawRect(0, 0, coord, this.y, fillPaint);
				fillPaint.setColor(skin.getColor(2));
				g.drawRect(coord, 0, this.x, this.y, fillPaint);
			}
			
			destRect.left = coord-thumbHalfWidth;
			destRect.right = destRect.left+thumbWidth;
			destRect.top=0;
			destRect.bottom=this.y;
			g.drawBitmap(pattern, null, destRect, null);
			
		}
	}
}
