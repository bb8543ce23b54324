/*
 * Skins a TextDisplay: setGeometry takes a style code from the low nibble of
 * component.getColor(100), then sets the text color, typeface, shadow and size for that style. It
 * also builds a background bitmap of size x by y, or reuses one that skin.findBitmap returns under
 * key 116 or 117, and most branches register a newly drawn bitmap with skin.addBitmap. draw then
 * paints that bitmap scaled to the clip bounds and swaps the text color when bit 4 of the same
 * code flips. setGeometry must run before draw, which relies on textView, styleIndex and
 * cachedBitmap. Exceptions in setGeometry are printed and swallowed, so its state may be only
 * partly set.
 */
package de.rennotro.android.widget.skin.button;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;

import de.rennotro.android.widget.TextDisplay;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ObjectTunnel;
import de.rennotro.controlsurface.ViewIds;

public class TextDisplaySkin extends SkinRenderer {
	
	private TextDisplay textView;
	/**
	 * Low nibble of getColor(100), 0 to 15; codes 0 to 3 get their own styling and any other code
	 * takes the final else branch.
	 */
	private int styleIndex;
	private Bitmap cachedBitmap;
	/**
	 * Active bit seen on the previous draw, so non-style-2 views change text color only when the
	 * bit changes.
	 */
	private boolean lastActive;
	/**
	 * Not reassigned in this class, so the scaleColor calls that use it scale by 1.
	 */
	private float alpha = 1f;
	private String resourceName;
	/**
	 * Bitmask from getColor(97): 0x01 left, 0x02 top, 0x04 right and 0x08 bottom edge lines.
	 */
	private int borderSides;
	private boolean isTimecodeName;
	
	
	public TextDisplaySkin(Skinnable component, Skin skin) {
		super(component, skin);
	}

	
	@Override public void setGeometry(int x, int y, float density) {
		super.setGeometry(x, y, density);
		try {
			textView = (TextDisplay)component; 
			// For example getColor(100) = 0x13 gives styleIndex 3, and its 0x10 bit is the active
			// flag that draw reads.
			styleIndex = (component.getColor(100) & 0x0F);
			
			if (styleIndex == 0) {
				borderSides = component.getColor(97);
				// True when getColor(99) shifted right by 8 is zero, so 0 to 255; a negative value
				// stays nonzero after the arithmetic shift and gives false.
				boolean gradW = component.getColor(99) >> 8 == 0;
				resourceName = context.getResources().getResourceName(((View)component).getId());
				
				textView.setTextColor(skin.getColor(19));
				int sc = DeviceUtils.scaleColor(textView.getCurrentTextColor(), 1.7f);
				// Shadow is the text color brightened by 1.7 with alpha forced to 0xaa; the radius
				// is 3*density on compact skins above density 1, else 2*density.
				textView.getPaint().setShadowLayer((skin.compact && density > 1) ?3*density : 2*density, 0, 0, 0xaa000000|(sc&0x00ffffff));
				
				edgeShader = new LinearGradient(0f, -10f, 0f, y, DeviceUtils.scaleColor(0x15CCCCCC, alpha), 0x00CCCCCC, Shader.TileMode.CLAMP);
				// The two variants use separate cache keys: 116 has the gradient overlay, 117 is
				// plain.
				cachedBitmap = skin.findBitmap(gradW?116:117, x, y);
				if (cachedBitmap != null) return;
				
				// Width is clamped to at least 1 because Bitmap.createBitmap throws on zero width.
				cachedBitmap = Bitmap.createBitmap(Math.max(1, x), y, Bitmap.Config.ARGB_8888);
		    	Canvas c = new Canvas(cachedBitmap);
			    
		    	fillPaint.setColor(DeviceUtils.scaleColor(skin.getColor(5), alpha));
		    	if (resourceName.indexOf("assign") != -1) ;
		    	c.drawRect(0, 0, x, y, fillPaint);
		    	
		    	if (gradW) {
		    		fillPaint.setShader(edgeShader);
		    		c.drawRect(0, 0, x, y, fillPaint);
		    		fillPaint.setShader(null);
		    	}
		    	
		    	// Scheme 0 uses density capped at 2 and other schemes use density*2 capped at 3;
		    	// at density 1.5 that gives 1.5 and 3.
		    	if (skin.getColorScheme() == 0) strokePaint.setStrokeWidth(Math.min(2.0f, density));
	    		else strokePaint.setStrokeWidth(Math.min(3.0f, density*2));
		    	
		    	strokePaint.setColor((skin.getColorScheme() == 0) ?0xff222222 : 0xff111111);
		    	// Left and top edges are drawn darkest, while right and bottom get an inner line
		    	// inset by density and a lighter outer line.
		    	if ((borderSides&0x01) != 0) c.drawLine(0, 0, 0, y, strokePaint);
			    if ((borderSides&0x02) != 0) c.drawLine(0, 0, x, 0, strokePaint);
			    
			    strokePaint.setColor((skin.getColorScheme() == 0) ?0xff383838 : 0xff282828);
			    if ((borderSides&0x04) != 0) c.drawLine(x-density, 0, x-density, y-density, strokePaint);
			    if ((borderSides&0x08) != 0) c.drawLine(0, y-density, x, y-density, strokePaint);
			    
			    strokePaint.setColor((skin.getColorScheme() == 0) ?0xff404040 : 0xff303030);
			    if ((borderSides&0x04) != 0) c.drawLine(x, 0, x, y, strokePaint);
			    if ((borderSides&0x08) != 0) c.drawLine(0, y, x, y, strokePaint);
		    	
			    skin.addBitmap(cachedBitmap, gradW?116:117);
			    return;
				
			} else if (styleIndex == 1) {
				
				boolean portrait = isPortrait;
				// getTextSize is in pixels and setTextSize takes scaled units, so 30px at density
				// 2 becomes (30-4)/2 = 13, about 2dp smaller.
				textView.setTextSize((textView.getTextSize()-(density*2f))/density);
				textView.setTypeface(ObjectTunnel.getTypeface(context, 1));
				
				textView.setTextColor(skin.getColor(3));
				strokePaint.setColor(0xff555555);
				cachedBitmap = skin.findBitmap(116, x, y);
				if (cachedBitmap != null) return;
				
				cachedBitmap = Bitmap.createBitmap(Math.max(1, x), y, Bitmap.Config.ARGB_8888);
		    	Canvas c = new Canvas(cachedBitmap);
		    	edgeShader = new LinearGradient(x/2, -10f, x/2+3, y, 0x22FFFFFF, 0x11000000, Shader.TileMode.CLAMP);
		    	
		    	fillPaint.setColor(0xff622200);
		    	// Trapezoid from 3dp below the top down to 6dp above the bottom, narrowing by 4dp
		    	// on each side.
		    	Path path = new Path();
		    	path.moveTo(0, 3*density);
		    	path.lineTo(x, 3*density);
		    	path.lineTo(x-4*density, y-6*density);
		    	path.lineTo(4*density, y-6*density);
		    	
		    	path.close();
		    	c.drawPath(path, fillPaint);
		    	
		    	fillPaint.setShader(edgeShader);
		    	c.drawRect(0, 0, x, y, fillPaint);
		    	
		    	// After the overlay, a dark 6dp top band, left and right bevel wedges and a bottom
		    	// lip are layered on, each with its own shader.
		    	edgeShader = new LinearGradient(0, 0, 0, 6*density, 0xff222222, 0xff111111, Shader.TileMode.CLAMP);
                fillPaint.setShader(edgeShader);
                c.drawRect(0, 0, x, 6*density, fillPaint);
                
                edgeShader = new LinearGradient(0, 0, 3*density, 0, 0x00000000, 0xff444444, Shader.TileMode.CLAMP);
                fillPaint.setShader(edgeShader);
                path.reset();
                path.moveTo(0, 0);
                path.lineTo(4*density, y-6*density);
                path.lineTo(0, y);
                path.close();
                c.drawPath(path, fillPaint);
                
                edgeShader = new LinearGradient(x-3*density, 0, x, 0, 0xff444444, 0x00000000, Shader.TileMode.CLAMP);
                fillPaint.setShader(edgeShader);
                path.reset();
                path.moveTo(x, 0);
                path.lineTo(x-4*density, y-6*density);
                path.lineTo(x, y);
                path.close();
                c.drawPath(path, fillPaint);
                
                edgeShader = new LinearGradient(0, y-7*density, 0, y, 0xff444444, 0x00000000, Shader.TileMode.CLAMP);
                fillPaint.setShader(edgeShader);
                path.reset();
                path.moveTo(0, y);
                path.lineTo(4*density, y-6*density);
                path.lineTo(x-4*density, y-6*density);
                path.lineTo(x, y);
                path.close();
                c.drawPath(path, fillPaint);
		    	
                skin.addBitmap(cachedBitmap, 116);
			    return;
			    
			} else if (styleIndex == 2) {
				// Picks the text color in draw: color 6 for names containing "tp_", color 20
				// otherwise.
				isTimecodeName = (context.getResources().getResourceName(((View)component).getId()).indexOf("tp_") != -1);
				
				// The portrait timecode view uses typeface 0 with 1px top padding and no shadow;
				// every other view gets typeface 2 and a shadow.
				if (textView.getId() == ViewIds.tp_timecode && isPortrait) {
					textView.setTypeface(ObjectTunnel.getTypeface(context, 0));
					textView.setPadding(0, 1, 0, 0);
				} else {
					textView.getPaint().setShadowLayer(2*density, 0, -1f, DeviceUtils.scaleColor(skin.getColor(20), 1.2f));
					textView.setTypeface(ObjectTunnel.getTypeface(context, 2));
				}
				
				// In portrait only a flat background color is set, and no bitmap is built.
				if (isPortrait) {
					textView.setBackgroundColor(0xff101010);
					
				} else {
					textView.setBackgroundColor(0xff000000);
					fillPaint.setColor(0xff000000);
					cachedBitmap = skin.findBitmap(116, x, y);
					if (cachedBitmap != null) return;
					
					cachedBitmap = Bitmap.createBitmap(Math.max(1, x), y, Bitmap.Config.ARGB_8888);
			    	Canvas c = new Canvas(cachedBitmap);
			    	
			    	c.drawRect(0, 0, x, y-2*density, fillPaint);
			    	// A 3dp gradient strip along the bottom edge fades from grey to transparent.
			    	edgeShader = new LinearGradient(0, y-3*density, 0, y, 0xff333333, 0, Shader.TileMode.CLAMP);
			    	fillPaint.setShader(edgeShader);
			    	c.drawRect(0, y-3*density, x, y, fillPaint);
			    	
                    skin.addBitmap(cachedBitmap, 116);
				}
				return;
			} else if (styleIndex == 3) {
				textView.setTypeface(ObjectTunnel.getTypeface(context, 2));
				int sc = DeviceUtils.adjustColorHsv(skin.getColor(16), .9f, .9f);
				textView.setTextColor(sc);
				textView.getPaint().setShadowLayer(4*density, 0, -1f, DeviceUtils.scaleColor(sc, 1.2f));
			} else {
				// Unknown style codes register whatever cachedBitmap currently holds under key
				// 116.
				skin.addBitmap(cachedBitmap, 116);
				return;
			}
	    	
			// Only style 3 reaches this point. sf cancels the user font scale, so a fontScale of
			// 1.25 gives sf = 0.8.
			float sf = 1f;
	    	try {
		    	Configuration conf = context.getResources().getConfiguration();
		    	if (conf.fontScale != 1f) {
		    		sf = 1/conf.fontScale;
		    		DeviceUtils.logIfVerbose(Log.VERBOSE, "User fontScale != 1, correct by "+sf);
		    	}
	    	} catch(Exception e) {}
	    	
	    	int textWidth = DeviceUtils.measureText("PN.", textView.getPaint());
	    	int testSize = (int)textView.getPaint().getTextSize();
	    	// layout text size fit
	    	int cnt = 0;
	    	// Grows the size while "PN." is under 65% of x if it started under 60%, otherwise
	    	// shrinks it while over 70%, with at most 15 steps either way. At x = 100 and a width
	    	// of 50, it grows until the width reaches 65.
	    	if (textWidth < x*.6f)
	    	while (textWidth < x*.65 && cnt++ < 15) {
	    		textView.getPaint().setTextSize(testSize*sf);
	    		textWidth = DeviceUtils.measureText("PN.", textView.getPaint());
	    		testSize++;
	    	} else 
	    		while (textWidth > x*.7 && cnt++ < 15) {
	    			textView.getPaint().setTextSize(testSize*sf);
	    			textWidth = DeviceUtils.measureText("PN.", textView.getPaint());
	    			testSize--;
	    		}
	    	// testSize was stepped once more after the last measurement, so it ends one past the
	    	// last measured size; dividing by density converts it back from pixels.
	    	textView.setTextSize((testSize/density)*sf);
	    	
	    	strokePaint.setColor(0xff555555);
	    	cachedBitmap = skin.findBitmap(116, x, y);
			if (cachedBitmap != null) return;
			
			cachedBitmap = Bitmap.createBitmap(Math.max(1, x), y, Bitmap.Config.ARGB_8888);
		   	Canvas c = new Canvas(cachedBitmap);
		   	
		   	Path path = new Path();
		   	edgeShader = new LinearGradient(x/2, -10f, x/2+3, y, 0x22BBBBBB, 0x11000000, Shader.TileMode.CLAMP);
		   	fillPaint.setAntiAlias(true);
   		    fillPaint.setShader(null);
   		    fillPaint.setColor(0xff000000);
   		    
		    // Views at least 32dp wide get 5dp side insets, with deeper bottom insets on compact
		    // skins. Narrower views use tighter 3dp to 4dp insets.
		    if (x >= 32*density) {
		    	path.moveTo(5*density, 3*density);
			    path.lineTo(x-5*density, 3*density);
			    if (skin.compact) {
			    	path.lineTo(x-7*density, y-6*density);
			    	path.lineTo(7*density, y-6*density);
			    } else {
			    	path.lineTo(x-5.5f*density, y-6*density);
			    	path.lineTo(5.5f*density, y-6*density);
			    }
		    } else {
			    path.moveTo(3*density, 2*density);
			    path.lineTo(x-3*density, 2*density);
			    path.lineTo(x-4*density, y-3*density);
			    path.lineTo(4*density, y-3*density);
		    }
		    
		    path.close();
		    c.drawPath(path, fillPaint);
		    // Gradient wash over the whole rect. This style 3 bitmap stays only in the field and
		    // is not passed to addBitmap.
		    fillPaint.setShader(edgeShader);
		    c.drawRect(0, 0, x, y, fillPaint);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	
	@Override public void draw(Canvas c) {
		// Bit 4 of the style code marks the active state.
		boolean active = ((component.getColor(100)>>4)&0x01) != 0;
		
		// For views whose resource name contains "assign", bounds copies the clip rectangle
		// whenever its left edge is not 0.
		if (resourceName != null && resourceName.indexOf("assign") != -1 && c.getClipBounds().left != 0) 
			bounds = c.getClipBounds();
		// The bitmap is stretched to the clip bounds, so a cached bitmap of another size still
		// fills the view.
		if (cachedBitmap != null) c.drawBitmap(cachedBitmap, null, c.getClipBounds(), null);
		
		// Style 2 sets its color on every draw and ignores the active bit.
		if (styleIndex == 2)
			textView.setTextColor(isTimecodeName ?skin.getColor(6) :skin.getColor(20));
		else {
			if (active && !lastActive) {
				textView.setTextColor(skin.getColor(6));
			} else if (!active && lastActive) {
				textView.setTextColor(skin.getColor(19));
			}
			lastActive = active;
		}
	}
}
