package de.rennotro.controlsurface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;
import app.device.Logger;
import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.SessionListener;

/**
 * Screen-side control surface for a tablet layout. UI state changes arrive as Messages on
 * MessageHandler, keyed by Message.what.
 */
public class TabletView extends ControlSurface implements IntPairListener, ChannelListener, Logger, SessionListener {

	protected ControlSurfaceChannel[]	channels; 
	protected Fader 					fader;

	private TabletChannelStrip 			channelStrip;
	private TransportButton				playButton, stopButton;
	private TextView					labelViewA, labelViewB, timecodeView;

	private boolean						playing, blinkState, configChanging;

 	private byte[]						midiBytes;

	private String						upperDisplayText;
	private String						lowerDisplayText;

	private int 						selectedChannel;

	private TabletLEDPanel 				ledPanel;
	
	/**
	 * Dispatches by Message.what. Any exception inside a case is caught and printed at the end of
	 * this method, so one bad message only skips the rest of its own case.
	 */
	private class MessageHandler extends Handler  {
		
		@Override
		public void handleMessage(Message m) {
			
			// While the configuration is changing, every message is dropped, including the
			// self-rescheduling ones (8704, 2048, 8480, 16418/16419), so those loops stop until
			// something posts them again.
			if(configChanging) return;
			
			final Bundle data = m.getData();
			int i = 0;
			
			try {
				// Codes below 10 count as activity, except 3 (display text) and 5 (level meters),
				// which arrive continuously from the host.
				if(m.what < 10 && m.what != 3 && m.what != 5) registerActivity(m.what);
				switch(m.what) {
					case 8704:
						// fade the alpha of every faded entry by one step every 10 s
						for(i = 0; i < colors.length; i++) {
							// 285212672 is 0x11000000, so each pass lowers the top (alpha) byte by
							// 0x11. Only entries whose alpha is still above zero are touched.
							if((ObjectTunnel.getFadeColors()[i] >> 24 & 0xff) > 0) ObjectTunnel.getFadeColors()[i] -= 285212672;
						}
						Message fade = Message.obtain();
						fade.what = 8704;
						// Reposts itself, so the fading continues every 10 s for as long as
						// messages are handled.
						uiHandler.sendMessageDelayed(fade, 10000);
						return;
					case 8705:
						return;
					case 0:
						int[] chState = data.getIntArray("chState");
						if(chState != null) {
							buttonLayout.applyChannelState(chState, midiOutEnabled, busy2);
							updateChannelFlags(chState[0], chState[1], chState[2]);					
						}
						return;
					case 1:
						int[] transport_st = data.getIntArray("transport");
						// Transport ids start at 500, so ids up to 506 map to transportStates
						// indices 0 to 6. A layout that handles the transport itself returns
						// before the fixed buttons are updated.
						if(transport_st != null && transport_st[0]-500 <= 6) { 
							
							ObjectTunnel.transportStates[transport_st[0]-500] = transport_st[1];
							if(buttonLayout != null && buttonLayout.handleTransport(transport_st, midiOutEnabled, busy2)) return;

							if(transport_st[0] == 502) {
								// For the stop id, a value of 0 means playing. A stopped state
								// clears the play entry at index 3.
								playing = transport_st[1] == 0;
								if(!playing) ObjectTunnel.transportStates[3] = 0;
								
								if(stopButton == null) stopButton = (TransportButton)findViewById(ViewIds.csf_stop);
								stopButton.setButtonColor(transport_st[1] == 1 ? colors[9] : colors[8]);
								stopButton.setState(transport_st[1], -1);
								
							} else if(transport_st[0] == 503) {
								playing = transport_st[1] > 0;
								// Starting playback clears the stop entry at index 2, which keeps
								// the two states exclusive.
								if(playing) ObjectTunnel.transportStates[2] = 0; 
								
								if(playButton == null) playButton = (TransportButton)findViewById(ViewIds.csf_play);
								playButton.setButtonColor(transport_st[1] == 1 ? colors[9] : colors[8]);
								playButton.setState(transport_st[1], -1);

								if(playing && buttonLayout != null && buttonLayout.getMode() == 5) {
									if(stopButton == null) stopButton = (TransportButton)findViewById(ViewIds.csf_stop);
									stopButton.setButtonColor(colors[8]);
								} 
							} else if(transport_st[0] == 504) {								
								
								TransportButton rec = (TransportButton)findViewById(ViewIds.csf_rec);
								if(transport_st[1] == 1)
									rec.setIcon(drawables.csf_record_1);
								else rec.setIcon(ObjectTunnel.recordIdleIcon);
									
								// While recording, the button keeps its own fill color unless that
								// is white, in which case it falls back to colors[9].
								rec.setButtonColor(transport_st[1] == 1 ? rec.getFillColor() != Color.WHITE ? rec.getFillColor() : colors[9] : colors[8]);
								rec.setState(transport_st[1], -1);
							} else if(transport_st[0] == 500) {																
								ImageButton rew = (TransportButton)findViewById(ViewIds.csf_rew);
								rew.setButtonColor(transport_st[1] == 1 ? colors[9] : colors[8]);
								rew.setState(transport_st[1], -1);
							} else if(transport_st[0] == 501) {																
								ImageButton ffwd = (TransportButton)findViewById(ViewIds.csf_ffwd);
								ffwd.setButtonColor(transport_st[1] == 1 ? colors[9] : colors[8]);
								ffwd.setState(transport_st[1], -1);
							} else if(transport_st[0] == 505) {																
								TitledButton cycle = (TitledButton)findViewById(ViewIds.csf_cycle);
								cycle.setState(transport_st[1], mapTransportKey(transport_st[1])); 
							}
						}
						return;
					case 2: 
						final int[] faderState = data.getIntArray("fader");
						if(faderState == null) return;
						if(calibrating) {
							setUiScale((float)faderState[1]/fader.getMaximum());
						}
						// Ids below 8 are channel faders. Any higher id drives the master fader
						// and, when paused, the channel strip.
						if(faderState[0] < 8) applyFaderValues(faderState);
						else {
							((Fader)findViewById(ViewIds.csf_master)).setValue(faderState[1]);
							if(paused && channelStrip != null) channelStrip.updateFader(faderState[0], faderState[1]);
						}
						return;
					case 3:
						
						CharSequence display = data.getCharSequence("display_1");
						if(display != null) {
							if(bypassed && assignmentTarget == -1) return;
							if(!bypassed && buttonLayout.handleDisplay(0, display.toString())) return;
							upperDisplayText = display.toString();
							for(i = 0; i < 8; i++) {
								try {
									// Each of the 8 channels shows a 7-character slice starting at
									// i*7. With 20 characters, channel 2 gets 14..20 (6 chars).
									// Channel 3 starts at 21, past the end, so substring throws
									// and the channel is blanked.
									channels[i].setDisplayText(0, upperDisplayText.substring(i*7, Math.min(7, upperDisplayText.length()-i*7)+i*7));
								}catch(StringIndexOutOfBoundsException e) {
									channels[i].setDisplayText(0, "       ");
								}catch(Exception e) {
								}
							}		
							return;
						}

						display = data.getCharSequence("display_2");
						if(display != null) {
							if(bypassed && assignmentTarget == -1) return;
							if(!bypassed && buttonLayout.handleDisplay(1, display.toString())) return;
							lowerDisplayText = display.toString();
							for(i = 0; i < 8; i++) {
								try {
									channels[i].setDisplayText(1, lowerDisplayText.substring(i*7, Math.min(7, lowerDisplayText.length()-i*7)+i*7));
								}catch(StringIndexOutOfBoundsException e) {
									channels[i].setDisplayText(1, "       ");
								}catch(Exception e) {
									e.printStackTrace();
								}
							}		
							return;
						}

						display = data.getCharSequence("display_3");
						if(display != null && display.length() > 0) {
							if(buttonLayout.handleDisplay(2, display.toString())) return;							
							statusText.setText(display.toString());
							// A dot anywhere in the status text switches LED 1 on, otherwise off.
							if(display.toString().indexOf(".") != -1) ledPanel.setState(1, 1);
							else ledPanel.setState(1, 0); 
							return;
						}									
						
						display = data.getCharSequence("display_4");
						if(display != null) buttonLayout.handleDisplay(3, display.toString());
														
						if(data.getCharSequence("clear_upper") != null) {
							for(i = 0; i < 8; i++) {
								try {
									channels[i].setDisplayText(0, "       ");
								}catch(Exception e) {}							
							}							
						} else if(data.getCharSequence("clear_lower") != null) {
							for(i = 0; i < 8; i++) {
								try {
									channels[i].setDisplayText(1, "       ");
								}catch(Exception e) {}							
							}							
						}
						return;
					case 10:
						// clear a display only while it still shows the given text
						CharSequence shown = data.getCharSequence("display_1");
						if(shown != null) {
							// Skips the clear if the display has since been overwritten and no
							// longer contains the text being cleared.
							if(getDisplayText(ViewIds.upperDisplay).trim().indexOf(shown.toString().trim()) == -1) return;
							for(i = 0; i < 8; i++) {
								try {
									channels[i].setDisplayText(0, "       ");
								}catch(Exception e) {}							
							}
							return;
						}
						shown = data.getCharSequence("display_2");
						if(shown != null) {
							if(getDisplayText(ViewIds.lowerDisplay).trim().indexOf(shown.toString().trim()) == -1) return;
							for(i = 0; i < 8; i++) {
								try {
									channels[i].setDisplayText(1, "       ");
								}catch(Exception e) {}							
							}
						}
						return;
					case 2160:
					case 2161:
						final String newLabel = data.getString("display");
						if(newLabel == null) return;
						if(m.what == 2160) {
							// 56 characters is the width of 8 channels at 7 characters each.
							labelViewA.setText(newLabel.length() > 56 ? newLabel.substring(0, 56) : newLabel);
							return;
						}
						labelViewB.setText(newLabel.length() > 56 ? newLabel.substring(0, 56) : newLabel);
						return;
					case 4:
						CharSequence tc = data.getCharSequence("timecode");
						if(tc != null) timecodeView.setText(tc);
						return;
					case 5:
						final int[] levels = data.getIntArray("levels");
						if(levels == null) return;
						setLevels(levels);
						return;
					case 6: 
					case 7:
						int[] intA = data.getIntArray("functionKey");
						if(intA == null) intA = data.getIntArray("pageState");
						// A function key is offered to the layout first. Page-state messages (7)
						// update currentMode when they carry the mode key.
						if(intA == null || (m.what == 6 && buttonLayout.handleFunctionKey(intA))) return;
							 							 
						if(m.what == 7) {
							if(intA[1] ==  buttonLayout.getModeKey()) currentMode = intA[0];
							if(buttonLayout.handlePageState(intA, false, false)) return;						
						}						

						handleFunction(intA[0], intA[1]);
						return;	
					case 9:
						i = data.getInt("display_4");
						if(buttonLayout != null) buttonLayout.handleValue(displayTarget, i);
						return;
					case 2162:
						try {
							i = data.getInt("displayID");
							if(i == ViewIds.upperDisplay || i == ViewIds.lowerDisplay) showDisplayTextDelayed(i, data.getCharSequence("txt"), 0);
							else ((TextView)findViewById(i)).setText(data.getCharSequence("txt"));
						}catch(Exception e) {}
						return;
					case 8: 
						int[] encoderState = data.getIntArray("encoder");
						if(encoderState == null) return;
						applyChannelParam(encoderState);
						return;
					case 32:
					case 256:
					case 512:
					case 1024:
						return;
					case 1280:
						byte[] bytes = data.getByteArray("midi");
						if(bytes != null) {
							// The channel index comes straight from the bundle and is not
							// range-checked here. An out-of-range index ends up in the outer
							// catch.
							channels[data.getInt("channel")].processMidi(bytes);
							return;
						}
						int nrpn[] = data.getIntArray("nrpn");
						if(nrpn != null) {
							channels[nrpn[0]].processNrpn(nrpn[1], nrpn[2], nrpn[3] > 0);
						}
						return;					
					case 288:
						buttonLayout.reset();
						if(getDisplayText(ViewIds.csf_assign).equals("NC")) showDisplayText(ViewIds.csf_assign, "");
						setChannelState(-1, 317, false);
						return;
					// Sleeps on the handler's thread, so this blocks further message handling for
					// roughly 100 ms.
					case 272:
						// blink button 402 twice
						try {
							controller.sendButton(402, 1);
							try {
								Thread.currentThread().sleep(20);
							}catch(Exception e) {}
							controller.sendButton(402, 0);
							try {
								Thread.currentThread().sleep(60);
							}catch(Exception e) {}
							controller.sendButton(402, 1);
							try {
								Thread.currentThread().sleep(20);
							}catch(Exception e) {}
							controller.sendButton(402, 0);
						}catch(Exception e) {}
						return;
					case 8448: enableMidiRelay(); return; 
					case 8449: disableMidiRelay(); return;
					case 8450: showPresets(); return;
					case 8452:
						showReaperCheckDialog();
						return;
					case 8459:
						showSwipeTargetsDialog();
						return;
					case 13056:
						closeActivity();
						return;
					case 8480:
						if(!introRunning) return;
						try {
							ViewFlipper flipper = (ViewFlipper)findViewById(ViewIds.intro_flipper);
							// Advances one intro page every 12.5 s. After the last page the
							// flipper is hidden and introRunning is cleared, which ends the loop.
							if(flipper.getDisplayedChild() < flipper.getChildCount()-1) {
								flipper.showNext();
								Message next = Message.obtain();
								next.what = 8480;
								uiHandler.sendMessageDelayed(next, 12500);
								return;
							}
							flipper.setVisibility(View.GONE);
							introRunning = false;
						}catch(Exception e) {}
						return;
					case 65536:
						new Thread(new DawInitTask()).start();
						return;
					case 65574:
						int hit = data.getInt("hit");
						try {
							// A hit is a flat index into rows of 8. For example, 19 gives column
							// 3, row 2.
							handleHit(hit % 8, hit / 8);
						}catch(Exception e) {
							e.printStackTrace();
						}
						return;
					case 2048:
						if(pressedMask == 0) return;
						
						// Toggles the highlight of every channel whose bit is set in pressedMask
						// and reposts every 750 ms. The loop stops once the mask is empty.
						blinkState = !blinkState; 
						for(i = 0; i < channels.length; i++) {
							if((pressedMask & 1 << i) != 0) channels[i].setHighlighted(blinkState);
						}
						Message blink = Message.obtain();
						blink.what = 2048;
						uiHandler.sendMessageDelayed(blink, 750);
						return;
					case 2049:
						if(pressedMask == 0) return;
						
						for(i = 0; i < channels.length; i++) {
							if((pressedMask & 1 << i) != 0) channels[i].setHighlighted(true);
						}
						Message blinkEnd = Message.obtain();
						blinkEnd.what = 2050;
						// The same bundle is forwarded so 2050 can read the "osf" offset after the
						// 200 ms highlight.
						blinkEnd.setData(data);
						uiHandler.sendMessageDelayed(blinkEnd, 200);
						return;
					case 2050:
						if(pressedMask == 0) return;
						
						for(i = 0; i < channels.length; i++) {
							if((pressedMask & 1 << i) != 0) {
								channels[i].setHighlighted(false);
								channels[i].setOffset(data.getInt("osf"), false);
								// Each channel's bit is cleared after its offset is applied, so a
								// repeated 2050 does nothing.
								pressedMask &= ~(1 << i);
							}
						}
						return;
					case 16416:
						channels[selectedChannel].setMIDINode(channels[selectedChannel].getMIDINode());
						String learned;
						if(hexDisplay) learned = MidiFormat.toHexString(midiBytes, " ", true);
						else learned = MidiFormat.toDecimalString(midiBytes, " ", true);
						for(i = 0; i < 2; i++) {
							// The 14-character banner is split across channels 0 and 1, with 7
							// characters each.
							channels[i].setOverlayText(0, "MIDI learned:  ".substring(i*7, i*7+7));
						}
						for(i = 2; i < channels.length; i++) {
							channels[i].setOverlayText(0, null);
						}
						// At most 3 channels show the learned bytes, 7 characters each. The
						// original display returns after 3 s via 16417.
						for(i = 0; i < Math.min(learned.length(), 3); i++) {
							if(learned.length() > i*7) channels[i].setOverlayText(1, learned.substring(i*7, Math.min(i*7+7, learned.length())));
						}
						Message restore = Message.obtain();
						restore.what = 16417;
						uiHandler.sendMessageDelayed(restore, 3000);
						return;
					case 16417:
						restoreDisplay(2);
						return;
					case 16418:
					case 16419:
						// repeats every 50 ms until removed from the queue
						stepValue(m.what != 16419 ? 1 : -1);
						Message repeat = Message.obtain();
						repeat.what = m.what;
						uiHandler.sendMessageDelayed(repeat, 50);
						return;
					case 65584:
						// Resetting powerMode to -1 first means setPowerMode sees a change even if
						// the stored preference equals the previous mode. The default is "6".
						powerMode = -1;
						setPowerMode(Integer.valueOf(prefs.getString("power_management", "6")).intValue());
						return;				
					case 65585:
						resetPowerTimer();
						return;
					case 64: 
						int[] confirm = data.getIntArray("confirm");
						if(confirm != null) {
							// Sends a press (16, 1) and then a release (16, 0) 100 ms later,
							// blocking this thread in between.
							controller.sendControl(confirm[0], 16, 1);
							try {
								Thread.currentThread().sleep(100);
							}catch(InterruptedException e) {}
							controller.sendControl(confirm[0], 16, 0);
						}
						return;
					case 128:
						final String message = data.getString("display");
						showStatusMessage(message);
						return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
