package de.rennotro.controlsurface;

import android.widget.TextView;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.SessionListener;
import java.io.IOException;

import app.device.Logger;

import org.w3c.dom.Element;

public class TabletView extends ControlSurface implements IntPairListener, ChannelListener, Logger, SessionListener {

    /** Channel strips of the tablet interface. */
    protected ControlSurfaceChannel[] channels;
    private TabletChannelStrip channelStrip;
    protected Fader fader;
    private TextView timecodeView;
    private String upperDisplayText, lowerDisplayText;
    private MultitouchComponent editComponent;
    private Element mappingElement;
    private int jogMode;
    private byte[] midiBytes;
    /** Set while the layout is rebuilt from onSessionPaused. */
    private boolean rebuildingLayout;
    
    private void setValues() {
        try{
        	float calFaderZero = getCalibratedFaderZero();
        	boolean noCalMtrs = prefs.getBoolean("calibrateMeters", false);
        	final int encIam = getIntPref("enc_iam", 0);

        	for(int f=0; f<channels.length; f++) {
        		channels[f].setMeterValue(-1, colors[14]);
        		channels[f].applyChannelAttribute(0,  prefs.getBoolean("allow_fader_jumps", false)  ? 1 : 0);
        		channels[f].applyChannelAttribute(1, Integer.valueOf(prefs.getString("mixer_selects", "2")) );
        		channels[f].setCaptureMode(prefs.getBoolean("mcu_led_ring", true), 0);
        		channels[f].applyChannelAttribute(2,  prefs.getBoolean("trad_colors", true) ? 1 : 0);
        		channels[f].applyChannelAttribute(3, Integer.valueOf(prefs.getString("enc_velocity", "0")) );
        		channels[f].applyChannelAttribute(4, prefs.getBoolean("dynEncRes", true) ? 1 : 0 );

        		// An encIam of 0 or 1 becomes attribute value 0 or 2. Larger values leave
        		// attribute 5 unchanged.
        		if(encIam < 2) channels[f].applyChannelAttribute(5, encIam*2 );

        		if(calFaderZero != -1) {
        			channels[f].setMeterScale(calFaderZero, noCalMtrs);
        			try{
        				// A failed fader calibration is ignored so the other strips are still set
        				// up.
        				fader.calibrate(calFaderZero);
        			} catch(Exception ie) {};
        		}

            if(!bypassed) applyFaderValues(new int[]{f, ObjectTunnel.getFaderValue(f, inMapping)}); // the faders

			// Bit b of the stored button flags for this channel is replayed as button flag 1<<b.
			// Only the low four bits are restored.
			for(int b=0; b<4; b++) channels[f].setButtonHeld(1<<b, (ObjectTunnel.channelButtonFlags[f]>>b)&1);

			// Each of the first eight strips shows its own 7-character slice of the upper display
			// text. For a 20-character text, strip 2 gets characters 14 to 20. Strip 3 would start
			// at 21, beyond the text, so substring throws and the strip is blanked with seven
			// spaces.
			try{if(f < 8 && upperDisplayText != null && upperDisplayText.indexOf("TouchDAW") < 0) 
				channels[f].setDisplayText(0, upperDisplayText.substring(f*7, f*7 + Math.min(7, upperDisplayText.length()-(f*7)  ))); }
			catch(Exception ie) { channels[f].setDisplayText(0, "       "); };
			
			// The lower display line is sliced the same way, 7 characters per strip, and a slice
			// past the end of the text blanks that strip.
			try{if(f < 8 && lowerDisplayText != null && lowerDisplayText.indexOf("np 20") < 0) 
				channels[f].setDisplayText(1, lowerDisplayText.substring(f*7, f*7 + Math.min(7, lowerDisplayText.length()-(f*7)  ))); }
			catch(Exception ie) { channels[f].setDisplayText(1, "       "); };
			if(f == mode) channels[f].setButtonHeld(8, 1);
		}
        
        
        fader.setValue( ObjectTunnel.getFaderValue(8, false) );
        fader.setAllowJumps( prefs.getBoolean("allow_fader_jumps", false) );


        // Transport state 3 lights play and unlights stop, or the reverse. State 4 drives the
        // record button.
        try{
        	((TransportButton)findViewById(ViewIds.csf_play)).setState(ObjectTunnel.transportStates[3]>0 ? 1 : 0, ObjectTunnel.transportStates[3]>0 ? colors[3] : colors[8]);
        	((TransportButton)findViewById(ViewIds.csf_stop)).setState(ObjectTunnel.transportStates[3]>0 ? 0 : 1, ObjectTunnel.transportStates[3]>0 ? colors[8] : colors[3]);
			((TransportButton)findViewById(ViewIds.csf_rec)).setState(ObjectTunnel.transportStates[4]>0 ? 1 : 0, -1);
		} catch(Exception ie) { ie.printStackTrace(); };

        try{
        	jogMode = Integer.valueOf( prefs.getString("sendMMC", "0") );
        	if(jogMode > 0) {
        		int mmcTarget = 127;
        		try{
        			mmcTarget = Integer.valueOf( prefs.getString("mmcTarget", "127") );
        		}catch(Exception ie){};
        		// The MMC sender is created once and then reused, and only its target is updated.
        		// The target falls back to 127 if the preference does not parse.
        		if(mmcSender == null && midiService != null) mmcSender = new MmcSender(mmcTarget, midiService.openPort(auxSession, this));
        		try{
        			mmcSender.setTarget(mmcTarget);
        		}catch(Exception ie){};
        	}
        }catch(java.io.IOException ie2){
   			// Log exception message.
        	DeviceUtils.logIfVerbose(-1, "TV - setValues " + ie2.toString());
   			// A "no connectivity" failure while opening the port is kept in a shared flag for
   			// other parts of the app.
   			if(ie2.getMessage().indexOf("no connectivity") != -1) {
   				ObjectTunnel.noConnectivity = true;
   			}
       	}catch(Exception ie) {
       		DeviceUtils.logIfVerbose(-1, "TV - setValues " + ie.toString());
       	}

		try{
			if(prefs.getBoolean("trad_colors", true)) {
				((TransportButton)findViewById(ViewIds.csf_rec)).setFillColor(0xFF91110D);
				ObjectTunnel.recordIcon = DeviceUtils.createCircleBitmap(appResources, DrawableIds.csf_record_0, 0xFF91110D, screenWidth, scale);
			} else {
				((TransportButton)findViewById(ViewIds.csf_rec)).setFillColor(0xFFFFFFFF);
				ObjectTunnel.recordIcon = DeviceUtils.createCircleBitmap(appResources, DrawableIds.csf_record_0, colors[3], screenWidth, scale);
			}
			((TransportButton)findViewById(ViewIds.csf_rec)).setIcon(ObjectTunnel.recordIcon);
		} catch(Exception ie) { ie.printStackTrace(); };

		if(channelStrip != null) {
			if(skin == null || skin.isDefault()) channelStrip.setMeterLevel(-1, colors[0xe]);
			channelStrip.updateControl(0,  prefs.getBoolean("allow_fader_jumps", false) ? 1 : 0);
			channelStrip.updateControl(2,  prefs.getBoolean("trad_colors", true) ? 1 : 0);
			channelStrip.setFaderPosition(getCalibratedFaderZero(), prefs.getBoolean("calibrateMeters", false));
		}
        
		if(controller != null) {
			controller.setSurface(this);
			cancelHandlerMessages();
			if(isSessionVisible(Integer.valueOf(prefs.getString("sequencer", "14")))) {
				// The stored value is masked to 0..15. Layout 3 always uses 10.
				defaultTrack = buttonLayout.getLayoutId()==3 ? 10 : prefs.getInt("maxTCLength", buttonLayout.getMaxTimecodeLength())&0xf;
			};
		}
		} catch(Exception e) { e.printStackTrace(); }
	};
	
	private void updateChannelDisplay() {
		// The low nibble is the MIDI channel 0..15, shown as 1..16.
		channels[0].setDisplayLine(0, "Ch: "+((midiBytes[0]&0xf)+1));
		// The high nibble of the status byte is turned into an index. 0x8 and 0x9 both become 0,
		// 0xA becomes 1 and 0xB becomes 2.
		int msg = (midiBytes[0]&0xf0)>>4;
		if( msg == 0x8) msg = 0;
		else msg -= 0x9;
		if(msg < MidiNames.messageTypes.length) {
			// A controller message of at least 9 bytes is shown as an RPN/NRPN sequence. A first
			// data byte of 0x63 marks NRPN, and parameter MSB and LSB are read from bytes 2 and 4.
			if(msg == 0x02 && midiBytes.length >= 9) {
				channels[1].setDisplayLine(0, midiBytes[1] == 0x63 ? "T:NRPN" : "T:RPN");
				channels[2].setDisplayLine(0, "P.M:"+(bigTimeEnabled ? DeviceUtils.toShortHex(midiBytes[2]&0x7f).toUpperCase() : (midiBytes[2]&0x7f)));
				channels[3].setDisplayLine(0, "P.L:"+(bigTimeEnabled ? DeviceUtils.toShortHex(midiBytes[4]&0x7f).toUpperCase() : (midiBytes[4]&0x7f)));
			} else {
				// Short type names get an extra space so the label keeps its width.
				if(MidiNames.messageTypes[msg].length() >= 4) {
					channels[1].setDisplayLine(0, "T:"+MidiNames.messageTypes[msg]);
				} else {
					channels[1].setDisplayLine(0, "T: "+MidiNames.messageTypes[msg]);
				}
				channels[2].setDisplayLine(0, midiBytes.length < 2 ? null : " D1:"+(bigTimeEnabled ? DeviceUtils.toShortHex(midiBytes[1]&0x7f).toUpperCase() : (midiBytes[1]&0x7f)));
				channels[3].setDisplayLine(0, midiBytes.length < 3 ? null : " D2:"+(bigTimeEnabled ? DeviceUtils.toShortHex(midiBytes[2]&0x7f).toUpperCase() : (midiBytes[2]&0x7f)));
			}
			if(editComponent instanceof Fader) {
				channels[0].setDisplayLine(1, "Inv:"+(XmlUtils.getBooleanAttribute(mappingElement, "inv") ? "On" : "Off"));
				channels[1].setDisplayLine(1, "Pwe:"+(XmlUtils.getBooleanAttribute(mappingElement, "pwe") ? "On" : "Off"));
				for(int ch = 2; ch<8; ch++) {
					channels[ch].setDisplayLine(1, null);
				}
			} else if(mappingElement.getAttribute("id").equals("1")) {
				for(int ch = 0; ch<8; ch++) {
					channels[ch].setDisplayLine(1, null);
				}
			} else {
				channels[0].setDisplayLine(1, "Ti:"+(mappingElement.hasAttribute("title") ? mappingElement.getAttribute("title").substring(0, Math.min(mappingElement.getAttribute("title").length(), 3))+"." : "    "));
				if(editComponent instanceof Button) {
					try {
						// The old boolean "toggle" attribute is moved into "mode" (true becomes 1)
						// and then removed, so the move happens only once per element.
						if(mappingElement.hasAttribute("toggle")) {
							int tgl = Boolean.valueOf(mappingElement.getAttribute("toggle")) ? 1 : 0;
							mappingElement.setAttribute("mode", String.valueOf(tgl));
							mappingElement.removeAttribute("toggle");
						}
						// The old "single" attribute is handled after "toggle", so if both are
						// present, "single" decides the mode (true becomes 2).
						if(mappingElement.hasAttribute("single")) {
							int sgl = Boolean.valueOf(mappingElement.getAttribute("single")) ? 2 : 0;
							mappingElement.setAttribute("mode", String.valueOf(sgl));
							mappingElement.removeAttribute("single");
						}
						// A missing or non-numeric mode makes parseInt throw, and the catch then
						// shows button mode 0.
						int mode = Integer.parseInt(mappingElement.getAttribute("mode"));
						channels[1].setDisplayLine(1, "M: "+MidiNames.buttonModes[mode]);
					} catch(Exception btMode) {	
						channels[1].setDisplayLine(1, "M: "+MidiNames.buttonModes[0]);
					}
					for(int ch = 2; ch<8; ch++) {
						channels[ch].setDisplayLine(1, null);
					}
				} else { 
					if(editComponent instanceof Encoder) {
						channels[1].setDisplayLine(1, "Inv:"+(XmlUtils.getBooleanAttribute(mappingElement, "inv") ? "On" : "Off"));
					} else {
						channels[1].setDisplayLine(1, null);
					}
					for(int ch = 2; ch<8; ch++) {
						channels[ch].setDisplayLine(1, null);
					}
				}
			}
		} else {
			DeviceUtils.logBytes(1, midiBytes);
			channels[1].setDisplayLine(0, "T:SysEx");
			channels[2].setDisplayLine(0, " Can't");
			channels[3].setDisplayLine(0, " edit");
		}
	}

	@Override
	public void onBindService() {
		super.onBindService();
		try{
			jogMode = Integer.valueOf( prefs.getString("sendMMC", "0") );
			// MMC is off when sendMMC is 0 or below, so no port is opened.
			if(jogMode <= 0) return;
			int mmcTarget = 127;
			try{
				mmcTarget = Integer.valueOf( prefs.getString("mmcTarget", "127") );
			}catch(Exception ie){};
			if(mmcSender == null) {
				mmcSender = new MmcSender(mmcTarget, midiService.openPort(auxSession, this));
				mmcSender.setListener(this, null);
			}
			try{
				mmcSender.setTarget(mmcTarget);
			}catch(Exception ie){};
		}catch(IOException ie2){
			DeviceUtils.logIfVerbose(-1, "TV - onBindService " + ie2.toString());
			if(ie2.getMessage().indexOf("no connectivity") != -1) {
				ObjectTunnel.noConnectivity = true;
			}
		}catch(Exception ie) {
			ie.printStackTrace();
		}
	}

	@Override
	protected void closeSession() {
		try{
			// Recovery is reset only for a paused session that has a channel strip.
			if(paused && channelStrip != null) {
				setRecovering(false, false);
			}
		} catch(Exception ie) { }
	}

	@Override
	protected void onSessionPaused() {
		restoreState();
		int curSess = buttonLayout.getLayoutId();
		// Clearing buttonLayout makes isSessionVisible build the layout again for the same layout
		// id.
		buttonLayout = null;
		// This flag is true only while isSessionVisible runs, so code reached from there can tell
		// a rebuild from a normal switch.
		rebuildingLayout = true;
		isSessionVisible(curSess);
		rebuildingLayout = false;
		applyDefaultMidiConfig();
	};
	
	@Override
	protected void onResumeHook() {
		try{
			statusView.setText("NC");
		} catch(Exception ie) { }
    	armed = false;
    	updateConnectionState(true);
	};
}
