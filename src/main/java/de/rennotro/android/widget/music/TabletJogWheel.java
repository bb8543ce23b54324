/*
 * A jog wheel for larger screens, built on JogShuttle. Its initialize method picks the wheel size,
 * scale and insets from the screen size and density. It then derives the radius, the measured
 * size, the notch size and the line widths from those values. It also pre-renders an inner and an
 * outer circle bitmap with createCircle and installs a touch listener that consumes every touch.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.rennotro.android.widget.SizeMeasurer;

public class TabletJogWheel extends JogShuttle {

	protected int wheelSize, largeInset, smallInset, notchSize, innerColor, outerColor,
			thinLineWidth, mediumLineWidth, thickLineWidth;
	protected float scale;
	protected Paint wheelPaint, detailPaint;
	protected Bitmap innerCircle, outerCircle;

	public TabletJogWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	}
	
	public TabletJogWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	/**
	 * Initialize my fields from the view's xml attributes.
	 */
	@Override
	public void initialize(AttributeSet attrs) {
		// The guard keeps a repeated call from rebuilding the paints, the bitmaps and the
		// listener.
		if(initialized) return;
		super.initialize(attrs);
		// Defaults for smaller screens. Set here, since this runs from the Encoder constructor
		// before field initializers of this class would.
		wheelSize = 100;
		scale = 1f;
		largeInset = 6;
		smallInset = 3;
		innerColor = 0xFF5A5A5A;
		outerColor = strokeColor;
		wheelPaint = new Paint();
		detailPaint = new Paint();
		
		// Only a screen wider or taller than 1000 px gets the 120 size. With density above 1 the
		// scale is 1.2, so radius = (int)(120*1.2)/2 = 144/2 = 72. On small screens it is
		// (int)(100*1)/2 = 50.
		if(screenWidth > 1000 || screenHeight > 1000) {
			if(density > 1f) {
				wheelSize = 120;
				scale = 1.2f;
				largeInset = 8;
				smallInset = 4;
			}
			else {
				wheelSize = 120;
				scale = 1.6f;
				largeInset=10;
				smallInset = 5;
			}
		}
		radius = (int) (wheelSize*scale)/2;
		tag = new SizeMeasurer((int)(wheelSize*scale), (int)(wheelSize*scale));
		wheelPaint.setARGB(255, 90, 90, 90);
	 	wheelPaint.setAntiAlias(true);
	 	detailPaint.setAntiAlias(true);
		// The division is integer division, done before scaling. For example, 120/12 = 10, and
		// 10*1.2 = 12. A small high-density screen gives 100/12 = 8.
		notchSize = (int) (wheelSize/(density > 1f ? 12 : 10)*scale);	
		
		// Touches are only printed and always consumed
		this.setOnTouchListener(new OnTouchListener() {
		     public boolean onTouch(View v, MotionEvent event) {
		          System.out.println(event);
		          int action = event.getAction();
		          return true;
		     }
		});
		
		// These radii sit one unscaled pixel inside and outside half the wheel size. At the
		// default size they give bitmaps of 98 and 102 px.
		innerCircle = createCircle((int)((wheelSize/2 - 1)*scale), innerColor);
		outerCircle = createCircle((int)((wheelSize/2 + 1)*scale), outerColor);
		
	 	mediumLineWidth = (int)(3*scale);
		thinLineWidth = (int)(2*scale);
		thickLineWidth = (int)(4*scale);
	 	// The insets are converted by density last. The line widths above scale only with scale
	 	// and ignore density.
	 	largeInset = (int)(largeInset*density);
		smallInset = (int)(smallInset*density);
	}

	/** a filled circle bitmap of radius r */
	protected Bitmap createCircle(int r, int color) {
		// The bitmap is 2r square and the circle is centred at (r, r), so the circle touches every
		// edge.
		Bitmap b = Bitmap.createBitmap(2*r, 2*r, Bitmap.Config.ARGB_8888);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		new Canvas(b).drawCircle(r, r, r, p);
		return b;
	}
}
