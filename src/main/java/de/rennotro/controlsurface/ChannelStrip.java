/*
 * Runs a single-channel control surface screen. It builds and sizes the layout, connects the
 * fader, the encoders and the nav cross to the DAW controller, and shows the controller's feedback
 * on those widgets. Outgoing gestures become controller calls, often after the dawProfile hooks
 * get the first chance to take them. Incoming callbacks such as onFaderChange, onEncoderChange,
 * onChannelState and onDisplayText pack their data into Messages, and MessageHandler applies them
 * to the views. upgradeXml must run before refreshFromPrefs; onConfigurationChanged and onResume
 * repeat that pair. ObjectTunnel's level, channel-state and transport arrays are shared state that
 * both directions read and write.
 */
package de.rennotro.controlsurface;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.device.DawcDevice;
import app.device.Logger;
import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.SurfaceListener;

import java.nio.CharBuffer;

/**
 * Activity for one channel strip. It is registered as the controller's listener in
 * refreshFromPrefs, and it passes its own IntPairListener to every ImageButton found under top, so
 * button pairs come back through onPair.
 */
public class ChannelStrip extends ControlSurface implements ChannelListener, Logger, SurfaceListener, IntPairListener
{
	/**
	 * While true, dispatchTouchEvent returns false at once and handles nothing. It is cleared when
	 * the last intro slide is dismissed.
	 */
	private boolean touchLocked;
	private TextView timecodeDisplay;
	/**
	 * Tracks the host's play state. It is set from transport reports 502 and 503 and, in
	 * refreshFromPrefs, from ObjectTunnel.transport[3]. While it is false, timecode length changes
	 * are written into the display right away.
	 */
	private boolean transportRunning;
	private TextView valueDisplay;
	/**
	 * Toggled by the bb2 control. While true the right-hand panel is hidden and encoders2 is
	 * shown, channel names go to pNameDisplay2, and applyPortConfig forces the encoder offset to
	 * 0.
	 */
	private boolean secondEncoderPage;
	private TextView trackNameDisplay;
	private boolean instrumentPageRequested;
	private TextView pNameDisplay;
	/**
	 * Set by onInfoMessage so that incoming timecode stops overwriting the timecode display until
	 * an encoder is released.
	 */
	private boolean displayOverridden;
	private Typeface displayFont;
	/**
	 * True only while onConfigurationChanged runs. During that time refreshFromPrefs restores the
	 * saved display texts and isSessionVisible skips the unflip-on-init step.
	 */
	private boolean configuring;
	/** Custom fader mode (setCustomFaderMode); ControlSurface.armed is the DAW handshake. */
	private boolean customFaderMode;
	private ImageButton soloButton;
	private ImageButton muteButton;
	/**
	 * Set around the applyPortConfig calls made by the page buttons. On a flipped surface the
	 * requested offset is then used instead of the bank that contains defaultChannelB.
	 */
	private boolean pageSwitching;
	private Fader mainFader;
	private boolean showChannelIcons;
	private LEDPanel ledPanel;
	/**
	 * 0 while the record controls are visible and 1 while the page table is. bb3 flips it, and a
	 * layout rebuild uses it to restore the matching view.
	 */
	private int recPageMode;
	private LevelMeter levelMeter;
	private int updateCount;
	private FaderView faderView;
	/**
	 * Used for two things. The fader listener uses it to refresh the fader view on every fifth
	 * local move, and onFaderChange uses it as the round-robin row index into faderStates.
	 */
	private int faderUpdateCount;
	private Bitmap channelSelectIcon;
	/**
	 * Throttles fader view refreshes caused by incoming fader changes. Counting from 0, the fifth
	 * change refreshes. onSessionChanged sets it to -4, which delays the next refresh to the ninth
	 * change.
	 */
	private int faderViewUpdateCount;
	private Bitmap channelUpIcon;
	/**
	 * Next row of encoderStates to fill. It wraps to 0 after the last of the 24 rows.
	 */
	private int encoderStateIndex;
	private Bitmap channelDownIcon;
	/**
	 * Last fader position seen by the relative fader modes. They send a single +1 or -1 step only
	 * once the fader has moved 10 or more units away from it.
	 */
	private int lastFaderValue;
	/**
	 * Selection mode most recently applied to all encoders through onCursorMoved(-1, ...). The bb1
	 * control steps it to 1, then 2, then back to 0.
	 */
	private int encoderQueueIndex;
	/**
	 * Switched between 0 and 2 by bb1 when the enc_iam preference is 2, and pushed to every
	 * encoder through mapTransportKey.
	 */
	private int encoderInteractionMode;
	/**
	 * Chooses what the fader sends. 0 sends the selected channel's level, 1 sends an absolute
	 * level on channel 8, and 2 sends relative steps on channel 8. onSessionChanged resets it to
	 * 0.
	 */
	private int faderMode;
	/**
	 * Either 0 or 1. The shift control cycles it. At 1, arm shows loop and sends 505 or 510, rec
	 * shows pause and sends 502, and play sends 503.
	 */
	private int shiftState;
	/**
	 * Picks the branch of migrateSettings. -1 sends bank commands 310/311, 0 selects the
	 * neighbouring channel, 1 sends track steps 312/313, and 2 sends 300/301. Callers set it for a
	 * single call and then put back 0.
	 */
	private int stepMode;
	private int screenIndex;
	/**
	 * Position in the plugin slot cycle that pulseEncoder steps on page 203. It wraps to 0 after
	 * sequencerLength-1, and channel selection or a bank step resets it.
	 */
	private int sequenceIndex;
	private int sequencerLength;
	/**
	 * First channel shown on encoders 0-3. It is 0 or a multiple of 4 and is written only by
	 * applyPortConfig.
	 */
	private int encoderPageOffset;
	private int flipStyle;
	/**
	 * Set from the low nibble when an encoder reports mask flag 0x10, and reset to 0 on release.
	 * When encoderVelocity is at least 1, a value of 2 halves the scaled step and higher values
	 * cut it to a single step.
	 */
	private int encoderSpeedMode;
	private int lastButtonIndex;
	/**
	 * Slot that pulseEncoder reads instead of sequenceIndex when sequencerMode is 1.
	 */
	private int seqChannel;
	/**
	 * Value passed to controller.stopChannel after the preferences load. It defaults to 1 only for
	 * sequencerMode 2, and page 202 always sends 0 instead.
	 */
	private int reduceUpdates;
	private int instrumentMode;
	/**
	 * Channel the fader drives in custom fader mode. migrateSettings steps it and wraps it within
	 * 0..channelIndex-1.
	 */
	private int customFaderChannel;
	/**
	 * From the enc_velocity preference. Values 1, 2 and 3 multiply each encoder step by 2, 4 and 8
	 * before it is sent.
	 */
	private int encoderVelocity;
	/**
	 * Ids of the text views under top. upgradeXml styles them, and findViewAt tests them after the
	 * focusable views and the general child list.
	 */
	private int[] textDisplayIds;
	/**
	 * X position of the last press on the fader view. It is set to -1 once a swipe has switched
	 * channels, so the release of that gesture is ignored.
	 */
	private float touchStartX;
	private boolean flipReceived;
	private boolean touchActive;
	/**
	 * While true, onTimecode drops updates. Message 3 clears it once no profile has taken the
	 * display text.
	 */
	private boolean timecodeBlocked;
	private boolean pluginPage;
	/**
	 * One entry for each of the low four flag bits (1, 2, 4, 8) of the selected channel's state,
	 * updated by message 0.
	 */
	private boolean[] faderTouchFlags = new boolean[4];
	private boolean dynamicEncoderResolution = true;
	/**
	 * -1 means no channel change is waiting. setSessionFlag compares it with the channel it is
	 * asked for and then sets it back to -1. migrateSettings sets it to 0 or 7 to land on the far
	 * edge of the next bank.
	 */
	private int pendingChannelChange = 0;
	/**
	 * Scratch buffer that findViewAt reuses for every getLocationOnScreen call.
	 */
	private int[] location = new int[2];
	/**
	 * Last raw ring value received for each of channels 0-7. It is replayed onto the encoders with
	 * applyRemoteState whenever the surface is flipped or the page changes.
	 */
	private int[] encoderValues = new int[8];
	/**
	 * Selection mode for each channel, put back onto whichever encoder shows that channel after a
	 * bank change.
	 */
	private int[] savedEncoderModes = new int[8];
	/**
	 * Last incoming level for channels 0-8, where 8 is the channel the master paths use.
	 * setCustomFaderMode reads it to move the fader at once.
	 */
	private int[] faderLevels = new int[9];
	/**
	 * Eight labels, one per channel of the encoder bank. applyPortConfig reads them by offset, so
	 * the array must keep all eight entries.
	 */
	private String[] encoderLabels = { "", "", "", "", "", "", "", "" };
	/**
	 * Row 0 names a pending channel when function key 255 arrives. Row 1 gives the bb0 labels when
	 * there is no profile and sequencerMode is not 5.
	 */
	private String[][] pageLabels = new String[2][8];
	/**
	 * Only rows 4, 5 and 6 are used; they hold the last page messages 429, 430 and 425 posted by
	 * onControlMessage.
	 */
	private int[][] pageStates = new int[8][2];
	/**
	 * Ring of 24 {channel, level} pairs sent with message 2. Rotating through the rows gives
	 * successive queued messages different arrays.
	 */
	private int[][] faderStates = new int[24][2];
	/**
	 * Ring of 24 {controller id, value, state} triples sent with message 8.
	 */
	private int[][] encoderStates = new int[24][3];
	/**
	 * Row key-500 holds the last {key, value} pair for transport keys 500 to 505.
	 */
	private int[][] transportStates = new int[6][2];
	/**
	 * Display texts captured by storeDisplayState before a rebuild and written back by
	 * refreshFromPrefs while configuring.
	 */
	protected CharSequence pNameText, trackNameText, valueText, savedStatus, savedTimecode;
	/**
	 * flipPending and unflipPending mark a flip or unflip that has been requested but not yet
	 * confirmed. The host's 317 report clears both. In the meantime, incoming faders and encoders
	 * are routed as if the new state already held.
	 */
	private boolean wideScreen, shiftActive, flipPending, unflipPending;
	/**
	 * editIndex is the gridValues row of the function key being assigned. viewIndex counts nav
	 * cross turns toward the demo dialog.
	 */
	private int editIndex, viewIndex;
	/**
	 * Id of the encoder or fader channel currently held, or -1 when none is held.
	 */
	private int activeId = -1;
	/**
	 * Created on first use and sized for eight labels. It is filled by onChannelLabel and handed
	 * whole to the profile.
	 */
	private String[] channelLabels;
	/**
	 * Press point on the timecode display. Swipe direction is measured from it.
	 */
	private Point timecodeDragPoint;
	private String channelLabel;
	private String upperLine;
	private String lowerLine;
	private CharSequence timecodeText;
	
	// views checked first when looking up the touched component
	private int[][] focusableViewIds = new int[][] { { R.id.Slider, R.id.navCross, R.id.enc1, R.id.enc2, R.id.enc3,
														R.id.enc4, R.id.enc5, R.id.enc6, R.id.enc7, R.id.enc8 }, 
													 { R.id.enc1, R.id.enc2, R.id.enc3, R.id.enc4 } };
	
	/**
	 * Bundle keys for message 3: entries 0 and 1 carry display types 0 and 1, and entry 2 carries
	 * type 8. Entry 3 carries the label index in message 9.
	 */
	String[] displayKeys = new String[] { "display_1", "display_2", "display_3", "display_4" };
	
	/**
	 * Gives every display text a non-null start value. The two display lines start filled with
	 * spaces and the timecode starts zeroed, so storeDisplayState, canReconnect and message 3 have
	 * something to work with before the host sends text.
	 */
	public ChannelStrip()
	{
		super();
		pNameText = "";
		trackNameText = "";
		valueText = "";
		channelLabel = "";
		upperLine = new String("                                                        ");
		lowerLine = new String("                                                        ");
		timecodeText = "00 . 00 . 00 . 00";
	}
	
	/**
	 * Sends value for the current page through queryParam and drops any failure. Callers send 1
	 * and then 0 to make a press and release.
	 */
	private void sendPageUpdate(int value)
	{
		try
		{
			controller.queryParam(currentMode, value);
		}
		catch(Exception ignored) {}
	}

	/**
	 * Paints the six page buttons listed in mapValues with colors[8]. Ids that are missing from
	 * the current layout are skipped.
	 */
	private void applyDefaultMidiConfig()
	{
		for(int i=0; i<mapValues.length; i++)
		{
			ImageButton btn = (ImageButton)findViewById(mapValues[i]);
			if(btn != null)
				btn.setBackgroundColor(colors[8]);
		}
	}
	
	/**
	 * Builds the whole layout. It picks the orientation, inflates phone_uni, hides or moves views
	 * by screen size, styles the text views, and attaches the encoder, fader and nav cross
	 * listeners. It runs from onCreate, onConfigurationChanged and onResume, always before
	 * refreshFromPrefs.
	 */
	private void upgradeXml()
	{
		screenWidth = appContext.getResources().getDisplayMetrics().widthPixels;
		screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
	
		// or_lock 0 follows the current display shape, 1 forces portrait and 2 forces landscape.
		// In all three cases paused ends up true for portrait, and every layout branch below
		// depends on it.
		int or = Integer.valueOf(prefs.getString("or_lock", "0"));
		if(or == 0)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			paused = appContext.getResources().getDisplayMetrics().widthPixels < appContext.getResources().getDisplayMetrics().heightPixels;
			if(paused)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if(or == 1)
		{
			paused = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(or == 2)
		{
			paused = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
				
		// Inflating a layout replaces every view, so all view references and listeners below are
		// created again on each call.
		setContentView(R.layout.phone_uni);
		
		applySkin(ObjectTunnel.getSkin());
		
		mainFader = (Fader)findViewById(R.id.Slider);
		
		if(paused)
		{
			// Short portrait screens lose the encoder pad. For example, 480x800 has height 800 and
			// ratio 1.67, so the pad is hidden; 1080x2340 keeps it.
			if(screenHeight <= 800 && (float)screenHeight / screenWidth < 1.7f)
			{
				try
				{
					findViewById(R.id.pEncPad).setVisibility(View.GONE);
				}
				catch(Exception ignored) {}
			}
			// On portrait heights of 320 or less, the nav cross moves to the front of llnc at a
			// fixed 75 px with a 5 px left margin.
			if(screenHeight <= 320)
			{
				try
				{
					findViewById(R.id.empty).setVisibility(View.GONE);
					ViewGroup vg = (ViewGroup)findViewById(R.id.llnc);
					View nc = findViewById(R.id.navCross);
					LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) nc.getLayoutParams();
					ll.width = 75;
					ll.height = 75;
					ll.setMargins(5, 0, 0, 0);
					vg.removeView(nc);
					vg.addView(nc, 0, ll);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(screenHeight <= 480)
			{
				try
				{
					findViewById(R.id.empty).setVisibility(View.GONE);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// Portrait ratios above 2.2 get margins around cs_fkp. For example, 1080x2400 (2.22)
			// gets 8*scale on top and screenHeight/100*scale below. The integer division happens
			// first, so 2400 gives 24*scale.
			if((float)screenHeight / screenWidth > 2.2f)
			{
				LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)findViewById(R.id.cs_fkp).getLayoutParams();
				ll.setMargins(0, (int)(8*scale), 0, (int)(screenHeight / 100*scale));
				findViewById(R.id.cs_fkp).setLayoutParams(ll);
			}
		}
		else
		{
			// Landscape screens 800 px wide or less hide fkeys and show the lower padding instead
			// of the upper one.
			if(screenWidth <= 800)
			{
				try
				{
					findViewById(R.id.fkeys).setVisibility(View.GONE);
					findViewById(R.id.lb_pad).setVisibility(View.VISIBLE);
					findViewById(R.id.ub_pad).setVisibility(View.GONE);
				}
				catch(Exception ignored) {}
			}
		}

		valueDisplay = (TextView)findViewById(R.id.valueDisplay);
		statusText = (TextView)findViewById(R.id.assignmentDisplay);
		trackNameDisplay = (TextView)findViewById(R.id.trackNameDisplay);
		pNameDisplay = (TextView)findViewById(R.id.pNameDisplay);
		try
		{
			pNameDisplay.setMinWidth(85);
		}
		catch(Exception ignored) {}
		timecodeDisplay = (TextView)findViewById(R.id.timecode);
		timecodeDisplay.setText("000.00.00.000");

		// Collects the TextView and TextDisplay ids under top. The loop below skips the spreader
		// and pad ids, which are layout fillers.
		textDisplayIds = DeviceUtils.getChildIdsByClass((ViewGroup)findViewById(R.id.top), 
				"android.widget.TextView/de.rennotro.android.widget.TextDisplay");
		
		// Base size for the top text. It starts at 15, becomes 24 on large screens with scale up
		// to 1, then 22 when the low byte of introFlags is 21. Two 600 px cases at scale 2 finally
		// override it to 14 or 13.
		int topTextSize = 15;
		if(screenHeight > 1024 && scale <= 1.0f)
			topTextSize = 24;
		
		if((introFlags&0xFF) == 21)
		{
			topTextSize = 22;
		}

		if(!paused && screenHeight == 600 && scale >= 2.0f)
		{
			topTextSize = 14;
		}
		else if(paused && screenWidth == 600 && scale == 2.0f)
		{
			topTextSize = 13;
		}
		
		((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		
		// Sizes below are divided by the system font scale, which cancels it out. For example,
		// fontScale 1.15 turns 15 into about 13.04. A scale of zero or less is treated as 1.
		float fontScale = appContext.getResources().getConfiguration().fontScale;
		if(fontScale <= 0)
			fontScale = 1;
		
		for(int i=0; i<textDisplayIds.length; i++)
		{
			if(textDisplayIds[i] != R.id.cs_text_spreader
				&& textDisplayIds[i] != R.id.cs_text_spreader_m
				&& textDisplayIds[i] != R.id.cs_text_spreader_r
				&& textDisplayIds[i] != R.id.pEncPad
				&& textDisplayIds[i] != R.id.pEncPad_r)
			{
				TextView tv = (TextView)findViewById(textDisplayIds[i]);
				try
				{
					tv.setTypeface(displayFont);
					tv.setTextColor(colors[6]);
					if(paused)
					{
						// In portrait the timecode gets base+1 divided by fontScale (with padding)
						// when fonts are scaled. Otherwise it gets base+2 on screens wider than
						// 480 and base+1 above 320. All other texts get base divided by fontScale.
						if(fontScale != 1 && textDisplayIds[i] == R.id.timecode)
						{
							tv.setTextSize((topTextSize+1)*(1f/fontScale));								
							tv.setPadding((int)(scale*6.0f), (int)(scale*2.0f), 0, (int)(scale*2.0f));
						}					
						else if(textDisplayIds[i] == R.id.timecode && screenWidth > 480)
							tv.setTextSize(topTextSize+2);
						else if(textDisplayIds[i] == R.id.timecode && screenWidth > 320)
						{
							tv.setPadding(5, 1, 0, 2);
							tv.setTextSize(topTextSize+1);
						}
						else
						{
							if(textDisplayIds[i] == R.id.timecode)
								tv.setPadding(5, 1, 0, 1);
							tv.setTextSize(topTextSize * (1f/fontScale));
						}
					}
					else if(textDisplayIds[i] == R.id.timecode)
					{
						// In landscape the timecode uses 36 when introFlags is exactly 21 and 28
						// at scale 2 or more, otherwise 23. Small low-density screens drop to 18,
						// and scale 2 below 1100 px uses 21. The result is divided by fontScale
						// and drawn monospace bold.
						int size;
						if(!paused && (introFlags == 21 || scale >= 2))
							size = introFlags == 21 ? 36 : 28;
						else
							size = 23;
						
						float fSize = size;
						if(scale < 1 && Math.max(screenWidth, screenHeight) < 340)
							fSize = 18;
						if(scale == 2 && Math.max(screenWidth, screenHeight) < 1100)
							fSize = 21;
						
						if(fontScale != 1)
							fSize *= 1f/fontScale;
						tv.setTextSize(fSize);
						tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
					}
					else
						tv.setTextSize(topTextSize * (1f/fontScale));
				}
				catch(NullPointerException e)
				{
					
				}
			}
		}

		// ledPanel, levelMeter and faderView come from the fresh layout; levelMeter's color index
		// 1 takes colors[14].
		ledPanel = (LEDPanel)findViewById(R.id.leds);
		
		levelMeter = (LevelMeter)findViewById(R.id.levelmeter);
		levelMeter.setColor(1, colors[14]);

        faderView = (FaderView)findViewById(R.id.faderview);
        try
        {
        	faderView.setMaximum(controller.getMaxLevel());
        }
        catch(Exception e) {}
		
		soloButton = (ImageButton)findViewById(R.id.solo);
		muteButton = (ImageButton)findViewById(R.id.mute);
		
		// Every child id under top. Buttons found here get this activity as their pair listener,
		// and findViewAt later uses the same list as its general hit-test list.
		faderValues = DeviceUtils.getChildIdsByClass((ViewGroup)findViewById(R.id.top), null);
		for(int i=0; i<faderValues.length; i++)
		{
			View v = findViewById(faderValues[i]);
			if(v instanceof ImageButton)				
				((ImageButton)v).setListener(this);
			else
			{
				try
				{
					// labels starting with a private use glyph are icon font buttons
					if((((Button)v).getText().toString().trim().getBytes()[0]&0xff) == 239)
						((Button)v).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf"));
				}
				catch(Exception ignored) {}
			}
		}
		
		// Brings arm, mix, play, rec and the nav cross flag in line with the current shift state
		// on the new views.
		updateShiftButtons();

		applyDefaultMidiConfig();

		// Encoders are numbered in layout order. Encoder i gets id i and is stored in encoders[i],
		// and its listener handles turns, touches and clicks.
		int[] encIds = DeviceUtils.getChildIdsByClass((ViewGroup)findViewById(R.id.top), "de.rennotro.android.widget.music.Encoder");
		if(encIds != null)
		{
			// mcu_led_ring sets encoder flag 0; enc_iam 1 puts every encoder into interaction mode
			// 2 at creation.
			boolean ledRing = prefs.getBoolean("mcu_led_ring", true);
			int interactionMode = getIntPref("enc_iam", 0);
			
			for(int i=0; i<encIds.length; i++)
			{
				final Encoder enc = (Encoder)findViewById(encIds[i]);
				enc.setIdValue(i, -1);
				try
				{
					enc.setMaximum(controller.getMaxLevel());
				}
				catch(NullPointerException ignored) {}
				
				enc.setSensitivity(1, dynamicEncoderResolution);
				enc.setFlag(0, ledRing);
				if(interactionMode == 1)
					enc.setInteractionMode(2);
				
				// Handles a turn. Unless the profile takes the step, it is scaled by
				// encoderVelocity and encoderSpeedMode and then sent. For example, velocity 2 and
				// a step of 3 give 12; speed mode 2 turns that into 6, and speed mode 3 into 1.
				enc.addChangeListener(new SkinComponent() 
				{
					@Override
					public void setColor(int controllerValue)
					{
						try
						{
							if((dawProfile == null) || (dawProfile != null && !dawProfile.handleEncoderValue(enc.getID(), controllerValue)))
							{
								if(encoderVelocity == 1)
									controllerValue *= 2;
								else if(encoderVelocity == 2)
									controllerValue *= 4;
								else if(encoderVelocity == 3)
									controllerValue *= 8;
								
								if(encoderVelocity >= 1 && encoderSpeedMode > 1)
								{
									if(encoderSpeedMode == 2)
										controllerValue /= 2;
									else
									{
										// Speed modes above 2 keep only the sign of the step, so
										// every turn moves by exactly one unit.
										if(controllerValue < 0)
											controllerValue = -1;
										else
											controllerValue = 1;
									}
								}
																
								controller.sendRequest(enc.getID(), controllerValue);
							}
						}
						catch(NullPointerException e)
						{
							
						}
					}

					// Handles a touch. Mask flag 0x10 only stores the speed mode. Otherwise the
					// touch state is recorded, and unless the profile takes it, mask 1 selects the
					// encoder's channel. Mask 2 resets every selection mode and pulses state 16 on
					// the channel for 10 ms.
					@Override
					public void setPressed(boolean state, int mask)
					{
						try
						{
							// flag 0x10 carries the local speed mode in the low nibble
							if((mask&0x10) != 0)
							{
								encoderSpeedMode = mask &0xF;
								return;
							}

							// A release also lifts the display override and resets the speed mode,
							// so the next touch starts at normal speed.
							touchActive = state;
							activeId = state ? enc.getID() : -1;
							if(!state)
							{
								displayOverridden = false;
								encoderSpeedMode = 0;
							}
							if(dawProfile != null && dawProfile.handleSwitch(enc.getID(), state, mask))
								return;

							if(state)
							{
								if(mask == 1)
								{
									setSessionFlag(enc.getID(), false);
								}
								else if(mask == 2)
								{
									onCursorMoved(-1, 0);
									
									controller.setChannelState(enc.getID(), 16, 1);
									try
									{
										Thread.currentThread();
										Thread.sleep(10);
									}
									catch(InterruptedException ignored) 
									{
									}
									controller.setChannelState(enc.getID(), 16, 0);
								}
							}
						}
						catch(Exception ignored) {}					
					}

					// Handles a click. Click states 16 and 8 swap roles with encoderClickAction.
					// One pulses state 16 for the encoder's channel; the other flips onto that
					// channel, which needs profile feature 1.
					@Override
					public void setValue(int cursorState, int direction)
					{
						try
						{
							if(cursorState == 16)
							{
								if(encoderClickAction == 0)
								{
									// Marks the encoder as pressed in the base class's bit mask
									// before pulsing. Messages 2048/2049 read that mask for the
									// highlight and 2050 clears it.
									ChannelStrip.this.setPressed(1<<enc.getID(), true, 16);
									controller.setChannelState(enc.getID(), 16, 1);
									try
									{
										Thread.currentThread();
										Thread.sleep(10);
									}
									catch(InterruptedException ignored) {}
									controller.setChannelState(enc.getID(), 16, 0);
								}
								else if(encoderClickAction == 1)
								{
									if(dawProfile != null && dawProfile.hasFeature(1))
									{
										// Clicking the channel that is already flipped passes -1,
										// which unflips the surface.
										onSessionChanged(defaultChannelB == enc.getID() ? -1 : enc.getID());
									}
								}
							}
							else if(cursorState == 8)
							{
								if(encoderClickAction == 0)
								{
									if(dawProfile != null && dawProfile.hasFeature(1))
									{
										onSessionChanged(defaultChannelB == enc.getID() ? -1 : enc.getID());
									}
								}
								else if(encoderClickAction == 1)
								{
									ChannelStrip.this.setPressed(1<<enc.getID(), true, 16);
									controller.setChannelState(enc.getID(), 16, 1);
									try
									{
										Thread.currentThread();
										Thread.sleep(10);
									}
									catch(InterruptedException ignored) {}
									controller.setChannelState(enc.getID(), 16, 0);
								}															
							}
							
							// Clears the active control after any click, whichever branch ran.
							activeId = -1;
						}
						catch(Exception ignored) {}
					}
				});	
				
				encoders[i] = enc;
			}
		}

		try
		{
			mainFader.setMaximum(controller.getMaxLevel());
		}
		catch(Exception ignored) {}
		
		try
		{
			mainFader.setOutsideMoveable(true);
			mainFader.setAllowJumps(prefs.getBoolean("allow_fader_jumps", false));
			
			mainFader.updateLevel(sequencerMode, 0.8f);
			mainFader.calibrate(getCalibratedFaderZero());
			levelMeter.setPeakSegment(getCalibratedFaderZero(), prefs.getBoolean("calibrateMeters", false));
			// Fader moves are checked in order: calibration scaling first, then the inverted
			// master path on channel 8, then custom fader mode, then faderMode. The inverted and
			// custom paths apply only when the surface is not flipped.
			mainFader.addChangeListener(new SkinComponent() 
			{
				@Override
				public void setColor(int controllerValue)
				{
					try
					{
						if(calibrating)
							setUiScale((float)controllerValue/mainFader.getMaximum());
						
						if(inverted && !inMapping)
						{
							controller.setLevel(8, controllerValue);
							ObjectTunnel.setLevel(8, controllerValue, false);
							return;
						}
						if(customFaderMode && !inMapping)
						{
							controller.setLevel(customFaderChannel, controllerValue);
							return;
						}
						switch(faderMode) 
						{
							case 0:
								// Relative mode for sequencerMode 1 on page 200 while flipped onto
								// a channel. Moves under 10 units are ignored without updating
								// lastFaderValue, so small moves add up. For example, from 500 a
								// move to 505 does nothing, and a move to 512 sends +1 and stores
								// 512.
								if(sequencerMode == 1 && currentMode == 200 && defaultChannelB != -1)
								{
									if(Math.abs(controllerValue-lastFaderValue) < 10) return;
									controller.sendRequest(defaultChannelB, controllerValue > lastFaderValue ? 1 : -1);
									lastFaderValue = controllerValue;
									return;
								}
																	
								// While flipped, the fader drives the flipped channel's level;
								// otherwise it drives the selected channel, and for sequencerMode
								// 0 also shows the value in dB.
								if(inMapping)
								{
									controller.setLevel(defaultChannelB, controllerValue);
								}
								else 
								{
									controller.setLevel(mode, controllerValue);

									if(sequencerMode == 0)
										showFaderValue(controllerValue);
								}

								// Unless the profile declares feature 256, the move is copied to
								// the matching encoder ring or to the shared level store, so the
								// other screens stay in step.
								if(!dawProfile.hasFeature(256))
								{
									if(defaultChannelB != -1)
									{
										setEncoderActive(defaultChannelB, controllerValue, true);
										ObjectTunnel.setLevel(defaultChannelB, controllerValue, true);
									}
									else
										ObjectTunnel.setLevel(mode, controllerValue, false);
								}
								// The post-increment reaches 4 before the test passes, so the
								// fader view is refreshed on every fifth move.
								if(faderUpdateCount++ > 3)
								{
									faderView.setCurrentChannel(mode);
									faderUpdateCount = 0;
								}															
								break;
							case 1:
								controller.setLevel(8, controllerValue);
								ObjectTunnel.setLevel(8, controllerValue, false);
								break;
							case 2:
								// Mode 2 also ignores moves of less than 10 units, then sends a
								// single signed step on channel 8.
								if(Math.abs(controllerValue-lastFaderValue) < 10) return;
								controller.sendRequest(8, controllerValue > lastFaderValue ? 1 : -1);
								break;
						}
						lastFaderValue = controllerValue;
					}
					catch(NullPointerException e)
					{
						
					}
				}

				// Records the touch and refreshes the fader view on release. Unless the profile
				// handles it, it reports touch state 32 for the selected channel, but only while
				// not flipped. Touches are ignored entirely in the inverted master path.
				@Override
				public void setPressed(boolean state, int value)
				{
					try 
					{				
						if(inverted && !inMapping)
							return;
						
						touchActive = state;
						activeId = state ? mode : -1;
						if(!state)
							faderView.setCurrentChannel(mode);
						
						if(dawProfile != null && dawProfile.handleToggle(mode, state, value))
							return;

						// A negative defaultChannelB means the surface is not flipped onto any
						// channel.
						if(defaultChannelB < 0)
							controller.setChannelState(mode, 32, state ? 1 : 0);
					}
					catch(NullPointerException e) {}
				}

				@Override
				public void setValue(int cursorState, int direction)
				{
					if(customFaderMode)
						return;
				}
			});

		}
		catch(Exception e)
		{
			e.printStackTrace();
			DeviceUtils.logIfVerbose(1, mainFader+" "+controller);
		}
		
		// Nav cross turns are added to userLevel and sent as gain. Direction presses become
		// controls 300 plus cursorState, and a negative cursorState pulses control 512.
		navCross = (NavCross)findViewById(R.id.navCross);
		if(navCross != null)
		{
			navCross.setStepSize(1, dynamicEncoderResolution);
			navCross.addChangeListener(new SkinComponent() 
			{
				@Override
				public void setColor(int direction) 
				{
					try
					{
						// While isFree is set, every 1001st turn resets the counter and shows the
						// demo dialog.
						userLevel += direction;
						if(ObjectTunnel.isFree)
						{
							viewIndex++;
							if(viewIndex > 1000){viewIndex = 0;showDemoDialog();}
						}
						controller.setGain(direction);
					}
					catch(Exception ignored) {}
				}

				@Override
				public void setPressed(boolean reset, int cursorState) 
				{
					// Only cursorState 0 and 1 reset userLevel and reach the profile's nav touch
					// handler.
					if(cursorState > 1)
						return;
					
					userLevel = 0;
					try
					{
						dawProfile.handleNavTouch(reset, cursorState);						
					}catch(Exception e) {}
				}

				@Override
				public void setValue(int cursorState, int direction)
				{
					try
					{
						if(cursorState < 0)
						{
							handleControl(512, 1, 0);
							handleControl(512, 0, 0);
						}
						else
							handleControl(cursorState + 300, direction, 0);
					}
					catch(Exception ignored) {}
				}
			});
		}

		try
		{    		
			// Because && binds tighter than ||, this reads as: portrait and below 900 and (above
			// 820, or SDK 14+ with soft keys and above 780), or else any height from 331 to 419 in
			// either orientation.
			if(paused && (screenHeight > 820 || ((Build.VERSION.SDK_INT >= 14 && DeviceUtils.hasSoftKeys() && screenHeight > 780)))
					&& screenHeight < 900 || (screenHeight > 330 && screenHeight < 420))
			{
				// toggling the second encoder page twice forces a layout refresh
				handleControl(R.id.bb2, 1, 0);
				Thread.currentThread(); Thread.sleep(25);
				handleControl(R.id.bb2, 1, 0);
			}
		}
		catch(Exception e)
		{
		}
    	
		try
		{
			showChannelName("Track 1");
			try
			{
				// dawNames is indexed by sequencerMode. A mode outside the array falls back to the
				// profile's name.
				statusText.setText(dawNames[sequencerMode]);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				if(dawProfile != null)
					statusText.setText(dawProfile.getProfileName());
			}
			// Builds the record and channel icons in colors[3] and then replays the lit button
			// states.
			notifyPort(3, colors[3]);

			try
			{
				registerForContextMenu(findViewById(R.id.csf_context_left));
			}
			catch(Exception ignored) {}
			try
			{
				registerForContextMenu(findViewById(R.id.bb4));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// With or_lock 0, releases the portrait or landscape lock set at the start of this
			// method.
			if(or == 0)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			
			// Narrow portrait layouts that are neither wide nor large hide the lower function key
			// row.
			if(paused && !wideScreen && !largeScreen)
				findViewById(R.id.cs_fkp_lower).setVisibility(View.GONE);
		}
		catch(Exception ignored) {} 		

		// On SDK 28+, once top is attached, records whether the window has a display cutout. The
		// listener then removes itself, so the check runs once per layout.
		if(Build.VERSION.SDK_INT >= 28) 
		{
			try
			{
				findViewById(R.id.top).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
				{
					@Override
					public void onViewAttachedToWindow(View v)
					{
						try
						{
							if(Build.VERSION.SDK_INT >= 23)
								ObjectTunnel.hasCutout = v.getRootWindowInsets().getDisplayCutout() != null;

							v.removeOnAttachStateChangeListener(this);
						}
						catch(Exception e) {e.printStackTrace();}
					}

					@Override
					public void onViewDetachedFromWindow(View v){}
				});
			}
			catch(Exception e) {e.printStackTrace();}
    	}
	}

	/**
	 * Reapplies preferences and controller state to a freshly built layout. It restores the
	 * selected channel and transport, redraws the buttons, configures encoders and the profile,
	 * and updates routing. While configuring, it also writes back the saved texts. It ends with
	 * onStopHook for the function key labels and runPendingAction.
	 */
	private void refreshFromPrefs()
	{
		try
		{
			// Registers this activity as the controller's listener, so the callbacks below start
			// arriving.
			if(controller != null)
				controller.addListener(this);
			
			applyPreferences();			

			// Restores the channel last selected through selectChannel; -1 means none has been
			// stored.
			if(ObjectTunnel.lastChannel != -1) mode = ObjectTunnel.lastChannel;					
			transportRunning = ObjectTunnel.transport[3] == 1;
			updateTransportButtons();		
			
			// Custom fader mode and armed are cleared on every refresh, so custom fader mode
			// always starts off after a rebuild or resume.
			armed = customFaderMode = false;
			ObjectTunnel.customFaderActive = false;

			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
			// Sequencer type from the sequencer preference, default 14. It picks the click default
			// below and is compared with the profile's type in isSessionVisible.
			int sequencer = Integer.valueOf(p.getString("sequencer", "14"));
			
			ImageButton arm = (ImageButton)findViewById(R.id.arm);
			// With shift on, arm shows the loop state from transport[5]. Otherwise arm, solo and
			// mute show channel state bits 1, 2 and 4 of the selected channel, and rec shows
			// transport[4].
			if(shiftState == 1)
			{
				arm.setImageResource(ObjectTunnel.transport[5] == 1 ? R.drawable.loop_1 : R.drawable.loop_0);
				arm.setBackgroundColor(ObjectTunnel.transport[5] == 1 ? colors[9] : colors[8]);
			}
			else
			{
				arm.setImageResource((ObjectTunnel.channelStates[mode]&1) != 0 ? R.drawable.arm_1 : R.drawable.arm_0);
				arm.setBackgroundColor((ObjectTunnel.channelStates[mode]&1) != 0 ? colors[9] : colors[8]);
				ImageButton solo = (ImageButton)findViewById(R.id.solo);
				solo.setImageResource((ObjectTunnel.channelStates[mode]&2) != 0 ? R.drawable.solo_1 : R.drawable.solo_0);
				solo.setBackgroundColor((ObjectTunnel.channelStates[mode]&2) != 0 ? colors[9] : colors[8]);
				ImageButton mute = (ImageButton)findViewById(R.id.mute);
				mute.setImageResource((ObjectTunnel.channelStates[mode]&4) != 0 ? R.drawable.mute_1 : R.drawable.mute_0);
				mute.setBackgroundColor((ObjectTunnel.channelStates[mode]&4) != 0 ? colors[9] : colors[8]);

				boolean record = ObjectTunnel.transport[4] == 1;
				ImageButton rec = (ImageButton)findViewById(R.id.rec);
				if(record)
					rec.setImageResource(R.drawable.record_1);
				else
					rec.setImageBitmap(ObjectTunnel.recordIcon);
				rec.setBackgroundColor(record ? colors[9] : colors[8]);
			}

			// dynEncRes and mcu_led_ring are applied to every encoder again, since the rebuilt
			// encoders start from layout defaults.
			dynamicEncoderResolution = p.getBoolean("dynEncRes", true);
			setEncoderResolution(1, dynamicEncoderResolution);
			setEncoderLevels(-1, 0, p.getBoolean("mcu_led_ring", true));
			// enc_click_action defaults to 0 for sequencer 10 and to 1 otherwise, which swaps what
			// encoder click states 16 and 8 do.
			encoderClickAction = Integer.valueOf(p.getString("enc_click_action", sequencer == 10 ? "0" : "1"));						
			encoderVelocity = Integer.valueOf(p.getString("enc_velocity", "0"));						
			
			// isSessionVisible returns false when the existing profile already matches; message
			// 512 then selects the channel flagged with state 8 after 100 ms. A true result means
			// a new profile was created, and the displays show NC until the host answers.
			boolean noc = isSessionVisible(sequencer);
			
			reduceUpdates = Integer.valueOf(p.getString("reduce_updates", sequencerMode != 2 ? "0" : "1"));
			if(controller != null)
				controller.stopChannel(currentMode == 202 ? 0 : reduceUpdates);
			
			if(!noc)
			{
				Message msg = Message.obtain();
				msg.what = 512;
				uiHandler.sendMessageDelayed(msg, 100);
			}
			else
			{
				valueDisplay.setText("NC");
				statusText.setText(dawProfile.getProfileName());
				trackNameDisplay.setText("");

				// The timecode length comes from the low four bits of maxTCLength. Values outside
				// 9..13 become 13, and type-3 profiles are capped at 10.
				defaultTrack = p.getInt("maxTCLength", dawProfile.getTimeDigits()) & 0xF;
				if(defaultTrack > 13 || defaultTrack < 9) defaultTrack = 13;
				if(dawProfile != null && dawProfile.getDawType() == 3 && defaultTrack > 10) defaultTrack = 10;
			}

			try
			{
				faderView.setMaximum(controller.getMaxLevel());
			}
			catch(Exception ignored) {}

			try
			{
				mainFader.setMaximum(controller.getMaxLevel());
			}
			catch(Exception ignored) {}
			
			// enc_iam 0 and 1 map to interaction modes 0 and 2. A value of 2 leaves each encoder's
			// mode as bb1 last set it.
			int encoderModeLocal = getIntPref("enc_iam", 0);
			for(int i = 0; i < encoders.length; i++)
			{
				try
				{
					encoders[i].setMaximum(controller.getMaxLevel());
				}
				catch(Exception ignored) {}
				if(encoderModeLocal < 2)
					encoders[i].setInteractionMode(encoderModeLocal == 1 ? 2 : 0);
			}

			mainFader.setAllowJumps(p.getBoolean("allow_fader_jumps", false));

			// Adds this surface's name to dawHistory unless it is already the last entry, so
			// repeated refreshes do not stack duplicates.
			if(ObjectTunnel.dawHistory.size() > 0
					&& !ObjectTunnel.dawHistory.get(ObjectTunnel.dawHistory.size()-1).toString().equalsIgnoreCase("TouchDAW"))
			{
				ObjectTunnel.dawHistory.add("TouchDAW");
			}		

			levelMeter.setLevel(0);
			// Routing is applied again only when one of midiRouting entries 3, 4 or 14 differs
			// from the values last applied.
			if(ObjectTunnel.midiRouting[3] != lastValueA 
				|| ObjectTunnel.midiRouting[4] != lastValueB 
				|| ObjectTunnel.midiRouting[14] != lastLevel)
			{
				routeMidi(ObjectTunnel.midiRouting[3], ObjectTunnel.midiRouting[4], ObjectTunnel.midiRouting[14]);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// isFree is true only when the launching intent's text contains the given marker
			// string.
			ObjectTunnel.isFree = getIntent().toString().indexOf("de.rennotro.tdf") != -1;
		}
		catch(Exception e) {}

		onStopHook();

		// While configuring, puts back the texts storeDisplayState captured before the rebuild. In
		// landscape, pNameDisplay keeps its new text when the saved one contains "DAW:".
		if(configuring)
		{
			try
			{
				valueDisplay.setText(valueText);
				statusText.setText(savedStatus);
				trackNameDisplay.setText(trackNameText);
				if(paused || (pNameText != null && pNameText.toString().indexOf("DAW:") < 0))
					pNameDisplay.setText(pNameText);
				timecodeDisplay.setText(savedTimecode);
				
				if(dawProfile != null)
					dawProfile.sendPageInit(0);
								
				try
				{
					// When bit 0x10000 is set in a port's flags, its indicator shows 32 if the
					// matching bits of connectedMask are set (bits 0-1 for input, bits 2-3 for
					// output) and 0 otherwise. Other ports use MidiSupport's port state.
					if((midiInPort2&0x10000) != 0)
					{
						((StateIndicator) findViewById(R.id.csi)).setIndicatorState(0, 
								(3&portManager.connectedMask) != 0 ? 32 : 0);
					}
					else
						((StateIndicator) findViewById(R.id.csi))
							.setIndicatorState(0, MidiSupport.getPortState(midiInPort2));
		
					if((midiOutPort&0x10000) != 0)
					{
						((StateIndicator) findViewById(R.id.csi)).setIndicatorState(1, 
								(portManager.connectedMask&0xC) != 0 ? 32 : 0);
					}
					else
						((StateIndicator) findViewById(R.id.csi))
							.setIndicatorState(1, MidiSupport.getPortState(midiOutPort));
				}
				catch(Exception e) {e.printStackTrace();}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}			
		}
		
		runPendingAction();
	}

	/**
	 * With shift on, rec shows pause and is lit while the transport is stopped. Otherwise play
	 * shows pause while running and play while stopped. In both cases play's own state and color
	 * follow transport[3].
	 */
	private void updateTransportButtons()
	{
		try
		{
			if(shiftState > 0)
			{
				handleKey(R.id.rec, R.drawable.pause, ObjectTunnel.transport[3] > 0 ? 0 : 1);
				((ImageButton)findViewById(R.id.rec))
					.applyState(ObjectTunnel.transport[3] <= 0 ? 1 : 0, ObjectTunnel.transport[3] > 0 ? colors[8] : colors[9]);
			}
			else
			{
				handleKey(R.id.play, ObjectTunnel.transport[3] <= 0 ? R.drawable.play : R.drawable.pause, 
						ObjectTunnel.transport[3] > 0 ? 1 : 0);
			}
			((ImageButton)findViewById(R.id.play)).applyState(ObjectTunnel.transport[3], 
					ObjectTunnel.transport[3] <= 0 ? colors[8] : colors[9]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens the Mixer screen. It first tells the profile about the change, unflips, and stops
	 * channel updates, then passes the channel, page, display lines and levels as extras. It
	 * always returns true.
	 */
	@Override
	protected boolean canReconnect()
	{
    	try
    	{
    		dawProfile.notifyActivityChange(2);
    	}
    	catch(Exception ignored) {}
		
		Bundle args = new Bundle();
        args.putInt("SEQUENCER", sequencerMode);
        args.putInt("SEL_CH", mode);
        args.putString("UPPER", upperLine);
        args.putString("LOWER", lowerLine);
        args.putInt("PAGE", currentMode);
        args.putIntArray("FADERS", ObjectTunnel.getLevels(false));        
        args.putInt("ACTIVITY_ID", R.id.mixerItem);

        try
        {
        	if(inMapping)
        		onSessionChanged(-1);

        	controller.stopChannel(0);
        } catch(Exception ignored) {}
        
		Intent intent = new Intent(getApplication(), Mixer.class);
		intent.putExtras(args);
		startActivityForResult(intent, 153);
		
		return true;
	}

	/**
	 * Stops channel updates and opens the transport screen with request code 153, passing
	 * screenIndex; it always returns true.
	 */
	@Override
	protected boolean supportsMidi()
    {
    	try
    	{
			controller.stopChannel(0);
		}
		catch(Exception ignored) {}

		Bundle args = new Bundle();
        args.putInt("SCREENCHANGE", screenIndex);
        args.putInt("ACTIVITY_ID", R.id.transportItem);
        
		Intent intent = new Intent(this, TransportActivity.class);
		intent.putExtras(args);
		startActivityForResult(intent, 153);
		
		return true;
	}
    
	/**
	 * After the base action, applies the controller's maximum level to the fader view, the fader
	 * and each encoder. Each call has its own guard, so a missing controller leaves those widgets
	 * as they are.
	 */
	@Override
	protected void runPendingAction()
	{
		super.runPendingAction();
        try
        {
        	faderView.setMaximum(controller.getMaxLevel());
        }
        catch(Exception e) {}

        try
        {
        	mainFader.setMaximum(controller.getMaxLevel());
        }
        catch(Exception e) {}
        
        if(encoders == null)
        	return;
    	for(int i=0; i<encoders.length; i++)
		{
    		try
    		{
    			encoders[i].setMaximum(controller.getMaxLevel());
    		}
    		catch(Exception e) {}
		}
	}
	
	/**
	 * Clears the lock and master state and removes the fader view overlay.
	 */
	@Override
	protected void closeSession()
	{
    	try
    	{
        	setRecovering(false, false);
        	faderView.setOverlay(false, false);
    	}
		catch(Exception e) {}
	}
	
	/**
	 * Shows NC and zeroes the fader, the eight encoders and the shared levels. It blanks the page
	 * name and status texts.
	 */
	@Override
	protected void onDawDisconnected()
	{
		try
		{
			valueDisplay.setText("NC");
			mainFader.setValue(0);
			ObjectTunnel.resetLevels(false);
			for(int i=0; i<8; i++)
				encoders[i].setValue(0);
			pNameDisplay.setText("");
			statusText.setText("");
		}
		catch(Exception e) {}
	}
    
	/**
	 * Labels the eight function keys. When loadUserKeys reports user assignments, each label comes
	 * from gridValues row 1; otherwise the keys read F1 to F8. Every key's lit state is cleared.
	 */
	@Override
    protected void onStopHook()
	{
		try
		{
            boolean busy = loadUserKeys();
			
			int[] fkIds = new int[] {R.id.csf_f1, R.id.csf_f2, R.id.csf_f3, R.id.csf_f4,
									 R.id.csf_f5, R.id.csf_f6, R.id.csf_f7, R.id.csf_f8};

			for(int i=0; i<fkIds.length; i++)
			{
				de.rennotro.android.widget.Button b = (de.rennotro.android.widget.Button)findViewById(fkIds[i]);
				if(b != null)				
				{
					String label;
					if(busy)
					{
						// Values -1 to -8 index ICON_LABELS by their size, so -3 shows
						// ICON_LABELS[3]. Any other value is a function id named by
						// getFunctionName.
						if(gridValues[1][i] < 0 && gridValues[1][i] >= -8)
							label = ControlSurface.ICON_LABELS[gridValues[1][i]*-1];
						else
							label = getFunctionName(gridValues[1][i]);
					}
					else
						label = "F" + (i+1);
					
					if(label != null && label.length() > 0)
					{
						// Only the text before a slash is shown, so a label "A/B" becomes "A".
						int c = label.indexOf("/");
						if(c != -1)
							label = label.substring(0, c);

						b.setTitle(label);
					}
					b.applyState(0, -1);
				}
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Routes raw touches to the surface widgets by position. A pointer that presses a fader,
	 * encoder, nav cross or ImageButton is bound to it in multitouchSlots and keeps feeding it
	 * until released. Buttons and text go through handleControl and handleDisplayTouch, the fader
	 * view handles swipes and long presses, and unhandled touches become swipes.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
    	// While the intro slides show, each press advances one slide and all touches are consumed.
    	// On the last slide the press is first offered to that slide; if it takes the press, a
    	// fixed web page is opened. Then the intro closes.
    	if(firstRun)
    	{
    		try
    		{
        		if((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
        		{
        			uiHandler.removeMessages(8480);
        			
	    			ViewFlipper vf = (ViewFlipper)findViewById(R.id.intro_flipper);
	    			if(vf.getDisplayedChild() == vf.getChildCount()-1)
	    			{
	    				if(vf.getChildAt(vf.getChildCount()-1).dispatchTouchEvent(event))
	    				{
	    					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/quickstart.htm"));
	    					try
	    					{
	    						startActivity(browserIntent);								
	    					}catch(Exception e) {}
	    				}
	    				firstRun = false;
	    				touchLocked = false;
	    				vf.setVisibility(View.GONE);
	    			}
	    			else
	    			{
	    				vf.showNext();
	    				Message m = Message.obtain();
    					m.what = 8480;
    					// Slides also advance by themselves after 100*125 = 12500 ms unless
    					// another press comes first.
    					uiHandler.sendMessageDelayed(m, 100*125);
	    			}
        		}
    		}
    		catch(Exception e)
    		{
    			try
    			{
        			findViewById(R.id.intro_flipper).setVisibility(View.GONE);
    			}
    			catch(Exception ignored) {}

    			firstRun = false;
    		}
    		return true;
    	}

    	if(touchLocked)
    		return false;

		try
		{
			// Coordinates are shifted by the top view's positive offsets, except in layout mode 3,
			// so they match the screen positions findViewAt compares with.
			int[] offsets = getTopViewLocation();
			if(getLayoutMode() != 3 && (offsets[0] != 0 || offsets[1] != 0))
			{
				event.offsetLocation(offsets[0]>0 ? offsets[0] : 0, offsets[1]>0 ? offsets[1] : 0);
			}

			int action = event.getAction()&MotionEvent.ACTION_MASK;
			
			// pointer releases always go to the component that started the gesture
	    	boolean released = TouchUtils.isPointerUp(event, -1);
	    	if(released || event.getEdgeFlags() != 0)
	    	{
		    	dragPoint.set((int)event.getX(), (int)event.getY());
	            int pointerUpIndex;
				// Pointer-up actions carry the pointer index in bits 8-15. For a final ACTION_UP
				// the index stays -1, and every pointer is checked.
				if((action&6) == 6) 
	            	pointerUpIndex = (event.getAction()>>8)&0xff;
				else
					pointerUpIndex = -1;

	            // Any release cancels a pending long-press lock message.
	            try{uiHandler.removeMessages(8451);}catch(Exception e) {}

	            for(int i=0; i<event.getPointerCount(); i++)
				{
	            	int id = event.getPointerId(i);
	            	if((pointerUpIndex >= 0 && i != pointerUpIndex) || multitouchSlots[id] == null)
	            		continue;
	            	
        			if(multitouchSlots[id] instanceof MultitouchComponent)
        			{
        				multitouchSlots[id].accept(event, i);
        			}	
        			// Only the first matching slot is released, and the method returns there. The
        			// full clear below runs only when a final release found no bound pointer.
        			multitouchSlots[id] = null;
        			return true;
				}
	            if(pointerUpIndex < 0)
	        	{	    				
    				for(int i=0; i<multitouchSlots.length; i++)
		        	{	    		
		            	multitouchSlots[i] = null;
		        	}
	        	}
	    	}

        	boolean pressed = TouchUtils.isPointerDown(event, -1);
        	if(pressed)
            	lastTouch.set((int)event.getX(), (int) event.getY());
        	
	    	// An index of 0 (plain actions, and changes to pointer 0) feeds every pointer. A
	    	// higher index limits handling to that pointer.
	    	int pointerIndex = (event.getAction()>>8)&0xff;
			for(int i=0; i<event.getPointerCount(); i++)
			{
				int id = event.getPointerId(i);
				if(multitouchSlots[id] != null && (pointerIndex <= 0 || pointerIndex == i))
				{
					if(multitouchSlots[id] instanceof MultitouchComponent)
						multitouchSlots[id].accept(event, i);
				}
				else if(pointerIndex <= 0 || pointerIndex == i)
				{
					// A pointer over nothing, or over a hidden view, is treated as a swipe
					// gesture.
					View comp = findViewAt(event.getX(i), event.getY(i));
					if(comp == null || comp.getVisibility() != View.VISIBLE)
					{
						handleSwipe(TouchUtils.getTouchState(event, i), event, i);
						continue;
					}

					boolean consumed;
					// Binding on press lets later moves reach the same widget even after the
					// finger leaves its bounds.
					if(comp instanceof Fader)
					{
						if(pressed)
							multitouchSlots[id] = (Fader)comp;
						consumed = ((Fader)comp).accept(event, i);
					}
					else if(comp instanceof Encoder)
					{
						if(pressed)
							multitouchSlots[id] = (Encoder)comp;
						consumed = ((Encoder)comp).accept(event, i);
					}
					else if(comp instanceof NavCross)
					{
						if(pressed)
							multitouchSlots[id] = (NavCross)comp;
						consumed = ((NavCross)comp).accept(event, i);
					}
					else if(comp instanceof ImageButton)
					{
						if(pressed)
							multitouchSlots[id] = (ImageButton)comp;
						consumed = ((ImageButton)comp).accept(event, i);
					}
					else
					{
						if(comp instanceof de.rennotro.android.widget.Button || comp instanceof android.widget.ImageButton
								|| comp instanceof Button || comp instanceof TextView)
						{
							int gesture;
				    		if(released)
								gesture = 0;
							else if(pressed)
								gesture = 1;
							else
								gesture = -1;

							// Buttons get a press (1) and a release (0) through handleControl.
							// Moves (-1), and any touch on a plain text view, go to
							// handleDisplayTouch.
							if(gesture >= 0 && (!(comp instanceof TextView) || comp instanceof Button))
								handleControl(comp.getId(), gesture, id);
							else
								handleDisplayTouch(comp.getId(), gesture, event, i);
						}
						else if(comp instanceof FaderView)
						{
							// a horizontal swipe across the fader view switches channels, a long press locks
							if(action == MotionEvent.ACTION_DOWN)
							{
								// While not connected, presses on the fader view are swallowed and
								// no swipe or lock starts.
								if(!ObjectTunnel.connected)
									return true;
								
								touchStartX = event.getX();

								// Holding a press for one second posts 8451, which shows the lock
								// or unlock message, unless the fader view is already hidden.
								if(!hidden)
								{
									Message m = Message.obtain();
									m.what = 8451;
									uiHandler.sendMessageDelayed(m, 1000);
								}
							}
							else if(action == MotionEvent.ACTION_UP)
							{
								uiHandler.removeMessages(8451);
								if(touchStartX < 0 || !ObjectTunnel.connected)
									return true;
								
								int switchDir;
								// The swipe must go further than a fifth of the view width. With
								// width 500, a release 101 px to the right of the press selects
								// the next channel, and 101 px to the left the previous one.
								if(event.getX() > touchStartX+faderView.getWidth()/5)
									switchDir = 1;
								else if(event.getX() < touchStartX-faderView.getWidth()/5)
									switchDir = -1;
								else
									switchDir = 0;
								
								if(switchDir != 0)
								{
									// stepMode -1 makes migrateSettings send bank-style channel
									// steps, as a press and then a release. Step mode is then set
									// back to 0.
									stepMode = -1;
									pendingChannelChange = 0;
									migrateSettings(switchDir, 1);
									migrateSettings(switchDir, 0);
									stepMode = 0;
									
									touchStartX = -1;
									
									// Outside the inverted master path, a swipe also unlocks the
									// view. A tap without a swipe unlocks only when the view is
									// hidden.
									if(!inverted)
									{
										hidden = false;
										faderView.setOverlay(false, false);
									}
								}
								else if(hidden)
								{
									setRecovering(false, false);
									faderView.setOverlay(false, false);
								}
							}
							else if(event.getX()-touchStartX > 10)
							{
								uiHandler.removeMessages(8451);
							}
						}
						consumed = true;
					}

					if(!consumed)
					{
						int state = TouchUtils.getTouchState(event, i);
						// Releases and moves that no widget consumed become swipes. A press goes
						// there only when neither a view nor a bound slot exists.
						if(state != 1 || (comp == null && multitouchSlots[id] == null))
							handleSwipe(state, event, i);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return true;
	}
	
	/**
	 * Zeroes the fader, the encoders, every channel state bit and the shared levels of channels
	 * 0-7, and blanks every display. It is used when the profile changes and on function key 1000.
	 */
	protected void clearSurface()
	{
		try
		{
			mainFader.setValue(0);
			for(int i=0; i<encoders.length; i++)
			{
				encoders[i].setMidiValue(32, 10);
				encoders[i].setText("");
			}
	
			for(int i=0; i<ObjectTunnel.channelStates.length; i++)
				ObjectTunnel.channelStates[i] = 0;
			
			pNameDisplay.setText("");
			trackNameDisplay.setText("");
			valueDisplay.setText("");
			statusText.setText("");
			timecodeDisplay.setText("000.00.00.000");

			for(int i=0; i<8; i++)
			{
				ObjectTunnel.setLevel(i, 0, true);
				ObjectTunnel.setLevel(i, 0, false);
			}
			faderView.setCurrentChannel(0);
		}
		catch(Exception ignored) {}
	}

	// store display contents to restore them after a layout change
	protected void storeDisplayState()
	{
		// Encoder texts are saved too, so applyPortConfig can relabel the rebuilt encoders.
		try
		{
			valueText = valueDisplay.getText();
			savedStatus = statusText.getText();
			trackNameText = trackNameDisplay.getText();
			pNameText = pNameDisplay.getText();
			savedTimecode = timecodeDisplay.getText();
		
			for(int i=0; i<8; i++)
				encoderLabels[i] = encoders[i].getText();
		}
		catch(Exception e) {}
	}

	/**
	 * Redraws the buttons whose meaning depends on shift. At 0, arm shows arm state bit 1 and rec
	 * shows transport[4]; at 1, arm shows loop and rec shows pause. Either way the profile is told
	 * the current shift and alt state.
	 */
	void updateShiftButtons()
	{
		try
		{
			if(shiftState == 0)
			{
				handleKey(R.id.arm, R.drawable.arm_0, (ObjectTunnel.channelStates[mode]&1) != 0 ? 1 : 0);
				handleKey(R.id.mix, R.drawable.mix_0, 0);
				handleKey(R.id.play, ObjectTunnel.transport[3] > 0 ? 
						R.drawable.pause : R.drawable.play, ObjectTunnel.transport[3]);
				navCross.setFlag(32, shiftState);

				handleKey(R.id.rec, ObjectTunnel.transport[4] > 0 ? 
						R.drawable.record_1 : -2, ObjectTunnel.transport[4] > 0 ? 1 : 0);
			}
			else if(shiftState == 1)
			{
				handleKey(R.id.arm, R.drawable.loop_0, ObjectTunnel.transport[5]);
				handleKey(R.id.rec, R.drawable.pause, ObjectTunnel.transport[3] <= 0 ? 1 : 0);
				handleKey(R.id.play, R.drawable.play, ObjectTunnel.transport[3]);
				navCross.setFlag(32, shiftState);
			}
			dawProfile.setModifiers(shiftState, altLatched);
		}
		catch(Exception e) {}	
	}

	/**
	 * Rebuilds the layout on a configuration change while keeping what the user sees. Display
	 * texts are saved, upgradeXml and refreshFromPrefs run with configuring set, and then the page
	 * table, encoder page, flip state and encoder bank are restored. configuring is cleared on
	 * both the error path and the normal path.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
        
		try
		{
			storeDisplayState();
			
			configuring = true;
			skin = null;
			upgradeXml();
			refreshFromPrefs();
			
			// If the new layout's page table does not match recPageMode, one bb3 press toggles it
			// back. Otherwise the encoder page and the flip state are brought back.
			if((recPageMode == 1 && findViewById(R.id.pageTable).getVisibility() == View.GONE)
					|| (recPageMode == 0 && findViewById(R.id.pageTable).getVisibility() == View.VISIBLE))
			{
				handleControl(R.id.bb3, 1, 0);
			}
			else
			{
				// With the second-page flag set, bb2 runs once on the fresh layout. That toggles
				// the flag and resets the panels to match it.
				if(secondEncoderPage)
					handleControl(R.id.bb2, 1, 0);
			
				try
				{
					if(inMapping)
					{
						mainFader.setValue(ObjectTunnel.getLevel(defaultChannelB, true));
						mainFader.setFlipped(inMapping);
						try
						{
							if(currentMode != 202)
								showChannelName(inMapping ? bottomLabels[defaultChannelB] : hostSlotsA[mode]);
							else
								showChannelName(hostSlotsA[mode]);
						}
						catch(Exception e) {}

						// Relights the flipped channel's encoder with its encoder level and
						// replays every stored ring value. Under a bank offset, channels below the
						// offset have no encoder on screen.
						for(int i=0; i<encoders.length; i++)
						{						
							if(inMapping && i == defaultChannelB)
							{
								if(encoderPageOffset == 0)
									encoders[i].setValueInternal(1, ObjectTunnel.getLevel(defaultChannelB, true), false);
								else
								{
									if(i >= encoderPageOffset)
										encoders[i-encoderPageOffset].setValueInternal(1, ObjectTunnel.getLevel(defaultChannelB, true), false);
								}
							}
							if(encoderPageOffset == 0)
								encoders[i].applyRemoteState(inMapping, defaultChannelB, encoderValues[i]);
							else
							{
								if(i >= encoderPageOffset)
									encoders[i-encoderPageOffset].applyRemoteState(inMapping, defaultChannelB, encoderValues[i]);
							}
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
        	
			// Bank offset is 0 on the second page and the profile's encoder bank otherwise. A
			// flipped surface uses the bank of defaultChannelB instead; for example, channel 6
			// gives (6/4)*4 = 4.
			int encoderOffset = secondEncoderPage ? 0 : dawProfile.getEncoderBank();
			if(!inMapping)
				applyPortConfig(encoderOffset, ObjectTunnel.getLevels(true), encoderLabels, mode);
			else
				applyPortConfig((defaultChannelB/4)*4, null, encoderLabels, mode);
			
			faderView.setOverlay(hidden, inverted);

			// In the inverted master path, the fader shows channel 8's level again after the
			// rebuild.
			if(inverted && !inMapping)
        	{
        		mainFader.setValue(ObjectTunnel.getLevel(8, false));
        	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			configuring = false;
			return;
		}
		try
		{
			applyImmersiveMode();
		}
		catch(Exception ignored) {}
		
		configuring = false;
	}
	
	/**
	 * Sets up a full-screen window and the six page button ids, then builds the layout. It copies
	 * assets, creates the message handler, and may start setup. It also schedules the power-mode
	 * setup and possibly the demo dialog.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	String target = "tdawb";

    	super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
		mapValues = new int[] { R.id.page_pan, R.id.page_eq, R.id.page_send, R.id.page_plugin,
				R.id.page_instr, R.id.page_track};
		DeviceUtils.logIfVerbose(1, "TabSize " + introFlags + " softKeys: " + DeviceUtils.hasSoftKeys());
		// Wide screens need scale 1.5 or more and a long side more than 1.85 times the short side.
		// For example, 2400x1080 gives 2.22.
		if(scale >= 1.5f && ((float)Math.max(screenWidth, screenHeight)/Math.min(screenWidth, screenHeight) > 1.85f))
		{
			wideScreen = true;
		}

		displayFont = ObjectTunnel.getFont(appContext, 0);
		upgradeXml();

		try
		{    			
    		// The asset folder is the target name when the intent text contains it. Otherwise it
    		// is chosen by isFree between the two other names.
    		copyAssets(getIntent().toString().indexOf("tdawb") == -1 ? (ObjectTunnel.isFree ? "tdf" : "tdaw") : target);
		}
		catch(Exception e)
		{
			DeviceUtils.logIfVerbose(-1, "failed to copy midi maps: " + e.toString());
		}
    	
    	uiHandler = new MessageHandler();

    	if(autoConnect)
			startSetup();
		
		try
		{
	    	Message msg = Message.obtain();
        	// Message 65584 applies the power_management preference one second after creation.
        	msg.what = 65584;
        	DeviceUtils.logIfVerbose(2, "schedule power mode change");
        	uiHandler.sendMessageDelayed(msg, 1000);			
		}
		catch(Exception e)
		{
		}

		// When isFree is set and firstRun2 is false, the demo dialog is scheduled ten minutes
		// later. This happens only when the current millisecond count ends in 00 to 75, which is
		// 76 of the 100 possible endings.
		if(ObjectTunnel.isFree && !firstRun2 && System.currentTimeMillis()%100 <= 75)
		{
			try
			{
				Message msg = Message.obtain();
				msg.what = 8448;
				uiHandler.sendMessageDelayed(msg, 1000*60*10);
			}
			catch(Exception e) {}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Rebuilds the layout only if or_lock changed since it was last applied. It then refreshes
	 * from the preferences on every resume.
	 */
	@Override
    protected void onResume()
    {
    	super.onResume();
    	try
    	{
    		if(lastState != Integer.valueOf(prefs.getString("or_lock", "0")).intValue())
		    {
    			skin = null;
    	    	upgradeXml();
    	    	lastState = Integer.valueOf(prefs.getString("or_lock", "0"));
		    }
    	}
    	catch(Exception e){e.printStackTrace();}
    	
    	try
    	{
    		applyImmersiveMode();
    	}
    	catch(Exception ignored) {}
    	
    	refreshFromPrefs();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

	/**
	 * Pulses state 16 for a channel for 10 ms. On page 203 it also shows the current plugin slot's
	 * name and moves sequenceIndex to the next slot, wrapping after sequencerLength-1.
	 */
	private void pulseEncoder(int index)
	{
		DawcDevice device = controller;
		if(device == null)
			return;

		try 
		{
			device.setChannelState(index, 16, 1);
			try
			{
				Thread.currentThread();
				Thread.sleep(10);
			}
			catch(InterruptedException ignored) {}
			controller.setChannelState(index, 16, 0);
			
			if(currentMode == 203)
			{
				// sequencerMode 1 reads seqChannel instead of the cycling sequenceIndex.
				int slot = sequencerMode == 1 ? seqChannel : sequenceIndex;
				if(hostSlotsD[slot] != null && hostSlotsD[slot].length() > 0)
					buildWearMap(hostSlotsD[slot]);
				if(sequenceIndex < sequencerLength-1)
					sequenceIndex++;
				else
					sequenceIndex = 0;
			}
		}
		catch(Exception ignored) {}
	}
	
	/**
	 * Shows the fader position in dB. A profile of type 0 formats it itself. Otherwise values up
	 * to 800 use 15*ln(v/800), values above 825 use 6+3*ln((v-800)/224), and 801 to 825 show 0.0.
	 * For example, 400 gives -10.3972... cut to "-10.39".
	 */
	private void showFaderValue(int controllerValue)
	{
		String faderValue;
		if(dawProfile != null && dawProfile.getDawType() == 0)
			faderValue = dawProfile.getUnitSuffix(controllerValue);
		else
		{
			if(controllerValue <= 800)
				faderValue = String.valueOf(Math.log(controllerValue/800f)*15.0);
			else if(controllerValue > 825)
				faderValue = String.valueOf(Math.abs(6.0-Math.log((controllerValue-800)/224f)*-3.0));
			else
				faderValue = "0.0";

			// The text is cut two digits after the dot. If it has fewer digits, substring fails
			// and a zero is appended instead; for example, 1024 gives "6.0" and then "6.00".
			try
			{
				if(faderValue.indexOf(".")>=0)
					faderValue = faderValue.substring(0, faderValue.indexOf(".") + 3);
			}
			catch(Exception e)
			{
				faderValue += "0";
			}
		}

		valueDisplay.setText(faderValue);
	}

	/**
	 * Shows the given name in pNameDisplay. With a null name and sequencerMode 1, it shows the
	 * name of page 200 to 203 instead.
	 */
	private void buildWearMap(String mapping)
	{
		if(mapping != null)
		{
			pNameDisplay.setText(mapping);                        
		}
		else if(sequencerMode == 1)
		{
			if(currentMode == 202)
				pNameDisplay.setText("Pan");
			else if(currentMode == 201)
				pNameDisplay.setText("Sends");
			else if(currentMode == 203)
				pNameDisplay.setText("Plugin");
			else if(currentMode == 200)
				pNameDisplay.setText("TrackIO");
		}
	}
	
	/**
	 * On the second encoder page the name goes to pNameDisplay2, which is ignored if missing;
	 * otherwise it goes to the track name display.
	 */
	private void showChannelName(String name)
	{
		if(secondEncoderPage)
		{
			try
			{
				((TextView)findViewById(R.id.pNameDisplay2)).setText(name);
			}
			catch(NullPointerException e) {}
		}
		else
		{
			trackNameDisplay.setText(name);
		}
	}

	/**
	 * A negative midiValue sends a press (1) and then a release (0) 20 ms apart for that group.
	 * Any other value is sent once.
	 */
	private void triggerFunction(int groupId, int midiValue)
	{
		if(midiValue < 0)
		{
			controller.queryParam(groupId, 1);
			try
			{
				Thread.currentThread(); Thread.sleep(20);
			}
			catch(Exception e) {}			
			controller.queryParam(groupId, 0);
		}
		else
			controller.queryParam(groupId, midiValue);					
	}

	/**
	 * Presses and releases a key through handleResponse, 10 ms apart. Errors are dropped.
	 */
	private void pulseKey(int key)
	{
		try
		{
			controller.handleResponse(key, 1);
			Thread.currentThread();
			Thread.sleep(10);
			controller.handleResponse(key, 0);
		}
		catch(Exception ignored) {}
	}

	/**
	 * Queues a function key event as message 6; MessageHandler lights the mapped F-key and
	 * dispatches it.
	 */
	@Override
	public void onFunctionKey(int id, int state)
	{
		Message m = Message.obtain();
		m.what = 6;
		Bundle b = loadExtenderMap(6);
		b.clear();
		b.putIntArray("functionKey", new int[] {id, state});
		m.setData(b);
		updateCount++;
		uiHandler.sendMessage(m);
	}

	/**
	 * Only icon index 3 is handled. The record, channel select and channel up and down icons are
	 * rebuilt in the given color, and then the lit buttons and transport state are shown again.
	 */
	@Override
	protected void notifyPort(int iconIndex, int color)
	{
		if(iconIndex != 3)
			return;
		
		try
		{
			ObjectTunnel.recordIcon = DeviceUtils.createDotBitmap(appResources, R.drawable.record_0, color, screenWidth, scale);
			((ImageButton)findViewById(R.id.rec)).setImageBitmap(ObjectTunnel.recordIcon);
			channelSelectIcon = DeviceUtils.loadRecolored(appResources, R.drawable.main_channel_select, appResources.getColor(R.color.track_fg_def), color);
			((android.widget.ImageButton)findViewById(R.id.bb1)).setImageBitmap(channelSelectIcon);
			channelDownIcon = DeviceUtils.loadRecolored(appResources, R.drawable.main_channel_down, appResources.getColor(R.color.track_fg_def), color);
			channelUpIcon = DeviceUtils.loadRecolored(appResources, R.drawable.main_channel_up, appResources.getColor(R.color.track_fg_def), color);
			((android.widget.ImageButton)findViewById(R.id.bb0)).setImageBitmap(channelUpIcon);
			
			// If a connection exists but is inactive, only the icons change; the profile select
			// and the button replays are skipped.
			if(ObjectTunnel.getConnection() != null && !ObjectTunnel.getConnection().isActive())
				return;
			
			if(dawProfile != null)
				dawProfile.handleSelect(new int[] { getMode(), 1 }, false, false);
			
			// handleKey with -1 keeps each button's image and sets its lit state. Arm is skipped
			// while shiftActive is set.
			if(!shiftActive && (ObjectTunnel.channelStates[mode]&1) != 0)
				handleKey(R.id.arm, -1, 1);
			if((ObjectTunnel.channelStates[mode]&2) != 0)
				handleKey(R.id.solo, -1, 1);
			if((ObjectTunnel.channelStates[mode]&4) != 0)
				handleKey(R.id.mute, -1, 1);
			if(shiftState > 0)
				handleKey(R.id.shift, -1, 1);
			if(altLatched)
				handleKey(R.id.alt, -1, 1);
			
			updateTransportButtons();
			ledPanel.setColor(1, colors[3]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles a press (direction 1) or release (0) of a surface control by id. Controls other than
	 * F1 to F8 go to the profile, then to the shortcut screens, then to the button handling below.
	 * That path returns true when consumed early and false otherwise. Function keys go to
	 * assignment or to their mapped action.
	 */
	protected boolean handleControl(int id, int direction, int finger)
	{
		if(id != R.id.csf_f1 && id != R.id.csf_f2 && id != R.id.csf_f3 && id != R.id.csf_f4 && id != R.id.csf_f5
				&& id != R.id.csf_f6 && id != R.id.csf_f7 && id != R.id.csf_f8)
		{
	        // While no assignment is active, the profile sees every non-function-key control first
	        // and can consume it.
	        if(dawProfile != null && assignmentTarget == -1)
			{
	        	if(dawProfile.handleButton(id, direction, altLatched, shiftState > 0))
	        		return true;
			}
	        try
	        {
	    		if(id == R.id.sc_mixer && direction == 1)
		    		canReconnect();
	    		else if(id == R.id.sc_transport && direction == 1)
		    		supportsMidi();
	    		else if(id == R.id.sc_keys && direction == 1)
	    			openKeyboard();
	    		else if(id == R.id.sc_xy && direction == 1)
	    			openXyPad();
	    		else if(id == R.id.sc_ws && direction == 1)
	    			openWorkshop();
	    		else if(id == R.id.sc_bigtime && direction == 1)
	    			openBigTime();
	        }
	        catch(Exception ignored) {}
	        
	        // Without a controller, only the two context-menu controls go on past this point.
	        if(controller == null && id != R.id.csf_context_left && id != R.id.bb4)
	        	return true;
	        
			try 
			{
	    		if(id == R.id.play)
	    		{
	    			if(shiftState == 0)
	    			{
	    				boolean play = ObjectTunnel.transport[3] > 0;
	    				// Play sends 502 while running and 503 while stopped. With profile feature
	    				// 512, a press also posts message 1025 carrying the state at press time,
	    				// so the handler can check whether the host reacted.
	    				controller.broadcastParam(play ? 502 : 503, direction);
	    				if(direction == 1 && dawProfile.hasFeature(512))
	    				{
	    					Message m = Message.obtain();
	    					m.what = 1025;
	    					Bundle b = new Bundle();
	    					b.putBooleanArray("playStateChange", new boolean[] { play });
	    					m.setData(b);
	    					uiHandler.sendMessage(m);
	    				}
	    			}
	    			else
	    			{
	    				controller.broadcastParam(503, direction);
	    			}
	        	}
	    		else if(id == R.id.rec)
	    		{
	    			// With shift on, rec sends 502 instead of the record key. Recording itself
	    			// first passes checkFreeVersion.
	    			if(shiftState > 0)
		        	{
	    				controller.broadcastParam(502, direction);
	    				return true;
		        	}
	    			if(!checkFreeVersion("Recording", direction))
	    				return true;
	    			controller.broadcastParam(504, direction);
	        	}
	    		else if(id == 301)
	        	{
					// With cMidiEnabled, which function key 304 sets, nav keys 300 to 303 are
					// passed on as commands instead of moving banks or channels.
					if(cMidiEnabled)
					{
						controller.sendCommand(301, direction);
						return true;
					}
					migrateSettings(1, direction);
	        	}
	    		else if(id == 300)
	        	{
					if(cMidiEnabled)
					{
						controller.sendCommand(300, direction);
						return true;
					}
					migrateSettings(-1, direction);				
	        	}
	        	else if(id == 302)
	        	{
					if(cMidiEnabled)
					{
						controller.sendCommand(302, direction);
						return true;
					}
					// With shift, the up and down nav keys step tracks through stepMode 1 and
					// unlock the fader view outside the master path.
					if(shiftState == 1)
					{
						stepMode = 1;
		        		migrateSettings(1, direction); 
						stepMode = 0;
						if(hidden && !inverted)
						{
							hidden = false;
							faderView.setOverlay(false, false);
						}
						return true;
					}
					// sequencerMode 2 swaps the 302 and 303 commands here and in the 303 branch.
					controller.sendCommand(sequencerMode != 2 ? 302 : 303, direction);
	        	}
	        	else if(id == 303)
	        	{
					if(cMidiEnabled)
					{
						controller.sendCommand(303, direction);
						return true;
					}
					if(shiftState == 1)
					{
						stepMode = 1;
		        		migrateSettings(-1, direction); 
						stepMode = 0;
						if(hidden && !inverted)
						{
							hidden = false;
							faderView.setOverlay(false, false);
						}
						return true;
					}
					controller.sendCommand(sequencerMode == 2 ? 302 : 303, direction);
	        	}
	    		else if(id == 304)
	        	{
	    			controller.sendCommand(304, direction);
	        	}
	    		else if(id == 512)
	        	{
					controller.sendCommand(512, direction);
	        	}
	    		else if(id == R.id.solo)
	        	{
					controller.setChannelState(mode, 2, direction);
	        	}
	    		else if(id == R.id.mute)
	        	{
					controller.setChannelState(mode, 4, direction);
	        	}
	    		else if(id == R.id.arm)
	        	{
	    			// Arm toggles record-arm bit 1 of the selected channel. With shift it sends
	    			// 510 for sequencerMode 4 and 505 otherwise.
	    			if(shiftState == 0)
	    				controller.setChannelState(mode, 1, direction);
		        	else if(shiftState == 1)
		        		controller.broadcastParam(sequencerMode == 4 ? 510 : 505, direction);
	        	}
	    		else if(id == R.id.mix)
	        	{
	        	}
	    		else if(id == R.id.page_pan || id == R.id.page_eq || id == R.id.page_send
	    			|| id == R.id.page_plugin || id == R.id.page_instr || id == R.id.page_track)
	    		{
	    		}
	        	else if(id == R.id.bb0)
	        	{
	        		// Releases are ignored. On the second page the press becomes a page update;
	        		// otherwise encoders 0-3 toggle between bank offset 0 and 4, and the button
	        		// icon shows the way back.
	        		if(direction == 0) return true;
	        		
	    			if(secondEncoderPage)
	    			{
	    				sendPageUpdate(direction);
	    				return true;
	    			}
	    			int offset = encoderPageOffset == 0 ? 4 : 0;
	    			
	    			pageSwitching = true;
	    			if(dawProfile != null)
	    				applyPortConfig(offset, ObjectTunnel.getLevels(true), encoderLabels, mode);
	    			else
	    				applyPortConfig(offset, ObjectTunnel.getLevels(true), sequencerMode != 5 ? 
	    					pageLabels[1] : bottomLabels, mode);
					pageSwitching = false;
	    			
					((android.widget.ImageButton)findViewById(R.id.bb0)).setImageBitmap(offset == 0 ? channelUpIcon : channelDownIcon);
	        	}
	        	else if(id == R.id.bb1)
	        	{
	        		if(direction == 0) return true;

	        		// Each press steps the selection mode: 0 goes to 1, then 2 through
	        		// onCursorMoved, then 3 resets to 0. With enc_iam 2, the reset also toggles
	        		// the interaction mode between 0 and 2 on every encoder.
	        		encoderQueueIndex++;
	        		if(encoderQueueIndex <=2)
	        			onCursorMoved(-1, encoderQueueIndex);
					if(getIntPref("enc_iam", 0) == 2)
					{
						if(encoderQueueIndex == 3)
						{
							encoderQueueIndex = 0;
							onCursorMoved(-1, encoderQueueIndex);
							encoderInteractionMode = encoderInteractionMode != 0 ? 0 : 2;
							mapTransportKey(encoderInteractionMode);
						}
					}
					else
					{
						if(encoderQueueIndex == 3)
						{
							encoderQueueIndex = 0;
							onCursorMoved(-1, encoderQueueIndex);
						}
					}
	        	}
	        	else if(id == R.id.bb2)
	        	{
	        		if(direction == 0) return true;
	        		
	    			// Before toggling, encoders 0-3 are set back to offset 0. Then the second-page
	    			// flag flips, and the right panel and encoders2 swap visibility.
	    			if(encoderPageOffset > 0)
	    			{
	    				pageSwitching = true;
	    				applyPortConfig(0, ObjectTunnel.getLevels(!inMapping), null, mode);
	    			}
	    			secondEncoderPage = !secondEncoderPage;
	    			
	        		DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.right), secondEncoderPage ? View.GONE : View.VISIBLE);        	
	        		DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.encoders2), secondEncoderPage ? View.VISIBLE : View.GONE);
	        		
	        		// Returning to the first page re-shows either the record controls or the page
	        		// table according to recPageMode, and sets the bb3 icon to match.
	        		if(!secondEncoderPage)
	        		{
	        			DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.right), View.VISIBLE);
	        			if(paused)
	        			{
	        				findViewById(R.id.pfkl).setVisibility(View.GONE);
	        				if(!wideScreen && !largeScreen)
	        					findViewById(R.id.cs_fkp_lower).setVisibility(View.GONE);
	        			}

						DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.recControl), 
							recPageMode == 0 ? View.VISIBLE : View.GONE);
						DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.pageTable), 
								recPageMode == 0 ? View.GONE : View.VISIBLE);
						((android.widget.ImageButton)findViewById(R.id.bb3)).setImageResource(recPageMode == 0 ? 
								R.drawable.main_effect : R.drawable.main_rec_control);

						if(paused)
						{
							((LinearLayout.LayoutParams)findViewById(R.id.cs_text_spreader).getLayoutParams())
								.setMargins((int)(4*scale), 0, 0, 0);
						}
	        		}
	        		else
	        		{
	        			if(paused)
		 				{
	    					try
	    					{
	        					// On wide or large portrait screens, the side function key columns
	        					// show on the second page only when the immersive preference is
	        					// above 0.
	        					int immersiveMode = Integer.parseInt(prefs.getString("immersive", "0"));
	        					
	        					findViewById(R.id.pfkl).setVisibility(wideScreen || largeScreen ? 
	        							(immersiveMode > 0 ? View.VISIBLE: View.GONE) : View.GONE);
	        					findViewById(R.id.pfkr).setVisibility(wideScreen || largeScreen ? 
	        							(immersiveMode > 0 ? View.VISIBLE: View.GONE) : View.GONE);
	    					} catch(Exception e) {}
		 	   			}
		 	   			
	        			if(paused && screenHeight <= 800 && (float)screenHeight / screenWidth < 1.7f)
	        			{
							try
							{
								findViewById(R.id.pEncPad_r).setVisibility(View.GONE);
							}
							catch(Exception ignored) {}
	        			}
	        			
			        	if(paused)
						{
							((LinearLayout.LayoutParams)findViewById(R.id.cs_text_spreader).getLayoutParams())
								.setMargins((int)(4*scale), 0, 0, (int)(2*scale));
						}
	        		}

					// While flipped, every encoder gets its stored ring value again after the page
					// change.
					if(inMapping)    			
	        			for(int i=0; i<encoders.length; i++)
	        				encoders[i].applyRemoteState(inMapping, defaultChannelB, encoderValues[i]);
					
					if(!paused && screenWidth <= 800)
	    				findViewById(R.id.ub_pad).setVisibility(View.GONE);
					
					pageSwitching = false;
	        	}
	        	else if(id == R.id.bb3)
	        	{
	        		// Releases are ignored. The second page is closed first, then the page table
	        		// and record controls swap. Closing the page table also stops channel updates.
	        		if(direction == 0) return true;
	        		
	        		if(secondEncoderPage) 
	        			handleControl(R.id.bb2, 1, 0);
	        		
	            	boolean showRec = findViewById(R.id.pageTable).getVisibility() == View.GONE;
	            	if(showRec)
	            	{
	            		DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.pageTable), View.VISIBLE);
	            		DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.recControl), View.GONE);
	            		if(!paused)
	            		{
	            			DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.pageTable2), View.VISIBLE);
	            			DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.soloMute), View.GONE);
	            		}
	            		
	            		// Showing the page table sets the profile's modifiers to 2 and drops any
	            		// latched alt.
	            		dawProfile.setModifiers(2, false);
	            		
	            		recPageMode = 1;
	            		altLatched = false;
	            		
	            		((ImageButton)findViewById(R.id.alt)).setBackgroundColor(colors[8]);
	            		if((sequencerMode == 0 || sequencerMode == 1) && shiftState == 0)
							((ImageButton)findViewById(R.id.mix)).setImageResource(R.drawable.mix_0);
	            	}
	            	else
	            	{
	            		DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.pageTable), View.GONE);
	            		DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.recControl), View.VISIBLE);
	            		if(!paused)
	            		{
	            			DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.pageTable2), View.GONE);
	            			DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.soloMute), View.VISIBLE);
	            		}

	            		recPageMode = 0;

						try
	            		{
	            			controller.stopChannel(0);
	            		}
	            		catch(Exception ignored) {}
	            	}
					((android.widget.ImageButton)findViewById(R.id.bb3)).setImageResource(showRec ? R.drawable.main_rec_control : R.drawable.main_effect);

					if(showChannelIcons)
					{
						try
						{
							DeviceUtils.hideViewsByClass((ViewGroup)findViewById(R.id.top), "android.widget.ImageView");
						} catch(Exception e) {e.printStackTrace();}
					}
					
					// In portrait on SDK 22+, llfv is moved to the front of transportTable again
					// after the views change.
					if(paused && Build.VERSION.SDK_INT >= 22)
	    			{
	    				ViewGroup vg = (ViewGroup)findViewById(R.id.transportTable);
	    				View llfv = findViewById(R.id.llfv);
	    				RelativeLayout.LayoutParams lf = (RelativeLayout.LayoutParams)llfv.getLayoutParams();
	        			vg.removeView(llfv);
	        			vg.addView(llfv, 0, lf);
	    			}
	        	}
	        	else if(id == R.id.shift)
	        	{
	        		if(direction != 1) return true;
	        		
	        		// Shift cycles 0 and 1 on each press and redraws the shift-dependent buttons.
	        		shiftState++;
	        		if(shiftState > 1)
	        			shiftState = 0;
	        		updateShiftButtons();
	        		handleKey(R.id.shift, -1, shiftState == 0 ? 0 : 1);
	        		shiftActive = shiftState > 0;
	        	}
	        	else if(id == R.id.alt)
	        	{
	        		if(direction != 1) return true;
	        		
	        		// While calibrating, alt stores the current touch scale as the fader zero
	        		// point and ends calibration. The key adds dawType and profileIndex as
	        		// numbers, so type 2 with index 3 gives "calibratedFaderZero_5".
	        		if(calibrating)
	        		{
	        			try
	        			{
	        				mainFader.calibrate(touchScale);
	        				levelMeter.setPeakSegment(touchScale, prefs.getBoolean("calibrateMeters", false));
	        				prefsEditor.putFloat("calibratedFaderZero_" + String.valueOf(dawProfile.getDawType() + dawProfile.getProfileIndex()), touchScale);
	        				prefsEditor.commit();
	        			}
	        			catch(Exception e) {}
	        			((ImageButton)findViewById(R.id.alt)).applyState(0, -1);
	        			calibrating = false;
	        			return true;
	        		}
	        		altLatched = !altLatched;
	        		handleKey(R.id.alt, -1, altLatched ? 1 : 0);
	        		updateShiftButtons();
	        	}
	        	else if(id == R.id.csf_context_left)
	        	{
	        		if(direction == 0) return true;
	        		showContextMenu();
	        	}
	        	else if(id == R.id.bb4)
	        	{
	        		if(direction == 0) return true;
	        		showContextMenu();
	        	}
	    	}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}
		
		// function keys: tapping one while assigning opens the function selection
		if(direction == 1 && assignmentTarget == 0 && attachTouchComponent(-1, (MultitouchComponent)findViewById(id)))
			return true;
		// assignmentTarget 0 means function keys are being assigned, so taps there never run the
		// mapped action. Otherwise dispatchMapping runs it.
		if(assignmentTarget == 0)
			return true;
		return dispatchMapping(id, direction);
	}

	/**
	 * Makes a channel the selected one. It moves the fader (unless flipped or inverted), the name,
	 * solo, mute and arm, the encoder highlight, the status text and the fader view. It then
	 * reloads the encoder bank and stores the channel in ObjectTunnel.lastChannel.
	 */
	@Override
	protected void selectChannel(int channel)
	{
		try
		{
			int offset = 0;
			sequencerLength = 0;
			if(!inverted)
			{
				try
				{
					if(!inMapping)
						mainFader.setValue(ObjectTunnel.getLevel(channel, false));
				}
				catch(Exception e) {}
			}
			try
			{
				if(sequencerMode != 2)
					showChannelName(hostSlotsA[channel]);
			}
			catch(Exception e) {}
			try
			{
				boolean solo = (2&ObjectTunnel.channelStates[channel]) != 0;
				soloButton.setImageResource(solo ? R.drawable.solo_1 : R.drawable.solo_0);
				soloButton.applyState(solo ? 1 : 0, solo ? colors[9] : colors[8]);
			}
			catch(Exception e) {}
			try
			{
				boolean mute = (ObjectTunnel.channelStates[channel]&4) != 0;
				muteButton.setImageResource(mute ? R.drawable.mute_1 : R.drawable.mute_0);
				muteButton.applyState(mute ? 1 : 0, mute ? colors[9] : colors[8]);
			}
			catch(Exception e) {}
			try
			{
				if(shiftState == 0)
				{
					boolean armState = (ObjectTunnel.channelStates[channel]&1) != 0;
					((ImageButton)findViewById(R.id.arm)).setImageResource(armState ? R.drawable.arm_1 : R.drawable.arm_0);
					((ImageButton)findViewById(R.id.arm)).applyState(armState ? 1 : 0, armState ? colors[9] : colors[8]);
				}
			}
			catch(Exception e) {}
			// Encoders are highlighted by index, so channel 5 lights encoders[5] whatever bank it
			// shows.
			for(int i=0; i<8; i++)
				encoders[i].setSelected(i == channel);
			
			if(mode != channel)
				mode = channel;
			
			// Unless the profile writes its own assignment text, the status shows "Ch" with a
			// 1-based number, so channel 0 shows "Ch1".
			if(!dawProfile.overridesAssignmentDisplay())
			{
				channelLabel = "Ch" + (mode+1);
				statusText.setText(channelLabel);
			}
			try
			{
				faderView.setCurrentChannel(channel);
			}
			catch(Exception e) {}
			// For sequencerMode 1, selecting a channel on page 203 restarts the plugin slot cycle.
			if(sequencerMode == 1)
			{
				pluginPage = currentMode == 203;
				if(pluginPage)
				{
					sequenceIndex = 0;
					sequencerLength = 0;
				}
			}
			// While flipped, the bank is the one containing defaultChannelB, with no levels
			// passed.
			if(!secondEncoderPage)
				offset = dawProfile.getEncoderBank();
			if(!inMapping)
				applyPortConfig(offset, ObjectTunnel.getLevels(true), null, channel);
			else
				applyPortConfig(defaultChannelB/4*4, null, null, channel);
			ObjectTunnel.lastChannel = channel;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected int getInputPortFlags()
	{
		return midiInPort2;
	}

	/**
	 * Sets the selection mode on one encoder, or on all of them when index is negative. The mode
	 * is also stored per position in savedEncoderModes. A negative index also records the mode in
	 * encoderQueueIndex.
	 */
	@Override
	public void onCursorMoved(int index, int selectionMode)
	{
		for(int i = 0; i < encoders.length; i++)
		{
			if(index == i || index < 0)
			{
				encoders[i].setSelectionMode(selectionMode);
				savedEncoderModes[i] = selectionMode;
			}
		}
		if(index < 0)
			encoderQueueIndex = selectionMode;
	}

	@Override
	protected void setLedState(int index, int state)
	{
		try
		{
			ledPanel.setState(index, state);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Moves through channels, banks or tracks in the given direction; value 1 is a press and 0 a
	 * release. The profile can take the step first. In custom fader mode with stepMode 0, it
	 * cycles customFaderChannel instead and moves the fader to that channel's level.
	 */
	protected void migrateSettings(int direction, int value)
	{
		try
		{
			int savedStep;
			// Direction 2 or -2 means a bank step whatever the current mode: stepMode is set to -1
			// for this call only and restored afterwards. Integer.MAX_VALUE marks that nothing
			// needs restoring.
			if(Math.abs(direction) == 2)
			{
				savedStep = stepMode;
				stepMode = -1;
				if(direction < 0)
					direction = -1;
				else
					direction = 1;
			}
			else
				savedStep = Integer.MAX_VALUE;

			// Steps go to the profile and the stepMode branches unless stepMode is 0 while custom
			// fader mode is on. That case goes to the custom channel cycle below, and only on
			// press.
			if(stepMode != 0 || !customFaderMode)
			{
				if(dawProfile != null && dawProfile.handleRange(stepMode, direction, value))
				{
					if(savedStep != Integer.MAX_VALUE)
						stepMode = savedStep;
					return;
				}
				switch(stepMode)
				{
					case -1 :
						
						// A bank step press restarts the plugin slot cycle and, off page 202,
						// pulses page 202 first.
						if(value > 0)
						{
							sequencerLength = 0;
							sequenceIndex = 0;
							if(currentMode != 202)
								triggerFunction(202, -1);
						}
						controller.sendCommand(direction < 0 ? 310 : 311, value);
						if(value == 0 && pendingChannelChange < 0)
							pendingChannelChange = 0;
						break;
	    			case 0 :
	    				
	    				// Within channels 0 to 7, a release selects the neighbour; for example,
	    				// mode 3 with direction +1 selects channel 4. At an edge, a press marks
	    				// the far channel of the next bank (0 when at 7, else 7) as pending and
	    				// sends a bank step.
	    				if((direction < 0 && mode > 0) || (direction > 0 && mode < 7))
	    				{
	    					if(value == 0)
	    						setSessionFlag(mode+direction, false);
	    				}
	    				else if(value == 1 && pendingChannelChange < 0)
	    				{
							stepMode = -1;
							pendingChannelChange = mode == 7 ? 0 : 7;
	    					migrateSettings(direction, 1);
	    					migrateSettings(direction, 0);
							stepMode = 0;
	    				}
	    				break;
	    			case 1 :
	    				
	    				if(value > 0)
	    				{
	    					sequencerLength = 0;
	    					sequenceIndex = 0;
	    					if(currentMode != 202)
	    						triggerFunction(202, -1);
	    				}

	    				// The profile can handle a track step; otherwise commands 312 and 313 are
	    				// sent.
	    				if(!dawProfile.handleTrackStep(direction, value))
	    				{
							controller.sendCommand(direction < 0 ? 312 : 313, value);
	    				}
	    				break;
	    			case 2 :
	    				
	    	    		controller.sendCommand(direction < 0 ? 300 : 301, value);
	    				break;
				}
				if(savedStep != Integer.MAX_VALUE)
					stepMode = savedStep;
				return;
			}
			
			if(value != 1)
				return;
			
			// Without a profile, the channel count is 2. It is 3 for sequencerMode 4, and 7 for
			// sequencerMode 7 or, for other modes, on page 205.
			if(dawProfile == null)
			{
				int count = 2;
				if(sequencerMode != 7)
				{
					if(sequencerMode == 4)
						count = 3;
					else if(currentMode == 205)
						count = 7;
				}
				else
					count = 7;
				channelIndex = count;
			}
			
			// Steps wrap at both ends. With channelIndex 3, channel 2 going +1 becomes 0, and
			// channel 0 going -1 becomes 2.
			if((direction < 0 && customFaderChannel > 0) || (direction > 0 && customFaderChannel < channelIndex-1))
				customFaderChannel += direction;
			else if(customFaderChannel + direction >= channelIndex)
				customFaderChannel = 0;
			else if(customFaderChannel + direction < 0)
				customFaderChannel = channelIndex-1;
			faderView.setCustomFaderChannel(customFaderChannel);
		}
		catch(Exception e)
		{
			return;
		}
		try
		{
			mainFader.setValue(ObjectTunnel.getLevel(customFaderChannel, false));
		}
		catch(Exception e) {}
	}

	/**
	 * Sets one interaction mode on every encoder found under top, not only those in the encoders
	 * array.
	 */
	protected void mapTransportKey(int interactionMode)
	{
		try
		{
			for(View view : DeviceUtils.findChildViews((ViewGroup)findViewById(R.id.top), "de.rennotro.android.widget.music.Encoder"))
				((Encoder)view).setInteractionMode(interactionMode);
		}
		catch(Exception e) {}
	}

	@Override
	public int getSelectedChannel()
	{
		return mode;
	}
	
	/**
	 * Returns a new empty Bundle on every call; the argument is not read.
	 */
	private synchronized Bundle loadExtenderMap(int forInt)
	{
		return new Bundle();
	}

	/**
	 * Encoders get sensitivity 15 on pages 201, 203 and 205 when sequencerMode is 2, and 1
	 * everywhere else.
	 */
	private void setEncoderResolution(int page, boolean dynamic)
    {
		int resolution = sequencerMode == 2 && (page == 203 || page == 201 || page == 205) ? 15 : 1;

		for(int i = 0; i < encoders.length; i++)
		{
			encoders[i].setSensitivity(resolution, dynamic);
		}
    }
	
	/**
	 * Shows a host message across the value and timecode displays: the first seven characters go
	 * to the value display and the rest to the timecode. For example, "ABCDEFGHIJ" splits into
	 * "ABCDEFG" and "HIJ". The override lasts until an encoder is released.
	 */
	@Override
	protected void onInfoMessage(String message)
	{
		try
		{
			displayOverridden = true;
			if(message.length() < 8)
			{
				valueDisplay.setText(message);
				timecodeDisplay.setText("");
				return;
			}
			valueDisplay.setText(message.substring(0, 7));
			timecodeDisplay.setText(message.substring(7));
		}
		catch(Exception e) {}
	}

	/**
	 * Pulses the encoder's channel when index is 0 or more. When resetAlt is set, it also drops a
	 * latched alt and restores the alt and mix button looks.
	 */
	@Override
	public void pulseButton(int index, boolean resetAlt)
	{
		if(index >= 0)
			pulseEncoder(index);
		if(!resetAlt)
			return;
		if(altLatched)
		{
			altLatched = false;
			try
			{
				((ImageButton)findViewById(R.id.alt)).setBackgroundColor(colors[8]);
				if((sequencerMode == 0 || sequencerMode == 1) && shiftState == 0)
					((ImageButton)findViewById(R.id.mix)).setImageResource(R.drawable.mix_0);
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Makes sure a profile for the requested sequencer type exists. A matching profile is kept and
	 * gets the controller again, and the method returns false. Otherwise the surface is cleared, a
	 * new profile is created and configured, the controller is set up, and the method returns
	 * true.
	 */
	@Override
    protected boolean isSessionVisible(int seqMode)
    {		
		if(dawProfile != null)
			DeviceUtils.logIfVerbose(1, "CS: dawType " + dawProfile.getDawType() + " wanted " + seqMode);

    	if(dawProfile != null && dawProfile.getDawType() == seqMode && controller != null)
    	{
    		dawProfile.setMidiOutput(controller);
    		dawProfile.setSurfaceMode(0);
			// Outside a configuration change, profiles that ask for it and have feature 1 are
			// unflipped when they are reused.
			if(!configuring && dawProfile.isFlipOnInit() && dawProfile.hasFeature(1))
			{
				try
				{
					onSessionChanged(-1);
				}
				catch(Exception ignored) {}
			}
			return false;
    	}

    	if(dawProfile != null)
    		clearSurface();
    	
    	// Types 17 and above are reset to 14 in the preferences, and the user is told.
    	if(seqMode >= 17)
    	{
    		showMessage("alertDialog_The phone interface does not support custom DAW profiles. Preferences have been reset to defaults");
    		seqMode = 14;
    		prefsEditor.putString("sequencer", String.valueOf(14));
    		prefsEditor.commit();
    	}
    	
    	ObjectTunnel.initialized = false;
    	ObjectTunnel.connected = false;
    	ObjectTunnel.profileReady = false;
    	currentMode = 202;
    	dawProfile = DawProfile.create(seqMode, controller, this);
    	ObjectTunnel.setProfile(dawProfile);
    	if(dawProfile != null)
    	{
    		// valueRange sets the level size of one encoder ring step. It is 51.2 for profile type
    		// 3 and 102.4 for all others.
    		valueRange = dawProfile.getDawType() == 3 ? 51.2f : 102.4f;
    		dawProfile.setSurfaceMode(0);
    		// The page table is shown while sendPageInit runs and hidden again right after.
    		if(Build.VERSION.SDK_INT >= 9)
    		{
    			try
    			{
    				DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.pageTable), View.VISIBLE);
    				DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.recControl), View.GONE);
    			}
    			catch(Exception e) {}
    		}
    		dawProfile.sendPageInit(0);
    		if(Build.VERSION.SDK_INT >= 9)
    		{
    			try
    			{
    				DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.pageTable), View.GONE);
    				DeviceUtils.setVisibilityRecursive((ViewGroup)findViewById(R.id.recControl), View.VISIBLE);
    			}
    			catch(Exception e) {}
    		}
    		if(controller != null)
    		{
    			// Controller flags start at 16 for type 2 and 20 otherwise. id_xt adds 1, auto
    			// detect off ORs in 0x100, and type 4 ORs in 0x10000. For example, type 4 with
    			// id_xt and auto detect on gives 0x10015.
    			int flags;
    			if(seqMode == 2)
    				flags = 16;
    			else
    				flags = 20;
    			if(prefs.getBoolean("id_xt", false))
    				flags++;
    			if(!prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(seqMode)))
    				flags |= 0x100;
    			controller.configure(seqMode, seqMode == 4 ? flags | 0x10000 : flags);
    		}
    		updateShiftButtons();
    		applyDefaultMidiConfig();
    		try
    		{
    			faderView.setMaximum(controller.getMaxLevel());
    			mainFader.updateLevel(dawProfile.getDawType(), dawProfile.getScale());
    			mainFader.setMaximum(controller.getMaxLevel());
    			mainFader.calibrate(getCalibratedFaderZero());
    			levelMeter.setPeakSegment(getCalibratedFaderZero(), prefs.getBoolean("calibrateMeters", false));
    			for(int i=0; i<encoders.length; i++)
    				encoders[i].setMaximum(controller.getMaxLevel());
    		}
    		catch(Exception e) {}
    		armed = customFaderMode = false;
    		try
    		{
    			faderView.setCustomFaderChannel(-1);
    		}
    		catch(Exception e) {}
    		defaultTrack = prefs.getInt("maxTCLength", dawProfile.getTimeDigits()) & 0xf;
    		if(defaultTrack > 13 || defaultTrack < 9)
    			defaultTrack = 13;
    		if(dawProfile.getDawType() == 3 && defaultTrack > 10)
    			defaultTrack = 10;
    		// Starts the DAW init task when an init is waiting or the input port has bit 0x10000,
    		// except for type-2 profiles that use auto detect.
    		if(dawInitPending || (midiInPort2&0x10000) != 0)
    		{
    			if(dawProfile.getDawType() != 2 || !prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(seqMode)))
    				new Thread(new ControlSurface.DawInitTask()).start();
    			dawInitPending = false;
    		}
    	}
    	// Type 5 starts on page 200 instead of 202.
    	if(seqMode == 5)
    		currentMode = 200;
    	try
    	{
    		mainFader.updateLevel(dawProfile.getDawType(), dawProfile.getScale());
    		if(controller != null)
    			mainFader.setMaximum(controller.getMaxLevel());
    		mainFader.calibrate(getCalibratedFaderZero());
    		levelMeter.setPeakSegment(getCalibratedFaderZero(), prefs.getBoolean("calibrateMeters", false));
    		faderView.setCustomFaderChannel(-1);
    		if(controller != null)
    			faderView.setMaximum(controller.getMaxLevel());
    	}
    	catch(Exception e) {}
    	sequencerMode = seqMode;
    	cMidiEnabled = false;
    	try
    	{
    		if(paused && Build.VERSION.SDK_INT >= 22)
    		{
    			ViewGroup vg = (ViewGroup)findViewById(R.id.transportTable);
    			View llfv = findViewById(R.id.llfv);
    			RelativeLayout.LayoutParams lf = (RelativeLayout.LayoutParams)llfv.getLayoutParams();
    			vg.removeView(llfv);
    			vg.addView(llfv, 0, lf);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return true;
    }

	/**
	 * Requests a flip onto a channel, or an unflip when channel is negative while flipped. The
	 * profile can take either. Otherwise the flip key sequence is sent, and when already flipped,
	 * the fader and encoders move to the new channel right away.
	 */
	@Override
	public void onSessionChanged(int channel)
	{
		faderMode = 0;
		faderViewUpdateCount = -4;
		if(inMapping && channel < 0)
		{
			unflipPending = true;
			defaultChannelB = -1;
			if(dawProfile != null && dawProfile.handleFlip(-1))
				return;
			// The flip key is a 317 press and release. For sequencerMode 2 with flipStyle 0 it is
			// wrapped in a 419 press and release, and sequencerMode 3 gets only the press.
			if(sequencerMode == 2 && flipStyle == 0)
				controller.handleResponse(419, 1);
			controller.handleResponse(317, 1);
			if(sequencerMode != 3)
				controller.handleResponse(317, 0);
			if(sequencerMode == 2 && flipStyle == 0)
				controller.handleResponse(419, 0);
		}
		else
		{
			if(dawProfile != null && dawProfile.handleFlip(channel))
				return;
			// When already flipped, no keys are sent; only defaultChannelB is retargeted to the
			// new channel.
			if(!inMapping)
			{
				flipPending = true;
				if(sequencerMode == 2 && flipStyle == 0)
					controller.handleResponse(419, 1);
				controller.handleResponse(317, 1);
				if(sequencerMode != 3)
					controller.handleResponse(317, 0);
				if(sequencerMode == 2 && flipStyle == 0)
					controller.handleResponse(419, 0);
			}
			defaultChannelB = channel;
			if(inMapping && defaultChannelB >= 0 && defaultChannelB < 8)
			{
				try
				{
					mainFader.setValue(ObjectTunnel.getLevel(defaultChannelB, true));
					mainFader.setValueAndUpdate(1, ObjectTunnel.getLevel(defaultChannelB, false));
					for(int i=0; i<encoders.length; i++)
					{
						if(i == defaultChannelB)
						{
							if(encoderPageOffset == 0)
								encoders[i].setValueInternal(1, ObjectTunnel.getLevel(defaultChannelB, true), false);
							else if(i >= encoderPageOffset)
								encoders[i-encoderPageOffset].setValueInternal(1, ObjectTunnel.getLevel(defaultChannelB, true), false);
						}
						if(encoderPageOffset == 0)
							encoders[i].applyRemoteState(inMapping, defaultChannelB, encoderValues[i]);
						else if(i >= encoderPageOffset)
							encoders[i-encoderPageOffset].applyRemoteState(inMapping, defaultChannelB, encoderValues[i]);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes an encoder ring report from the controller. For channels 0-7 it stores the raw value
	 * and updates the shared levels according to the flip state. Each report is then queued as
	 * message 8 using a row of the encoderStates ring. Reports with state 0 are dropped.
	 */
	@Override
	public void onEncoderChange(int controllerId, int value, int state)
	{
		if(state == 0)
			return;
		
		if(controllerId <= 7)
			encoderValues[controllerId] = value;

		Message m = Message.obtain();		
		m.what = 8;

		if(encoderStateIndex > encoderStates.length-1)
			encoderStateIndex = 0;
		
		encoderStates[encoderStateIndex][0] = controllerId;
		encoderStates[encoderStateIndex][1] = value;
		encoderStates[encoderStateIndex][2] = state;
		
		if(controllerId <= 7)
		{
			if(!inMapping && !flipPending)
			{
				// The low nibble is the ring position (0 means off). Positions 1..15 map to
				// (pos-1)*valueRange, e.g. position 11 with 102.4 gives ceil(1024.0) = 1024,
				// which is also the clamp limit.
				int ringValue = value&0xF;
				int absolute;
				if(ringValue == 0)
					absolute = 0;
				else
					absolute = (int)Math.ceil(valueRange*(ringValue-1));
				
				ObjectTunnel.setLevel(controllerId, absolute > 1024 ? 1024 : absolute, true);
				ObjectTunnel.setEncoderState(controllerId, (value>>4)|(ringValue == 0 ? 0x100 : 0));
			}
			else if(!unflipPending)
			{
				if(dawProfile != null && dawProfile.getDawType() != 3)
				{
					int ringValue = value&0xF;
					ObjectTunnel.setLevel(controllerId, ringValue == 0 ? 0 : (int)(valueRange*(ringValue-1)), false);
					Message update = Message.obtain();
					update.what = 16;
					faderViewUpdateCount = 0;
					uiHandler.sendMessage(update);						
				}
			}
		}

		Bundle b = loadExtenderMap(8);
		b.clear();
		b.putIntArray("encoder", encoderStates[encoderStateIndex]);
		m.setData(b);

		encoderStateIndex++;
		try
		{
			uiHandler.sendMessage(m);
		}
		catch(NullPointerException ignored) {}
	}

	/**
	 * Button pairs from ImageButton listeners go through handleControl like touches; the result is
	 * always true.
	 */
	@Override
	public boolean onPair(int id, int direction)
	{			
		handleControl(id, direction, 0);
		return true;
	}

    /**
     * Takes a fader level from the controller and stores it under the fader or encoder levels,
     * depending on the flip state. A repeated level stops here. Otherwise the fader view is
     * refreshed every fifth change, and the change is queued as message 2 if it concerns the fader
     * shown.
     */
    @Override
	public void onFaderChange(int channelNo, int level)
	{
    	try
    	{
			faderLevels[channelNo] = level;

			// Not flipped, or unflip pending, stores fader levels. Flipped, or flip pending,
			// stores into the encoder level slot instead, which is what the flipped fader shows.
			if((!inMapping && !flipPending) || unflipPending)
			{
				if(!inMapping || unflipPending)
				{
					if(ObjectTunnel.getLevel(channelNo, false) == level)
						return;
					ObjectTunnel.setLevel(channelNo, level, false);
				}
			}
			else
			{
				if(ObjectTunnel.getLevel(channelNo, true) == level)
					return;
				ObjectTunnel.setLevel(channelNo, level, true);
			}
    	}
		catch(Exception ignored) {}

    	if(faderViewUpdateCount++ > 3)
    	{
    		Message m = Message.obtain();
    		m.what = 16;
    		faderViewUpdateCount = 0;
    		uiHandler.sendMessage(m);
    	}

		// The inverted master path passes every channel. Custom fader mode passes only
		// customFaderChannel. Otherwise only the selected and flipped channels are passed.
		if((channelNo != mode && channelNo != defaultChannelB && !customFaderMode && !inverted) || (customFaderMode && channelNo != customFaderChannel))
			return;
		
        Message m = Message.obtain();
        m.what = 2;

        if(faderUpdateCount > faderStates.length-1)
        	faderUpdateCount = 0;
        faderStates[faderUpdateCount][0] = channelNo;
        faderStates[faderUpdateCount][1] = level;

        Bundle b = loadExtenderMap(2);
        b.clear();
        b.putIntArray("fader", faderStates[faderUpdateCount]);
    	m.setData(b);
    	faderUpdateCount++;

		try
		{
			uiHandler.sendMessage(m);
		}
		catch(NullPointerException ignored) {}
	}

	/**
	 * Handles touches on the text displays. The assignment display pulses 400 and the value
	 * display pulses 401, or starts DAW init when showing NC. The page name sends a page update.
	 * The timecode opens big time on a double tap, pulses 402 on a plain tap, and changes its
	 * digit count on a swipe.
	 */
	void handleDisplayTouch(int id, int gesture, MotionEvent event, int pointerIndex)
	{
		if(id != R.id.timecode && (TouchUtils.isMove(event, pointerIndex) || TouchUtils.isPointerUp(event, pointerIndex)))
			return;
		
		try
		{
			if(id == R.id.assignmentDisplay)
			{
				if(dawProfile != null && dawProfile.isEnabledKey(id))
					return;

				controller.handleResponse(400, 1);
				controller.handleResponse(400, 0);
				return;
			}
			if(id == R.id.timecode)
			{
				if(timecodeDragPoint == null)
					timecodeDragPoint = new Point();
				
				if(TouchUtils.isPointerDown(event, pointerIndex))
				{
					timecodeDragPoint.set((int)event.getX(pointerIndex), (int)event.getY(pointerIndex));
					
					long time = System.currentTimeMillis();
					// A second press within 350 ms of the last counts as a double tap and opens
					// the big time screen.
					if(time-lastChangeTime < 350)
					{
						openBigTime();
						return;
					}
					lastChangeTime = time;
				}
				int moveDistance = TouchUtils.getScrollDirection(event, pointerIndex, timecodeDragPoint, 0, 25);
				
				if(moveDistance == 0 && gesture == 0)
				{
					// a plain tap on the timecode toggles the time format
					if(dawProfile != null && dawProfile.isEnabledKey(id))
						return;
					controller.handleResponse(402, 1);
					controller.handleResponse(402, 0);
					return;
				}
				
				// In portrait a positive move adds a digit, up to 13; in landscape a negative move
				// does. Going from 10 to 11 appends ".0", while the other steps append "0".
				if((paused ? moveDistance > 0 : moveDistance < 0) && defaultTrack < 13)
				{
					defaultTrack++;
					if(!transportRunning)
					{
						String accurateZero = defaultTrack == 11 ? ".0" : "0";
						timecodeDisplay.setText(timecodeDisplay.getText() + accurateZero);
					}
				}
				else if((paused ? moveDistance < 0 : moveDistance > 0) && defaultTrack > 9)
				{
					defaultTrack--;
					if(timecodeDisplay.getText().toString().lastIndexOf(".") == defaultTrack-1)
						defaultTrack--;
					if(!transportRunning)
						timecodeDisplay.setText(timecodeDisplay.getText().toString().substring(0, defaultTrack));
				}
				
				// Only the low four bits of maxTCLength change. For example, a stored 0x12D with
				// length 10 becomes 0x12A. The &0xff0 mask also drops bits above 11.
				saveInt("maxTCLength", prefs.getInt("maxTCLength", dawProfile.getTimeDigits())&0xff0|defaultTrack);
				return;
			}
			if(id == R.id.pNameDisplay)
			{
				if(dawProfile != null && dawProfile.isEnabledKey(id))
					return;

				sendPageUpdate(1);
				try
				{
					Thread.currentThread();
					Thread.sleep(20);
				}
				catch(Exception e) {}
				sendPageUpdate(0);
				return;
			}
			if(id != R.id.valueDisplay)
				return;
			
			// A value display showing NC, or a lost connection, makes a tap start the DAW init
			// task instead of pulsing 401.
			if(valueDisplay.getText().toString().trim().equalsIgnoreCase("NC") || !ObjectTunnel.connected)
			{
				new Thread(new ControlSurface.DawInitTask()).start();
				return;
			}
		
			if(dawProfile != null && dawProfile.isEnabledKey(id))
				return;

			controller.handleResponse(401, 1);
			try
			{
				Thread.currentThread();
				Thread.sleep(20);
			}
			catch(Exception e) { }
			controller.handleResponse(401, 0);
		}
		catch(Exception e){}
	}

	/**
	 * Writes a level onto the encoder that shows a channel. On the second page that is
	 * encoders[index]. Under a bank offset it is both encoders[index] and the shifted encoder.
	 * Otherwise it is encoders[index] only when its id is that channel. On deactivation each
	 * updated encoder gets its ring mode back, except the unshifted encoder under an offset.
	 */
	private void setEncoderActive(int index, int value, boolean active)
	{
		if(secondEncoderPage)
		{
			encoders[index].setValueInternal(active ? 1 : 0, value, false);
			if(!active)
				encoders[index].setModeFlags2(ObjectTunnel.ringStates[index], true);
			return;
		}
		if(encoderPageOffset > 0)
		{
			encoders[index].setValueInternal(active ? 1 : 0, value, false);
			if(index >= encoderPageOffset)
			{
				encoders[index-encoderPageOffset].setValueInternal(active ? 1 : 0, value, false);
				if(!active)
					encoders[index-encoderPageOffset].setModeFlags2(ObjectTunnel.ringStates[index], true);
			}
			return;
		}
		if(encoders[index].getID() == index)
		{
			encoders[index].setValueInternal(active ? 1 : 0, value, false);
			if(!active)
				encoders[index].setModeFlags2(ObjectTunnel.ringStates[index], true);
		}
	}

	/**
	 * Queues a transport key from the controller. Keys 500 to 505 use transportStates row key-500
	 * as message 1, and higher keys go out as function keys in message 6. For sequencerMode 4, key
	 * 510 is treated as 505.
	 */
	@Override
	public void onTransportChange(int key, int value)
	{
		Message m = Message.obtain();
		int index = key - 500;
		if(sequencerMode == 4 && index == 10)
		{
			key = 505;
			index = 5;
		}
		if(index > 5)
		{
			Bundle b = loadExtenderMap(6);
			b.clear();
			m.what = 6;
			b.putIntArray("functionKey", new int[] {key, value});
			m.setData(b);
			updateCount++;
		}
		else
		{
			m.what = 1;
			transportStates[index][0] = key;
			transportStates[index][1] = value;
			Bundle b = loadExtenderMap(1);
			b.clear();
			b.putIntArray("transport", transportStates[index]);
			m.setData(b);
		}
		uiHandler.sendMessage(m);
	}

	/**
	 * Stores a channel label, then posts message 9 with only its index; the handler hands the
	 * whole channelLabels array to the profile.
	 */
	@Override
	public void onChannelLabel(int index, int type, String label)
	{
		if(channelLabels == null)
			channelLabels = new String[8];
		channelLabels[index] = label;
		Message m = Message.obtain();
		m.what = 9;
		Bundle b = loadExtenderMap(3);
		b.clear();
		b.putInt(displayKeys[3], index);
		m.setData(b);
		try
		{
			uiHandler.sendMessage(m);
		}
		catch(NullPointerException ignored) {}
	}

	/**
	 * Sets all page buttons to unlit colors[8] and picks each one's icon by sequencerMode. Some
	 * icons stay unchanged for sequencerMode 1, and the instrument icon also stays unchanged in
	 * mode 4 when instrumentMode is set.
	 */
	@Override
	protected void onPrepare()
	{
		try
		{
			for(int i=0; i<mapValues.length; i++)
			{
				ImageButton ib = (ImageButton)findViewById(mapValues[i]);
				ib.applyState(0, colors[8]);
				switch(i)
				{
	    			case 0 :
	    				ib.setImageResource(R.drawable.pan_0);
	    				break;
	    			case 1 :
	    				if(sequencerMode == 1)
	    					ib.setImageResource(R.drawable.plugin_0);
	    				else if(sequencerMode == 3)
	    					ib.setImageResource(R.drawable.m_down_single_1);
	    				else
	    					ib.setImageResource(R.drawable.eq_0);
	    				break;
	    			case 2 :
	    				ib.setImageResource(R.drawable.send_0);
	    				break;
	    			case 3 :
	    				ib.setImageResource(R.drawable.plugin_0);
	    				break;
	    			case 4 :
	    				if(sequencerMode != 1 && (sequencerMode != 4 || instrumentMode == 0))
	    					ib.setImageResource(R.drawable.instr_0);
	    				break;
	    			case 5 :
	    				if(sequencerMode != 1)
	    					ib.setImageResource(R.drawable.track_0);
	    				break;
	    		}
			}
		} catch(Exception e) {}
	}

	/**
	 * Sets shift (index 0) or alt (index 1) from outside. A change to the current state is
	 * ignored. Clearing alt also resets every encoder's selection mode.
	 */
	@Override
    protected void setModifierState(int index, boolean state)
    {
    	if(index == 0)
    	{
    		if((state && shiftState > 0) || (!state && shiftState == 0))
    			return;
    		
    		shiftState = state ? 1 : 0;
    		updateShiftButtons();
    		((ImageButton)findViewById(R.id.shift)).setBackgroundColor(colors[state ? 9 : 8]);
    	}
    	else if(index == 1)
    	{
    		if(altLatched == state)
    			return;
    		
    		altLatched = state;
    		
    		if(!state)
    			onCursorMoved(-1, 0);
    		
    		((ImageButton)findViewById(R.id.alt)).setBackgroundColor(colors[state ? 9 : 8]);
    	}
    }

	/**
	 * Selects a channel on the host by pressing and releasing flag 32 with select set, or flag 8
	 * otherwise. While flipped, select is forced off. A waiting channel is handled first, and some
	 * profiles get a delayed confirmation message. pendingChannelChange is always -1 afterwards.
	 */
	@Override
	protected void setSessionFlag(int channel, boolean select)
	{
		if(controller == null)
			return;
		try
		{
			// When the requested channel is the waiting one, it is selected locally first. For
			// sequencerMode 2 a different waiting channel replaces the request.
			if(pendingChannelChange == channel)
				selectChannel(channel);
			else if(pendingChannelChange != -1 && sequencerMode == 2)
				channel = pendingChannelChange;
			if(inMapping)
				select = false;
			controller.setChannelState(channel, select ? 32 : 8, 1);
			controller.setChannelState(channel, !select ? 8 : 32, 0);
			// Profiles that need confirmation get message 1024 after their delay, but only when no
			// change was waiting and the surface is connected.
			if(dawProfile.needsChannelConfirm() && pendingChannelChange < 0 && ObjectTunnel.connected)
			{
				Message m = Message.obtain();
				m.what = 1024;
				Bundle b = new Bundle();
				b.putIntArray("mcChannelChange", new int[] { channel });
				m.setData(b);
				uiHandler.sendMessageDelayed(m, dawProfile.getChannelConfirmDelay());
			}
			pendingChannelChange = -1;
		}
		catch(Exception e) {}
	}

	/**
	 * Takes a channel state bit for channels 0 to 8. It sets or clears the flag in the shared
	 * state array and tracks selection. Changes for the selected channel are queued as message 0;
	 * other channels go out as message 10 only when the profile tracks them.
	 */
	@Override
	public void onChannelState(int channel, int flag, int value)
	{
		if(channel >= 0 && channel <= 8)
		{
			// Type-2 profiles drop selection reports while a flip or unflip is pending.
			if(flag == 8)
			{
				if(dawProfile != null && dawProfile.getDawType() == 2 && (flipPending || unflipPending))
					return;
			}
			int[] states = ObjectTunnel.channelStates;
			// The flag is ORed in for a value above 0 and masked out otherwise. For example, state
			// 0b0001 with flag 4 and value 1 becomes 0b0101.
			states[channel] = value > 0 ? states[channel] | flag : states[channel] & ~flag;
			// A selection report moves mode to that channel. While the fader view is hidden
			// (locked), the whole report stops here with nothing posted.
			if((flag & 8) != 0 && value > 0)
			{
				if(hidden)
					return;
				mode = channel;
			}
			if(flag == 32)
			{
				Message m = Message.obtain();
				m.what = 16;
				try
				{
					uiHandler.sendMessage(m);
				}
				catch(NullPointerException ignored) {}
			}
			if(mode == channel)
			{
				Message m = Message.obtain();
				m.what = 0;
				Bundle b = loadExtenderMap(0);
				b.clear();
				b.putIntArray("chState", new int[] { mode, flag, value });
				m.setData(b);
				try
				{
					uiHandler.sendMessage(m);
				}
				catch(NullPointerException ignored) {}
			}
			else if(dawProfile != null && dawProfile.tracksOtherChannels())
			{
				Message m = Message.obtain();
				m.what = 10;
				Bundle b = loadExtenderMap(0);
				b.clear();
				b.putIntArray("nonSelectedChState", new int[] { channel, flag, value });
				m.setData(b);
				try
				{
					uiHandler.sendMessage(m);
				}
				catch(NullPointerException ignored) {}
			}
		}
	}

	/**
	 * Turns custom fader mode on or off for count channels. If the mode is unchanged, only the
	 * count is updated, and when it changes while on, the fader view points at channel 0.
	 * Otherwise the fader moves at once to the stored level of the custom or selected channel.
	 */
	@Override
	void setCustomFaderMode(boolean enabled, int count)
	{
		if(customFaderMode == enabled)
		{
			if(channelIndex != count)
			{
				channelIndex = count;
				if(enabled)
				{
					try
					{
						faderView.setCustomFaderChannel(0);
					}
					catch(Exception e) {}
				}
			}
			return;
		}
		customFaderMode = enabled;
		channelIndex = count;
		try
		{
			faderView.setCustomFaderChannel(enabled ? customFaderChannel : -1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			mainFader.setValueAndUpdate(0, faderLevels[enabled ? customFaderChannel : mode]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Takes display text from the controller. Only types 0, 1 and 8 are kept. Types 0 and 1 are
	 * also cached, and each is queued as message 3 under its displayKeys entry.
	 */
	@Override
	public void onDisplayText(int type, int index, String text)
	{
		if(type > 1 && type != 8)
			return;
		
		if(type <= 1)
			ObjectTunnel.cacheDisplay(type, text);
		
		Message m = Message.obtain();
		m.what = 3;
		Bundle b = loadExtenderMap(3);
		b.clear();
		b.putCharSequence(displayKeys[type == 8 ? 2 : type], text);
		m.setData(b);
		try
		{
			uiHandler.sendMessage(m);
		}
		catch(NullPointerException ignored) {}
	}

	/**
	 * Finds the view under a screen point in a fixed order: the focusable controls, every child of
	 * top, the text displays, the fader view, and finally the csi indicator. The first view
	 * containing the point wins, so earlier lists take precedence where views overlap.
	 */
	private View findViewAt(float x, float y)
	{
		for(int i=0; i<focusableViewIds[0].length; i++)
		{	
			View v = findViewById(focusableViewIds[0][i]);	

			if(v == null || v.getVisibility() == View.GONE)
				continue;
			
			v.getLocationOnScreen(location);
			// This first pass excludes the edges, while the next two passes include them.
			if(x > location[0] && x < location[0]+v.getWidth() && y > location[1] && y < location[1]+v.getHeight())
				return v;
		}
		
		for(int i=0; i<faderValues.length; i++)
		{
			View v = findViewById(faderValues[i]);
			
			if(v == null || v.getVisibility() == View.GONE)
				continue;
			
			v.getLocationOnScreen(location);
			if(x < location[0] || x > location[0]+v.getWidth())
				continue;

			if(y < location[1] || y > location[1]+v.getHeight())
				continue;

			return v;
		}
		
		for(int i=0; i<textDisplayIds.length; i++)
		{
			View v = findViewById(textDisplayIds[i]);
			
			if(v == null || v.getVisibility() == View.GONE)
				continue;
			
			v.getLocationOnScreen(location);
			if(x < location[0] || x > location[0]+v.getWidth())
				continue;
			
			if(y < location[1] || y > location[1]+v.getHeight())
				continue;

			return v;
		}
		
		faderView.getLocationOnScreen(location);
		if(x > location[0] && x < location[0]+faderView.getWidth() && y > location[1] && y < location[1]+faderView.getHeight())
			return faderView;

		View indicator = findViewById(R.id.csi);
		if(indicator == null)
			return null;
		indicator.getLocationOnScreen(location);
		if(x > location[0] && x < location[0]+indicator.getWidth() && y > location[1] && y < location[1]+indicator.getHeight())
			return indicator;
		
		return null;
	}

	/**
	 * Makes the page current when its value equals the profile's active value, or 1 without a
	 * profile. The report is then queued as message 7.
	 */
	@Override
	public void onPageState(int page, int value) 
	{		
		if(value == (dawProfile != null ? dawProfile.getActiveValue() : 1))
			currentMode = page;
		
		Message m = Message.obtain();
		m.what = 7;
		Bundle b = loadExtenderMap(7);
		b.clear();
		
		b.putIntArray("pageState", new int[] {page, value});
		m.setData(b);
		
		uiHandler.sendMessage(m);
	}

	/**
	 * Takes a control message. Index 2000 asks the profile for state at most once every 10
	 * seconds. For sequencerMode 0 or 4, indices 429, 430 and 425 are page reports. Everything
	 * else is queued as a function key.
	 */
	@Override
	public void onControlMessage(int messageIndex, int value)
	{
		if(messageIndex == 2000)
		{
			if(dawProfile != null)
			{
				long now = System.currentTimeMillis();
				if(now-dawProfile.lastRequestTime > 10000)
					dawProfile.requestState(0);
			}
			return;
		}
		
		Message m = Message.obtain();
		if((sequencerMode != 0 && sequencerMode != 4) || (messageIndex != 429 && messageIndex != 430 && messageIndex != 425))
		{
			Bundle b = loadExtenderMap(6);
			b.clear();
			m.what = 6;
			b.putIntArray("functionKey", new int[] {messageIndex, value});
			m.setData(b);
			updateCount++;
		}
		else
		{
    		Bundle b = loadExtenderMap(7);
    		b.clear();
			if(value > 0)
				currentMode = messageIndex;
			
    		m.what = 7;
    		// The slot is 4 for 429 and 5 for 430. For 425 it is first set to 5 and then to 6.
    		int slot = 4;
    		if(messageIndex != 429)
    			slot = 5;
    		if(messageIndex == 425)
    			slot = 6;
    		
    		pageStates[slot][0] = messageIndex;
    		pageStates[slot][1] = value;
    		b.putIntArray("pageState", pageStates[slot]);
    		m.setData(b);
		}
		try
		{
			uiHandler.sendMessage(m);
		}
		catch(NullPointerException ignored) {}		
	}

	/**
	 * Binds encoders 0-3 to channels offset to offset+3. Each gets its level (or -1), ring mode,
	 * label, highlight and saved selection mode. Encoders 4-7 get levels[i] and labels[i]
	 * directly, and those without an encoder are skipped by the catch. labels, when given, must
	 * have at least eight entries.
	 */
	@Override
	public void applyPortConfig(int offset, int[] levels, String[] labels, int channel)
	{
		// While flipped and not page switching, the offset follows defaultChannelB's bank. For
		// example, channel 6 gives 4, so encoders 0-3 show channels 4 to 7.
		if(!secondEncoderPage)
			encoderPageOffset = inMapping && !pageSwitching ? defaultChannelB / 4 * 4 : offset;
		else
			encoderPageOffset = 0;
		
		for(int i=0; i<4; i++)
		{
			if(levels != null)
				encoders[i].setIdValue(i + encoderPageOffset, levels[encoderPageOffset + i]);
			else
				encoders[i].setIdValue(encoderPageOffset + i, -1);
			
			encoders[i].setModeFlags2(ObjectTunnel.ringStates[encoderPageOffset + i], true);
			if(labels != null)
				encoders[i].setText(labels[encoderPageOffset + i]);
			else
				encoders[i].setText(encoderLabels[encoderPageOffset + i]);
			
			encoders[i].setSelected(encoders[i].getID() == channel);
			encoders[i].setSelectionMode(savedEncoderModes[encoderPageOffset + i]);
		}
		if(labels != null)
			System.arraycopy(labels, 0, encoderLabels, 0, 8);
		
		for(int i=4; i<8; i++)
		{
			try
			{
				if(levels != null)
					encoders[i].setValueInternal(0, levels[i], false);
				if(labels != null)
					encoders[i].setText(labels[i]);
			}
			catch(Exception e) {}
		}
	}

	/** The DAW's names for the encoder row (profiles call it setSessionNames). */
	@Override
	public void setSessionNames(String[] names) {
		setEncoderLabels(names);
	}

	/**
	 * Stores eight labels and puts them on the encoders. At offset 0, encoder i gets label i;
	 * under an offset, each encoder gets the label of the channel its id names.
	 */
	@Override
	void setEncoderLabels(String[] labels)
	{
		if(labels == null)
			return;
		try
		{
			System.arraycopy(labels, 0, encoderLabels, 0, 8);
		}
		catch(Exception e) {}
		
		if(encoderPageOffset == 0)
		{
			for(int i=0; i<8; i++)
			{
				try
				{
					encoders[i].setText(labels[i]);
				}
				catch(Exception e) {}
			}
			return;
		}
		for(int i=0; i<encoders.length; i++)
		{
			for(int j=0; j<8; j++)
			{
				try
				{
					if(encoders[i].getID() == j)
						encoders[i].setText(labels[j]);
				}
				catch(Exception e) {}
			}
		}
	}
	
	/**
	 * Sets one flag on a single encoder, or on every encoder when index is negative.
	 */
	protected void setEncoderLevels(int index, int flag, boolean state)
	{
		for(int i = 0; i < encoders.length; i++)
		{
			if(index == i || index < 0)
			{
				encoders[i].setFlag(flag, state);
			}
		}
	}

	@Override
	protected void setEncodersSwitchable(boolean switchable)
	{
		for(int i = 0; i < encoders.length; i++)
			encoders[i].setSwitchable(switchable);
	}

	/**
	 * Locks the fader view (hidden) and chooses the inverted master path when master is set. The
	 * fader then shows channel 8 and the meter is reset. Disabling clears both and shows the
	 * selected channel again.
	 */
	@Override
	protected void setRecovering(boolean enabled, boolean master)
	{
		try
		{
			if(enabled)
			{
				hidden = true;
				inverted = master;
				mainFader.setValueAndUpdate(0, ObjectTunnel.getLevel(master ? 8 : mode, false));
				if(master)
					levelMeter.setLevelFrom((int[])null, -1);
			}
			else
			{
				hidden = false;
				inverted = false;
				mainFader.setValueAndUpdate(0, ObjectTunnel.getLevel(mode, false));
			}
		}
		catch(Exception e) {}
	}

	/**
	 * Queues meter levels as message 5; the handler ignores them in the inverted master path.
	 */
	@Override
	public void onLevels(int[] levels)
	{
		try
		{
			Message m = Message.obtain();
			m.what = 5;
			Bundle b = loadExtenderMap(5);
			b.clear();
			b.putIntArray("levels", levels);
			m.setData(b);
			uiHandler.sendMessage(m);
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Formats incoming timecode through the profile using the current digit count. Anything
	 * shorter than two characters, or any update while blocked, is dropped.
	 */
	@Override
	public void onTimecode(CharBuffer buffer)
	{
		if(!timecodeBlocked && buffer != null)
		{
			if(dawProfile != null)
			{
				CharSequence sequence = dawProfile.formatTimecode(buffer, defaultTrack);
				if(sequence != null && sequence.length() > 1)
				{
					Message m = Message.obtain();
					m.what = 4;
					Bundle b = loadExtenderMap(4);
					b.clear();
					b.putCharSequence("timecode", sequence);
					m.setData(b);
					uiHandler.sendMessage(m);
				}
			}
		}
	}

	/**
	 * Puts a function key into edit mode while an assignment is active, taking the previous key
	 * out of edit mode. For function key assignment (target 0), it opens a list of DAW functions
	 * followed by a separator and screen shortcuts, with the current choice checked.
	 */
	@Override
	protected boolean attachTouchComponent(int index, MultitouchComponent component)
	{
		if(assignmentTarget == -1)
			return false;
		
		if(editComponent != null && !editComponent.equals(component))
			editComponent.setEditMode(-1);
		
		if(component == null)
			return false;
		
		component.setEditMode(assignmentTarget);
		editComponent = component;
		
		if(assignmentTarget == 0)
		{
			int selection = 0;
			for(int i=0; i<gridValues[0].length; i++)
			{
				if(editComponent.getId() != gridValues[0][i])
					continue;
				
				editIndex = i;
				selection = gridValues[1][editIndex];
				// Stored values above LAST_FUNCTION are control ids; they are turned back into
				// their index in controlIds for the checked item.
				if(selection > DawProfile.LAST_FUNCTION)
				{
					for(int j=0; j<DawProfile.controlIds.length; j++)
					{
						if(gridValues[1][editIndex] == DawProfile.controlIds[j])
						{
							selection = j;
							break;
						}
					}
				}
				break;
			}
			
			String[] names = dawProfile.getLabels();
			final String[] items = new String[names.length + 8];
			System.arraycopy(names, 0, items, 0, names.length);
			items[names.length] = "==========";
			items[names.length + 1] = "Mixer";
			items[names.length + 2] = "Transport";
			items[names.length + 3] = "Keyboard";
			items[names.length + 4] = "XY Pads";
			items[names.length + 5] = "Big Time";
			items[names.length + 6] = "Workshop";
			items[names.length + 7] = "Setup";
			
			// negative assignments refer to the screen shortcuts after the separator
			int checked = gridValues[1][editIndex] < 0 && gridValues[1][editIndex] >= -8 
					? DawProfile.controlIds.length + Math.abs(gridValues[1][editIndex] + 1) : selection;
			
			// Negative values -1 to -8 point past the separator. For example, -3 checks
			// controlIds.length + 2, which is the item the dialog turns back into -3 below.
			DeviceUtils.showSingleChoiceDialog(appContext, "Select DAW Function", items, checked, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.dismiss();
						// Choosing a function stores its index and shows the label text before any
						// slash.
						if(which < DawProfile.controlIds.length)
						{
							gridValues[1][editIndex] = which;
							String label = items[which];
							String title = label.indexOf("/") != -1 ? label.substring(0, label.indexOf("/")) : label;
							((de.rennotro.android.widget.Button)editComponent).setTitle(title);
							saveUserKeys();
							applyImmersiveMode();
							return;
						}
						// Choosing the separator changes nothing. Choosing a shortcut stores
						// -(which - controlIds.length) - 1; for example, which = length + 2
						// becomes -3 and shows ICON_LABELS[3].
						if(which != DawProfile.controlIds.length)
						{
							gridValues[1][editIndex] = (which - DawProfile.controlIds.length) * -1;
							if(gridValues[1][editIndex] < 0)
								gridValues[1][editIndex]--;
							((de.rennotro.android.widget.Button)editComponent)
								.setTitle(ControlSurface.ICON_LABELS[gridValues[1][editIndex] * -1]);
							saveUserKeys();
							applyImmersiveMode();
							return;
						}
					}
					catch(Exception e)
					{
						return;
					}
					try
					{
						applyImmersiveMode();
					}
					catch(Exception e) {}
				}
			}, paused, null);
			return true;
		}
		return false;
	}

	@Override
	public void onValueChange(int value) {}

	@Override
	public void onPairChange(int first, int second) {}

	@Override
	protected String getDeviceName()
	{
		return "Assign F-Keys";
	}
	
	/**
	 * Applies the queued callback data on the handler's thread. Each message type maps to one kind
	 * of update, and the Bundle is cleared after handling.
	 */
	private class MessageHandler extends Handler
    {
		@Override
        public void handleMessage(Message msg)
        {
			Bundle data = msg.getData();

			try 
			{
	        	// Message types 0 to 9, except display text (3) and levels (5), count as activity.
	        	if(msg.what < 10 && msg.what != 3 && msg.what != 5)
	        		registerActivity(msg.what);
				
	        	int what = msg.what;
				switch(what) 
				{
					// Confirms a delayed channel change. It does nothing if the channel is already
					// selected; otherwise it prefers the profile's pending channel and selects it
					// locally.
					case 1024 :
					{
						int[] msgData = data.getIntArray("mcChannelChange");
						if(msgData == null || mode == msgData[0])
							break;
						
						int newMode = dawProfile.getPendingChannel();
						if(newMode < 0)
							newMode = msgData[0];

						if(newMode != -1)
						{
							mode = newMode;									
							selectChannel(mode);
							dawProfile.onChannelSelected(mode);
						}
						break;
					}
					// Checks a play press after the fact. If play was running at press time and
					// still is, the 503 key is pressed and released. If it was stopped and still
					// is, the 502 key is.
					case 1025 :
					{
						boolean[] isRunning = data.getBooleanArray("playStateChange");
						if(isRunning == null)
							break;
						
						if(isRunning[0] && ObjectTunnel.transport[3] > 0)
						{
							controller.broadcastParam(503, 1);
							controller.broadcastParam(503, 0);
							break;
						}
						if(!isRunning[0] && ObjectTunnel.transport[3] <= 0)
						{
							controller.broadcastParam(502, 1);
							controller.broadcastParam(502, 0);
						}
						break;
					}
					case 8448 :
						
						showDemoDialog();
						break;
					case 8449 :
						
						showIntroSlides();
						break;
					case 8451 :
					{
						String warning = hidden ? "Unlocking!" : "Locking!";
						showMessage("channelLockDialog_" + warning);
						break;
					}
					case 8452 :
						
						disableMidiRelay();
						break;
					case 8704 :
					{
						// fade the alpha of highlighted colors step by step
						for(int i=0; i<colors.length; i++)
						{
							if((ObjectTunnel.getColors()[i]>>24&0xff) > 0)
								ObjectTunnel.getColors()[i] -= 285212672;
						}
						Message next = Message.obtain();
						next.what = 8704;
						uiHandler.sendMessageDelayed(next, 10000);
						break;
					}
					case 8705 :
						
						break;
					// Shows a state change of the selected channel: touch flags, arm (without
					// shift), solo, mute and selection. The profile can take the whole change
					// first.
					case 0 :
					{
						int[] stateChange = data.getIntArray("chState");
						if(stateChange != null)
						{
							if(dawProfile != null && dawProfile.handleChannelState(stateChange, altLatched, shiftState > 0))
								return;
							
							for(int q=0; q<4; q++)
							{
								if((stateChange[1]&(1<<q)) != 0)
									faderTouchFlags[q] = stateChange[2] > 0;
							}
							if((stateChange[1]&1) != 0 && shiftState == 0)
							{
								ImageButton arm = (ImageButton)findViewById(R.id.arm);
								arm.setImageResource(stateChange[2] > 0 ? R.drawable.arm_1 : R.drawable.arm_0);
								arm.applyState(stateChange[2], stateChange[2] > 0 ? colors[9] : colors[8]);
							}
							if((stateChange[1]&2) != 0)
							{
								soloButton.setImageResource(stateChange[2] > 0 ? R.drawable.solo_1 : R.drawable.solo_0);
								soloButton.applyState(stateChange[2], stateChange[2] > 0 ? colors[9] : colors[8]);
							}
							if((stateChange[1]&4) != 0)
							{
								muteButton.setImageResource(stateChange[2] > 0 ? R.drawable.mute_1 : R.drawable.mute_0);
								muteButton.applyState(stateChange[2], stateChange[2] > 0 ? colors[9] : colors[8]);
								// Muting while the meter still shows a level and the transport is
								// stopped resets the meter.
								if(stateChange[2] > 0 && levelMeter.getLevel() > 0 && !transportRunning)
									levelMeter.setLevelFrom((int[])null, 0);
							}
							
							if((stateChange[1]&8) != 0 && stateChange[2] > 0)
								selectChannel(mode);
							
							if(sequencerMode == 0 && (stateChange[1]&8) != 0 && stateChange[2] > 0)
							{
								channelLabel = "Ch" + (stateChange[0]+1);
								statusText.setText(channelLabel);
							}
						}
						break;
					}
					// Stores a transport report in ObjectTunnel.transport and lights a mapped
					// F-key. Unless the profile takes it, it updates play, stop, record and loop
					// looks.
					case 1 :
					{
						int[] transportStateChange = data.getIntArray("transport");
						if(transportStateChange != null && transportStateChange[0]-500 <= 6)
						{
							ObjectTunnel.transport[transportStateChange[0]-500] = transportStateChange[1];
							
							try
							{
								int bIndex = indexOfMapping(transportStateChange[0]);
								if(bIndex >= 0 && bIndex <= 7)
									((ImageButton)findViewById(R.id.csf_f1+bIndex)).applyState(transportStateChange[1], -1);
							}
							catch(Exception e) {}

							if(dawProfile == null || !dawProfile.handleTransport(transportStateChange, altLatched, shiftState > 0))
							{
								if(transportStateChange[0] == 502)
								{
									// 502 reports set transportRunning from a value of 0, and 503
									// reports from a value above 0. Either way the play and rec
									// icons are refreshed, and with feature 16 the meter is
									// cleared when stopped.
									transportRunning = transportStateChange[1] == 0;
									if(!transportRunning)
										ObjectTunnel.transport[3] = 0;
								
									updateTransportButtons();
									if(dawProfile.hasFeature(16) && !transportRunning)
										levelMeter.setLevelFrom((int[])null, -1);
								}
								else if(transportStateChange[0] == 503)
								{
									transportRunning = transportStateChange[1] > 0;
									if(transportRunning)
										ObjectTunnel.transport[2] = 0;
		
									updateTransportButtons();
									if(dawProfile.hasFeature(16) && !transportRunning)
										levelMeter.setLevelFrom((int[])null, -1);
								}
								else if(transportStateChange[0] == 504 && shiftState == 0)
								{
									ImageButton rec = (ImageButton)findViewById(R.id.rec);
									if(transportStateChange[1] > 0)
										rec.setImageResource(R.drawable.record_1);
									else
										rec.setImageResource(-2);
									rec.applyState(transportStateChange[1], -1);
								}
								else if(transportStateChange[0] == 505 && shiftState == 1)				
								{
									ImageButton arm = (ImageButton)findViewById(R.id.arm);
									arm.setImageResource(transportStateChange[1] == 1 ?
											R.drawable.loop_1 : R.drawable.loop_0);
									arm.applyState(transportStateChange[1], transportStateChange[1] == 1 ? colors[9] : colors[8]);
								}
							}
						}
						break;
					}
					// Applies a fader report, skipped while a flip or unflip is pending. The fader
					// moves for the selected channel in normal mode, for the flipped channel, or
					// for channel 8 in the inverted master path. While flipped, the matching
					// encoder also shows it.
					case 2 :
					{
						int[] faderChange = data.getIntArray("fader");
						if(faderChange != null && !flipPending && !unflipPending)
						{
							if(calibrating)
								setUiScale((float)faderChange[1]/mainFader.getMaximum());
							
							if(customFaderMode && faderChange[0] == customFaderChannel)
							{
								mainFader.setValue(faderChange[1]);																	
							}
							else
							{
								if((!inMapping && faderChange[0] == mode && !inverted) || 
									(inMapping && faderChange[0] == defaultChannelB) ||
									(!inMapping && faderChange[0] == 8 && inverted))
								{
									mainFader.setValue(faderChange[1]);
									if(sequencerMode == 0)
										showFaderValue(faderChange[1]);
								}

								if(inMapping && !unflipPending && faderChange[0] == defaultChannelB)
								{
									if(encoderPageOffset == 0)
										encoders[defaultChannelB].setValueInternal(1, faderChange[1], false);
									else if(defaultChannelB >= encoderPageOffset)
										encoders[defaultChannelB-encoderPageOffset].setValueInternal(1, faderChange[1], false);
								}

								if(valueDisplay.getText().toString().indexOf("NC") != -1)
									valueDisplay.setText("");
							}
						}
						break;
					}
					// Hands the display lines to the profile in order and stops at the first one
					// it consumes. Only when none is consumed does timecode blocking end.
					case 3 :
					{
						CharSequence upper = data.getCharSequence("display_1");
						if(upper != null && upper.length() > 0)
						{
							upperLine = upper.toString();
							if(dawProfile != null && dawProfile.handleTextInput(0, upperLine))
								break;
						}
						CharSequence lower = data.getCharSequence("display_2");
						if(lower != null && lower.length() > 0)
						{
							lowerLine = lower.toString();
							if(dawProfile != null && dawProfile.handleTextInput(1, lowerLine))
								break;
						}
						CharSequence third = data.getCharSequence("display_3");
						if(third != null && third.length() > 0 && dawProfile != null && dawProfile.handleTextInput(2, third.toString()))
							break;
						
						timecodeBlocked = false;
						break;
					}
					case 4 :
						
						// Timecode is shown unless a host info message is currently overriding the
						// display.
						timecodeText = data.getCharSequence("timecode");
						if(timecodeText != null && !displayOverridden)
							timecodeDisplay.setText(timecodeText);							
						break;
						
					case 5 :
					{
						int[] displayLevels = data.getIntArray("levels");
						if(displayLevels != null && !inverted)
							levelMeter.setLevelFrom(displayLevels, mode);
						break;
					}
					case 6 :
					{
						int[] functionKey = data.getIntArray("functionKey");
						if(functionKey == null)
							break;
						handleFunctionKey(functionKey);
						break;
					}
					case 7 :
					{
						int[] pageState = data.getIntArray("pageState");
						if(pageState == null)
							break;
						
						if(dawProfile != null && dawProfile.handlePageState(pageState, altLatched, shiftState > 0))
							setEncoderResolution(pageState[0], dynamicEncoderResolution);
						
						try
						{
							int bIndex = indexOfMapping(pageState[0]);
							if(bIndex >= 0 && bIndex <= 7)
								((ImageButton)findViewById(R.id.csf_f1+bIndex)).applyState(pageState[1], -1);
						}
						catch(Exception e) {}
						break;
					}
					// Applies an encoder report unless the profile takes it. Ids above 7 are
					// dropped when getExtraEncoderCount is negative. Ids are reduced mod 8, and
					// under an offset, channels below it are dropped and higher ones shift; for
					// example, offset 4 maps id 6 to encoder 2 and drops id 2.
					case 8 :
					{
						int[] encoderChange = data.getIntArray("encoder");
						if(encoderChange == null || dawProfile.handleUpdate(encoderChange)
								|| (encoderChange[0] > 7 && dawProfile.getExtraEncoderCount() < 0))
							break;
						
						encoderChange[0] %= 8;
						int index = encoderChange[0];
						if(index < encoderPageOffset)
							break;
						
						int encoderIndex = encoderPageOffset > 0 && encoderChange[0] > 3 ? encoderChange[0] - encoderPageOffset : index;
						encoders[encoderIndex].setMidiValue(encoderChange[1], 10);
						if((!inMapping && !flipPending) || encoderChange[0] != defaultChannelB || unflipPending)
							break;
						
						// While flipped, the flipped channel's ring also moves the fader's second
						// value. For example, ring 6 with maximum 1024 gives 5*102.4 = 512.
						mainFader.setValueAndUpdate(1, (int)(((encoderChange[1]&0xF)-1) * (controller.getMaxLevel()/10.0f)));
						break;
					}
					case 9 :
					{
						// The label index comes from the display_4 key set by onChannelLabel.
						int index = data.getInt("display_4");
						if(dawProfile != null && dawProfile.handleChannelLabels(channelLabels, index))
							return;
						break;
					}
					case 10 :
					{
						int[] stateChange = data.getIntArray("nonSelectedChState");
						if(stateChange != null && dawProfile != null && dawProfile.handleOtherChannelState(stateChange, altLatched, shiftState > 0))
							return;
						break;
					}
					case 16 :
						
						faderView.setCurrentChannel(mode);
						break;
					case 32 :
						
						break;
					case 64 :
					{
						// Presses and releases state 16 for the given channel, 100 ms apart.
						int[] confirm = data.getIntArray("confirm");
						if(confirm != null)
						{
							controller.setChannelState(confirm[0], 16, 1);
							try
							{
								Thread.currentThread();
								Thread.sleep(100);
							}
							catch(InterruptedException ignored) {}
							controller.setChannelState(confirm[0], 16, 0);
						}
						break;
					}
					// Shows an optional message and presses and releases an optional control, 50
					// ms apart.
					case 128 :
					{
						String displayExtraString = data.getString("display");
						if(displayExtraString != null)
							showMessage(displayExtraString);
						int[] buttonIds = data.getIntArray("button");
						if(buttonIds != null)
						{
							handleControl(buttonIds[0], 1, 0);
							try
							{
							    Thread.sleep(50);
							}
							catch (InterruptedException e)
							{
							}
							handleControl(buttonIds[0], 0, 0);
						}
        				break;
					}
					// Unflips on init, waits 50 ms and selects channel 0 on the host. If the first
					// channel's name is still empty, it pulses key 401.
					case 256 :

						DeviceUtils.logIfVerbose(1, "Unflip on init");
						onSessionChanged(-1);
						try
						{
							Thread.sleep(50L);
						}
						catch(InterruptedException ignored) {}
						setSessionFlag(0, false);
						
						if(valueDisplay.getText().toString().indexOf("NC") != -1)
							valueDisplay.setText("0.000");

						if(hostSlotsA[0] != null && hostSlotsA[0].length() != 0)
							break;
						pulseKey(401);
						break;
					case 272 :
						
						// double pulse of the time format key
						try
						{
							controller.handleResponse(402, 1);
							try
							{
								Thread.currentThread();
								Thread.sleep(20);
							}
							catch(Exception e) {}
							controller.handleResponse(402, 0);
							try
							{
								Thread.currentThread();
								Thread.sleep(60);
							}
							catch(Exception e) {}
							controller.handleResponse(402, 1);
							try
							{
								Thread.currentThread();
								Thread.sleep(20);
							}
							catch(Exception e) {}
							controller.handleResponse(402, 0);
						}
						catch(Exception e) {}
						break;
					case 288 :
					{
						// Starts the profile's sync and replaces an NC, INIT or empty value
						// display with "0.00".
						dawProfile.startSync();

						String key = valueDisplay.getText().toString();
						if(key.indexOf("NC") != -1 || key.indexOf("INIT") != -1 || key.length() == 0)
						{
							valueDisplay.setText("0.00");
						}

						if(paused && Build.VERSION.SDK_INT >= 22)
		    			{
	        				ViewGroup vg = (ViewGroup)findViewById(R.id.transportTable);
	        				View llfv = findViewById(R.id.llfv);
	        				RelativeLayout.LayoutParams lf = (RelativeLayout.LayoutParams)llfv.getLayoutParams();
		        			vg.removeView(llfv);
		        			vg.addView(llfv, 0, lf);
		    			}
						break;
					}
					// Selects the first channel whose shared state has the selection bit 8.
					case 512 :

						for(int channel = 0; channel < ObjectTunnel.channelStates.length; channel++)
						{
							if((ObjectTunnel.channelStates[channel]&8) != 0)
							{
								selectChannel(channel);
								break;
							}
						}
						break;
					case 2162 :
						
						try
						{
							// Sets the text of the view whose id arrives in displayID.
							int displayID = data.getInt("displayID");
							((TextView)findViewById(displayID)).setText(data.getCharSequence("txt"));
						}
						catch(Exception e) {}
						break;
					case 8459 :
						
						enableComputerKeys();
						break;
					case 8480 :

						// Advances the intro slides on a timer while the intro is showing, and
						// closes it after the last one.
						if(!firstRun)
							break;
						
						try
						{
			    			ViewFlipper vf = (ViewFlipper)findViewById(R.id.intro_flipper);
			    			if(vf.getDisplayedChild() < vf.getChildCount()-1)
			    			{
			    				vf.showNext();
			    				Message m = Message.obtain();
			    				m.what = 8480;
			    				uiHandler.sendMessageDelayed(m, 100*125);
			    			}
			    			else
			    			{
			    				vf.setVisibility(View.GONE);
			    				firstRun = false;
			    			}
						}
						catch(Exception e)
						{
							e.printStackTrace();							
						}
						break;
					case 13056 :
						
						showSwipeTargetsDialog();
						break;
					case 65584 :
						
	                	// powerMode is set to -1 first, so setPowerMode applies the preference
	                	// (default 6) even when it matches.
	                	powerMode = -1;
	                	setPowerMode(Integer.valueOf(prefs.getString("power_management", "6")).intValue());
	                	break;
					// Shows every pressed encoder with selection mode 2, then posts 2050 300 ms
					// later to undo it.
					case 2048 :  
					case 2049 :  
					{
						if(pressedMask == 0)
	            			break;
						
						for(int i=0; i<encoders.length; i++)
	                	{
	                		if((pressedMask&1<<i) != 0)
	                			onCursorMoved(i, 2);
	                	}
						
	                	Message release = Message.obtain();
	                	release.what = 2050;
	                	release.setData(data);
	                	uiHandler.sendMessageDelayed(release, 300);
						break;
					}
					case 2050 :
						
						if(pressedMask == 0)
	            			break;
						
	            		// Resets the pressed encoders to mode 0 and clears each bit, so
	            		// pressedMask ends at 0.
	            		for(int i=0; i<encoders.length; i++)
	                	{
	            			int bit = 1<<i;
	                		if((pressedMask&bit) != 0)
	                			onCursorMoved(i, 0);
	                    	pressedMask &= ~bit;
	                	}
						break;
					default :
						
						break;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				DeviceUtils.logIfVerbose(-1, "handleMessage " + e.toString());
			}
			// Cases that return early inside the switch (0, 9 and 10) skip this clear.
			if(data != null)
				data.clear();
        }
		
		/**
		 * Lights the F-key mapped to this key, if one of the eight is, then lets the profile
		 * handle the key. Otherwise a few keys act locally: 255 selects a pending channel, 304 and
		 * 512 set nav cross flags, 317 applies flip state, 1000 clears the surface, 435/436 pick
		 * an instrument layout and 437 sets an LED.
		 */
		private void handleFunctionKey(int[] functionKey)
		{
			try
			{
				int bIndex = indexOfMapping(functionKey[0]);
				if(bIndex >= 0 && bIndex <= 7)
					((ImageButton)findViewById(R.id.csf_f1+bIndex)).applyState(functionKey[1], -1);
			}
			catch(Exception e) {}
			
			try
			{
				if(dawProfile != null && dawProfile.handleFunctionKey(functionKey, altLatched, shiftState > 0))
					return;
				
				switch(functionKey[0])
				{
					case 255 :
						
						// For sequencerMode 2, a waiting channel is named from pageLabels row 0
						// and selected on the host.
						if(sequencerMode == 2 && pendingChannelChange != -1)
						{
							showChannelName(pageLabels[0][pendingChannelChange]);
							setSessionFlag(pendingChannelChange, false);
						}
						break;
					case 304 :
						
						cMidiEnabled = functionKey[1] > 0;
						navCross.setFlag(16, cMidiEnabled ? 1 : 0);
						break;
					case 317 :
						
						// flip state reported by the host
						if((functionKey[1] > 0 && inMapping) || (functionKey[1] == 0 && !inMapping))
							break;
						
						// A flip report clears both pending marks, sets inMapping, and picks
						// defaultChannelB: the selected channel if none is set, or -1 on unflip.
						// The fader, name, status, encoders and profile are then updated to match.
						flipReceived = true;
						unflipPending = false;
						flipPending = false;
						inMapping = functionKey[1] > 0;
						if(inMapping && defaultChannelB < 0)
							defaultChannelB = mode;
						else if(!inMapping)
							defaultChannelB = -1;
						
						if(inMapping)
						{
							mainFader.setValue(ObjectTunnel.getLevel(defaultChannelB, true));
						}
						else
						{
							mainFader.setValue(ObjectTunnel.getLevel(mode, false));
							if(!dawProfile.overridesAssignmentDisplay())
								statusText.setText("Ch" + (mode+1));
						}
						mainFader.setFlipped(inMapping);
						
						try
						{
							if(currentMode != 202)
								showChannelName(inMapping ? bottomLabels[defaultChannelB] : hostSlotsA[mode]);
							else
								showChannelName(hostSlotsA[mode]);
						}
						catch(Exception e) {}
						
						for(int i=0; i<encoders.length; i++)
						{
							if(inMapping && i == defaultChannelB)
							{
								if(encoderPageOffset == 0)
									encoders[i].setValueInternal(1, ObjectTunnel.getLevel(defaultChannelB, true), false);
								else if(i >= encoderPageOffset)
									encoders[i-encoderPageOffset].setValueInternal(1, ObjectTunnel.getLevel(defaultChannelB, true), false);
							}
							
							if(encoderPageOffset == 0)
								encoders[i].applyRemoteState(inMapping, defaultChannelB, encoderValues[i]);
							else if(i >= encoderPageOffset)
								encoders[i-encoderPageOffset].applyRemoteState(inMapping, defaultChannelB, encoderValues[i]);
						}
						
						if(dawProfile != null)
							dawProfile.setFlipped(inMapping);
						break;
					case 1000 :
						
						clearSurface();
						break;
					case 400 :
					case 401 :
					case 511 :
						
						break;
					case 512 :
						
						navCross.setFlag(64, functionKey[1]);
						break;
					case 435 :
					case 436 :
						
						// Only presses count. Key 435 sets layout 0 and 436 layout 1, and an
						// instrument page request is marked.
						if(functionKey[1] > 0)
						{
							ObjectTunnel.instrumentLayout = functionKey[0] - 435;
							lastButtonIndex = 0;
							instrumentPageRequested = true;
						}
						break;
					case 437 :
						
						// LED 0 lights for any value above 0 and goes out otherwise.
						ledPanel.setState(0, functionKey[1] <= 0 ? 0 : 1);
						break;
					default :
						
						break;
				}
			}
			catch(Exception e) {}
		}
    }
}
