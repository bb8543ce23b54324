package de.rennotro.controlsurface;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.device.Logger;
import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.NetworkMidiListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Portrait/landscape layout controller; the inherited "paused" field holds the resolved
 * orientation (true means portrait) once applyLayout has run.
 */
public class TabletView extends ControlSurface implements IntPairListener, ChannelListener, Logger, NetworkMidiListener {

	protected Fader fader;
	
	private StringBuffer displayBuffer;
	
	private int bankMode, jogMode;

	private int[] channelValues, channelIds = new int[]{
			R.id.channel0, R.id.channel1, R.id.channel2, R.id.channel3, 
			R.id.channel4, R.id.channel5, R.id.channel6, R.id.channel7};
	
	private TabletChannelStrip channelStrip;
	
	private TextView timecodeView;
	
	private Typeface typeface;
	private TabletLEDPanel ledPanel;
	private TransportButton playButton, stopButton;
	private SideBar sideBar;
	
	private int maxValue;
	private byte[] lastMessage;

	protected ControlSurfaceChannel[] channels;

	/**
	 * The content view is replaced here, so every view reference is fetched again afterwards;
	 * fields such as sideBar and channelStrip only point into the current layout.
	 */
	private void applyLayout(boolean portrait){
		int portraitLayout;
		// "or_lock": 0 follows the screen shape, 1 forces portrait, 2 forces landscape. A stored
		// value that is not numeric throws NumberFormatException out of this method.
		int lock = Integer.valueOf(prefs.getString("or_lock", "0"));
		if (lock==0){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			// Portrait is taken as width strictly less than height, so a square screen counts as
			// landscape.
			paused = appContext.getResources().getDisplayMetrics().widthPixels<appContext.getResources().getDisplayMetrics().heightPixels;
			if (paused){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			if (lock==1) {
				paused = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (lock==2) {
				paused = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		
		// device check for specials
		introFlags = DeviceUtils.computeLayoutCode(display, getResources().getDisplayMetrics().density);
		DeviceUtils.logIfVerbose(1, "TabSize " + DeviceUtils.toShortHex(introFlags) + ", SDK: " + android.os.Build.VERSION.SDK_INT + ", soft keys: " + DeviceUtils.hasSoftKeys());
		
		float aspect;
		
		// alternate landscape/portrait layout needed?
		if (!paused) {
			int w = appContext.getResources().getDisplayMetrics().widthPixels;
			int h = appContext.getResources().getDisplayMetrics().heightPixels;
			
			aspect = (float)w/(float)h;
			float inverseAspect = (float)h/(float)w;
			
			// Near-square screens get the uni_423 layout. For example, 1280x1024 gives 1.25 and
			// 1024x768 gives about 1.33, both under 1.5, while 1920x1080 gives about 1.78 and does
			// not.
			if (Math.max(aspect, inverseAspect) < 1.5){
				try {
					setContentView(R.layout.tablet_uni_423);
					// 0x04 is View.INVISIBLE, so hidden bank switches keep their space in the
					// layout.
					int visibility = prefs.getBoolean("show_bank_switches", true) ? 0x00 : 0x04;
					findViewById(R.id.tablet_bank_switches).setVisibility(visibility);
					
					// assign weight to main part of face
					if (Math.max(aspect, inverseAspect) < 1.2){
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)findViewById(R.id.ftt_center).getLayoutParams();
						lp.weight = 0.8f;
						findViewById(R.id.ftt_center).setLayoutParams(lp);
					
						lp = (LinearLayout.LayoutParams)findViewById(R.id.ftt_lower).getLayoutParams();
						lp.weight = 0.1f;
						findViewById(R.id.ftt_lower).setLayoutParams(lp);
						
						lp = (LinearLayout.LayoutParams)findViewById(R.id.ftt_upper).getLayoutParams();
						lp.weight = 0.1f;
						findViewById(R.id.ftt_upper).setLayoutParams(lp);
					}
				} catch (Exception e) { e.printStackTrace(); 
					// If the 4:3 layout or its views fail, fall back to the generic layout. Later
					// lookups must tolerate views that do not exist there.
					setContentView(R.layout.tablet_uni);
				}
			}
			else if (prefs.getBoolean("show_bank_switches", false)) {
				try {
					setContentView(R.layout.tablet_uni_169plus);
				} catch (Exception e) {
					setContentView(R.layout.tablet_uni);
				}
			} else {
				setContentView(R.layout.tablet_uni);
			}
		}
		
		else {
			// portrait_layout: 0 generic, 1/2 channel strip left/right, 3 extender with side bar,
			// 4 master, 5 swipeable pages. Other values set no content view at all.
			portraitLayout = Integer.parseInt(prefs.getString("portrait_layout", "0"));
			// Cleared before the switch so that only the layouts that create these views leave
			// them non-null. Later code null-checks channelStrip before using it.
			sideBar = null;
			channelStrip = null;
			switch(portraitLayout) {
				case 0:
					setContentView(R.layout.tablet_uni);
					break;
				case 1:
				case 2:
					setContentView(portraitLayout == 1 ?
						R.layout.tcs_left : R.layout.tcs_right);
					channelStrip = (TabletChannelStrip)findViewById(R.id.selectedChannel);
					if (introFlags != 0 && (introFlags & 0x20) != 0){
						int[] ids = new int[]{R.id.csf_flip, R.id.tcs_arm, R.id.tcs_solo, R.id.tcs_mute};
						for (int id : ids){
							// The height is changed on the existing params object without calling
							// setLayoutParams, so it only takes effect on the next layout pass.
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)findViewById(id).getLayoutParams();
							lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
						}
					}
					break;
				case 3:
					setContentView(R.layout.extender);
					sideBar = (SideBar)findViewById(R.id.ctrlStrip);
					// On API 29+, the bottom 200dp of both 40dp screen edges are excluded from
					// system back gestures, so fader and handle drags near the edges reach the
					// views.
					if (Build.VERSION.SDK_INT>=29){
						try {
						List<Rect> gestRects = new ArrayList<Rect>();
						gestRects.add(new Rect(0, (int)(screenHeight - (scale * 200)), (int)(40*scale), screenHeight));
						gestRects.add(new Rect((int)(screenWidth - (40*scale)), (int)(screenHeight - (scale * 200)), screenWidth, screenHeight));
						findViewById(R.id.top).setSystemGestureExclusionRects(gestRects);
						findViewById(R.id.csf_channels).setSystemGestureExclusionRects(gestRects);
						findViewById(R.id.handle).setSystemGestureExclusionRects(gestRects);
						findViewById(R.id.lefthandle).setSystemGestureExclusionRects(gestRects);
							
						} catch (Exception e){
							e.printStackTrace();
						}
					}
					break;
				case 4:
					setContentView(R.layout.tablet_master);
					break;
				case 5:
					setContentView(R.layout.swipeable);					
					ViewFlipper flipper = (ViewFlipper)findViewById(R.id.split_flipper);
					// Restores the page last shown in the swipeable layout. The stored index must
					// lie within the flipper's child count.
					flipper.setDisplayedChild(prefs.getInt("split_page", 0));
					break;
			}
			// bankMode still holds the previous portrait layout at this point. On a change the
			// skin is dropped and a plain dark background is used instead; -14737633 is
			// 0xFF1F1F1F.
			if (portraitLayout != bankMode){ // disable background if not in same mode
				findViewById(R.id.top).setBackgroundColor(-14737633);
				skin = null;
			}
			bankMode = portraitLayout;
		}
		
		// Shortcut buttons are hidden when no layout code was computed, or when bit 0x20 is set.
		// Each lookup sits in its own try because a given layout may lack some of these views.
		if (introFlags == 0x00000000 || ((introFlags & 0x20) != 0)){
			// In portrait, layouts 3 and 5 keep their sc_keys/sc_xy shortcuts.
			boolean p5ok = !paused || (bankMode!=3 && bankMode!=5);
			try {
				if (p5ok) {
					findViewById(R.id.sc_keys).setVisibility(View.GONE);
					findViewById(R.id.sc_xy).setVisibility(View.GONE);
				}
			} 
			catch (Exception e) {}
			try {
				findViewById(R.id.mst_sc_keys).setVisibility(View.GONE);
			} catch (Exception e) {}
			try {
				findViewById(R.id.mst_sc_xy).setVisibility(View.GONE);
			} catch (Exception e) {}
			
			try {
				if (!paused) 
					((View)findViewById(R.id.sc_workshop).getParent()).setVisibility(View.GONE);
				else if (bankMode == 4) 
					findViewById(R.id.sc_workshop).setVisibility(View.INVISIBLE);
				else if (bankMode == 5) {
					findViewById(R.id.mst_sc_workshop).setVisibility(View.INVISIBLE);
					LinearLayout.LayoutParams lp = 
						(LinearLayout.LayoutParams)findViewById(R.id.csf_jogwheel).getLayoutParams();
					lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
					lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				}
				TextView workshopText = (TextView)findViewById(R.id.sc_keys_txt);
				((TextView)findViewById(R.id.sc_keys_txt)).setVisibility(View.VISIBLE);
				// Landscape screens whose short side is at most 720px get a smaller workshop
				// label.
				if (!paused && Math.min(screenHeight, screenWidth)<=720){
					workshopText.setTextSize(11);
				}
				((TextView)findViewById(R.id.sc_xy_txt)).setTypeface(ObjectTunnel.getTypeface(this, 3));
				findViewById(R.id.sc_xy_txt).setVisibility(View.VISIBLE);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			// Generic portrait layout: tighten the margins around the arm/solo/mute row so that it
			// fits.
			if ((bankMode==0) && paused){
				try {
					ViewGroup p = (ViewGroup)findViewById(R.id.csf_t3); //arm/solo/mute
					((ViewGroup.MarginLayoutParams)p.getLayoutParams()).setMargins((int)(6*scale), 0, 
								(int)(5*scale), 0);
					List<View> buts = DeviceUtils.findChildViews(p, 
						"de.rennotro.android.widget.TitledButton");
					for (View b : buts){
						((View)b.getParent()).setPadding((int)(3*scale), 0, 
								(int)(3*scale), 0);
					}
				} catch (Exception t) {
				}
			}
		}
		// same for all layouts
		
		// update levels
		sendLevels(ObjectTunnel.getLevels());
		
		// bind button listeners
		for (int i=0;i<faderValues.length;i++) {
			// Layouts without one of these buttons are skipped; findViewById returns null and the
			// cast call throws NullPointerException.
			try {
				((Button)findViewById(faderValues[i])).setListener(this);
			} catch (NullPointerException e) {}
		}
		
		// retrieve layout specific key IDs
		mappedKeys = DeviceUtils.getChildIdsByClass((ViewGroup)findViewById(R.id.top), "android.widget.ImageButton");
		
		// get IDs of text displays
		channelValues = DeviceUtils.getChildIdsByClass((ViewGroup)findViewById(R.id.top), "android.widget.TextView/de.rennotro.android.widget.TextDisplay");
		ledPanel = (TabletLEDPanel)findViewById(R.id.csf_leds);
		((TabletLEDPanel)ledPanel).setColor(1, colors[3]);
		playButton = (TransportButton)findViewById(R.id.csf_play);
		stopButton = (TransportButton)findViewById(R.id.csf_stop);
		
		// Routing is re-sent only when it differs from the last applied values, so a relayout does
		// not repeat the MIDI routing.
		if (ObjectTunnel.routing[3]!=lastValueA || ObjectTunnel.routing[4]!=lastValueB || ObjectTunnel.routing[14]!=lastLevel)
			routeMidi(ObjectTunnel.routing[3], ObjectTunnel.routing[4], ObjectTunnel.routing[14]);
		
		float fontCorr = 1;
		try { // device uses user defined font scale?
			fontCorr = appContext.getResources().getConfiguration().fontScale;
			if (fontCorr!=1){
				// Inverting the user font scale cancels it. For example, fontScale 1.3 gives a
				// correction of about 0.77, so the text sizes below stay at their design size.
				fontCorr = 1/fontCorr;
				DeviceUtils.logIfVerbose(2, "User fontScale != 1, correct by " + fontCorr);
			}
		} catch (Exception e){
		}
		
		float sk = skin == null ? 1 : skin.getTextScale();
		
		//initialize LED status display
	 	try {
			statusText = (TextView)findViewById(R.id.csf_assign); 
			statusText.setTypeface(typeface);
			
			timecodeView = (TextView)findViewById(R.id.csf_tc);
			timecodeView.setTypeface(typeface);
			
			// Text sizes are scaled against a reference width in dp: 800dp in portrait, 1280dp in
			// landscape. For example, 1600px at density 2 gives 800dp and f = 1.
			if (paused || (appContext.getResources().getDisplayMetrics().widthPixels / appContext.getResources().getDisplayMetrics().density) == 1280){
				if (paused && ((appContext.getResources().getDisplayMetrics().widthPixels / appContext.getResources().getDisplayMetrics().density) != 800
						|| Integer.parseInt(prefs.getString("portrait_layout", "0")) != 0)) {
					if (Integer.parseInt(prefs.getString("portrait_layout", "0")) == 0){
						float f = appContext.getResources().getDisplayMetrics().widthPixels / 800f 
								/ appContext.getResources().getDisplayMetrics().density; 
						statusText.setTextSize(36 * f * fontCorr * sk);
						timecodeView.setTextSize(55 * f * fontCorr * sk);
						if (scale >= 2 && appContext.getResources().getDisplayMetrics().widthPixels < 720) {
							timecodeView.setTextSize(53 * f * fontCorr * sk);
						}
						((TextView)findViewById(R.id.mst_text_spreader)).setTypeface(typeface);
						((TextView)findViewById(R.id.mst_text_spreader)).setTextSize(24 * f * fontCorr);
					}
					else { // all others
						portraitLayout = Integer.parseInt(prefs.getString("portrait_layout", "0"));
						float f = appContext.getResources().getDisplayMetrics().widthPixels / 800f 
								/ appContext.getResources().getDisplayMetrics().density; 
						switch(portraitLayout) {
							case 1:
							case 2:
								statusText.setTextSize(39 * f * fontCorr * sk);
								((TextView)findViewById(R.id.tcs_assign)).setTextSize(
										42 * f * fontCorr * sk);
								timecodeView.setTextSize(42 * f * fontCorr * sk);
								break;
							case 3:
								statusText.setTextSize(34 * f * fontCorr * sk);
								int txtSize = 21;
						      	if (scale <= 1.5) txtSize = 19;
								if ((introFlags & 0x10) != 0 
										&& scale>=2){
									txtSize = 19;
								}
								timecodeView.setTextSize(txtSize * f * fontCorr * sk);
								
								// The side bar takes 20% of the display width, or 18% on squarish
								// screens. With flag 0x20 it is a fixed 80dp. The master fader
								// gets one third of that width.
								int cw = (int)(display.getWidth() * 0.2f);
								if (DeviceUtils.isSquarish(display))
									 cw = (int)(display.getWidth() * 0.18f);
								if ((introFlags & 0x20) != 0) {
									cw = (int)( scale * 80 );
								}
								FrameLayout.LayoutParams p = 
									(FrameLayout.LayoutParams)sideBar.getLayoutParams();
								p.width = cw;
								sideBar.setLayoutParams(p);
								LinearLayout.LayoutParams mlp = 
									(LinearLayout.LayoutParams)findViewById(R.id.csf_master).getLayoutParams();
								mlp.width = cw / 3;
								findViewById(R.id.csf_master).setLayoutParams(mlp);

								mlp = (LinearLayout.LayoutParams)findViewById(R.id.csf_play).getLayoutParams();
								mlp.height = (int)(display.getHeight() * 0.042f);
								findViewById(R.id.csf_play).setLayoutParams(mlp);
								
								break;
							default:
								if (portraitLayout >= 4) {
									statusText.setTextSize(36 * f * fontCorr * sk);
									timecodeView.setTextSize(88 * f * fontCorr * sk);
								}
								break;
						}
					}
				}
			} else {
				// Landscape reference width is 1280dp. For example, 2560px at density 2 gives f =
				// 1, so the timecode is 55sp before correction.
				float f = appContext.getResources().getDisplayMetrics().widthPixels / 1280f 
						/ appContext.getResources().getDisplayMetrics().density; 
				statusText.setTextSize(36 * f * fontCorr * sk );
				float timeSize = 55 * f * fontCorr * sk;
				if ((introFlags & 0x20) != 0){
					timeSize *= 0.75f;
				}
				timecodeView.setTextSize(timeSize);
				((TextView)findViewById(R.id.mst_text_spreader)).setTypeface(typeface);
				((TextView)findViewById(R.id.mst_text_spreader)).setTextSize(24 * f * fontCorr);
				// Relies on the nine spreader ids following mst_text_spreader1 consecutively in
				// the generated R class. Any missing or non-TextView id is skipped by the catch.
				for (int i=0;i<9;i++){
					try {
						TextView tv = (TextView)findViewById(R.id.mst_text_spreader1 + i);
						tv.setTypeface(typeface);
						tv.setTextSize(24 * f * fontCorr);
					} catch (Exception e) { ; }
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		
		// bind all channel strips
		for (int i=0;i<channelIds.length;i++){
			// Every layout used here must contain all eight channel ids, otherwise bindChannel
			// throws.
			channels[i] = ((ControlSurfaceChannel)findViewById(channelIds[i]));
			
			channels[i].bindChannel(this, i);
			channels[i].setMeterValue(-1, colors[14]);
			encoders[i] = channels[i].getEncoder();
			
			if (buttonLayout!=null && buttonLayout.isModifierKey(1) &&
					buttonLayout.isModifierKey(32)){
				channels[i].onFlagChanged(317, inMapping);
			}
			if (buttonLayout!=null){
				channels[i].bindController(buttonLayout, controller);
			}
		}
		
		// bind selected channel strip in portrait mode
		if (paused && channelStrip!=null){
			channelStrip.bindView(this, -1);
			if (buttonLayout!=null){
				channelStrip.bindController(buttonLayout, controller);
			}
			((TextView)findViewById(R.id.tcs_assign)).setTypeface(typeface);
		}
		
		// set up master controls
		fader = ((Fader)findViewById(R.id.csf_master));
		
		try {
			fader.setOutsideMoveable(true);
			// In sequencer mode 3 the master fader is parked at 0 and disabled.
			if (sequencerMode == 3){
				fader.setValue(0);
				fader.setEnabled(false);
			}
			
			else {
				fader.setValue(ObjectTunnel.getValue(8, false));
			}
			fader.addChangeListener(new SkinComponent() {

				@Override
				public void onButton(int value, int flag) {}

				@Override
				public void onTouch(boolean arg, int pos) {}

				@Override
				public void onValueChanged(int value) {
					try {
						if (calibrating) {
							setUiScale(value/(float)fader.getMaximum());
						}
						// When bypassed, the fader re-sends the last MIDI message with a new
						// value. The fader range is assumed to be 0..1024.
						if (bypassed && lastMessage != null){
							float level = (float)value / 1024.0f;
							// Status nibble 0xE0 is pitch bend: the 14-bit value is split into LSB
							// then MSB, 7 bits each. For example, pos 8192 gives 0x00 and 0x40.
							if ((lastMessage[0] & 0xF0) == 224){
								int pos = (int)(maxValue * level);
								lastMessage[1] = (byte)(pos & 0x007F);
								lastMessage[2] = (byte)(pos >> 7);
							} else
								lastMessage[2] = (byte)(maxValue * level);
							getMidiOutput().send(lastMessage);
						} else {
							controller.setFaderValue(8, value);
							if (paused && channelStrip != null){
								onPortChanged(8, value);
							}
							ObjectTunnel.setValue(8, value, false);
						}
					} catch (Exception e){
						
					}
				}
			});
		} catch (Exception e) { e.printStackTrace(); }
		
		// navigation cross: standard one first, else touch cross and jog wheel
		SkinComponent l = new SkinComponent() {
			@Override
			public void onTouch(boolean touched, int flags){
				// Events with flag 16 set are ignored. Only flags 0 and 1 reset userLevel and end
				// the jog.
				if ((flags & 16) != 0) return;
				if ((flags<=1)) {
					userLevel = 0;
					// On release in jog mode 1, or in mode 2 while busy2 is set, MMC message 9 is
					// sent to stop the shuttle.
					if (!touched && (jogMode == 1 || (jogMode == 2 && busy2))) {
						try {
							mmcSender.send(9, 0, 0);
						} catch (NullPointerException ne) {}
					}
					try {buttonLayout.onJogTouch(touched, flags);}
		            catch (Exception e){}
				}
			}
			@Override
			public void onButton(int i, int v){
				// During assignment editing the cross moves and adjusts the selection instead of
				// sending keys. Only presses (v == 1) act.
				if (bypassed && assignmentTarget == 1){
					if (v != 1) return;
					switch(i){
						case 0:
							moveSelection(-1);
							break;
						case 1:
							moveSelection(1);
							break;
						case 2:
							adjustSelected(1);
							break;
						case 3:
							adjustSelected(-1);
							break;
					}
					return;
				}
	            // Navigation buttons map to controller keys 300 and up, one per button index.
	            try {controller.sendKey(300 + i, v);}
	            catch (Exception e){}    
			}
			@Override
			public void onValueChanged(int i){
				try {
					if (bypassed && assignmentTarget == 1){
						adjustSelected(i > 0 ? 1 : -1);
						return;
					}
					userLevel += i > 0 ? 1 : -1;
					if (ObjectTunnel.isFree) {
						// Free version: after more than 1000 jog steps the counter resets and the
						// demo dialog is shown.
						viewIndex++;
						if (viewIndex > 1000){
							viewIndex = 0;
							showDemoDialog();
						}
					}
	            	try {
	            		if (jogMode != 2 || !busy2) 
	            			controller.jog(i);
	            		} catch (NullPointerException ne) {}
	            	if (jogMode == 1 || (jogMode == 2 && busy2)) {
	            		try {
	            			// The shuttle speed is the accumulated jog steps divided by 5.
	            			mmcSender.send(71, (int)(userLevel/5f), 0);
	            		} catch (NullPointerException ne) {} 
	            	}   
				} catch (Exception e) {}
			}
		}; 
		
		// Prefer the standard navigation cross. Otherwise one listener serves both the touch cross
		// and the jog wheel.
		navCross = (NavCross)findViewById(R.id.csf_navCross);
		if (navCross != null)
			navCross.addChangeListener(l);
		else {
			MultitouchComponent touchCross = (NavCross)findViewById(R.id.csf_navCross_t);
			if (touchCross != null) touchCross.addChangeListener(l);
			MultitouchComponent jogWheel = (NavCross)findViewById(R.id.csf_jogwheel);
			if (jogWheel != null) jogWheel.addChangeListener(l);
		}
		
		if ((introFlags & 0x20) != 0){
			try {
				View lm = findViewById(R.id.csf_levelmeter);
				LinearLayout.LayoutParams lLp = 
						(LinearLayout.LayoutParams)lm.getLayoutParams();
				lLp.setMargins((int)scale, 0, (int)scale, 0);
				lm.setLayoutParams(lLp);
			} catch (Exception b) { ; }
			if (navCross != null) {
				try {
					// In the generic portrait layout on screens taller than 2:1, the nav cross is
					// widened to the full width with a 4dp right margin.
					if (Integer.parseInt(prefs.getString("portrait_layout", "0")) == 0
							&& ((float)getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().widthPixels) > 2) {
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 0, (int)(4*scale), 0);
						navCross.setLayoutParams(lp);
					}
				} catch (Exception t) { }
			}			
		}
		
		upgradeXml();
		
		setValues();
		 
		// register context menu
		try {
			// Landscape and portrait layouts use different context-menu anchors, so the second id
			// is tried when the first is missing.
			registerForContextMenu(findViewById(R.id.csf_context));
		} catch (Exception e) {
			try {
				registerForContextMenu(findViewById(R.id.csfp_context));
			} catch (Exception e2){
				e2.printStackTrace();
			}
		}
		
		TitledButton rec = null;
		try {
			rec = (TitledButton)findViewById(R.id.csf_rec);
			rec.setIcon(ObjectTunnel.recIcon);
		} catch (Exception e){}
		
		if (paused) {
			ViewFlipper flipper = (ViewFlipper)findViewById(R.id.csf_flipper);
		}
		// The orientation was pinned to the current one during relayout. It is released back to
		// the user setting here.
		if (lock==0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		// detect display cutout
		if (android.os.Build.VERSION.SDK_INT>=28){
			try {
				// Window insets are only available once the view is attached. The listener removes
				// itself after the first attach.
				findViewById(R.id.top).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
					@Override
					public void onViewAttachedToWindow(View v) {
						try {
							ObjectTunnel.hasDisplayCutout = v.getRootWindowInsets().getDisplayCutout() != null;
							v.removeOnAttachStateChangeListener(this);
						} catch (Exception e){ e.printStackTrace(); }
					}
					@Override
					public void onViewDetachedFromWindow(View v) { }
				});
			} catch (Exception e) { e.printStackTrace(); ; }
		} 
		ObjectTunnel.relayoutPending = false;
		
		// Free version: a landscape request closes the activity once the layout is done.
		if (!portrait && ObjectTunnel.isFree) closeActivity();
		
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			if (dm.widthPixels >= 1900 && dm.density <= 1)
				findViewById(R.id.mst_meterAndFader).setPadding(2, 3, 8, 0);
		} catch (Exception b) { b.printStackTrace(); };
	}
	
}
