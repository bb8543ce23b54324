/*
 * Draws and drives an HSV color picker: a hue ring around a round preview of the current color,
 * and three bars for saturation, value and alpha, placed below the ring in portrait or to its
 * right in landscape. initialize must run before drawing or touch handling, since it creates the
 * paints, scales the geometry by screen density and picks the layout. Touches write into the
 * shared hsv array or the alpha field. notifyColorChanged then rebuilds currentColor from them,
 * reports it to every registered listener with touched false, and asks for a redraw. onDraw only
 * reads that state, and a press and release inside the preview circle reports the color again with
 * touched true.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Vector;

/**
 * ColorWheel implements a custom View for picking a color.
 * 
 */
public class ColorWheel extends View {

	/**
	 * baseColor is the color last passed to initialize or setColor and is put back into fillPaint
	 * at the end of each draw; currentColor is rebuilt from hsv and alpha on every change and is
	 * what listeners receive.
	 */
	private int						currentColor, baseColor;
	private Paint					wheelPaint;
	private Paint					fillPaint;
	private Paint					textPaint;
	private int[]					wheelColors;
	private Vector<OnColorChangedListener>		listeners = new Vector<OnColorChangedListener>();
	/**
	 * True from a press inside the wheel's band until the finger lifts; only while it is set do
	 * moves in that band change the hue.
	 */
	private boolean dragging;
	/**
	 * True when the press began inside the preview circle; a release still inside it is reported
	 * as a confirmed pick.
	 */
	private boolean pickingInside;

	private int hueX;
	private int saturationX = 10;
	private int halfWidth;
	private int halfHeight;
	private int radius;
	/**
	 * Vertical offset of the wheel and bars from the translated origin; touch offsets subtract it
	 * as well.
	 */
	private int originY = 60;
	private int landscapeShift;
	
	private Path					path = new Path();
	private float		  ringRadius;
	/**
	 * hsv holds the picked hue, saturation and value; hsvDraw keeps saturation and value at 1 and
	 * only follows the hue, so the bars always start from the pure hue.
	 */
	private float[]				hsv = new float[3], hsvDraw = new float[]{120, 1, 1};
	private float					alpha = 1;
	/**
	 * Stays 1 until initialize reads the display density, so the constructors size the view in raw
	 * pixels.
	 */
	private float		density = 1;
	private boolean landscape;

	private int alphaX = 130;
	private int padding = 10;

	/**
	 * Interface for color change callbacks. See <b>addListener()</b> 
	 */
	public interface OnColorChangedListener{
		
			/**
			 * Callback for retrieving current values as well as state of the component 
			 *
			 * @param color current color in the format 0xAARRGGBB
			 * @param touched boolean flag indicating whether the component was just touched (true) or a new color was set otherwise
			 */
			public void onColorChanged(int color, boolean touched);	
	}

	/**
	 * Creates a new instance of ColorWheel. <b>initialize()</b> sets it up.
	 * @param context the (Activity) context of your application
	 */
	public ColorWheel(Context context){
		super(context);	
		// With density still 1 here, these come to 100 and 32 pixels; initialize recomputes them
		// in density-independent units.
		halfWidth = (int)(100 * density);  //initial view dimensions
		halfHeight = (int)(100 * density);
		radius = (int)(32 * density);  
	}

	public ColorWheel(Context context, AttributeSet attrs){
		super(context, attrs);
		halfWidth = (int)(100 * density);
		halfHeight = (int)(100 * density);
		radius = (int)(32 * density);
	}
	
	
	/**
	 * Initialization of the component.
	 * @param listener the OnColorChangedListener interface that handles updates by the ColorWheel
	 * @param initialColor initial color value to be assumed by the ColorWheel in the format 0xAARRGGBB
	 * @see OnColorChangedListener
	 */
	public void initialize(OnColorChangedListener listener, int initialColor){
	
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		density = dm.density;
		// Landscape layout is used only on wide screens narrower than 1024 dp, so a large screen
		// held sideways keeps the portrait arrangement.
		landscape = ((dm.widthPixels > dm.heightPixels) && (dm.widthPixels/density < 1024));
		
			// Null listeners are skipped here, though addListener takes any value.
			if(listener != null)
				listeners.add(listener);
		
            // Red appears at both ends so the sweep closes without a seam; the order red, magenta,
            // blue, cyan, green, yellow is falling hue as the angle grows clockwise on screen.
            wheelColors = new int[] { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED };
            SweepGradient sg = new SweepGradient(0, 0, wheelColors,  null);
            wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wheelPaint.setShader(sg);
            wheelPaint.setStyle(Paint.Style.STROKE);
            wheelPaint.setStrokeWidth(32 * density);
            
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(initialColor);
            fillPaint.setStrokeWidth(5*density );
            baseColor = initialColor;
            currentColor = initialColor;
            Color.colorToHSV(initialColor, hsv);
            hsvDraw[0] = hsv[0];
            // The top byte of the color gives alpha in 0..1; for a color with top byte 0x80 this
            // is 128 / 255, about 0.502.
            alpha = ((baseColor >> 24) & 0xFF)/255f;
            
            textPaint = new Paint();
    		textPaint.setTextSize((int) (19 * density));
    		textPaint.setAntiAlias(true); 
    		textPaint.setColor(0xffeeeeee);
    		
    		//set dimensions
    		halfWidth = (int)(100 * density);
    		halfHeight = (int)(100 * density);
    		
    		radius = (int)(32 * density);  
    		padding =  (int)(10 * density);
    		// The constructors set originY to 60, but layout uses 0 from here on. The
    		// SweepGradient above is centered at 0 to match.
    		originY = 0;
    		// The stroke is centered on the oval path, so subtracting half the 32 dp stroke keeps
    		// the outer edge at halfWidth: 100 - 16 = 84 dp.
    		ringRadius = halfWidth - (wheelPaint.getStrokeWidth()*0.5f);
	    	// These are the left edges of the three marker columns, relative to the translated
	    	// origin: the saturation bar at -84 + 10 = -74 dp, the value bar at -15 + 10 = -5 dp,
	    	// and the alpha bar at 84 - 20 = 64 dp.
	    	hueX = (int)(-ringRadius + padding);
	    	saturationX = (int) (-15 * density + padding);
	    	alphaX = (int) (ringRadius - 2*padding);	
	    	landscapeShift = (int)(10*density);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
       
    	// Any exception thrown while drawing ends the frame early and is discarded.
    	try{
	    	// Fully opaque color of the current hue at full saturation and value; every bar
	    	// gradient starts from it.
	    	int saved = Color.HSVToColor(255, hsvDraw);
	    	
	        // Both axes use halfWidth; halfHeight always holds the same value, so the wheel center
	        // sits 100 dp in from the top-left, shifted right by padding in the oval below.
	        canvas.translate( halfWidth, halfWidth);	  // translate according to bounds of button rect set in onMeasure  
	        canvas.drawOval(new RectF(-ringRadius + padding, -ringRadius + originY, ringRadius + padding, ringRadius + originY), wheelPaint);
	    	        
	        canvas.save();
	        // The shared path holds the clip circle only until the reset below; the markers later
	        // reuse the same path and need it empty.
	        path.addCircle(padding, originY, radius, Path.Direction.CCW);  //ensure clipping area is correct place on screen
	
	        canvas.clipPath(path, Region.Op.INTERSECT);  //clip to color circle in the center
	        // The flag flips for each 10 dp cell so neighbouring cells alternate between two
	        // grays; the checker shows through the preview circle drawn next whenever currentColor
	        // is translucent.
	        boolean start = false;
	        for (int x = (int) (padding - radius); x < padding + radius; x += 10*density) {
	            for (int y = (int) (originY - radius); y < originY + radius; y += 10*density) {	            	
	            	start = !start;
	            	fillPaint.setColor(start == true ? 0xff666666 : 0xff999999);
	                canvas.drawRect(x , y , x + 10*density, y + 10*density, fillPaint);	                
	            }
	        }
	        canvas.restore();	        
	
	        path.reset();
	        fillPaint.setColor(currentColor);
	        canvas.drawCircle(padding, originY, radius, fillPaint);
	        	        
	        textPaint.setColor(0xff888888);
	        textPaint.setStyle(Paint.Style.STROKE);
	        canvas.drawCircle(padding, originY, radius, textPaint); // gray outline
	        
	        fillPaint.setColor(saved | 0xFF000000);
	        LinearGradient lg = null;
	
	        // In portrait the bars span 35 to 115 dp past the ring's outer radius, that is 119 to
	        // 199 dp below the center, an 80 dp track that onTouchEvent maps to 0..1.
	        int sbOffset = (int)(35*density);    //start of the slider bars
	        int sbLength = (int)(115*density);   //end of the slider bars
	        	        
	        if(!landscape)
	        	/*saturation bar: color to white*/
	        	lg = new LinearGradient(0.0f, ringRadius + originY + sbOffset, 0f, ringRadius + originY + sbLength, saved | 0xFF000000, 0xFFFFFFFF, Shader.TileMode.CLAMP);
	        else
	        	lg = new LinearGradient(ringRadius + originY + sbOffset + landscapeShift, 0.0f, ringRadius + originY + sbLength + landscapeShift, 0f,  saved | 0xFF000000, 0xFFFFFFFF, Shader.TileMode.CLAMP);
	        
	        fillPaint.setShader(lg);
	        if(!landscape)
	        	canvas.drawRect(  (-ringRadius) + padding, ringRadius + originY + sbOffset, -ringRadius+padding+30*density, ringRadius + originY + sbLength, fillPaint);
	        else
	        	canvas.drawRect(  ringRadius + originY + sbOffset + landscapeShift, (-ringRadius) + padding, ringRadius + originY + sbLength + landscapeShift, -ringRadius+padding+30*density, fillPaint);
	
	    	/*value bar: color to black*/
	        if(!landscape)
	        	lg = new LinearGradient(0.0f, ringRadius + originY + sbOffset, 0f, ringRadius + originY + sbLength, saved | 0xFF000000, 0xFF000000, Shader.TileMode.CLAMP);
	        else
	        	lg = new LinearGradient(ringRadius + originY + sbOffset + landscapeShift, 0.0f, ringRadius + originY + sbLength + landscapeShift, 0f,  saved | 0xFF000000, 0xFF000000, Shader.TileMode.CLAMP);

	        fillPaint.setShader(lg);
	        if(!landscape)
	        	canvas.drawRect(  (-15*density) + padding, ringRadius + originY + sbOffset,  (15*density) + padding, ringRadius + originY + sbLength, fillPaint);
	        else
	        	canvas.drawRect(  ringRadius + originY + sbOffset + landscapeShift, (-15*density) + padding,  ringRadius + originY + sbLength + landscapeShift, (15*density) + padding, fillPaint);

	        // The alpha bar is built in three layers: this light gray base, the darker squares of
	        // a checker, then the hue-to-transparent gradient on top.
	        fillPaint.setShader(null); // opaque background of the alpha bar
	        fillPaint.setColor(0xff999999);
	        
	    	if(!landscape)
	        	canvas.drawRect(ringRadius - 2*padding, ringRadius + originY + sbOffset, ringRadius + padding, ringRadius + originY + sbLength, fillPaint);
	        else
	        	canvas.drawRect(ringRadius + originY + sbOffset + landscapeShift, ringRadius - 2*padding, ringRadius + originY + sbLength + landscapeShift, ringRadius + padding, fillPaint);
	
	    	fillPaint.setColor(0xff666666);
	    	if(!landscape){
	        	
	        	// Each portrait column starts on the opposite square from its neighbour, and
	        	// Math.min trims the last cells so nothing spills past the bar.
	        	int column = 0;
	        	for(int i = (int)(ringRadius - 20*density); i < ringRadius + 10*density; i += 10*density){
	        		boolean arOffset = column++ % 2 == 0; // alternate the starting square per column
	        		for(int j = (int)ringRadius + originY + sbOffset; j < ringRadius + originY + sbLength; j += 10*density){
	    	            	arOffset = !arOffset;
	    	            	if(arOffset)
	    	        			canvas.drawRect( i , j ,  Math.min(i + 10 * density, ringRadius + padding),  Math.min(j + 10 * density, ringRadius + originY + sbLength),  fillPaint);
	    	         }
	        		
	        	}
	        }
	        else{
	         	// The flag carries over between columns, so whenever a column has an odd number of
	         	// cells the next column starts on the other square.
	         	boolean arOffset = false;
	         	for(int i = (int)(ringRadius + originY + sbOffset + landscapeShift); i < ringRadius + originY + sbLength + landscapeShift; i += 10*density){
	              	for(int j = (int)(ringRadius - 2 * padding); j < ringRadius + padding; j += 10*density){
	            		arOffset = !arOffset;
	            		if(arOffset)
	            			canvas.drawRect( i ,j , Math.min(i+10*density, ringRadius + originY + sbLength + landscapeShift), j + 10*density, fillPaint);
	              	}
	          	}
	        }
	                
	    	/*alpha bar: color to transparent*/
	    	if(!landscape)
	        	lg = new LinearGradient(0.0f, ringRadius + originY+sbOffset, 0f, ringRadius + originY+sbLength, saved | 0xFF000000, saved & 0xFFFFFF, Shader.TileMode.CLAMP);
	        else
	        	lg = new LinearGradient(ringRadius + originY + sbOffset + landscapeShift, 0.0f, ringRadius + originY + sbLength + landscapeShift, 0f,  saved | 0xFF000000, saved & 0xFFFFFF, Shader.TileMode.CLAMP);
	                  		
	    	// saved & 0xFFFFFF keeps the hue's RGB with zero alpha, so the bar fades from opaque
	    	// at its start to fully transparent at its end.
	    	fillPaint.setShader(lg);
	    	if(!landscape)
	        	canvas.drawRect(ringRadius - 20*density, ringRadius + originY + sbOffset, ringRadius + 10*density, ringRadius + originY+sbLength,  fillPaint);
	    	else
	    		canvas.drawRect(ringRadius + originY + sbOffset + landscapeShift, ringRadius - 20*density, ringRadius + originY + sbLength + landscapeShift, ringRadius + 10*density, fillPaint);
	    	fillPaint.setShader(null); //clean up
	    	
	
	    	/*saturation marker*/
	        fillPaint.setColor(0xff999999);
	        // The marker position maps saturation 1 to the top of the bar and 0 to the bottom: in
	        // portrait, saturation 0.25 gives 199 - 80 * 0.25 = 179 dp. In landscape, padding
	        // takes the place of landscapeShift, both being (int)(10 * density), so the marker
	        // lands on the shifted bar.
	        final int valueMarker = (int)((!landscape ? ringRadius + originY + sbLength :  ringRadius + padding  + sbLength) - (sbLength-sbOffset) * hsv[1]);
	        if(!landscape){
	        	path.moveTo(hueX, valueMarker);
		        // Each marker is a triangle with its point on the bar's edge at the value; its two
		        // back corners are clamped to the bar ends so it stays within the bar at 0 and 1.
		        path.lineTo(hueX + 10*density, Math.max(valueMarker - 6* density,(int)(ringRadius + originY + sbOffset)));
		        path.lineTo(hueX + 10*density, Math.min(valueMarker + 6*density, (int)(ringRadius + originY+ sbLength)));
		        path.lineTo(hueX, valueMarker);
	        }
	        else{
	        	path.moveTo(valueMarker, hueX);
		        path.lineTo(Math.max(valueMarker  - 6*density ,(int)(ringRadius + originY + sbOffset + landscapeShift)),hueX + 10*density);
		        path.lineTo(Math.min(valueMarker + 6*density, (int)(ringRadius + originY+ sbLength  + landscapeShift)),hueX + 10*density);
		        path.lineTo(valueMarker, hueX);   
	        }
	        
	        path.close();
	        canvas.drawPath(path, fillPaint);
	        // rewind empties the path for the next marker while keeping its allocated storage.
	        path.rewind();
	                
	    	/*value marker*/
	        final int saturationMarker = (int) ((!landscape ? ringRadius + originY + sbLength :  ringRadius + padding  + sbLength) - (sbLength-sbOffset) * hsv[2]);
	        // Same mapping as above using hsv[2], drawn at the middle bar's column.
	        if(!landscape){
	        	path.moveTo(saturationX, saturationMarker);
		        path.lineTo(saturationX + 10*density, Math.max(saturationMarker - 6*density, (int)(ringRadius + originY + sbOffset)));
		        path.lineTo(saturationX + 10*density, Math.min(saturationMarker + 6*density, (int)(ringRadius + originY + sbLength)));	            
		        path.lineTo(saturationX, saturationMarker);	              
	        }
	        else{
	        	path.moveTo(saturationMarker, saturationX);
		        path.lineTo(Math.max(saturationMarker - 6*density, (int)(ringRadius + originY + sbOffset + landscapeShift)), saturationX+10*density);
		        path.lineTo(Math.min(saturationMarker + 6*density, (int)(ringRadius + originY + sbLength + landscapeShift)), saturationX+10*density);	            
		        path.lineTo(saturationMarker, saturationX);	              
	        }
	         path.close();
	         canvas.drawPath(path, fillPaint);	              
	         path.rewind();
	 
	        /*alpha marker*/
	        final int alphaMarker = (int) ((!landscape ?ringRadius + originY :ringRadius + padding) + sbLength-(sbLength-sbOffset)*alpha);	        
	        // Same mapping using alpha: at alpha 1 the marker sits at the top of the alpha bar, at
	        // 0 at the bottom.
	        if(!landscape){
	        	path.moveTo(alphaX, alphaMarker);
		        path.lineTo(alphaX + 10*density, Math.max(alphaMarker - 6*density,(int)(ringRadius + originY + sbOffset)));
		        path.lineTo(alphaX+10*density, Math.min(alphaMarker + 6*density, (int)(ringRadius + originY + sbLength )));	            
		        path.lineTo(alphaX, alphaMarker);	              
	        }
	        else{
	        	path.moveTo(alphaMarker, alphaX);
		        path.lineTo(Math.max(alphaMarker - 6*density ,(int)(ringRadius + originY + sbOffset + landscapeShift)), alphaX+ 10*density);
		        path.lineTo(Math.min(alphaMarker + 6*density, (int)(ringRadius + originY + sbLength + landscapeShift)), alphaX + 10*density);	            
		        path.lineTo(alphaMarker, alphaX);	              
	        }
	        
	         path.close();
	         canvas.drawPath(path, fillPaint);
	         path.rewind();
	         // Restores the color last set by initialize or setColor; the next draw sets fillPaint
	         // again before use.
	         fillPaint.setColor(baseColor);
    	}
    	catch(Exception e){};
    }    
    
    @Override 
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {   	
    	// Both measure specs are ignored: portrait asks for 220 x 340 dp, the wheel plus room for
    	// the bars below, and landscape for 350 x 220 dp.
    	if(!landscape) setMeasuredDimension((int)(halfWidth * 2 + 20*density), (int)(halfHeight * 2 + 140*density));  
        else setMeasuredDimension((int)(halfWidth*2 + 150*density), (int)(halfHeight*2 + 20*density)); 
    }       

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	// Touch coordinates become offsets from (halfWidth, halfHeight + originY), the point
    	// around which the regions below are tested.
    	float dx = event.getX() - halfWidth;
        float dy = event.getY() - originY - halfHeight;
        // Despite its name, ring is true inside the 32 dp preview circle, not on the hue ring.
        boolean ring = Math.sqrt(dx * dx + dy * dy) <= radius;
    
        // Past the ring's outer radius the bar area splits at ±30 dp along the other axis: below
        // -30 is the saturation bar, -30 to 30 the value bar, and beyond 30 the alpha bar.
        final int xOffset = (int) (30*density);	//splits the area below the wheel into the three bars
        final int sbOffset = (int)(35*density);
        final int sbLength = (int)(115*density);
        final float barLength = 80*density;
        
        boolean  ringBorder =  dy < -ringRadius && dx == ringRadius - 10;
        
        // True within the wheel's outer extent along y, ±100 dp after initialize; in landscape, x
        // must also stay below that extent, since the bars sit to the right.
        boolean interBorder =  (dy > (-ringRadius - wheelPaint.getStrokeWidth()/2) && (dy < (ringRadius + wheelPaint.getStrokeWidth()/2) 
        		&& (!landscape ? true : dx < ringRadius + wheelPaint.getStrokeWidth()/2))); 
       
        final boolean inHue = (!landscape ? dy > ringRadius && (dx < -xOffset) :  dx > ringRadius && (dy < -xOffset));
        final boolean onSatBar = (!landscape ? dy > ringRadius && (dx >= -xOffset && dx <= xOffset) :  dx > ringRadius && (dy >= -xOffset && dy <= xOffset));
        final boolean onAlphaBar = (!landscape ? dy > ringRadius && ( (dx > xOffset)) :  dx > ringRadius && ( (dy > xOffset)));
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:            	            	
            	// A press outside the band starts no hue drag, so later moves there only reach the
            	// bar branches.
            	dragging = interBorder;
            	pickingInside = interBorder && ring;
            	if(!ring && interBorder){ //touching the ring, select hue
            		// atan2 gives the clockwise screen angle, and dividing by 2π and wrapping
            		// negatives gives 0..1. Hue is 360 minus that fraction times 360, matching the
            		// sweep order: a touch straight below the center gives 0.25 and hue 270.
            		float runner = (float) Math.atan2(dy, dx) / 6.283185f;
            		runner = runner < 0 ? runner + 1.0f : runner;
            		hsv[0] = 360f - runner * 360f;
            		hsvDraw[0] = hsv[0];
            		notifyColorChanged();
            	}
            	return true;
            case MotionEvent.ACTION_MOVE:
                if(interBorder && dragging) { //touching the ring, select hue
                	// Moves in the band that lie past the ring's radius below the center, or
                	// inside the preview circle, leave the hue untouched and notify nobody.
                	if(dy > originY + ringRadius || ring)
                		return true;	
                	float runner = (float) Math.atan2(dy, dx) / 6.283185f;
                	runner = runner < 0 ? runner + 1.0f : runner;
                	hsv[0] = 360f - runner * 360f;
                	hsvDraw[0] = hsv[0];
                } else if(inHue){ //in saturation bar
                	
                	if(!landscape){
                		if(dy < ringRadius + sbOffset || dy > ringRadius + sbLength)
                			return true;
                		else {
                			// Inside the bar, the distance from its top over the 80 dp length
                			// gives 1 at the top and 0 at the bottom, so 40 dp down yields 0.5.
                			// Touches past either end are ignored rather than clamped.
                			float diff = (dy - (ringRadius + sbOffset))/barLength;
                			hsv[1] = 1f - diff;
                		}
                	}
                	else{
                		if(dx < ringRadius + sbOffset + landscapeShift || dx > ringRadius + sbLength + landscapeShift)
                			return true;
                		else {
                			float diff = (dx - (ringRadius + sbOffset + landscapeShift))/barLength;
                			hsv[1] = 1f - diff;
                		}                		
                	}
                } else if(onSatBar){ //in value bar
                	// Same mapping as the saturation bar, written into hsv[2].
                	if(!landscape){
	                	if(dy < ringRadius + sbOffset || dy > ringRadius + sbLength)
	                		return true;
	                	else {
	                		float diff = (dy - (ringRadius + sbOffset))/barLength;
	                		hsv[2] = 1f - diff;
	                	}
                	}
                	else{
                		if(dx < ringRadius + sbOffset + landscapeShift || dx > ringRadius + sbLength + landscapeShift)
                			return true;
                		else {
                			float diff = (dx - (ringRadius + sbOffset + landscapeShift))/barLength;
                			hsv[2] = 1f - diff;
                		}                		
                	}
                } else if(onAlphaBar){ //in Alpha area
                	// Same mapping again, into alpha; notifyColorChanged scales it to a 0..255
                	// byte for the color.
                	if(!landscape){
	                	if(dy < ringRadius + sbOffset || dy > ringRadius + sbLength)
	                		return true;
	                	else {
	                		float diff = (dy - (ringRadius + sbOffset))/barLength;
	                		alpha = 1f - diff;                	
	                	}
                	}
                	else {
                		if(dx < ringRadius + sbOffset + landscapeShift || dx > ringRadius + sbLength + landscapeShift)
                			return true;
                		else {
                			float diff = (dx - (ringRadius + sbOffset + landscapeShift))/barLength;
                			alpha = 1f - diff;
                		}                		
                	}
                }
                // Reached for every move not rejected above, even if no region matched, so
                // listeners can receive the same color repeatedly.
                notifyColorChanged();
                return true;
            case MotionEvent.ACTION_UP:
            	dragging = false;
            	// Only a gesture that both started and ended inside the preview circle counts as a
            	// pick: listeners get currentColor with touched true, then the soft keyboard is
            	// hidden, and any failure there is ignored.
            	if(pickingInside){
                	if(ring) {
	                	for(OnColorChangedListener c : listeners)
	                	  c.onColorChanged(currentColor, true);
	                	 try{
	                		 // hide the soft keyboard
	                	 	((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
	                	 			.hideSoftInputFromWindow(getWindowToken(), 0);
	                	 } 
                		 catch (Exception e) { 
                		 }
                	}
            	// Falls through to default, which only breaks; the method returns true for every
            	// event, so the view keeps receiving the gesture.
            	pickingInside = false;
                invalidate();
            }        	
            
            default:
                break;
        }
        return true;
    }
    
	public void setColor(int colour) {
		// Both stored colors take the new value before notifyColorChanged rebuilds currentColor
		// from hsv and alpha; that method writes fillPaint, so initialize must already have run.
		baseColor = colour;
        currentColor = colour;
        alpha = ((baseColor >> 24) & 0xFF)/255f;
        Color.colorToHSV(colour, hsv);
        hsvDraw[0] = hsv[0];
		notifyColorChanged();
	}
	
    private void notifyColorChanged(){
    	
    	hsvDraw[0] =  hsv[0];
    	// alpha is truncated to an int byte, so alpha 0.5 becomes 127.
    	currentColor = Color.HSVToColor((int)(alpha*255), hsv);
    	fillPaint.setColor(currentColor);
    	// Each registration is called once per change, in the order added, so a listener added
    	// twice is called twice.
    	for(OnColorChangedListener c : listeners)
    		 c.onColorChanged(currentColor, false);
    	invalidate();
    }
    
    /**
     * No null check here, unlike the listener passed to initialize.
     */
    public void addListener(OnColorChangedListener l){
    	listeners.add(l);
    }
}
