/*
 * Shows a vertical meter of 12 segments lit up to level, which setLevel, setLevelFrom and
 * applyFloatValue change before calling refresh. onMeasure derives bar width, segment height and
 * spacing from the height and density; onDraw then hands drawing to an attached ComponentRenderer
 * or paints the segments itself. In edit mode 5 or above, touches go to the stream listeners as
 * press or release.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.PositionListener;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

public class LevelMeter extends MultitouchComponent implements Skinnable {

	protected boolean maxReached;
	protected boolean clipping;
	protected boolean widthLocked;
	protected int level;
	protected int segmentSpacing;
	protected int peakColor = 0xFFC78F00;
	protected int peakSegment = 2;
	/**
	 * Unlit and lit colours: entries 0 and 1 for lower segments, 2 and 3 for segments up to
	 * peakSegment; onDraw does not read entry 4.
	 */
	protected int[] colors2 = new int[]{0xFF500E00, 0xFFC78F00, 0xFF500E00, 0xFFCC121C,  0xFF2B2B2B};
	protected float segmentHeight;
	protected float barWidth;
	protected int fixedWidth;
	protected Paint paint;

	private ComponentRenderer renderer;

	public LevelMeter(Context context) {
		super(context);
		paint = new Paint();
		paint.setColor(0xFFFF8800);
		// colors[14] becomes the lit colour unless it equals peakColor, in which case the scaled
		// peakColor is used instead.
		if(colors[14]!=peakColor) colors2[1] = colors[14];
		else colors2[1]  = DeviceUtils.scaleColor(peakColor, 1.1f);
	}

	public LevelMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(0xFFFF8800);
		if(colors[14]!=peakColor) colors2[1] = colors[14];
		else colors2[1]  = DeviceUtils.scaleColor(peakColor, 1.1f);
	}

	public LevelMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		paint.setColor(0xFFFF8800);
		if(colors[14]!=peakColor) colors2[1] = colors[14];
		else colors2[1]  = DeviceUtils.scaleColor(peakColor, 1.1f);
	}

	@Override
	public boolean accept(MotionEvent e, int pointerId) {
		if(parentEditMode<5 || e.getAction()==MotionEvent.ACTION_MOVE) return false;
		if(streamListeners==null || streamListeners.size()==0) return false;	
		int strm = TouchUtils.isPointerDown(e, pointerId) ? 1 : 0;
		// Each listener gets 1 while the pointer is down and 0 on release, in both middle
		// arguments.
		for(PositionListener l : streamListeners) l.onPositionChanged(getControlIndex(), 0, strm, strm, 0);
		return true;
	}


	@Override
	public void setColorAt(int pos, int nuColor) {
		if(pos==14 && colors2[1]!=nuColor) {
			if(nuColor==peakColor) nuColor = DeviceUtils.scaleColor(nuColor, 1.1f);
			colors2[1] = nuColor;
			invalidate();
		}
	}

	public void setColor(int area, int nuColor) {
		if(area==1) {
			if(nuColor==peakColor) nuColor = DeviceUtils.scaleColor(nuColor, 1.1f);
			colors2[1] = nuColor;
		} else colors2[area] = nuColor;
		invalidate();
	}

	public void setLevelFrom(int[] src, int positionSigned) {
		// A null array resets the level; an index past the end or below zero is ignored.
		if(src==null || (positionSigned>=0 && positionSigned<=src.length-1)) {
			setLevel(src==null? -1 :src[positionSigned]);
		}
	}

	public void setLevel(int intensity) {
		if(intensity==-1) {
			level = 0;
			refresh();
			return;
		}
		if(intensity!=level){
			// 14 pins the level at 12 with maxReached set; 15 sets clipping and returns without
			// changing level or redrawing. Other values are stored unclamped, so 13 lights all 12
			// segments like 12.
			maxReached = (intensity==14);
			clipping = (intensity==15);
			if(clipping) return;
			if(maxReached) { 
				level = 12;
			} else level = intensity;
			refresh();
		}
	}

	/**
	 * inclusion in group, setting fixed width
	 */
	public void isInGroup() {
		widthLocked = true;
	}

	public int getLevel() {
		return level;
	}
	
	@Override
	public void setRenderer(ComponentRenderer r) {
		renderer = r;
		// Clearing the cached size makes the next onDraw re-read the clip bounds and pass geometry
		// to the new renderer.
		lastHeight = -1;
		lastWidth = -1;
		
		
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(lastWidth<=0 || lastHeight<=0) {
			if(clipBounds == null) clipBounds = new Rect();
			canvas.getClipBounds(clipBounds);
			lastWidth = clipBounds.right;
			lastHeight = clipBounds.bottom;
			// An empty clip leaves the view undrawn, edit frame included, until a later draw finds
			// a size.
			if(lastWidth<=0 || lastHeight<=0) return;
			if(renderer!=null) renderer.setGeometry(lastWidth, lastHeight, density);
		}		

		if(renderer!=null) {
			renderer.draw(canvas);
			drawEditFrame(canvas);
			return;
		}
		
		int topG = 0;
		canvas.save();

		for(int i = 0; i<12; i++) {
			// Segment i counts from the top and is lit when level >= 12 - i, so level 3 lights i =
			// 9, 10 and 11; indices up to peakSegment use colors2[3] and [2].
			if(i>peakSegment) paint.setColor(level>=12-i? colors2[1]: colors2[0]);
			else paint.setColor(level>=12-i? colors2[3]: colors2[2]);
			canvas.drawRect(0, (int)(i*segmentHeight+topG), barWidth, (int)(i*segmentHeight+segmentHeight+topG), paint);
			topG += segmentSpacing;
		}
		canvas.restore();
		drawEditFrame(canvas);
	}




	@Override
	public void applyFloatValue(int pID, float val) {
		// val 0..1 maps to 0..12 segments, e.g. 0.5 gives 6; the result is not clamped.
		level = Math.round(val*12);
		refresh();
	}

	@Override
	public int getColor(int id) {
		if(id==113) return level;
		if(id==114) return peakSegment;
		if(id==82) return 0;
		if(id==0) return enabled? 1:0;
		//0x600 = 1536; 0x700 = 1792; 0x800 = 2048
		else if(id == 1536) return getCustomColor(0);
		else if(id == 2048) return getCustomColor(2);
		else if(id == 1792) return getCustomColor(1);
		return 0xFFFFFFFF;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		density = getResources().getDisplayMetrics().density;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		int wmSize = 4;
		// wmSize is 3 on displays at least 800 px tall with density up to 1.5, else 4.
		if(((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight()>=800 && density<=1.5f) wmSize = 3;
		
		int min = 20;
		// Over 1000 dp tall the bar is 3 x wmSize dp, over 800 dp (or a tall view on a large
		// screen) 2 x wmSize dp, else 4 dp; density 2, hSize 2100 and wmSize 4 give 24 px. A width
		// spec under 15 dp raises it to wSize if larger.
		if(hSize/density>1000) {
			min = (int)(wmSize*3f);
			if(wSize<15*density) min = Math.max((int)(min*density), wSize);
			else min *= density;
		} else if(hSize/density>800 || (hSize>screenHeight/2 && density<=2 && screenHeight>(density<1.5? 1000:1280))) {
			min = (int)(wmSize*2f);
			if(wSize<15*density) min = Math.max((int)(min*density), wSize);
			else min *= density;
		} else {
			if(wSize<15*density) min = Math.max((int)(4*density), wSize);
			else min = (int)(4*density);
		}
				
		if(MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.EXACTLY) {
			// fixedWidth only sets the measured width once isInGroup has locked it; barWidth stays
			// min either way.
			fixedWidth = MeasureSpec.getSize(widthMeasureSpec);
		}
		setMeasuredDimension(widthLocked && fixedWidth!=0? fixedWidth : min, hSize);
		// 54 dp is kept back before splitting into 12 rows: 1000 px at density 2 gives (1000 -
		// 108) / 12, about 74.3 px.
		segmentHeight = (hSize-54*density)/12;
		barWidth = min;
		segmentSpacing = (int)Math.ceil(5*density);
		// A height change of more than 10 px discards the cached size so onDraw re-reads it.
		if(lastHeight>0 && Math.abs(lastHeight-getMeasuredHeight())>10) {
			lastHeight = -1;
			lastWidth = -1;		
		}
	
	}

	
	public void setCaps(int meterCaps) {
		int buttonCap = meterCaps & 0x20;
	}
	
	
	@Override
	protected boolean isDragEnabled() {
		return true;
	}
	
	public void setPeakSegment(float f, boolean fixHigh) {
		if(!fixHigh) peakSegment = 2;
		else peakSegment = f<0 ? 2 : Math.max(0, 10-(int)(f*11));
	}
	
	
	@Override
	public Object getValue2(int fuid) {
		return null;
	}
}
