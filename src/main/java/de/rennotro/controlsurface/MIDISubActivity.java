package de.rennotro.controlsurface;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.rennotro.android.widget.MenuButton;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchFilter;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.music.PositionListener;
import de.rennotro.android.widget.skin.Skin;
import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MIDISubActivity extends MIDIActivity
		implements de.rennotro.nmj.v,
			de.rennotro.nmj.s, ScaleTables, SensorEventListener {
	public interface StreamCallback { void onDataReady(int flag, String key, InputStream ios); }

	class MidiReceiver2 implements de.rennotro.nmj.x {
		@Override
		public void a(int port, int devId, byte[] data, long msdelay){
			try {
			    // A SysEx message (first byte 0xF0) is offered to sendResponse first; only when it
			    // reports the message as handled is it kept from onMidiData. Any exception in
			    // either path is printed and swallowed so the callback thread keeps receiving.
			    if((data[0] & 0xff) == 0xf0 && sendResponse(data)) return;
				onMidiData(port, devId, data, msdelay);
			} catch(Exception e) {e.printStackTrace();}
		}
	}

	protected static boolean debugEnabled;
	/**
	 * Indexed by mode like modeNames and labels; index 0 is empty.
	 */
	static final String [] modeCodes = new String[] {"", "tp", "mix", "kb", "xy", "bt", "ws"};
	/**
	 * Universal non-real-time SysEx Identity Request to all devices (F0 7E 7F 06 01 F7).
	 */
	protected static final byte[] identityRequest = new byte[] { (byte)240, (byte)126, (byte)127, (byte)6, (byte)1, (byte)247};
	protected int[] accentColors;
	protected boolean isCompactLayout;
	protected boolean awaitingMenuClose;
	protected boolean relayEnabled;
	protected NodeList mapNodes;
	protected Element mapElement;
	protected byte[] pendingBytes;
	protected int[] barHeights;
	protected Document mapDocument;
	protected Point screenSize;
	protected int[][] padGrid;
	protected int[][] channelMaps;
	protected Typeface typeface;
	protected Display display;
	protected MultitouchComponent multitouch;
	b.a.a.d bankController;
	private HorizontalScrollView scrollView;
	protected DawProfile controller;
	protected Dialog menuDialog;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected byte[][] messageFlags;
	protected String[] storedNames;
	protected byte[][] messageBytes;
	protected PadPopup activePopup;
	protected long frameTime;
	protected long startTime;
	protected Handler handler;
	protected long lastUpdateTime;
	protected SensorManager sensorManager;
	protected int screenWidth;
	protected Vector<PositionListener> musicListeners;
	protected int screenHeight;
	protected Context context;
	protected int rowCount;
	protected ServiceConnection serviceConnection;
	protected int buttonCount;
	protected MIDIService midiService;
	protected int ccChannel;
	protected de.rennotro.nmj.w nmjPort;
	public int mode;
	protected de.rennotro.nmj.x midiListener;
	protected de.rennotro.nmj.v channelListener;
	protected Dialog dialog2;
	protected int patchIndex;
	protected Dialog infoDialog;
	protected int bankIndex;
	protected Skin skin;
	protected long lastSendTime;
	protected long lastReceiveTime;
	protected boolean mpeEnabled;
	int sensorRate;
	protected boolean isResumed;
	protected boolean connectionError;
	StreamCallback streamCallback;
	protected boolean ccDialogOpen;
	protected de.rennotro.nmj.y deviceOutput;
	protected boolean exOnly;
	protected float density;
	protected int pressure;
	protected boolean channelModeCC;
	protected int cMidiInPort;
	protected boolean funcKey;
	protected int cMidiOutPort;
	protected boolean computerKeys;
	protected int midiInPort;
	protected boolean xyOverlay;
	protected int storedSensitivity;
	protected boolean helpShown;
	protected int cellWidth;
	protected boolean needsRefresh;
	protected int cellHeight;
	protected boolean loggingEnabled;
	protected boolean isFreeVersion;
	protected boolean isInfoAvailable;
	protected boolean isTimecodeAvailable;
	protected boolean isSysExAvailable;
	private String[] modeNames = new String[] {"", "transport", "mixer", "keyboard", "xy", "bigtime", "workshop"};
	private String[] labels = new String[] {"", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop"};
	protected String[] menuTitles = new String[] {"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", "Toggle XY Overlay", "Channel Mode CCs"};
	protected String[] menuIcons = new String[] {"\uf142 \uf142", "\uf04b \uf04c", "\uf1de", "|||||", "\uf05b", "00:00", "\u26d2\ufe0e", "\uf013", "\uf0dc", "\uf20a"};
	protected int[] locationBuffer = new int[2];
	protected float bestDistance = Float.MAX_VALUE;
	protected float maxPressure = Float.MIN_VALUE;
	protected float maxTouchY = Float.MAX_VALUE;
	protected float maxScale = Float.MIN_VALUE;
	protected int[] locationBuffer2 = new int[2];
	private int [][] channelTable = new int [0x20][2];
	private int [][] ccIds = new int [0x28][3];
	protected int[][] keyMap = new int[][] {{Ids.csf_f1,Ids.csf_f2,Ids.csf_f3,Ids.csf_f4,Ids.csf_f5,Ids.csf_f6,Ids.csf_f7,Ids.csf_f8},
												{Ids.csf_f1,Ids.csf_f2,Ids.csf_f3,Ids.csf_f4,Ids.csf_f5,Ids.csf_f6,Ids.csf_f7,Ids.csf_f8},
												{0,0,0,0,0,0,0,0}};
	protected TouchFilter[] touchFilters = new TouchFilter[12];
	protected String[] functionKeyNames = new String[] {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"};
	protected int itemLimit = 13;
	protected int activeKeyGroup = -1;
	protected boolean autoScroll = true;
	protected boolean alertShowing = false;
	protected String statusText = "";
	protected Point touchPoint = new Point();
	protected Point lastTouchPoint = new Point();
	protected Vector[] messageQueues = new Vector[10];
	long lastEventTime = 0L;
	float[] sensorValues = new float[8];
	private boolean showMessages = false;

	private boolean scrollOnTouch(MotionEvent event) {
		if(scrollView == null) scrollView = findViewById(Ids.m_scroll);
		// check if event occurred on scrollable layout
		if(TouchUtils.findPointerInView(scrollView, event) >= 0){
			// cellHeight is used here as a pending selection direction: -1 or 1 is passed to
			// onItemSelected once and then cleared to 0 before the scroll view gets the event.
			if(cellHeight == -1) onItemSelected(-1);
			else if(cellHeight == 1) onItemSelected(1);
			cellHeight = 0;
			return scrollView.onTouchEvent(event) ;
		}
		return false;
	}

    protected void showGlobalMidiDialog(){
		try{
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setTitle("Global MIDI Utilities");
			LinearLayout container = new LinearLayout(context);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setPadding(16, 0, 16, 0);
			LinearLayout optionLayout = new LinearLayout(context);
			optionLayout.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.16f);
			LinearLayout.LayoutParams llpro = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.255f);
			LinearLayout.LayoutParams spinlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.19f);
			LinearLayout tmpLayout1 = new LinearLayout(context);
			tmpLayout1.setPadding(0, 12, 0, 8);
			final Spinner spinner = new Spinner(context);
			String[] lst = new String[] {"Ch1", "Ch2", "Ch3", "Ch4", "Ch5", "Ch6", "Ch7", "Ch8", "Ch9", "C10", "C11", "C12", "C13", "C14", "C15", "C16"};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lst);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setBackgroundResource(android.R.drawable.btn_default);
			if(Build.VERSION.SDK_INT >= 21){
				spinner.setBackgroundTintList(ColorStateList.valueOf(0xff555555));
			}
			tmpLayout1.addView(spinner);
			optionLayout.addView(tmpLayout1, spinlp);
			final CheckBox out1  = new CheckBox(context);
			out1.setText(" Out 1 ");
			optionLayout.addView(out1, llpro);
			final CheckBox out2  = new CheckBox(context);
			out2.setChecked(true);
			out2.setText(" Out 2 ");
			optionLayout.addView(out2, llpro);
			final int[] offset = new int[] {0};
			String[] nth = new String[] {"All Sounds Off", "Reset All Controllers", "All Notes Off (CC)", "All Notes Off (Brute Force)", "Omni off", "Omni on", "Mono on", "Poly on", "Local Control On", "Local Control Off", "Tune Request", "Reset"};
			// Same order as nth: CC 120 to 127 and CC 122 (local control) are channel mode
			// messages; the channel nibble is filled in at send time.
			byte[][] msgs = new byte[][] {{(byte)0xB0, (byte)120, (byte)0}, {(byte)0xB0, (byte)121, (byte)0}, {(byte)0xB0, (byte)123, (byte)0}, null, {(byte)0xB0, (byte)124, (byte)0}, {(byte)0xB0, (byte)125, (byte)0}, {(byte)0xB0, (byte)126, (byte)0}, {(byte)0xB0, (byte)127, (byte)0}, {(byte)0xB0, (byte)122, (byte)127}, {(byte)0xB0, (byte)122, (byte)0}, {(byte)0xF6}, {(byte)0xFF}};
			final Button[] btns= new  Button[4];
			Button toggle = new Button(context);
			if(Build.VERSION.SDK_INT < 23){
				toggle.setText("  ▶  ");
			}else {
				toggle.setText("  ▶\uFE0E  ");
			}
			final Button[] ref = btns;
			final String[] nth2= nth;
			toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The four buttons page through the twelve labels in steps of four: offset
					// cycles 0, 4, 8, 0. The click handlers index msgs with the same offset, so
					// labels and messages stay aligned as long as nth and msgs keep the same order
					// and length.
					offset[0] += 4;
					if(offset[0] > 8) offset[0] = 0;
					for(int i = 0; i < 4; i++) ref[i].setText(nth2[offset[0]+i]);
				}
			});
			LinearLayout tmpLayout = new LinearLayout(context);
			tmpLayout.setPadding(0,8,0,8);
			tmpLayout.addView(toggle, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			optionLayout.addView(tmpLayout, llp2);
			container.addView(optionLayout);
			for(int i = 0; i < 4; i++){
				Button btn = new Button(context);
				btn.setText(nth[i]);
				final int ind = i;
				final byte[][] msgs2= msgs;
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							de.rennotro.nmj.y hw =  ObjectTunnel.getMain().getSecondaryOutput();
							// A null entry marks "All Notes Off (Brute Force)", which has no
							// single message and is built below.
							if (msgs2[offset[0] + ind] != null) {
								// Channel messages get the low nibble replaced by the spinner
								// position (0..15), e.g. 0xB0 with "Ch3" selected becomes 0xB2.
								// System messages (0xF6, 0xFF) are left alone. The array entry
								// itself is modified, so the channel stays written into it until
								// the next click overwrites it.
								if ((msgs2[offset[0] + ind][0] & 0xF0) != 0xF0)
									msgs2[offset[0] + ind][0] = (byte) ((msgs2[offset[0] + ind][0] & 0xF0) | spinner.getSelectedItemPosition());
								if (out1.isChecked())
									ObjectTunnel.getPrimaryOutput().send(msgs2[offset[0] + ind]);
								if (out2.isChecked()) hw.a(msgs2[offset[0] + ind]);
							} else {
								// running status note-ons with zero velocity for all 128 notes
								byte[] allOff = new byte[257];
								for (int i = 0; i < 128; i++) allOff[2*i+1] = (byte) i;
								byte[] noteOff = new byte[]{(byte) 0x90, 0, 0};
								if (out1.isChecked() && ObjectTunnel.getPrimaryOutput() != null) {
									// Flag 0x10000 selects per-message sending; without it one
									// running-status buffer per channel is sent, 16 sends instead
									// of 16*128=2048 separate three-byte messages.
									if ((ObjectTunnel.getPrimaryOutput().getFlags() & 0x10000) == 0) {
										for (int i = 0; i < 16; i++) {
											// Only the status byte changes per channel, so the
											// same buffer is reused for all 16 channels (0x90 to
											// 0x9F).
											allOff[0] = (byte) (0x90 | i);
											ObjectTunnel.getPrimaryOutput().send(allOff);
										}
									} else {
										for (int i = 0; i < 16; i++)
											for (int j = 0; j < 128; j++) {
												noteOff[0] = (byte) ((0x90 | i));
												noteOff[1] = (byte) j;
												ObjectTunnel.getPrimaryOutput().send(noteOff);
											}
									}
								}
								if (out2.isChecked() && hw != null) {
									if ((hw.a() & 0x10000) == 0) {
										for (int i = 0; i < 16; i++) {
											allOff[0] = (byte) (0x90 | i);
											hw.a(allOff);
										}
									} else {
										for (int i = 0; i < 16; i++)
											for (int j = 0; j < 128; j++) {
												noteOff[0] = (byte) ((0x90 | i));
												noteOff[1] = (byte) j;
												hw.a(noteOff);
											}
									}

								}
							}
						}catch(Exception e){e.printStackTrace();}
					}
				});
				btns[i] = btn;
				container.addView(btn);
			}
			ad.setView(container);
			ad.show();
		}catch(Exception e){e.printStackTrace();}
	}
	
	protected void showMenu(){
		try {
			if(isSkinEnabled()){
				return;
			}
		    // A pending menu close consumes this menu request: the flag is cleared and stored
		    // instead of opening the menu.
		    if(awaitingMenuClose){
		        awaitingMenuClose = false;
                resetXmlEditPref(awaitingMenuClose);
		        return;
            }
			// While a key group is being assigned, the menu key leaves assignment/edit mode rather
			// than opening the menu.
			if(activeKeyGroup != -1) {
                setAssignTarget(-1);
                if(multitouch != null) multitouch.setEditMode(-1);
                return;
            }
			final String title = getDefaultTitle();
			// A null default title hides the last menu entry: its flag becomes -1 and its icon 0.
			boolean showPlugins = title != null;
			final int[] icons2, flags2;
			final String[] names2;
			// The two layouts differ only in whether Mixer and Transport appear; icons2, names2
			// and flags2 must stay the same length and order.
			if(isPtlEnabled()) {
				icons2 = new int[] {Drawables.ic_encoder_tdaw_menuicon,
						Drawables.ic_keyboard,
						Drawables.ic_xy,
						Drawables.ic_time,
						Drawables.ic_workshop,
						Drawables.ic_baseline_settings_24,
						showPlugins ? Drawables.ic_baseline_build_24 : 0};
				names2 = new String[]{"TouchDAW", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup",
						showPlugins ? title : ""};
				flags2 = new int[]{1, 1, 1, 1, 1, 1, showPlugins ? 1 : -1};
			}else{
				icons2 = new int[] {Drawables.ic_encoder_tdaw_menuicon,
						Drawables.ic_baseline_tune_24,
						Drawables.ic_play_pause,
						Drawables.ic_keyboard,
						Drawables.ic_xy,
						Drawables.ic_time,
						Drawables.ic_workshop,
						Drawables.ic_baseline_settings_24,
						showPlugins ? Drawables.ic_baseline_build_24 : 0};
				names2 = new String[]{"TouchDAW",
						"Mixer",
						"Transport",
						"Keyboard",
						"XY-Pads",
						"Big Time",
						"Workshop",
						"Setup",
						showPlugins ? title : ""};
				flags2 = new int[] {1, 1, 1, 1, 1, 1, 1, 1, showPlugins ? 1 : -1};
			}
			menuDialog = new MenuDialog(this, icons2, names2, flags2, new MenuButton.MenuButtonListener() {
				@Override
				public void handleClick(View v) {
					try {
						if(!v.isEnabled()){
							menuDialog.dismiss();
							menuDialog = null;
							return;
						}
						// Below API 19 the dialog is dismissed before the action runs, from API 19
						// on after it; menuDialog is cleared either way.
						if(Build.VERSION.SDK_INT < 19) menuDialog.dismiss();
						Intent i;
						switch (v.getTag().toString()) {
							case "touchdaw":
                                ObjectTunnel.getMain().showTouchDaw();
								break;
							case "mixer":
							    ObjectTunnel.getMain().showMixer();
								break;
							case "keyboard":
                                ObjectTunnel.getMain().showKeyboard();
								break;
							case "transport":
                                ObjectTunnel.getMain().showTransport();
								break;
							case "xy-pads":
                                ObjectTunnel.getMain().showXyPads();
								break;
							case "big_time":
                                ObjectTunnel.getMain().showBigTime();
								break;
							case "workshop":
                                ObjectTunnel.getMain().showWorkshop();
								break;
							case "setup":
								i = new Intent(MIDISubActivity.this, SettingsActivity.class);
								startActivityForResult(i, 1638);
								break;
							default:
								// The plugin entry's tag is the title with spaces turned into
								// underscores, compared without case.
								if(title != null && v.getTag().toString().equalsIgnoreCase(title.replaceAll(" ","_"))) {
									// The casts rely on mode matching the concrete subclass: 2
									// Mixer, 3 KeyboardActivity, 4 XYPadActivity, 6
									// WorkshopActivity.
									if (mode == 2){
										if (((Mixer)MIDISubActivity.this).channelModeCC) setAssignTarget(1);
										else setAssignTarget(0);
									}else if(mode == 1){
										setAssignTarget(0);
									}else if(mode == 3){
										((KeyboardActivity)MIDISubActivity.this).enterEditMode(-1);
                                    }else if(mode == 4){
										((XYPadActivity)MIDISubActivity.this).enterEditMode(-1);
                                    }else if(mode == 6){
										((WorkshopActivity)MIDISubActivity.this).enterEditMode(-1);
									}
								}
								break;
						}
						if(Build.VERSION.SDK_INT >= 19) menuDialog.dismiss();
						menuDialog = null;
					}catch (Exception e){
                    }
				}
				@Override
				public boolean handleLongClick(View v) {
					return false;
				}
			}, 0.85f, labels[mode]).getDialog();
		}catch (Exception e){e.printStackTrace();}
	}

	protected void showDemoDialog() {
		// Any previous demo dialog is closed first; a null dialog2 throws and is ignored.
		try{ dialog2.dismiss(); }catch(Exception x){}
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("We would like to keep this app ad-free, so its future depends on sales. If you find it useful, please consider buying the full version to support further development. Thank you.");
			builder.setTitle("Demo mode");
			builder.setCancelable(false);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								Message message = Message.obtain();
								message.what = 8448;
								// Message 8448 is scheduled 300000 to 600000 ms later, a random 5
								// to 10 minute delay.
								handler.sendMessageDelayed(message, (int) (300000 + Math.random() * 300000));
							} catch (Exception e) {
							}
							try {
								onDemoNoticeDismissed();
							} catch (Exception e) {
							}
							connectionError = false;
						}
					});
			dialog2 = builder.show();
		}catch (Exception e){e.printStackTrace();}
	}

    protected void saveUserKeys(){
		try {
			if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if(prefsEditor == null) prefsEditor = prefs.edit();
			String str = "";
			// Stored as a comma-separated list with a trailing comma, e.g. "3,4,5,"; only row 1 of
			// keyMap is saved.
			for(int i = 0; i < keyMap[1].length; i++)
				str += ""+keyMap[1][i]+",";
			// The key combines mode name and controller display name, so each layout and
			// controller keeps its own set.
			prefsEditor.putString("userkeys_"+modeNames[mode]+"_"+controller.getDisplayName(), str);
			prefsEditor.commit();
		}catch(Exception e){e.printStackTrace();}
	}

	protected void disableComputerKeys() {
		// Each disable method sets its own bit in the shared disabledFeatures mask before telling
		// the user.
		ObjectTunnel.disabledFeatures |= 0x4000;
		showDemoDisabled("Computer keys support");
	}

	protected void disableMidiRelay() {
		ObjectTunnel.disabledFeatures |= 0x40;
		showDemoDisabled("MIDI Relay");
		try {
			// Relay is switched off in the service and in prefs; failure in either (e.g. no
			// service yet) is ignored.
			midiService.setRelayEnabled(false);
			prefsEditor.putBoolean("midi_relay", false);
			prefsEditor.commit();
		} catch (Exception e) {}
	}

	protected void disableMpe() {
		ObjectTunnel.disabledFeatures |= 0x2000;
		showDemoDisabled("MPE mode");
		try {
			((KeyboardActivity)this).setMpeEnabled(false);
			putPref("kb_midi_channel_0", 0);
		} catch (Exception e) {e.printStackTrace();}
	}

	protected void disableMtcDisplay() {
		ObjectTunnel.disabledFeatures |= 0x200;
		showDemoDisabled("MTC display");
		try {
			((BigTime)this).disableMtc();
		} catch (Exception e) {e.printStackTrace();}
	}

}
