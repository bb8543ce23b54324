/*
 * Draws a round knob on a Canvas in layers. setGeometry caches gradients, two clip circles and two
 * 360-point rings around the center. draw then paints the face, the body with a ring of dots and
 * six grooves, the hub with its optional glow, and three needle marks clipped to the hub. The step
 * field persists between draws and picks which ring points the dots and marks use, so a new value
 * from the component turns them. fillPaint and strokePaint are shared, so each layer sets its own
 * shader or color before drawing.
 */
package de.rennotro.android.widget.skin.button;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;

public class DialRenderer extends SkinRenderer {
	protected int targetValue = 2, segmentCount = 360, step, position = 0;
	
	private int[] windowOrigin = new int[2]; 
	private Path outerClip, innerClip;
	private float[][] innerPoints;
    private RadialGradient glowShader;
    private LinearGradient bodyShader;
    private LinearGradient needleShader, hubShader, dotShader, faceShader;
    
	public DialRenderer(Skinnable component, Skin skin) {
		super(component, skin);
	}

	@Override
	public void setGeometry(int width, int height, float scale) {
		super.setGeometry(width, height, scale);
		try {
			int smaller = Math.min(screenWidth, screenHeight);
			// These replace the center SkinRenderer computed from x and y. With width 200 and
			// height 150, centerX is 100, centerY 75, diameter 150 and radius 75.
			centerX = width/2;
			centerY = height/2;
			diameter = Math.min(width, height);
			radius = Math.min(centerX, centerY);
	
			fillPaint.setARGB(255, 90, 90, 90);
			fillPaint.setAntiAlias(true);
			strokePaint.setAntiAlias(true);
			strokePaint.setARGB(255, 40, 40, 40);
			strokePaint.setStyle(Paint.Style.STROKE);
			
			faceShader = new LinearGradient(x*0.2f, 0, x*0.75f, y, 0x88222222, 0xAA000000, Shader.TileMode.CLAMP);
			bodyShader = new LinearGradient(x*0.2f, 0, x*0.75f, y, 0xff303030, 0xff121212, Shader.TileMode.CLAMP);
			new LinearGradient(x*0.2f, 0, x*0.75f, y, 0xff1c1c1c, 0xff080808, Shader.TileMode.CLAMP);
			dotShader = new LinearGradient(x*0.2f, 0, x*0.75f, y, 0x66282828, 0x440c0c0c, Shader.TileMode.CLAMP);
			needleShader = new LinearGradient(x*0.2f, 0, x*0.75f, y, 0xff181818, 0xff333333, Shader.TileMode.CLAMP);
			hubShader = new LinearGradient(x*0.2f, 0, x*0.75f, y, 0xff111111, 0xff181818, Shader.TileMode.CLAMP);
			
			// The mask drops the skin color's alpha, and the OR at the glow sets it to 0x55, so
			// 0x00FF8800 becomes 0x55FF8800. A non-zero component color replaces the skin color,
			// whole, before that OR.
			int col = skin.getColor(9) & 0xffffff;
			if(component.getColor(1792) != 0) col = component.getColor(1792);
			
			glowShader = new RadialGradient(centerX + 3 * this.scale, centerY + 2 * this.scale, 0.3f * x, col | 0x55000000, 0x00000000, Shader.TileMode.MIRROR);
			
			outerClip = new Path();
			outerClip.addCircle(centerX, centerY, radius - 2*this.scale, Path.Direction.CCW);
			innerClip = new Path();
			innerClip.addCircle(centerX, centerY, radius * 0.27f, Path.Direction.CCW);

			((View)component).getLocationOnScreen(windowOrigin);
			edgeShader = skin.createGradient(windowOrigin[0], windowOrigin[1] * -4);
			
			// Both rings hold 360 points from circlePoints, shifted from the origin to the dial
			// center. Outer points lie at 0.4 of the radius and place the needle marks; inner
			// points lie on the rim and place the dots.
			outerPoints = circlePoints((int)(radius * 0.4f), segmentCount);
			for(int i = 0; i < outerPoints[0].length; i++) {
				outerPoints[0][i] += centerX;
				outerPoints[1][i] += centerY;
			}
			innerPoints = circlePoints(radius, segmentCount);
			for(int i = 0; i < outerPoints[0].length; i++) {
				innerPoints[0][i] += centerX;
				innerPoints[1][i] += centerY;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			boolean onOff = component.getColor(0) > 0;
			
			component.getColor(32);
			
			boolean bipolar = (component.getColor(38) & 0x80) != 0;
			
			fillPaint.setShader(faceShader);
			canvas.drawCircle(centerX, centerY, radius, fillPaint);

			canvas.save();
			canvas.clipPath(outerClip, Region.Op.INTERSECT);
			fillPaint.setShader(bodyShader);
			canvas.drawCircle(centerX, centerY, radius * 0.985f, fillPaint);
			
			targetValue = component.getColor(35);
			
			if(Build.VERSION.SDK_INT >= 21) {
				// Every 18th of the 360 points gives 20 dots. Starting at step % 18 rotates them,
				// so step 25 uses points 7, 25, 43 and so on.
				for(int i = step % 18; i < segmentCount; i += 18) {
					fillPaint.setShader(dotShader);
					canvas.drawCircle(innerPoints[0][i], innerPoints[1][i], radius*0.10f, fillPaint);
				}
			}
			
			fillPaint.setShader(null);

			fillPaint.setColor(0xff111111);
			canvas.drawCircle(centerX, centerY, radius * 0.85f, fillPaint);

			// A value of zero or less leaves step as it was, so the dots and marks stay put.
			// Otherwise step takes the new value for this and later draws, and position ends equal
			// to it.
			if(targetValue > 0) {
				if(targetValue > step) position += 2;
				else if(targetValue < step) position -= 2;
				step = targetValue;
				
				if(position >= segmentCount) position = 0;
				else if(position < 0 ) position = segmentCount -1;
					
				position = targetValue;
			}
			
			fillPaint.setShader(null);
			fillPaint.setColor(0xff444444);
			fillPaint.setStrokeWidth(2 * scale);
			strokePaint.setColor(0xbb080808);
			for(int i = 0; i < 6; i++) {
				canvas.drawCircle(centerX, centerY, radius * (0.85f - i * 0.10f), strokePaint);
			}

			fillPaint.setShader(hubShader);
			canvas.drawCircle(centerX, centerY, radius * 0.27f, fillPaint);
			fillPaint.setShader(null);
			fillPaint.setColor(0xff111111);
			canvas.drawCircle(centerX, centerY, radius * 0.26f, fillPaint);
			
			// hub glow
			if(bipolar){
				fillPaint.setShader(glowShader);
				canvas.drawCircle(centerX, centerY, radius * 0.26f, fillPaint);
				fillPaint.setShader(null);
			}
			
			fillPaint.setColor(0xff111111);
			canvas.restore();

			canvas.save();
			canvas.clipPath(innerClip, Region.Op.INTERSECT);
			
			strokePaint.setStrokeWidth(1.0f);
			
			fillPaint.setShader(needleShader);
			// Every 120th point gives three marks, so step 250 places them on points 10, 130 and
			// 250. Each 0.31-radius circle is centered on the 0.4 ring and cut by the 0.27 hub
			// clip, so only an arc of it shows.
			for(int i = step % 120; i < segmentCount; i += 120) {
				float dim = radius*0.31f;
				canvas.drawCircle(outerPoints[0][i % segmentCount], outerPoints[1][i % segmentCount], dim, fillPaint);
				strokePaint.setShader(hubShader);
				canvas.drawCircle(outerPoints[0][i % segmentCount], outerPoints[1][i % segmentCount], dim, strokePaint);
			}
			strokePaint.setShader(null);
			
			// Below API 21, where the dot ring is skipped, 4-pixel strokes are drawn 1 pixel apart
			// from 0.28 of the radius up to under 0.37. Radius 75 gives seven of them, at 21
			// through 27.
			if(Build.VERSION.SDK_INT < 21) {
				float dim = radius * 0.28f;
				strokePaint.setColor(0xff111111);
				strokePaint.setStrokeWidth(4.0f);
				while(dim < radius * 0.37f) {
					canvas.drawCircle(centerX, centerY, dim, strokePaint);
					dim++;
				}
			}
			
			strokePaint.setStrokeWidth(1.0f);
			// The hub clip is still active, so the edge shading and the off-state tint cover only
			// the hub.
			fillPaint.setShader(edgeShader);
			canvas.drawCircle(centerX, centerY, radius, fillPaint);
			fillPaint.setShader(null);
			
			if(onOff == false) {
				int previousColor = fillPaint.getColor();
				fillPaint.setColor(0x66383838);
				canvas.drawCircle(centerX, centerY, radius, fillPaint);
				fillPaint.setColor(previousColor);
			}
			
			canvas.restore();

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
