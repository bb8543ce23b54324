/*
 * Splash screen that picks which control-surface activity to open and then starts it, either after
 * a delay or on an early touch. onCreate makes the window fullscreen, chooses targetActivity from
 * the layout code, screen diagonal and stored preferences, and wires a touch listener. onResume
 * schedules LaunchTask after timeoutMs, and onStop removes it again. LaunchTask and the touch path
 * share the stopped flag, so whichever runs first starts the target once and finishes the splash.
 */
package de.rennotro.tdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import de.rennotro.controlsurface.ChannelStrip;
import de.rennotro.controlsurface.ObjectTunnel;
import de.rennotro.controlsurface.TabletView;
import de.rennotro.controlsurface.DeviceUtils;

public class TouchDAW_free extends Activity {
	LaunchTask launchTask;
	Handler handler;
	SharedPreferences prefs;
	/**
	 * deviceMode stays 0 unless a rule below sets it; 1 forces ChannelStrip and 2 forces
	 * TabletView.
	 */
	int deviceMode, layoutCode;
	Class<?> targetActivity;
	/**
	 * timeoutMs is the auto-launch delay and also bounds the window in which a touch can launch
	 * early.
	 */
	long startTime, timeoutMs = 5000;
	boolean autoLaunchEnabled = true, stopped;


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
   	    super.onCreate(savedInstanceState);
   	    try {
   	    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
	   		requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        layoutCode = DeviceUtils.computeLayoutCode(display, getResources().getDisplayMetrics().density); // size+density-based
	        
	        // Tablet mode is the default only when bit 0x20 is set, the diagonal is at least 7
	        // inches and no "ptl" key has ever been stored, so an explicit false for "ptl" keeps
	        // this default off.
	        if (((layoutCode & 0x20)!= 0) && DeviceUtils.getScreenDiagonalInches(this) >= 7 && !prefs.contains("ptl")) deviceMode = 2; // default to the tablet layout on 7" and larger tablets
	        if(DeviceUtils.isControlKey(layoutCode)) {
	        	if(prefs.getBoolean("ppl", false)) deviceMode = 1;
	        	// "ptl" is checked after "ppl", so if both are true the mode ends up as 2.
	        	if(prefs.getBoolean("ptl", false)) deviceMode = 2;
	        }
			
	        // Example: layoutCode 0x20 with mode 0 gives ChannelStrip, and the same code with mode
	        // 2 gives TabletView. A nonzero code without bit 0x20 and mode 0 also gives
	        // TabletView.
	        if (layoutCode==0 || (((layoutCode&0x20)!= 0) && deviceMode!=2) || deviceMode==1)
	        	 targetActivity = ChannelStrip.class;
	         else
	        	 targetActivity = TabletView.class;

	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
	        	 try {
	        		 getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	        	 } catch(Exception e) {}
	         }

  
   	       	try {
	       		 ObjectTunnel.initialize();
     		   }catch(Exception e) { }
   	   
	    	   startTime = System.currentTimeMillis(); 
	   		   setContentView(R.layout.tdf_main); 
	   		   Typeface tfc;
	   		   try {
	   			  tfc = Typeface.createFromAsset(getAssets(), "fonts/Lato-Black.ttf");
	   		   } catch(Exception e) {
	   			  tfc = Typeface.MONOSPACE; 
	   		   }
	   		try {
	   		    ((TextView) findViewById(R.id.splash_t2)).setTypeface(tfc);
	   		   } catch(Exception e) {}
	   		   
	   		   handler = new Handler();
	   		   launchTask = new LaunchTask(this);
	   		   
	   		   findViewById(R.id.splash_top).setOnTouchListener(new View.OnTouchListener() {
	       			@Override
	       			public boolean onTouch(View arg0, MotionEvent arg1) {
	       				// A touch launches only within 4500 ms (5000 - 500) of startTime. Later
	       				// touches return false and leave the scheduled task to fire.
	       				if(autoLaunchEnabled && System.currentTimeMillis()-startTime<=timeoutMs- 500) {
	       					try {
	       						// Removes the pending delayed run before posting an immediate one.
	       						handler.removeCallbacks(launchTask);
	       					} catch(Exception e) { }
	       					handler.post(launchTask);
	       					return true;
	       				}
	       				return false;
	       			}
	       		});
	        
	         
	         if(!prefs.getString("immersive","0").equals("0")) DeviceUtils.setImmersiveMode(findViewById(R.id.splash_top), true);
   	      } catch(Exception e) {
   	      }
   }

	    
	@Override
	public void onResume() {
		super.onResume();     
		stopped = false;
		// Resetting startTime measures the touch window from each resume, not from creation.
		startTime = System.currentTimeMillis();
		// If onCreate failed before the handler was created, handler is null and nothing is
		// scheduled.
		if(autoLaunchEnabled) try { handler.postDelayed(launchTask, timeoutMs); } catch(Exception e) { /* may not have had handler yet */ } 
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Setting stopped makes any already-queued LaunchTask run do nothing.
		stopped = true;
		 try {
  			 handler.removeCallbacks(launchTask);
  		    }catch(Exception e) { }
	}

	
    private class LaunchTask implements Runnable {
  	   TouchDAW_free activity;
  	   boolean launched;
  	   
  	   private LaunchTask(TouchDAW_free owner) { this.activity = owner; }
  	   
 		@Override
 		public void run() {
 			if(!activity.stopped && !launched) {
 				// Both flags are set before starting the activity, so a second run from a touch
 				// plus the delayed post is ignored.
 				activity.stopped = true;
 	 			launched = true;
     			 Intent i = new Intent(activity, targetActivity); 
     		     i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // the fade transition below replaces the default one
     			 activity.startActivity(i);
     			// The transition is set right after startActivity so that it applies to that
     			// launch.
     			overridePendingTransition(R.anim.fade, 0);

 		 		 activity.finish();	 
 			}
 		}
 	}
 	
 	
}
