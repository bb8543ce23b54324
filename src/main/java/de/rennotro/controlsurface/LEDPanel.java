/*
 * A view that draws two stacked LED bars, each lit or dark according to setState, in colors from
 * onOffColors. setGlobal makes the second bar light in the first bar's on color.
 */
package de.rennotro.controlsurface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class LEDPanel extends View {
	
	private int[] states = new int[] {0, 0, 0};
	/**
	 * Index 0 is the first bar's on color, 1 the second bar's, and 2 the shared off color.
	 */
	private int[] onOffColors = new int[] {0xFF94121C, 0xFFC78F00, 0xFF2B2B2B};
	private boolean global;
	
	private float ledWidth, ledHeight;
	private int spacing;

	private Rect bounds = new Rect(0, 0, 5, 20);
	private Paint paint = new Paint();
	
	/**
	 * An out-of-range id is ignored through the caught exception.
	 */
	public void setColor(int id, int color) {
		try {
			onOffColors[id] = color;
		} catch (Exception ignore) {};
	}

	
	/**
	 * Only bases 0 and 1 are accepted, and any other base returns with no change. Any positive
	 * onOff lights the bar.
	 */
	public void setState(int base, int onOff) {
		if (base < 0 || base > 1) return;
		states[base] = onOff;
		invalidate();
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Bars are 8 dp high, and the second starts 4 px below the first, so at density 2 they
        // span 0–16 and 20–36 px.
        spacing = 0;
        paint.setColor(states[0] > 0 ? onOffColors[0] : onOffColors[2]);
        canvas.drawRect(0, spacing, ledWidth, spacing + ledHeight, paint);
        spacing += ledHeight + 4;
        if (!global) paint.setColor(states[1] > 0 ? onOffColors[1] : onOffColors[2]);
        else paint.setColor(states[1] > 0 ? onOffColors[0] : onOffColors[2]);
        canvas.drawRect(0, spacing, ledWidth, spacing + ledHeight, paint);
        canvas.restore();
    }

    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int height = MeasureSpec.getSize(heightMeasureSpec);
        
        final float scale = getResources().getDisplayMetrics().density;
        ledWidth  = 6.0f*scale;
        ledHeight = 8.0f*scale;
        spacing = (int) (2.0f*scale);

        // The size ignores the measure specs: always 6 dp wide and 20 dp high, which is 12 by 40
        // px at density 2.
        setMeasuredDimension(
                (int) ledWidth,
                (int) (20.0f*scale));
    }
    
    public void setGlobal(boolean global) {
    	this.global = global;
    	invalidate();
    }

	public LEDPanel(Context context) {
		super(context);
	}
	
	public LEDPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	  public LEDPanel(Context context, AttributeSet attrs, int defStyle) {
		  super(context, attrs, defStyle);
	  }
}
