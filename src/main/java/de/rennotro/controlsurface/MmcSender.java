/*
 * Builds MIDI Machine Control SysEx messages from five reusable byte templates and writes them to
 * a MidiOutput. The constructor and setDeviceId stamp the device ID into byte 2 of every template.
 * sendCommand patches the command-specific bytes of one template in place and hands it to
 * sendBytes. In free mode, sendCommand stops sending once 300000 ms have passed since
 * lastActivity. It shows a notice through whichever of the surface or activity setTargets
 * supplied.
 */
package de.rennotro.controlsurface;

import android.os.NetworkOnMainThreadException;

/**
 * Sends MIDI Machine Control (MMC) System Exclusive messages to the connected MIDI output.
 */
class MmcSender {
    private int deviceId=0x7f;
    /**
     * The templates are changed in place on every send, so bytes set for one command stay until
     * the next command of the same kind overwrites them; here byte 2 holds the device ID and byte
     * 4 the command code.
     */
    private byte[] basicMessage= {(byte)0xf0, (byte)0x7f, 0x00, 0x06, 0x00, (byte)0xf7};
    private byte[] locateMessage= {(byte)0xf0, 127, 0x00, 6, 0x40, 0x04, 0x4f, 2, 0x00, 0x00, (byte)0xf7};
    private byte[] gotoMessage= {(byte)0xf0, 127, 0, 6, 0x47, 3, 0, 0, 0, (byte)0xf7};
    private byte[] stepMessage= {(byte)0xf0, 127, 0, 6, 0x44, 2, 0, 0, (byte)0xf7};
    private byte[] writeMessage= {(byte)0xf0, 127, 0, 6, 0x44, 6, 0, 0, 0, 0, 0, 0, (byte)0xf7};
    
    /**
     * Set only in the constructor, and only while bit 5 of noticeFlags is clear; if it stays 0,
     * the timeout check in sendCommand trips on the first call.
     */
    private long lastActivity; // only used if app is "free"
    
	private ControlSurface controlSurface;
	private MIDISubActivity midiActivity;
	private de.rennotro.nmj.MidiOutput output;
	private boolean networkFailed;
    
    /**
     * Constructor.
     * 
     * @param devId the MMC device-ID
     * @param output the device-ID's corresponding <code>MidiOutput</code>.
     */
    MmcSender(int devId, de.rennotro.nmj.MidiOutput output) {
    	this.deviceId = devId;
    	basicMessage[2] = (byte)deviceId;
    	gotoMessage[2] = (byte)deviceId;
    	locateMessage[2] = (byte)deviceId;
    	stepMessage[2] = (byte)deviceId;
    	writeMessage[2] = (byte)deviceId;
    	
    	this.output = output;
    	if(ObjectTunnel.isFree && (ObjectTunnel.noticeFlags & (1<<5)) == 0)
    		lastActivity = System.currentTimeMillis();
    }
    
    /**
     * Sends a command.
     * 
     * @param command the command code in question
     * @param val a value corresponding to the command code
     * @param val1 an additional value corresponding to the command code (currently not used)
     */
    void sendCommand(int command, int val, int val1) {
    	if(ObjectTunnel.isFree) {
    		// 300000 ms is five minutes.
    		if(System.currentTimeMillis()-lastActivity > 300000) {
    			if((ObjectTunnel.noticeFlags & (1<<5)) == 0) {
    				// Setting bit 5 lets the notice appear only once; later calls just return
    				// without sending.
    				ObjectTunnel.noticeFlags |= (1<<5);
					try {
						if(controlSurface != null) controlSurface.showDisabledDialog("MIDI Machine Control");
						else if(midiActivity != null)midiActivity.showDemoDisabled("MIDI Machine Control");
					} catch(Exception e) {}
    			}
    			return;
    		}
    	}
    	try {
	    	// Codes up to 0x0d, negative ones included, carry no data and go out in the basic
	    	// template with the code in byte 4.
	    	if(command <= 0x0d) {
	    		basicMessage[4] = (byte)command;
				sendBytes(basicMessage);
	    	} else if(command == 0x47){
	    		// val is clamped to ±49 and then split: byte 6 gets val/7 plus sign bit 0x40, and
	    		// byte 7 gets val%7 in its high nibble. For example, -20 gives 0x42 and 0x60.
	    		if(Math.abs(val) > 49) val = (val < 0 ? -1 : 1) * 49;
	    		gotoMessage[6] = (byte)(((int)(Math.abs(val)/7)) | (val < 0 ? 0x40 : 0));
	    		gotoMessage[7] = (byte)((Math.abs(val) % 7) << 4);
				sendBytes(gotoMessage);
	    	} else {
	    		switch(command) {
		    		case 0x42:
		    			// A val of 0 to 2 sets a bit in byte 8 (1 gives 0x20) and clears byte 9. A
		    			// val of 3 and up clears byte 8 and sets bit val-3 of byte 9 (4 gives
		    			// 0x02).
		    			locateMessage[8] = (byte)(val > 2 ? 0 : val << 5);
		    			locateMessage[9] = (byte)(val >= 3 ? 1 << (val-3) : 0);
		    			sendBytes(locateMessage);
		    			break;
		    		case 0x43:
		    			// Offset by 8, so a val of -1 sends 7.
		    			stepMessage[7] = (byte)(8+val);
		    			sendBytes(stepMessage);
		    			break;
		    		case 0x44:
		    			writeMessage[6] = 1;
		    			sendBytes(writeMessage);
		    			break;
	    		}
	    	}    	
    	} catch(Exception exc) {
    		exc.printStackTrace();
    	}
    }
    
    void setDeviceId(int id) {
    	// Messages sent after this call carry the new ID in byte 2.
    	basicMessage[2] = gotoMessage[2] = locateMessage[2] = stepMessage[2] = writeMessage[2] = (byte)id;
    }
    
    /** The names the tablet surface uses for sendCommand and setDeviceId. */
    void send(int command, int val, int val1) { sendCommand(command, val, val1); }
    void setTarget(int id) { setDeviceId(id); }

    void setTargets(ControlSurface surface, MIDISubActivity activity) {
    	this.controlSurface = surface;
    	this.midiActivity = activity;
    }
    
    void setOutput(de.rennotro.nmj.MidiOutput output) {
    	this.output = output;
    }
    
    void sendBytes(byte[] b) {
    	try { 
	    	// After the first NetworkOnMainThreadException sets networkFailed, every later message
	    	// goes through sendInBackground instead of send.
	    	if(networkFailed)
				output.sendInBackground(b);
	    	else 
	        	output.send(b);
		} catch(NetworkOnMainThreadException ne) {
			networkFailed = true;
			ne.printStackTrace();
		} catch(Exception exc) {
			
		}
    	
    }
}
