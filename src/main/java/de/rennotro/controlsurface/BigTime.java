/*
 * Activity that shows a large timecode readout with optional transport buttons, eight channel
 * buttons whose meaning cycles between record-arm, solo and mute, and two streaming level meters.
 * Controller and MIDI callbacks do not touch views directly: they pack their data into Message
 * objects for handler, and onMessage applies them to the views by message code. The visible part
 * of the timecode is the slice tcStart..tcEnd of a template string. Scroll gestures change that
 * slice, it is saved with putPref, and it sets both the text and the text size. setupLayout
 * rebuilds the whole view tree and runs again on configuration changes and on changes to the
 * orientation preference. In MTC mode the timecode comes from MidiTimecode, fed by MIDI system
 * messages, instead of from the controller.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.Logger;
import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.music.MidiTimecode;

import java.io.File;
import java.nio.CharBuffer;

/**
 * Full screen timecode display with transport, channel and meter views
 *
 */
public class BigTime extends MIDISubActivity implements Logger, IntPairListener {
	private TextView 		timecodeView;
	private View 			upperMeter, lowerMeter, upperMeterLabel, lowerMeterLabel;
	private CharBuffer 		timecodeBuffer;
	private String 			lastTimecode;
	/**
	 * tcStart is inclusive and tcEnd exclusive; together they are the substring bounds of the
	 * timecode characters shown.
	 */
	private int 			tcEnd			= 11, tcStart, lastTCMode = -1;
	/**
	 * Index into tcFormats: 0 is the 13-character default, 1 the 10-character format used when the
	 * controller's DAW type is 3, and 2 the 11-character MTC format.
	 */
	private int 			tcFormatIndex	= 0;
	private boolean 		buttonsVisible	= false;
	/**
	 * 0 means the channel buttons toggle record-arm, 1 solo, 2 mute; the mode also changes what
	 * the two locate buttons show and do.
	 */
	private int 		 	armMode			= 0;
	
	/**
	 * Per track, index 0 is record, 1 solo and 2 mute, matching flag bits 1, 2 and 4; onMessage
	 * can also set index 3 from bit 8.
	 */
	private boolean[][]   	channelStates 	= new boolean[8][4];
	private boolean			mtcMode 		= false, streaming;
	/**
	 * Time of the first meter message while ObjectTunnel.isFree; stays -1 until then.
	 */
	private long 			streamStartTime = -1;
	private MidiTimecode	musicHandler;
	private int 			timecodeBaseSize;
	/**
	 * Current fill of the two meters, 0 to 1, taken from 14-bit MIDI values.
	 */
	private float[] 		meterValues = new float[2];
	/**
	 * Pixel width of a full-scale meter; zero or less forces a new measurement at the next meter
	 * update.
	 */
	private int				meterWidth;
	private Point  			secondTouchPoint;
	private int 			touchStartX;
	/**
	 * Used by handleSwipe to detect a second tap within 300 ms.
	 */
	private long 			lastClickTime;
	/**
	 * Holds the shown text across a configuration change so setupLayout can put it back into the
	 * new view.
	 */
	private CharSequence 	timecodeText = "000.00.00.000";
	/**
	 * The template lengths 13, 10 and 11 are the largest values tcEnd takes for each format.
	 */
	private String[]		tcFormats = new String[] {"000.00.00.000", "0000.00.00", "00.00.00.00"};
    /**
     * True while function key 512 is on; the timecode is then drawn in accentColors[3] instead of
     * the preferred color.
     */
    private boolean 		timecodeColorOverride;
	public BigTime() { super(); }
	
	/**
	 * Refresh button states (mute, arm,...)
	 */
	private void refreshButtons() {
		// Every lookup runs inside one try block, so a missing view stops the refresh for all
		// views after it.
		try {
			// The locate buttons show locate arrows in arm mode, marker arrows in solo mode and
			// bank up/down in mute mode.
			switch(armMode) {
				case 0: 
					((ImageButton) findViewById(ViewIds.bt_locl)).setImageResource(DrawableIds.t_loc_l);
					((ImageButton) findViewById(ViewIds.bt_locr)).setImageResource(DrawableIds.t_loc_r);
					break;
				case 1:
					((ImageButton) findViewById(ViewIds.bt_locl)).setImageResource(DrawableIds.t_marker_rw);
					((ImageButton) findViewById(ViewIds.bt_locr)).setImageResource(DrawableIds.t_marker_fw);
					break;
				case 2:
					((ImageButton) findViewById(ViewIds.bt_locl)).setImageResource(DrawableIds.m_up);
					((ImageButton) findViewById(ViewIds.bt_locr)).setImageResource(DrawableIds.m_down);
					break;
			}
			
			// Assumes the eight channel button ids are consecutive from bt_arm0. Each button shows
			// channelStates[i][armMode] as both its icon and its state.
			for(int i = 0; i < 8; i++) {
				ImageButton v =  ((ImageButton) findViewById(ViewIds.bt_arm0+i));
				switch(armMode) {
					case 0: 
	            		v.setImageResource(channelStates[i][0] ? DrawableIds.arm_1 : DrawableIds.arm_0);
	            		v.applyState(channelStates[i][0] ? 1 : 0, -1);
	        			break;
					case 1:
						v.setImageResource(channelStates[i][1] ? DrawableIds.solo_1 : DrawableIds.solo_0);
	            		v.applyState(channelStates[i][1] ? 1 : 0, -1);
	        			break;
					case 2:
						v.setImageResource(channelStates[i][2] ?  DrawableIds.mute_1 : DrawableIds.mute_0);
						v.applyState(channelStates[i][2] ? 1 : 0, -1);
	        			break;
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Set the font and color for big timecode
	 */
	private void applyTimecodeStyle() {
		try {
			// "Default" uses the activity typeface, and "Monospace" bold monospace (style 1). Any
			// other value is a file name in the fonts folder of the app's external files
			// directory; if that fails to load, the default typeface is used.
			String fontName = prefs.getString("bt_tc_font", "Default");
			if(fontName.equalsIgnoreCase("Default")) timecodeView.setTypeface(typeface);
			else if(fontName.equalsIgnoreCase("Monospace")) 
				timecodeView.setTypeface(Typeface.create(Typeface.MONOSPACE, 1));
			else {
				try {
					File dataDir = getExternalFilesDir(null);
					File fontDir = new File(dataDir, "fonts");
					File fontsrc = new File(fontDir, fontName);
					Typeface tf = Typeface.createFromFile(fontsrc);
					timecodeView.setTypeface(tf);
				} catch(Exception e) {
					timecodeView.setTypeface(typeface);
				}
			}
			// The color preference is a hex string. It is parsed as a Long so that ARGB values
			// with the top bit set, such as "ff00ff00", do not overflow, then masked to 32 bits
			// and cast to int. The default is accentColors[6] formatted with %x, which gives its
			// unsigned hex form.
			Long col = Long.parseLong(prefs.getString("bt_tc_color", String.format("%x", accentColors[6])), 16);
		    timecodeView.setTextColor(timecodeColorOverride ? accentColors[3] : (int) (col & 0xFFFFFFFFL));
		} catch(Exception e) { timecodeView.setTypeface(typeface); }
	}
	
	protected void resetMtcMode() {
		mtcMode = false;
	}
	
	/**
	 * layouting and resizing timecodes
	 */
	protected void layoutTimecode() {
		try {
			// Resets the slice to the full length of the active format: 11 in MTC mode, 10 for DAW
			// type 3, otherwise 13.
			tcStart = 0;
			tcEnd = mtcMode ? 11 : 13;
			if(mtcMode || (controller != null && controller.getDawType() == 3)) 
				tcEnd = mtcMode ? 11 : 10;
			putPref("tcEnd", tcEnd);
			putPref("tcStart", tcStart);
			timecodeView.setText(tcFormats[tcFormatIndex]);
			// The formula reduces to base * 13 / (tcEnd - tcStart), so fewer visible characters
			// give larger text; for example base 164 with range 0..10 gives 213.
			timecodeView.setTextSize((int) ((float) (timecodeBaseSize  * (13.f/tcEnd)) * (tcEnd / ((float) (tcEnd - tcStart)))));
			if(Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 15) 
				timecodeView.setText(timecodeView.getText(), TextView.BufferType.SPANNABLE);
		} catch(Exception e) {  }
	}	
	
	@Override
	public boolean onPair(int pad, int value) {
		// Pad events from the buttons go through the same path as device events, with caller 0.
		onDeviceEvent(pad, value, 0);
		return(true);
	}

	@Override
	public void onChannelLabel(int chIdx, int charPos, String text) {
		// Names are stored lazily in eight slots, so chIdx must be 0 to 7. The handler is told
		// only which index changed.
		if(storedNames == null) storedNames = new String[8];
		storedNames[chIdx] = text;
		postStringMessage(9, "display_4", String.valueOf(chIdx));
	}

	@Override
	public void onDisplayText(int row, int charPos, String text) {
		// Only row 1 text, and only in sequencer mode 3, is forwarded; onMessage case 3 passes it
		// to controller.setDisplayText.
		if(row == 1 && sequencerMode == 3) postStringMessage(3, "display_2", text);
	}

	@Override
	public void onChannelState(int track, int what, int state) {
		// Packs track, a bit mask of flags and the new state for onMessage case 0. If the handler
		// does not exist yet, the change is dropped.
		Message msg = Message.obtain();
		msg.what = 0;
		Bundle b = new Bundle();
		b.clear();
		b.putIntArray("chState", new int[] {track, what, state});
		msg.setData(b);
		try { handler.sendMessage(msg); } catch(NullPointerException n) { } 
	}

	@Override
	public void onTransportChange(int key, int state) {
		// Keys 502 to 504 (pause, play, record) are stored in ObjectTunnel.transportState at once,
		// so setupLayout can restore the button states after a rebuild.
		int kNum = key - 500;
		if(kNum >= 2 && kNum <= 4) {
			ObjectTunnel.transportState[kNum] = state;
			Message msg = Message.obtain();
			msg.what = 1;
			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("transport", new int[] {key, state});
			msg.setData(b);
			handler.sendMessage(msg);
		} else if(key == 512) {
			int seqModeIs = sequencerMode;
			Message msg = Message.obtain();
			msg.what = 6;
			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("functionKey", new int[] {key, state});
			msg.setData(b);
			try { handler.sendMessage(msg); } catch(NullPointerException n) { } 
		}
	}
	
	@Override
	void onDeviceEvent(int pad, int value, int caller) {
		try {
			// The controller gets the event first, with flags for mute mode (armMode > 1) and for
			// non-arm mode (armMode > 0). Local handling runs only if there is no controller or
			// the controller does not consume the event.
			if(controller == null || !controller.handleButtonEvent(pad, value, (armMode > 1), (armMode > 0))) {
				if(pad == ViewIds.bt_locl) {
					// The locate buttons act only in mute mode, as bank steps of -1 and +1. If the
					// controller does not handle the step, command 312 or 313 goes to
					// bankController.
					if(armMode == 2) {
						if(!controller.handleBankStep(-1, value))
							bankController.sendCommand(312, value);
					}
				} else if(pad == ViewIds.bt_locr) {
					if(armMode == 2) {
						if(!controller.handleBankStep(1, value))
							bankController.sendCommand(313, value);
					}
				} else if(pad == ViewIds.bt_alt) {
					// Acts on press only, because a release (value 0) returns early. Each press
					// cycles armMode 0 → 1 → 2 → 0.
					if(value == 0) return;
					armMode = armMode + 1;
					if(armMode > 2) armMode = 0;
					refreshButtons();
				} else if(pad == ViewIds.bt_pause) { //pause
					bankController.broadcastParam(502,  value);
				} else if(pad == ViewIds.bt_play) { //play
					bankController.broadcastParam(503, value);
				} else if(pad == ViewIds.bt_rec) { //record
					if(!allowFeature("Recording", value)) return;
					if(bankController != null) bankController.broadcastParam(504, value);
	        	} else if(pad == ViewIds.bt_arm0 || pad == ViewIds.bt_arm1 || pad == ViewIds.bt_arm2 || pad == ViewIds.bt_arm3 || pad == ViewIds.bt_arm4 ||
	        			pad == ViewIds.bt_arm5 || pad == ViewIds.bt_arm6 || pad == ViewIds.bt_arm7) {
					// Only record-arm is gated by the "Recording" feature check; solo and mute are
					// not.
					if(armMode == 0 && !allowFeature("Recording", value)) return;
					// Maps the pressed button id to track 0 to 7; bt_arm0 falls through to 0.
					int trk = pad == ViewIds.bt_arm1 ? 1 : pad == ViewIds.bt_arm2 ? 2 : pad == ViewIds.bt_arm3 ? 3 : pad == ViewIds.bt_arm4 ? 4 : 
						pad == ViewIds.bt_arm5 ? 5 : pad == ViewIds.bt_arm6 ? 6 : pad == ViewIds.bt_arm7 ? 7 : 0;
					// The flag sent is 1 for arm, 2 for solo and 4 for mute, the same bits read
					// from channelFlags below.
					bankController.setChannelState(trk, armMode == 0 ? 1 : armMode == 1 ? 2 : 4, value);
				}
			}
		} catch(Exception e) { }
	}

    @Override
    @SuppressLint("NewApi")
	/**
	 * layouting of button, timecode and meter views
	 */
	protected void setupLayout() {
		super.setupLayout();
        // or_lock 0 follows the device: channelModeCC is derived from the current shape (portrait
        // when narrower than tall) and the orientation is locked to it only while the layout is
        // built. At the end the orientation is returned to USER. Values 1 and 2 force portrait or
        // landscape.
        if(Integer.valueOf(prefs.getString("or_lock", "0")) == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			channelModeCC = context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels;
			if(channelModeCC) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}	
		} else if(Integer.valueOf(prefs.getString("or_lock", "0")) == 1) {
			channelModeCC = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if(Integer.valueOf(prefs.getString("or_lock", "0")) == 2) {
        	channelModeCC = false;
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
		// The content view is replaced on every call, so every view reference is fetched again
		// below.
		setContentView(LayoutIds.bigtime);
		applySkin(ObjectTunnel.getSkin());	
		timecodeView = ((TextView) findViewById(ViewIds.bt_tc));
		applyTimecodeStyle();
		
		try {
			String col = prefs.getString("bt_tc_color", String.format("%x", accentColors[6]));
			timecodeView.setTextColor((int) (Long.parseLong(col, 16) & 0xFFFFFFFFL));
		} catch(Exception e) { }
	
		// tcMax is the shorter screen side in portrait mode and the longer side in landscape. vt
		// is the largest digit count: 11 for MTC, the controller's limit, or 13.
		int tcMax = channelModeCC ? Math.min(screenWidth, screenHeight) : Math.max(screenWidth, screenHeight), vt = mtcMode ? 11 : controller != null ? controller.getTimecodeLimit(1) : 13;
        //make timecodes fill available space
        timecodeBaseSize = channelModeCC ? 96 : 164;
    	if(!channelModeCC && vt > 11 && prefs.getString("bt_tc_font", "Default").equalsIgnoreCase("Monospace")) timecodeBaseSize = 156;
        // screenWidth/screenHeight and ranges are absolute, adjust to density and font scaling
		if(!channelModeCC && context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density != 1280)
        	timecodeBaseSize *= (context.getResources().getDisplayMetrics().widthPixels / (float) 1280) / context.getResources().getDisplayMetrics().density;
        else if(channelModeCC && context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density != 800)
        	timecodeBaseSize *= (context.getResources().getDisplayMetrics().widthPixels / (float) 800) / context.getResources().getDisplayMetrics().density;
        try {
	        float fontScale = context.getResources().getConfiguration().fontScale;
	        // setTextSize uses sp, which the system multiplies by fontScale; dividing by fontScale
	        // here keeps the text at the same visual size.
	        if(fontScale != 1) timecodeBaseSize *= (1f / fontScale);
        } catch(Exception e) { }
		timecodeView.setTextSize((int) ((float) (timecodeBaseSize * (13.f/vt) * (vt / ((float) (tcEnd - tcStart))))));
		timecodeView.setText(timecodeText);
        // On very small (320 or less) or large (800 or more) screens, the eight channel buttons
        // are re-added at their own index with wrap_content and a right margin of 1 px (width 320
        // or less) or 8 px, keeping their order.
        if(tcMax <= 320 || tcMax >= 800) {
	        try {
	        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	int m = screenWidth <= 320 ? 1 : 8;
	            lp.setMargins(0, 0, m, 0);
				ViewGroup vg = (ViewGroup) findViewById(ViewIds.bt_upper);
				for(int i = 0; i < 8; i++) {
					try {
						View b = findViewById(ViewIds.bt_arm0+i);
						vg.removeView(b);
				    	vg.addView(b, i, lp);
					} catch(Exception e) {  }
				}
	        } catch(Exception e) {  }
        }
        // Row 0 holds the ids of the buttons under bt_top; each one reports presses to this
        // activity through onPair.
        channelMaps = DeviceUtils.getChildIds((ViewGroup) findViewById(ViewIds.bt_top));
        barHeights = new int[] {ViewIds.bt_tc};
        for(int i = 0; i < channelMaps[0].length; i++) {
        	try { ((ImageButton) findViewById(channelMaps[0][i])).setListener(this); }
        	catch(Exception n) {  } 
        }
        // Screens larger than 1024 px on either side with density below 4 resize the buttons. In
        // the else branch isCompactLayout is false, so the minimums are 70 by 37 px.
        boolean useStraight = (screenWidth > 1024 || screenHeight > 1024) && density < 4;
        if(useStraight) {
        	for(int nCh = 0; nCh < channelMaps[0].length; nCh++) {
    			try {
					View c = (Button) findViewById(channelMaps[0][nCh]);
					if(isCompactLayout) {
						c.getLayoutParams().width = (int) (90*density);
			    		c.getLayoutParams().height = (int) (60*density);
					} else {
						c.setMinimumWidth(isCompactLayout ? 120 : 70);
			    		c.setMinimumHeight(isCompactLayout ? 63 : 37);
					}
				} catch(Exception e) { e.printStackTrace(); }
	    	} 
        } else if(density >= 4) {
    		for(int nCh = 0; nCh < channelMaps[0].length; nCh++) {
    			try {
					View c = findViewById(channelMaps[0][nCh]);
					int w = channelModeCC ? (nCh < 8 ? 42 : 50) : 60;
					c.getLayoutParams().width = (int) (w*density);
			    	c.getLayoutParams().height = (int) ((channelModeCC ? 35 : 40)*density);
				} catch(Exception e) { }
        	}
        }  
        double scrDiag = DeviceUtils.getScreenDiagonalInches(this);
        cellWidth = DeviceUtils.computeLayoutCode(display, getResources().getDisplayMetrics().density);
        // In portrait, when the layout code's low byte is 21 or the diagonal is between 6.5 and
        // 7.8 inches, the button rows get side padding.
        if(channelModeCC && ((cellWidth&0xff) == 21 || (scrDiag > 6.5 && scrDiag <7.8))) {
        	try {
				findViewById(ViewIds.bt_upper).setPadding(20, 0, 20, 0);
				findViewById(ViewIds.bt_lower).setPadding(70, 0, 70, 0);
			} catch (Exception e) { }
        }
        try {
	        for(int i = 0; i < 8; i++) {
	        	channelStates[i][0] = (ObjectTunnel.channelFlags[i]&1) != 0;	// record
	        	channelStates[i][1] = (ObjectTunnel.channelFlags[i]&2) != 0;	// solo
	        	channelStates[i][2] = (ObjectTunnel.channelFlags[i]&4) != 0;	// mute
	        }
	        // Row visibility follows buttonsVisible, which the search key and message 1929 toggle.
	        findViewById(ViewIds.bt_upper).setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
	    	findViewById(ViewIds.bt_lower).setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
        	refreshButtons();
        } catch(Exception e) {  }
		
		try {
	        ((ImageButton) findViewById(ViewIds.bt_rec)).setImageBitmap(ObjectTunnel.recordIcon);
		} catch(Exception e) { e.printStackTrace(); }
		try {
			// transportState index 3 is play and 4 is record (keys 503 and 504 minus 500). Pause
			// is shown active whenever play is off.
			boolean play = ObjectTunnel.transportState[3] > 0, rec = ObjectTunnel.transportState[4] > 0;
			((ImageButton) findViewById(ViewIds.bt_play)).applyState(play ? 1 : 0, -1);
			((ImageButton) findViewById(ViewIds.bt_pause)).applyState(play ? 0 : 1, -1);
	        ImageButton rb = ((ImageButton) findViewById(ViewIds.bt_rec));
	        if(rec) rb.setImageResource(DrawableIds.t_rec_1);
	        else rb.setImageResource(-2);
	        rb.applyState(rec ? 1 : 0, -1);
		} catch(Exception e) { e.printStackTrace(); }
		// These references must be refreshed here because the old views were discarded with the
		// previous content view.
		upperMeter = findViewById(ViewIds.bt_ust);
		lowerMeter = findViewById(ViewIds.bt_lst);
		upperMeterLabel = findViewById(ViewIds.bt_ustc);
		lowerMeterLabel = findViewById(ViewIds.bt_lstc);
    	
    	if(Integer.valueOf(prefs.getString("or_lock", "0")) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
	@Override
	/**
	 * reset dimensions 
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The text is read before setupLayout replaces the view, so the rebuilt readout shows the
		// same value.
		try { timecodeText = timecodeView.getText(); } catch(NullPointerException n) { }
		// -1 forces the meters to measure their width again once the new layout exists.
		meterWidth = -1;
		setupLayout();
		try { applyImmersiveMode(); } catch(Exception e) {   }
	}
	
	@Override
	/**
	 * Activity set up
	 */
	public void onCreate(Bundle savedInstanceState) {
		mode = 5;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The typeface is loaded before setupLayout because applyTimecodeStyle falls back to it.
		// The handler must exist before callbacks post to it.
		context = this;	
		typeface = ObjectTunnel.loadTypeface(context, 0);
		
		handler = new UiMessageHandler();
		setupLayout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try { if(bankController != null) bankController.removeListener(this); } catch(Exception e) {  }
		try { ccInput.removeListener(midiListener); } catch(Exception e) {  }
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		try { 
			// ccChannel holds the last applied or_lock value, so the layout is rebuilt only when
			// that preference has changed.
			if(ccChannel != Integer.valueOf(prefs.getString("or_lock", "0")).intValue()) {
				setupLayout();
				ccChannel = Integer.valueOf(prefs.getString("or_lock", "0"));
			}
		} catch(Exception e) { e.printStackTrace(); }
		try { 
			// MTC mode selects format 2 and caps tcEnd at 11. It creates MidiTimecode once, bound
			// to handler, which later delivers message 220.
			mtcMode = prefs.getBoolean("bt_mtc", false);
			if(mtcMode) {
				if(tcFormatIndex != 2) tcEnd = 11;
				if(tcEnd > 11) tcEnd = 11;
				tcFormatIndex = 2;
				if(musicHandler == null) musicHandler = new MidiTimecode(handler);
			} else {
				if(controller != null && controller.getDawType() == 3) {
					if(tcFormatIndex != 1) tcEnd = 10;
					if(tcEnd > 10) tcEnd = 10;
					tcFormatIndex = 1;
				} else {
					// tcEnd resets to the full 13 only when switching from another format;
					// otherwise the user's saved range is kept.
					if(tcFormatIndex != 0) tcEnd = 13;
					tcFormatIndex = 0;
				}
			} 
			streaming = prefs.getBoolean("bt_stre", false);
			// While streaming, the meter labels take up space but stay hidden until a signal
			// arrives; otherwise they are removed from the layout.
			findViewById(ViewIds.bt_ustc).setVisibility(streaming ? View.INVISIBLE : View.GONE);
			findViewById(ViewIds.bt_lstc).setVisibility(streaming ? View.INVISIBLE : View.GONE);
			// This may read 0 before a layout pass; meter updates in onMessage measure again and
			// fall back to a computed width.
			meterWidth = findViewById(ViewIds.bt_ustc).getMeasuredWidth();
			applyTimecodeStyle();
			// Only in landscape on API 16 and later, the system bars are hidden in sticky
			// immersive mode.
			if(!channelModeCC && Build.VERSION.SDK_INT >= 16) 
				timecodeView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} catch(Exception e) {  }
		updateMidiRelay();		
	}
	
	@Override
	/**
	 * toggles button visibility 
	 */
	public boolean onSearchRequested() {
		try {
			buttonsVisible = !buttonsVisible;
			findViewById(ViewIds.bt_upper).setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
			findViewById(ViewIds.bt_lower).setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
		} catch(Exception e) {  }
		return(true);
	} 
	
	@Override
	protected void connectToService() {
		super.connectToService();
		try {
			// Attaches this activity to the shared controller and aligns its device type and
			// surface mode before the saved range is read.
			controller = ObjectTunnel.getController();
			if(controller != null) {
				if(controller.getDawType() != sequencerMode) setDeviceType(sequencerMode);
				controller.setSurfaceMode(5);
				controller.attach(BigTime.this);
				// Restores the saved slice. The default end is the controller's limit at index 1,
				// and a non-positive value falls back to getTimeDigits.
				tcEnd = prefs.getInt("tcEnd", controller.getTimecodeLimit(1));
				if(tcEnd <= 0) tcEnd = controller.getTimeDigits();
				tcStart = prefs.getInt("tcStart", 0);	
				int vt = 13;	
				if(controller.getDawType() == 3 && !mtcMode) { 
					tcFormatIndex = 1;
					if(tcEnd > 10) tcEnd = 10;
					vt = 10;
				} else if(mtcMode) { 
					tcFormatIndex = 2;
					if(tcEnd > 11) tcEnd = 11;
					vt = 11;
				} else vt = 13;
				try {
					// If the saved range exceeds the template length, substring throws and is
					// caught, leaving the text and size unchanged.
					String s = tcFormats[tcFormatIndex].substring(tcStart, tcEnd);
					timecodeView.setText(s);
					timecodeView.setTextSize((float) (timecodeBaseSize  * (13.f/vt)) * (vt / ((float) (tcEnd - tcStart))));
				} catch (Exception e) {  }
				if(ObjectTunnel.isFree) {
					int dur = 60*1000;
					// In the free case, with a narrowed range and flag 0x800 clear, message 8457
					// is queued after 600000 ms unless one is already pending.
					if((tcStart > 0 || tcEnd < (tcFormatIndex == 0 ? 13 : (tcFormatIndex == 1 ? 10 : 11)))
							&& (ObjectTunnel.featureFlags&0x800) == 0) {
			   			if(!handler.hasMessages(8457)) {
			   				Message msg = Message.obtain();
							msg.what = 8457;
							handler.sendMessageDelayed(msg, 10*dur);
			   			}
			    	}
				}
			}
			if(!controller.hasFeature(8)) return;
			// Message 272 sends key 402 twice (see onMessage). It is queued only if the controller
			// has feature 8 and sequencerMode is not 7.
			if(sequencerMode != 7) postDelayedMessage(272, 100, null, null);
		} catch(Exception e) { e.printStackTrace(); }
	}

	@Override
	void handleTouch(int touchX, int touchY, MotionEvent e, int touchIndex) {
		try {
			// Clearing touchStartX stops any gain drag that handleSwipe is tracking.
			touchStartX = -1;
			if(lastTouchPoint == null) { lastTouchPoint = new Point(); }
			if(secondTouchPoint == null) { secondTouchPoint = new Point(); }
			if(TouchUtils.isPointerDown(e, touchIndex))
				lastTouchPoint.set((int) e.getX(touchIndex), (int) e.getY(touchIndex));
			else if(TouchUtils.isPointerUp(e, touchIndex))
				secondTouchPoint.set((int) e.getX(touchIndex), (int) e.getY(touchIndex));
			
			// Direction is measured from the last pointer-down point, with a threshold of 15 px in
			// portrait and 25 in landscape.
			int dir = TouchUtils.getScrollDirection(e, touchIndex, lastTouchPoint, 0, channelModeCC ? 15 : 25);
			if(dir != 0) {
				// Range editing is blocked entirely in the free case when flag 0x800 is set.
				if(ObjectTunnel.isFree && (ObjectTunnel.featureFlags&0x800) != 0) return;
				boolean updateCue = false;
				// left half moves the start of the visible range, right half its end
				int end = lastTouchPoint.x < screenWidth/2 ? -1 : 1;
				// vt is the largest allowed tcEnd, and tmSp the smallest number of visible
				// characters, 5 unless the controller supplies a limit.
				int vt = mtcMode ? 11 : controller == null ? 13 : controller.getTimecodeLimit(1);
				int tmSp = mtcMode ? 5 : controller == null ? 5 : controller.getTimecodeLimit(0);
				// On the left half, a negative scroll hides a leading character and a positive one
				// shows it again. For example, 0..13 with tmSp 5 narrows to 8..13 after eight
				// scrolls and then stops. Hitting a limit sets updateCue, which skips resizing and
				// saving.
				if(end < 0) {
					if(dir < 0) { 
						if(tcEnd - tcStart > tmSp) { tcStart++; } 
						else updateCue = true; 
					}
					else if(dir > 0) {
						if(tcStart > 0) { tcStart--; } 
						else updateCue = true; 
					}
				} else {
					if(dir < 0) { 
						if(tcEnd < vt) { tcEnd++; }
						else updateCue = true; 
					}
					else if(dir > 0) { 
						if(tcEnd - tcStart > tmSp) { tcEnd--; }
						else updateCue = true; 
					}
				}
				
				// While relayEnabled (play active), the text is not refreshed here but by the next
				// timecode update.
				if(!relayEnabled && !updateCue) {
					if(controller != null && timecodeBuffer != null) 
						timecodeView.setText(controller.formatTimeRange(timecodeBuffer, tcStart, tcEnd));
					else timecodeView.setText(tcFormats[tcFormatIndex].substring(tcStart, tcEnd));
				}
				if(updateCue) return;
				// Same size formula as layoutTimecode, capped at 320: base 164 with 5 characters
				// gives 426, which is cut to 320.
				int nw = (int) ((float) (timecodeBaseSize  * (13.f/vt)) * (vt / ((float) (tcEnd - tcStart))));
				if(controller != null && timecodeBuffer != null) timecodeView.setText(controller.formatTimeRange(timecodeBuffer, tcStart, tcEnd));
		    	if(nw > 320) nw = 320;
		    	timecodeView.setTextSize(nw);
		    	if(Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 15)
    				timecodeView.setText(timecodeView.getText(), TextView.BufferType.SPANNABLE);
		    	// Same free-case rule as connectToService, with a 10-minute delay.
		    	if(ObjectTunnel.isFree && (tcStart > 0 || tcEnd < vt) && (ObjectTunnel.featureFlags&0x800) == 0) {
					int dur = 5*60*1000;
		    		if(!handler.hasMessages(8457)) {
		    			Message msg = Message.obtain();
						msg.what = 8457;
						handler.sendMessageDelayed(msg, 2*dur);
		    		}
				}
				putPref("tcEnd", tcEnd);
				putPref("tcStart", tcStart);
			} else {
				if(mtcMode) return;
				// When called from handleSwipe, touchX is the view id and touchY carries the swipe
				// code. Code 0 sends a press and release of key 402 unless the controller claims
				// that key.
				if(touchY == 0) {
					if(controller != null && controller.isEnabledKey(touchX)) return;
					bankController.sendKey(402, 1);
					bankController.sendKey(402, 0);	
				}
			}	
		} catch(Exception e2) {   }	
	}

	@Override
	protected void onMidiData(int port, int vid, byte[] data, long timestamp) {
		// Status 0xEE and 0xEF are pitch bend on channels 15 and 16, feeding meter 0 or 1. data[1]
		// is the low 7 bits and data[2] the high 7 bits, so 0xEE 0x00 0x40 gives 8192 / 16384 =
		// 0.5 on meter 0.
		if(streaming && (data[0]&0xff) >= 0xEE && (data[0]&0xff) <= 0xEF) {
			Message m = Message.obtain();
			m.what = 21;
			Bundle b = new Bundle();
			b.putInt("str", (data[0]&0xf)-14);
			b.putFloat("val", (((int) data[2] )<<7|data[1])/16384.f);
			m.setData(b);
			handler.sendMessage(m);
		} if(mtcMode && (data[0] & 0xF0) == 0xF0) {
			// In the free case, flag 0x200 ignores MTC entirely. Otherwise message 8455 is queued
			// after nine minutes unless one is pending.
			if(ObjectTunnel.isFree) {
				if((ObjectTunnel.featureFlags&0x200) != 0) return;
	    		if(!handler.hasMessages(8455)) {
	    			Message msg = Message.obtain();
					msg.what = 8455;
					handler.sendMessageDelayed(msg, 9*60*1000);
	    		}
			}
			// 0xF1 is an MTC quarter frame, and 0xF2 (song position) and 0xF8 (clock) are timed
			// with wall-clock milliseconds. For SysEx, sub-IDs 01 01 are an MTC full frame and 06
			// 44 an MMC locate; both are passed on as full frames.
			if((data[0]&0xff) == 241) musicHandler.onQuarterFrame(data);
			else if((data[0]&0xff) == 242 || (data[0]&0xff) == 248) {
				musicHandler.onRealtimeMessage(data, System.currentTimeMillis());
			}
			else if((data[0]&0xff) == 240) {
				if(data[3] == 6 && (int) data[4] == 68 || (data[3] == 1 && (int) data[4] == 1)) musicHandler.onFullFrame(data);
			}
		} 
	}
	
	@Override
	public void onValueChange(int value) {}

	@Override
	public void onToggle(int param, boolean lockd, int relValue) {}

	@Override
	public void onLevels(int[] val) {}

	public void onNoteValue(int type, int value) {}

	@Override
	public void onFaderChange(int track, int value) {}

	public void onTrackEvent(int key, int pressed, int value) {}

	public void onCueChange(int track, int marker) {}

	public void onMarkerChange(int current, int totalMarker) {}

	@Override
	public void onControlMessage(int idx, int state) {
		switch(idx) {
			// On press only, 435 sets the shared toggle mode to 0 and 436 sets it to 1.
			case 435: if(state>0) ObjectTunnel.toggleMode = 0; break; 
			case 436: if(state>0) ObjectTunnel.toggleMode = 1; 
		}
	}
	
	@Override
	void handleSwipe(int what, MotionEvent e, int touchIndex) {
		try {
			// Below the timecode (not in MTC mode) is a gain strip. Each move event whose x
			// differs from the anchor sends one step of -1 or +1, whatever the distance, and moves
			// the anchor.
			if(e.getY() > timecodeView.getBottom() && !mtcMode) {
				if(what < 0 || what == 2) {
					if(touchStartX >= 0 && e.getX() != touchStartX) {
						try { bankController.setGain(e.getX() < touchStartX ? -1 : 1); }
						catch(NullPointerException n) { }
						touchStartX = (int) e.getX();
						lastSendTime = System.currentTimeMillis();
					} 
				} else if(what == 1) {
					// A press sets the anchor. A second press within 300 ms, when the controller
					// has feature 128, sends function key 512 as a press and release 10 ms apart,
					// then stops the drag.
					touchStartX = (int) e.getX();
					controller.setTouchState(false, 0);
					// double tap toggles function key 512
					if(System.currentTimeMillis() - lastClickTime < 300) {
			    		if(controller.hasFeature(128)) {
			    			if(!controller.handleButtonEvent(512, 1, false, false)) {
								bankController.sendKey(512, 1);
								try { Thread.currentThread().sleep(10); } catch(InterruptedException m) { }
		        				bankController.sendKey(512, 0);
							} else controller.handleButtonEvent(512, 0, false, false);
			        		touchStartX = -1;
			    		}  
			    	}
					lastClickTime = System.currentTimeMillis();
				}
			} else if(e.getY() < timecodeView.getTop() || (e.getY() > timecodeView.getBottom() && mtcMode)) {
				// Above the timecode, or below it in MTC mode, a single tap toggles the buttons
				// after 400 ms. A second tap within 350 ms cancels that toggle and opens the menu.
				if(what != 0 && !TouchUtils.isMove(e, touchIndex)) { 
					if(System.currentTimeMillis() - lastInputTime < 350) { 
						handler.removeMessages(1929);
						showMenu(); 
						return;
					} 
					lastInputTime = System.currentTimeMillis();
					handler.sendMessageDelayed(Message.obtain(handler, 1929), 400);
				} 
			} else handleTouch(ViewIds.bt_tc, what, e, touchIndex);
		} catch(Exception e2) { }
	}
	
    @Override
    protected void loadRecordIcon(int[] vals, int[] otidx) {
    	// After the icon reloads, the record icon and accent colors are applied again, keeping the
    	// function-key color override.
    	super.loadRecordIcon(vals, otidx);
    	try {
	        ((ImageButton) findViewById(ViewIds.bt_rec)).setImageBitmap(ObjectTunnel.recordIcon);
	        if(timecodeColorOverride) timecodeView.setTextColor(accentColors[3]);
	        if(relayEnabled) ((ImageButton) findViewById(ViewIds.bt_play)).setBackgroundColor(accentColors[9]);
	        else ((ImageButton) findViewById(ViewIds.bt_pause)).setBackgroundColor(accentColors[9]);
	        refreshButtons();	
    	} catch(Exception e) { e.printStackTrace(); }
    }
	
	@Override
	void onMessage(Message msg) {
		// b and val are shared by case 0, where b is a loop counter, and case 21, where b is the
		// meter index.
		int b = 0;
		float val = 0;
		try {
			Bundle d = msg.getData();
			switch(msg.what) {
				case 0: int[] chState = d.getIntArray("chState");
				if(chState != null) {
					// what is a bit mask: for each set bit b from 0 to 3, channelStates[track][b]
					// takes state > 0. Only the button for the current armMode is redrawn. For
					// example, mask 5 with state 1 sets record and mute, but the icon changes only
					// in arm or mute mode.
					for(b = 0; b < 4; b++) if((chState[1]&(1<<b)) != 0) channelStates[chState[0]][b] = chState[2] > 0;
					ImageButton vi =  ((ImageButton) findViewById(ViewIds.bt_arm0+chState[0]));
					if((chState[1]&1) != 0 && armMode == 0) {
						vi.setImageResource(chState[2] > 0 ? DrawableIds.arm_1 : DrawableIds.arm_0);
						vi.applyState(chState[2], -1);
					}
					if((chState[1]&2) != 0 && armMode == 1) {
						vi.setImageResource(chState[2] > 0 ? DrawableIds.solo_1 : DrawableIds.solo_0);
						vi.applyState(chState[2], -1);
					}
					if((chState[1]&4) != 0 && armMode == 2) {
						vi.setImageResource(chState[2] > 0 ?  DrawableIds.mute_1 : DrawableIds.mute_0);
						vi.applyState(chState[2], -1);
					}
				}				
	   			break;
				case 1: int[] pState = d.getIntArray("transport");
				if(pState != null) {
					// Pause pressed clears relayEnabled, and play sets it to whether play is on;
					// handleTouch reads this flag.
					if(pState[0] == 502) {
						((ImageButton) findViewById(ViewIds.bt_pause)).applyState(pState[1], -1);
						if(pState[1] == 1) relayEnabled = false;
					} else if(pState[0] == 503) {
						((ImageButton) findViewById(ViewIds.bt_play)).applyState(pState[1], -1);
						relayEnabled = pState[1] == 1;
					} else if(pState[0] == 504) {
						ImageButton rb = ((ImageButton) findViewById(ViewIds.bt_rec));
				        if(pState[1] > 0) rb.setImageResource(DrawableIds.t_rec_1);
				        else rb.setImageResource(-2);
				        rb.applyState(pState[1], -1);
					}
				}
				break;
				case 3: String d2 = d.getString("display_2");
				if(d2 != null) controller.setDisplayText(1, d2); 
				break;
				case 4: String tc = d.getString("timecode"); 
				if(tc != null) {
					// In sequencer mode 1, text containing '@' is replaced by a zeroed timecode.
					if(sequencerMode == 1 && tc.indexOf("@") != -1) tc = "00.00.00.00";
					timecodeView.setText(tc);
				}
			    break;
				case 6: int[] tState = d.getIntArray("functionKey");
				if(tState != null && tState[0] == 512 && !mtcMode) {
		        	if(tState[1] > 0) timecodeView.setTextColor(accentColors[3]);
		   			else 
		   				try {
		   					Long col = Long.parseLong(prefs.getString("bt_tc_color", String.format("%x", accentColors[6])), 16);
		   					timecodeView.setTextColor((int) (col & 0xFFFFFFFFL));
		   				} catch(Exception e) {  }
		   			timecodeColorOverride = tState[1] > 0;
		  		}
				break;
				case 16400:
					// Steps the gain toward a target: each round moves start by 4 in dir and sends
					// one gain step, stopping once within 10. For example, start 0, target 40, dir
					// 1 sends eight steps (start 0 to 28) and stops at 32. The same bundle is
					// reused for the next message.
					int targetVal = d.getInt("target"), startVal = d.getInt("start"), dir = d.getInt("dir");
					int delta = startVal - targetVal;
					if(Math.abs(delta) > 10) {
						d.putInt("start", startVal + (dir < 0 ? -4 : 4));
						bankController.setGain(dir);
						Message moreMessage = Message.obtain();
						moreMessage.what = 16400;
						moreMessage.setData(d);
						// the larger the remaining distance, the shorter the delay
						int dur = (int) (1000.f/Math.abs(delta));
						handler.sendMessageDelayed(moreMessage, dur);
					} else d.clear();
				break;
				case 1929: 
					buttonsVisible = !buttonsVisible; 
					findViewById(ViewIds.bt_upper).setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
					findViewById(ViewIds.bt_lower).setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
				break;
				case 220: String mc = d.getString("mtc"); 
				// The MTC string is cut to the current slice, with tcEnd clamped to its length.
				if(mc != null) timecodeView.setText(mc.substring(tcStart, Math.min(tcEnd, mc.length())));
				break;
				case 272: 
					// Sends key 402 press and release twice with 20, 60 and 20 ms sleeps. These
					// block the handler's thread for about 100 ms.
					bankController.sendKey(402, 1);
					try { Thread.currentThread().sleep(20); } catch(Exception e) {}
		   			bankController.sendKey(402, 0);
		   			try { Thread.currentThread().sleep(60); } catch(Exception e) {}
		   			bankController.sendKey(402, 1);
		   			try { Thread.currentThread().sleep(20); } catch(Exception e) {}
		   			bankController.sendKey(402, 0);
	   			break;
				case 21: b = d.getInt("str");
				val = d.getFloat("val");
				if(ObjectTunnel.isFree) {
					// In the free case, streaming stops 570000 ms (9.5 minutes) after the first
					// meter message and the meter gets 0.5.
					if(streamStartTime <= 0) streamStartTime = System.currentTimeMillis();
					if(streaming && System.currentTimeMillis() - streamStartTime > 19*30*1000) {
						streaming = false;
						allowFeatureSince("Streamers", 0, 0);
						val = 0.5f;
					}
				}
				// too high deviation -> reset
				if(Math.abs((double) val - .5) < 0.01 && Math.abs(val-meterValues[b]) > 0.1) val = 0; 
				// commit (post-)calculated values
				meterValues[b] = val;
				if(meterWidth <= 0) {
					meterWidth = findViewById(ViewIds.bt_ustc).getMeasuredWidth();
					// If the view is not measured yet, the fallback is the screen width minus 60
					// dp.
					if(meterWidth <= 0) meterWidth = (int) (context.getResources().getDisplayMetrics().widthPixels - 60*context.getResources().getDisplayMetrics().density);
				}
				View um = b == 0 ? upperMeter : lowerMeter;
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) um.getLayoutParams();
				// Width is proportional to the value: 1000 px at 0.25 gives 250 px.
				lp.width = (int) (meterWidth * val);
				um.setLayoutParams(lp);
				// The label is hidden at or below 0.015 and shown above it. Visibility is checked
				// first, so it is set only when it changes.
				if(val <= 0.015f && (b == 0 ? upperMeterLabel : lowerMeterLabel).getVisibility() != View.INVISIBLE)
					(b == 0 ? upperMeterLabel : lowerMeterLabel).setVisibility(View.INVISIBLE);
				else if(val > 0.015f && (b == 0 ? upperMeterLabel : lowerMeterLabel).getVisibility() != View.VISIBLE)
					(b == 0 ? upperMeterLabel : lowerMeterLabel).setVisibility(View.VISIBLE);
				break;
			}
		} catch(Exception e) {  }
	}

	@Override
	public void onTimecode(CharBuffer buffer) {
		// Ignored in MTC mode. The buffer is kept so handleTouch can reformat it after a range
		// change.
		if(!mtcMode && buffer != null && controller != null) {
			timecodeBuffer = buffer;
			String tc = controller.formatTimeRange(buffer, tcStart, tcEnd);
			// Null, single-character or unchanged strings are not posted, so message 4 goes out
			// only when the visible text changes.
			if(tc != null && tc.length() > 1 && !tc.equals(lastTimecode)) {
				lastTimecode = tc;
				Message msg = Message.obtain();
				msg.what = 4; 
				Bundle b = new Bundle();
				b.clear();
				b.putCharSequence("timecode", tc);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}
	}
}
