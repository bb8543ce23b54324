package de.rennotro.controlsurface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.microsoft.device.display.DisplayMask;

import java.util.List;

/**
 * Base activity with helpers for dual screen devices that report a display mask.
 */
public class MIDIActivity extends Activity {
    
	/**
	 * On a display mask device whose window does not span both screens,
	 * finishes the tunnel's current activity and adds launch flags to the intent.
	 * @param i	Intent for Activity launch
	 */
    void hideSystemBars(Intent i) {
        // Returns without changes on devices without a display mask, and when the window already
        // spans both screens.
        if (!hasDisplayMask()) return;
        if (getScreenMode() == 2) return;
        
        try {
        	// Finishing can fail when no current activity has been set, so the exception is
        	// ignored.
        	ObjectTunnel.currentActivity.finish();
        } catch (Exception allowedToFail) {
        }
      
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
    }

    boolean hasDisplayMask() {
    	try {
    		return getPackageManager().hasSystemFeature("com.microsoft.device.display.displaymask");
    	} catch (Exception dm) {
    		return false;
    	}
    }
    
    /**
     * Returns 0 when there is no mask or on error, 2 when the window overlaps the first mask
     * rectangle, and 1 otherwise, including when the mask list is empty.
     */
    int getScreenMode() {
    	if (!hasDisplayMask()) return 0; //0 == SCREEN_NONE;
        
        try {
          List boundingRects = DisplayMask.fromResourcesRectApproximation(this).getBoundingRects();
  	      if (boundingRects.size() > 0) {
  	        Rect bounds = (Rect) boundingRects.get(0);

  	        View decorView = getWindow().getDecorView();
  	        View rootView = decorView.getRootView();

  	        Rect windowBounds = new Rect();
  	        rootView.getDrawingRect(windowBounds);
  	        Rect rectIntersection = new Rect(bounds);
  	        if (rectIntersection.intersect(windowBounds)) {
  	        	DeviceUtils.logIfVerbose(1, "Dual screen - intersect: " + windowBounds);
  	        	return 2; // SCREEN_DUO;
  	        }

  	        DeviceUtils.logIfVerbose(1, "Single screen - not intersect: " + windowBounds);
  	      }
          return 1; // SCREEN_SINGLE
  	    } catch (Exception e) {
  		      return 0; // No dual screen
  	    }
    }
}
