package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.device.Logger;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.nmj.MidiSupport;

public class ControlSurface extends MIDIActivity implements
		de.rennotro.nmj.ChannelListener, de.rennotro.nmj.SessionListener, Logger, ControlListener, SharedPreferences.OnSharedPreferenceChangeListener {

	protected int midiInPort2, midiOutPort, cMidiInDevice, auxSession;
	protected MultitouchComponent multitouch;
	protected boolean armed, busy, destroying, inverted, hidden, visible, active, awaitZero, bankLock, fastLane;
	int surfaceMode;
	protected float scale = 1.0f;
	protected long lastInitTime;
	protected AlertDialog alertDialog, demoAlert;
	protected ProgressDialog progressDialog;
	protected Handler uiHandler;
	protected TextView statusText;
	protected int[][] gridValues;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected MIDIService midiService;
	protected Context appContext;
	protected boolean configured;
	protected DawProfile buttonLayout;
	protected int alertState;
	protected boolean keepSession;

	/** Handles prefixed UI commands: dialogs, display texts and assignment labels. */
	protected void handleUiMessage(String message) {

		if(message == null)
			return;

		try {
			if(message.indexOf("progressDialog_") != -1) {
				// Fifteen characters is the length of "progressDialog_". Text after it becomes the
				// dialog title, and only one progress dialog is open at a time. The bare prefix
				// dismisses the open dialog.
				if(message.length() > 15) {					
					if(progressDialog != null)
						return;
					else
						progressDialog = ProgressDialog.show(appContext, message.substring(15), "...please hold on");
					return;
				} else {
					if(progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					} 
					else
						return;
					
				}	

			} else if(message.indexOf("warningDialog_") != -1) {
				if(message.length() > 13) {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setMessage(message.substring(12));
					builder.setTitle("Warning");
					// The text shown is whatever follows the 14-character "warningDialog_" prefix.
					// This call replaces the message set above.
					builder.setMessage(message.substring(14));
					
					builder.setPositiveButton("OK",  null );

					// Dismissing the dialog reapplies immersive mode, because showing a dialog can
					// bring the system bars back.
					builder.show().setOnDismissListener(new DialogInterface.OnDismissListener(){
						public void onDismiss(DialogInterface dialog) {
							try {
								applyImmersiveMode();
							} catch(Exception nre){}
						}
					});				
				}
				return;	

			} else if(message.indexOf("calibrationDialog_") != -1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

				builder.setTitle("Calibration");
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(15, 20, 15, 10);
				TextView tV = new TextView(this);
				tV.setTextSize(18.0f);
				tV.setText("Set a fader to match the DAW's 0db position (manually or via MIDI), then click the alt button");
				layout.addView(tV); 
				
				final CheckBox meterBox = new CheckBox(this);
				meterBox.setChecked(prefs.getBoolean("calibrateMeters", false));
				meterBox.setText(" Also apply to meters");

				layout.addView(meterBox);

				builder.setView(layout);
				
				// OK stores the meter choice before the activity closes, so it is saved even
				// though the calibration itself happens later, on the alt button.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefsEditor.putBoolean("calibrateMeters", meterBox.isChecked());
						prefsEditor.commit();
						closeActivity();
					}
				});
				builder.show();
				return;

			} else if( message.indexOf("alertDialog_") != -1) {
				// Twelve characters is the length of "alertDialog_". The bare prefix only
				// dismisses the progress dialog.
				if(message.length() <= 12) {
					progressDialog.dismiss();
					return;
				}

				// A "No response" alert opens no dialog and only marks the surface as not
				// connected, with "NC". Tablet layouts also show the text in the lower display.
				if(message.indexOf("No response") != -1) {
					if(this instanceof TabletView) {
						showDisplayText(ControlIds.csf_assign, "NC");
						showDisplayText(ControlIds.lowerDisplay, "                  No response from DAW                       ");
						sendDisplayText(ControlIds.lowerDisplay, 5000, "No response");
					} else 
						showDisplayText(ControlIds.valueDisplay, "NC");
					return;
				}
				try {
					try {
						progressDialog.dismiss();
					} catch(Exception ex) {}
					try {
						this.alertDialog.dismiss();
					} catch(Exception ex) {}

					if(buttonLayout != null) {
						try {
							buttonLayout.onInit();
						} catch(Exception e) {}
					}

					// A registered activity context is preferred over the application context for
					// building dialogs.
					Context context = ObjectTunnel.activityContext == null ? this.appContext : ObjectTunnel.activityContext;

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					final CheckBox reconnectBox = new CheckBox(context);
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
						reconnectBox.setPadding((int) (reconnectBox.getPaddingLeft() + 5*scale), reconnectBox.getPaddingTop(), reconnectBox.getPaddingRight(), reconnectBox.getPaddingBottom());

					if(message.indexOf("connection closed") != -1 || message.indexOf("last client") != -1) {
						LinearLayout layout = new LinearLayout(context);
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.setPadding((int) (24*scale), (int) (12*scale), (int) (24*scale), (int) (15*scale));

						TextView tV = new TextView(context);
						tV.setTextAppearance(this, android.R.style.TextAppearance_Medium);
						tV.setText(message.substring(12));
						tV.setPadding(0, 0, 0, (int) (16*scale));
						layout.addView(tV);

						reconnectBox.setText(" Don't tell me again. Just stay ready / try to reconnect");
						layout.addView(reconnectBox);
						builder.setView(layout);
						try {
							if(this.appContext instanceof TabletView)
								showDisplayTextDelayed(ControlIds.csf_assign, "NC", 15);
							else 
								showDisplayTextDelayed(ControlIds.valueDisplay, "NC", 15);
						} catch(Exception ex) {}
					} else
						builder.setMessage(message.substring(12));
					builder.setTitle("Connection error");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								String m2 = message.toLowerCase();
								if(m2.indexOf("daw control") != -1) {
									final int session = midiInPort2;
									lastInitTime = System.currentTimeMillis();
									try {
										updateMeters(new int[8]);						
									} catch(Exception e) {}
									ObjectTunnel.sessionActive = false;
									closeSession();
								} else if(m2.indexOf("controller") != -1 && (m2.indexOf("connection closed") != -1 || m2.indexOf("last client") != -1)) {
									final int session = auxSession;							
								} else if(message.indexOf("packet loss") != -1) {
									configured = false;
								}
								// The checkbox has a parent only in the "connection closed" /
								// "last client" layout, so the reconnect choice is stored only for
								// those errors. The preference, keepSession and the 0x10000
								// MidiSupport flag are kept in step.
								if(reconnectBox.getParent() != null) {
									keepSession = reconnectBox.isChecked();
									prefsEditor.putBoolean("reconnect", reconnectBox.isChecked());
									prefsEditor.commit();
									// 0x10000: reconnect flag
									MidiSupport.setFlags(-1, reconnectBox.isChecked() ? MidiSupport.getFlags(-1) | 0x10000 : MidiSupport.getFlags(-1) & ~0x10000);
								}
								alertState = -1;
								closeActivity();
							} catch(Exception e) {}
						}
					} );
					if(message.indexOf("discoverable") != -1) {
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									closeActivity();
								} catch(Exception e) {}
							}
						} );
					}

					if(message.indexOf("closed") != -1 && message.indexOf("DAW") != -1) {
						try {
							TextView dV = (TextView) findViewById(ControlIds.valueDisplay);
							dV.setText("NC");
						} catch(Exception ex) {
							statusText.setText("NC");
						}
					}

					builder.setCancelable(false);
					alertDialog = builder.create();
					// Every way of dismissing the dialog, including the OK path, marks the session
					// inactive, zeroes the eight meters and closes the session.
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface di) {
							try {
								ObjectTunnel.sessionActive = false;
								try {
									updateMeters(new int[8]);						
								} catch(Exception e) {}
								closeSession();
							} catch(Exception nre) {}
						}
					});
					// No dialog is shown while the activity is being torn down.
					if(!destroying) alertDialog.show();
				} catch(Exception ex) {} 

			} else if(message.indexOf("nagDialog_") != -1) {
				// Ten characters is the length of "nagDialog_". Any earlier demo dialog is
				// dismissed first, so only one is ever open.
				if(message.length() > 10) {
					try {
						demoAlert.dismiss();
					} catch(Exception ex) {}
					Context context = ObjectTunnel.activityContext == null ? this.appContext : ObjectTunnel.activityContext;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(message.substring(10));
					builder.setTitle("Demo mode");
					builder.setCancelable(false);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							closeActivity();
						}	
					} );
					demoAlert = builder.show();
				}			
				return;

			} else if(message.indexOf("channelLockDialog_") != -1) {

				if(message.length() > 18) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext);
					ImageView img = new ImageView(this.appContext);

					if(!hidden) {
						builder.setTitle("Locking Channel");
						img.setImageResource(DrawableIds.lock);
					} else {
						builder.setTitle("Unlocking Channel");
						img.setImageResource(DrawableIds.unlock);
					}

					builder.setView(img);
					builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK toggles the lock. Unlocking also clears the Master state held in
							// inverted.
							hidden = !hidden;								
							if(!hidden)
								inverted = false;
							try {
								setRecovering(hidden, false);
								FaderView fV = (FaderView) findViewById(ControlIds.faderview);						
								fV.setOverlay(hidden, false);
							} catch(Exception ex) {}
						}
					} );

					// Master is offered only when locking, and not for DAW type 3. It locks with
					// inverted set.
					if(!hidden && buttonLayout != null && buttonLayout.getDawType() != 3) {
						builder.setNeutralButton("Master",  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								hidden = true;
								inverted = true;
								try {
									setRecovering(hidden, true);
									FaderView fV = (FaderView) findViewById(ControlIds.faderview);						
									fV.setOverlay(hidden, true);
								} catch(Exception ex) {}
							}
						} );
					}
					builder.setNegativeButton("Cancel",  null );

					builder.show().setOnDismissListener(new DialogInterface.OnDismissListener(){
						public void onDismiss(DialogInterface dialog) {
							try {
								applyImmersiveMode();
							} catch(Exception nre){}
						}
					});				
				}

			} else if(message.indexOf("sessionGoneDialog_") != -1) {				
				// The 512 state keeps a second session-gone dialog from stacking on an open one.
				// Either button sets the state back to -1. With keepSession set, the dialog is not
				// shown at all.
				if(!keepSession && alertState != 512) {
					alertState = 512;
					try {
						progressDialog.dismiss();
					} catch(Exception ex) {}
					try {
						alertDialog.dismiss();
					}catch(Exception ex) {}
					final boolean dawSession = (message.toLowerCase().indexOf("daw control") != -1);
					
					Context context = ObjectTunnel.activityContext == null ? this.appContext : ObjectTunnel.activityContext;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// The message has the form "sessionGoneDialog_<port>_<text>". For example,
					// "sessionGoneDialog_14_Lost" gives port 14 and shows "Lost". A port that is
					// not a number throws here and is absorbed by the outer catch, so no dialog
					// appears.
					final int port = Integer.parseInt(message.substring(18, message.indexOf("_", 18)));
					builder.setMessage(message.substring(message.indexOf("_", 18)+1));
					builder.setTitle("Session terminated");
					builder.setPositiveButton("Keep", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertState = -1;
							prefsEditor.putBoolean("reconnect", true);
							prefsEditor.commit();
							keepSession = true;
							try {
								MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) | 0x10000);
							} catch(Exception ex) {}
								
							closeActivity();
						}
					} );
					builder.setNegativeButton("Reset", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							try {
								alertState = -1;
								prefsEditor.putBoolean("reconnect", false);
								prefsEditor.commit();

								keepSession = false;

								MidiSupport.setFlags(-1, MidiSupport.getFlags(-1) & ~0x10000);

								try {
									// Reset puts the DAW session back on port 2 and the controller
									// session on port 3. Only ports above 13 are removed from
									// MidiSupport before the switch. Nothing changes when the lost
									// session already was the default port.
									if(dawSession && port != 2) {
										midiInPort2 = 2;
										midiOutPort = 2;
										if(port > 13) {
											MidiSupport.removeSession(port);
										}
										armed = false;
										prefsEditor.putString("MIDI_in", "2");
										prefsEditor.putString("MIDI_out", "2");
										prefsEditor.commit();
										try {
											midiService.changePorts(2, 2, -1, -1, ObjectTunnel.getCallback());
										} catch(Exception sn) {}
									} else if(!dawSession && port != 3) {
										cMidiInDevice = 3;
										auxSession = 3;
										if(port > 13) {
											MidiSupport.removeSession(port);
										}
										prefsEditor.putString("C_MIDI_in", "3");
										prefsEditor.putString("C_MIDI_out", "3");
										prefsEditor.commit();
										try {
											midiService.changePorts(-1, -1, 3, 3, ObjectTunnel.getCallback());
										} catch(Exception sn) {}
									}
									closeActivity();
								}catch(Exception e1) {}
													
							} catch(Exception ex) {}
						}
					} );
					alertDialog = builder.show();
				}
				return;
			
			} else if(message.indexOf("upper_") != -1) {
				try {
					// Six characters is the length of both "upper_" and "lower_".
					showDisplayText(ControlIds.upperDisplay, message.substring(6));
				} catch(NullPointerException nex) {}
				return;
			} else if(message.indexOf("lower_") != -1) {
				try {
					showDisplayText(ControlIds.lowerDisplay, message.substring(6));
				} catch(NullPointerException nex) {}
				return;

			} else if(message.indexOf("assign_") != -1) {
				statusText.setText(message.substring(7));
			}
		} catch(Exception ex) {}

	}
	
	protected void postDisplayMessage(String display, int timeout) {
		// Pending 0x0080 messages are dropped first, so only the latest display text fires, after
		// timeout milliseconds.
		uiHandler.removeMessages(0x0080);
		Message msg = Message.obtain();
		msg.what = 0x0080;
		Bundle b = new Bundle();
		b.clear();
		b.putString("display", display);
		msg.setData(b);
		uiHandler.sendMessageDelayed(msg, timeout);
	}

	/**
	 * Eight labels of six spaces each, one blank label per channel strip.
	 */
	String[] displayLabels = {"      ", "      ", "      ", "      ", "      ", "      ", "      ", "      "};

}
