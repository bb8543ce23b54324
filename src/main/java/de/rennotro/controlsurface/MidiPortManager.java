/*
 * Bridges the nmj MIDI channel types to android.media.midi devices on API 23 and above, and
 * otherwise hands USB MIDI back to nmj. Devices reported by MidiManager are turned into a PortInfo
 * list in which every device input port gets an int key packing device type, per-type device index
 * and port index. checkPortSettings checks the keys stored in shared preferences against that list
 * and may rewrite them or show a dialog. createInput and createOutput build channels for slot 0 or
 * 1 that open the slot's MidiDevice asynchronously on the handler and share it through
 * midiDevices. The bit masks connectedMask and failedMask record per-slot state and drive the
 * status indicator.
 */
package de.rennotro.controlsurface;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.service.PortInfo;

import java.io.IOException;
import java.util.Vector;

/*
 * 	Connects nmj MIDI channels to android.media.midi devices.
 * 			- MidiInputChannel (hosts an android.media.midi.MidiOutputPort)
 * 			- MidiOutputChannel (feeds into an android.media.midi.MidiInputPort)
 */


@SuppressLint("NewApi")
@TargetApi(23)
public class MidiPortManager {
	/**
	 * Used for dialogs, preferences and the system service lookup; stays null when running below
	 * API 23.
	 */
	private Context context;
	/**
	 * Created on the constructing thread, so device callbacks, device-open results and the delayed
	 * port dialog all run on that thread's looper.
	 */
	private Handler handler;
	/**
	 * One open device per slot (0 = DAW, 1 = secondary), shared by that slot's input and output
	 * channel; it is closed only when both channels of the slot have closed.
	 */
	protected MidiDevice[] midiDevices;
	private MidiManager midiManager;
	private MidiInputChannel[] inputChannels;
	private MidiOutputChannel[] outputChannels;
	/**
	 * Set by checkPortSettings: index 0 and 1 change the DAW or MIDI ports, index 2 exits; the
	 * removal dialogs read them.
	 */
	private DialogInterface.OnClickListener[] clickListeners;
	/**
	 * Bits per direction: 1 slot 0 input, 2 slot 0 output, 4 slot 1 input, 8 slot 1 output. A set
	 * bit means opening that port failed.
	 */
	protected int failedMask;
	/**
	 * Same bit layout as failedMask; a set bit means the port is open. Both bits of a slot set (3
	 * or 12) switches the indicator to state 32.
	 */
	protected int connectedMask;
	/**
	 * Returned by buildPortList instead of a fresh scan while lockCount is above zero.
	 */
	private PortInfo[] cachedPorts;
	/**
	 * While above zero, channel constructors skip opening, close() does nothing and the port list
	 * comes from cachedPorts.
	 */
	private int lockCount = 0;
	private SharedPreferences prefs;
	/**
	 * Reference time for sendBytes: output errors on a still-null port are ignored until 5 seconds
	 * after this moment; set 30 seconds ahead when a dialog is shown.
	 */
	private long graceTimeEnd;

	public MidiPortManager(Context ctx) {
		// Below API 23 every field stays null; the factory methods check the version and return
		// null before touching them.
		if(Build.VERSION.SDK_INT < 23) return;
		graceTimeEnd = System.currentTimeMillis();
		this.context = ctx;
		handler = new Handler();
		try {
			// Both arrays are sized for the two slots; createInput and createOutput index them
			// with slot.
			midiDevices = new MidiDevice[2];
			inputChannels = new MidiInputChannel[2];
			outputChannels = new MidiOutputChannel[2];
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			Object mm = this.context.getSystemService(Context.MIDI_SERVICE);				
			// Tries the string service name first, then the class lookup. If both return null, the
			// registration below throws and the catch block switches to the nmj fallback.
			midiManager = (MidiManager)((mm != null) ? mm : this.context.getSystemService(MidiManager.class));
			midiManager.registerDeviceCallback(new MidiManager.DeviceCallback() {

				@Override
				public void onDeviceAdded(MidiDeviceInfo info) {
					DeviceUtils.logIfVerbose(1, "MidiDevice added " + info);
                    try {
                        // Lets nmj rescan its device list; any failure is ignored so the callback
                        // never throws.
                        MidiSupport.refreshDevices(context);
                    } catch(Exception e) {}
				}

				@Override
				public void onDeviceRemoved(MidiDeviceInfo info) {
					DeviceUtils.logIfVerbose(1, "Removed " + info);
					// Checks every slot, so a device open in both slots produces one dialog per
					// slot.
					for(int i = 0; i < midiDevices.length; i++) {  
						if(midiDevices[i] != null) {
							try {
								// Device info equality identifies the removed device; errors from
								// a device that is already gone are swallowed by the outer catch.
								if(midiDevices[i].getInfo().equals(info)) {                                                                        
									try {
                                                                                // Closing both directions clears the slot's
                                                                                // connected bits, which closes the shared device and
                                                                                // resets the indicator.
                                                                                inputChannels[i].close(null);
                                                                                outputChannels[i].close(null);
										String devName = info.getProperties().getString("name");
	                                    AlertDialog.Builder builder = new AlertDialog.Builder(ObjectTunnel.dialogContext != null ? ObjectTunnel.dialogContext : context);
	                                    builder.setTitle("TouchDAW");
	                                    // Slot 0 is reported as the DAW controller, slot 1 as the
	                                    // MIDI controller.
	                                    builder.setMessage("The " + (i == 0 ? "DAW controller's " : "MIDI controllers' ") + " device was removed:\n\n" + devName + "\n\nPlease change ports or restart with the interface connected");
	                                    builder.setPositiveButton("Change Ports", clickListeners[i]);
	                                    builder.setNegativeButton("Exit", clickListeners[2]);
									
	                                    // Pushes the grace window 30 seconds ahead so output
	                                    // errors from the vanished port do not raise a second
	                                    // error while the dialog is up.
	                                    graceTimeEnd = System.currentTimeMillis() + 30000;
	                                    builder.show();
									} catch(Exception e) {e.printStackTrace();}
								}
							} catch(Exception e) {}
                            try {
                                MidiSupport.refreshDevices(context);
                            } catch(Exception e) {}
						}
					}
				}

				@Override
				public void onDeviceStatusChanged(MidiDeviceStatus status) {
					try {
						String s = status.getDeviceInfo().getProperties().getString("name");					
						DeviceUtils.logIfVerbose(1, status.getDeviceInfo() + " - status changed " + status);					
					} catch(Exception e) {}
				}
						
			}, handler);
		
		} catch(Exception e) {
			// Reached when MidiManager is missing or callback registration fails.
			DeviceUtils.logIfVerbose(1, "Android 6+ without android.media.midi support! " + e.getMessage());
			try {
				DeviceUtils.logIfVerbose(1, "hasSystemFeature: " + context.getPackageManager().hasSystemFeature("android.software.midi"));
			} catch(Exception fe) {}
            try {
                MidiSupport.initialize(this.context, false);
                // hand usb MIDI over to nmj
                if((MidiSupport.getPortFlags(-1) & 0x20) == 0) {
                    // Sets flag 0x20 on the port -1 entry only when it is not already set, keeping
                    // all other flags.
                    MidiSupport.setPortFlags(-1, MidiSupport.getPortFlags(-1) | 0x20);
                }
                DeviceUtils.logIfVerbose(1, "Usb MIDI support moved to nmj");
            } catch(Exception fallbackException) {}
		} 
	}
		
	/**
	 * Returns the deviceId-th device of the given type in getDevices() order, or null. Example:
	 * devices [USB, virtual, USB] with type USB and deviceId 1 skip the virtual one and return the
	 * third entry. buildPortList numbers devices the same way, so a key's device field maps back
	 * here.
	 */
	private MidiDeviceInfo findDeviceInfo(int type, int deviceId) {
		MidiDeviceInfo[] di = midiManager.getDevices();
		for(int i = 0, j = 0; i < di.length; i++) {			
			if(di[i].getType() != type) continue;
			else if(deviceId == j) return di[i];
			else j++;
		}
		return null;
	}
	
	/**
	 * Replaces any earlier channel in the slot without closing it; returns null below API 23 or
	 * without a MidiManager.
	 */
	protected MidiOutput createOutput(int portId, int slot) {
		if(Build.VERSION.SDK_INT < 23 || midiManager == null) return null;
			
		outputChannels[slot] = new MidiOutputChannel(portId, slot);
		return outputChannels[slot];
	}
	
	/**
	 * Falls back to the log when no dialog can be shown, for example when there is no window
	 * context.
	 */
	private void showError(int slot, String msg) {
		try {
			new AlertDialog.Builder(ObjectTunnel.dialogContext != null ? ObjectTunnel.dialogContext : context)
				.setTitle("TouchDAW - android.media.midi error")
				.setMessage(msg)
				.setPositiveButton("OK", null)
				.show();
		} catch(Exception e) {
			DeviceUtils.logIfVerbose(-1, "==== MM Error ===\n" + msg);	
		}
	}
	
	/**
	 * Checks that the stored usb MIDI ports are still present and shows a dialog if not.
	 * @return bit 1: DAW port missing, bit 2: MIDI port missing
	 */
	protected int checkPortSettings(final Context ctx, final DialogInterface.OnClickListener[] onClick) {
		try {
			// Kept for the removal dialogs in the device callback, which use the same three
			// listeners.
			this.clickListeners = onClick;
			PortInfo[] pi = getPortList(-1);
			int what = 0;
			String devName = "";
			String txt = "\nPlease ", s;
			PortInfo mpi;
			SharedPreferences.Editor prefs = null;
			
			// DAW setting; a value with bit 0x10000 set is an android.media.midi key from
			// buildPortList, other values are not checked here.
			int portC = Integer.parseInt(this.prefs.getString("MIDI_in", "2"));
            if((portC & 0x10000) != 0) {            
	        	String dawName = this.prefs.getString("mmw_daw", "none");
	        	mpi = findPortByPort(portC, pi);
	        	// The low 16 bits find the port; the stored name must still match, so a different
	        	// device that now has the same index counts as a mismatch.
	        	if(mpi == null || !namesMatch(mpi.name, dawName)) {
	        		DeviceUtils.logIfVerbose(1, "MMW mismatch " + dawName + " " + (mpi == null ? "null" : mpi.name));        	
					// look the port up by name, the device index may have changed
					if((mpi = findPortByName(dawName, pi)) != null) {
						DeviceUtils.logIfVerbose(1, "Changing port settings to match shifted devices " + mpi.toString());
						// A port with the stored name was found under a new key; both directions
						// of the DAW setting are rewritten to that key, and no dialog is shown for
						// it.
						prefs = this.prefs.edit();
						prefs.putString("MIDI_in", String.valueOf(mpi.key));
						prefs.putString("MIDI_out", String.valueOf(mpi.key));
						prefs.commit();
					}
					// device really seems to be disconnected
					else { 
						DeviceUtils.logIfVerbose(1, "Oops, device not present " + DeviceUtils.toShortHex(portC));
						// Bit 1 of the result marks the DAW port as missing.
						what |= 1;
						devName = dawName;
						// Bits 12 to 15 of the key hold the device type: 1 is USB and 2 is
						// virtual, as stored by buildPortList. Android's own USB MIDI name gets
						// the "reenable" hint whatever the type.
						if(((portC & 0xF000) >> 12) == 1 || DeviceUtils.isAndroidUsbName(devName))  txt += (DeviceUtils.isAndroidUsbName(devName) ? "reenable Usb MIDI" : "reconnect the interface");
						else if(((portC & 0xF000) >> 12) == 2) txt += ("free the virtual port");
					}
	        	}
            }
			// The secondary MIDI setting is read from its output key but, when relocated, written
			// to both C_MIDI_in and C_MIDI_out.
			int portC1 = Integer.parseInt(this.prefs.getString("C_MIDI_out", "3"));
			
	        if((portC1 & 0x10000) != 0) {  
	        	String midiName = this.prefs.getString("mmw_midi", "none");
	        	mpi = findPortByPort(portC1, pi);
	        	if(mpi == null || !namesMatch(mpi.name, midiName)) {	        		
	        		// look the port up by name, the device index may have changed
					if((mpi = findPortByName(midiName, pi)) != null) {	        			        			
						// Reuses the editor from the DAW step if it already exists.
						if(prefs == null) prefs = this.prefs.edit();
						prefs.putString("C_MIDI_in", String.valueOf(mpi.key));
						prefs.putString("C_MIDI_out", String.valueOf(mpi.key));
						prefs.commit();
					} 
					// device really seems to be disconnected
					else { 
						what |= 2;	        				
						// With both ports missing the names are joined, for example "DAW &\nMIDI".
						if((what & 1)  != 0) devName += " &\n";
						devName += midiName;

						// The USB hint is added only when the DAW step added no hint, so the text
						// does not repeat it.
						if(((portC1 & 0xF000) >> 12) == 1) {
							if((what & 1) == 0) {		        			
								txt += (DeviceUtils.isAndroidUsbName(devName) ? "reenable Usb MIDI" : "reconnect the interface");
							}
						} else if(((portC1 & 0xF000) >> 12) == 2) txt += "free the virtual port";
		        	}
				}
	        }
	        
	        // Example: both missing gives what == 3, so the text reads "previously used ports" and
	        // "are no longer available", and the hint ends in "ports".
	        if(what > 0) {
				s = "The previously used port";
				if(what == 3) {
					s += "s";
					txt += "s";
				}
				final String holder = s + ":\n";
				s =  (what == 3 ? "\nare " : "\nis ") + "no longer available";
				final String connect = s;
				// Copies into finals for the Runnable; txt also gets the closing sentence.
				final String reset = (txt += " and restart the app or change connections.").substring(0);
				final String nos = devName.substring(0);
				final int whick = what;			
				Runnable dialog = new Runnable() {
					@Override
					public void run() {
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(ObjectTunnel.dialogContext != null ? ObjectTunnel.dialogContext : ctx);
						    builder.setTitle("TouchDAW");
						    builder.setMessage(holder + nos + connect + reset);
						    // "Change Ports" opens the MIDI port choice only when the MIDI port
						    // alone is missing; otherwise it opens the DAW choice.
						    builder.setPositiveButton("Change Ports", whick == 2 ? clickListeners[1] : clickListeners[0]);
						    builder.setNegativeButton("Exit", clickListeners[2]);
						    builder.show();
						} catch(Exception e) {}
					}				
				};
				// Sets the 30 second grace window before posting, so output failures in that time
				// stay silent.
				graceTimeEnd = System.currentTimeMillis() + 30000;
				// Waits 200 ms when the start screen setting is "0", otherwise 2000 ms, before
				// showing the dialog.
				handler.postDelayed(dialog, this.prefs.getString("startscreen", "0").equals("0") ? 200 : 2000);
	        }
			
			// Returns right away; the dialog appears later on the handler. Any exception gives 0,
			// the same as "all ports present".
			return what;
		} catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Case-insensitive equality, or both names being Android USB names, counts as a match; this
	 * keeps a USB port name that varies between these forms from being treated as a different
	 * device.
	 */
	private boolean namesMatch(String name, String stored) {
		if(name.equalsIgnoreCase(stored)) return true;
		return DeviceUtils.isAndroidUsbName(name) && DeviceUtils.isAndroidUsbName(stored);
	}
	
	/**
	 * Returns OR-ed flags: 0x10 for any USB device, 0x200 for any virtual and 0x800 for any
	 * Bluetooth device; 0 below API 23 or without a MidiManager. Example: one USB and one
	 * Bluetooth device give 0x810.
	 */
	protected int getConnectivity() {
		if(Build.VERSION.SDK_INT < 23) return 0;
		// Fetches the manager lazily, so this works even when the constructor failed to get it.
		if(midiManager == null) {
			try {midiManager = (MidiManager)context.getSystemService(Context.MIDI_SERVICE);} catch(Exception csnf) {}
			if(midiManager == null) {
				try { midiManager = (MidiManager)context.getSystemService(MidiManager.class);} catch(Exception csnf) {}
				if(midiManager == null) return 0;
			}
		}
		
		int connected = 0;
		try {
			MidiDeviceInfo[] di = midiManager.getDevices();
			for(int i = 0; i < di.length; i++) {
				try {
					if(di[i].getType() == MidiDeviceInfo.TYPE_USB) connected |= 0x10;
					else if(di[i].getType() == MidiDeviceInfo.TYPE_VIRTUAL) connected |= 0x200;
					else if(di[i].getType() == MidiDeviceInfo.TYPE_BLUETOOTH) connected |= 0x800;
					DeviceUtils.logIfVerbose(1, di[i].toString());
				} catch(Exception e) {e.printStackTrace();}
			}		
		} catch(Exception e) {e.printStackTrace();}
		
		DeviceUtils.logIfVerbose(1, "MM connectivity " + DeviceUtils.toShortHex(connected));
		return connected;
	}
		
	/**
	 * A type of -1 lists all device types, otherwise only MidiDeviceInfo devices of that type;
	 * null below API 23, without a manager or on any error.
	 */
	protected PortInfo[] getPortList(int type) {
		if(Build.VERSION.SDK_INT < 23) return null;
		if(midiManager != null) {
			try {				
				MidiDeviceInfo[] mdi = midiManager.getDevices();
				return buildPortList(mdi, type);
			} catch(Exception r) {}
		}		
		return null;
	}
	
	/**
	 * Returns null when no port matches or the list is unavailable; a null list argument triggers
	 * a full scan.
	 */
	protected PortInfo findPortByPort(int portKey, PortInfo[] pi) {
		if(Build.VERSION.SDK_INT < 23 || midiManager == null) return null;
		try {
			if(pi == null) pi = getPortList(-1);
			for(int i = 0; i < pi.length; i++) {
				// Masking with 0xFFFF ignores the 0x10000 marker, so keys with and without it
				// match the same port.
				if((pi[i].key&0xFFFF) == (portKey&0xFFFF)) return pi[i];
			}
		} catch(Exception e) {}
		
		return null;
	}
	
	/**
	 * Exact case-insensitive match on the full port name ("device - port"), without the Android
	 * USB equivalence of namesMatch.
	 */
	protected PortInfo findPortByName(String name, PortInfo[] pi) {
		if(Build.VERSION.SDK_INT < 23 || midiManager == null) return null;
		try {
			if(pi == null) pi = getPortList(-1);
			for(int i = 0; i < pi.length; i++) {
				if(pi[i].name.equalsIgnoreCase(name)) return pi[i];
			}
		} catch(Exception e) {}
		
		return null;
	}
	
	/**
	 * Builds one PortInfo per device input port; keys stay stable only while the order and number
	 * of devices of each type stay the same.
	 */
	private PortInfo[] buildPortList(MidiDeviceInfo[] mdi, int mask) {
		// While locked, the earlier result is reused so channel keys keep their meaning.
		if(lockCount > 0)  return cachedPorts;
		
		// port key: 0x10000 | device type << 12 | device index within type << 6 | input port index
		
		Vector<PortInfo> p = new Vector<PortInfo>();
		// Per-type device counter indexed by MidiDeviceInfo type, starting at -1 so the first
		// device of a type gets index 0.
		int[] pCount = {-1, -1, -1, -1, -1, -1, -1, -1};		
		for(int i = 0, id = 0; i < mdi.length; i++) {
			if(mask >= 0 && mdi[i].getType() != mask) continue;
			// Counted before the port checks, so devices without usable ports still use up an
			// index, matching findDeviceInfo's counting.
			int instCount = ++pCount[mdi[i].getType()];
			Bundle pInfo = mdi[i].getProperties();
			// The name property is preferred, with the product property as fallback; resolveName
			// may then swap it.
			String name = mdi[i].getProperties().getString("name");
			if(name == null) name = mdi[i].getProperties().getString("product");
			String deviceName = resolveName(pInfo, name);

			// Only input and output counts are needed here; every port that is not of input type
			// counts as output.
			MidiDeviceInfo.PortInfo[] mpi = mdi[i].getPorts();		
			int nPortsIn = 0, nPortsOut = 0;
			for(int j = 0; j < mpi.length; j++) {
				if(mpi[j].getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) nPortsIn++;
				else nPortsOut++;
				
			}			
            // Skips only devices that have output ports but no input ports; a device with no ports
            // at all passes but adds nothing.
            if(nPortsIn == nPortsOut || nPortsIn > nPortsOut || (nPortsOut > nPortsIn && nPortsIn > 0)) {
				for(int j = 0, n = 0; j < mpi.length; j++) {
					if(mpi[j].getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
		            	Bundle param = new Bundle();                
		            	int typ;
		            	// Only USB, virtual and Bluetooth devices get entries; any other type is
		            	// skipped per port before n is incremented.
		            	if(mdi[i].getType() == MidiDeviceInfo.TYPE_USB) typ = 5;
	            		else if(mdi[i].getType() == MidiDeviceInfo.TYPE_VIRTUAL) typ = 8;
	            		else if(mdi[i].getType() == MidiDeviceInfo.TYPE_BLUETOOTH) typ = 9;

	            	else continue;
		            	
		            	param.putInt("mode", typ);
		            	
		            	// create key
		            	int key = 0x10000;		        
		        		// Example: the second USB device (index 1) with its first input port gives
		        		// 0x10000 | 1 << 12 | 1 << 6 | 0 = 0x11040. Device index and port index
		        		// each have 6 bits in the decoders.
		        		key |= (mdi[i].getType() << 12) | (instCount << 6) | n;
		        		param.putInt("port", key);
		        		param.putInt("id", id++);
		            	// io is -1 when the device has an output port with the same index as this
		            	// input port, and 0 otherwise.
		            	param.putInt("io", n < nPortsOut ? -1 : 0);
		        	
		        		n++;
	            	
		        		String prtName = mpi[j].getName();
		        		// n is already 1-based here, so an unnamed first port becomes "Port 1"
		        		// unless the device name already contains "Port".
		        		if(prtName.length() == 0 && deviceName.indexOf("Port") == -1) prtName = "Port " + n; 
		        		param.putString("name", deviceName + (prtName.length() > 0 ? (" - " + prtName) : ""));            
	            
		            	p.add(PortInfo.fromBundle(param));
	            	}
	            }
            }	            
		}
	
		// Entries keep device order and, within a device, port order; id numbers them in that
		// order.
		PortInfo[] ret = new PortInfo[p.size()];
		p.copyInto(ret);			
		return ret;
    }
    
    /**
     * Prefers the product name when the device reports manufacturer "Android" and its product is
     * an Android USB name while the given name is not; returns "invalid name" for a null default.
     */
    private String resolveName(Bundle p, String def) {
    	if(def == null) return "invalid name";
    	if(p == null) return def;
		if(!DeviceUtils.isAndroidUsbName(def)) {
    		String name = p.getString("manufacturer");
			if(name != null && name.equalsIgnoreCase("Android")) {
				name = p.getString("product");
				if(name != null && DeviceUtils.isAndroidUsbName(name)) return name;
			}
    	}
		return def;
    }
    
    /**
     * Falls back from name to product to manufacturer, then to "No Name"; used for logs and error
     * dialogs.
     */
    private String getDeviceName(MidiDeviceInfo mdi) {
    	if(mdi == null) return "null";
    	String s = mdi.getProperties().getString("name");
    	if(s == null) s = mdi.getProperties().getString("product");
    	if(s == null) s = mdi.getProperties().getString("manufacturer");
    	if(s == null) s = "No Name";
    	return s;
    }
	
	/**
	 * @param slot slot0: DAW channel,  slot1: secondary channel (MIDI or DAW)
	 */
	protected MidiInput createInput(int portKey, int slot) {
		// Replaces any earlier channel in the slot without closing it.
		if(Build.VERSION.SDK_INT < 23 || midiManager == null) return null;
		
		inputChannels[slot] = new MidiInputChannel(portKey, slot);
		return inputChannels[slot];
	}
	
	/**
	 * Receives MIDI from the device's output port and hands each message to its listeners through
	 * a MidiInputReceiver.
	 */
	private class MidiInputChannel extends MidiInput {		
		/**
		 * Stays null until the port has opened, so close() relies on its catch for a channel that
		 * never opened.
		 */
		private MidiOutputPort outputPort;
		private Vector<MidiEventListener> listeners;
		/**
		 * Starts false, so close() also runs for a channel whose constructor returned early.
		 */
		private boolean closed;
        private int slot;
        private int portKey;

		@Override
		public String toString() {
			String name;
			try {
				name = getDeviceName(midiDevices[slot].getInfo());
			} catch(Exception e) {
				name = "?";
			}
			return MidiInputChannel.class.getName() + " name: " + name + ", hash: " + Long.toHexString(hashCode());
		}
                
		/**
		 * Opens the device and port described by the key; when the device is not yet open, this
		 * finishes later in the open callback.
		 */
		private MidiInputChannel(int portKey, int slot) {
			super();
			listeners = new Vector<MidiEventListener>();
            this.portKey = portKey;
			// Decodes the key from buildPortList: type in bits 12 to 15, device index in bits 6 to
			// 11, port index in bits 0 to 5. Example: 0x11040 gives type 1, device 1, port 0.
			int type = (portKey >> 12) & 0xF, device = (portKey >> 6) & 0x3F, port = portKey & 0x3F;
            this.slot = slot;
            
            // While locked, the channel keeps only its key and slot and opens nothing.
            if(lockCount > 0) return;
			DeviceUtils.logIfVerbose(1, "Opening MMInput, type: " + type + " device: " + device + " port: " + port);
            
            // Looks the key up in a fresh port list; a key that is not present leaves the channel
            // unopened.
            PortInfo pi = findPortByPort(portKey, null);
            if(pi == null) {
                DeviceUtils.logIfVerbose(1, "MMIn - channel not found");
                return;
            }
            
			if(Math.abs(pi.mode) == 1) DeviceUtils.logIfVerbose(1, pi.toString());
			closed = false;
			// Reopens when the slot holds no device or a different device than the key names;
			// otherwise the open device is reused.
			if(midiDevices[slot] == null || !midiDevices[slot].getInfo().equals(findDeviceInfo(type, device))) {
				MidiDeviceInfo mdi = findDeviceInfo(type, device);
				if(mdi == null) return;

				// Restarts the window in which output errors on an unopened port are ignored,
				// because the device now opens asynchronously.
				graceTimeEnd = System.currentTimeMillis(); // restart the grace period for output errors
				midiManager.openDevice(mdi, new MidiManager.OnDeviceOpenedListener() {
					@Override
					public void onDeviceOpened(MidiDevice midiDevice) {
						try {
							// A failed open marks this channel closed; a device with no output
							// ports still counts as a connected input, so the indicator can reach
							// its connected state.
							if(midiDevice == null) {
								closed = true;
                                if(mdi.getOutputPortCount() == 0) connectedMask |= (slot == 0) ? 1 : 4;
                                else DeviceUtils.logIfVerbose(1, "could not open device " + findDeviceInfo(type, device));
							} else {         
								midiDevices[MidiInputChannel.this.slot] = midiDevice;            
							
								if(Math.abs(pi.mode) == 1) {
									// Clears both failure bits of the slot before trying again.
									failedMask &= slot == 0 ? ~3 : ~12;
									String name = midiDevices[MidiInputChannel.this.slot].getInfo().getProperties().getString("name");
									// The device's output port carries data towards the app; an
									// exception counts the same as a null result.
									try {outputPort = midiDevices[MidiInputChannel.this.slot].openOutputPort(port);} catch(Exception ioe) {outputPort = null;} 							

									if(outputPort == null) {
                                        DeviceUtils.logIfVerbose(1, "Oops, output port is null " + midiDevices[MidiInputChannel.this.slot]);
                                        failedMask |= slot == 0 ? 1 : 4;
                                        // The error dialog appears only when this slot's output
                                        // has already failed too (mask 3 or 12), and then this
                                        // channel closes.
                                        if((slot == 0 && (failedMask & 0x3) == 3) || (slot == 1 && (failedMask & 0xc) == 12)) {
                                            showError(slot, "Could not open '" + name + "'\nThe device might be in use by another app");
                                            MidiInputChannel.this.close(null);
                                        }
										return;
									}
                                
									// Each incoming buffer is parsed and passed to this channel's
									// listeners.
									outputPort.connect(new MidiInputReceiver(MidiInputChannel.this, "TouchDAW " + (slot == 0 ? "DAW" : "MIDI") + " input"));
									DeviceUtils.logIfVerbose(1, "MMIn (" + name + ", ID: " + midiDevices[MidiInputChannel.this.slot].getInfo().getId() + ") opened");
                                } else DeviceUtils.logIfVerbose(1, "MMIn - no ports");
								// The input bit is set even when no port was opened; once both
								// bits of the slot are set the indicator shows state 32.
								connectedMask |= slot == 0 ? 1 : 4;
								if(slot == 0 && (connectedMask & 0x3) == 3) {
									try{ ((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(0, 32);} catch(Exception e) {}
                                } else if(slot == 1 && (connectedMask & 0xc) == 12) {
                                    try{ ((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(1, 32);} catch(Exception e) {}
                                }
							}                            
						} catch(Exception e) {
                            e.printStackTrace();
                        }
					}                
				}, handler);
				
			} else {
				// The slot already holds this device, so the port is opened at once without a
				// callback.
				try {
					if(Math.abs(pi.mode) == 1) {
						graceTimeEnd = System.currentTimeMillis(); // restart the grace period for output errors
						try {outputPort = midiDevices[slot].openOutputPort(port);} catch(Exception ioe) {outputPort = null;}
						if(outputPort == null) { 
							failedMask |= slot == 0 ? 1 : 4;
							if((slot == 0 && (failedMask & 0x3) == 3) || (slot == 1 && (failedMask & 0xc) == 12)) {
								showError(slot, "Could not open '" + midiDevices[slot].getInfo().getProperties().getString("name") + "'\nThe device might be in use by another app");
								close(null);
							}
							return;
						}
						outputPort.connect(new MidiInputReceiver(MidiInputChannel.this, "TouchDAW " + (slot == 0 ? "DAW" : "MIDI") + " input"));
						DeviceUtils.logIfVerbose(1, "MMIn opened  " + midiDevices[slot].getInfo().getProperties().getString("name") + " ID: " + midiDevices[slot].getInfo().getId());
					}
					
					// Exceptions from the indicator update are dropped here, after the connected
					// bit has been set.
					connectedMask |= slot == 0 ? 1 : 4;
					if(slot == 0 && (connectedMask & 0x3) == 3) {
						((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(0, 32);
                    } else if(slot == 1 && (connectedMask & 0xc) == 12) {
                        ((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(1, 32);
                    }
				} catch(Exception e) {}
			}
		}
		
		@Override
		public void addListener(MidiEventListener listener) {
            // Ignores null and duplicates, so a listener gets each message once.
            if(listener == null) return;
			if(!listeners.contains(listener)) listeners.add(listener);
		}
		
		@Override
		public void attach(MidiOutput mo, boolean connect) {
			// Connecting creates the output's receiver if needed, so this input's messages are
			// written to that output; disconnecting removes the existing receiver.
			if(connect) addListener(mo.getReceiver(true));
            else removeListener(mo.getReceiver(false));
		}
        
		@Override
		public void removeListener(MidiEventListener listener) {
			if(listeners.contains(listener)) listeners.remove(listener);
		}
		
		@Override
		public void close(ChannelListener listener) {
			// A second close and any close while locked do nothing.
			if(closed || lockCount > 0) return;
			try {outputPort.close();} catch(Exception io) {}
			closed = true;
			// Clears only this direction's bit; the output channel of the slot may still use the
			// device.
			connectedMask &= ~(slot == 0 ? 1 : 4);
			if(midiDevices[slot] != null) DeviceUtils.logIfVerbose(1, "MMIn (" + getDeviceName(midiDevices[slot].getInfo()) + ") closed");
			
			// The device is closed and dropped only when neither direction of the slot is
			// connected; the indicator then goes to state 2.
			if(slot == 0 && (connectedMask&0x3) == 0) {            
				try {if(midiDevices[slot] != null) midiDevices[slot].close();} catch(IOException io) {}
				midiDevices[slot] = null;
				try{ ((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(0, 2);} catch(Exception e) {}
            } else if(slot == 1 && (connectedMask&0xc) == 0) {
                try {if(midiDevices[slot] != null) midiDevices[slot].close();} catch(IOException io) {}
                midiDevices[slot] = null;
                try{ ((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(1, 2);} catch(Exception e) {}
            }
		}
        
        @Override
        public int getPortKey() {
            return portKey;
        }

	}
   
	/**
	 * Sends bytes to the device's input port of the slot, through send() or through the listener
	 * from getReceiver.
	 */
	private class MidiOutputChannel extends MidiOutput {
		private MidiInputPort inputPort;
		private MidiEventListener receiver;
		private boolean closed;
        private int slot;
        private int portId;
		
		/**
		 * Decodes the key like the input channel, but opens a device only when the slot holds
		 * none; otherwise it uses the slot's device as it is.
		 */
		private MidiOutputChannel(int portKey, int slotIndex) {
			super();

			int type = (portKey >> 12) & 0xF, device = (portKey >> 6) & 0x3F, port = portKey & 0x3F;
            portId = portKey;
            slot = slotIndex;
            
            // While locked, only the key and slot are kept.
            if(lockCount > 0) return;

            DeviceUtils.logIfVerbose(1, "Opening MMOutput, type: " + type + " device: " + device + " port: " + port);
            
            PortInfo pi = findPortByPort(portKey, null);
            if(pi == null) {
                DeviceUtils.logIfVerbose(1, "MMOut - Channel not found");
                return;
            }
            
            if(pi.mode <= 0) DeviceUtils.logIfVerbose(1, pi.toString());

			midiManager.getDevices();
			closed = false;
			// An empty slot is opened asynchronously; until the callback sets inputPort, sendBytes
			// sees a null port.
			if(midiDevices[slot] == null) {
				final MidiDeviceInfo mdi1 = findDeviceInfo(type, device);
				if(mdi1 == null) return;
				    
				DeviceUtils.logIfVerbose(1, "mmw opening out " + mdi1);
				midiManager.openDevice(mdi1, new MidiManager.OnDeviceOpenedListener() {
					@Override
					public void onDeviceOpened(MidiDevice midiDevice) {                        
	                    try {
	                        if(midiDevice == null) DeviceUtils.logIfVerbose(-1, "could not open device " + findDeviceInfo(type, device));
	                        else {	                        
	                            midiDevices[MidiOutputChannel.this.slot] = midiDevice;
	                            // Clears both failure bits of the slot before the new attempt.
	                            failedMask &= slot == 0 ? ~3 : ~12;
	                            // Only ports whose mode is 0 or below open an input port; for
	                            // others just the connected bit is set.
	                            if(pi.mode <= 0) {
	                                String name = getDeviceName(midiDevices[MidiOutputChannel.this.slot].getInfo());	
	                                try {inputPort = midiDevices[MidiOutputChannel.this.slot].openInputPort(port);} catch(Exception ioe) {inputPort = null; ioe.printStackTrace();}
	                                // The failure bit was just set, so the check below passes and
	                                // the error dialog is shown and the channel closed.
	                                if(inputPort == null) {
	                                    failedMask |= slot == 0 ? 2 : 8;
	                                    if((slot == 0 && (failedMask&0x3) >= 1) || (slot == 1 && (failedMask&0xc) >= 8)) {
	                                        showError(slot, "Failed to open '" + name + "'\nThe device might be in use by another app.\n");
	                                        MidiOutputChannel.this.close(null);
	                                    }
	                                    return;
	                                }                                         
	                                DeviceUtils.logIfVerbose(1, "MMOut (" + name + ", ID: " + midiDevices[MidiOutputChannel.this.slot].getInfo().getId() + ") opened");
	                            } 
	                            // Once both bits of the slot are set, the indicator shows state
	                            // 32.
	                            connectedMask |= slot == 0 ? 2 : 8;
	                            if(slot == 0 && (connectedMask & 0x3) == 3){
	                                try {
                                        ((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(0, 32);
                                    } catch(Exception e) {e.printStackTrace();}
                                } else if(slot == 1 && (connectedMask & 0xc) == 12){
                                    try {
                                        ((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(1, 32);
                                    } catch(Exception e) {e.printStackTrace();}
                                }
	                        }	                    
	                    } catch(Exception e) {e.printStackTrace();}
					}					
				}, handler);
			
			} else {
			    DeviceUtils.logIfVerbose(1, "device already open, trying to open port " + port  + " as output");
				// Same mode rule as in the open callback, applied to the device that is already
				// open.
				if(pi.mode <= 0) {
					try {inputPort = midiDevices[slot].openInputPort(port);} catch(Exception ioe) {inputPort = null;}					
                    if(inputPort == null) {
                        failedMask |= slot == 0 ? 2 : 8;
                        // The failure bit was just set, so the dialog is shown and the channel
                        // closed here as well.
                        if((slot == 0 && (failedMask&0x3) >= 2) || (slot == 1 && (failedMask&0xc) >= 8)) {
                            showError(slot, "Failed to open '" + getDeviceName(midiDevices[slot].getInfo()) + "'\nThe device might be in use by another app.\n");
                            close(null);
                        }
                        return;
                    }	
                    
                    DeviceUtils.logIfVerbose(1, "MMOut opened  " + midiDevices[slot].getInfo().getProperties().getString("name") + " ID: " + midiDevices[slot].getInfo().getId());
				}
                connectedMask |= slot == 0 ? 2 : 8;
                if(slot == 0 && (connectedMask & 0x3) == 3) {
                    try {
                        ((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(0, 32);
                    } catch(Exception e) {}
                } else if(slot == 1 && (connectedMask & 0xc) == 12){
                    try {
                        ((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(1, 32);
                    } catch(Exception e) {}
                }
			}
		}
		
		@Override
		public String toString() {
			String name = "MMOut";
			try {
				name = midiDevices[slot].getInfo().getProperties().getString("name");
				if(name == null) name = midiDevices[slot].getInfo().getProperties().getString("product");
			} catch(Exception e){}
			return MidiOutputChannel.class.getName() + " name: " + name + ", hash: " + Long.toHexString(hashCode());
		}

		
		/**
		 * Synchronized so the two entry points, send() and the receiver listener, never write to
		 * the port at the same time.
		 */
		private synchronized void sendBytes(final byte[] d) {
			if(closed || d == null) return;
			try {
				inputPort.send(d, 0, d.length);
			} catch(Exception e) {
                // While the port has not opened yet, failures are dropped from the moment they
                // begin until 5 seconds after graceTimeEnd; a future graceTimeEnd from a dialog
                // also falls in this window.
                if(inputPort == null &&  System.currentTimeMillis() - graceTimeEnd < 5000) {
                    DeviceUtils.logIfVerbose(1, "MM - Failed in gracetime");
                    return;
                }
                // Any other failure closes the channel first, so later sends return at the closed
                // check without reporting again.
                close(null);
				// A null port shows up as a NullPointerException and is reported as "Port not
				// available."
				String emsg = e instanceof NullPointerException ? "Port not available." : e.getMessage();
			    ObjectTunnel.getActivity().onServiceError(0, 0, "android.media.midi - output error:\n" + emsg + "\nPlease check the connection and restart the app.");
			}
		}

		@Override
		public void send(byte[] d) {
			sendBytes(d);
		}
		
		@Override
		public MidiEventListener getReceiver(boolean initLazy) {
			// Created only on the first call with initLazy true; with false the existing listener,
			// possibly null, is returned, which attach uses to remove it.
			if(initLazy && receiver == null) receiver = new MidiEventListener() {
				@Override
				public void midiReceived(int msgType, int index, byte[] data, long timestamp) {
					try {
						sendBytes(data);					
					} catch (Exception e) {
						String eMsg = e.toString();
						eMsg = eMsg.toLowerCase();										
						// Exceptions that mention closed, cancelled, interrupted or "bad file
						// number" are dropped without a stack trace.
						if(eMsg.indexOf("closed") >= 0 || eMsg.indexOf("cancelled") >= 0 || eMsg.indexOf("interrupted") >= 0 || eMsg.indexOf("bad file number") != -1);
						else {
							e.printStackTrace();
							
						}
					}
				}
			};
			return receiver;
		}		
		
		@Override
		public void close(ChannelListener listener) {
			// A second close and any close while locked do nothing.
			if(closed || lockCount > 0) return;
			try{inputPort.close();} catch(Exception se) {}
			closed = true;
			connectedMask &= ~(slot == 0 ? 2 : 8);
			if(midiDevices[slot] != null) DeviceUtils.logIfVerbose(1, "MMOut (" + getDeviceName(midiDevices[slot].getInfo()) + ") closed");
			
			// The shared device is closed only when neither direction of the slot is still
			// connected; the indicator then goes to state 2.
			if(slot == 0 && (connectedMask&0x3) == 0) {				 
				try {midiDevices[slot].close();} catch(Exception io) {}
				midiDevices[slot] = null;
                try{ ((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(0, 2);} catch(Exception e) {}
            } else if(slot == 1 && (connectedMask&0xc) == 0) {
                try {midiDevices[slot].close();} catch(Exception io) {}
                midiDevices[slot] = null;
                try{ ((StateIndicator)ObjectTunnel.getActivity().findViewById(ViewIds.csi)).setIndicatorState(1, 2);} catch(Exception e) {}
            }
		}

        @Override
        public int getPortId() {
            return portId;
        }

	}
	
	/**
	 * Splits incoming bytes into MIDI messages and passes them to the owner's listeners.
	 */
	private class MidiInputReceiver extends MidiReceiver {
		/**
		 * The channel whose listeners get every parsed message.
		 */
		private MidiInputChannel owner;
		/**
		 * Last status byte seen, so data bytes without a status byte reuse it (running status).
		 */
		private int runningStatus;

        /**
         * Three rings of 32 reusable arrays, one per message length, so short messages allocate
         * nothing. A listener may hold an array only until 32 more messages of that length arrive.
         * The arrays are always 3 bytes long, and for 1- and 2-byte messages the trailing bytes
         * are left from earlier use.
         */
        private byte[][] ringC = new byte[32][3];
        private byte[][] ringD = new byte[32][3];
        private byte[][] ringE = new byte[32][3];
        private int cIndex, dIndex, eIndex;
                
		/**
		 * Parts of a sysex message whose end has not arrived yet; joined once the buffer
		 * containing F7 arrives.
		 */
		private Vector<byte[]> pendingSysex;
		
		private MidiInputReceiver(MidiInputChannel owner, String name) {
			super();
			this.owner = owner;
		}
		
		/**
		 * Walks the buffer byte by byte, sends each complete message to the owner's listeners, and
		 * moves i past the bytes it has used.
		 */
		@Override
		public void onSend(byte[] data, int offset, int count, long timestamp) {			
			for(int i = offset, j; i < offset + count; i++) {
				try {
					// Any byte with the high bit set becomes the current status, including bytes
					// of real-time and sysex messages.
					if((data[i] & 0x80) != 0) runningStatus = data[i] & 0xFF; 
					// The message length (1, 2 or 3 bytes) is derived from the status via
					// DeviceUtils.getMidiMessageLength. Any other result is handled as sysex.
					if((j = DeviceUtils.getMidiMessageLength(runningStatus)) == 1) {
						// Takes the next ring slot and wraps at 32, so slots are reused in order.
						byte[] ret = ringE[eIndex++];
						if(eIndex > ringE.length - 1) eIndex = 0;
						System.arraycopy(data, i, ret, 0, 1);
						 
						for(MidiEventListener l : owner.listeners) {
							try {
								l.midiReceived(-1, 0, ret, timestamp);
							} catch(Exception e) {e.printStackTrace();}
						}
						// j is 1, so i stays put and the loop step moves to the next byte.
						i += j - 1;
					} else if(j == 2) {
						byte[] ret = ringD[dIndex++];
						if(dIndex > ringD.length - 1) dIndex = 0;
						// With a status byte both bytes are copied. Without one the running status
						// is placed in front and one data byte is copied; i-- then makes the
						// advance one byte instead of two.
						if((data[i] & 0x80) != 0) System.arraycopy(data, i, ret, 0, 2);
						else { ret[0] = (byte)runningStatus; System.arraycopy(data, i, ret, 1, 1); i--; }
						 
						for(MidiEventListener l : owner.listeners) {
							try {
								l.midiReceived(-1, 0, ret, timestamp);
							} catch(Exception e) {e.printStackTrace();}
						}
						// Example: 90 3C 40 3E 40 gives 90 3C 40 and then, with running status, 90
						// 3E 40.
						i += j - 1;
					} else if(j == 3) {
						byte[] ret = ringC[cIndex++];
						if(cIndex > ringC.length - 1) cIndex = 0;						
						if((data[i] & 0x80) != 0) System.arraycopy(data, i, ret, 0, 3);
						else { ret[0] = (byte)runningStatus; System.arraycopy(data, i, ret, 1, 2); i--; }
						 
						for(MidiEventListener l : owner.listeners) {
							try {
								l.midiReceived(-1, 0, ret, timestamp);
								
							} catch(Exception e) {e.printStackTrace();}
						}
						i += j - 1;						
					} else {
						// sysex; a message split over several calls is collected in pendingSysex
						int z = i;
						// Scans for F7; j becomes the sysex length including F7.
						while(true) {						
							if((data[i++]& 0xFF) == 0xF7) {
								j = i - z;
								break;
							} else if(i >= offset + count) {
								if(pendingSysex == null) pendingSysex = new Vector<byte[]>();
								byte[] part = new byte[offset + count - z];
								System.arraycopy(data, z, part, 0, part.length);
								pendingSysex.add(part);
								return;
							}
						}		
						byte[] ret;
						// Without saved parts the message is complete within this buffer and is
						// copied as it stands.
						if(pendingSysex == null || pendingSysex.size() <= 0) {
							ret = new byte[j];
							System.arraycopy(data, z, ret, 0, j);
						} else {	
							byte[] part = new byte[j];
							System.arraycopy(data, z, part, 0, j);
							pendingSysex.add(part);
							int total = 0;
							for(int m = 0; m < pendingSysex.size(); m++) total+=(pendingSysex.get(m)).length;
							ret = new byte[total];
							// Example: F0 00 20 saved from one buffer and 29 F7 in the next give
							// the 5-byte message F0 00 20 29 F7; the saved parts are removed while
							// they are joined.
							for(int b = 0, k = 0; pendingSysex.size() > 0;) {
								part = (byte[])pendingSysex.remove(0);
								k+=part.length;
								System.arraycopy(part, 0, ret, b, part.length);
								b = k;
							}
						}
						// Example: sysex of length 5 starting at z = 2 gives i = 6, so the loop
						// step continues at 7, just after F7.
						i = z + j - 1; // continue after the end of this sysex in the current buffer
						 
						// Sysex messages are passed in newly allocated arrays, not ring slots.
						for(MidiEventListener l : owner.listeners) {
							try {
								l.midiReceived(-1, 0, ret, timestamp);
							} catch(Exception e) {e.printStackTrace(); }
						}						
					}
					
				} catch(Exception e) {
					// Any exception drops the rest of this buffer; the saved sysex parts and the
					// running status stay as they are.
					e.printStackTrace();
					return;
				} 
			}
		}
		
	}
}
