/*
 * Paints a rounded, bevelled push button carrying a text label or a bitmap, choosing padding,
 * colours and text size from the control's view id and the skin. setGeometry must run before draw:
 * it builds the padded rectangle, the nested rounded rectangles, the gradients, the corner radius
 * and the bitmap placement, and may call setText. setText sizes the text paint so a reference word
 * fits the width, then hands the text to the parent. draw reads the component's state values each
 * frame and layers the outer, body and face shapes, an optional indicator, the label or image, and
 * a grey overlay when disabled.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;
import de.rennotro.controlsurface.ViewIds;

public class TitledButtonSkin extends LabelPainter {

	private Paint dividerPaint;
	/**
	 * Nested shapes built from paddedRect inward: outer is the padded area, body is inset by
	 * scale2, face by 1+2*scale2 on the left and top and 2*scale2+2 on the right and bottom. The
	 * Inset variants shrink body and face by the border width and replace them while the button is
	 * selected.
	 */
	private RectF outerRect, faceRect, bodyRect, leftArrowRect, rightArrowRect, bodyInsetRect, faceInsetRect;
	private Rect paddedRect;
	
	private LinearGradient shadowGradient, pressedShadowGradient, highlightGradient;
	private LinearGradient faceGradient;
	private float cornerRadius;
	private int shadowColor = 0xFF121112, lastColorIndex = 0;
	/**
	 * Stays -1 until draw first shows an indicator, which then replaces it with mid grey.
	 */
	private int indicatorColor = -1;
	/**
	 * Text colours picked by component value 67. draw only uses indices above 0, so entry 0 is
	 * never read there. In compact skins setGeometry overwrites entries 1 to 3 with skin colours
	 * 23 to 25.
	 */
	private int[] colorTable = new int[] {0, 
										DeviceUtils.adjustColorHsv(skin.getColor(18), -1, -1),
										DeviceUtils.adjustColorHsv(skin.getColor(5), 0.4f, Math.max(1.3f, skin.scale)),
										0xff808080 };

	public TitledButtonSkin(Skinnable p, Skin s) {
		super(p, s);
	}	
	
	/**
	 * In compact portrait skins, these ids and the modifier keys get vertical padding when the
	 * button is near-square or taller.
	 */
	private boolean isActionKey(int e) {
		return (e == ViewIds.csf_marker || e == ViewIds.csf_nudge 
				|| e == ViewIds.csf_cycle || e == ViewIds.csf_drop 
				|| e == ViewIds.csf_replace || e == ViewIds.csf_click
				|| e == ViewIds.csf_solo); 
	}
	
	private boolean isModifierKey(int e) {
		return (e == ViewIds.csf_shift || e == ViewIds.csf_option 
				|| e == ViewIds.csf_alt || e == ViewIds.csf_control
				|| e == ViewIds.csf_read || e == ViewIds.csf_write
				|| e == ViewIds.csf_trim || e == ViewIds.csf_touch
				|| e == ViewIds.csf_latch || e == ViewIds.csf_save
				|| e == ViewIds.csf_group || e == ViewIds.csf_cancel
				|| e == ViewIds.csf_enter || e == ViewIds.csf_undo || false);
	}		
	
	/**
	 * True for every id when not in portrait. In portrait it is false only for the six step
	 * buttons listed, which then get no padding in non-compact skins.
	 */
	private boolean isNotFaderControl(int id) {
		return (!skin.portrait || !(id == ViewIds.csf_fu || id == ViewIds.csf_fd
				|| id == ViewIds.csf_b_down || id == ViewIds.csf_b_up
				|| id == ViewIds.csf_p_down || id == ViewIds.csf_p_up));
	}
	
	/**
	 * The flip button counts as special only when its parent is not the tcs_flip container. If the
	 * parent lookup throws, control falls through to the list below, which includes csf_flip.
	 */
	private boolean isSpecialKey(int id) {
		if (id == ViewIds.csf_flip) {
			try {
				return ((View) ( (View) component).getParent()).getId() != ViewIds.tcs_flip;
			} catch (Exception ex) {}
		}
		
		return (id == ViewIds.ch_arm || id == ViewIds.ch_solo || id == ViewIds.ch_mute
				|| id == ViewIds.ch_select || id == ViewIds.csf_tdaw_shift
				|| id == ViewIds.csf_tdaw_alt || id == ViewIds.csf_smpte_beats
				|| id == ViewIds.csf_name_value || id == ViewIds.csf_flip
				|| id == ViewIds.csf_global);
	}
	
	@Override
	public void setGeometry(int w, int h, float scale) {
		super.setGeometry(w, h, scale);
		bounds = new Rect(0, 0, x, y);
		// In compact skins the loop below overwrites this entry again.
		if (scale <= 1) colorTable[2] = DeviceUtils.adjustColorHsv(skin.getColor(5), 0.31f, 1.4f);
		int id = ((View) component).getId();

		paddedRect = new Rect(bounds);
		dividerPaint = new Paint();
	
		component.getColor(1792);
		component.getColor(2048);
				
		// Example: a 60x50 compact button at scale 1 that is not a tall action or modifier key
		// takes the small branch, and since y is at least 50 it is inset 2 px sideways and 4 px
		// vertically.
		if (skin.compact) {
			if (skin.portrait && (isModifierKey(id) || isActionKey(id)) && y >= x*0.9f) {
				if (y > 65*scale) paddedRect.inset(0, (int) (12*scale));
				else paddedRect.inset(0, (int) (5*scale));
			} else if (x < 80 && y < 55) {
				if (scale <= 1 && y >= 50) paddedRect.inset((int) (2*scale), (int) (4*scale));
				else paddedRect.inset((int) (2*scale), (int) (3*scale));
			} else {
				float insetY = 5;
				// The vertical inset drops to 2.5 units only at scale 2.5 when widthPixels divided
				// by scale is exactly 540.
				if (scale == 2.5f)
					if (skin.metrics.widthPixels/scale == 540) insetY = 2.5f;
				paddedRect.inset((int) (2*scale), (int) (insetY*scale));
			}
			
			for (int i = 0; i < colorTable.length - 1; i++) colorTable[i+1] = skin.getColor(i+23);
		} else {
			if (isNotFaderControl(id)) {
				if (y >= x*0.9f) {	// is high button
					if (isSpecialKey(id)) paddedRect.inset(0, (int) (3.5f*scale));
					else if (isModifierKey(id)) paddedRect.inset(0, (int) (1.5f*scale));
					else paddedRect.inset(0, (int) (5.5f*scale));
				} else paddedRect.inset((int) (1.1f*scale), (int) (1.5f*scale));
			}
		}

		// Text colour order: an explicit component value 1792 wins, then fixed colours for arm,
		// solo and mute ids, then skin colour 6. A nonzero value 2048 then overrides the fill.
		Typeface font =  ObjectTunnel.getTypeface(context, 0);
		extraPaint.setTypeface(font);
		View ref = (TitledButton) component;
		if (component.getColor(1792) != 0) {
			textColor = component.getColor(1792);
			extraPaint.setColor(textColor);
			fillColor = textColor;
		} else if (ref.getId() == ViewIds.ch_arm || ref.getId() == ViewIds.tcs_arm) {
			fillColor = DeviceUtils.scaleColor(skin.getColor(16), 0.9f);
			extraPaint.setColor(fillColor);
			textColor = fillColor;
		} else if (ref.getId() == ViewIds.ch_solo || ref.getId() == ViewIds.tcs_solo) {
			fillColor = DeviceUtils.adjustColorHsv(skin.getColor(17), 0.8f, -1);
			extraPaint.setColor(fillColor);
			textColor = fillColor;
		} else if (ref.getId() == ViewIds.ch_mute || ref.getId() == ViewIds.tcs_mute) {
			extraPaint.setColor(DeviceUtils.adjustColorHsv(skin.getColor(18), 0.80f, -1));
			fillColor = skin.getColor(18);
			textColor = fillColor;
		} else {
			// At skin scale 1 or below with a colour scheme other than 1, the fill keeps skin
			// colour 9's RGB but forces its alpha to 0xbb.
			fillColor = ((skin.scale > 1) || skin.getColorScheme() == 1) ? skin.getColor(9) : (0xbb<<24 | (skin.getColor(9) & 0x00ffffff));
			extraPaint.setColor(skin.getColor(6));
			textColor = skin.getColor(6);
		}
		if (component.getColor(2048) != 0) fillColor = component.getColor(2048);
		
		// Caps the bevel unit at x/30 so narrow buttons keep a visible face; for example x=45 at
		// scale 2 gives min(4, 1.5) = 1.5.
		scale2 = Math.min(2*scale, x/30f);
		int w2 = x - (int) (0);
		int h2 = y - (int) (0);

		outerRect = new RectF(paddedRect);
		// Border width between body or face and their Inset variants: 1, 1.5 or 2 times scale for
		// widths below 35*scale, below 50*scale, or larger.
		float dbgColorWidth = x < 35*scale ? 1 : x < 50*scale ? 1.5f : 2;
		dbgColorWidth *= scale;
		faceRect = new RectF(paddedRect.left+1+2*scale2, paddedRect.top+1+2*scale2, 
				paddedRect.right-(2*scale2+2), paddedRect.bottom-(2*scale2+2));
		faceInsetRect = new RectF(faceRect.left+dbgColorWidth, faceRect.top+dbgColorWidth, 
				faceRect.right-dbgColorWidth, faceRect.bottom-dbgColorWidth);
		bodyRect = new RectF(paddedRect.left+scale2*1.0f, paddedRect.top+scale2*1.0f, 
				paddedRect.right-scale2*1.0f, paddedRect.bottom-scale2*1.0f);
		bodyInsetRect = new RectF(bodyRect.left + dbgColorWidth, bodyRect.top + dbgColorWidth, 
				bodyRect.right - dbgColorWidth, bodyRect.bottom - dbgColorWidth);

		// Indicator squares near the face's top-left corner, with smaller offsets for buttons
		// under 80x60. rightArrowRect is measured from faceInsetRect so it moves with the selected
		// face.
		float arrowLeft = 4, arrowTop = 3.5f, arrowWidth = 6;
		if (x < 80 && y < 60) {arrowLeft = 3; arrowTop = 2.5f; arrowWidth = 5;} 
		leftArrowRect = new RectF(faceRect.left + arrowLeft*scale, faceRect.top + arrowTop*scale,
				faceRect.left + arrowLeft + arrowWidth*scale, faceRect.top + arrowTop + arrowWidth*scale);
		rightArrowRect = new RectF(faceInsetRect.left + arrowLeft*scale, 
				faceInsetRect.top + arrowTop*scale,
				faceInsetRect.left + arrowTop + arrowWidth*scale, 
				faceInsetRect.top + arrowLeft + arrowWidth*scale);

		// Mid colour for the gradients: skin colour 2 when skin scale exceeds 1.5, else colour 1,
		// and dark grey when colour 1 is 0.
		int cMid = (skin.getColor(1) == 0) ? 0xFF444444 : skin.getColor(skin.scale > 1.5 ? 2 : 1);
		int edgeColor = (fillColor == 0xffffffff || padding <= 0) ? DeviceUtils.scaleColor(cMid, 1.15f) : fillColor;
		// Each gradient runs past the button to 1.5 to 1.9 times its size, so the far corner never
		// reaches the end colour; for a square button the edge gradient stops about 62% of the way
		// along there.
		edgeShader = new LinearGradient(0, 0, 1.5f*w2, 1.7f*h2, edgeColor, 
				DeviceUtils.scaleColor(cMid, 0.25f*skin.scale), Shader.TileMode.CLAMP);
		
		faceGradient = new LinearGradient(0, 0, 1.7f*w2, 1.9f*h2, fillColor, 
				DeviceUtils.scaleColor(cMid, 0.35f), Shader.TileMode.CLAMP);		
		highlightGradient = new LinearGradient(0, 0, 1.7f*w2, 1.9f*h2, fillColor & 0x88ffffff, 
				DeviceUtils.scaleColor(cMid, 0.35f), Shader.TileMode.CLAMP);		
		shadowGradient = new LinearGradient(0, 0, 7*scale, h2, 0xff222222,  
				shadowColor, Shader.TileMode.CLAMP);
		pressedShadowGradient = new LinearGradient(0, 0, 7*scale, h2, 0xBB222222,  0xCC060606, Shader.TileMode.CLAMP);
		
		// Wide buttons with a width-to-height ratio over 1.5 use half the radius; a 120x40 button
		// has ratio 3 and radius scale2.
		cornerRadius = 2*scale2;
		if ((float) x/y > 1.5f) cornerRadius = scale2;

		// textColor is reused to hold the image resource id from component value 1; draw compares
		// against it to notice when that resource changes. 0 and -1 mean no image.
		textColor = component.getColor(1);
		if (textColor != -1 && textColor != 0) {
			image = BitmapFactory.decodeResource(context.getResources(), resolveResourceId(textColor));
			if (image != null) layoutImage();
		} 
		
		Object o = component.getValue2(69);
		if (o != null ) setText(o.toString());		

		// A bitmap larger than the button in both dimensions is stretched to the bounds; otherwise
		// it is centred. For example, a 40x30 bitmap on a 100x60 button gets left 30 and top 15.
		if (bitmapRect != null && bitmapWidth > x && bitmapHeight > y)
			bitmapRect = new Rect(0, 0, x, y);
		else if (bitmapRect != null) {
			bitmapRect.left = (x/2)-(bitmapWidth/2);
			bitmapRect.right = bitmapRect.left+bitmapWidth;
			bitmapRect.top = (y/2)-(bitmapHeight/2);
			bitmapRect.bottom = bitmapRect.top+bitmapHeight;
		} else if (bitmapWidth > x && bitmapHeight > y)
			bitmapRect = new Rect(0, 0, x, y);
		else 
			bitmapRect = new Rect((x-bitmapWidth)/2, (y-bitmapHeight)/2,
					(x-bitmapWidth)/2+bitmapWidth, (y-bitmapHeight)/2+bitmapHeight);
	}
		

	@Override
	public void setText(String text) {
		try {
			int controlID = ((View) component).getId();
			int parentID = ((View) ((View) component).getParent()).getId();
			
			// Collapses a doubled left or right triangle to a single one, and only the first kind
			// found.
			if (text.indexOf("\u25c0\u25c0") != -1) text = text.replace("\u25c0\u25c0", "\u25c0");
			else if (text.indexOf("\u25b6\u25b6") != -1) text = text.replace("\u25b6\u25b6", "\u25b6");

			// In UTF-8 a leading byte of 239 starts a character between U+F000 and U+FFFF; such
			// labels are drawn with the bundled icon font.
			if (text.length() > 0 && (text.getBytes()[0]&0x000000FF) == 239) {
				try {
					extraPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf"));
				} catch (Exception ex) {ex.printStackTrace();}
			}
			
			if (text.length() > 2 && !text.equalsIgnoreCase("Mute") && !text.equalsIgnoreCase("ARM")
					&& !(text.equalsIgnoreCase("SOLO") && controlID == ViewIds.ch_solo)) {
				if (text.equalsIgnoreCase("Edit") || controlID == ViewIds.ch_select);				
			}
			
			int ts;
			String wString;
			boolean smallTextParent = false;
			
			// Base size is 16 for the tcs arm, solo and mute buttons and the flip button inside
			// tcs_flip, otherwise 12. An ext_cont parent overrides it to 13 or 14.
			if (controlID == ViewIds.tcs_arm || controlID == ViewIds.tcs_solo  || controlID == ViewIds.tcs_mute 
					|| (controlID == ViewIds.csf_flip && parentID == ViewIds.tcs_flip)) {
				ts = 16; smallTextParent = true; 
			} else ts = 12; 
			
			if (parentID == ViewIds.ext_cont) {
				if (this.scale >= 2.5) ts = 13;
				else ts = 14;
					smallTextParent = true;
			}
			
			// ts is an int, so scaling truncates; 12 grows to 14 rather than 14.4.
			if (x > 132 && scale <= 2 && !smallTextParent) ts *= 1.2f;

			if (x > 275 && x < 350) ts *= 1.4f;
			else if (x >= 350 && x < 450) ts *= 2;
			else if (x >= 450) ts *= 3;
			
			extraPaint.setTextSize(ts*scale);
			// Fits a fixed reference word rather than the label, so buttons of one kind share a
			// size. The loop lowers the size by 1 px per pass until the word takes at most 80% of
			// the width, stopping after 30 passes.
			wString = smallTextParent ? "MUTE" : "REPLACE";
			int textWidth = DeviceUtils.measureText(wString, extraPaint);
			
			int tdx = (int) extraPaint.getTextSize();
			int count = 0;
			while (textWidth > x * 0.8 && count++ < 30) {
				extraPaint.setTextSize(tdx);
				textWidth = DeviceUtils.measureText(wString, extraPaint);
				--tdx;
			}
			if (!skin.compact && smallTextParent) tdx = (int) (tdx - scale);
			
			try {
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				// Large, low-density screens get 2 px more.
				if ((metrics.widthPixels >= 1900 || metrics.heightPixels >= 1900) && metrics.density <= 1)
					tdx += 2; 
			} catch (Exception ex) {ex.printStackTrace();}
			
			extraPaint.setTextSize(tdx);
			if (text.length() > 0) {
				int codePoint = text.codePointAt(0); 
				// Short labels starting beyond Latin-1, or a single character on a button wider
				// than 100*scale, are drawn 1.4 times larger.
				if ((codePoint > 255 && text.length() <= 2) || text.length() == 1 && x > 100*scale) extraPaint.setTextSize(1.4f*tdx);
			}
		} catch (Exception ex) {ex.printStackTrace();}
		// Runs even when sizing threw, so the label is still stored.
		super.setText(text);
	}

	
	@Override
	public void draw(Canvas canvas) {
		int enabled = component.getColor(0); 
		int downValue = component.getColor(65);
		int colorType = component.getColor(68);
		boolean downState = downValue == 1;
		// Component value 68 is a bit set: 0x01 indicator, 0x02 indicator colour mode, 0x04
		// selected, 0x08 toggle, 0x10 pressed look, 0x20 highlight face when selected and not
		// pressed.
		boolean selected = (colorType & 0x04) != 0;
		boolean showIndicator = (colorType & 0x01) != 0;
		boolean toggleSwitch = (colorType & 0x08) != 0;
		boolean arrowUp = (colorType & 0x02) != 0;
		boolean fadeGreen = (colorType & 0x10) != 0;
		boolean rectIfSelected = (colorType & 0x20) != 0;
		// Armed-playing means value 208 equals the ch_arm id, the button is not a toggle, and the
		// label contains "P".
		boolean isArmedPlaying = component.getColor(208) == ViewIds.ch_arm && label != null && !toggleSwitch && label.indexOf("P") != -1;
			
		if (isArmedPlaying) textColor = skin.getColor(component.getColor(66)); 
					
		if (toggleSwitch) {
			int btnCol = component.getColor(66);
			// A low nibble of 0 keeps the fill as text colour, unless the fill's RGB matches skin
			// colour 3, its base colour or one fixed value, in which case skin colour 6 is used.
			if ((btnCol&0x0000000f) == 0) 
				textColor = ((fillColor&0x00ffffff) == (skin.getBaseColor(3)&0x00ffffff) 
						|| (fillColor&0x00ffffff) == (skin.getColor(3)&0x00ffffff) 
						|| (fillColor&0x00ffffff) == 0x00c78f00) ? skin.getColor(6) : fillColor;
			else { 
				textColor = skin.getColor(btnCol);
			}
		} 		
		
		int tdawColorIndex = component.getColor(67);
		if (tdawColorIndex > 0 && tdawColorIndex < colorTable.length) extraPaint.setColor(colorTable[tdawColorIndex]);
		int rRes = component.getColor(1);
		// A changed resource id reloads the image and lays it out again.
		if (rRes != -1 && textColor != 0 && textColor != rRes) {
			textColor = rRes;
			image = BitmapFactory.decodeResource(context.getResources(), resolveResourceId(textColor));
			if (image != null) layoutImage();
		}
		// With no resource, the image is dropped and the label is restored from value 69. setText,
		// and its sizing, is rerun only when the text differs.
		if (textColor == -1 || rRes == -1) {
			textColor = -1;
			image = null;
			Object o = component.getValue2(69);
			if (o != null ) { 
				if (label == null || !label.equalsIgnoreCase(o.toString()))
					setText(o.toString());
			}
		}

		if (tdawColorIndex >= 0 && tdawColorIndex != lastColorIndex) {
			lastColorIndex = tdawColorIndex;
		}
		// Pressed or fadeGreen buttons always draw text in color 6. Otherwise the tdaw table color
		// takes priority over textColor.
		if (!downState && !fadeGreen) {
			if (tdawColorIndex > 0 && tdawColorIndex < colorTable.length) {
				extraPaint.setColor(colorTable[tdawColorIndex]);
			} else if (textColor != 0) extraPaint.setColor(textColor);
		} else extraPaint.setColor(skin.getColor(6));
		
		fillPaint.setShader(backgroundShader);
		// Outer shape first, with a radius one scale unit larger so its corners enclose the body.
		canvas.drawRoundRect(outerRect, cornerRadius+scale, cornerRadius+scale, fillPaint);

		// Example: selected, not pressed, with flag 0x20 set gives the translucent highlight face;
		// otherwise a pressed button takes faceGradient and a resting one edgeShader.
		if (downValue == 0 && rectIfSelected && selected) 
			fillPaint.setShader(highlightGradient); 
		else 
			fillPaint.setShader(downState || fadeGreen ? faceGradient : edgeShader);

		canvas.drawRoundRect(selected ? bodyInsetRect : bodyRect, cornerRadius, cornerRadius, fillPaint);
		fillPaint.setShader(downState || fadeGreen ? pressedShadowGradient : shadowGradient);
		canvas.drawRoundRect(selected ? faceInsetRect : faceRect, cornerRadius, cornerRadius, fillPaint);
		
		if (showIndicator) {
			fillPaint.setShader(null);
			boolean darkGrey = (indicatorColor&0x00ffffff) == (skin.getBaseColor(3)&0x00ffffff); 
			if (indicatorColor == -1) indicatorColor = 0xff777777;
			int alpha = darkGrey ? 0xaa000000 : 0x88000000;
			fillPaint.setColor((arrowUp ? skin.getColor(darkGrey ? 0 : 3) : DeviceUtils.scaleColor(indicatorColor, 0.6f)) | alpha);
			// A selected button places the marker in rightArrowRect, following its inset face.
			if (selected) canvas.drawRoundRect(rightArrowRect, scale, scale, fillPaint);
			else canvas.drawRoundRect(leftArrowRect, scale, scale, fillPaint);
		}
		if (image == null && label != null && label.length() > 0) {

		 	// Centres the text using the parent's spare value; selected buttons shift 1 px right
		 	// and down and shrink the text by 2 px for a pressed-in look.
		 	int tx = x/2-spare/2+(selected ? 1 : 0);
			int sOffset = (int) (scale < 1.5f ? 1 : 2);

			int top = paddedRect.top, bottom = paddedRect.bottom;
			int ty = top + (bottom-top)/2;

			float ts = extraPaint.getTextSize();
			if (selected) extraPaint.setTextSize(ts-2);
			// Baseline example: padded top 10, bottom 50, size 16, scale 1 gives 30 + 8 - 1 = 37.
			ty = (int) (ty + ((float) extraPaint.getTextSize()/2) - sOffset + (selected ? 1 : 0));
			
			canvas.drawText(label, tx, ty, extraPaint);
			// Restores the size so the selected shrink does not accumulate across frames.
			extraPaint.setTextSize(ts);
		} else if (image != null)
			canvas.drawBitmap(image, null, selected ? insetRect : bitmapRect, null);

		if (downState || fadeGreen) {
			strokePaint.setStrokeWidth(1);
			strokePaint.setColor(0xff000000);
		} 
		
		fillPaint.setShader(null);
		
		// Component color 0 is the enabled flag, so a disabled button is greyed out with a
		// translucent fill.
		if (enabled <= 0) {
			dividerPaint.setColor(0x66383838);
			canvas.drawRect(outerRect, dividerPaint);
		}
	}
}
