/*
 * Styles a TextDisplay by setting properties on the view itself rather than painting it.
 * setGeometry reads a text mode from the low four bits of component color 100 and sets the shadow,
 * background, text color and, in mode 3, the text size. draw recolors text only in mode 0, using
 * the higher bits of the same value. draw relies on the display field that setGeometry assigns, so
 * setGeometry must run first.
 */
package de.rennotro.android.widget.skin.cs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;

import de.rennotro.android.widget.TextDisplay;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.android.widget.skin.classic.SkinRenderer;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ViewIds;

public class TextDisplaySkin extends SkinRenderer {
	
	/**
	 * Null until setGeometry has run.
	 */
	private TextDisplay display;
	private int textMode;

	public TextDisplaySkin(Skinnable component, Skin skin) {
		super(component, skin);
	}
	
	@Override
	public void setGeometry(int w, int h, float margin) {
		super.setGeometry(w, h, margin);
		
		try {
			display = (TextDisplay) component;
			TextPaint paint = display.getPaint();
			// A zero radius removes any shadow layer set before.
			paint.setShadowLayer(0,0,0,0);
			String resName = display.getContext().getResources().getResourceName(display.getId());
			// the low nibble of component color 100 selects the text mode
			textMode = (component.getColor(100) & 0xf);

			switch(textMode) {
				case 0:
					// Value and parameter displays get a translucent black background. Names with
					// ch_text, with cname or val but without "Display", and kb_td_dummy get a
					// transparent one. All others get skin color 5. For example, "…/cname" becomes
					// transparent while "…/cnameDisplay" gets color 5.
					if (resName.indexOf("kb_value_display") != -1 || resName.indexOf("kb_parameter_display") != -1)
						display.setBackgroundColor(0x44000000);
					else if (! ((resName.indexOf("ch_text") != -1 || resName.indexOf("kb_parameter_display") != -1) ||
							   (resName.indexOf("cname") != -1 && resName.indexOf("Display") < 0) ||
							   (resName.indexOf("val") != -1 && resName.indexOf("Display") < 0) || resName.indexOf("kb_td_dummy") != -1))
						display.setBackgroundColor(skin.getColor(5));
					else
						display.setBackgroundColor(0);
					display.setTextColor(skin.getColor(6));
					break;
				case 1:
					display.setTextColor(skin.getColor(6));
					// The view with id csf_tc stays transparent, and every other view gets a black
					// background.
					display.setBackgroundColor(display.getId()==ViewIds.csf_tc ? 0 : Color.BLACK);
					break;
				case 2:
					display.setTextColor(skin.getColor(20));
					display.setBackgroundColor(display.getId()==ViewIds.csf_tc ? 0 : Color.BLACK);
					break;
				case 3:
					display.setBackgroundColor(0);
					display.setTextColor(skin.getColor(6));
					// uf first cancels the user's font scale, then scales by screen width in dp
					// against 1280 in landscape or 800 in portrait. For example, 1920 px at
					// density 2 in landscape is 960 dp, which gives uf = 0.75 and a size of 27.
					// With fontScale 1.15 it becomes about 0.652 and a size of about 23.5.
					float uf = 1;
					try {
						float us = context.getResources().getConfiguration().fontScale;
						if (us != 1) {
							uf /= us;
							DeviceUtils.logIfVerbose(2, "User fontScale != 1, correct by " + uf);
						}
					} catch(Exception e) {}
					boolean layoutIsPort = context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels;
					if (!layoutIsPort && (context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density) != 1280)
						uf *= (context.getResources().getDisplayMetrics().widthPixels /1280f) / context.getResources().getDisplayMetrics().density;
					else if (layoutIsPort && (context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density) != 800)
						uf *= (context.getResources().getDisplayMetrics().widthPixels /800f) / context.getResources().getDisplayMetrics().density;
					// The one-argument setTextSize takes sp units.
					display.setTextSize(36f*uf);
					break;
				// Covers modes 4 to 15, which the four-bit mask allows.
				default:
					display.setBackgroundColor(0);
					display.setTextColor(skin.getColor(6));
					break;
			}
		} catch (Exception e) { e.printStackTrace(); };
	}
	
	@Override
	public void draw(Canvas canvas) {		
		// Any mode above 0 keeps the colors chosen in setGeometry.
		if (textMode > 0) return;
		// upper bits of component color 100: bit 1 enables recoloring, bit 0 picks color 3 over color 6
		int flags = component.getColor(100) >> 4;
		boolean stretch = (flags & 1) != 0;
		boolean shadow = (flags & 2) != 0;
		// For example, 0x30 in color 100 gives flags 3 and text color 3. A value of 0x20 gives
		// color 6, and 0x10 leaves the color unchanged.
		if (shadow == false) return;

		if (stretch) 
			display.setTextColor(skin.getColor(3));
		else
			display.setTextColor(skin.getColor(6));
			
	}
}
