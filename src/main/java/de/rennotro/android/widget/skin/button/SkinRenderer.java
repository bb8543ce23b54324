/*
 * Base for the widget renderers here. The constructor reads the display size and density and makes
 * the three shared Paints. setGeometry derives the center, the bounds, a background gradient and
 * the view's screen position, which subclasses use after calling super. resolveResourceId maps
 * drawable ids to alternates by resource name, and circlePoints builds ring coordinates.
 */
package de.rennotro.android.widget.skin.button;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.cs.DrawableIds;

public class SkinRenderer extends ComponentRenderer {
	protected Context context;
	protected int 		centerX, centerY, spare, radius, diameter, screenWidth, screenHeight;
	
	protected int[] screenLocation = new int[2];
	protected float    scale2 = 1.0f;
    protected Paint    fillPaint, strokePaint, extraPaint;
    protected float[] 	offsets;
	protected float[][] outerPoints;

	protected boolean isPortrait, isLarge;
	
	protected Rect bounds;
	protected String	label;
	
    protected LinearGradient edgeShader, backgroundShader;
    
	public SkinRenderer(Skinnable component, Skin skin) {
		super(component, skin);
		context = ((View)component).getContext();
		Display d = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		scale = context.getResources().getDisplayMetrics().density;
		isPortrait = screenHeight > screenWidth;
		
		fillPaint = new Paint();
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		extraPaint = new Paint();
	}

	@Override
	public void setGeometry(int width, int height, float scale) {
		super.setGeometry(width, height, scale);
		
		centerX = x/2;
		centerY = y/2;
		bounds = new Rect(0, 0, x, y);
		// Uses the scale argument, which shadows the field. A 1080-pixel long side with scale 2
		// counts as large.
		isLarge = Math.max(screenWidth, screenHeight) >= 960 && scale >= 1.5f;
		
		// Color scheme 0 ends its gradient at half the height; any other scheme ends it at the
		// full height.
		if(skin.getColorScheme() == 0) {
			backgroundShader = new LinearGradient(x/2 - 20 * scale, 0, x, y/2, 0xAA080808, 0xff000000, Shader.TileMode.CLAMP);
		} else {
			backgroundShader = new LinearGradient(x/2 - 20 * scale, 0, x, y, 0x99141414, 0xAA070707, Shader.TileMode.CLAMP);
		}
		
		((View)component).getLocationOnScreen(screenLocation);
	}
	
	/**
	 * Checks run in order and the first match wins. -2 maps straight to the red record drawable,
	 * and an id whose name cannot be read is returned unchanged.
	 */
	public int resolveResourceId(int id) {
		if(id == -2) return DrawableIds.record_red;
		String resName;
		
		try {
			resName = context.getResources().getResourceName(id);
		} catch(Exception e) {
			return id;
		}
		
		// The shift and alt rules need the entry name to be exactly shift or alt, so shift_1
		// passes them and reaches the _1 rule below.
		if(resName.indexOf("drawable/shift") != -1 && resName.substring(resName.lastIndexOf("/")+1).equals("shift")) return DrawableIds.shift_0;
		if(resName.indexOf("drawable/alt") != -1 && resName.substring(resName.lastIndexOf("/")+1).equals("alt")) return DrawableIds.alt_0;
		if(resName.indexOf("drawable/csf_shift") != -1) return DrawableIds.csf_shift_0;
		if(resName.indexOf("drawable/csf_alt") != -1) return DrawableIds.csf_alt_0;
		if(resName.indexOf("drawable/record") != -1 && resName.substring(resName.lastIndexOf("/")+1).equals("record_0")) return DrawableIds.record_red;
		if(resName.indexOf("drawable/record") != -1 && resName.substring(resName.lastIndexOf("/")+1).equals("record_1")) return DrawableIds.record_white;
		if(resName.indexOf("drawable/t_rec") != -1) return DrawableIds.record_white; 
		
		// Any other drawable whose name contains _1 is looked up with every _1 turned into _0,
		// e.g. play_1 becomes play_0. getIdentifier gives 0 when no such drawable exists.
		if(resName.indexOf("drawable/") != -1 && resName.indexOf("_1") != -1) {
			resName = resName.replace("_1", "_0");
			id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
		}
		
		return id;
	}
	
	/**
	 * Odd counts drop by one so the halves swap evenly. Angles grow from 0 at the positive x axis,
	 * which runs clockwise on a canvas whose y points down. After the swap, index 0 holds the
	 * point at 180 degrees, so with 360 points index 180 is the 0-degree point.
	 */
	public float[][] circlePoints(int radius, int numBits) {
		if(numBits%2 != 0) numBits--;
		float slice = (float) (2 * Math.PI / numBits);
		float[][] points = new float[2][numBits];

		for (int i = 0; i < numBits; i++) {
			points[0][i] =  (float) (radius * Math.cos(slice*i));
			points[1][i] = (float) (radius * Math.sin(slice*i));
		}

		// swap the two halves of each coordinate array
		float[] spare = new float[numBits/2];
		System.arraycopy(points[0], numBits/2, spare, 0, numBits/2);
		System.arraycopy(points[0], 0, points[0], numBits/2, numBits/2);
		System.arraycopy(spare, 0, points[0], 0, numBits/2);
		System.arraycopy(points[1], numBits/2, spare, 0, numBits/2);
		System.arraycopy(points[1], 0, points[1], numBits/2, numBits/2);
		System.arraycopy(spare, 0, points[1], 0, numBits/2);
		
		return points;
	}
}
