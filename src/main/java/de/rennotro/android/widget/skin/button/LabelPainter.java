/*
 * Holds a label's text and the layout of an image. The constructor loads a bundled font, falling
 * back to bold monospace on any exception. setText turns marker tokens into arrows, switches to a
 * symbol typeface when needed, and cuts the text until its measured width fits within x.
 * layoutImage shrinks and centres image and derives a smaller inset rectangle, so image must be
 * set before it is called.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;

public class LabelPainter extends SkinRenderer {
	
	protected int bitmapWidth, bitmapHeight, padding, margin, fillStart = -1, 
					fillColor = 0x99c78f00, strokeColor = 0x222222;

	protected int textColor = 0xFFFFFFFF;
	protected boolean symbolFont;
	protected Bitmap image;
	protected Rect bitmapRect, insetRect;

	
	public LabelPainter(Skinnable c, Skin ii) {
		super(c, ii);
		
		Typeface tfd = null;
		try {
			tfd = Typeface.createFromAsset(((View)c).getContext().getAssets(), "fonts/Lato-Black.ttf");
		} catch (Exception e) {
			tfd = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		}
		extraPaint.setTypeface(tfd);
	}
	
	public void setText(String s) {
		// Null or empty input clears the label instead of measuring it.
		if(s == null || s.length() == 0) {
			label = null;
			return;
		}
		// Runs the arrow replacement when any of the four markers appears anywhere in the text.
		if(s.indexOf("L_") != -1 || s.indexOf("_R") != -1 || s.indexOf("_U") != -1 || s.indexOf("D_") != -1) s = DeviceUtils.replaceArrowTokens(s);
		
		try {
			// Uses the first byte of the string in the platform default encoding; a match switches
			// to typeface 3, and the flag lets the next plain text restore typeface 0.
			if(s.length() > 0 && (s.getBytes()[0] & 0xff) == 0xef) {
				extraPaint.setTypeface(ObjectTunnel.getTypeface(context, 3));
				symbolFont = true;
			} else if(symbolFont) extraPaint.setTypeface(ObjectTunnel.getTypeface(context, 0));
		} catch(Exception e) {e.printStackTrace();}
		
		label = s;
		try {
			float[] widths = new float[label.length()];
			spare = 0;
			extraPaint.getTextWidths(label, widths);
			for(int i=0; i<label.length(); i++) spare += widths[i];

			// shorten the text until it fits into the available width
			if(x > 0 && spare > x) {
				for(int i=label.length()-1; i>0; i--) {
					if((spare -= widths[i]) < x) {
						setText(s.substring(0, i));
						break;
					}
				}
			}
		} catch (Exception e) {}
	}

	protected void layoutImage() {
		try {
			bitmapWidth = image.getWidth();
			bitmapHeight = image.getHeight();
		} catch (Exception e1) {e1.printStackTrace(); return;}
		
		try {
			// Scales to 70% when the image exceeds three quarters of y or leaves under 8 pixels;
			// e.g. with y 40 a height of 32 exceeds 30 and becomes 22, since the compound
			// assignment truncates.
			if(bitmapHeight > y*0.75 || y-bitmapHeight < 8) {				
				bitmapWidth *= 0.7;
				bitmapHeight *= 0.7;
			}
		} catch (Exception e1) {e1.printStackTrace(); return;}

		try {
			 bitmapRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
			 // Centres with integer halves, so odd sizes sit one pixel toward the top-left.
			 bitmapRect.left = (int)(x/2-bitmapWidth/2);
			 bitmapRect.right = bitmapRect.left + bitmapWidth;
			 bitmapRect.top = (int)(y/2-bitmapHeight/2);
			 bitmapRect.bottom = bitmapRect.top + bitmapHeight;
			 insetRect = new Rect(bitmapRect);
			 insetRect.inset((int)(3*scale), (int)(3*scale));
		} catch (Exception e) {e.printStackTrace();}
	}
}
