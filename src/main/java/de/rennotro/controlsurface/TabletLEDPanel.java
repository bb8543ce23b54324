/*
 * Custom view drawing two LED rectangles one above the other with a gap between them: the top uses
 * colors[0] when states[0] is positive, the bottom uses colors[1], or colors[0] in global mode,
 * when states[1] is positive, and colors[2] is the off colour for both. onMeasure sizes the LEDs
 * from the screen density and sets the view to one LED wide and three LEDs high.
 */
package de.rennotro.controlsurface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class TabletLEDPanel extends View{

	// | colors(3xARGB) | states(3x int) | paint | float density | float led(height|width)
	private int[] colors = {0xffb4121c, 0xddc78f00, 0xff393939}; 
	private int[] states = new int[3];
	private Paint paint;
	private float density;
	private float ledHeight, ledWidth;
	private boolean global;

	public TabletLEDPanel(Context context) {
		super(context);
		new Rect(0, 0, 5, 20);
		paint = new Paint();
		density = context.getResources().getDisplayMetrics().density;
	}
	
	public TabletLEDPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		new Rect(0, 0, 5, 20);
		paint = new Paint();
		density = context.getResources().getDisplayMetrics().density;
	}
    
	public TabletLEDPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new Rect(0, 0, 5, 20);
        paint = new Paint();
		density = context.getResources().getDisplayMetrics().density;
    }
	
	/**
	 * Index 2, the off colour, cannot be changed and out-of-range indices are swallowed by the
	 * catch; no redraw is requested, so the change shows on the next draw.
	 */
	public void setColor(int col, int state) { 
		if (col == 2) return;
		try {
			colors[col] = state;
		} catch (Exception e) {}
	}
	
	/**
	 * Only indices 0 and 1 are accepted; each change redraws.
	 */
	public void setState(int col, int state) {
		if (col < 0 || col > 1) return;
		
		states[col] = state;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.save();
    	
		paint.setColor(states[0] > 0 ? colors[0] : colors[2]);
		canvas.drawRect(0, 0, ledWidth, ledHeight, paint);
		
		if (!global)
			paint.setColor(states[1] > 0 ? colors[1] : colors[2]);
		else
			paint.setColor(states[1] > 0 ? colors[0] : colors[2]);
		
		// The bottom LED spans 2 to 3 LED heights, leaving a one-LED gap and matching the 3 times
		// ledHeight set in onMeasure.
		canvas.drawRect(0, ledHeight*2, ledWidth, ledHeight*3, paint);
		
		canvas.restore();
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// Sizes are in pixels: density 2 gives 10 by 12 px LEDs and a 10 by 36 px view; at density
		// 1 or below the display width decides between 5 by 6 and 7 by 8 units.
		if (density > 1f) {
			ledWidth = 5f * density;
			ledHeight = 6f * density;
		} else {
			Display display = ((android.view.WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display.getWidth() < 1000) {
				ledWidth = 5f * density;
				ledHeight = 6f * density;
			} else {
				ledWidth = 7f * density;
				ledHeight = 8f * density;
			}
		}
			
		// At density 2 or more the default top colour is swapped for another fixed value, unless
		// setColor has already changed it.
		if (density >= 2f && colors[0] == 0xffb4121c)
			colors[0] = 0xff94060a;
		
		setMeasuredDimension((int)ledWidth, (int)(ledHeight*3));
	}
	
	public void setGlobal(boolean flag) {
		global = flag;
		invalidate();
	}
    
    
}
