/*
 * TextView that reads layout attributes into border, style, grid position and text-fit fields,
 * then reports them as packed integers through getColor under numeric property keys. When a
 * ComponentRenderer is attached, each draw lets it paint first and redoes its geometry and the
 * monospace fit sizing when the width changes. Selection raises a one-shot changed flag that
 * getColor(100) consumes. setDisplayText lets any thread update the text.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

public class TextDisplay extends TextView implements Skinnable {
	
	private boolean selected = false;
	/**
	 * Set by setSelected when the value flips, and cleared once getColor(100) reports it.
	 */
	private boolean selectionChanged = false;
	
	private int borderWidth = 1;
	private int borderColor = 0xff343434;
	
	//Global values used by custom view, set by layout only
	private int row;
	private int col;
	/**
	 * Raw border attribute; bits 16 to 23, when nonzero, also become borderWidth.
	 */
	private int borderEncoded;
	private int style;
	private int fitLength;
	
	/**
	 * Matches attribute names case-insensitively. A value that fails to parse is ignored and
	 * leaves the field unchanged, and null attrs leave every default.
	 */
	public void parseAttributes(AttributeSet attrs) {
    	Display disp = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	int dw = disp.getWidth(); 
    	int dh = disp.getHeight();
    	float dd = getContext().getResources().getDisplayMetrics().density;
    	
    	Paint pa = new Paint();
    	
    				
        if (attrs != null) {
            for (int i=0; i<attrs.getAttributeCount(); i++) {
            	if (attrs.getAttributeName(i).equalsIgnoreCase("textSize")) {
            		try {
            			DeviceUtils.parseIntFlexible(attrs.getAttributeValue(i));
            		} catch (Exception e) {};
            	} else if (attrs.getAttributeName(i).equalsIgnoreCase("style")) {
            		try {
            			this.style = Integer.parseInt(attrs.getAttributeValue(i));
					} catch (Exception e) {};
            	} else if (attrs.getAttributeName(i).equalsIgnoreCase("border")) {
                    try {
                    	borderEncoded = DeviceUtils.parseIntFlexible(attrs.getAttributeValue(i));
                    	// E.g. border 0x030000 gives borderWidth 3, while 0x000010 keeps the width
                    	// at 1.
                    	if (((borderEncoded >> 16) & 0xff) > 0) this.borderWidth = ((borderEncoded >> 16) & 0xff);
					} catch (Exception e) {};             
            	} else if (attrs.getAttributeName(i).equalsIgnoreCase("borderColor")) {
                    try {
                    	borderColor = (int) DeviceUtils.parseLongFlexible(attrs.getAttributeValue(i));
                    	DeviceUtils.scaleColor(borderColor, .75f);
					} catch (Exception e) {};
            	} else if (attrs.getAttributeName(i).equalsIgnoreCase("light")) {
            		try {
            			String[] values = attrs.getAttributeValue(i).split(",");
            			if (values.length != 1) {
            				int dummy = Integer.parseInt(values[0].trim());
            				dummy = Integer.parseInt(values[1].trim());
            				dummy = Integer.parseInt(values[2].trim());
            				dummy = Integer.parseInt(values[3].trim());
            			}
            		} catch (Exception e) {};
            	} else if (attrs.getAttributeName(i).equalsIgnoreCase("row_col")) {
            		try {
        				int rc = DeviceUtils.parseIntFlexible(attrs.getAttributeValue(i));
            			// Row is the bits above the low byte and column is the low byte: 0x0205
            			// gives row 2, col 5.
            			row = rc >> 8; col = rc & 0xff;
        			} catch (Exception e) {};
                } else if (attrs.getAttributeName(i).equalsIgnoreCase("fit")) {
                	// A fit of 0, also the default passed for an absent value, disables text
                	// fitting in onDraw.
                	fitLength = attrs.getAttributeIntValue(i, 0);
            	}
            }
        }
    }
    
	@Override
	public Object getValue2(int key) {
    	// Key 39 yields the current text; every other key yields null.
    	return key == 39 ? getText() : null;
    }
	
	@Override
	public void setColors(int[] colors) {}
	
	int lastWidth = -1;
	int lastHeight = -1;
	@Override
    protected void onDraw(Canvas canvas) {
    	if (renderer != null) {
    		// Geometry is redone on the first draw, after setRenderer (both signalled by -1), or
    		// when the width changes; a height change alone does not trigger it.
    		if (lastHeight < 0 || lastWidth < 0 || getWidth() != lastWidth) {
    			renderer.setGeometry(getWidth(), getHeight(), getContext().getResources().getDisplayMetrics().density);
    			lastWidth = getWidth();
    			lastHeight = getHeight();
    			if (fitLength > 0) {
    				setTypeface(Typeface.MONOSPACE);
    				Rect bounds = new Rect();
			        Paint pa = getPaint();
			        // Measures fitLength M glyphs and lowers the shared paint's text size one unit
			        // at a time until they fit the width. fitLength must not exceed the sample
			        // string's length.
			        pa.getTextBounds("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM", 0, fitLength, bounds);
        			while (bounds.width() > lastWidth) {
        				getPaint().setTextSize(pa.getTextSize() - 1);
        				pa.getTextBounds("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM", 0, fitLength, bounds);
    				}
		        }
    		}
    		// The renderer paints first, so the TextView text draws on top of it.
    		renderer.draw(canvas);
    	}
    	super.onDraw(canvas);
    }
	
	public ComponentRenderer renderer;
	@Override
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
		// Resets the cached size so the new renderer gets its geometry on the next draw.
		lastWidth = lastHeight = -1;
	}
	
	@Override
	public void setSelected(boolean value) {
		selectionChanged = selected != value;
		selected = value;
		invalidate();
	}
	
	@Override
	public int getColor(int property) {
		if (property == 97) {
			// Property 97 packs borderWidth above the raw border value: width 3 with border
			// 0x030000 gives 0x030300.
			return (borderWidth << 8) | borderEncoded;
		} else if (property == 99) {
			return (row << 8) | col;
		} else if (property == 100){
			// Adds 16 when selected and 32 once after a change: style 1 that was just selected
			// reads 49, then 17 on the next call.
			int style = (this.style | (selected ? 16 : 0) | (selectionChanged ? 32 : 0));
			selectionChanged = false;
			return style;
		} else if (property == 0){
			return isEnabled() ? 1 : 0;
		}
		return -1;
    }
	
	public TextDisplay(Context context) {
		super(context);
	}
	
	public TextDisplay(Context context, AttributeSet attrs) {
    	super(context, attrs);
       	parseAttributes(attrs);
	}
	
	public TextDisplay(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	parseAttributes(attrs); 
	}
	
	/**
	 * Set text (from any non-UI thread)
	 * @param text to set
	 */
	public void setDisplayText(final String text) {
    	// On the main thread the text is set directly; otherwise it is posted to the view's queue,
    	// where errors are swallowed.
    	if (DeviceUtils.isMainThread()) {
		    setText(text);
    	} else {
			this.post(new Runnable() {
				@Override
				public void run() {
					try {	setText(text);	}
					catch (Exception e) { /* SWALLOW */ }
				}
			});
		}
    }
}
