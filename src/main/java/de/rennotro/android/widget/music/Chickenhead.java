/*
 * Draws a rotary knob from two cached bitmaps: a scale, either ticks or a dashed arc with step
 * ticks when stepCount is non-zero, and a needle. updateLayout builds both bitmaps from two point
 * rings, at the full and at 0.8 of outerRadius. onDraw rebuilds the layout when the view size
 * changes by more than 10 px. It maps normalizedValue onto a 270 degree sweep starting at -45,
 * then draws the needle bitmap rotated by that angle round the centre, over the unrotated scale.
 * setStepCount redraws only the scale.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A stepped or continuous rotary dial. The scale and the needle are pre-rendered into bitmaps
 * of the view's size, drawn round its centre with the shorter side's radius, and each frame only
 * the needle bitmap is rotated.
 */
public class Chickenhead extends Encoder {
	private Bitmap scaleBitmap, needleBitmap;
	private int stepCount;
	private Matrix rotationMatrix = new Matrix();
	/**
	 * Starts at -1 so that the first stepped draw, at any index from 0 up, computes the angle.
	 */
	private int stepIndex = -1;
	/**
	 * Inner ring of tick end points at 0.8 of outerRadius, in view coordinates; row 0 holds x and
	 * row 1 holds y, indexed like dotPositions.
	 */
	private float [][] outerPoints;
	private float angle;
	private boolean isBipolar;
	
	public Chickenhead(Context context) {
		this(context, null);
	}
	
	public Chickenhead(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public Chickenhead(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		isBipolar = true;
		interactionMode = 1;
	}
	
	private void drawScale() {
		scaleBitmap = Bitmap.createBitmap(lastWidth, lastHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(scaleBitmap);
		strokePaint.setStrokeWidth(density);
		int color = getCustomColor(2);
		// An unset custom color 2 (zero) falls back to grey.
		if (color == 0x0)
			color = 0xffaaaaaa;
		strokePaint.setColor(color);
		if (stepCount == 0) {
			// Continuous dial: a tick every 10th table index, from the inner ring to the outer
			// ring; indices 120 to 150 fall in the skipped range and leave a gap.
			for (int i = 0; i < angleRange; i += 10) {
				if (i > 118 && i < 157)
					continue;
				c.drawLine(outerPoints[0][i], outerPoints[1][i], dotPositions[0][i], dotPositions[1][i], strokePaint);
			}
		} else {
			// Stepped dial: a translucent dashed band behind the ticks. Its stroke is 0.3
			// outerRadius wide and centred 0.15 outerRadius inside the shorter half-side, so its
			// outer edge reaches that half-side; drawArc starts at 135 degrees and sweeps 270.
			strokePaint.setStrokeWidth(outerRadius * 0.3f);
			// ANDing caps the alpha at 0x88 and keeps the RGB, so the default 0xffaaaaaa becomes
			// 0x88aaaaaa.
			strokePaint.setColor(0x88ffffff & color);
			strokePaint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
			RectF rf = new RectF();
			float arcRadius = Math.min(center, centerY) - outerRadius * 0.15f;
			rf.set(center - arcRadius, centerY - arcRadius, center + arcRadius, centerY + arcRadius);
			c.drawArc(rf, 135, 270, false, strokePaint);
			// The dash effect and wide stroke are cleared because strokePaint is shared, and later
			// strokes such as the needle outline must draw solid.
			strokePaint.setPathEffect(null);
			strokePaint.setStrokeWidth(density);
			strokePaint.setColor(color);
			// Integer step size. For example, stepCount 8 gives 16, which draws ticks at 0, 16,
			// ..., 128. A stepCount above 135 draws a tick at every index.
			int ang, step = Math.max(1, (int)(135f / (float)stepCount));
			for (int i = 0; i <= 135; i += step) {
				// Index i is shifted by 157 and wrapped past 179: i 0 gives 157, i 23 gives 0 and
				// i 135 gives 112, so the ticks cover 157 to 179 and then 0 to 112.
				ang = i + 157;
				if (ang >= 180)
					ang -= 180;
				strokePaint.setColor(0xaaffffff & color);
				c.drawLine(outerPoints[0][ang], outerPoints[1][ang], dotPositions[0][ang], dotPositions[1][ang], strokePaint);
			}
		}
	}
	
	/**
	 * Renders the needle bitmap unrotated, since onDraw rotates the whole bitmap. It draws a disc
	 * of 0.41 outerRadius, then a quadrilateral through points halfway between the two rings at
	 * indices 2, 81, 99 and 178, in custom color 1 (black by default). Last comes a marker line
	 * along centerY in custom color 2 (grey by default).
	 */
	private void isInGroup() {
		needleBitmap = Bitmap.createBitmap(lastWidth, lastHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(needleBitmap);
		int color = getCustomColor(1);
		if (color == 0x0)
			color = 0xff000000;
		fillPaint.setColor(color);
		c.drawCircle(center, centerY, outerRadius * 0.41f, fillPaint);
		Path p = new Path();
		p.moveTo((dotPositions[0][2] + outerPoints[0][2])/2f, (dotPositions[1][2] + outerPoints[1][2])/2f);
		p.lineTo((dotPositions[0][81] + outerPoints[0][81])/2f, (dotPositions[1][81] + outerPoints[1][81])/2f);
		p.lineTo((dotPositions[0][99] + outerPoints[0][99])/2f, (dotPositions[1][99] + outerPoints[1][99])/2f);
		p.lineTo((dotPositions[0][178] + outerPoints[0][178])/2f, (dotPositions[1][178] + outerPoints[1][178])/2f);
		p.close();
		strokePaint.setColor(0xaa181818);
		strokePaint.setStrokeWidth(density * 2);
		// The dark outline is stroked before the fill is drawn over it, so only the outer half of
		// the 2dp stroke stays visible.
		c.drawPath(p, strokePaint);
		fillPaint.setColor(color);
		c.drawPath(p, fillPaint);
		color = getCustomColor(2);
		if (color == 0x0)
			color = 0xff777777;
		strokePaint.setColor(color);
		strokePaint.setStrokeWidth(density * 3);
		// The marker starts 2dp right of the index-0 midpoint and runs outerRadius/5 further along
		// the x axis.
		c.drawLine((dotPositions[0][0] + outerPoints[0][0])/2f + density * 2, centerY, (dotPositions[0][0] + outerPoints[0][0])/2f + outerRadius/5, centerY, strokePaint);
	}
	
	private void updateLayout() {
		// Must run before drawScale and isInGroup, which draw from the point tables.
		// The 4dp inset keeps the outer ticks inside the view.
		outerRadius = Math.min(center, centerY) - (int)(density * 4);
		// Adding center and centerY to every entry places the table in view coordinates. Example:
		// a 200x160 view at density 2 gives center 100, centerY 80, outerRadius 80-8 = 72 and an
		// inner ring radius of (int)57.6 = 57.
		dotPositions = buildDotPositions(outerRadius, angleRange);
		for (int i = 0; i < dotPositions[0].length; i++) {
			dotPositions[0][i] += center;
			dotPositions[1][i] += centerY;
		}
		outerPoints = buildDotPositions((int)(outerRadius * 0.8f), angleRange);
		for (int i = 0; i < outerPoints[0].length; i++) {
			outerPoints[0][i] += center;
			outerPoints[1][i] += centerY;
		}
		drawScale();
		isInGroup();
	}
	
	/**
	 * Always forces incrementMode true, whatever the caller passes, and keeps the dial bipolar.
	 */
	@Override
	public void configure(boolean incrementMode, int stepCount, boolean isParameter, boolean isModulation) {
		super.configure(true, stepCount, isParameter, isModulation);
		isBipolar = true;
	}
	
	@Override
	protected int getSuggestedMinimumHeight() {
		return (int)(density * 120);		
	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		return (int)(density * 120);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// A change of more than 10 px in either dimension clears the cached size, so the block
			// below rebuilds the layout and both bitmaps. Smaller changes keep the old bitmaps,
			// and the scale is stretched to the clip bounds.
			if (Math.abs(lastHeight - getHeight()) > 10 || Math.abs(lastWidth - getWidth()) > 10)
				lastWidth = lastHeight = -1;
			if (lastWidth <= 0 && lastHeight <= 0) {
				updateClipBounds(canvas);
				center = lastWidth / 2;
				centerY = lastHeight / 2;
				// Provisional only; updateLayout replaces it with the inset radius.
				outerRadius = Math.min(lastWidth, lastHeight) / 2;
				updateLayout();
			}
			canvas.getClipBounds(clipBounds);
			if (stepCount > 0) {
				// The angle is only recomputed when the quantised index changes. With stepCount 4
				// and normalizedValue 0.5, index is 2 and the angle is 2*67.5-45 = 90.
				int index = (int)(normalizedValue * stepCount);
				if (index != stepIndex) {
					angle = index * (270f / (float)stepCount) - 45;
					stepIndex = index;
				}
			} else
				angle = 270f * normalizedValue - 45;
			// -45 becomes 315, keeping in-range values between 0 and 360 before rotating.
			if (angle < 0)
				angle += 360;
			// The rotation pivots on the view centre; the matrix is reset after drawing so
			// rotations do not pile up across frames.
			rotationMatrix.postRotate(angle, center, centerY);
			canvas.drawBitmap(scaleBitmap, null, clipBounds, fillPaint);
			canvas.drawBitmap(needleBitmap, rotationMatrix, fillPaint);
			rotationMatrix.reset();
			drawEditFrame(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the scale depends on stepCount, so the needle bitmap is left as is; before the first
	 * layout nothing is drawn here, and onDraw builds both bitmaps.
	 */
	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
		if (lastWidth > 0 && lastHeight > 0)
			drawScale();
	}
}
