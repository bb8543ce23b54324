/*
 * Renders a round dial control onto an Android Canvas. setGeometry derives sizes, arc rectangles,
 * gradients and tick positions from the component's dimensions. It also prebuilds ring overlay
 * bitmaps and, when the screen's smaller side is at least 540 pixels, two face bitmaps, storing
 * them in the Skin under ids 32 to 36. draw reads the component's state through getColor and
 * getValue2 keys on each call and paints, in order: a background disc, a colored value arc chosen
 * by style and the angle tables, a cached ring bitmap, the knob marker, the highlight ticks, the
 * face, the badge, the label, an indicator flash, and a dimming veil when the control is off.
 * setGeometry must run before draw, because draw relies on the fields it fills (innerRect,
 * ringBitmaps, shaders, tickPositions), while flip, tick and flashFrames carry animation state
 * from one draw call to the next.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;

/**
 * Skin renderer for a ring dial.
 */

public class RingDialSkin extends SkinRenderer {

	/* drawing status */
	/** draw highlighted. */
	private boolean highlighted;
	/** draw label box. */
	private boolean labelVisible;
	/** status flipper for animated face. */
	private boolean flip; 
	
	/* parameters based on geometry */
	/** width of ring. */
	protected int ringWidth;
	/** sweep angle. */
	protected int sweep;
	/** start angle of the highlight arcs. */
	protected int startAngle;
	/** for flip animation. */
	protected int tick;
	/** x- offset from component. */
	protected int offsetX;
	/** y offset from component. */
	protected int offsetY;
	/** smaller one of the screen dimensions. */
	protected int dimension;
		
	/** indicator mode:
	 * 0 - circle
	 * 1 - crossed circle
	 * 2 - line */
	protected int indicatorMode; 
		
	/**
	 * ui update frame count (flash value change indicator).
	 */
	protected int flashFrames;
	/** label text size. */
	protected float textSize; 
	/** size of numeric badge. */
	protected float badgeSize; 
	/** x-offset for text in badge. */
	protected float badgeTextX; 
	/** radius of the knob marker. */
	protected float ringInset; 
	/** diameter / 12, scaled like the badge. */
	protected float knobRadius; 
	/** contains circle points for ring in [0] = x, [1] = y */
	protected float[][] tickPositions; 
	/** oval cut-outs around the tick positions. */
	private Path[] tickPaths; 
	/** rotation angle of each cut-out. */ 
	private int[] tickRotations;
	/** two alternating face bitmaps for the flip animation. */
	private Bitmap[] faceBitmaps;
	/** bitmap buffer for the ring. */
	private Bitmap[] ringBitmaps;
	/** for dial face. */
	private Rect innerRect;
	/** for complete ring dial. */
	private Rect faceRect;
	/** background box of the label. */
	private RectF labelBox;
	/** shader for knob. */
    private RadialGradient knobShader;
	/** dim ring shader. */
	private RadialGradient dimShader;
	/** bright ring shader. */
	private RadialGradient brightShader;
	/** inner shading of the generated bitmaps. */
	private RadialGradient highlightShader;
	/** background shader. */
    private LinearGradient backgroundShader2;
	/** matrix for cut-out rotation. */
	private Matrix rotationMatrix;
	/** shared angle lookup table for element(s). */
	private int[][] angleTable;
	/** location of Skinnable on screen. */
	private int[] screenLocation2;
	/** arc range for ring. */
	private RectF arcBounds = new RectF(6, 6, 70, 70);
	/** arc range for highlight. */
	private RectF highlightBounds = new RectF();
	
	/** draw badge if set. */
	private boolean badgeEnabled = true;
	
	/** packed cycle value: low 16 bits position, high 16 bits active bar. */
	protected int packedValue = 2;
	/**
	 * mode for badge rendering:
	 * < 0: circle in corner
	 * 0: number only
	 * 1: circle at right edge.
	 */
	protected int badgeMode = -1;
	
	/** color for ring. */ 	
	protected int accentColor = 0xffaa0a0a;
	/** angle for gauge. */
	protected int gaugeAngle = 180;
	/** text color, -1 for skin default. */
	protected int textColor = -1; 
	/**
	 * Factor passed to DeviceUtils.scaleColor for the accent-colored shaders; the dim ring's outer
	 * color uses alpha * 0.7, so 0.8 becomes 0.56 times the skin scale.
	 */
	protected float alpha = .8f;
	
	/**
	 * @param component
	 *            Skinnable to be drawn.
	 * @param skin
	 *            Skin to use.
	 */
	public RingDialSkin(Skinnable component, Skin skin) {
		// Most rows of the table below hold 11 entries, so draw can index rows 0 to 4 directly
		// with a value in 0 to 10; row 6 is indexed by sweep / 27.
		super(component, skin);
		new RectF(6, 6, 70, 70);
		
		// arc tables, indexed by value:
		// 0, 1 : start angle and sweep for style 1
		// 2, 3 : start angle and sweep for style 3
		// 4    : start angle of a single 24° bar (style 0 and cycle mode)
		// 6    : sweeps for style 2
		angleTable = new int[][] {
				{135, 158, 185, 209, 234, 258, 262, 262, 262, 262, 262},
				{144, 120, 93, 69, 45, 25, 42, 67, 94, 120, 144},
				{135, 155, 181, 210, 233, 257, 233, 210, 181, 155, 135},
				{270, 227, 173, 119, 71, 27, 71, 119, 173, 227, 270},
				{133, 159, 184, 209, 233, 257, 283, 307, 331, 360, 23},
				{27},
				{24, 49, 75, 101, 127, 151, 170, 195, 220, 246, 278}};
		// Filled by getLocationOnScreen in setGeometry; draw reads entry 0 to decide on which side
		// the badge goes.
		screenLocation2 = new int[2];
		String[] symbols = new String[]{"O", "C", "/"};
	}
	
	/**
	 * sets up sizes, shaders and cached bitmaps.
	 *
	 *  @param width, height: size of skin in pixels.
	 *  @param pixelScale: scale factor for pixels.
	 */
	@Override
	public void setGeometry(int width, int height, float pixelScale){
		super.setGeometry(width, height, pixelScale);
		// Everything below runs inside one try, so an exception during setup is printed and any
		// fields after the failing step keep their earlier values.
		try {
		// The 540-pixel threshold on this value decides whether face bitmaps are built and drawn.
		dimension = Math.min(screenWidth, screenHeight);
		// For a 120 x 100 skin: center (60, 50), diameter 100, radius 50.
		centerX = width /2;
		centerY = height /2;
		diameter = Math.min(width, height);
		radius = Math.min(centerX, centerY);
			fillPaint.setARGB(255, 90, 90, 90);
			fillPaint.setAntiAlias(true);
			strokePaint.setAntiAlias(true);
			strokePaint.setARGB(255, 40, 40, 40);
			strokePaint.setStyle(Paint.Style.STROKE);
			extraPaint.setColor(0xffdddddd); // label
			Typeface tf;
			// Falls back to the monospace face if the font asset cannot be loaded.
			try {
				tf = Typeface.createFromAsset(context.getAssets(),
						"fonts/Lato-Black.ttf");
			} catch (Exception e) {
				tf = Typeface.MONOSPACE;
			}
			
			extraPaint.setTypeface(tf);

		
		// Centers the square dial inside x and y; for example, x = 120 and diameter = 100 give
		// offsetX = 10.
		offsetX = (x - diameter) / 2;
		offsetY = (y - diameter) / 2;

		bounds = new Rect(offsetX, offsetY, offsetX + diameter, offsetY
				+ diameter);
		
		faceRect = new Rect(bounds);
		// faceRect is the square shrunk by the truncated scale on every side; the ring bitmaps are
		// drawn into it.
		faceRect.inset((int) scale, (int) scale);
		radius = Math.min(centerX, centerY);
		// Provisional width used only for the arc and outer-point geometry: 100 / 5.1 truncates to
		// 19 on wide low-density screens, otherwise 100 / 5.55 gives 18. It is replaced by
		// diameter / 4 before draw uses it.
		ringWidth = (int) (diameter / (screenWidth > 1000 && scale < 2 ? 5.1f : 5.55f));
		
		// Extra margin between the ring stroke and the edge; diameter 100 gives h = 5, and dials
		// smaller than 60 * scale use diameter / 18.
		int h = Math.round(diameter / 19f);
		if(diameter < 60 * scale) h = Math.round(diameter/18f);
			
		// Insets by half the stroke plus h so the stroked arc stays inside the square; offset 0,
		// ringWidth 18 and h 5 give (14, 14, 86, 86).
		arcBounds = new RectF(offsetX + ringWidth / 2f + h, offsetY + ringWidth
				/ 2f + h, offsetX + diameter - ringWidth / 2f - h, offsetY + diameter
				- ringWidth / 2f - h);
		// Small dials replace h with a fixed 2.5 * scale margin (under 35 * scale) or 2.7 * scale
		// margin (under 44 * scale).
		if(diameter < 35 * scale) arcBounds = new RectF(offsetX + ringWidth / 2f + 2.5f * scale, offsetY + ringWidth
				/ 2f + 2.5f * scale, offsetX + diameter - ringWidth / 2f - 2.5f * scale, offsetY + diameter
				- ringWidth / 2f - 2.5f * scale);
		else if(diameter < 44 * scale) arcBounds = new RectF(offsetX + ringWidth / 2f + 2.7f * scale, offsetY + ringWidth
				/ 2f + 2.7f * scale, offsetX + diameter - ringWidth / 2f - 2.7f * scale, offsetY + diameter
				- ringWidth / 2f - 2.7f * scale);
		
		new RectF(offsetX, offsetY, offsetX + diameter, offsetY
				+ diameter);
		
		// The points come back relative to the center and are shifted in place so they become skin
		// coordinates.
		outerPoints = circlePoints(radius - ringWidth / 2, gaugeAngle);
		
		for (int step = 0; step < outerPoints[0].length; step++) {
			outerPoints[0][step] += centerX;
			outerPoints[1][step] += centerY;
		} 
		
		// Equals 1 for a 200-pixel dial; it offsets the highlight gradient centers in proportion
		// to size.
		scale2 = diameter / 200f;
		
		// A nonzero color under key 1536 tints the background gradient from full to half skin
		// scale; otherwise fixed dark grays are used.
		int bgColor = component.getColor(1536);
		if(bgColor != 0)
		backgroundShader2 = new LinearGradient(centerX - scale * 20, -20 * scale,
				centerX, centerY, DeviceUtils.scaleColor(bgColor, skin.scale),  DeviceUtils.scaleColor(bgColor, skin.scale / 2), Shader.TileMode.CLAMP);
		else backgroundShader2 = new LinearGradient(centerX - scale * 20, -20 * scale,
				centerX, centerY, DeviceUtils.scaleColor(0xff2f2f2f, skin.scale),  DeviceUtils.scaleColor(0xff161616, skin.scale), Shader.TileMode.CLAMP);

		// labelBox's height is computed from this diameter / 6 value, while textSize is reset to
		// diameter / 7 further down for the text draw actually uses.
		textSize = diameter / 6f; // label size
		extraPaint.setTextSize(textSize);
		
		// ringInset is the radius of the knob marker drawn at tick 21.
		ringInset = radius / 12f;
		knobRadius = diameter / 12f;
		// The badge digit is sized 3 * scale smaller than the badge, and the width of "5" is
		// measured to center it: a 22-pixel badge with a 10-pixel glyph gives badgeTextX = 6.
		badgeSize = 11f * scale;
		extraPaint.setTextSize(badgeSize - (3f * scale));
		
		offsets = new float[8];
		extraPaint.getTextWidths("5", offsets);
		badgeTextX = (badgeSize - offsets[0]) / 2;
		// High-density dials no wider than 68 * scale halve the badge metrics. Low-density ones
		// (scale up to 1.34) halve them when x < 68 and otherwise divide by scale, which leaves
		// them unchanged at scale 1.
		if(scale >= 2 && x <= scale*68){
			badgeTextX /= 2;
			badgeSize /= 2;
			knobRadius/=2;
			}
		else if(scale <= 1.34)
			{
			badgeTextX /= x < 68 ? 2 : scale;
			badgeSize /= x < 68 ? 2 : scale;
			knobRadius/=x < 68 ? 2 : scale;
			}
				
		// Restores the label size after the digit measurement. The box spans the full width around
		// 70% of y, and draw narrows it horizontally to the label's width.
		extraPaint.setTextSize(textSize); 
		labelBox = new RectF(0f, y * .7f - textSize / 2 - scale * 2, x, y * .7f + textSize / 2 + scale *2);
		
		// Key 40 selects the badge layout described on badgeMode.
		badgeMode = component.getColor(40);
		
		((View)component).getLocationOnScreen(screenLocation2);
		// The gradient depends on the view's screen x and on four times its negated screen y, so
		// dials at different positions get different edge sheens.
		edgeShader = skin.createGradient(screenLocation2[0], -screenLocation2[1]*4);
		
		// Clearing label makes draw re-measure the next non-null text, since a null label always
		// passes its change check.
		label = null;
		textSize = diameter / 7.0f;
		// Only a nonzero value under key 1792 overrides the color; otherwise -1 stays, which tells
		// draw to use skin color 6.
		if(component.getColor(1792) != 0)
			textColor = component.getColor(1792);
		
		// Uses the skin scale when it is positive, otherwise 1, as a brightness multiplier for the
		// ring and knob shaders.
		float colMod = skin != null && skin.scale > 0 ? skin.scale : 1;
		
		// Only a nonzero value under key 2048 replaces the default red accent.
		if(component.getColor(2048) != 0) accentColor = component.getColor(2048);
			
		// Both ring shaders run from a brighter center color to a darker one at the dial radius
		// and repeat beyond it. The dim shader uses the accent color (alpha to 0.7 * alpha); the
		// bright shader uses skin color 9 (0.9 to 0.5).
		dimShader = new RadialGradient(centerX, centerY,
				Math.min(centerY, centerX),  DeviceUtils.scaleColor(accentColor, alpha * 1 *  colMod),  DeviceUtils.scaleColor(accentColor, alpha * .7f *  colMod), Shader.TileMode.REPEAT);
		brightShader = new RadialGradient(centerX, centerY,
				Math.min(centerY, centerX),  DeviceUtils.scaleColor(skin.getColor(9), .9f *  colMod),  DeviceUtils.scaleColor(skin.getColor(9), .5f *  colMod), Shader.TileMode.REPEAT);
		
		// 28 points on a circle of 0.75 * radius, relative to the center. Index 21 is where the
		// knob marker sits.
		tickPositions = circlePoints((int)(radius * .75f), 28);
		
		// The knob gradient's center lies 3 pixels right of and 3 pixels above the marker at tick
		// 21, with a radius slightly under the marker's, which shades it off-center.
		knobShader = new RadialGradient(centerX + tickPositions[0][21] + 3, centerY + tickPositions[1][21] - 3,
				ringInset * 0.95f,  DeviceUtils.scaleColor(accentColor, alpha * 1 *  colMod),  DeviceUtils.scaleColor(accentColor, alpha * .8f *  colMod), Shader.TileMode.CLAMP);
		
		// If ring bitmaps of this diameter already exist, rebuilding is skipped, but ringWidth and
		// innerRect are still set because draw needs them. Returning here also keeps the +5 degree
		// adjustment of angleTable row 4 below from being applied again.
		if(ringBitmaps != null && ringBitmaps[0] != null &&
				ringBitmaps[0].getWidth() == diameter) // bitmaps already fit
		{
			// Final stroke width for the value arc and the highlight bounds. innerRect is inset by
			// radius / 2 + scale per side: diameter 100, radius 50 and scale 1 give a 48-pixel
			// face square.
			ringWidth = (int) (diameter / 4F);
			innerRect = new Rect(bounds);
			innerRect.inset((int) (radius / 2 + scale), (int) (radius / 2 + scale));
			return;
		}
		
		// Degrees to rotate each of the 28 oval cut-outs about its own tick point.
		tickRotations = new int[]{0, 10,
								  0, 40,
								  0, 70,
								  0, 90,
								  0, 110,
								  0, 140,
								  0, -10,
								  0, 10,
								  0, 30,
								  0, 70,
								  0, 90,
								 0, -70,
								  0, -30,
								  0, -10};
		
		// Each cut-out is an oval 2 * joinX wide and 2 * joinY tall at a tick point, in bitmap
		// coordinates (origin at the corner, so radius is added instead of centerX). Radius 50
		// gives a 20 x 10 oval.
		tickPaths = new Path[28];
		
		rotationMatrix = new Matrix();
		int joinX = (int)(radius / 5f);
		int joinY = (int)(radius / 9f);
		for (int step = 0; step < tickPositions[0].length; step++) {
			RectF rect = new RectF(radius + tickPositions[0][step]
					- joinX, radius + tickPositions[1][step] - joinY, radius
					+ tickPositions[0][step] + joinX, radius + tickPositions[1][step]
					+ joinY);
			Path cap = new Path();
			cap.addOval(rect, Path.Direction.CCW);
			rotationMatrix.setRotate(tickRotations[step], radius
					+ tickPositions[0][step],
					radius + tickPositions[1][step]);
			cap.transform(rotationMatrix);
			tickPaths[step] = cap;
		}
		
		
		// Rounded up to an even number, so radius 50 gives 25, which becomes 26. It serves as the
		// face circle radius and as the face bitmap's center.
		int dotParam = (int)(radius / 2);
		if((dotParam % 2) == 1) dotParam++;
		
		// 32 points for the decoration dots; they are used two steps apart, starting at j.
		float[][] dotPoints = circlePoints((int)(radius/2 - scale), 32);		
		
		// Three overlays: index 0 for the normal arc, 1 for cycle mode, 2 for the precalculated
		// ring. Each is first looked up in the skin under 32 + j, and only missing ones are
		// painted and registered.
		ringBitmaps = new Bitmap[3];
		Rect ovRect = new Rect(0, 0, diameter, diameter); 
		RectF cRect = new RectF(diameter * .12f, diameter * .12f, diameter * .88f, diameter * .88f);
		
		for(int j = 0; j < ringBitmaps.length; j++){
			ringBitmaps[j] = skin.findBitmap(32 + j, diameter, diameter);
			if(ringBitmaps[j] == null){
				ringBitmaps[j] = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
				
				Canvas c = new Canvas(ringBitmaps[j]);
				
				// Even indices paint a dark disc into a scratch bitmap, punch holes with CLEAR,
				// copy it over, then add a shadow. Index 0 cuts tick ovals and index 2 a dashed
				// ring.
				if(j % 2 == 0) {
					Paint p00 = new Paint();
					
					Bitmap rb = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
					Canvas rc = new Canvas(rb);
					Paint rp = new Paint();
					rp.setShader(new LinearGradient(centerX - scale * 20, -20 * scale,
							centerX, centerY, 0xff222222, 0xff000000, Shader.TileMode.CLAMP));
		
					rc.drawCircle(diameter/2, diameter/2, radius, rp); 
					
					rp.setShader(null);
					rp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					if(j < 2){
					for (int step = 0; step < tickPositions[0].length; step++) {
						// Only odd ticks are cut; for index 0, ticks 19, 21 and 23 around the knob
						// marker stay solid.
						if((step % 2 == 0) || (j == 0 && (step >= 19 && step <= 23))) continue;
						rc.drawPath(tickPaths[step], rp);
					}}
					else {
						// dashed ring instead of cut-outs
						Paint dashPaint = new Paint();
						dashPaint.setStyle(Paint.Style.STROKE);
						dashPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						dashPaint.setStrokeWidth(radius * .3f);
						// Dash and gap are 3 and 1.5 times scale on small dials (radius / scale <
						// 50), otherwise 6 and 3.5 times scale. The dashes run 270 degrees from
						// 135 along the 12%–88% rectangle.
						dashPaint.setPathEffect(new DashPathEffect(new float[]{(radius / scale < 50 ? 3.0f : 6.0f) * scale, (radius / scale < 50 ? 1.5f : 3.5f) * scale}, 0));
						rc.drawArc(cRect, 135, 270, false, dashPaint);
					}
					rp.setXfermode(null);
					c.drawBitmap(rb, null, ovRect, p00);
					// The scratch bitmap's content has already been copied into the overlay, so it
					// is released right away.
					rb.recycle();
					
					// A circle of 1.5 * radius centered 1.52 * diameter down covers only the lower
					// part: for diameter 100 its top is at y = 77. SRC_ATOP keeps the shadow off
					// the punched holes.
					Bitmap outShadow = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
					Canvas oc = new Canvas(outShadow);
					
					Paint op = new Paint();
					op.setAntiAlias(true);
					op.setColor(0xff1f1f1f);
					oc.drawCircle(diameter/2, (diameter * 1.52f), radius * 1.5f, op);
					
					op.setShader(new LinearGradient(diameter / 2 -100, -50, diameter / 2,
							diameter, 0xff888888, 0xff000000, Shader.TileMode.CLAMP));
					oc.drawCircle(diameter/2, (diameter * 1.52f) + 2, radius * 1.5f, op);
					op.setShader(null);
					p00.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
					c.drawBitmap(outShadow, null, ovRect, p00);
									
					outShadow.recycle();
				}
				else {
						// Index 1 paints the disc directly and cuts every odd tick without
						// exceptions.
						Paint p = new Paint();
						p.setShader(new LinearGradient(centerX - scale * 20, -20 * scale,
								centerX, centerY, 0xff222222, 0xff000000, Shader.TileMode.CLAMP));
				
						c.drawCircle(diameter/2, diameter/2, radius, p); 
						
						p.setShader(null);
						p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						
						for (int step = 0; step < tickPositions[0].length; step++) {
							if(step % 2 == 0) continue;
							c.drawPath(tickPaths[step], p);
						}
						p.setXfermode(null);
				}
				// Below 540 no face bitmaps exist, so the face decoration is baked into each ring
				// overlay, clipped to the dotParam circle.
				if(dimension < 540)
				{
					Path outlineClip = new Path();
					outlineClip.addCircle(diameter/2, diameter/2, dotParam, Path.Direction.CCW);
					c.clipPath(outlineClip, Region.Op.INTERSECT);
					outlineClip.reset();
				
					LinearGradient shine = new LinearGradient(-10, -10, 300, 200, 0x22000000, 0x44ffffff, Shader.TileMode.CLAMP);
							
					fillPaint.setShader(shine);
					c.drawCircle(diameter/2, diameter/2, dotParam, fillPaint);
					fillPaint.setShader(null);
				
					highlightShader = new RadialGradient(diameter/2 +12*scale2, diameter/2+16*scale2,
							dotParam * 1.3f,  0xff333333,  0xff565454, Shader.TileMode.REPEAT);
				
					fillPaint.setShader(highlightShader);
					c.drawCircle(diameter/2, diameter/2, dotParam - Math.max(2, radius / 15f), fillPaint);
					fillPaint.setShader(null);
				
					fillPaint.setColor(0xff000000);
				
					// Dot radius is radius / 11 for dials under 100 pixels, otherwise radius / 15,
					// and at least 1. Starting at index j shifts the 16 dots by one position
					// between overlays.
					int rad = (int)Math.max(1, radius / (diameter < 100 ? 11f : 15f));
					for (int step = 0; step < 32; step += 2)
						c.drawCircle(diameter / 2 + dotPoints[0][(j + step) % 32], diameter / 2 + dotPoints[1][(j + step) % 32],  rad, fillPaint);
				
					strokePaint.setColor(0xff000000);
					strokePaint.setStrokeWidth(Math.max(2, diameter / 100));
				
					// inner ring
					int innerRadius = (int)(dotParam - scale - rad * 2);
					c.drawCircle(diameter / 2, diameter / 2, innerRadius, strokePaint);
					int innerRadius2 = (int)(innerRadius - strokePaint.getStrokeWidth());
					strokePaint.setColor(0xff666666);
					c.drawCircle(diameter / 2, diameter / 2, innerRadius2, strokePaint);
				}
				// Registering under 32 + j lets findBitmap return the same overlay to other dials
				// of this diameter.
				skin.addBitmap(ringBitmaps[j], 32 + j);
			}	
		}
		
		// Moves the single-bar start angles for values 7 to 9 by 5 degrees, for example 307 to
		// 312.
		angleTable[4][7] = angleTable[4][7] + 5;
		angleTable[4][8] = angleTable[4][8] + 5;
		angleTable[4][9] = angleTable[4][9] + 5;
		
		ringWidth = (int) (diameter / 4F);
		innerRect = new Rect(bounds);
		innerRect.inset((int) (radius / 2 + scale), (int) (radius / 2 + scale));
		
		// Face bitmaps are built only when the screen's smaller side is at least 540.
		if(dimension < 540) return;
		
		// Recentered for face bitmap coordinates, whose center is (dotParam, dotParam).
		highlightShader = new RadialGradient(dotParam +8*scale2, dotParam+12*scale2,
				dotParam * 1.3f,  0xff444444, 0xff767474, Shader.TileMode.REPEAT);
		LinearGradient plasmaChrome = new LinearGradient(centerX - scale * 20, -20 * scale,
				centerX, y, 0x44777777 , 0x22000000, Shader.TileMode.CLAMP);
		
		faceBitmaps = new Bitmap[2];
		for(int j = 0; j < faceBitmaps.length; j++){
			// Square of radius - scale (49 pixels for radius 50 and scale 1), cached under ids 35
			// and 36; draw stretches it into innerRect.
			faceBitmaps[j] = skin.findBitmap(35 + j, (int)(radius - scale), (int)(radius - scale));
			if(faceBitmaps[j] == null){
				faceBitmaps[j] = Bitmap.createBitmap((int)(radius - scale), (int)(radius - scale), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(faceBitmaps[j]);
				
				Path roundRect = new Path();
				roundRect.addCircle(dotParam, dotParam, dotParam - scale, Path.Direction.CCW);
				c.clipPath(roundRect, Region.Op.INTERSECT);
				roundRect.reset();
				
				fillPaint.setShader(plasmaChrome);
				c.drawCircle(dotParam, dotParam, dotParam - scale, fillPaint);
				fillPaint.setShader(null);
				
				fillPaint.setShader(highlightShader);
				c.drawCircle(dotParam, dotParam, dotParam - Math.max(2, radius / 15f), fillPaint);
				fillPaint.setShader(null);
				
				// Dot radius is divided by scale as well, with a floor of 2 * scale.
				int rad = (int)Math.max(2 * scale, radius / (scale * (diameter < 100 ? 11f : 15f)));
				LinearGradient y7 = new LinearGradient(centerX * .8f, -centerY *.2f, centerX, centerY, 0xff555555, 0xff222222, Shader.TileMode.CLAMP);
				
				fillPaint.setShader(y7);
				// j + step never exceeds 31, so no wrap is needed. The two bitmaps' dots differ by
				// one position, which is the frame pair draw alternates through flip.
				for (int step = 0; step < 32; step += 2)
					c.drawCircle(dotPoints[0][j + step] + dotParam, dotPoints[1][j + step] + dotParam,  rad, fillPaint);
				fillPaint.setShader(null);
				
				y7 = new LinearGradient(centerX * .8f, -centerY *.2f, centerX, centerY, 0xff484848, 0xff1a1a1a, Shader.TileMode.CLAMP);
				
				strokePaint.setShader(y7);
				strokePaint.setStrokeWidth(3 * scale);
				// Dials where the ring radius falls below 75% of dotParam get a thinner stroke:
				// dotParam 26 at scale 2 gives 18 < 19.5, so the width is 4 instead of 6.
				float ringRadius = (int)(dotParam - 4 * scale);
					if(ringRadius < dotParam * .75f)
						strokePaint.setStrokeWidth(2 * scale);
					c.drawCircle(dotParam, dotParam, ringRadius, strokePaint);
				strokePaint.setShader(null);
				strokePaint.getStrokeWidth();
				strokePaint.setColor(0xff666666);
				
				// Stored under 35 or 36 for reuse by findBitmap.
				skin.addBitmap(faceBitmaps[j], (j == 0 ? 35 : 36));
			}
		}
		
		} catch (Exception e) {
			// Prints the failure; sizes computed before it stay in effect.
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Reads the component state anew on each call and relies on the geometry prepared in
	 * setGeometry.
	 */
	@Override
	public void draw(Canvas g) {
		
		try {
			
		// Key 0 greater than 0 means on. Key 32 selects the face type (1 sign level, 2 or 3
		// overlay shading), and key 34 the arc style.
		boolean state = component.getColor(0) > 0;
			
		int tp = component.getColor(32);
		int style = component.getColor(34);
		boolean signLevel = tp == 1;
		boolean oscDisplay = tp == 2;
		boolean overlayIndex = tp == 3;
		
		// flag field for draw parameters:
		// bit 0 (0x0001): cycle mode
		// bit 1 (0x0002): shaded knob marker
		// bit 2 (0x0004): bright
		// bit 3 (0x0008): color 9 in highlighted badge
		// bit 4 (0x0010): label pad
		// bit 5 (0x0020): highlighted
		// bit 6 (0x0040): precalculated ring
		// bit 7 (0x0080): flip on even sweep
		// bit 8-9: indicator mode
		
		int flags = component.getColor(38);
		
		boolean pulse = (flags & 0x0001) != 0;

		boolean animate = (flags & 0x0002) != 0;
		boolean bright = (flags & 0x0004) != 0;
		boolean xmasFilling = (flags & 0x0008) != 0;

		boolean shadowMode = (flags & 0x0010) != 0;
		highlighted = (flags & 0x0020) != 0;
		boolean precalc = (flags & 0x0040) != 0;
		boolean labelNs = (flags & 0x0080) != 0;
		
		// Bits 8 and 9 give 0 to 3. A change from the previous call arms flashFrames for one
		// frame; mode 3 draws no glyph.
		int indStatus = (flags >> 8) & 0x0003;
		if(indStatus != indicatorMode){
			indicatorMode = indStatus;
			flashFrames = 1;
		}
		
		// Key 33 is shown in the badge plus one, so 0 displays as 1.
		int bm = component.getColor(33);
		
		Object o = component.getValue2(39);
		String h = o != null ? o.toString() : null; // label
		// Re-measures only when the text changes, ignoring case. spare becomes the total advance
		// width used to center the label, and offsets is enlarged only when it is too short.
		if (h != null && (label == null || !h.equalsIgnoreCase(label))) {
			label = h;
			spare = 0;
			if(offsets == null || offsets.length < label.length())
				offsets = new float[label.length()];
			
			extraPaint.setTextSize(textSize);
			extraPaint.getTextWidths(label, offsets);
			
			for(int l = 0; l < label.length(); l++) spare += offsets[l];
		}
			
			// Black disc, then the background gradient inset by scale, leaving a one-scale dark
			// rim.
			fillPaint.setColor(0xff000000);
			g.drawCircle(centerX, centerY, radius, fillPaint);// base 1
			fillPaint.setShader(backgroundShader2);
			g.drawCircle(centerX, centerY, radius - scale, fillPaint);
			fillPaint.setShader(null);
		
		strokePaint.setShader(bright ? brightShader : dimShader);
		strokePaint.setStrokeWidth(ringWidth);
		// Cycle mode draws a 120-degree arc whose start is twice the low 16 bits minus 60;
		// position 90 covers 120 to 240 degrees.
		if(pulse){
			packedValue = component.getColor(35);
			g.drawArc(arcBounds, ((packedValue & 0xffff) * 2) - 60, 120.0f,
					false, strokePaint);
			
			// flip toggles on every fifth cycle-mode draw, swapping the face bitmaps.
			tick++;
			if(tick > 4){
				flip = !flip;
				tick = 0;
			}
			
			// The shift keeps the sign, so a negative packed value skips the gray 24-degree marker
			// for the active bar. The marker is drawn only when not bright.
			int cyclerActiveBar = (packedValue >> 16);
			if(cyclerActiveBar >= 0 && !bright){
				strokePaint.setShader(null);
				strokePaint.setColor(0xff777777); 
				g.drawArc(arcBounds, angleTable[4][cyclerActiveBar], 24f, false, strokePaint);
			}
		}
		else {
			// A negative value from key 35 draws no arc.
			int value = component.getColor(35);
			if(value >= 0){
				// Style 0 draws one 24-degree bar; styles 1 and 3 take start and sweep from rows
				// 0/1 and 2/3. For example, style 1 with value 5 starts at 258 and sweeps 25.
				switch (style) {
				case 0:
					g.drawArc(arcBounds, angleTable[4][value], 24f,
							false, strokePaint);
					break;
				case 1:
				g.drawArc(
						arcBounds,
						angleTable[0][value],
						angleTable[1][value], false, strokePaint);
				break;
			case 2:
				// Sweeps that are multiples of 27 map through row 6 (54 gives index 2, so 75
				// degrees); other sweeps are drawn as given. The precalc flag stretches the sweep
				// by 1.021 from 132 degrees, and bit 7 toggles flip on even sweeps.
				sweep = component.getColor(37);
				if (!precalc)
					g.drawArc(arcBounds, 133f, sweep % 27 == 0 ? angleTable[6][sweep/27]
							: sweep, false, strokePaint); 
				else {
					if (labelNs && sweep % 2 == 0) 
						flip = !flip;
					g.drawArc(arcBounds, 132f, sweep * 1.021f,
							false, strokePaint);
				}
				break;
			case 3:
				g.drawArc(arcBounds, angleTable[2][value],
						angleTable[3][value], false, strokePaint);
			}}}
		
		strokePaint.setShader(null);
		
		// The overlay is chosen by mode: 2 for precalc, 1 for cycle, otherwise 0, each stretched
		// into faceRect.
		if (precalc)
			g.drawBitmap(ringBitmaps[2], null, faceRect, fillPaint);
		else
			g.drawBitmap(ringBitmaps[(pulse ? 1 : 0)], null, faceRect, fillPaint);

		fillPaint.setShader(edgeShader);
		g.drawCircle(centerX, centerY, radius, fillPaint);
		fillPaint.setShader(null);

		if(!pulse){
			// Tick highlight, only for bright, on, non-precalc, non-cycle dials, centered on key
			// 36's angle plus 145. Each arc is one scale larger and 2 degrees wider: 4 degrees
			// from +143, then 6 degrees from +142.
			if(bright && state && !precalc){
				startAngle = component.getColor(36);
				strokePaint.setStrokeWidth(2 * scale);
				strokePaint.setColor(0x99000000 | skin.getColor(6) & 0xffffff);
				highlightBounds.set(offsetX + ringWidth - 2, offsetY + ringWidth - 2,
						offsetX + diameter - ringWidth + 2, offsetY + diameter - ringWidth + 2);
				
				int highlightSteps = 8, 
					gap = 4;
				
				// Eight steps at scale 1 and ten at other scales of 1 or more. Six steps when
				// scale < 1 or the dial is narrow (under 45 * scale below scale 2, under 61 *
				// scale from scale 2).
				if(scale >= 1){
					if(scale != 1) highlightSteps = 10;
					if(scale < 2 &&
							x < scale * 45 || (scale >= 2 && x < scale * 61))
						highlightSteps = 6;}
				else if(scale < 1) highlightSteps = 6;
				
				for(int i = 0; i < highlightSteps; i++){
					highlightBounds.left -= scale; 
					highlightBounds.top -= scale;
					highlightBounds.right += scale; 
					highlightBounds.bottom += scale;
					g.drawArc(highlightBounds, startAngle + 145 - (gap / 2), gap, false, strokePaint);
					gap += 2;
				}
			}
			
			// Bit 1 shades the marker with knobShader; otherwise it is solid black.
			if(animate) {
				fillPaint.setShader(knobShader);
			}
			else
				fillPaint.setColor(0xff000000);
			g.drawCircle(centerX + tickPositions[0][21], centerY + tickPositions[1][21], ringInset, fillPaint);
			fillPaint.setShader(null);
		}
		
		int halfRadius = radius / 2;
		
		if(dimension > 540 || signLevel){
			fillPaint.setColor(skin.getColor(2));
			fillPaint.setShader(null);
		}
		
		strokePaint.setColor(0xff111111);
		// Width x / (scale * 100), at least 1.
		float stroke = Math.max(1, x / (scale * 100));
		strokePaint.setStrokeWidth(stroke);
		
		// Draws a face bitmap only when the smaller screen side exceeds 540; flip chooses the
		// frame.
		if(dimension > 540)
			g.drawBitmap(faceBitmaps[flip ? 0 : 1], null, innerRect, null);
		
		// Truncated 45% of the face square: 48 pixels give 21.
		float faceSize = (int)((innerRect.right - innerRect.left)  * .45f);
				
		// The sign-level face is a gradient in skin color 3 with its alpha masked, brighter when
		// highlighted, inside a dark ring 0.1 * faceSize thick.
		if(signLevel){
			RadialGradient xmasGradient = new RadialGradient(centerX * 1.05f, centerY * 1.05f, halfRadius - 4, 
					DeviceUtils.scaleColor(skin.getColor(3) & 0xaaffffff, highlighted ? 1f : .6f), 
					DeviceUtils.scaleColor(skin.getColor(3) & 0x99ffffff, highlighted ? .85f : .45f), Shader.TileMode.CLAMP);
			
			fillPaint.setShader(xmasGradient);
			
			g.drawCircle(centerX, centerY, faceSize * .9f, fillPaint);
			fillPaint.setShader(null);
			
			strokePaint.setStrokeWidth(faceSize * .1f);
			strokePaint.setColor(0xaa111111);
			
			g.drawCircle(centerX, centerY, faceSize * .95f, strokePaint);
		}
		else if(shadowMode && labelVisible && label.length() > 1 || oscDisplay || overlayIndex) {
			RadialGradient offPads = new RadialGradient(centerX, centerY, halfRadius * 1.2f, 
					0xff000000, 0x00333333, Shader.TileMode.CLAMP);
			fillPaint.setShader(offPads);
			g.drawCircle(centerX, centerY, faceSize, fillPaint);
			fillPaint.setShader(null);
		}

		if(badgeEnabled){
			// Plain state uses a dark badge; its text is skin color 2 (dark gray in compact scheme
			// 1) when on, color 1 when off. Highlighted or bright uses a lit fill with black text.
			if (!highlighted && !bright) {
				fillPaint.setColor(skin.getColorScheme() == 1 ? 0xaa111111 : 0xff000000);
				if(state)
					extraPaint.setColor(skin.getColorScheme() == 1
							&& skin.compact ? 0xff222222
							: skin.getColor(2));
				else
					extraPaint.setColor(skin.getColor(1));
			} else {
				fillPaint.setShader(null);
				fillPaint.setColor(skin.getColor(bright && xmasFilling ? 9 : 2));
				if(!bright && skin.getColorScheme() == 1)
					fillPaint.setColor(0xff777777);
				extraPaint.setColor(0xff000000);
			}
			
			// The text is one scale smaller than the badge. High-density dials no wider than 68 *
			// scale force the text to skin color 2.
			float bSize = badgeSize - (1f * scale);
			if(scale > 2 && x <= scale * 68)
				extraPaint.setColor(skin.getColor(2));

			
			extraPaint.setTextSize(bSize);
			
			// Dials within 20 * scale of the screen's left edge get the circle top-left; others
			// top-right.
			if(badgeMode < 0) {
				g.drawCircle(screenLocation2[0] < scale * 20 ? (badgeSize / 2) + 1f : x - (badgeSize / 2), badgeSize / 2 + scale, (badgeSize / 2) + scale,
					fillPaint);
				bm++;
				g.drawText(String.valueOf(bm), screenLocation2[0] < scale * 20 ? badgeTextX : x -  (badgeTextX + 6f * scale), (badgeSize / 2) + (extraPaint.getTextSize() / 2), extraPaint);
			}
			else if(badgeMode == 0) {
				// Number-only mode is always left-aligned; when bright, its text uses color 9 at
				// 0.75.
				if(bright){
					extraPaint.setColor(DeviceUtils.scaleColor(skin.getColor(9), .75f));
				}
				bm++;
				g.drawText(String.valueOf(bm), badgeTextX, (badgeSize / 2) + ((badgeSize - 2) / 2), extraPaint);
			}
			else if(badgeMode == 1) {
				// Mode 1 always uses the right edge. Modes above 1 draw no badge.
				g.drawCircle(x - (badgeSize / 2), badgeSize / 2 + 1f, (badgeSize / 2) + scale,
					fillPaint);
					bm++;
					g.drawText(String.valueOf(bm), x -  (badgeTextX + 6f * scale), (badgeSize / 2) + ((badgeSize - 2) / 2), extraPaint);
				}
			}

			// Masking with 0xaf lowers the skin color's alpha: 0xff123456 becomes 0xaf123456.
			extraPaint.setColor((textColor != -1 ? textColor : skin.getColor(6) & 0xafffffff));
			
			if (label != null && label.length() > 0) {
				// The box width is the measured label width plus 5 * scale on each side; its
				// height comes from setGeometry.
				labelBox.set(centerX - spare / 2 - 5f * scale, labelBox.top, centerX + spare / 2  + 5f * scale, labelBox.bottom);
				fillPaint.setColor(0x88101010);
				g.drawRoundRect(labelBox, 4 * scale, 4 * scale, fillPaint);
					extraPaint.setTextSize(textSize);
					g.drawText(label, centerX - spare / 2, y * .7f + textSize / 2, extraPaint);
			}
			
			// The glyph shows while flashFrames is positive. Narrow dials (x / scale < 50) use a
			// thin amber stroke, others a thick translucent dark one.
			if (flashFrames > 0) {
				if (x / scale < 50) {
					strokePaint.setColor(0xffeeaa00);
					strokePaint.setStrokeWidth(Math.min(2f, scale));
				} else {
					strokePaint.setColor(0x66111111);
					strokePaint.setStrokeWidth(3f * scale);
				}
				// Mode 0 draws a circle, mode 1 a circle plus a diagonal, mode 2 a vertical line,
				// each sized 0.2 * radius.
				if (indicatorMode == 0) {
					g.drawCircle(centerX + scale, centerX + scale, radius * 0.2f, strokePaint);
				}
				else if (indicatorMode == 1) {
					g.drawCircle(centerX + scale, centerX + scale, radius * 0.2f, strokePaint);
					g.drawLine(centerX - radius * 0.1f, centerX + radius * 0.1f, centerX + radius * 0.1f, centerX - radius * 0.1f,strokePaint);
				}
				else if (indicatorMode == 2) {
					g.drawLine(centerX + scale, centerX + radius * 0.2f, centerX + scale, centerX - radius * 0.2f,strokePaint);
				}
				
				// One decrement per call, so a count of 1 shows the glyph for a single frame.
				flashFrames--;
				
				// Restores the default dark stroke for the next call.
				strokePaint.setColor(0xff111111);
			}
			
			// When off, a translucent gray veil dims the whole dial.
			if(!state){
				fillPaint.setColor(0x66383838);
				g.drawCircle(centerX, centerY, radius, fillPaint);
			}

			} catch (Exception e) {
				// Prints the failure; the remaining steps of this frame are skipped.
				e.printStackTrace();
			}
	}
	
}
