/*
 * Paints a rounded, glossy push button showing either a text label or a bitmap icon. The
 * constructor classifies the view by its id into buttonKind, which isRecordActive later uses to
 * choose between the active and idle gradients. setGeometry builds the rectangles, gradients,
 * corner radius and icon layout that draw relies on. draw reads state flags from component slot 68
 * and a resource code from slot 1, and reloads the icon or label when they change. It then paints
 * the frame, body, face, an optional LED and the content, plus a black outline for type 1 or
 * disabled buttons.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.cs.DrawableIds;
import de.rennotro.controlsurface.ViewIds;

public class GlossButtonSkin extends LabelPainter {

	private LinearGradient faceGradient, pressedFaceGradient, idleGradient, activeGradient;
	private RectF frameRect, faceRect, faceInsetRect, bodyRect, bodyInsetRect;
	private float cornerRadius;
	private int buttonKind;

	public GlossButtonSkin(Skinnable s, Skin skin) {
		super(s, skin);
		buttonKind = 0;
		try {
			int id = ((View) component).getId();
			// The rec view is kind 2, and bt_rec and ft3 are kind 1. Any other id, or a component
			// that cannot be cast to View, stays kind 0.
			buttonKind = id == ViewIds.rec ? 2 : (id == ViewIds.bt_rec || id == ViewIds.ft3 ? 1 : 0);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Kind 0 is never active and kind 1 always is. Kind 2 is active with no tag, or when its tag
	 * parses to -2 or one of the four record drawable ids; an unparsable tag counts as inactive.
	 */
	private boolean isRecordActive() {
		if(buttonKind <= 0) return false;
		if(buttonKind < 2) return true;
		try {
			Object tag = ((View) component).getTag();
			if(tag == null) return true;
			if(Integer.parseInt(tag.toString()) == -2
					|| Integer.parseInt(tag.toString()) == DrawableIds.record_0
					|| Integer.parseInt(tag.toString()) == DrawableIds.record_1
					|| Integer.parseInt(tag.toString()) == DrawableIds.record_red
					|| Integer.parseInt(tag.toString()) == DrawableIds.record_white
					) return true;			
		} catch(Exception e) {}
		return false;
	}
	
	@Override
	public void setGeometry(int w, int h, float density) {

		super.setGeometry(w, h, density);		

		bounds = new Rect(0, 0, x, y);

		// scale2 follows density but is capped at one thirtieth of the width, e.g. density 3 and x
		// 90 gives min(6, 3) = 3.
		scale2 = Math.min(2 * density, (float) x / 30f);
		int x0 = 0, y0 = 0;

		frameRect = new RectF(bounds);

		faceRect = new RectF(1 + 2 * scale2, 1 + 2 * scale2, x - (2 + 2 * scale2), y - (2 + 2 * scale2));
		new RectF(1 + 3 * scale2, 1 + 3 * scale2, x - (1 + 3 * scale2), y / 2);
		RectF shineRect = new RectF(1 + 2 * scale2, y / 2, x - (1 + 3 * scale2), y - (1 + 3 * scale2));
		
		// Pressed states draw these inset copies, shrunk by 2 * density on each side, so the face
		// appears pushed in.
		faceInsetRect = new RectF(faceRect.left + 2 * density, faceRect.top + 2 * density, faceRect.right - 2 * density, faceRect.bottom - 2 * density);

		bodyRect = new RectF(x0 + 1 * scale2, y0 + 1 * scale2, x - 1 * scale2, y - 1 * scale2);
		bodyInsetRect = new RectF(bodyRect.left + 2 * density, bodyRect.top + 2 * density, bodyRect.right - 2 * density, bodyRect.bottom - 2 * density);

		int baseC = (skin.getColor(1) == 0 ? Color.DKGRAY : skin.getColor(1));

		extraPaint.setColor(0xDDC3C3C3);

		int sc = fillColor;
		// fillColor is the light end unless it is -1 or padding is not positive. In that case the
		// base colour is brightened, and more so as skin.scale rises.
		if((sc == -1 || padding <= 0)) sc = DeviceUtils.scaleColor(baseC, 1.15f + 0.7f * (skin.scale - 1f));
		edgeShader = new LinearGradient(x0, y0, x * 1.5f, y * 1.7f, sc, DeviceUtils.scaleColor(baseC, 0.25f), Shader.TileMode.CLAMP);
		idleGradient = new LinearGradient(x0, y0, x * 1.7f, y * 1.9f, skin.getColor(9), DeviceUtils.scaleColor(baseC, 0.35f), Shader.TileMode.CLAMP);
		activeGradient = new LinearGradient(x0, y0, x * 1.7f, y * 1.9f, DeviceUtils.scaleColor(skin.getColor(16), 1.1f), DeviceUtils.scaleColor(baseC, 0.35f), Shader.TileMode.CLAMP);

		// Forcing the alpha byte to FF makes the border colour opaque whatever alpha strokeColor
		// carries.
		int border = strokeColor | 0xFF000000;
		int h2 = y;

		faceGradient = new LinearGradient(0, 0, 7f * density, h2, border, 0xFF161616, Shader.TileMode.CLAMP);
		pressedFaceGradient = new LinearGradient(0, 0, 7f * density, h2, strokeColor | 0x99000000, 0xCC060606, Shader.TileMode.CLAMP);

		cornerRadius = (2 * scale2);

		extraPaint.setTextSize(y * 0.37f);
		textColor = component.getColor(1);

		// A slot 1 value other than -1 names an image resource; when it decodes, the icon is laid
		// out in place of text.
		if(textColor != -1) {
			image = BitmapFactory.decodeResource(context.getResources(), resolveResourceId(textColor));
			if(image != null) layoutImage();
		}
		Object o = component.getValue2(69);
		if(o != null) setText(o.toString());

		new Rect(0, 0, x0 + x, y0 + y);

		// A bitmap larger than the view on both axes fills the full bounds. Otherwise it keeps its
		// size and is centred, reusing an existing bitmapRect if there is one.
		if(bitmapWidth > x && bitmapHeight > y) bitmapRect = new Rect(0, 0, x, y);
		else if(bitmapRect != null) {		
			bitmapRect.left = (x / 2) - bitmapWidth / 2;
			bitmapRect.right = bitmapRect.left + bitmapWidth;
			bitmapRect.top = ((y) / 2) - bitmapHeight / 2;
			bitmapRect.bottom = bitmapRect.top + bitmapHeight;
		} else {
			bitmapRect = new Rect((x - bitmapWidth) / 2, (y - bitmapHeight) / 2, (x - bitmapWidth) / 2 + bitmapWidth, (y - bitmapHeight) / 2 + bitmapHeight);
		}
	}

	@Override
	public void draw(Canvas c) {
		int opt = component.getColor(0);
		int type = component.getColor(65);
		int st = component.getColor(68);
		// Slot 68 is a bit set: bit 1 shows an LED, bit 2 colours it from the skin, bit 4 means
		// pressed and bit 16 disabled.
		boolean ledRequested = (st & 1) != 0;
		boolean colorLed = (st & 2) != 0;
		boolean pressed = (st & 4) != 0;
		boolean disabled = (st & 16) != 0;
		
		int nC = component.getColor(1);
		// The icon is decoded only when the code changes. A decoded image clears the text label.
		if(nC != -1 && textColor != nC) {
			textColor = nC;
			image = BitmapFactory.decodeResource(context.getResources(), resolveResourceId(textColor));
			if(image != null) {
				label = null;
				layoutImage();
			}
		}

		// With no image code the icon is dropped. The slot 69 text is reapplied when it differs
		// from the label, ignoring case, or when the code is -1.
		if(textColor == -1 || nC == -1) {
			image = null;
			textColor = -1;
			Object o = component.getValue2(69);
			if(o != null && (label == null || !label.equalsIgnoreCase(o.toString()) || nC == -1))
				setText(o.toString());
		}

		fillPaint.setShader(backgroundShader);
		c.drawRoundRect(frameRect, x / 12.5f, x / 12.5f, fillPaint);

		//draw face
		fillPaint.setShader(type == 1 || disabled ? (isRecordActive() ? activeGradient : idleGradient) : edgeShader);
		// Type 1 and disabled buttons use the record gradients for the body and the darker
		// translucent face; pressing swaps in the inset rectangles.
		c.drawRoundRect(pressed ? bodyInsetRect : bodyRect, cornerRadius, cornerRadius, fillPaint);
		fillPaint.setShader(type == 1 || disabled ? pressedFaceGradient : faceGradient);
		c.drawRoundRect(pressed ? faceInsetRect : faceRect, cornerRadius, cornerRadius, fillPaint);

		//draw LED
		if(ledRequested) {
			fillPaint.setShader(null);
			// With the colour flag, the LED takes skin colour 0 when fillStart matches base colour
			// 3 in RGB, and colour 3 otherwise. Without the flag it is fillStart scaled to 0.6;
			// either way it is opaque.
			boolean colorPressed = (fillStart & 0xFFFFFF) == (0xFFFFFF & skin.getBaseColor(3));
			fillPaint.setColor(0xFF000000 | (colorLed ? skin.getColor(colorPressed ? 0 : 3) : DeviceUtils.scaleColor(fillStart, 0.6f)));
			// The pressed LED is a 3 * scale square, one unit smaller than the 4 * scale square
			// drawn when released.
			if(pressed) c.drawRect(faceInsetRect.left + 8 * scale, faceInsetRect.top + 3 * scale, faceInsetRect.left + 11 * scale, faceInsetRect.top + 6 * scale, fillPaint);
			else c.drawRect(faceRect.left + 8 * scale, faceRect.top + 3 * scale, faceRect.left + 12 * scale, faceRect.top + 7 * scale, fillPaint);
		}

		if(image == null && label != null && label.length() > 0) { 
			// Text size depends on the label's first encoded byte. A byte below 220, or one of the
			// listed arrow characters, gives 0.33 of the height. A byte of 239 gives 0.4, or 0.29
			// for the one two-glyph string checked; any other first byte gives 0.5.
			if((label.getBytes()[0] & 0xFF) < 220 || (label.getBytes()[0] & 0xFF) == 239 || label.startsWith("◀") || label.startsWith("◄") || label.startsWith("▶") || label.startsWith("▲")) {
				if((label.getBytes()[0] & 0xFF) == 239) {
					if(!label.equals("\uf04b \uf04c")) extraPaint.setTextSize(y * 0.4f);
					else extraPaint.setTextSize(y * 0.29f);
				}
				else extraPaint.setTextSize(y * 0.33f);
			}
			else extraPaint.setTextSize(y * 0.5f);
			// The text is offset horizontally by half of spare and placed vertically around 47% of
			// the height; it shifts one pixel right and down while pressed.
			c.drawText(label, x / 2 - spare / 2 + (pressed ? 1 : 0), (0.47f * y + extraPaint.getTextSize() / 2f) - 2 +(pressed ? 1 : 0), extraPaint);			
		} else if(image != null) c.drawBitmap(image, null, (pressed ? insetRect : bitmapRect), null);

		// A one-pixel black outline around the body marks type 1 and disabled buttons.
		if(type == 1 || disabled) {
			strokePaint.setStrokeWidth(1f);
			strokePaint.setColor(0xFF000000);
			c.drawRoundRect(bodyRect, cornerRadius, cornerRadius, strokePaint);
		}
	}
}
