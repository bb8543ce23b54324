/*
 * Declares the activity's layout, connection and dialog state, plus a prompt shown when HUI
 * handshakes arrive. showHuiDialog reads huiHandshakeCount to pick its title and message, and it
 * stops prompting after the third cancel. Choosing Ok writes sequencer preset 3 to the default
 * preferences, applies it through setSequencer and calls onStopHook; the activity then closes when
 * the dialog is dismissed. Choosing Cancel only raises the counter, which is an instance field and
 * so starts again at 0 in a new activity.
 */
package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.MenuButton;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiStateListener;
import de.rennotro.nmj.MidiSupport;
import java.io.IOException;
import java.util.ArrayList;

public class ControlSurface extends MIDIActivity implements ChannelListener, MidiStateListener, Logger, ScaleTables, SharedPreferences.OnSharedPreferenceChangeListener  {

        protected boolean active, firstRun, firstRun2;
        
        String[] bottomLabels = new String[] {"", "", "", "", "", "", "", "" };

        protected MultitouchComponent multitouch;

        protected SharedPreferences prefs;
        protected SharedPreferences.Editor prefsEditor;

        protected int[][] gridValues;
        
        protected Context appContext;
        
        protected ConnectionWizard connectCallback;

        /**
         * autoStart starts true; the other flags on this line start false.
         */
        protected boolean paused, destroying, autoStart = true, dialogShown, bigTimeEnabled;
        
        protected int screenWidth, screenHeight, introFlags;
        
        protected int[] colors;
        protected Skin skin;
        
        protected float scale = 1.0f;
        
        protected int bankIndex, bankIndex2, bankOffset;
        
        protected Daw buttonLayout;
        
        private Dispatcher dispatcher;
        
        protected boolean started, visible;
       
    protected Handler uiHandler;
    
    protected boolean busy, pendingRefresh;

    protected Dialog currentDialog, contextMenuDialog;

	protected void showHuiDialog() {
		try {
	    	// After three cancelled prompts (count above 2) no further HUI dialog is shown.
	    	if(huiHandshakeCount > 2) return;
		
	    	// Writes go to the default shared preferences fetched here, not through the prefs or
	    	// prefsEditor fields.
	    	final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);
	    	// A one-element array lets the anonymous listeners, which can capture only effectively
	    	// final locals, record an Ok press for the dismiss listener to read.
	    	final boolean[] confirmed = new boolean[] { false };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			// The prompt escalates with the count. At 0 it shows the first title and message, at 1
			// the second message, and at 2 the final warning. After a third cancel the count is 3,
			// and the early return above blocks any further prompts.
			builder.setTitle(huiHandshakeCount == 0 ? "HUI handshake received!" : "Still receiving HUI...");
			
			if(huiHandshakeCount == 0) builder.setMessage("TouchDAW talks HUI only in Pro Tools mode.\nChange DAW now?");
			else if(huiHandshakeCount == 1) builder.setMessage("HUI only makes sense for TouchDAW in Pro Tools mode.\nClick OK to change the DAW preset now or check your DAW's settings.");
			else builder.setMessage("You seem to have a fault in your control surface setup.\nIf you do not want to run the app in Pro Tools mode, configure your DAW to not use HUI (or at least do not send it out to MIDI ports that non-HUI controllers are hooked up to).\n\nPress cancel again to ignore further configuration problems.");
			
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					confirmed[0] = true;
					try {
						SharedPreferences.Editor edits = defaults.edit();
						// The sequencer preference is stored as the string "3", not an int,
						// matching how it is read back as a string preference.
						edits.putString("sequencer", String.valueOf(3));
						// commit writes synchronously and runs before setSequencer, so the stored
						// preset is already 3 when the new sequencer is applied.
						edits.commit();
						
						setSequencer(3);
						
						// Any exception in these steps is swallowed. Because confirmed was set
						// first, a failed setSequencer still closes the activity on dismiss.
						onStopHook();
					} catch(Exception ex) {}
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Only Cancel advances the count, so confirming never silences later prompts.
					huiHandshakeCount++;
				}
			});
			// The dismiss listener fires for both buttons, but the activity closes only after Ok
			// is chosen.
			builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					try {
                        if(confirmed[0]) closeActivity();
					} catch(Exception ex) {}
				}
			});
		} catch(Exception ex) {}
	}
	
	protected AlertDialog demoAlert;
	private ConnectivityReceiver connectivityReceiver;
	

	 protected long keyDownTime;
	
	
    protected boolean connected, calibrating, hidden, inverted, awaitingServer, destroyed;
    protected int connectivity;
    /**
     * The mode starts at 202 until a mode change replaces it.
     */
    protected int currentMode = 202;
    protected int defaultChannelA = -1;
    
    /**
     * The sequencer mode defaults to 14 before preferences are read.
     */
    protected int sequencerMode = 14;
    protected int midiInPort2, midiOutPort;

    protected MIDIService midiService;
    protected DawcDevice controller;
    
    protected boolean dawInitPending, dawConnected;
    protected boolean delayedSent, asyncSendFallback;
    
    /**
     * Starts at 0 and is raised only by Cancel in showHuiDialog; nothing here resets it.
     */
    protected int huiHandshakeCount;
}
