/*
 * Draws a transport-style button. setGeometry turns the view size, the scale and integer settings
 * read from component into rectangles, an edge gradient, symbol paths and colors, and draw paints
 * them on each frame. The value at key 66 selects one of fourteen symbol layouts, 0 to 13, and
 * most of them build a normal path and a pressed path. draw reads key 65 to choose the fill for
 * the toggle state, bit 4 of key 68 to choose the pressed geometry, and key 0 to decide whether a
 * dimming layer goes on top. setGeometry must run before draw, because draw uses the rects and
 * paths it builds.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

public class TransportButtonSkin extends LabelPainter {

	/**
	 * offColor starts at -1, which marks it as not yet chosen. Colors are ARGB ints, so opaque
	 * values are negative.
	 */
	private int customOnColor = -1, cornerRadius = 6, cx, cy, iconWidth, size, iconId, textX, textY, textSize, offColor = -1, highlightTint, skinColor, edgeColor, textWidth, activeColor;
	private RectF innerRect, pressedRect, outerRect;
	/**
	 * arrow and arrowOutline are only built for type 5, and playShape and playShapeDown only for
	 * type 12. draw reads them only in those branches.
	 */
	private Path shape, shapeDown, arrow, arrowOutline, playShapeDown, playShape;
	private String label;
	/**
	 * A scratch buffer for getTextWidths, allocated once with room for 12 characters. The labels
	 * measured here have at most four.
	 */
	private float[] charWidths;

	public TransportButtonSkin(Skinnable view, Skin skin) {
		super(view, skin);
	}

	@Override
	public void setGeometry(int w, int h, float scale) {
		super.setGeometry(w, h, scale);
		bounds = new Rect(0, 0, x, y);

		// The symbol layout id. It also picks the default colors below, and draw reads the same
		// key again to choose its drawing branch.
		int type = component.getColor(66);

		cornerRadius = (int) (y / 13f);
		// scale2 is 2 at scale 2 or more and 1 otherwise. It sizes the innerRect inset and the
		// edge gradient, and type 5 may lower it further to 0.6.
		scale2 = scale >= 2 ? 2f : 1f;

		innerRect = new RectF(2f * scale2, 2f * scale2, x - 2f * scale2, y - 2f * scale2);
		// cx adds half of innerRect.right to innerRect.left. With x = 100 and scale2 = 1 that is 2
		// + 98 / 2 = 51, and cy is worked out the same way. Every symbol path is placed around
		// this point.
		cx = (int) (innerRect.left + innerRect.right / 2f);
		cy = (int) (innerRect.top + innerRect.bottom / 2f);
		size = (int) (y / 3f);
		
		pressedRect = new RectF(4f * scale, 4f * scale, x - 4f * scale, y - 4f * scale);
		outerRect = new RectF(0, 0, x, y);

		skinColor = component.getColor(1536);
		
		highlightTint = component.getColor(1792);

		edgeColor = component.getColor(2048);
		if (edgeColor != 0) {
			// The gradient runs from slightly above and left of the view down to its bottom, from
			// edgeColor to a darkened copy of it. CLAMP keeps the end colors beyond that span.
			edgeShader = new LinearGradient(-2f * scale2, -10f * scale2, 0, y, edgeColor, DeviceUtils.darkenColor(edgeColor, 0.4f), Shader.TileMode.CLAMP);
		} else {
			edgeShader = new LinearGradient(-2f * scale2, -10f * scale2, 0, y, 0xFFB3B3B3, 0xFF474747, Shader.TileMode.CLAMP);
			// Without an edge color, fixed greys are used, and lighter greys when skin.scale
			// exceeds 1.5.
			if (skin.scale > 1.5) edgeShader = new LinearGradient(-2f * scale2, -10f * scale2, 0, y, 0xFFcccccc, 0xFF555555, Shader.TileMode.CLAMP);
		}

		// center the icon, moved up when a label is shown
		if (bitmapRect != null) {
			iconWidth = size;
			bitmapRect.left = x / 2 - iconWidth / 2;
			bitmapRect.right = bitmapRect.left + iconWidth;
			bitmapRect.top = y / 2 - size / 2;
			bitmapRect.bottom = bitmapRect.top + size;
			
			// label is only assigned further down, in cases 9 to 11, so this shift uses the label
			// from an earlier call. With a text size of 20 at scale 2, the square moves up by
			// (int) 28.0 = 28 pixels.
			if (label != null && label.length() > 0) {
				bitmapRect.top -= (int) (extraPaint.getTextSize() * (scale * 0.7f));
				bitmapRect.bottom -= (int) (extraPaint.getTextSize() * (scale * 0.7f));
			}
		}

		shape = new Path();
		shapeDown = new Path();
		switch (type) {
		// Two left-pointing triangles meet at cx - 2 * scale. The first has its tip at cx - size,
		// and the second has its tip on the meeting point and its base at cx + size - 2 * scale.
		case 0:
			shape.moveTo(cx - 2f * scale, cy);
			shape.lineTo(cx - 2f * scale , cy + size / 2);
			shape.lineTo(cx - size, cy);
			shape.lineTo(cx - 2f * scale , cy - size / 2);
			shape.lineTo(cx - 2f * scale , cy);
			shape.lineTo(cx + size - 2f * scale , cy - size / 2);
			shape.lineTo(cx + size - 2f * scale , cy + size / 2);
			shape.lineTo(cx - 2f * scale , cy);
			shape.close();

			// The pressed outline repeats the same points pulled inward by 1 * scale.
			shapeDown.moveTo(cx - 2f * scale , cy);
			shapeDown.lineTo(cx - 2f * scale , cy + size / 2 - 1f * scale);
			shapeDown.lineTo(cx - 2f * scale - size + 1f * scale, cy);
			shapeDown.lineTo(cx - 2f * scale , cy - size / 2 + 1f * scale);
			shapeDown.lineTo(cx - 2f * scale , cy);
			shapeDown.lineTo(cx - 2f * scale + size - 1f * scale, cy - size / 2 + 1f * scale);
			shapeDown.lineTo(cx - 2f * scale + size - 1f * scale, cy + size / 2 - 1f * scale);
			shapeDown.lineTo(cx - 2f * scale , cy);
			shapeDown.close();

			// Opaque defaults are negative ints, so this test passes again on every later call and
			// the type default is reapplied. A nonzero highlightTint further down still overrides
			// it.
			if (activeColor <= 0) activeColor = 0xFFC78F00;
			break;
		case 1:
			// Two right-pointing triangles. One has its tip at cx + 2 * scale with its base size
			// pixels to the left, and the other has its base on that point and its tip at cx +
			// size + 2 * scale.
			shape.moveTo(cx + 2f * scale, cy);
			shape.lineTo(cx - size + 2f * scale, cy + size / 2);
			shape.lineTo(cx - size + 2f * scale, cy - size / 2);
			shape.lineTo(cx + 2f * scale, cy);
			shape.lineTo(cx + 2f * scale, cy - size / 2);
			shape.lineTo(cx + size + 2f * scale, cy);
			shape.lineTo(cx + 2f * scale, cy + size / 2);
			shape.lineTo(cx + 2f * scale, cy);
			shape.close();

			// This pressed outline is pulled in by 1 pixel, not by 1 * scale.
			shapeDown.moveTo(cx + 2f * scale, cy);
			shapeDown.lineTo(cx + 2f * scale - size + 1f, cy + size / 2 - 1);
			shapeDown.lineTo(cx + 2f * scale - size + 1f, cy - size / 2 + 1);
			shapeDown.lineTo(cx + 2f * scale, cy);
			shapeDown.lineTo(cx + 2f * scale, cy - size / 2 + 1);
			shapeDown.lineTo(cx + 2f * scale + size - 1f, cy);
			shapeDown.lineTo(cx + 2f * scale, cy + size / 2 - 1);
			shapeDown.lineTo(cx + 2f * scale, cy);
			shapeDown.close();

			if (activeColor <= 0) activeColor = 0xFFC78F00;
			break;
		case 2:
			// size / 2 is integer division, so with size 31 the square spans cx - 15 to cx + 15.
			shape.addRect(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2, Path.Direction.CCW);
			shapeDown.addRect(cx - size / 2 + 1f * scale, cy - size / 2 + 1, cx + size / 2 - 1f * scale, cy + size / 2 - 1,
					Path.Direction.CCW);
			shape.close();
			shapeDown.close();
			if (activeColor <= 0) activeColor = 0xFFA76F00;
			break;
		case 3:
			// A single right-pointing triangle with half-height 0.55 * size. The pressed version
			// moves its back edge right and its tip left by 1 * scale, and lifts the corners by 1
			// * scale.
			float tri = size * 0.55f;
			shape.moveTo(cx - tri + 2f * scale, cy - tri);
			shape.lineTo(cx + tri + 2f * scale, cy);
			shape.lineTo(cx - tri + 2f * scale, cy + tri);
			shape.lineTo(cx - tri + 2f * scale, cy - tri);
			shape.close();

			shapeDown.moveTo(cx - tri + 3f * scale, cy - tri - 1f * scale);
			shapeDown.lineTo(cx + tri + 1f * scale, cy);
			shapeDown.lineTo(cx - tri + 3f * scale, cy + tri - 1f * scale);
			shapeDown.lineTo(cx - tri + 3f * scale, cy - tri - 1f * scale);
			shapeDown.close();

			if (activeColor <= 0) activeColor = 0xFF1A9009;
			break;
		case 4:
			// The pressed circle has a radius 1 pixel smaller.
			shape.addCircle(cx, cy, size * 0.5f, Path.Direction.CCW);
			shapeDown.addCircle(cx, cy, size * 0.5f - 1f, Path.Direction.CCW);
			shape.close();
			shapeDown.close();
			if (activeColor <= 0) activeColor = 0xFFcccccc;
			break;
		case 5:
			// A rounded rectangle 2 * size wide and size tall, which draw only strokes. The
			// pressed one is 2 pixels smaller on each side.
			RectF r = new RectF(cx - size, cy - size/2, cx + size, cy + size/2);
			shape.addRoundRect(r, 4f * scale, 4f * scale, Path.Direction.CCW);
			shape.close();

			r = new RectF(cx - (size-2), cy - (size/2-2), cx + (size-2), cy + (size/2-2));
			shapeDown.addRoundRect(r, 4f * scale, 4f * scale, Path.Direction.CCW);
			shapeDown.close();
			
			// On small screens, with scale at most 1 and the longest side at most 480 pixels,
			// scale2 drops to 0.6, which shrinks the arrow.
			if (scale <= 1f && Math.max(skin.metrics.widthPixels, skin.metrics.heightPixels) <= 480) scale2 = 0.6f;
			
			arrow = new Path();
			// The arrow tip sits on the rectangle's bottom edge at cx - xi * scale2, and its back
			// edge at cx + 4 * scale2 spans 10 * scale2 above and below. At scale 1 that gives a
			// tip at cx - 12 and a back edge from cy + size / 2 - 10 to cy + size / 2 + 10.
			int xi = (int) (scale <= 1.5f ? 12 : 6);
			arrow.moveTo(cx - xi * scale2, cy + size / 2);
			arrow.lineTo(cx + 4f * scale2, cy + size / 2 - 10f * scale2);
			arrow.lineTo(cx + 4f * scale2, cy + size / 2 + 10f * scale2);
			arrow.lineTo(cx - xi * scale2, cy + size / 2);
			arrow.close();

			arrowOutline = new Path();
			// The same triangle, one unit larger in each direction. It is filled in the stroke
			// color behind arrow to form a border.
			xi = (int) (scale <= 1.5f ? 13 : 7);
			arrowOutline.moveTo(cx - xi * scale2, cy + size / 2);
			arrowOutline.lineTo(cx + 5f * scale2, cy + size / 2 - 11f * scale2);
			arrowOutline.lineTo(cx + 5f * scale2, cy + size / 2 + 11f * scale2);
			arrowOutline.lineTo(cx - xi * scale2, cy + size / 2);
			arrowOutline.close();
			if (activeColor <= 0) activeColor = 0xFFA76F00;
			break;
		case 6:
			// One bar from cx - 0.7 * size to cx - 0.2 * size. draw adds a copy from cx + 0.1 *
			// size to cx + 0.6 * size.
			shape.addRect(cx - size * 0.7f, cy - size / 2, cx - size * 0.2f, cy + size / 2, Path.Direction.CCW);
			shapeDown.addRect(cx - size * 0.7f + 1f * scale, cy - size / 2 + 1f * scale, cx - size * 0.2f - 1f * scale,
					cy + size / 2 - 1f * scale, Path.Direction.CCW);
			shape.close();
			shapeDown.close();
			if (activeColor <= 0) activeColor = 0xFFA67E14;
			break;
			case 7:
			case 8:
				float dual = size * 0.55f;
				Matrix rot = null;
				// A bar on the left, from cx - dual - 2 * scale to cx - dual + 4 * scale, joined
				// at cy to the tip of a left-pointing triangle whose base is at cx + dual + 2 *
				// scale.
				shape.moveTo(cx - dual - 2f * scale, cy - dual + 1f * scale);
				shape.lineTo(cx - dual + 4f * scale, cy - dual + 1f * scale);
				shape.lineTo(cx - dual + 4f * scale, cy);
				shape.lineTo(cx + dual + 2f * scale, cy + dual);
				shape.lineTo(cx + dual + 2f * scale, cy - dual);
				shape.lineTo(cx + dual + 2f * scale, cy - dual);
				shape.lineTo(cx - dual + 4f * scale, cy);
				shape.lineTo(cx - dual + 4f * scale, cy + dual - 1f * scale);
				shape.lineTo(cx - dual - 2f * scale, cy + dual - 1f * scale);
				shape.close();

				// type 8 is the same symbol turned around
				if (type == 8) {
					// rot is only created here, and the same type check below keeps the null
					// matrix away from type 7.
					rot = new Matrix();
					rot.setRotate(180f, cx, cy);
					shape.transform(rot);
				}
				// Every point moves 1 * scale to the right, and the bar's top and bottom move 1 *
				// scale inward.
				shapeDown.moveTo(cx - dual - 1f * scale, cy - dual + 2f * scale);
				shapeDown.lineTo(cx - dual + 5f * scale, cy - dual + 2f * scale);
				shapeDown.lineTo(cx - dual + 5f * scale, cy);
				shapeDown.lineTo(cx + dual + 3f * scale, cy + dual);
				shapeDown.lineTo(cx + dual + 3f * scale, cy - dual);
				shapeDown.lineTo(cx + dual + 3f * scale, cy - dual);
				shapeDown.lineTo(cx - dual + 5f * scale, cy);
				shapeDown.lineTo(cx - dual + 5f * scale, cy + dual - 2f * scale);
				shapeDown.lineTo(cx - dual - 1f * scale, cy + dual - 2f * scale);
				shapeDown.close();
				if (type == 8) shapeDown.transform(rot);
				break;
		case 9:
		case 10:
		case 11:
			// Text-only layouts leave shape empty. The label is measured per character at a third
			// of the height and centered. For y = 90: textSize 29, textY = 45 + 11.89, which gives
			// 56. For x = 120 and a width of 52: textX = 34.
			textSize = (int) (y * 0.33f);
			extraPaint.setTextSize(textSize);
			textWidth = 0;
			if (charWidths == null) charWidths = new float[12];
			label = (type == 9 ? "CUE" : (type == 10 ? "CUP" : "SYNC"));
			extraPaint.getTextWidths(label, charWidths);
			for (int i = 0; i < label.length(); i++) textWidth += charWidths[i];
			textX = (x - textWidth) / 2;
			textY = (int) (y / 2 + textSize * 0.41);

			// Fixed colors that replace any earlier value. Only a nonzero highlightTint overrides
			// them.
			offColor = 0xFF0F0F44;
			activeColor = 0xFF33B5E5;
			break;
			case 12:
				// A bar x / 9 wide, centered on x / 2 rather than cx, reaching 0.65 * size above
				// cy and 0.5 * size below. draw repeats it x / 7 further left.
				shape.addRect(x / 2 - x / 18f, cy - size * 0.65f, x / 2f + x / 18f, cy + size * 0.5f, Path.Direction.CCW);
				shapeDown.addRect(x / 2f - x / 19f, cy - size * 0.65f + 1f, x / 2f + x / 19f, cy + size * 0.5f - 1f,
						Path.Direction.CCW);
				shape.close();
				shapeDown.close();

				playShapeDown = new Path();
				playShape = new Path();

				// playShapeDown, drawn while pressed, holds exactly these points: from cx + x / 11
				// to cx + 3 * x / 11, with half-height tw. playShape sits 1 to 2 pixels further
				// left and 1 * scale higher.
				float tw = size * 0.65f;
				playShapeDown.moveTo(cx + x / 11f, cy - tw);
				playShapeDown.lineTo(cx + x * 3 / 11f, cy);
				playShapeDown.lineTo(cx + x /11f, cy + tw);
				playShapeDown.close();

				playShape.moveTo(cx + x /11f - 1f, cy - tw - 1f * scale);
				playShape.lineTo(cx + x * 3 / 11f - 2f, cy);
				playShape.lineTo(cx + x /11f - 1f, cy + tw - 1f * scale);
				playShape.close();
				if (activeColor <= 0) activeColor = 0xFFA67E14;
				break;
				case 13:
					textSize = (int) (y * 0.33f);
					if (charWidths == null) charWidths = new float[12];
					extraPaint.getTextWidths("MMM", charWidths);
					for (int i = 0; i < "MMM".length(); i++) textWidth += charWidths[i];
					textX = (x - textWidth) / 2;
					textY = (int) (y / 2 + textSize * 0.44);

					// A bar right of center, from cx + size to cx + 1.3 * size.
					shape.addRect(cx + size * 1f, cy - size / 2, cx + size * 1.3f, cy + size / 2, Path.Direction.CCW);
					shapeDown.addRect(cx + size * 1f + 1f * scale, cy - size / 2 + 1f * scale, cx + size * 1.3f - 1f * scale,
							cy + size / 2 - 1f * scale, Path.Direction.CCW);
					shape.close();
					shapeDown.close();

					offColor = 0xFF0F0F44;
					activeColor = 0xFF33B5E5;
					break;
		}

		// A nonzero tint from key 1792 overrides every per-type color. It becomes the on color,
		// and a darkened copy becomes the off color.
		if (highlightTint != 0) {
			activeColor = highlightTint;
			offColor = DeviceUtils.darkenColor(activeColor, 0.3f);
		}
	}

	@Override
	public void draw(Canvas c) {
		// Only a positive value at key 0 skips the dimming layer at the end.
		int fx = component.getColor(0) > 0 ? 1 : 0;
		int tg = component.getColor(65);

		int mask = component.getColor(68);
		boolean over = (mask & 1) != 0;
		boolean out = (mask & 2) != 0;
		
		boolean ms = (mask & 4) != 0;

		int l = component.getColor(1);
		// iconId caches the last loaded id, so a bitmap is decoded only when key 1 brings a new id
		// other than -1. Because iconId starts at 0, an incoming 0 loads nothing at first.
		if (l != -1 && iconId != l) {
			iconId = l;
			image = BitmapFactory.decodeResource(context.getResources(), resolveResourceId(iconId));
			if (image != null) layoutImage();
		}

		int type = component.getColor(66);

		// A translucent background, lighter unless the color scheme is 0, replaced by skinColor
		// when one is set. While pressed it shrinks to innerRect.
		fillPaint.setColor(skin.getColorScheme() == 0 ? 0x44060606 : 0x44363636);
		
		if (skinColor != 0) fillPaint.setColor(skinColor);

		if (ms) c.drawRoundRect(innerRect, cornerRadius, cornerRadius, fillPaint);
		else c.drawRoundRect(outerRect, cornerRadius, cornerRadius, fillPaint);

		// Opaque black lets the gradient draw at full alpha. The shader is removed right after so
		// that later fills use flat colors.
		fillPaint.setColor(0xFF000000);
		fillPaint.setShader(edgeShader);
		// While pressed, the edge moves in to pressedRect, with a 4 * scale inset, instead of
		// innerRect, with a 2 * scale2 inset.
		c.drawRoundRect(ms ? pressedRect : innerRect, cornerRadius, cornerRadius, fillPaint);
		fillPaint.setShader(null);
		fillPaint.setAlpha(255);
		
		// A toggle value of 0 or less means off, 1 means on, and 2 means on only when mask bit 2
		// is set. Any other value leaves the opaque black set above.
		if (tg <= 0) {
			// The default is stored in offColor, so it stays in use until something assigns
			// offColor again.
			if (offColor == -1) {
				offColor = 0xFF282828;
				if (type == 2) offColor = DeviceUtils.darkenColor(
						skin.getColor(3), 0.35f);
				else if (type == 3 || type == 12) offColor = 0xFF042204;
				else if (type == 4) offColor = 0xFF220303;
			}
			fillPaint.setColor(offColor);
		} else if (tg == 1) {
			fillPaint.setColor(customOnColor != -1 ? customOnColor : (type == 4 ? skin.getColor(10) : activeColor));
		} else if (tg == 2) {
			if (out) {
				fillPaint.setColor(type == 4 ? skin.getColor(10) : activeColor);
			} else {
				// The second state has its own defaults, with type 5 in place of type 12 in the
				// middle case. Whichever branch runs first stores its choice.
				if (offColor == -1) {
					offColor = skin.getColor(0);
					if (type == 2) offColor = DeviceUtils.darkenColor(skin.getColor(3), 0.3f);
					else if (type == 3 || type == 5) offColor = 0xFF041A04;
					else if (type == 4) offColor = 0xFF220303;
				}
				fillPaint.setColor(offColor);
			}
		}
		
		Path p = ms ? shapeDown : shape;
		int stroke = 0xFF5F5F5F;
		// The grey stroke is replaced by a darkened edgeColor when one is set.
		if (edgeColor != 0) stroke = DeviceUtils.darkenColor(edgeColor, 0.6f);
		// Types 0 to 4, 7 and 8 are filled, then outlined with a 1 * scale stroke.
		if (type < 9 && type != 5 && type != 6) {
			c.drawPath(p, fillPaint);
			strokePaint.setColor(stroke);
			strokePaint.setStrokeWidth(1f * scale);
			c.drawPath(p, strokePaint);
		} else if (type == 5) {
			strokePaint.setColor(stroke);
			// A wide stroke in the stroke color goes first, and a narrower one in the state color
			// goes on top. For y = 100 at scale 2, y / scale is 50, which is below 60, so the
			// widths are 8 and 4 pixels.
			strokePaint.setStrokeWidth(y / (float) scale < 60 ? 4f * scale : 6f * scale);
			c.drawPath(p, strokePaint);

			fillPaint.setColor(stroke);
			c.drawPath(arrowOutline, fillPaint);

			strokePaint.setColor(tg > 0 ? activeColor : offColor);
			strokePaint.setStrokeWidth(y / (float) scale < 60 ? 2f * scale : 4f * scale);
			c.drawPath(p, strokePaint);

			fillPaint.setColor(tg > 0 ? activeColor : offColor);
			c.drawPath(arrow, fillPaint);
		} else if (type == 6) {
			// the second bar is the same path shifted to the right
			c.drawPath(p, fillPaint);
			strokePaint.setColor(stroke);
			strokePaint.setStrokeWidth(1f);
			c.drawPath(p, strokePaint);

			p.offset(size * 0.8f, 0);
			c.drawPath(p, fillPaint);
			strokePaint.setColor(stroke);
			strokePaint.setStrokeWidth(1f);
			c.drawPath(p, strokePaint);
			// The offset is undone because the path is kept for the next draw. Without this, the
			// bar would drift 0.8 * size further on every frame.
			p.offset(-size * 0.8f, 0);
		} else if (type == 12) {
			// Type 12 uses its own two fills, chosen by the toggle state, instead of activeColor
			// or offColor.
			fillPaint.setColor(tg <= 0 ? 0xFF0A0A33 : 0xFF33B5E5);
			c.drawPath(p, fillPaint);
			strokePaint.setColor(stroke);
			strokePaint.setStrokeWidth(1f);
			c.drawPath(p, strokePaint);

			p.offset(-x / 7f, 0);
			c.drawPath(p, fillPaint);
			strokePaint.setColor(stroke);
			strokePaint.setStrokeWidth(1f);
			c.drawPath(p, strokePaint);
			// Moves the path back for the next draw.
			p.offset(x / 7f, 0);

			c.drawPath( ms ? playShapeDown : playShape, fillPaint);
			strokePaint.setColor(stroke);
			strokePaint.setStrokeWidth(1f);
			c.drawPath( ms ? playShapeDown : playShape, strokePaint);
		} else if (type >= 9 && type <= 11) {
			// Pressed text is drawn 2 pixels smaller from the same origin.
			extraPaint.setTextSize(ms ? textSize - 2 : textSize);
			extraPaint.setColor(tg > 0 ? activeColor : offColor);
			if (type == 9) c.drawText("CUE", textX, textY, extraPaint);
			if (type == 10) c.drawText("CUP", textX, textY, extraPaint);
			if (type == 11) c.drawText("SYNC", textX, textY, extraPaint);
		}

		// grey out when disabled
		if (fx <= 0) {
			// Drawn last, so it covers the symbol. fillPaint then returns to opaque black.
			fillPaint.setColor(0x66383838);
			c.drawRect(innerRect, fillPaint);
			fillPaint.setColor(0xFF000000);
		}
	}
}
