/*
 * A LinearLayout that drives one mixer channel, or the master channel as index 8, from an
 * on-screen fader and arm, solo and mute buttons, and mirrors incoming controller state back onto
 * those widgets. bindView must run first: it stores the TabletView, takes its MIDI device, finds
 * the fader and level meter and installs the fader listener. bindController then supplies the
 * DawProfile that this listener consults. Outgoing traffic goes through the DawcDevice's sendFader
 * and sendControl, incoming state arrives through setChannelFader, setFaderValue, setLevel and
 * updateChannel, and assign mode holds channel changes back in pendingChannel until it ends.
 */
package de.rennotro.controlsurface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.DawcDevice;
import de.rennotro.android.widget.IntPairListener;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.LevelMeter;

/**
 * Basic channel strip with no bank switches/pans 
 * 
 */
public class TabletChannelStrip extends LinearLayout implements IntPairListener {
	
	private TitledButton armButton;
	private TitledButton soloButton;
	private TitledButton muteButton;
	private LevelMeter levelMeter;
	private DawcDevice controller;
	private TabletView tabletView;
	private Fader fader;
	private DawProfile mixer;
	
	/**
	 * True while the user touches the fader; setChannelFader drops incoming values then, so remote
	 * updates do not move the fader under the finger.
	 */
	private boolean faderHeld;
	/**
	 * Zero-based channel index, kept in 0..7 by updateChannel and shown to the user as channel+1.
	 */
	private int channel = 0;
	/**
	 * Set through setOption 1: mode 1 makes a fader press send a pulse on control 8, mode 2 makes
	 * a control id 16 from the fader do so.
	 */
	private int clickMode = 2;
	/**
	 * Channel selected while assign mode is active, or -1 when none; enterAssignMode applies it
	 * when assign mode ends.
	 */
	private int pendingChannel = -1;
	/**
	 * masterMode can only be true while assignActive is true, as enterAssignMode derives it from
	 * both.
	 */
	private boolean assignActive, masterMode;
		
    public TabletChannelStrip(Context context) {
        super(context);
    }

    public TabletChannelStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
	/**
	 * Looks the buttons up through tabletView rather than this view and registers this strip so
	 * their presses reach onPair; any failure is swallowed, and updateChannel calls this again
	 * while armButton is still null.
	 */
	private void getControls() {
		try {
			armButton = (TitledButton)tabletView.findViewById(ViewIds.tcs_arm);
			armButton.setListener(this);
			soloButton = (TitledButton)tabletView.findViewById(ViewIds.tcs_solo);
			soloButton.setListener(this);
			muteButton = (TitledButton)tabletView.findViewById(ViewIds.tcs_mute);
			muteButton.setListener(this);
		} catch (Exception e) {
			
		}
	}
	
	protected int getTCSChannel() {
		return masterMode ? 8 : channel;
	}
	
	/**
	 * stateBuffer holds the channel at index 0 and the fader value at index 1; updates for another
	 * channel, or arriving while the fader is held, are dropped.
	 */
	protected void setChannelFader(int[] stateBuffer) {
		try {
			if (stateBuffer[0] != getTCSChannel())
				return;
			
			if (!faderHeld)
				fader.setValue(stateBuffer[1]);
		} catch (Exception e) {}
		
	}
	
	/**
	 * The whole levels array goes to the meter with channel as the index; in master mode the meter
	 * gets no updates.
	 */
	protected void setLevel(int[] levels) {
		try {
			if (masterMode)
				return;
			
			levelMeter.setLevelFrom(levels, channel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setFaderValue(int v, int x) {
		// The first test lets through v equal to channel, or 8 in master mode; the second then
		// rejects any value other than 8 in master mode. Example: masterMode, channel 3, v 3
		// passes the first test but returns at the second; v 8 passes both.
		if (v != channel && (!masterMode || v != 8))
			return;
			
		if (masterMode && v != 8)
			return;
			
		fader.setValue(x);
	}

	public void setMeterLevel(int v, int x) {
		try {
			// The argument v is not used; the meter is looked up by its id on each call and x goes
			// to its setColor with index 1, any failure being ignored.
			LevelMeter peak = (LevelMeter)findViewById(ViewIds.ch_levelmeter);
			peak.setColor(1, x);
		} catch (Exception e) {}
	}

	/**
	 * Applies a setting: 0 allows fader jumps, 1 sets the click mode, 2 switches the button fill colours.
	 */
	protected void setOption(int option, int value) {
		try {
			if (option == 0) {
				// The fader is looked up here only if bindView has not already set it.
				if (fader == null)
					fader = (Fader)findViewById(ViewIds.ch_slider);
				fader.setAllowJumps(value > 0);
			} else if (option == 1) {
				clickMode = value;
			} else if (option == 2) {
				if (armButton == null)
					armButton = (TitledButton)findViewById(ViewIds.tcs_arm);
				// Each button is looked up lazily the same way; a value above 0 picks its fixed
				// fill colour, otherwise -1.
				armButton.setFillColor(value > 0 ? -9367283 : -1);
				if (soloButton == null)
					soloButton = (TitledButton)findViewById(ViewIds.tcs_solo);
				soloButton.setFillColor(value > 0 ? -13669336 : -1);
				if (muteButton == null)
					muteButton = (TitledButton)findViewById(ViewIds.tcs_mute);
				muteButton.setFillColor(value > 0 ? -7707639 : -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void bindView(TabletView view, int position) {
		this.tabletView = view;
		// The device may still be null here; the listener methods ask tabletView again before
		// using it.
		controller = tabletView.getMidiDevice();
		
		try {
				if (fader == null)
					fader = (Fader)findViewById(ViewIds.tcs_slider);
	
			try {
				// A failure here, for example a null controller, leaves the fader's previous
				// maximum in place.
				fader.setMaximum(controller.getFaderMaximum());
			} catch (Exception e) {}
			
			try {
				fader.setMode(1, false);
				fader.setOutsideMoveable(true);
				// setColor receives fader movements, setPressed receives touches, and setValue
				// receives control ids raised by the fader.
				fader.setChangeListener(new SkinComponent() {
                    @Override
                    public void setColor(int x) {
                    	try {
        					if (controller == null) {
        						controller = tabletView.getMidiDevice();
        					}
        							
        					// During calibration the fader position as a fraction of its maximum
        					// sets the UI scale, e.g. x 64 with maximum 128 gives 0.5.
        					if (tabletView.calibrating) {
        						tabletView.setUiScale((float)x/fader.getMaximum());
        					}
        							
        					if (controller != null)
        						controller.sendFader(masterMode ? 8 : channel, x);
        							
        					// Mirrors the value into shared state: in channel mode the
        					// TabletView's entry for this channel, in master mode the TabletView
        					// fader and ObjectTunnel's slot 8.
        					if (!masterMode) {
        						tabletView.channels[channel].updateFaderValue(x, 0x100);
        					} else {
        						tabletView.fader.setControl(0, x, 0x100);
        						ObjectTunnel.storeFader(8, x, false);
        					}
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
                    	
                    }
                    
                    @Override
                    public void setPressed(boolean flag, int v) {
    					try {
    						if (controller == null) 
    							controller = tabletView.getMidiDevice();
    							
    						        							
    						// The touch is reported to TabletView first, with 0x100 ORed into v.
    						tabletView.onFaderTouch(masterMode ? 8 : channel, flag, v | 0x100);
    									
    						// Set before the profile is asked, so incoming fader values stay
    						// suppressed even when the profile consumes the toggle.
    						faderHeld = flag;
    								
    						if (!masterMode && (TabletChannelStrip.this.clickMode == 1))
    							v = v | 0x100;
    							
    					        		
    						// If the profile handles the touch, nothing more is sent; master mode
    						// also stops after the profile.
    						if (mixer.handleToggle(masterMode ? 8 : channel, flag, v)) return;
    									
    						if (masterMode) return;
    		
    	
    						// In click mode 1 a press sends control 8 as 1 and, 20 ms later, as 0,
    						// blocking the calling thread for that time.
    						if (TabletChannelStrip.this.clickMode == 1 && flag) {
    				        		        
    				        	controller.sendControl(channel, 8, 1);
    				        	
    				        	try {
    				                Thread.currentThread();
    				                Thread.sleep(20);
    				            } catch (Exception e) {};
    				            
    					        controller.sendControl(channel, 8, 0);
    				        }
    							
    				        	        
    				        // Then the touch state goes out on control 32: 1 on press, 0 on
    				        // release; a null mixer or controller aborts silently through the
    				        // catch.
    				        controller.sendControl(channel, 32, flag ? 1 : 0);
    					} catch (NullPointerException e) {}
                    }
                    
                    @Override
                    public void setValue(int ccid, int v) {
                        						
    					// Acts only in channel mode, and only on ccid 16 in click mode 2: the
    					// profile gets the first chance, otherwise the same 20 ms pulse on control
    					// 8 is sent.
    					if (masterMode) return;
    					if (controller == null)
    						controller = tabletView.getMidiDevice();
    								
    						if (ccid == 16 && clickMode == 2) {
								if (mixer.handleRange(channel, ccid, clickMode))
									return;
						
    				        	controller.sendControl(channel, 8, 1);
    				        	
    				        	try {
    				                Thread.currentThread();
    				                Thread.sleep(20);
    				            } catch (Exception e) {};
    				            
    					        controller.sendControl(channel, 8, 0);
    				            						
    						
    					}
                    }
                    
                });
			} catch (Exception e1) {
				e1.printStackTrace();
				DeviceUtils.logIfVerbose(1, fader+" "+controller);
			}
			
			// The level meter and the buttons are found after the fader, with tabletView already
			// set for getControls.
			levelMeter = (LevelMeter)findViewById(ViewIds.tcs_levelmeter);
			
			getControls();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Needs bindView to have set fader, levelMeter and tabletView; it applies the profile's fader
	 * mode, re-reads the maximum and enables meter caps 0x20 when the profile has feature 2,
	 * ignoring any failure.
	 */
	protected void bindController(DawProfile mixer, DawcDevice controller) {
		this.mixer = mixer;
		try {
			fader.setMode(mixer.getFaderMode(), mixer.getFaderFlag());
			if (this.controller == null)
				this.controller = tabletView.getMidiDevice();
				
			fader.setMaximum(this.controller.getFaderMaximum());
			
			levelMeter.setCaps(mixer.hasFeature(2)  ? 0x20 : 0x0);
		} catch (Exception e) {}
		
	}
	
	protected void updateChannel(int ch, int ccid, int v) {
		if (armButton == null)
			getControls();
			
		// Channels outside 0..7, including master slot 8, are ignored.
		if (ch < 0 || ch > 7) return;
		
		// For another channel only control 8 with a nonzero value acts, as a select: in assign
		// mode it is held in pendingChannel, otherwise the strip switches channel and reloads the
		// button bits 1, 2 and 4 and the fader value from ObjectTunnel. Example: buttonStates[ch]
		// 5 turns arm and mute on and solo off.
		if (ch != channel) {
			if (ccid == 8 && v != 0) {
				if (assignActive) {
	    			pendingChannel = ch;
	    			return;
	    		}
	    		
	    		channel = ch;
				armButton.applyState((ObjectTunnel.buttonStates[ch] & 1) != 0 ? 1 : 0, -1);
	    		soloButton.applyState((ObjectTunnel.buttonStates[ch] & 2) != 0 ? 1 : 0, -1);
	    		muteButton.applyState((ObjectTunnel.buttonStates[ch] & 4) != 0 ? 1 : 0, -1);
				fader.setValue(ObjectTunnel.controlValues[0][ch]);
				((TextView)findViewById(ViewIds.tcs_assign)).setText(String.valueOf(ch+1));
			}
			return;
		};
		
		TitledButton ccTarget = null;
		
		// For the current channel, control ids 1, 2 and 4 set arm, solo and mute; any other id is
		// ignored.
		switch (ccid) {
    		case 1:
    			ccTarget = armButton; break;
    		case 2:
    			ccTarget = soloButton; break;
    		case 4:
    			ccTarget = muteButton; break;
    	}
		
		if (ccTarget == null)
			return;
			
		ccTarget.applyState(v, -1);
	}

	@Override
	public boolean onPair(int ccid, int v) {
		if (controller == null) {
            controller = tabletView.getMidiDevice();
        }
					
    	if (controller != null) {	
    		if (ccid == ViewIds.tcs_arm) {
				controller.sendControl(channel, 1, v);
			} else if (ccid == ViewIds.tcs_solo) {
    			controller.sendControl(channel, 2, v);
    		} else if (ccid == ViewIds.tcs_mute) {
    			controller.sendControl(channel, 4, v);
    		}
		} else
			return false;
			
		return true;
	}

	/**
	 * The same normalized value calibrates the fader and sets the meter's peak segment.
	 */
	protected void setFaderPosition(float norm, boolean active) {
		fader.calibrate(norm);
		levelMeter.setPeakSegment(norm, active);
		
	}
	
	/**
	 * While active the label shows [M] or [n]; on leaving, a pending channel is applied with its
	 * buttons restored from ObjectTunnel, but the fader takes the passed value. Returns 8 or the
	 * channel while active, otherwise -1, and a false active also clears masterMode.
	 */
	public int enterAssignMode(boolean active, boolean isMaster, int value) {
		assignActive = active;
		masterMode = (isMaster && assignActive);
		
		if (assignActive) {
			((TextView)findViewById(ViewIds.tcs_assign)).setText(new StringBuilder("[").append(masterMode ? "M" : String.valueOf(channel+1)).append("]").toString());
		} else {
			if (pendingChannel != -1) {
				channel = pendingChannel;
				armButton.applyState((ObjectTunnel.buttonStates[channel] & 1) != 0 ? 1 : 0, -1);
				soloButton.applyState((ObjectTunnel.buttonStates[channel] & 2) != 0 ? 1 : 0, -1);
				muteButton.applyState((ObjectTunnel.buttonStates[channel] & 4) != 0 ? 1 : 0, -1);
			}
			
			((TextView)findViewById(ViewIds.tcs_assign)).setText(String.valueOf(channel+1));
			pendingChannel = -1;
		}
		
		fader.setValue(value);
		levelMeter.setLevelFrom(null, channel);
		
		return assignActive ? (masterMode ? 8 : channel) : -1;
	}

	
}
