/*
 * Short-lived activity run on USB attach: below API 12 it finishes at once; otherwise it launches
 * ChannelStrip or TabletView when ObjectTunnel has no instance, or else records the attach time on
 * that instance. In both cases it then sends a custom USB attached broadcast and finishes.
 */
package de.rennotro.controlsurface;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Stub that opens the application if it is not running and forwards the USB attach event
 *
 */
public class USBListener extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
        	if (android.os.Build.VERSION.SDK_INT < 12) {
        		finish();
				return;
			}
        	
        	System.out.println(">>>> USBListener <<<<<");
            
        	if (ObjectTunnel.getInstance() == null) {
				// Layout code 0 selects ChannelStrip, any other code TabletView.
				Class<?> main = (DeviceUtils.computeLayoutCode(((WindowManager)getSystemService(this.WINDOW_SERVICE)).getDefaultDisplay(), 
					getResources().getDisplayMetrics().density) == 0) ? ChannelStrip.class : TabletView.class;
						
        		Intent intent = new Intent(this, main);	
				// The target starts in a new task, with any activities above an existing instance
				// cleared.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(intent);
        	}
        	else ObjectTunnel.getInstance().lastUsbAttachTime = System.currentTimeMillis();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        try {
			// The broadcast is sent whether or not the app was just launched; failures are only
			// logged.
			PendingIntent usbPro = PendingIntent.getBroadcast(this, 0, new Intent("de.rennotro.nmj.USB_DEVICE_ATTACHED"), PendingIntent.FLAG_IMMUTABLE);
			usbPro.send();
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
        finish();
    }
}
