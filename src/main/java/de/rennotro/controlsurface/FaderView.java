/*
 * Draws eight channel strips side by side: the lower half shows each channel label and highlights
 * the custom or current channel, and the upper half shows one level bar per channel scaled by its
 * fader value against maximum. Geometry and paint setup are worked out in onDraw whenever width or
 * height is negative, which happens on the first draw and after setRenderer. When a
 * ComponentRenderer is set, it receives that geometry and draws in place of the built-in strips. A
 * lock bitmap with an optional [M] label can be laid over the strips, and getColor returns drawing
 * state for numbered codes.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;

public class FaderView extends View implements Skinnable {
		
	/**
	 * Palette indexes used here: 0 outline, 2 lower background, 3 current channel, 6 text and
	 * level bars, 10 custom channel.
	 */
	private int[] colors;
	private Paint barPaint, outlinePaint, textPaint;
	
	/**
	 * A value of -1 means the geometry must be recomputed at the next draw.
	 */
	private int width = -1, height = -1;
	/**
	 * The hints keep the last exact width and height, so an AT_MOST measure of the other dimension
	 * can follow from them.
	 */
	private int measuredWidthHint, measuredHeightHint, lastWidthSpec, lastHeightSpec;
	private float barWidth;
	private Rect clipRect = new Rect();
	private float density;
	/**
	 * maximum is the fader value that fills the whole upper half.
	 */
	private float maximum = 1024, textOffsetX, textOffsetY;
	/**
	 * customChannel -1 means no custom channel is highlighted.
	 */
	private int currentChannel, customChannel = -1, labelY, labelX;
	private int midY;
	private Bitmap lockBitmap;
	private boolean showOverlay, showMarker;
	private Rect bitmapRect;
	private String[] labels = new String[] {"1", "2", "3", "4", "5", "6", "7", "8"};
	
	private ComponentRenderer renderer;
		
	public FaderView (Context context) 
		 {
			super(context);
			initPaints();
			density = context.getResources().getDisplayMetrics().density;
			try {
				// Decode failures are swallowed; with no lock bitmap, neither the overlay nor the
				// [M] label is drawn.
				lockBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.lock);
			} catch (Exception e) {};
		}

		public FaderView (Context context, AttributeSet attrs)
		 {
			super(context, attrs);
			initPaints();
			density = context.getResources().getDisplayMetrics().density;
			try {
				lockBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.lock);
			} catch (Exception e) {};
		}
		
		public FaderView (Context context, AttributeSet attrs, int defStyle)
		 {
			super(context, attrs, defStyle);
			initPaints();
			density = context.getResources().getDisplayMetrics().density;
			try {
				lockBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.lock);
			} catch (Exception e) {};
		}
		
		private void initPaints() {
			barPaint = new Paint();
			outlinePaint = new Paint();
			outlinePaint.setStyle(Paint.Style.STROKE);
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			colors = ObjectTunnel.getColors();
		}
		
		/**
		 * At density 2 this gives 240 by 90 pixels.
		 */
		private float[] getPreferredSize() { // preferred width/height at current density 
			return new float[]{120*density, 45*density};
		}
		
		public void setCurrentChannel(int channel) {
			currentChannel = channel;
			invalidate();
		}
		
		
	@Override
	protected void onDraw(Canvas canvas) {
	
		super.onDraw(canvas);
		
		// Recompute layout-dependent values after a reset or while the parent still has no height;
		// the parent must be a ViewGroup for these casts.
		if (width < 0 || height < 0 || ((ViewGroup)getParent()).getHeight() <= 0) {
			if (((ViewGroup)getParent()).getHeight() <= 0)((ViewGroup)getParent()).requestLayout();
			canvas.getClipBounds(clipRect);
			// Geometry comes from the clip bounds minus one pixel, e.g. a 0 to 241 by 0 to 91 clip
			// gives width 240, height 90, midY 45 and bars 30 wide.
			width = clipRect.right-1;
			height = clipRect.bottom-1;
			midY = (int)(height*0.5f);
			barWidth = (width/8f);
			// Outline color is set only here, so a new palette from setColors changes the outline
			// only after the next recompute.
			outlinePaint.setColor(colors[0]);
			textPaint.setColor(colors[6]);
			Typeface tf = ObjectTunnel.getTypeface(getContext(), Typeface.NORMAL);
			textPaint.setTypeface(tf);
			textOffsetX = 5*density;
			textOffsetY = 4*density;  
			if (lockBitmap != null) {
				// Centers the bitmap, e.g. width 240 with a 32-pixel-wide bitmap gives left 104
				// and right 136.
				bitmapRect = new Rect((width-lockBitmap.getWidth()) / 2, (height-lockBitmap.getHeight()) / 2, (width-lockBitmap.getWidth()) / 2 + lockBitmap.getWidth(), (height-lockBitmap.getHeight()) / 2 + lockBitmap.getHeight());
				textPaint.setTextSize(14*density);
				labelX = width/2-DeviceUtils.measureText("[M]", textPaint)/2;
				labelY = (int)(height/2+13*density);
			}
			textPaint.setTextSize(10*density);
			// At density 1.33 the size is a fixed 18 pixels instead of 10 dp.
			if (Math.abs(density-1.33f) < 0.01) textPaint.setTextSize(18);  // fixed text size at density 1.33
			if (renderer != null) renderer.setGeometry(width, height, density); 
		}
		canvas.save();
		if (renderer != null) renderer.draw(canvas);
		else {
			// Color 0 is fully transparent, so with the default blending this paints nothing over
			// the upper half.
			barPaint.setColor(0);
			canvas.drawRect(0, 0, width, midY, barPaint);
			barPaint.setColor(colors[2]);
			canvas.drawRect(0, midY, width, height, barPaint);
		
			for (int i = 0; i < 8; i++) {
				float barX = i*barWidth;
				// A custom channel takes precedence; the current channel is highlighted only when
				// there is no custom channel and the marker is hidden.
				if (customChannel != -1 && i == customChannel) {
					barPaint.setColor(colors[10]);
					canvas.drawRect(barX, midY, barX+barWidth, height, barPaint);
					textPaint.setColor(colors[6]);
				} else if (customChannel == -1 && i == currentChannel && !showMarker) {
					barPaint.setColor(colors[3]);
					canvas.drawRect(barX, midY, barX+barWidth, height, barPaint);
					textPaint.setColor(Color.BLACK);
				} else textPaint.setColor(0xFFDDDDDD);
				textPaint.setTextSize(10*density);
				if (Math.abs(density-1.33f) < 0.01) textPaint.setTextSize(18);  
				outlinePaint.setStrokeWidth(2);
				canvas.drawRect(barX, midY-1, barX+barWidth, height-1, outlinePaint);
				canvas.drawText(labels[i], barX+textOffsetX, height-textOffsetY, textPaint);
				barPaint.setColor(colors[6]);
				// E.g. value 512 with maximum 1024 gives norm 0.5; with midY 45 the bar spans y 23
				// to 47, two pixels below the middle line.
				float norm = ObjectTunnel.getFaderValue(i, false)/maximum;
				
				canvas.drawRect(barX+2, midY-(int)(norm*midY), barX+barWidth-2, midY+2, barPaint); 
				
			}
		}
		// The overlay needs both showOverlay and a decoded bitmap; bitmapRect is set whenever the
		// bitmap exists.
		if (showOverlay && lockBitmap != null) {
			try {
			canvas.drawBitmap(lockBitmap, null, bitmapRect, null);
			} catch (Exception e) {};
			if (showMarker) {
				textPaint.setTextSize(14*density);
				textPaint.setColor(0xFF333333);
				canvas.drawText("[M]", labelX, labelY, textPaint);
			}
		}
		canvas.restore();

	}
	
	/*
	 * In 'wrap' mode the size is derived from the last fixed size of the other dimension.
	 */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{  
		int width = 0;
	    switch (MeasureSpec.getMode(widthMeasureSpec))   {         		    	
	        case MeasureSpec.AT_MOST:   
	            // Width follows the last exact height at a 2.7 ratio, e.g. 45 gives 121, without
	            // clamping to the spec size.
	            if (measuredHeightHint != 0) width = (int) (measuredHeightHint * 2.7f);
	            else width = Math.min((int) getPreferredSize()[0], MeasureSpec.getSize(widthMeasureSpec));
	            break;
	        case MeasureSpec.EXACTLY:
	        	width = MeasureSpec.getSize(widthMeasureSpec);
	        	measuredWidthHint = width;
	        	if (lastWidthSpec > 0 && Math.abs(lastWidthSpec-width)>5) this.width = -1;
	            break;
	        case MeasureSpec.UNSPECIFIED:
	        	width = (int) getPreferredSize()[0];
	        	break;
	    }
	    int height = 0;
	    switch (MeasureSpec.getMode(heightMeasureSpec))   {         
	        case MeasureSpec.AT_MOST:  
	            // E.g. a last exact width of 300 gives a height of 114.
	            if (measuredWidthHint != 0)  height = (int) ((0.38f)*measuredWidthHint);
		        else height = Math.min((int) getPreferredSize()[1], MeasureSpec.getSize(heightMeasureSpec));
	            break;
	        case MeasureSpec.EXACTLY:
	        	height = MeasureSpec.getSize(heightMeasureSpec);
	        	measuredHeightHint = height;
	        	if (lastHeightSpec > 0 && Math.abs(lastHeightSpec-height)>5) this.height = -1;
	            break;
	        case MeasureSpec.UNSPECIFIED:
	        	height =  (int) getPreferredSize()[1];
	        	break;
	    }
	    // When both come out zero, as with two exact zero specs, the default measurement is used.
	    if(width==0 && height==0)
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    else
	        setMeasuredDimension(width, height);
	    
	}

	@Override
	public void setColors(int[] colors) {
		this.colors = colors;
		postInvalidate();
	}

	public void setCustomFaderChannel(int channel) {
		customChannel = channel;
		invalidate();
	}

	public void setMaximum(int maximum) {
		// Takes effect only on the next redraw, since nothing is invalidated here.
		this.maximum = maximum;
	}
	
	@Override
	public void setRenderer(ComponentRenderer renderer2) {
		this.renderer = renderer2;
		// Forces onDraw to recompute the geometry and pass it to the new renderer.
		width = height = -1;
	}

	public void setOverlay(boolean show, boolean active) {
		this.showOverlay = show;
		// The marker can only be active while the overlay is shown.
		this.showMarker = show&&active;
		invalidate();
	}

	@Override
	public Object getValue2(int i) {
		return null;
	}

	@Override
	public int getColor(int i) {   
		// Codes 0x80 to 0x87 return the fader values of channels 0 to 7, e.g. 0x83 reads channel
		// 3; 0x89 gives -1 while the marker shows and the current channel otherwise; any other
		// code gives 0.
		if (i >= 0x80 && i < 0x88) {   
			return ObjectTunnel.getFaderValue(i-0x80, false); 
		} else if (i == 0x88) {
			return (int)maximum;
		} else if (i == 0x89) {
			return showMarker ? -1 : currentChannel;
		} else if (i == 0x8A) { 
			return customChannel;
		} else return 0;  
	}
	
}
