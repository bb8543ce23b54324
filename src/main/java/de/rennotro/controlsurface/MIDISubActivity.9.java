package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.NetworkListener;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Remote control activity hosting the transport / mixer / keyboard / xy / big time / workshop views.
 */
public class MIDISubActivity extends MIDIActivity implements ChannelListener, NetworkListener, ScaleTables, SensorEventListener {
	public int mode;
	protected boolean compact;
	protected boolean isCompactLayout;
	protected Context context;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected Dialog dialog2;
	protected Dialog infoDialog;
	private String[] modeNames = {"", "transport", "mixer", "keyboard", "xy", "bigtime", "workshop"};
	protected String[] modeTitles = {"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup",
			"Toggle XY Overlay", "Channel Mode CCs"};
	protected String[] modeIcons = {"\uf142 \uf142", "\uf04b \uf04c", "\uf1de", "|||||", "\uf05b", "00:00", "\u26d2\ufe0e",
			"\uf013", "\uf0dc", "\uf20a"};
	protected int keyMap[][];
	protected float maxTouchY = Float.MAX_VALUE;
	/**
	 * Float.MIN_VALUE is the smallest positive float, not the most negative one. Any positive
	 * scale will replace it when compared as a maximum.
	 */
	protected float maxScale = Float.MIN_VALUE;
	float accelHistory[];
	protected int[] accentColors;
	protected int sequencerMode, rowCount, buttonCount, cellHeight, cellWidth, screenWidth, screenHeight, barHeights[];
	protected boolean channelModeCC;
	protected float density;
	protected boolean autoReconnect;
	protected boolean alertShowing;
	protected Skin skin;
	static final String modeCodes[] = new String[]{"", "tp", "mix", "kb", "xy", "bt", "ws"};
	protected int[] locationBuffer2 = new int[2];
	private int rowBounds[][];
	private int columnBounds[][];
	protected int channelMaps[][];
	protected String[] displayNames;
	protected MidiOutput midiOutput;
	protected boolean flagZ;
	protected static boolean debugEnabled;


	public interface StreamCallback {
		void onStream(int id, String name, InputStream stream);
	}


	class MidiReceiver2 implements MidiEventListener {
		@Override
		public void onMidiData(int id, int group, byte[] data, long timestamp) {
			try {
				// 240 = sysex start
				if((data[0]&0xFF) == 240 && sendResponse(data)) return;
				MIDISubActivity.this.onMidiData(id, group, data, timestamp);		
			} catch(Exception e) {e.printStackTrace();};
		}
	}

	
	private class FloatingBarController extends PadPopup implements View.OnTouchListener {
		private View ccBar, tpBar;
		private boolean hidden, playing, showCcBar;
		private int ccBarOffset = 6;
		
		public FloatingBarController(View anchor, boolean hidden, boolean handleCCSeparately) {
			super(anchor);
			this.hidden = hidden;
			showCcBar = handleCCSeparately; 
			if(showCcBar) {
				// This measure happens in the constructor. It runs only if buildContent has
				// already set ccBar. If ccBar is still null, the exception is swallowed and the
				// margin is added later in buildContent.
				try {
					ccBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					bottomMargin += ccBar.getMeasuredHeight();
				} catch(Exception e) {}
			}
		}
		
		@Override
		protected void buildContent() {
			try {
				LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				ViewGroup ft = (ViewGroup) inflater.inflate(LayoutIds.floating, null);
				try {
					ccBar = ft.findViewById(ViewIds.ft_ccbar);					
				} catch(Exception e) {}
				
				int[][] childIds = DeviceUtils.getChildIds(ft);
				contentViews = new View[childIds[0].length];
				View ttpBar = tpBar = ft.findViewById(ViewIds.ft_tpbar);
				View tcBar = ft.findViewById(ViewIds.ft_ccbar);
				// Large screens at low density get fixed minimum button sizes. Dense or compact
				// screens get widths scaled by density instead.
				boolean isTallScreen = (screenHeight > 1024  || screenWidth > 1024) && density < 1.1f;
				if(isTallScreen) {
					for(int i=0;i<childIds[0].length;i++) {
						try {
							ttpBar.findViewById(childIds[0][i]).setMinimumWidth(70);
							ttpBar.findViewById(childIds[0][i]).setMinimumHeight(37);
						} catch(Exception e) {};
					}
				} else if(density >= 4f && !compact) {
					for(int i=0;i<childIds[0].length;i++) {
						try {
							View v = ttpBar.findViewById(childIds[0][i]);
							v.getLayoutParams().width = (int)(density*60f);
							v.getLayoutParams().height = (int)(density*40f);
						} catch(Exception e) {};
					}
				} else if(compact) {
					for(int i=0;i<childIds[0].length;i++) {
						try {
							View view = ttpBar.findViewById(childIds[0][i]);									
							if(channelModeCC && mode == 3) {
								view.getLayoutParams().width = (int)(56f*density);
								channelModeLayout = true;
							} else {
								view.getLayoutParams().width = (int)((density >= 4f ? 63f : (mode == 4 ? 48 : 58))*density);
							}
						} catch(Exception e) {};
					}
				}

				ccBarOffset = 6;
				for(int i=0;i<childIds[0].length;i++) {
					View v = tcBar.findViewById(childIds[0][i]);
					// A child id is looked up in the CC bar first and then in the transport bar.
					// The same id list is used to index both bars.
					if(v == null) v = ttpBar.findViewById(childIds[0][i]);
					
					LinearLayout.LayoutParams layoutParams = compact ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT) : null;
					if(v instanceof Button) ((Button)v).setOnTouchListener(this);
					else if(v instanceof de.rennotro.android.widget.ImageButton) {
						de.rennotro.android.widget.ImageButton ib = (de.rennotro.android.widget.ImageButton)v;
						contentViews[i] = ib;
						// With more than five content views, the transport buttons sit after the
						// CC bar entries, so their indices are shifted by ccBarOffset. Index
						// offset+1 is play/pause, offset+2 is record and offset+3 is loop.
						// Example: 12 views give indices 7, 8 and 9.
						if(i == ((contentViews.length > 5 ? ccBarOffset : 0) + 1)) {
							ib.applyState(ObjectTunnel.transportStates[3] == 1 ? 1 : 0, -1);	
							ib.setImageResource(ObjectTunnel.transportStates[3] == 0 ? DrawableIds.play  : DrawableIds.pause);
						} else if(i == ((2 + (contentViews.length > 5 ? ccBarOffset : 0)))) {
							if(ObjectTunnel.transportStates[4] > 0) ib.setImageResource(DrawableIds.record_1);
							else ib.setImageResource(-2);
							ib.applyState(ObjectTunnel.transportStates[4] == 1 ? 1 : 0, -1);
						} else if(i == ((contentViews.length > 5 ? ccBarOffset : 0) + 3)) {
							ib.applyState(ObjectTunnel.transportStates[5] == 1 ? 1 : 0, -1);
							ib.setImageResource(ObjectTunnel.transportStates[5] == 1 ? DrawableIds.loop_1 : DrawableIds.loop_0 );										
						}
						ib.setOnTouchListener(this);
					} else if(v instanceof ImageButton) {
						ImageButton ib = (ImageButton)v;
						contentViews[i] = ib;
						ib.setOnTouchListener(this);							
					}									
				}
				
				try {
					ft.findViewById(ViewIds.xy_oltl).setOnTouchListener(this);					
				} catch(Exception e) {}
				
				try {
					ft.findViewById(ViewIds.xy_oltr).setOnTouchListener(this);					
				} catch(Exception e) {}
				
				setContentView(ft);
				ft.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				// This assignment replaces any margin set earlier. The CC bar height has to be
				// added again afterwards.
				bottomMargin = ft.getMeasuredHeight();

				if(showCcBar) {
					ccBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					bottomMargin += ccBar.getMeasuredHeight();
				}
			} catch(Exception e) {e.printStackTrace();}
		}
		
		@Override
		protected void onBeforeShow() {
			if(showCcBar) {
				try {
					ccBar.setVisibility(View.VISIBLE);					
				} catch(Exception e) {e.printStackTrace();}
				
				if(flagZ) {
					((LinearLayout.LayoutParams)tpBar.getLayoutParams()).height = (int)(80f*density);
				}
			}

			if(hidden) {
				try {
					((ViewGroup)contentViews[contentViews.length > 5 ? 9 : 3].getParent()).setVisibility(View.GONE);										
				} catch(Exception e) {};				
			}
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// Only press and release are forwarded, as 1 and 0. Every event is consumed, so the
			// views never get moves or cancels.
			if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP) {
				MIDISubActivity.this.onDeviceEvent(v.getId(), e.getAction() == MotionEvent.ACTION_DOWN ? 1 : 0, 0);
				return true;
			}
			return true;
		}

		@Override
		public void onPositionChanged(int tag, int value) {
			if(tag == 502 || tag == 503) {
				de.rennotro.android.widget.ImageButton m = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft2);
				// The play icon follows the last tag with value 1: 503 means playing and 502 means
				// stopped. In sequencerMode 7, a 503 release also clears the playing state. Any
				// other combination keeps the current state.
				if(tag == 503 && value == 1) playing = true;
				else if(tag == 502 && value == 1) playing = false;
				else if(sequencerMode == 7 && tag == 503 && value == 0) playing = false;
					
				m.applyState(playing ? 1 : 0, playing ? accentColors[9] : accentColors[8]);
				m.setImageResource(playing ? DrawableIds.pause : DrawableIds.play);			
				
			} else if(tag == 504) {
				de.rennotro.android.widget.ImageButton m = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft3);
				m.applyState(value, -1);
				if(value == 1) m.setImageResource(DrawableIds.record_1);
				else m.setImageResource(-2);
				
			} else if(tag == 505) {
				if(hidden) return;
				de.rennotro.android.widget.ImageButton m = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft4);
				m.applyState(value, value == 1 ? accentColors[9] : accentColors[8]);
				m.setImageResource(value == 1 ? DrawableIds.loop_1 : DrawableIds.loop_0);

			} else {
				try {
					// Tags below ccBarOffset are colored through the background. Tag 2 is left out
					// of this. Higher tags in range are changed through applyState, and tags past
					// the end are ignored.
					if(tag < ccBarOffset) {
						if(tag != 2) {
							contentViews[tag].setBackgroundColor(value > 0 ? accentColors[9] : accentColors[8]);
							if(Build.VERSION.SDK_INT >= 22) {
								// The background is set twice, first to one drawable and then to
								// another. Only the second one stays. The skin is then applied
								// again so the skin styling is not lost when the background is
								// replaced.
								getContentGroup().findViewById(ViewIds.ft_top).setBackgroundResource(DrawableIds.tp_bar_bg);							
								getContentGroup().findViewById(ViewIds.ft_top).setBackgroundResource(DrawableIds.solid_bg);							
								if(skin != null) skin.applyToGroup((ViewGroup)getContentGroup().findViewById(ViewIds.ft_top));
							}
						}
					}
					else if(tag < contentViews.length) ((de.rennotro.android.widget.ImageButton)contentViews[tag]).applyState(1, value > 0 ? accentColors[9] : accentColors[8]);					
				} catch(Exception e) {e.printStackTrace();};				
			}			
		}
		
		@Override
		public void onPositionChangedWithTarget(int tag, int value, int onRes) {
			if(tag == ViewIds.ft4) {
				de.rennotro.android.widget.ImageButton m = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft4);
				if(onRes != -1) m.setImageResource(onRes);
				// The value here can be 0 or 1 for off or on, -1 to leave the state unchanged, or
				// a color. A color counts as on unless it equals the off accent color.
				if(value == 0) m.applyState(0, accentColors[8]);
				else if(value == 1) m.applyState(1, accentColors[9]);
				else if(value == -1);
				else m.applyState(value != accentColors[8] ? 1 : 0, value);
			}
		}
		
	}

	
	/**
	 * Handler for UI messages.
	 */
	protected class UiMessageHandler extends Handler {	
		@Override
    	public void handleMessage(Message msg) {
			// Display strings use fixed prefixes: "nagDialog_" is 10 characters and "alertDialog_"
			// is 12. The substring calls remove exactly that many characters, and the length
			// checks make sure some text is left after the prefix.
			if(msg.what == 8192 || msg.what == 128) {
				String info = msg.getData().getString("display");
				if(info != null) {
					if(info.indexOf("nagDialog_") != -1 && info.length() > 10) {
						AlertDialog.Builder ad = new AlertDialog.Builder(context);
						ad.setMessage(info.substring(10));
						ad.setTitle("Demo mode");
						ad.setPositiveButton("OK", new DialogInterface. OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								try {
									applyImmersiveMode();
								} catch(Exception e) {}
							}
						});
						ad.show();
					}
					
					// alertShowing stops connection alerts from stacking. The flag is cleared only
					// by the OK button, so a dialog closed some other way blocks all later alerts.
					if(info.indexOf("alertDialog_") != -1 && info.length() > 12 && !alertShowing) {
						AlertDialog.Builder abuilder = new AlertDialog.Builder(context);
						final CheckBox dontAskAgain = new CheckBox(context);
						if(info.indexOf("connection closed") != -1 || info.indexOf("last client") != -1) {
							LinearLayout ll = new LinearLayout(context);
							ll.setOrientation(LinearLayout.VERTICAL);
							ll.setPadding((int)(density*24), (int)(density*12), (int)(density*24), (int)(density*15));
							TextView txt = new TextView(context);
							txt.setTextAppearance(context, android.R.style.TextAppearance_Medium);
							txt.setText(info.substring(12));
							txt.setPadding(0, 0, 0, (int)(density*16)); 
							ll.addView(txt);
							dontAskAgain.setText(" Don't tell me again. Just stay ready / try to reconnect");
							ll.addView(dontAskAgain);
							abuilder.setView(ll);
						} else abuilder.setMessage(info.substring(12));
						
						abuilder.setTitle("Connection error");
						abuilder.setPositiveButton("OK", new DialogInterface. OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								alertShowing = false;
								// The checkbox has a parent only in the "connection closed" /
								// "last client" layout. This is the only case where the reconnect
								// choice is saved and bit 0x10000 of the MidiSupport flags is set
								// or cleared.
								if(dontAskAgain.getParent() != null) {
									autoReconnect = dontAskAgain.isChecked();
									if(prefsEditor == null) prefsEditor = prefs.edit();
									prefsEditor.putBoolean("reconnect", dontAskAgain.isChecked());
									prefsEditor.commit();
									MidiSupport.setFlags(-1, dontAskAgain.isChecked() ? MidiSupport.getFlags(-1)|0x10000 : MidiSupport.getFlags(-1)&~0x10000);
								}
							}
						});
						abuilder.show();
						alertShowing = true;
					}							
				}
				// Display messages, and most of the command codes below, return early, so
				// onMessage never sees them. Codes 8704 and 8707 go on to onMessage.
				return;
			} else if(msg.what == 8448) { showDemoDialog2(); return; }
			else if(msg.what == 8704) {
				Intent settingsActivity = new Intent(getActivityContext(),
						SettingsActivity.class);					
				startActivityForResult(settingsActivity, 1638);
			}
			else if(msg.what == 8707) ObjectTunnel.getInstance().sendCommand(4);									
			else if(msg.what == 8452) { enableMidiRelay(); return; }
			else if(msg.what == 8454) { enableMtcDisplay(); return; }
			else if(msg.what == 8455) { enterMidiFeedbackMode(); return; }
			else if(msg.what == 8456) { enterTimecodeMode(); return; }
			else if(msg.what == 8457) { enterProgramBankMode(); return; }
			else if(msg.what == 8458) { enableMpeMode(); return; }
			else if(msg.what == 8459) { enableComputerKeys(); return; }
			else if(msg.what == 13056) {
				try {
					infoDialog.dismiss();
				} catch(Exception e) {}
				infoDialog = DeviceUtils.showButtonDialog(context, "Swipe Targets", !isCompactLayout && !prefs.getBoolean("ptl", false) ? LayoutIds.swipetarget_dialog : LayoutIds.swipetarget_dialog_tablet, new String[]{"OK", "Cancel"}, new DialogInterface.OnClickListener[]{new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								try {
									ArrayList<View> spinners = DeviceUtils.findChildViews((ViewGroup)(((Dialog)dialog).findViewById(ViewIds.swipetarget_top)), "android.widget.Spinner");
									int tags = 0;
									// Each spinner's selected position is packed into its own
									// 4-bit field, spinner i at bits i*4..i*4+3. Positions of 16
									// or more would spill into the next field, and only 8 spinners
									// fit in the int. Example: selections 2, 0, 5 give 2 | 0<<4 |
									// 5<<8 = 0x502.
									for(int i=0;i<spinners.size();i++) tags |= ((Spinner)spinners.get(i)).getSelectedItemPosition() << i*4;
									prefsEditor.putInt(modeCodes[mode]+"_swipe_targets", tags);
									if(((CheckBox)(((Dialog)dialog).findViewById(ViewIds.disable_swipe_edits))).isChecked()) prefsEditor.putString("swipe_nav", "1");
									prefsEditor.commit();
								} catch(Exception e) {}
							}								
				}});
				// Every call to show the dialog inflates new spinners, so saved selections have to
				// be applied again after each show.
				int savedTags = prefs.getInt(modeCodes[mode]+"_swipe_targets", 0);
				// A saved value of 0 is the same as nothing saved. A stored layout where every
				// spinner is at position 0 is therefore never restored.
				if(savedTags == 0) return;
				ArrayList<View> spinners = DeviceUtils.findChildViews((ViewGroup)(infoDialog.findViewById(ViewIds.swipetarget_top)), "android.widget.Spinner");
				// This unpacks the same 4-bit fields written on OK, so the spinners show the
				// stored selection. A stored value of 0 returned above, which leaves every spinner
				// at its default.
				for(int i=0;i<spinners.size();i++) ((Spinner)spinners.get(i)).setSelection(savedTags >> i*4 & 15);										
				return;
			}
			else try {if(ObjectTunnel.forwardingDisabled == false && msg.what < 10 && msg.what != 3 && msg.what != 5) ObjectTunnel.getInstance().notifyModeChange(msg.what);} catch(Exception e) {}
			
			MIDISubActivity.this.onMessage(msg);
		}
    }

}
