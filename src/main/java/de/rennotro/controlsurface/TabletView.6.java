package de.rennotro.controlsurface;

import app.device.Logger;
import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.SystemListener;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Receives channel, system and paired-integer events and keeps eight on-screen channel strips
 * bound to a window of eight entries in nodeList, starting at channelOffset.
 */
public class TabletView extends ControlSurface implements IntPairListener, ChannelListener, Logger, SystemListener {
    private boolean dawCreating;
    private int maxValue;
    private int[] channelIds = {ViewIds.channel0,
                                ViewIds.channel1,
                                ViewIds.channel2,
                                ViewIds.channel3,
                                ViewIds.channel4,
                                ViewIds.channel5,
                                ViewIds.channel6,
                                ViewIds.channel7
                                };

    private String title;
    private int channelOffset;
    private boolean activeFlag;
    private TabletChannelStrip channelStrip;
    private boolean skipInitializer;
    private NodeList nodeList;
    protected Fader fader;
    private byte[] lastMessage;
    private String blankLine;
    private TabletLEDPanel ledPanel;
    protected ControlSurfaceChannel[] channels;

    @Override
    protected void onCursorMoved(int channelIndex, int selectionMode) {
        // A negative index addresses the whole surface, not one strip, so the mode is applied
        // globally and no array access happens.
        if (channelIndex < 0) {
            applySelectionMode(selectionMode);
            return;
        }

        channels[channelIndex].setSelectionMode(selectionMode);
    }

    @Override
    protected void onCounterUpdate(int ch, int value) {
        // Any positive counter value lights the LED; zero or negative turns it off.
        ledPanel.setState(ch, value > 0 ? 1 : 0);
    }

    /**
     * Moves the eight-strip window by delta. A channel of 0 leaves everything untouched, and with
     * eight or fewer nodes there is nothing to scroll.
     */
    public void migrateSettings(int delta, int channel) {
        try {
            if (channel != 0) {
                if (nodeList.getLength() <= 8) return;
                for (int i = 0; i < 8; i++)
                    channels[i].setNamePair(null, null);
                
                if (delta < 0 && channelOffset > 0) {
                    // Paging back by exactly eight from the final window snaps to a multiple of
                    // eight, so a window pushed flush to the end returns to the regular page grid.
                    // Example: 13 nodes, offset 5, delta -8 gives (5/8)*8 = 0 instead of -3.
                    if (channelOffset+8 == nodeList.getLength() && delta == -8) channelOffset = (channelOffset/8)*8;
                    else channelOffset += delta;
                    if (channelOffset < 0) channelOffset = 0;
                    
                } else if (delta > 0 && channelOffset < nodeList.getLength()) {
                    channelOffset += delta;
                    // Clamps so the window never runs past the last node. Example: 20 nodes,
                    // offset 8, delta 8 gives 16, then clamped to 12.
                    if (channelOffset+8 > nodeList.getLength())
                        channelOffset = nodeList.getLength() - 8;
                }
                
                // Strips are deactivated before rebinding so no strip keeps state from its
                // previous node.
                for (int u = 0; u < 8; u++) channels[u].setChannelActive(2, false);
                for (int i = 0; i < 8; i++) 
                    channels[i].setMIDINode((Element)nodeList.item(channelOffset + i));
                
            }
         
        } catch (Exception dmx) {dmx.printStackTrace();}
   }
    
    protected int mapTransportKey(int targetMode) {
        // Index 9 of colors is used while the key is pressed and index 8 when it is released.
        return colors[targetMode > 0 ? 9 : 8];
    }
    
    /**
     * SysEx is routed to the visible strips only in bypass mode; channel messages are applied to
     * every node, and the fader follows repeats of the last message.
     */
    private void handleMidi2(byte[] m) {
        int status = m[0]&0xff;
        
        if (status == 0xF0) {
            if (!bypassed) return;
            // The first strip that matches consumes the message, so label parsing below only runs
            // when no strip claimed it.
            for (int j = channelOffset; j < channelOffset+8; j++) {
                int i =channels[j-channelOffset].matchMessage(m);
                if (i != -1){ 
                    channels[j-channelOffset].handleMessage(i, m);
                    return;
                }
            }
            
            // Label SysEx: manufacturer byte 0x7d, an ASCII tag at bytes 2 to 5, 0x41 at byte 7,
            // the strip index at byte 8, a field at byte 9 and the length at byte 10. A length of
            // 0 means the text runs to the end minus the terminating byte.
            if (m.length > 11 && (m[1]&0xff) == 0x7d && (new String(m, 2, 4)).equals("tdaw") && m[7] == 0x41) {
                int index = (int)m[8];
                int length = m[10] == 0 ? m.length-12 : m[10]&0xff;
                // Guards both the strip index and the text span. Example: a 20-byte message with
                // length 0 gives 8 characters, and 11 + 8 = 19 fits.
                if (index >= 0 && index < channels.length && 11 + length <= m.length) {
                    channels[index].setLabel(m[9], new String(m, 11, length));
                }
            }
        
        } else if (status == 0xf1) {
            // MTC quarter frames are ignored
        
        } else if (status == 0xf8) {
            // MIDI clock is ignored
        
        } else {
            // Pitch bend (0xE0 to 0xEF) has no note or controller number, so -1 stands in for
            // data1 and tells it apart from any real 0 to 127 value.
            int data1 = m.length > 1 ? ((status&0xf0) == 0xe0 ? -1 : m[1]) : 0;
            int data2 = (m.length > 2 ? m[2]&0xff : 0);
        
            // Nodes outside the visible window always receive the value so hidden channels stay
            // current.
            for (int i = 0; i < channelOffset; i++) {
                setControlValue(false, status, data1, data2, (Element)nodeList.item(i));
            }
            
            for (int j = channelOffset; j < channelOffset+8; j++) {
                // In bypass mode only the first matching visible strip handles the message.
                if (!bypassed) setControlValue(false, status, data1, data2, (Element)nodeList.item(j));
                else {
                    int i = channels[j-channelOffset].matchMessage(m);
                    if (i != -1){ 
                        channels[j-channelOffset].handleMessage(i, m);
                        break;
                    }
                }
            }
            
            for (int i = channelOffset+8; i < nodeList.getLength(); i++) {
                setControlValue(false, status, data1, data2, (Element)nodeList.item(i));
            }
            
            
            // The fader only tracks messages with the same status byte as lastMessage. For
            // controllers and notes, data1 must match too.
            if (lastMessage != null && m.length > 2 && lastMessage.length > 1 && m[0] == lastMessage[0]) {
                int v;
                if ((status&0xf0) == 0xe0) {
                    // Pitch bend joins two 7-bit bytes into a 14-bit value, MSB in m[2]. Example:
                    // m[1]=0, m[2]=0x40 gives 8192.
                    v = (m[2]<<7) | m[1];
                } else {
                    if (m[1] != lastMessage[1]) return;
                    v = m[2]&0xff;
                }
                // Scales to the fader's 0 to 1024 range. Example: maxValue 127, v 127 gives 1024.
                v = (int)(v/(float)maxValue*1024);

                fader.setValue(v);
            }
        }
    }

    /**
     * Maps a function key code to its button view. Some codes also set flags or state, and codes
     * with no button return before any lookup.
     */
    private void handleFunction(int key, int pressure) {
        int kik = -1;
          try {
              switch (key) {
              case 200: kik = ViewIds.csf_track; break;
              case 201: kik = ViewIds.csf_send; break;
              case 202: kik = ViewIds.csf_pan; break;
              case 203: kik = ViewIds.csf_plugin; break;
              case 204: kik = ViewIds.csf_eq; break;
              case 205: kik = ViewIds.csf_instr; break;
              case 256:
                  DeviceUtils.logIfVerbose(1, "controller auto detected and connected");
                  break;
              case 304:
                  kik = ViewIds.csf_zoom;
                  try {
                      if (navCross != null) navCross.setFlag(16, pressure);
                  } catch (Exception ppx){}
                  // The tablet layout has a second nav cross that gets the same zoom flag.
                  if (hasTabletNavCross) {
                      try {
                          ((NavCross)findViewById(ViewIds.csf_navCross_t)).setFlag(16, pressure);
                      } catch (Exception ppx){}
                  }
                  break;
              case 317:
                  kik = ViewIds.csf_flip;
                  inMapping = (pressure > 0);
                  menuVisible = false;
                  altPressed = false;
                  if (buttonLayout.isModifierKey(1) && buttonLayout.isModifierKey(32))
                        setChannelState(-1, 317, pressure > 0);
                  break;
              case 400: kik = ViewIds.csf_global; break;
              case 401: kik = ViewIds.csf_name_value; break;
              case 402: kik = ViewIds.csf_smpte_beats; break;
              case 403: kik = ViewIds.csf_f1; break;
              case 404: kik = ViewIds.csf_f2; break;
              case 405: kik = ViewIds.csf_f3; break;
              case 406: kik = ViewIds.csf_f4; break;
              case 407: kik = ViewIds.csf_f5; break;
              case 408: kik = ViewIds.csf_f6; break;
              case 409: kik = ViewIds.csf_f7; break;
              case 410: kik = ViewIds.csf_f8; break;
              case 411: kik = ViewIds.csf_g1; break;
              case 412: kik = ViewIds.csf_g2; break;
              case 413: kik = ViewIds.csf_g3; break;
              case 414: kik = ViewIds.csf_g4; break;
              case 415: kik = ViewIds.csf_g5; break;
              case 416: kik = ViewIds.csf_g6; break;
              case 417: kik = ViewIds.csf_g7; break;
              case 418: kik = ViewIds.csf_g8; break;
              case 419: kik = ViewIds.csf_shift; break;
              case 420: kik = ViewIds.csf_option; break;
              case 421: kik = ViewIds.csf_control; break;
              case 422: kik = ViewIds.csf_alt; break;
              case 423: kik = ViewIds.csf_read; break;
              case 424: kik = ViewIds.csf_write; break;
              case 425: kik = ViewIds.csf_trim; break;
              case 426: kik = ViewIds.csf_touch; break;
              case 427: kik = ViewIds.csf_latch; break;
              case 428: kik = ViewIds.csf_group; break;
              case 429: kik = ViewIds.csf_save; break;
              case 430: kik = ViewIds.csf_undo; break;
              case 431: kik = ViewIds.csf_cancel; break;
              case 432: kik = ViewIds.csf_enter; break;
              case 437:
                  ledPanel.setState(0, pressure > 0 ? 1 : 0);
                  break;
              case 505: kik = ViewIds.csf_cycle; break;
              case 506: kik = ViewIds.csf_marker; break;
              case 507: kik = ViewIds.csf_nudge; break;
              case 508: kik = ViewIds.csf_drop; break;
              case 509: kik = ViewIds.csf_replace; break;
              case 510: kik = ViewIds.csf_click; break;
              case 511: kik = ViewIds.csf_solo; break;
              case 512:
                  try {
                      if (navCross != null) navCross.setFlag(64, pressure);
                  } catch (Exception ppx){}
                  kik = ViewIds.csf_scrub;
                  break;
              case 1000:
                  resetSurface();
                  break;
              default:
                  break;
              }
              
              // Codes without a button (256, 437, 1000 and unknown codes) stop here.
              if (kik <0) return;
              TitledButton fb = (TitledButton)findViewById(kik);
              
              fb.setPressedState(pressure, mapTransportKey(pressure));
              
            } catch (Exception ex) {ex.printStackTrace();}
    }

    /**
     * Switches to the profile for targetType. Returns false without rebuilding when that profile
     * is already loaded, and true after creating a new one.
     */
    @Override
    protected boolean isSessionVisible(int targetType) {
        if (buttonLayout != null) DeviceUtils.logIfVerbose(1, "CS: dawType " + buttonLayout.getDawType() + " wanted " + targetType);
        // Types from 17 upward are generic profiles and must also match the profile index
        // (targetType - 17).
        if (buttonLayout != null && ((buttonLayout.getDawType() < 17)
                ? buttonLayout.getDawType() == targetType
                : (buttonLayout.getDawType() == targetType && ((GenericProfile)buttonLayout).getProfileIndex() == targetType - 17))) {
            buttonLayout.setSurfaceMode(8);
            
            if (buttonLayout.isActive())
                  if (buttonLayout.isModifierKey(1)) 
                      try {  onSessionChanged(-1);  } catch (Exception cppx) {}

            return false;
        
        } else if (buttonLayout != null && buttonLayout.getDawType() == 3) { 
              for (int i = 0; i < 8; i++) {
                    ObjectTunnel.setChannelMode(i, 0x200, false);
              }
        }
        
        // Remembers whether there was no profile before. Display updates below are skipped on that
        // first creation.
        boolean b = buttonLayout == null;
        
        if (!b) reset(false);
        
        DeviceUtils.logIfVerbose(1, "TV: creating DAW " + targetType);
        dawCreating = false;
        activeFlag = false;
        
        if (targetType == 3) {
              // Type 3 limits the time-code length to 10 digits, storing 0xa in the low nibble of
              // maxTCLength and keeping its upper bits.
              if (defaultTrack > 10) {
                    defaultTrack = 10;
                    try {
                          prefsEditor.putInt("maxTCLength", (prefs.getInt("maxTCLength", buttonLayout.getTimeDigits())&0xff0)|0xa); prefsEditor.commit();
                    } catch (Exception cre) {}
              }
              
              if (!ObjectTunnel.modesLocked)
                    for (int i = 0; i < 8; i++) {
                          // Unless modes are locked, channel modes of 0x200 and above are lowered
                          // to 0x100 for type 3.
                          if (ObjectTunnel.getChannelMode(i, false) >= 0x200) ObjectTunnel.setChannelMode(i, 0x100, false);
                    }
        }
        ObjectTunnel.profileReady = false;
        ObjectTunnel.modesLocked = false;
        armed = false;
        currentMode = 202;
        buttonLayout = DawProfile.create(targetType, controller, this);
        
        ObjectTunnel.setProfile(buttonLayout);
        
        if (buttonLayout != null) {
            // Type 3 uses half the pixels per unit of the other profiles.
            pixelsPerUnit = buttonLayout.getDawType() == 3 ? 51.2f : 102.4f;
            for (int i =0; i< faderValues.length; i++) {
                for (int j =0; j < faderValues.length; j++) {
                    try {
                        Button fb = (Button)findViewById(faderValues[j]);
                        fb.setLockable(false);
                    } catch (NullPointerException npx) {}
                }
            }
            
            buttonLayout.setSurfaceMode(8);
      
            // Connection mode starts at 0x10 for type 2 and 20 for others. It is raised by one
            // when the id_xt preference is set, and bit 256 marks auto detection as off.
            int cc = targetType == 2 ? 0x10 : 20;
            if (prefs.getBoolean("id_xt", false)) cc++;
            
            if (!prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(targetType))) {
                cc |= 256;
            }
            
            if (controller != null) controller.setConnectionMode(targetType, cc);
            float zeroDb = getCalibratedFaderZero();
            boolean disc = prefs.getBoolean("calibrateMeters", false);
            
            for (int i = 0; i < channelIds.length; i++) {
                ControlSurfaceChannel ht = (ControlSurfaceChannel)findViewById(channelIds[i]);
                ht.bindChannel(this, i);
                ht.bindController(buttonLayout, controller);

                if (zeroDb != -1) {
                    ht.setMeterScale(zeroDb, disc);
                }
                ht.setMeterActive(false, 0);
              }
        
            if (ObjectTunnel.isFree) closeActivity();
            
            upgradeXml();
            
            fader.updateLevel(buttonLayout.getDawType(), buttonLayout.getFaderRange());
            boolean ftnl = buttonLayout.isModifierKey(64);
            // The fader must be enabled while its value and calibration are set, then is disabled
            // again when the profile has no fader modifier.
            if (ftnl) fader.setEnabled(true);
            
            if (controller!= null) fader.setValue(ftnl ? (int)(controller.getMaxLevel()*0.8f) : 0);
            fader.calibrate(getCalibratedFaderZero());
            
            if (!ftnl) fader.setEnabled(false);
                  
            // Type 3 always uses 10 time-code digits; others take the low nibble of the stored
            // preference.
            defaultTrack = buttonLayout.getDawType() == 3 ? 0xa : prefs.getInt("maxTCLength", buttonLayout.getTimeDigits())&0xf;
            
            if (controller != null && dawInitPending) {  
              // The initializer is skipped for type 2 when auto detection is on, because detection
              // handles the connection. It runs on a separate thread.
              if (!skipInitializer && !(targetType == 2 && prefs.getBoolean("mcu_auto_detect", DawProfile.isSpecialType(targetType)))) {
                  DeviceUtils.logIfVerbose(2, "on createDAW, running initializer for " + buttonLayout);
                  Thread dvelin = new Thread(new DawInitTask());
                  dvelin.start();
              }
              dawInitPending = false;
            }

            if (channelStrip != null) {
                channelStrip.bindController(buttonLayout, controller);
            }
        }
            
        sequencerMode = targetType;
        cMidiEnabled = false;
        try {
            statusText.setText("NC");
              // Left padding centres the profile name in a 56-character line and is rounded up to
              // even. Example: a 9-character name gives 23, then 24.
              int s = (56-buttonLayout.getProfileName().length())/2;
            
              if ((s%2) == 1) ++s;
              if (!b) showDisplayLine("upper_" + title, 10);
            if (!bypassed &&!b) showDisplayLine("lower_" + blankLine.substring(0, s) + buttonLayout.getProfileName(), b ? 3000 : 10);
            
            if (!b && !bypassed) sendDisplayText(ViewIds.lowerDisplay, b ? 6000 : 3010, buttonLayout.getProfileName());
          } catch (Exception x) {x.printStackTrace();}
          
        return true;
    }

}
