/*
 * Base for the classic-skin renderers. The constructor stores the view's Context and the default
 * display's width and height, and creates the fill, stroke and text Paints that subclasses
 * configure and reuse on every draw. The component must be an Android View, because the
 * constructor casts it to get the context.
 */
package de.rennotro.android.widget.skin.classic;

import android.content.Context;
import android.graphics.Paint;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

public class SkinRenderer extends ComponentRenderer {

	protected int centerX, centerY, size, radius;
	protected Context context;
	protected Paint fillPaint, strokePaint, textPaint;
	protected float[] textWidths;
    protected int screenWidth, screenHeight;

	public SkinRenderer(Skinnable component, Skin skin) {
		super(component, skin);
		this.component.getColor(16);
		this.context = ((View)component).getContext();
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The display size is read only once here, so later changes do not reach screenWidth or
        // screenHeight.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
		fillPaint = new Paint();
		strokePaint = new Paint();
		textPaint = new Paint(); 
	}
}
