/*
 * Receives wear notification actions: a WearAction of -1 cancels the notification given by
 * NotificationId, and any other value, 0 when absent, is unpacked and sent as MIDI through
 * ObjectTunnel.
 */
package de.rennotro.controlsurface;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles actions sent from the wear notifications
 *
 */
public class WearActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
            return;
            
        final int nId = intent.getIntExtra("NotificationId", 0);
        final int testNote = intent.getIntExtra("WearAction", 0);
        
        if (testNote != -1) {
        	try {
        		// Bits 24 to 27 give the first argument, the low 24 bits the second, and the
        		// sign-extending shift by 28 the third; e.g. 0x12345678 gives 2, 0x345678 and 1.
        		ObjectTunnel.getInstance().sendMidi((testNote >> 24) & 0xF, testNote & 0xFFFFFF, testNote >> 28);
        	} catch (Exception e) {
        		e.printStackTrace();
        	} 
        } else {
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(nId);
        }   
	
	}

}
