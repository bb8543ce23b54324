package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import java.io.IOException;

public class ControlSurface extends MIDIActivity implements de.rennotro.nmj.v, de.rennotro.nmj.s, Logger, ScaleTables, SharedPreferences.OnSharedPreferenceChangeListener
{
	protected boolean autoStart = true;
	protected boolean autoConnect = true;
	protected int sequencerMode = 14;

	protected int midiInType = -1;
	protected int cMidiMode = -1;

	protected DawcDevice controller;

	private ConnectionWizard connectPicker;
	protected MidiPortManager connectCallback;
	protected de.rennotro.nmj.v midiListener;
	protected MIDIService midiService;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected Context appContext;
	protected Handler uiHandler;

	protected int connectivityFlags;
	protected int curPortFlags;
	protected int connectivity;
	protected boolean firstRun;
	protected boolean firstRun2;
	protected boolean awaitingServer;
	protected boolean configured;
	protected long lastConnectivityTime;
	protected boolean online;
	protected boolean busy2;
	protected boolean enabled;
	protected boolean active;
	protected boolean destroying;
	protected boolean delayedSent;
	protected boolean inMapping;

	protected boolean mixerReady;
	int lastState;

	protected int midiInPort2;
	protected int midiOutPort;
	protected int cMidiOutPort;
	protected int cMidiInDevice;
	protected int auxSession;

	protected Dialog currentDialog;

	protected AlertDialog alertDialog;

	protected MultitouchComponent multitouch;
	
	String[] bottomLabels = new String[] {"", "", "", "", "", "", "", ""};
	String[] hostSlotsD = new String[] {"", "", "", "", "", "", "", ""};
	String[] displayLabels = new String[] {"      ", "      ", "      ", "      ", "      ", "      ", "      ", "      "};

	protected boolean visible;
	protected boolean pendingRefresh;

	class DataReceiver implements de.rennotro.nmj.x 
	{
		@Override
		public void a(int dev, int stamp, final byte[] data, long ts) 
		{
			sendRawBytes(data);
		}
	}

	protected void startSetup()
	{
		try
		{
			// Setup runs at most once while online; reset and applyConnection clear the flag so
			// the wizard can be shown again.
			if(online)return;
			
			// A connectivity change within the last second while a control port is set only
			// rebinds the service and flags a refresh, so the wizard is not reopened during a
			// brief network flap.
			if (System.currentTimeMillis() - lastConnectivityTime < 1000)
			{
				if(cMidiOutPort > 0)
				{
					if(midiService == null)
						bindMidiService();
					
					pendingRefresh = true;
					return;
				}
			}
	
			connectPicker = ConnectionWizard.getInstance(getApplicationContext(), new ConnectionWizard.ConnectionListener()
			{
				@Override
				public void reset()
				{
					online = false;

					if (autoStart)
					{
						try
						{
							// Cleared before applying, so a failure below cannot make the next
							// reset retry the auto start.
							autoStart = false;

							// The saved ports are captured and the fields set to -1 so that
							// applyConnection sees both as changed and takes the branch that
							// stores and reopens both ports.
							int mI = midiInPort2, mO = midiOutPort;
							midiInPort2 = -1; 
							midiOutPort = -1;
							// From API 23 the connectivity reported by the port manager is merged
							// into the flags from the library.
							if(Build.VERSION.SDK_INT >= 23)
								applyConnection(de.rennotro.nmj.p.b(appContext) | connectCallback.getConnectivity(), 0, mI, mO, 0);
							else
								applyConnection(de.rennotro.nmj.p.b(appContext), 0, mI, mO, 0);

							setupDevices();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							try
							{
								// Fallback when automatic connection fails, so the user still gets
								// a session view for the current sequencer mode.
								ControlSurface.this.isSessionVisible(sequencerMode);
							}
							catch (Exception ex2)
							{
								ex2.printStackTrace();								
							}
						}
					}
					try
					{
						applyImmersiveMode();
					}
					catch (Exception ex){}
				}
			
				@Override
				public void applyConnection(int flags, int type, int inPort, int outPort, int sessionMode) 
				{
					online = false;
	
					try
					{
						DeviceUtils.logIfVerbose(1, "main chosen " + type + " " + DeviceUtils.toShortHex(inPort) + " " + DeviceUtils.toShortHex(outPort) + " avail: " + flags + "\nBefore: mic " + DeviceUtils.toShortHex(midiInPort2) + " moc " + DeviceUtils.toShortHex(midiOutPort));
					
						autoStart = false;
	
						if (ControlSurface.this.prefsEditor == null)
							ControlSurface.this.prefsEditor = prefs.edit();
	
						// The chosen flags are persisted before any port work, so a later
						// exception still leaves lastConnectivity updated; an IOException saying
						// "no connectivity" resets it to 0.
						connectivity = flags;
						connectivityFlags = flags;
						prefsEditor.putInt("lastConnectivity", flags);
						prefsEditor.commit();
	
						// Type -2 stores the value "2" for both main ports and skips all port
						// switching below.
						ObjectTunnel.s = type == -2;
						
						if (type == -2) 
						{
							try
							{
								prefsEditor.putString("MIDI_in", "2");
								prefsEditor.putString("MIDI_out", "2");
								prefsEditor.commit();
							}
							catch(Exception exx){}
						}
						else if(type != -1)
						{
							// Type 0 handles the main port pair, type 1 the control pair; -1
							// changes no ports but still refreshes midiInType.
							if (type == 0) 
							{
								curPortFlags = 0;
								applyRemoteFlags(0, inPort, outPort);
		
								// Same ports with session mode 1 only reopens them; awaitingServer
								// is cleared again so setupDevices is not triggered by this path.
								if (inPort == midiInPort2 && outPort == midiOutPort && sessionMode == 1) 
								{
									awaitingServer = true;
									if (midiService != null)midiService.changePorts(inPort, outPort, -1, -1, midiListener);
									awaitingServer = false;
								}
								else if(inPort != midiInPort2 && outPort != midiOutPort)
								{
									awaitingServer = true;
									
									prefsEditor.putString("MIDI_in", String.valueOf(inPort));
									midiInPort2 = inPort;
									prefsEditor.putString("MIDI_out", String.valueOf(outPort));
									midiOutPort = outPort;
									if(midiService != null)
										midiService.changePorts(inPort, outPort, -1, -1, midiListener);
									
									// Port names are stored separately so a failing name lookup
									// does not prevent the port numbers from being committed.
									try
									{
										prefsEditor.putString("midiInName", de.rennotro.nmj.p.z(midiInPort2));
									}
									catch(Exception exx){}
									try
									{
										prefsEditor.putString("midiOutName", de.rennotro.nmj.p.z(midiOutPort));
									}
									catch(Exception exx){}
									prefsEditor.commit();
								}
								else if(inPort != midiInPort2)
								{
									awaitingServer = true;
		
									prefsEditor.putString("MIDI_in", String.valueOf(inPort));
									midiInPort2 = inPort;
									
									if (midiService != null)midiService.changePorts(inPort, -1, -1, -1, midiListener);
									
									try
									{
										prefsEditor.putString("midiInName", de.rennotro.nmj.p.z(midiInPort2));
									}
									catch(Exception exx){}
									prefsEditor.commit();
								}
								else if(outPort != midiOutPort)
								{
									awaitingServer = true;
		
									prefsEditor.putString("MIDI_out", String.valueOf(outPort));
									midiOutPort = outPort;
		
									if(midiService != null)
										midiService.changePorts(-1, outPort, -1, -1, midiListener);
		
									try
									{
										prefsEditor.putString("midiOutName", de.rennotro.nmj.p.z(midiOutPort));
									}
									catch(Exception exx){}
									prefsEditor.commit();
								}
								
								// applyRemoteFlags may set curPortFlags after it was zeroed above;
								// any nonzero value aborts setup and shows an error instead.
								if (curPortFlags != 0)
								{
									awaitingServer = false;
									showErrorDialog();
								} 
								else 
								{
									// Devices are set up when a port change is pending, or when
									// the input is unchanged but the service has no primary port
									// yet, and only if no controller exists.
									if ((awaitingServer || (inPort == midiInPort2 && midiService != null && midiService.getPrimaryPort() == null)) && controller == null)
									{
										DeviceUtils.logIfVerbose(1, "Controller is null, running setup");
										setupDevices();
									}
		
									if (controller == null)
										createMidiSender((ControlSurface.this.sequencerMode == 2 ? 16 : 20) |
												(prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(sequencerMode)) ? 
														0 : 0x100));
								}
							} 
							else if (type == 1)
							{
								applyRemoteFlags(1, inPort, outPort);

								if (inPort == cMidiInDevice && outPort == auxSession && sessionMode == 2)
								{
									awaitingServer = true;
		
									if (midiService == null)
									{}
									else
										midiService.changePorts(-1, -1, outPort, inPort, midiListener);
		
									awaitingServer = false;
								} 
								else if(inPort != cMidiInDevice && outPort != auxSession)
								{
									awaitingServer = true;
									
									prefsEditor.putString("C_MIDI_in", String.valueOf(inPort));
									cMidiInDevice = inPort;
									prefsEditor.putString("C_MIDI_out", String.valueOf(outPort));
									auxSession = outPort;
									
									if(midiService != null)
										midiService.changePorts(-1, -1, outPort, inPort, midiListener);
									
									try
									{
										prefsEditor.putString("cMidiOutName", de.rennotro.nmj.p.z(auxSession));
									}
									catch(Exception exx){}
									try
									{
										prefsEditor.putString("cMidiInName", de.rennotro.nmj.p.z(cMidiInDevice));
									}
									catch(Exception exx){}
									ObjectTunnel.t = false;
									ObjectTunnel.u = false;
									prefsEditor.commit();
								} 
								else if(outPort != -1 && outPort != auxSession)
								{
									awaitingServer = true;
		
									prefsEditor.putString("C_MIDI_out", String.valueOf(outPort));
									prefsEditor.commit();
									auxSession = outPort;
		
									if(midiService != null)
										midiService.changePorts(-1, -1, outPort, -1, midiListener);
									
									try
									{
										prefsEditor.putString("cMidiOutName", de.rennotro.nmj.p.z(auxSession));
									}
									catch(Exception exx){}
									ObjectTunnel.t = false;
								} 
								else if(inPort != -1 && inPort != cMidiInDevice) 
								{
									awaitingServer = true;
									
									prefsEditor.putString("C_MIDI_in", String.valueOf(inPort));
									prefsEditor.commit();
									cMidiInDevice = inPort;
									
									if(midiService != null)
										midiService.changePorts(-1, -1, -1, inPort, midiListener);
									
									try
									{
										prefsEditor.putString("cMidiInName", de.rennotro.nmj.p.z(cMidiInDevice));
									}
									catch(Exception exx){}
									ObjectTunnel.u = false;
								}
							}
						}
	
						if(type >= -1)
						{
							try
							{
								// Only types 5 and 7 reported for the port are kept; any other
								// type is stored as -1.
								if(type < 1)midiInType = de.rennotro.nmj.p.y(midiInPort2) == 5 ? 5 : (de.rennotro.nmj.p.y(midiInPort2) == 7 ? 7 : -1);
								else cMidiMode = de.rennotro.nmj.p.y(auxSession) == 5 ? 5 : (de.rennotro.nmj.p.y(auxSession) == 7 ? 7 : -1);
							}
							catch(Exception exx){}
						}
	
						// The delayed 8449 message is posted at most once per first run, 1.5 s
						// after the first connection that is not type -2.
						if(firstRun2 && !ObjectTunnel.s && !delayedSent)
						{
							try
							{
								Message msg = Message.obtain();
								msg.what = 8449;
								uiHandler.sendMessageDelayed(msg, 1500);
							}
							catch (Exception ex){}
							
							delayedSent = true;
						}
	
						// Bit 1 of the connectivity flags enables listening for network
						// connectivity changes.
						if((ControlSurface.this.connectivity & 1) != 0)
							registerConnectivityReceiver();
					}
					catch(IOException ex)
					{
						if(ex.getMessage().indexOf("no connectivity") != -1)
						{
							try
							{
								DeviceUtils.logIfVerbose(-1, DeviceUtils.formatStackTrace(ex, 8, "on connectivityChosen"));
								connectivityFlags = 0;
								prefsEditor.putInt("lastConnectivity", 0);
								prefsEditor.commit();
							}
							catch(Exception exx){}
						}
					}
					catch(IllegalArgumentException ex)
					{
						// From API 23 a "does not exist" argument error is expected for vanished
						// ports and is not printed.
						if(!(Build.VERSION.SDK_INT >= 23 && ex.getMessage().indexOf("does not exist") != -1))
							ex.printStackTrace();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
	
					try
					{
						applyImmersiveMode();
					}
					catch (Exception ex){}
				}
			
				@Override
				public void setChannelMode(int port, int mode)
				{
					// Mode 0 closes the group (0 for the main input port, 1 otherwise); any other
					// mode reopens the port as both input and output of its group.
					if(mode != 0)
					{
						try
						{
							if(port == midiInPort2)
							{
								midiService.changePorts(port, port, -1, -1, midiListener);
							}
							else
								midiService.changePorts(-1, -1, port, port, midiListener);
						}
						catch(Exception ex){}
					}
					else
						midiService.closePortGroup(port == midiInPort2 ? 0 : 1);
				}
			});
			
			// Set before showing the wizard so repeated calls return early while it is open.
			online = true;
			
			if(midiService == null) bindMidiService();
			
			// Control ports default to "3" when no value is stored; a non-numeric stored value
			// throws and is caught below, leaving online set.
			connectPicker.showConnectivityOptions(ObjectTunnel.d == null ? appContext : ObjectTunnel.d, 0, connectivityFlags, new int[]{midiInPort2, Integer.valueOf(prefs.getString("C_MIDI_in", "3")).intValue()}, new int[]{midiOutPort, Integer.valueOf(prefs.getString("C_MIDI_out", "3")).intValue()}, connectCallback);
	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected void resetConnection()
	{
		showConnectionDialog(-1);
	}
	
	void applyImmersiveMode()
	{
		try
		{
			// Immersive flags need API 19; display cutout mode needs API 28.
			if(Build.VERSION.SDK_INT < 19) return;
			
			int mode = 0;
			try
			{
				// An unparsable "immersive" preference falls back to 0, plain fullscreen.
				mode = Integer.parseInt(prefs.getString("immersive", "0"));
			}
			catch(Exception ex){}
			
			if(mode > 0)
			{
				findViewById(ViewIds.top).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				
				// Mode 2 or higher also lays content into the short-edge display cutout.
				if(mode > 1 && Build.VERSION.SDK_INT >= 28)
					getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			}
			else
			{
				findViewById(ViewIds.top).setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
				
				if(Build.VERSION.SDK_INT >= 28)
					getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
}
