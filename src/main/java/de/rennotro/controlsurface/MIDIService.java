/*
 * Runs as an Android bound service that owns up to four MIDI ports: a main input and output pair,
 * a control output and input pair, and a DawcDevice built on the main pair. setup() configures the
 * nmj library and can rename the network channels after the device's address. It must run before
 * any port is opened, because it assigns the ChannelMonitor and the port factory. A port number
 * with bit 0x10000 set is built by the port factory; any other number is opened through the
 * ChannelMonitor. setRelay() connects the two pairs, and while they are linked, changePorts()
 * reconnects ports it replaces.
 */
package de.rennotro.controlsurface;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.device.DawcDevice;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.ChannelMonitor;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;

import java.io.IOException;

/**
 * Service registering and managing connections to MIDI ports
 *
 */
public class MIDIService extends Service implements ChannelListener {
	
	/**
	 * Returned by onBind; LocalBinder.getService hands callers in the same process this service
	 * instance.
	 */
	private final IBinder binder = new LocalBinder();
	private MidiInput primaryPort;
	private MidiOutput secondaryPort;
	private MidiOutput ctrlOutPort;
	private MidiInput ctrlInPort;
	private DawcDevice connector;
	private ChannelMonitor manager;
	/**
	 * Set only by setRelay; while true, changePorts reconnects each replacement port in the same
	 * direction the relay uses.
	 */
	private boolean linked;
	/**
	 * Stays null until setup runs, as does manager, so opening a port before setup throws
	 * NullPointerException.
	 */
	private MidiPortManager portFactory;
	
	/**
	 * Channel renaming runs only when build and keepClock are both false; the timeout, local name
	 * and factory are set on every call.
	 */
	protected void setup(final Context ctx, boolean build, boolean keepClock, MidiPortManager portFactory) {
		this.manager = ChannelMonitor.getInstance(ctx);
		MidiSupport.setTimeout(1, 6500);
		this.portFactory = portFactory;
		
		DeviceUtils.logIfVerbose(2, "MIDIService setup "+ DeviceUtils.toShortHex(MidiSupport.getFlags(-1)));
		MidiSupport.setLocalName("tdaw");
		
		if (!(build || keepClock)) {
			try {
				// Global flags are reset to 275 when they read -1 or their low 16 bits are zero,
				// e.g. 0x30000; any exception here is ignored.
				if ((MidiSupport.getFlags(-1) == -1) || ((MidiSupport.getFlags(-1) & 0xffff) == 0)) {
					DeviceUtils.logIfVerbose(2, "oops, nmj global flags are <= 0!");
					MidiSupport.setFlags(-1, 275);
				}
			} catch (Exception e) {}
			
			// Channel indexes to rename; those at or past getNumChannels are skipped, and i%2
			// gives buildChannelLabel 0,1,0,1.
			int[] rt = new int[] {2, 3, 12, 13};
			String addr = null;
			int nPorts = MidiSupport.getNumChannels();
			
			// bring the RTP / WS channel names in line with the device's current address
			for (int i = 0; i < rt.length; ++i) {
				try {
					if (rt[i] < nPorts) {
						String name = MidiSupport.getName(rt[i]);
						
						// Channels whose name contains emulator or bluestacks keep their name
						// unchanged.
						if (name.toLowerCase().indexOf("emulator") != -1)
							continue;
						if (name.toLowerCase().indexOf("bluestacks") != -1)
							continue;
						
						int tp = MidiSupport.getMode(rt[i]);
						String compareName = DeviceUtils.buildChannelLabel(rt[i], "tdaw (and_", tp == 1 ? ") RTP " : ") WS ", i % 2);
						
						if (name.equalsIgnoreCase(compareName)) continue;
						
						// A label containing ??? is treated as unusable, so the fallback paths
						// below derive a suffix from the interface address instead.
						if (compareName.indexOf("???") == -1) {
							DeviceUtils.logIfVerbose(1, "Forcing RTP name to "+compareName+", was "+name);
							MidiSupport.setName(rt[i], compareName);
						} else {
							if (name.indexOf("unknown") != -1) {
								if (DeviceUtils.getInterfaceAddress(-1, false).indexOf("unknown") == -1) {
									addr = DeviceUtils.getInterfaceAddress(-1, false);
									addr = addr.substring(addr.lastIndexOf(".")+1);
									// The trailing number is (rt%10)-1, so channels 2 and 12 end
									// in 1 and channels 3 and 13 end in 2.
									MidiSupport.setName(rt[i],"tdaw (and_"+addr+") "+(tp == 1 ? "RTP " : "WS ")+(((rt[i]%10)-1)));
								}
								continue;
							}
							
							if (name.indexOf("tdaw (and_") != -1) {
								addr = DeviceUtils.getInterfaceAddress(-1, false);
								// clip is the text between the first underscore and the first
								// closing parenthesis, e.g. "tdaw (and_15) RTP 1" gives "15".
								String clip = name.substring(name.indexOf("_")+1, name.indexOf(")"));
								String suffix = null;
								
								String[] nw = DeviceUtils.getNetworkAddresses();
								
								if (nw != null) {
									// Only WIFI, USB or P2P entries with a dot are examined; an
									// entry whose last segment differs from clip supplies the
									// suffix, and a later match overwrites an earlier one.
									for (int k=0; k < nw.length; ++k)
										if (nw[k].indexOf("WIFI") != -1 || nw[k].indexOf("USB") != -1 || nw[k].indexOf("P2P") != -1) {
											if (nw[k].indexOf(".") == -1)
												continue;
											
											if (nw[k].substring(nw[k].lastIndexOf(".")+1).equals(clip)) {
												if (i == 0) DeviceUtils.logIfVerbose(1, "Network check "+clip+" found on "+nw[k]);
											} else if (nw[k].substring(nw[k].indexOf(" ")).indexOf(":") < 0 && nw[k].indexOf(".") != -1) {
												suffix = nw[k].substring(nw[k].lastIndexOf(".")+1);
												if (i == 0) DeviceUtils.logIfVerbose(1, "Updating RTP names to _" + suffix+ " ("+nw[k]+")");
											}
										}
								} else
									DeviceUtils.logIfVerbose(2, "no iface IPs");
								
								// Order of preference: suffix from the interface list, then the
								// last segment of an IPv4 interface address, otherwise setName
								// gets null.
								if (suffix != null) {
									MidiSupport.setName(rt[i], "tdaw (and_"+suffix+") "+(tp == 1 ? "RTP " : "WS ")+(((rt[i]%10)-1)));
								} else if (addr != null && addr.indexOf(":") < 0 && addr.indexOf(".") != -1) {
									suffix = addr.substring(addr.lastIndexOf(".")+1);
									String s = tp == 1 ? "RTP " : "WS ";
									s += String.valueOf((rt[i]%10)-1);
									if (!MidiSupport.getName(rt[i]).equals("tdaw (and_"+suffix+") "+s)) MidiSupport.setName(rt[i], "tdaw (and_"+suffix+") "+s);
								} else {
									DeviceUtils.logIfVerbose(1, "Can't determine address, setting default name");
									MidiSupport.setName(rt[i], null);
								}
							} else if (DeviceUtils.getInterfaceAddress(-1, false).indexOf("unknown") == -1) {
								addr = DeviceUtils.getInterfaceAddress(-1, false);
								addr = addr.substring(addr.lastIndexOf(".")+1);
								MidiSupport.setName(rt[i],"tdaw (and_"+addr+") "+(tp == 1 ? "RTP " : "WS ")+(((rt[i]%10)-1)));
							} else {
								MidiSupport.setName(rt[i], null);
							}
						}
					}
				} catch (Exception e) {
					// A failure on one channel is printed and the loop moves on to the next
					// channel.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Toggles bit 0x40 of the global flags and writes only on change, e.g. flags 0x113 with on
	 * true become 0x153.
	 */
	protected void setFlagBit(boolean on) {
		int flags = MidiSupport.getFlags(-1);
		int newFlags = on ? flags|0x40 : flags&~0x40;
		if (newFlags != flags) MidiSupport.setFlags(-1, newFlags);
	}
	
	protected MidiInput openPrimaryPort(int nr, ChannelListener listener) throws IOException {
		// The factory builds the port with group 0 (main); the result is stored in primaryPort and
		// also returned.
		return (nr&0x10000) != 0 ? primaryPort = portFactory.createInput(nr, 0) : (primaryPort = manager.openInput(nr, listener));
	}
	
	protected MidiInput getPrimaryPort() {
		return primaryPort;
	}
	
	protected MidiOutput getSecondaryPort() {
		return secondaryPort;
	}
	
	/**
	 * Each close has its own try, so a null or failing port does not stop the rest; primaryPort
	 * keeps its reference, while the other ports and the connector are cleared so the open-once
	 * methods build them anew.
	 */
	protected void closeAll() {
		try {
			primaryPort.close(null);
		} catch (Exception e) {}
		
		try {
			secondaryPort.close(null);
		} catch (Exception e) {}
		
		try {
			ctrlOutPort.close(null);
		} catch (Exception e) {}
		
		try {
			ctrlInPort.close(null);
		} catch (Exception e) {}
		
		secondaryPort = null;
		ctrlOutPort = null;
		ctrlInPort = null;
		connector = null;
		
		try {
			// The monitor's own ports are closed last, after the ones this service holds.
			manager.closeAll();
		} catch (Exception e) {}
	}
	
	//overrides
	
	@Override
	public IBinder onBind(Intent intent) {
		DeviceUtils.logIfVerbose(1, "MidiService, bind request: "+intent);
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		DeviceUtils.logIfVerbose(1, "MidiService, onCreate");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		DeviceUtils.logIfVerbose(1, "MidiService, on destroy");
		// Closes all ports when the service is destroyed.
		closeAll();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		DeviceUtils.logIfVerbose(1, "MidiService, onStartCommand "+intent+" "+flags);
		return result;
	}
	
	//protected
	
	
	protected MidiOutput openSecondaryPort(int nr, ChannelListener listener) throws IOException {
		// A factory port is reused when the current one has the same id; a monitor port is opened
		// on every call.
		if ((nr&0x10000) != 0) {
			if (secondaryPort != null && secondaryPort.getPortId() == nr)
				return secondaryPort;
			
			secondaryPort = portFactory.createOutput(nr, 0);
		} else
			secondaryPort = manager.openOutput(nr, listener);
		
		return secondaryPort;
	}
	
	protected MidiOutput openCtrlOutPort(int nr , ChannelListener listener) throws IOException {
		// Opens only once; later calls return the existing port and ignore nr until closeAll or
		// closePortGroup clears it.
		if (ctrlOutPort == null) {
			ctrlOutPort = (nr&0x10000) != 0 ? portFactory.createOutput(nr, 1) : manager.openOutput(nr, listener);
			DeviceUtils.logIfVerbose(1, "Ctrl MIDI out opened: "+ctrlOutPort);
			ObjectTunnel.ctrlOutPending = false;
		}
		
		return ctrlOutPort;
	}
	
	protected MidiOutput getCtrlOutPort() {
		return ctrlOutPort;
	}
	
	protected MidiInput getCtrlInPort() {
		return ctrlInPort;
	}
	
	protected DawcDevice createConnector(int type, int option, int p1, int p2) throws IOException {
		// Built only once, using this service as listener for both main ports; type 3 passes 1 as
		// the second constructor argument, all other types pass 0.
		if (connector == null)
			connector = type != 3 ? new DawcDevice(0, 0, type, option, openPrimaryPort(p1, this), openSecondaryPort(p2, this))
    			           : new DawcDevice(0, 1, type, option, openPrimaryPort(p1, this), openSecondaryPort(p2, this));
		return connector;
	}
	
	protected DawcDevice getConnector() {
		return connector;
	}
	
	protected MidiInput openCtrlInPort(int nr, ChannelListener listener) throws IOException {
		if (ctrlInPort == null) {
			ctrlInPort = (nr&0x10000) != 0 ? portFactory.createInput(nr, 1) : manager.openInput(nr, listener);
			DeviceUtils.logIfVerbose(1, "Ctrl MIDI in opened: "+ctrlInPort);
			ObjectTunnel.ctrlInPending = false;
		}
		return ctrlInPort;
	}
	
	/**
	 * -1 leaves that port alone; all requested ports are closed first and then reopened in order
	 * p1 to p4, e.g. p1=-1 and p2=5 replaces only the main output and hands it to the connector.
	 */
	protected void changePorts(int p1, int p2, int p3, int p4, ChannelListener listener) throws IOException {
		DeviceUtils.logIfVerbose(1, "change port "+DeviceUtils.toShortHex(p1)+" "+DeviceUtils.toShortHex(p2)+" "+DeviceUtils.toShortHex(p3)+" "+DeviceUtils.toShortHex(p4));
		
		if (p1 != -1) {
			// mainInReady is cleared before the old input closes, so the flag is down while no
			// main input exists.
			ObjectTunnel.mainInReady = false;
			try {
				primaryPort.close(null);
			} catch (Exception e) {}
		}
		
		if (p2 != -1) {
			try {
				secondaryPort.close(null);
			} catch (Exception e) {}
		}
		
		if (p3 != -1) {
			try {
				ctrlOutPort.close(null);
			} catch (Exception e) {}
		}
		
		if (p4 != -1) {
			try {
				ctrlInPort.close(null);
			} catch (Exception e) {}
		}
		
		if (p1 != -1) {
			primaryPort = (p1&0x10000) != 0 ? portFactory.createInput(p1, 0) : manager.openInput(p1, listener);
			if (connector != null)
				connector.setPrimary(primaryPort);
			
			// When linked, the main input forwards to the control output, matching bit 2 of
			// setRelay.
			if (linked) {
				try {
					primaryPort.attach(getCtrlOutPort(), true);
				} catch (Exception e) {}
			}
		}
		
		if (p2 != -1) {
			secondaryPort = (p2&0x10000) != 0 ? portFactory.createOutput(p2, 0) : manager.openOutput(p2, listener);
			if (connector != null)
				connector.setSink(secondaryPort);
			
			// When linked, the control input forwards to the new main output, matching bit 1 of
			// setRelay.
			if (linked) {
				try {
					ctrlInPort.attach(secondaryPort, true);
				} catch (Exception e) {}
			}
		}
		
		if (p3 != -1) {
			ctrlOutPort = (p3&0x10000) != 0 ? portFactory.createOutput(p3, 1) : manager.openOutput(p3, listener);
			
			DeviceUtils.logIfVerbose(2, "c-midi out changed "+ctrlOutPort);
			if (linked) {
				try {
					primaryPort.attach(ctrlOutPort, true);
				} catch (Exception e) {}
			}
		}
		
		if (p4 != -1) {
			ctrlInPort = (p4&0x10000) != 0 ? portFactory.createInput(p4, 1) : manager.openInput(p4, listener);
			DeviceUtils.logIfVerbose(2, "c-midi in changed "+ctrlInPort);
			if (linked) {
				try {
					ctrlInPort.attach(secondaryPort, true);
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Group 0 closes the main pair but keeps the references; any other group closes the control
	 * pair and nulls it so openCtrlOutPort and openCtrlInPort can open new ports.
	 */
	protected void closePortGroup(int group) {
		if (group == 0) {
			try {
				primaryPort.close(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				secondaryPort.close(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				ctrlOutPort.close(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				ctrlInPort.close(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ctrlOutPort = null;
			ctrlInPort = null;
		}
	}
	
	protected void setRelay(boolean enabled) {
		DeviceUtils.logIfVerbose(2, "setting relay "+enabled);
		// fwd gets bit 1 when the control input is attached to the main output and bit 2 when the
		// main input is attached to the control output.
		int fwd = 0;
		
		try {
			getCtrlInPort().attach(secondaryPort, enabled);
			fwd = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			primaryPort.attach(getCtrlOutPort(), enabled);
			fwd |= 2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// When enabling, linked becomes true if either direction was set up, so a partial link
		// still counts as linked.
		if (fwd == 0) {
			DeviceUtils.logMessage("failed to link connections ");
			linked = false;
		} else
			linked = enabled;
	}
	
	// names the activities use for the calls above
	
	protected void openPorts(int p1, int p2, int p3, int p4, ChannelListener listener) throws IOException {
		// Same rules as changePorts: -1 leaves a port unchanged.
		changePorts(p1, p2, p3, p4, listener);
	}
	
	protected MidiOutput getOutput(int nr, ChannelListener listener) throws IOException {
		// Opens the control output only on the first call; later calls return it and ignore nr.
		return openCtrlOutPort(nr, listener);
	}
	
	protected MidiOutput openPort(int nr, ChannelListener listener) throws IOException {
		// Same as getOutput: the control output is opened once and then reused.
		return openCtrlOutPort(nr, listener);
	}
	
	protected MidiOutput getOutput() {
		return getCtrlOutPort();
	}
	
	protected DawcDevice getBankController() {
		return getConnector();
	}
	
	protected void setRelayEnabled(boolean enabled) {
		setRelay(enabled);
	}
	
	protected void shutdown() {
		closeAll();
	}
	
	/**
	 * Binder for local binding; it gives direct access to the running service, not a cross-process
	 * interface.
	 */
	public class LocalBinder extends Binder {
		MIDIService getService() {
			return MIDIService.this;
		}
	}
}
