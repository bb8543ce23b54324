/*
 * Draws a round control in one of three layouts, picked at draw time from a component value: a
 * dial with a four-part ring, four triangle markers and a central hub; a compact knob; or a panel
 * knob with a layered face. setGeometry must run before draw. It sizes the ring, markers and knob
 * from the smaller side of the view, and it builds every gradient, the dashed texture and the knob
 * position table that draw reads. arrowPath is one Path reused as scratch by buildTexture and by
 * each drawing step, and each step resets it after use.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

/*
 * Skin implementation for various layouts of a circular control.
 */
public class DialSkin extends SkinRenderer {

	/* indicate which of the three variations of this skin is used. */
	public static int MODE_DIAL = 0;
	/**
	 * draw compares these constants against the value read under key 48, not against layoutMode;
	 * in setGeometry, layoutMode only picks the radius used to build outerPoints.
	 */
	public static int MODE_PANEL = 1;
	public static int MODE_COMPACT = 2;

	/**
	 * Built once per geometry change by buildTexture, and drawn over the background only in dial
	 * mode.
	 */
	private Bitmap dialTexture;
	private RadialGradient hubShader, glowShader, highlightShader;
	private LinearGradient  arrowShader, 
	arrowAltShader, ringBaseShader, ringShader, ringAccentShader, 
	compactFaceShader, compactRimShader, faceShader, rimShader, bezelShader, panelShader;

	/**
	 * Inset by 1.2*arrowSize on every side, so the ring stroke of about 2*arrowSize, centred on
	 * this oval, stays inside the view. For example, r=220 gives arrowSize 20, an inset of 24 and
	 * a half stroke of 20+scale.
	 */
	private RectF ringBounds;
	protected boolean hubEnabled = true;
	/**
	 * The starting values of knobRadius and arrowSize are replaced in setGeometry; spinStep cycles
	 * through 0..3.
	 */
	protected int knobRadius = 4, arrowSize = 11, innerRadius, spinStep;
    /**
     * lastAngle keeps the previous compact-mode angle so that spinStep can step in the direction
     * of change; angleRange is passed to circlePoints.
     */
    protected int lastAngle, layoutMode = MODE_DIAL, angleRange = 180;
    /**
     * Four marker anchors in the order top, right, bottom, left, each stored as {x, y}.
     */
    protected float[][] arrowPoints;
    protected Path arrowPath;

	public DialSkin(Skinnable comp, Skin s) {
		super(comp, s);
	}

	/**
	 * Strokes dashed horizontal lines, 4 px apart, clipped to a diamond whose tips sit arrowSize
	 * inside each edge of bounds. It needs bounds, centerX, centerY and arrowPath to be set first.
	 * Because i advances by 4, i%2 keeps the parity of the first row, so the 2 px shift applies to
	 * every line or to none.
	 */
	private Bitmap buildTexture(int w, int h) {
		Bitmap tx = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(tx);

		int c1 = 0xFFA3A3A3;
		fillPaint.setColor(c1);
		arrowPath.moveTo(centerX, bounds.top + arrowSize);
		arrowPath.lineTo(bounds.right - arrowSize, centerY);
		arrowPath.lineTo(centerX, bounds.bottom - arrowSize);
		arrowPath.lineTo(bounds.left + arrowSize, centerY);
		arrowPath.lineTo(centerX, bounds.top + arrowSize);
		arrowPath.close();
		// A 2-on, 2-off dash turns each line into a dotted row.
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));
		c.save();
		c.clipPath(arrowPath);
		for (int i = (bounds.top + arrowSize); i < bounds.bottom - arrowSize; i+=4) {
			c.drawLine((bounds.left + (i%2 == 1 ? 2 : 0) + arrowSize), i, bounds.right - arrowSize, i, fillPaint);
		}
		// The scratch path is emptied here so that draw starts from an empty path.
		arrowPath.reset();
		c.restore();
		// Puts fillPaint back to a plain fill, so later fills in draw are not dashed strokes.
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setPathEffect(null);
		fillPaint.setStrokeWidth(1f);


		return tx;
	}

	@Override
	public void setGeometry(int w, int h, float scale) {
		super.setGeometry(w, h, scale);

		try {
			Matrix m = new Matrix();
			// Scale relative to a 384 px wide view; for x=384, fx=1 and the marker anchors sit 35
			// px in from each edge.
			float fx = x/384f;

			// Sizes follow the smaller side: r=220 gives arrowSize 20, innerRadius 18, knobRadius
			// 16 and s 110.
			int r = Math.min(x, y);
			arrowSize = (int) (r / 11f);
			innerRadius = (int) (0.9f * arrowSize);
			centerX = x/2;
			centerY = y/2;
			bounds = new Rect(0, 0, x, y);
			ringBounds = new RectF(1.2f*arrowSize, 1.2f*arrowSize, x - 1.2f*arrowSize, y - 1.2f*arrowSize);
			fillPaint.setARGB(255, 90, 90, 90);
			fillPaint.setAntiAlias(true);
			strokePaint.setAntiAlias(true);

			knobRadius = (int) (r / 13f);

			int s = (int) (r / 2f);

			// Knob track radius: compact mode uses s/2.2 (50 for s=110); the other modes use s/2
			// minus 6*scale.
			if (layoutMode < MODE_COMPACT) outerPoints = circlePoints((int) (s/2 - (6*this.scale)), angleRange);
			else outerPoints = circlePoints((int) (s/2.2f), angleRange);
			circlePoints((int) (s - (34*fx)), angleRange/3);

			arrowPath = new Path();
			// EVEN_ODD makes overlapping sub-paths cut holes instead of merging.
			arrowPath.setFillType(Path.FillType.EVEN_ODD);
			arrowPoints = new float[][]{{centerX, 35*fx}, {x - 35*fx, centerY},{centerX, y - 35*fx},{35*fx, centerY}};

			// A zero from the component means no colour is set, so the skin colour is used
			// instead; crimson2 falls back to gray the same way.
			int crimson = component.getColor(2048);
			if( crimson == 0 ) crimson = skin.getColor( 9 );

			int crimson2 = component.getColor(1792);
			if( crimson2 == 0 ) crimson2 = Color.GRAY;
			// Diagonal gradient across the whole view, from the colour to 75% of its brightness.
			arrowShader = new LinearGradient(0, 0, x, y, crimson2, DeviceUtils.scaleColor(crimson2, 0.75f), Shader.TileMode.CLAMP);
			arrowAltShader = new LinearGradient(0, 0, x, y, DeviceUtils.scaleColor(crimson, .75f), DeviceUtils.scaleColor(crimson, .5f), Shader.TileMode.CLAMP);
			edgeShader = new LinearGradient(-30, -20, 0, y, 0xFFA3A3A3, 0xFF474747, Shader.TileMode.CLAMP);
			new LinearGradient(-80, -20, (int) (x), (int) (y), 0xFF181818, 0xFF080808, Shader.TileMode.CLAMP);
			panelShader = new LinearGradient(-30, -20, 0, y, DeviceUtils.scaleColor(skin.getColor(3), 0.7f),
					DeviceUtils.scaleColor(skin.getColor(3), 0.5f), Shader.TileMode.CLAMP);
			ringShader = new LinearGradient(centerX - 20 * this.scale, 0, centerX, y - (20 * this.scale), DeviceUtils.scaleColor( 0xFF262626, skin.scale), 0xFF181818, Shader.TileMode.CLAMP);
			ringAccentShader = new LinearGradient(centerX - 20 * this.scale, centerY + 10 * this.scale, centerX, y - (10 * this.scale), 0x70080808, 0x11999999, Shader.TileMode.CLAMP);
			highlightShader = new RadialGradient(centerX - this.scale, centerY - this.scale, 0.4f*innerRadius,
					(crimson & 0xAAFFFFFF), DeviceUtils.scaleColor(crimson & 0x88FFFFFF, 0.85f), Shader.TileMode.CLAMP);
			compactRimShader = new LinearGradient(x/4, y/2, x/2, y, 0xFF222222, 0xFF000000, Shader.TileMode.CLAMP);
			compactFaceShader = new LinearGradient(x/4, 0, x/2, y, 0xFF222222, 0xFF101010, Shader.TileMode.CLAMP);
			faceShader = new LinearGradient(-30*fx, 0, 20*fx, y/2, DeviceUtils.scaleColor(0xFF555555, skin.scale), 0xFF080808, Shader.TileMode.CLAMP);
			rimShader = new LinearGradient(0, y/2, 40*fx, y+10*fx, 0xFF080808, DeviceUtils.scaleColor(0xAA2A2A2A, skin.scale), Shader.TileMode.CLAMP);
			bezelShader = new LinearGradient(-20*fx, 0, 20 * fx, y/2, DeviceUtils.scaleColor(0xFF3A3A3A, skin.scale), 0xFF080808, Shader.TileMode.CLAMP);
			glowShader = new RadialGradient(x/2-(30*fx), -(centerX-(3*this.scale))*0.7f, (centerX-(3*this.scale))*2.0f,
					DeviceUtils.scaleColor(0xFF3A3A3A, skin.scale), 0xFF080808, Shader.TileMode.CLAMP);
			Path background = new Path();
			Path gap = new Path();
			// Must follow the creation of arrowPath and the setting of bounds and the centre,
			// because buildTexture draws with all three.
			dialTexture = buildTexture(x, y);


			// On API levels 11 to 17 the view is switched to a software layer, because
			// Canvas.clipPath, which this skin uses, is not supported with hardware acceleration
			// before API 18.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB &&
					android.os.Build.VERSION.SDK_INT <= 17)
				((View)component).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {

		}


	}

	@Override
	public void draw(Canvas c) {

		try {
			// The layout is re-read on every draw, so it can change without a new geometry pass.
			int mode = component.getColor(48);

			int rv = component.getColor(49);
			// Remaps the bits into ring-quarter flags: bit 0→2, bit 1→8, bit 2→4, bit 3→1, bit
			// 4→0x10. For example, rv=0x05 gives imask 6, so quarters i=1 and i=2 are highlighted.
			int imask = (rv&0x01) != 0 ? 2 : 0;
			imask |= (rv&0x02) != 0 ? 8 : 0;
			imask |= (rv&0x04) != 0 ? 4 : 0;
			imask |= (rv&0x08) != 0 ? 1 : 0;
			imask |= (rv&0x10) != 0 ? 0x10 : 0;

			rv = component.getColor(50);
			boolean transparent  = ((rv&0x02) != 0);
			boolean alt  = ((rv&0x01) != 0);
			boolean plain  = ((rv&0x04) != 0);
			boolean panelshader  = ((rv&0x08) != 0);

			// The centre disc is left out only in dial mode when bit 0x10 of this value is clear.
			boolean drawCenter = !(mode == MODE_DIAL && ((rv&0x10) == 0));
			
			if (mode == MODE_DIAL || mode == MODE_COMPACT) {


				if (mode == MODE_DIAL) {
					fillPaint.setShader(backgroundShader);
					c.drawCircle(centerX , centerY , centerX , fillPaint);

					c.drawBitmap(dialTexture, null, bounds, null);
					c.save();
					// Clips to a circle 3*scale inside the edge, so the four dark corner circles
					// drawn next only darken the rim of the disc.
					arrowPath.addCircle(centerX,  centerY, centerX-3*scale, Path.Direction.CW);
					arrowPath.close();
					c.clipPath(arrowPath);

					fillPaint.setShader(null);
					fillPaint.setColor(skin.getColorScheme() == 0 ? 0xFF080808 : 0xFF333333);
					c.drawCircle(0, 0, centerX*0.95f, fillPaint);
					c.drawCircle(0, y, centerX*0.95f, fillPaint);
					c.drawCircle(x, 0, centerX*0.95f, fillPaint);
					c.drawCircle(x, y, centerX*0.95f, fillPaint);
					arrowPath.reset();
					c.restore();
				}

				strokePaint.setColor(0xFF000000);
				// A black base ring, 2*scale wider than the segment strokes, shows as an outline
				// and in the gaps between segments.
				strokePaint.setStrokeWidth((scale > 2 ? 2.2f : 2)*arrowSize+2*scale);
				c.drawArc(ringBounds, 0, 360, false, strokePaint);
				// Quarter i starts at i*90+45. A highlighted quarter is 3*scale narrower and spans
				// 84° from 3° in; a plain one spans 88° from 1° in. Each is then overdrawn with
				// ringAccentShader clipped to 0.8 of the radius.
				for (int i = 0; i < 4; i++) {
					strokePaint.setShader(ringShader);
					if (((1 << i) & imask) != 0 ) {
						strokePaint.setStrokeWidth((scale > 2? 2.2f: 2)*arrowSize-3f*scale);
						c.drawArc(ringBounds, i*90+45+3 , 84, false, strokePaint);
						strokePaint.setShader(ringBaseShader);
						c.save();
						arrowPath.addCircle(centerX,  centerY, centerX*0.8f, Path.Direction.CW);
						c.clipPath(arrowPath);
						strokePaint.setShader(ringAccentShader);
						c.drawArc(ringBounds, i*90+45+3, 84, false, strokePaint);
						arrowPath.reset();
						c.restore();
					} else {
						strokePaint.setStrokeWidth((scale > 2? 2.2f: 2)*arrowSize);
						c.drawArc(ringBounds, i*90+45+1 , 88, false, strokePaint);
						strokePaint.setShader(ringBaseShader);
						c.save();
						arrowPath.addCircle(centerX,  centerY, centerX*0.8f, Path.Direction.CW);
						c.clipPath(arrowPath);
						strokePaint.setShader(ringAccentShader);
						c.drawArc(ringBounds, i*90+45+1, 88, false, strokePaint);
						arrowPath.reset();
						c.restore();
					}
				}

				strokePaint.setShader( null );
				strokePaint.setColor( 0xFF000000 );
				strokePaint.setStrokeWidth( scale );
				// Top and bottom markers use arrowAltShader when alt is set; left and right always
				// use arrowShader. Each triangle points outward, and a scale-wide black stroke
				// outlines its fill.
				fillPaint.setShader( alt ? arrowAltShader : arrowShader );
				arrowPath.moveTo(arrowPoints[0][0], arrowPoints[0][1]-arrowSize/2);
				arrowPath.lineTo(arrowPoints[0][0]+arrowSize/1.5f, arrowPoints[0][1]+arrowSize/2);
				arrowPath.lineTo(arrowPoints[0][0]-arrowSize/1.5f, arrowPoints[0][1]+arrowSize/2);
				arrowPath.close();
				c.drawPath( arrowPath,  fillPaint);
				c.drawPath( arrowPath,  strokePaint);

				arrowPath.reset();
				fillPaint.setShader( arrowShader );
				arrowPath.moveTo(arrowPoints[1][0] + arrowSize/2, arrowPoints[1][1]);
				arrowPath.lineTo(arrowPoints[1][0] - arrowSize/2, arrowPoints[1][1] - arrowSize/1.5f);
				arrowPath.lineTo(arrowPoints[1][0] - arrowSize/2, arrowPoints[1][1] + arrowSize/1.5f);
				arrowPath.close();
				c.drawPath( arrowPath,  fillPaint);
				c.drawPath( arrowPath,  strokePaint);

				arrowPath.reset();
				fillPaint.setShader(alt ? arrowAltShader : arrowShader );
				arrowPath.moveTo(arrowPoints[2][0], arrowPoints[2][1] + arrowSize/2);
				arrowPath.lineTo(arrowPoints[2][0] + arrowSize/1.5f, arrowPoints[2][1] - arrowSize/2);
				arrowPath.lineTo(arrowPoints[2][0] - arrowSize/1.5f, arrowPoints[2][1] - arrowSize/2);
				arrowPath.close();
				c.drawPath( arrowPath,  fillPaint);
				c.drawPath( arrowPath,  strokePaint);

				arrowPath.reset();
				fillPaint.setShader( arrowShader );
				arrowPath.moveTo(arrowPoints[3][0]  - arrowSize/2, arrowPoints[3][1]);
				arrowPath.lineTo(arrowPoints[3][0]  + arrowSize/2, arrowPoints[3][1]  - arrowSize/1.5f);
				arrowPath.lineTo(arrowPoints[3][0]  + arrowSize/2, arrowPoints[3][1]  + arrowSize/1.5f);
				arrowPath.close();
				c.drawPath( arrowPath,  fillPaint);
				c.drawPath( arrowPath,  strokePaint);
				arrowPath.reset();

				// The hub is drawn only in dial mode. Its rings are fractions of rhub (x/7) times
				// scale2, and they are smaller when the faceplate bit is set.
				if (hubEnabled && !(mode==MODE_COMPACT)) {
					boolean faceplate = ((imask&0x10) != 0);

					fillPaint.setShader(null);
					fillPaint.setColor(0xFF000000);
					int rhub = (int) ((x/7f));
					c.drawCircle(centerX, centerY, rhub, fillPaint);
					// Rebuilt on each draw because it depends on rhub and scale2.
					hubShader = new RadialGradient(centerX - 15*scale2, centerY - 15*scale2, rhub, this.skin.getColor(2), 0xFF333333, Shader.TileMode.CLAMP);
					fillPaint.setShader(hubShader);
					float flaf = faceplate ? 0.75f : 0.85f;
					c.drawCircle(centerX, centerY, rhub*scale2*flaf, fillPaint);

					fillPaint.setShader(null);
					fillPaint.setColor(this.skin.getColor(0));
					flaf = faceplate ? 0.29f : 0.33f;
					c.drawCircle(centerX, centerY, rhub*scale2*flaf, fillPaint);

					// A transparent hub shows highlightShader instead of the flat dark fill.
					if (!transparent) fillPaint.setColor((0xFF222222));
					else fillPaint.setShader(highlightShader);
					flaf = faceplate ? 0.26f : 0.29f;
					c.drawCircle(centerX, centerY, rhub*scale2*flaf, fillPaint);
					fillPaint.setShader(null);

					if (drawCenter) {
						fillPaint.setColor((0x88333333));
						c.drawCircle(centerX, centerY, rhub*0.75f, fillPaint);
					}
				}
				if (!hubEnabled) {
					fillPaint.setShader(null);
					fillPaint.setColor(this.skin.getColor(0));
				}
			}

			if (mode == MODE_COMPACT) {
				int angle = component.getColor(81);
				angle = angle == 180 ? 1 : angle;
				// Inside this branch the mode is compact, so the factor is always 0.68.
				int r1 = (int) (centerX*(mode != MODE_PANEL ? 0.68f : .8f));

				fillPaint.setShader(compactFaceShader);
				c.drawCircle(centerX, centerY, r1, fillPaint);
				fillPaint.setShader(compactRimShader);
				c.drawCircle(centerX, centerY - 1*scale, r1-3*scale, fillPaint);
				fillPaint.setShader(null);
				strokePaint.setStrokeWidth(2f*scale);
				strokePaint.setColor(0xFF111111);
				c.drawCircle(centerX, centerY - 1*scale, r1-3*scale, strokePaint);

				// spinStep moves +1 with wrap from 3 to 0 when the angle grows, moves −1 with wrap
				// from 0 to 3 when it shrinks, and stays put when the angle is unchanged.
				if (angle > lastAngle) {
					if (++spinStep > 3) spinStep = 0;
				} else if (angle < lastAngle) {
					if (--spinStep < 0) spinStep = 3;
				}
				lastAngle = angle;

				try {
					// Row 0 of outerPoints holds x offsets and row 1 holds y offsets from the
					// centre. An index out of range throws, and the inner catch ends only the knob
					// drawing; a knob position outside the view ends draw at once.
					float xPos = centerX + outerPoints[0][angle];
					float yPos = centerY + outerPoints[1][angle];
					if (xPos < 0 || xPos > x || yPos < 0 || yPos > y) return;
					fillPaint.setShader(new RadialGradient(xPos + knobRadius/3, yPos + knobRadius/2, knobRadius,
							0xFF444444, 0xFF000000, Shader.TileMode.CLAMP));
					c.drawCircle(xPos, yPos, knobRadius/1.5f, fillPaint);
					strokePaint.setStrokeWidth(2f*scale);
					strokePaint.setColor(0xFF111111);
					c.drawCircle(xPos, yPos, knobRadius/1.5f, strokePaint);
				} catch (Exception e) {/* intentionally blank */}
				fillPaint.setShader(null);
			}

			// panel knob
			if (mode == MODE_PANEL) {
				int angle = component.getColor(81);
				angle = angle == 180 ? 1 : angle;
				// Not plain: backgroundShader; plain with panelshader: panelShader; plain alone
				// keeps the paint as it stands.
				if (!plain ) fillPaint.setShader(backgroundShader);
				else if( panelshader ) fillPaint.setShader( panelShader );
				c.drawCircle(centerX , centerY , centerX , fillPaint);
				int r1 = (int) (centerX-3*scale);
				// Concentric layers at r1, 0.85, 0.8 and 0.75 of r1 build face, rim, bezel and
				// glow.
				fillPaint.setShader(faceShader);
				c.drawCircle(centerX, centerY, r1, fillPaint);
				fillPaint.setShader(rimShader);
				c.drawCircle(centerX, centerY, 0.85f*r1, fillPaint);
				fillPaint.setShader(bezelShader);
				c.drawCircle(centerX, centerY, 0.8f*r1, fillPaint);
				fillPaint.setShader(glowShader);
				c.drawCircle(centerX, centerY, 0.75f*r1, fillPaint);
				try {
					float xPos = centerX + outerPoints[0][angle];
					float yPos = centerY + outerPoints[1][angle];
					if (xPos < 0 || xPos > x || yPos < 0 || yPos > y) return;
					fillPaint.setShader(new LinearGradient(xPos + knobRadius/2, yPos - knobRadius/2,
							xPos+knobRadius, yPos+knobRadius, 0xFF0A0A0A, 0xFF333333, Shader.TileMode.CLAMP));
					c.drawCircle(xPos, yPos, knobRadius, fillPaint);
					// The top knob layer uses a gradient centred above the view, so it reads as
					// light from above.
					fillPaint.setShader(new RadialGradient(x/2-20, -r1*0.5f, r1*2, 0xFF555555, 0xFF0A0A0A, Shader.TileMode.CLAMP));
					c.drawCircle(xPos, yPos, knobRadius*0.9f, fillPaint);
				} catch (Exception e) {/* intentionally blank */}
				fillPaint.setShader(null);
			}
		} catch (Exception e) {e.printStackTrace();}

	}
}
