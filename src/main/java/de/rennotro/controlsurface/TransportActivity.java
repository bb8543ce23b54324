/*
 * Runs a transport control screen. Presses from the layout buttons, the navigation cross and the
 * jog wheel reach onDeviceEvent or the wheel listener. From there they go to bankController, to
 * the attached controller and, depending on the sendMMC preference, to an MmcSender. Host feedback
 * arrives through callbacks such as onTransportChange, onControlMessage and onTimecode, which post
 * messages with the same codes and bundle keys that onMessage reads to update buttons, the scrub
 * wheel and the timecode view. loadRecordIcon builds the layout and runs again on configuration
 * changes. connectToService binds the controller and the MMC output once the MIDI service is
 * available.
 */
package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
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
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.music.JogShuttle;
import de.rennotro.android.widget.music.NavCross;

import java.nio.CharBuffer;

/**
 * Transport control surface, optionally sending MMC.
 */
public class TransportActivity extends MIDISubActivity implements Logger, IntPairListener {

	/**
	 * Sequencer mode read from the "sequencer" preference in onResume. The code branches on values
	 * 1 to 5, and value 3 takes the separate touchDAW paths for F-keys, LED pulses and the save
	 * state.
	 */
	private int sequencerMode2;
	private TextView timecodeView;
	/**
	 * False while loadRecordIcon rebuilds the layout, so onTimecode drops timecode updates until
	 * the views exist.
	 */
	private boolean ready;
	
	/**
	 * mmcMode comes from the sendMMC preference. 0 sends no MMC. 1 sends MMC alongside the normal
	 * transport messages. 2 lets shift choose: shift on sends MMC only, shift off sends only the
	 * normal messages. mmcTarget is the device id and falls back to 127 when the preference does
	 * not parse.
	 */
	private int mmcTarget, mmcMode;
	/**
	 * shiftHeld and the F-key popup modifiers ffShiftHeld and altHeld flip on each press. navHeld
	 * mirrors host feedback for key 304. recordToggled alternates between the two MMC record
	 * commands.
	 */
	private boolean navHeld, shiftHeld, recordToggled, ffShiftHeld, altHeld;
	/**
	 * Last scrub value reported by the host for code 512. updateButtons reads it, and only value 1
	 * shows the active scrub image.
	 */
	private int scrubState;
	/**
	 * scrubHeld is true only while the shift button is physically down, which lets a scrub press
	 * during that time call onShiftScrub. saveActive is set from host key 429 in sequencer mode 3.
	 */
	private boolean scrubHeld, saveActive;
	/**
	 * Index picked in the save dialog. It resets to 0 each time the dialog opens to match the
	 * preselected row.
	 */
	private int saveChoice;
	
	protected MmcSender mmcSender;
	private JogShuttle scrubWheel;

	/**
	 * Holds the timecode text across a layout rebuild in onConfigurationChanged. The initial value
	 * is only a placeholder until the first real timecode arrives.
	 */
	private CharSequence timecodeText;
	/**
	 * jogDelta counts signed wheel ticks since the last touch-down and is scaled for MMC.
	 * jogCounter counts ticks in free mode to trigger the demo dialog.
	 */
	private int jogDelta, jogCounter;
	
	/**
	 * Indexed by transport code minus 500, so only codes 500 to 505 are stored. onMessage returns
	 * early for higher codes.
	 */
	private int[] transportStates = new int[6];// transport button states
	
	/**
	 * Starts with the default timecode text. The layout itself is built later, in onCreate through
	 * loadRecordIcon.
	 */
	public TransportActivity() {
		super();
		CharBuffer.allocate(16);
		timecodeText = "000.00.00.000";
	}
	
	/**
	 * Syncs button images and lights
	 */
	private void updateButtons() {
		// Each section is inside one try block, so a failure part way through skips the remaining
		// buttons of that block. The play, record and loop section below has its own try blocks
		// and is unaffected.
		try {
			((ImageButton)findViewById(R.id.tp_shift)).applyState(shiftHeld ? 1 : 0, shiftHeld ? accentColors[9] : accentColors[8]); 
		
			// With no controller every bit is set and all sections are attempted. Bits 4, 8, 0x10
			// and 0x20 gate the in, out, window and back-to buttons respectively.
			int avFlags = 0xff;
			if(controller != null) avFlags = controller.getFlags(1, 0);
			// DAW type 17 gets text labels set through setButtonStyle instead of image resources,
			// for the locator and the four shift-dependent buttons.
			boolean custMarker = controller != null && controller.getDawType() == 17;
			if(custMarker) {
				setButtonStyle(R.id.tp_locl, "MARKER", -1);
				setButtonStyle(R.id.tp_locr, "NUDGE", -1);
			}
			
			if((avFlags & 4) != 0) {
				ImageButton ib = ((ImageButton)findViewById(R.id.tp_in));
				if(!custMarker) ib.setImageResource(shiftHeld ? R.drawable.t_marker_rw : R.drawable.t_in);
				else setButtonStyle(R.id.tp_in, shiftHeld ? "GLOBAL" : "DROP", -1);
				// While shift is on, or when the controller reports -1 for the flag, the button is
				// drawn off. Otherwise its flag value is the state, with accent 9 for positive
				// values and accent 8 for the rest.
				if(shiftHeld || controller.getTransportFlag(R.id.tp_in) == -1) ib.applyState(0, accentColors[8]);
				else ib.applyState(controller.getTransportFlag(R.id.tp_in), controller.getTransportFlag(R.id.tp_in) > 0 ? accentColors[9] : accentColors[8]);
			}
			if((avFlags & 8) != 0) {
				ImageButton ob = ((ImageButton)findViewById(R.id.tp_out));
				if(!custMarker) ob.setImageResource(shiftHeld ? R.drawable.t_marker_fw : R.drawable.t_out);
				else setButtonStyle(R.id.tp_out, shiftHeld ? "GROUP" : "REPLACE", -1);
				if(shiftHeld || controller.getTransportFlag(R.id.tp_out) == -1) ob.applyState(0, accentColors[8]);
				else ob.applyState(controller.getTransportFlag(R.id.tp_out), controller.getTransportFlag(R.id.tp_out) > 0 ? accentColors[9] : accentColors[8]);
			}
			if((avFlags & 0x10) != 0) {
				((ImageButton)findViewById(R.id.tp_win)).setImageResource(shiftHeld ? R.drawable.t_save : R.drawable.t_window);
				((ImageButton)findViewById(R.id.tp_win)).applyState(shiftHeld && saveActive ? 1 : 0, shiftHeld && saveActive ? accentColors[9] : accentColors[8]);
			}
			if((avFlags & 0x20) != 0) {
				ImageButton bta = ((ImageButton)findViewById(R.id.tp_bta));
				if(!custMarker) ((ImageButton)findViewById(R.id.tp_bta)).setImageResource(shiftHeld ? R.drawable.t_set_marker : sequencerMode2 == 1 ? R.drawable.t_back_to : R.drawable.t_edit);
				else setButtonStyle(R.id.tp_bta, shiftHeld ? "SOLO" : "CLICK", -1);
				if(shiftHeld || controller.getTransportFlag(R.id.tp_bta) == -1) bta.applyState(0, accentColors[8]);
				else bta.applyState(controller.getTransportFlag(R.id.tp_bta), controller.getTransportFlag(R.id.tp_bta) > 0 ? accentColors[9] : accentColors[8]);
			}
		} catch (Exception e) {}
		
		// Shared transport array written in onMessage at index code minus 500. Index 3 is read as
		// play, 4 as record and 5 as loop. For example, a host report {503, 1} stores 1 at index 3
		// and lights play here.
		int[] E = ObjectTunnel.transportStatus;
		if(E != null) {
			boolean play = E[3] > 0;
			try { ((ImageButton)findViewById(R.id.tp_play)).applyState(play ? 1 : 0, play ? accentColors[9] : accentColors[8]); } catch (Exception e) {}
			// Stop is drawn as the inverse of play, so exactly one of the two appears active.
			try { ((ImageButton)findViewById(R.id.tp_stop)).applyState(play ? 0 : 1, !play ? accentColors[9] : accentColors[8]); } catch (Exception e) {}
			try { 
				ImageButton ib = ((ImageButton)findViewById(R.id.tp_rec));
				ib.applyState(E[4], E[4] > 0 ? accentColors[9] : accentColors[8]);
				// An active record shows the fixed drawable. An inactive record falls back to the
				// loaded recordIcon bitmap.
				if(E[4] > 0) ib.setImageResource(R.drawable.t_rec_1);
				else ib.setImageBitmap(ObjectTunnel.recordIcon);
			} catch (Exception e) {}
			try { ((ImageButton)findViewById(R.id.tp_loop)).applyState(E[5], E[5] > 0 ? accentColors[9] : accentColors[8]); } catch (Exception e) {}
		}
		try {
			((NavCross)findViewById(R.id.tp_navCross)).setFlag(16, navHeld ? 1 : 0);
				ImageButton scrBtn =((ImageButton)findViewById(R.id.tp_scrub));
				// Colour -1 is passed here, unlike the accent colours above. The wheel is also
				// given the scrub state through angleDelta(64, ...).
				scrBtn.applyState(scrubState, -1);
				scrBtn.setImageResource(scrubState > 0 && scrubState == 1 ? R.drawable.t_scrub_1 : R.drawable.t_scrub_0);
				scrubWheel.angleDelta(64, scrubState);
		} catch (Exception e) {}
	}
	
	private void showSaveDialog() {
		// Opened on release of the window button while shift is on and allowFeature passes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Save");
		
		CharSequence[] items = {"Save", "Save backup", "Revert", "Undo", "Redo"};
		// A controller's menu items replace the built-in list. A null or empty list returns before
		// anything is shown.
		if(controller != null) items =  controller.getMenuItems();
		if(items == null || items.length == 0) return;
		
		saveChoice = 0;
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				saveChoice = item;
			}
		});
		// Ok runs the controller's save option at the stored index. Both buttons restore immersive
		// mode after the dialog.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					applyImmersiveMode();
					if(controller == null || !controller.runSaveOption(saveChoice)) return;
				}
			});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				applyImmersiveMode();
			}
		});
		builder.show();
	}

	/**
	 * Sends key 402 on and off twice, with 10 ms and 30 ms pauses on the calling thread. Nothing
	 * is sent in sequencer mode 3. connectToService calls this after binding.
	 */
	void blinkLed() {
		if(sequencerMode2 == 3) return;
		try {
			bankController.sendKey(402, 1);
			Thread.currentThread().sleep(10); 
			bankController.sendKey(402, 0);
			Thread.currentThread().sleep(30);
			bankController.sendKey(402, 1);
			Thread.currentThread().sleep(10); 
			bankController.sendKey(402, 0);
		} catch (Exception e) {}
	}

	/**
	 * Single 20 ms press of button 402 through sendButton rather than sendKey. handleTouch uses it
	 * for taps on cells the controller does not claim. Skipped in mode 3.
	 */
	void pulseOnce() {
		if(sequencerMode2 == 3) return;
		try {
			bankController.sendButton(402, 1);
			try {Thread.currentThread().sleep(20); } catch (Exception e) {}
			bankController.sendButton(402, 0);
		} catch (Exception e) {}
	}

	/**
	 * Called by underlying button views.
	 * @param cId Id of the pushed/ concerned DisplaySurface child
	 * @param status value of the control.
	 */
	@Override
	void onDeviceEvent(int cId, int status, int val) {
		// In the transport branches, bankController messages are suppressed only in MMC mode 2
		// with shift on. MMC commands go out only on press (status 1) and only in mode 1, or in
		// mode 2 with shift on.
		try {
			if(cId == R.id.tp_play) {
				if(bankController != null) {
					if(mmcMode != 2 || !shiftHeld) bankController.sendTransport(503, status);
				}
				if((mmcMode == 1 || (mmcMode == 2 && shiftHeld)) && status == 1) {
					mmcSender.sendCommand(2, 0, 0);
				}	
			} else if(cId == R.id.tp_stop) {
				if(bankController != null) {
					if(mmcMode != 2 || !shiftHeld) {
						// A controller that consumes the stop event returns here, before the MMC
						// stop command below is reached.
						if(controller != null && controller.handleButtonEvent(R.id.tp_stop, status, false, false)) return;
						bankController.sendTransport(502, status);
					}
				}
				if((mmcMode == 1 || (mmcMode == 2 && shiftHeld)) && status == 1) {
					mmcSender.sendCommand(9, 0, 0);
				}	
			} else if(cId == R.id.tp_rec) {
				if(bankController != null) { 
					if(mmcMode != 2 || !shiftHeld) {
						if(controller != null && controller.handleButtonEvent(R.id.tp_rec, status, false, false)) return;
						if(!allowFeature("Recording", status)) return;
						bankController.sendTransport(504, status);
					}
				}
				if((mmcMode == 1 || (mmcMode == 2 && shiftHeld)) && status == 1) {
					// Each MMC-enabled press alternates between command 6 and command 7, starting
					// with 6.
					recordToggled = !recordToggled ? true : false;
					mmcSender.sendCommand(recordToggled ? 6 : 7, 0, 0);
				}	
			} else if(cId == R.id.tp_loop) {
				// Loop sends its MMC command before the controller sees the event, so a controller
				// that consumes it does not block MMC. The transport code is 510 in sequencer mode
				// 4 and 505 otherwise.
				if((mmcMode == 1 || (mmcMode == 2 && shiftHeld)) && status == 1) {
					mmcSender.sendCommand(3, 0, 0);
				}
				if(bankController != null) {
					if(mmcMode != 2 || !shiftHeld) {
						if(controller != null && controller.handleButtonEvent(cId, status, false, shiftHeld)) return;
						bankController.sendTransport(sequencerMode2 == 4 ? 510 : 505, status);
					}
				}
			} else if(cId == R.id.tp_ffwd) {
				if(bankController != null) { 
					if(mmcMode != 2 || !shiftHeld) bankController.sendTransport(501, status);
				}
				if((mmcMode == 1 || (mmcMode == 2 && shiftHeld)) && status == 1) {
					mmcSender.sendCommand(4, 0, 0);
				}	
			} else if(cId == R.id.tp_rew) {
				if(bankController != null) { 
					if(mmcMode != 2 || !shiftHeld) bankController.sendTransport(500, status);
				}
				if((mmcMode == 1 || (mmcMode == 2 && shiftHeld)) && status == 1) {
					mmcSender.sendCommand(5, 0, 0);
				}	
			} else if(cId == R.id.tp_scrub) { // scrub
				// While the shift button is physically held, a scrub press goes to onShiftScrub
				// and never reaches the controller or code 512.
				if(scrubHeld && controller != null) {
					if(status == 1) controller.onShiftScrub();
					return;
				}
				if(controller != null && controller.handleButtonEvent(cId, status, false, shiftHeld)) return;
				bankController.sendTransport(512, status);
			} else if(cId == 300) {
				if(status == 1) pulseKey(300); 
			} else if(cId == 301) {
				if(status == 1) pulseKey(301); 
			} else if(cId == 302) {
				if(status == 1) pulseKey(302); 
			} else if(cId == 303) {
				if(status == 1) pulseKey(303); 
			} else if(cId == 304) {
				if(status == 1) pulseKey(304); 
			} else if(cId == R.id.tp_locl) {
				// For the locator and marker buttons in MMC mode 2 with shift on, MMC replaces the
				// controller call. In mode 1 both happen.
				if(mmcMode == 1 || (mmcMode == 2 && shiftHeld)) {
					if(status == 1) mmcSender.sendCommand(68, 0, 0);
					if(mmcMode == 2 && shiftHeld) return;
				}
				if(controller != null && controller.handleButtonEvent(cId, status, false, shiftHeld)) return;
			} else if(cId == R.id.tp_locr) {
				if(controller != null && controller.handleButtonEvent(cId, status, false, shiftHeld)) return;
			} else if(cId == R.id.tp_in) { 
				if(mmcMode == 1 || (mmcMode == 2 && shiftHeld)) {
					if(status == 1) { 
						// Without shift the in button sends command 6. With shift it sends 67 with
						// argument 0, and the out button below sends 67 with argument 1.
						if(!shiftHeld) mmcSender.sendCommand(6, 0, 0);
						else mmcSender.sendCommand(67, 0, 0);
					} if(mmcMode == 2 && shiftHeld) return;
				}
				if(controller != null && controller.handleButtonEvent(cId, status, false, shiftHeld)) return;
			} else if(cId == R.id.tp_out) { // out
				if(mmcMode == 1 || (mmcMode == 2 && shiftHeld)) {
					if(status == 1) { 
						if(!shiftHeld) mmcSender.sendCommand(7, 0, 0);
						else mmcSender.sendCommand(67, 1, 0);
					} 
					if(mmcMode == 2 && shiftHeld) return;
				}
				if(controller != null && controller.handleButtonEvent(cId, status, false, shiftHeld)) return;
			} else if(cId == R.id.tp_bta) {
				if(mmcMode == 1 || (mmcMode == 2 && shiftHeld)) {
					if(status == 1) { 
						mmcSender.sendCommand(13, 0, 0);
					} 
					if(mmcMode == 2 && shiftHeld) return;
				}
				if(controller != null && controller.handleButtonEvent(cId, status, false, shiftHeld)) return;
			} else if(cId == R.id.tp_win) {
				if(mmcMode == 1 || (mmcMode == 2 && shiftHeld)) {
					if(status == 1) mmcSender.sendCommand(10, 0, 0);
					if(mmcMode == 2 && shiftHeld) return;
				}
				// With shift on, the window button acts as save. Its dialog opens on release,
				// after allowFeature has seen both press and release.
				if(!shiftHeld) {
					if(controller != null && controller.handleButtonEvent(cId, status, false, shiftHeld)) return;
				} else {
					if(!allowFeature("Save functionality", status)) return;
					if(status == 0) showSaveDialog();
				}
			} else if(cId == R.id.tp_shift) {
				// scrubHeld follows the physical press and release. shiftHeld flips only on press,
				// so a release returns right after clearing scrubHeld.
				scrubHeld = status == 1;
				if(status == 0) return;
				shiftHeld = !shiftHeld;
				((ImageButton)findViewById(R.id.tp_shift)).applyState(shiftHeld ? 1 : 0, -1);
				
				// Repeats the relabelling from updateButtons but passes colour -1 and a 0 or 1
				// state instead of accent colours and the raw flag value.
				int avFlags = 0xff;
				if(controller != null) avFlags = controller.getFlags(1, 0);
				boolean custMarker = controller != null && controller.getDawType() == 17;
				if(custMarker) {
					setButtonStyle(R.id.tp_locl, "MARKER", -1);
					setButtonStyle(R.id.tp_locr, "NUDGE", -1);
				}
				if((avFlags & 4) != 0) {
					ImageButton ib = ((ImageButton)findViewById(R.id.tp_in));
					if(!custMarker) ib.setImageResource(shiftHeld ? R.drawable.t_marker_rw : R.drawable.t_in);
					else setButtonStyle(R.id.tp_in, shiftHeld ? "GLOBAL" : "DROP", -1);
					if(shiftHeld || controller.getTransportFlag(R.id.tp_in) == -1) ib.applyState(0, -1);
					else ib.applyState(controller.getTransportFlag(R.id.tp_in) > 0 ? 1 : 0, -1);
				} 
				if((avFlags & 8) != 0) {
					ImageButton ob = ((ImageButton)findViewById(R.id.tp_out));
					if(!custMarker) ob.setImageResource(shiftHeld ? R.drawable.t_marker_fw : R.drawable.t_out);
					else setButtonStyle(R.id.tp_out, shiftHeld ? "GROUP" : "REPLACE", -1);
					if(shiftHeld || controller.getTransportFlag(R.id.tp_out) == -1) ob.applyState(0, -1);
					else ob.applyState(controller.getTransportFlag(R.id.tp_out) > 0 ? 1 : 0, -1);
				}
				if((avFlags & 0x10) != 0) {
					((ImageButton)findViewById(R.id.tp_win)).setImageResource(shiftHeld ? R.drawable.t_save : R.drawable.t_window);
					((ImageButton)findViewById(R.id.tp_win)).applyState(shiftHeld && saveActive ? 1 : 0, -1);
				}
				if((avFlags & 0x20) != 0) {
					ImageButton bta = ((ImageButton)findViewById(R.id.tp_bta));
					if(!custMarker) ((ImageButton)findViewById(R.id.tp_bta)).setImageResource(shiftHeld ? R.drawable.t_set_marker : sequencerMode2 == 1 ? R.drawable.t_back_to : R.drawable.t_edit);
					else setButtonStyle(R.id.tp_bta, shiftHeld ? "SOLO" : "CLICK", -1);
					if(shiftHeld || controller.getTransportFlag(R.id.tp_bta) == -1) bta.applyState(0, -1);
					else bta.applyState(controller.getTransportFlag(R.id.tp_bta) > 0 ? 1 : 0, -1);
				}
			} else if(cId == R.id.tp_sc) {
				// A press registers this activity with bankController and opens the F-key popup at
				// half the screen height minus 45. A release resends the active modifier states to
				// the popup.
				if(status == 1) {
					if(bankController != null) bankController.addListener(this);
					showSimplePopup((ViewGroup)findViewById(R.id.top), 0, screenHeight/2 - 45);
				} else if(activePopup != null) {
					if(ffShiftHeld) activePopup.onPositionChanged(R.id.ff_shift, !ffShiftHeld ? 0 : 1);
					if(altHeld) activePopup.onPositionChanged(R.id.ff_alt, !altHeld ? 0 : 1);
				}   
			} else if((cId == R.id.ff_f1 || cId == R.id.ff_f2 || cId == R.id.ff_f3 || cId == R.id.ff_f4 || cId == R.id.ff_f5|| cId == R.id.ff_f6|| cId == R.id.ff_f7 || cId == R.id.ff_f8)) {
				// Maps F1 to F8 to indices 0 to 7. The final 0 is only reached for ids outside the
				// condition above.
				int fKeyNumber = cId == R.id.ff_f1 ? 0 : cId == R.id.ff_f2 ? 1 : cId == R.id.ff_f3 ? 2 : cId == R.id.ff_f4 ? 3 : cId == R.id.ff_f5 ? 4 : cId == R.id.ff_f6 ? 5 : cId == R.id.ff_f7 ? 6 : cId == R.id.ff_f8 ? 7 : 0;
				if(mmcMode == 1 || (mmcMode == 2 && shiftHeld)) {
					if(status == 1) {
						// MMC sends command 66 with the one-based key number, or with popup shift
						// on, command 67 with the zero-based number.
						if(!ffShiftHeld) mmcSender.sendCommand(66, fKeyNumber + 1, 0);
						else mmcSender.sendCommand(67, fKeyNumber, 0);
					}
					if(mmcMode == 2 && shiftHeld) return;
				}
				if(sequencerMode2 != 3) {// not touchDAW
					if(status == 1) {
						// On press the modifier goes out first: button 432 in sequencer mode 0,
						// 419 otherwise, or 422 for alt alone. A 30 ms pause follows before the
						// key itself.
						if(ffShiftHeld && !altHeld) bankController.sendButton(sequencerMode2 == 0 ? 432 : 419, status);
						if(altHeld && !ffShiftHeld) bankController.sendButton(422, status);
						try {Thread.currentThread().sleep(30); } catch (Exception e) {}
					}
					if(ffShiftHeld && altHeld) {
						// With both modifiers on, keys map to buttons 411 to 418. In mode 5 keys
						// wrap modulo 4 and add a jog step, +1 for F1 to F4 and -1 for F5 to F8.
						// For example, F6 (index 5) presses button 412 and jogs -1.
						if(sequencerMode2 != 5) bankController.sendButton(411 + fKeyNumber, status);
						else {
							if(status == 1) {
								bankController.sendButton(411 + (fKeyNumber % 4), 1);
								bankController.sendJog(fKeyNumber >= 4 ? -1 : 1);
							} else {
								bankController.sendButton(411 + (fKeyNumber % 4), 0);
							}
						}
					} else {
						bankController.sendButton(403 + fKeyNumber, status);
					}
					// On release the modifier is released 30 ms after the key, mirroring the press
					// order.
					if(status == 0) {
						try {Thread.currentThread().sleep(30); } catch (Exception e) {}
						if(ffShiftHeld && !altHeld) bankController.sendButton(sequencerMode2 == 0 ? 432 : 419, status);
						if(altHeld && !ffShiftHeld) bankController.sendButton(422, status);
					}
					activePopup.onPositionChanged(cId, status);
				} else {//touchDAW	
					// In touchDAW mode each F-key has a fixed button or a button with modifier
					// (421 or 422). Popup shift selects a second table.
					if(!ffShiftHeld) {
						if(fKeyNumber == 0) bankController.sendButton(405, status);
						else if(fKeyNumber == 1) bankController.sendButton(406, status);
						else if(fKeyNumber == 2) bankController.sendButton(407, status);
						else if(fKeyNumber == 3) bankController.sendWithModifier(526, status, 421);
						else if(fKeyNumber == 4) bankController.sendWithModifier(522, status, 421);
						else if(fKeyNumber == 5) bankController.sendWithModifier(532, status, 421);
						else if(fKeyNumber == 6) bankController.sendWithModifier(535, status, 422);
						else if(fKeyNumber == 7) bankController.sendWithModifier(531, status, 421);
					} else {
						if(fKeyNumber == 0) bankController.sendButton(450, status);
						else if(fKeyNumber == 1) bankController.sendButton(451, status);
						else if(fKeyNumber == 2) bankController.sendButton(467, status);
						else if(fKeyNumber == 3) bankController.sendButton(468, status);
						else if(fKeyNumber == 4) bankController.sendButton(530, status);
						else if(fKeyNumber == 5) bankController.sendButton(531, status);
						else if(fKeyNumber == 6) bankController.sendButton(532, status);
						else if(fKeyNumber == 7) bankController.sendButton(561, status);
					}
					activePopup.onPositionChanged(cId, status);
				}
			} else if (cId == R.id.ff_shift) {
				// Popup shift and alt toggle on press and report their new state to the popup so
				// it can show them.
				if(status == 0) return;
				ffShiftHeld = !ffShiftHeld;
				activePopup.onPositionChanged(R.id.ff_shift, !ffShiftHeld ? 0 : 1);
			} else if (cId == R.id.ff_alt) {
				if(status == 0) return;
				altHeld = !altHeld;
				activePopup.onPositionChanged(R.id.ff_alt, !altHeld ? 0 : 1);
			} else if(R.id.msa_context == cId) {
				if(status == 0) return;
				// While a key assignment group is active, the context button leaves edit mode
				// instead of opening the menu.
				if(activeKeyGroup != -1) {
					if(multitouch != null) multitouch.setEditMode(-1);
					setAssignTarget(-1);
				} else {
					showMenu();
				}
			} else if(cId == R.id.sc_keys || cId == R.id.sc_tdaw|| cId == R.id.sc_mixer || cId == R.id.sc_xy || cId == R.id.sc_ws) {
				switchScreen(cId, status);
			} else {
				// Any other control first offers the function picker on press. handleKey runs only
				// when the picker does not take the event.
				if(status == 1 && showFunctionPicker(-1, (MultitouchComponent)findViewById(cId))) return;
				handleKey(cId, status);
			}
		} catch (Exception e) {e.printStackTrace();}
		
	}
	
	/**
	 * Sends a short press and release on the given key.
	 */
	void pulseKey(int key) {
		// Press, 20 ms pause on the calling thread, then release. Exceptions from the controller
		// are swallowed.
		try {
			bankController.sendKey(key, 1);
			try {Thread.currentThread().sleep(20); } catch (Exception e) {}
			bankController.sendKey(key, 0);
		} catch (Exception e) {}
	}

	
	
//------------------------------ LIFECYCLE -----------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// mode is set before super.onCreate, so the parent sees it during its own setup.
    	mode = 1;
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	context = this;
    	// Builds the whole layout. The same method runs again from onConfigurationChanged.
    	loadRecordIcon();
	}
	
	@Override
	protected void loadRecordIcon() {
		super.loadRecordIcon();
    	
    	// Cleared so timecode updates arriving during the rebuild are ignored until the end of
    	// this method.
    	ready = false;
    	// or_lock 0 lets the device choose, 1 forces portrait and 2 forces landscape. A value that
    	// does not parse throws here.
    	int or = Integer.valueOf((String)prefs.getString("or_lock", "0"));
    	if(or == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    	
    	boolean portrait = screenWidth < screenHeight;
    	// Landscape is used for or_lock 2, or for or_lock 0 when the screen is wider than tall.
    	// Landscape always enables the overlay F-key bar.
    	if(or != 1 && (!portrait || or == 2)) {
    		if(!portrait || or == 2) {
    			xyOverlay = true;
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    			portrait = false;
    		}
    	} else {
    		// In portrait the overlay is shown on tall screens (height at least 782 or height to
    		// width above 1.7) but not on screens up to 854 high and over 540 wide. For example,
    		// 540x960 keeps it, while 600x854 turns it off.
    		xyOverlay = screenHeight >= 782 || (screenHeight/(float)screenWidth) > 1.7f;
    		if(screenHeight <= 854) if(screenWidth > 540) xyOverlay = false;
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		portrait = true;
    	}
    
		setContentView(R.layout.transport);
		applySkin(ObjectTunnel.getSkin());

		// Child ids of the top layout. Row 0 is used below to attach listeners to every control.
		channelMaps = 
			DeviceUtils.getChildIds((ViewGroup)findViewById(R.id.top));
		
		barHeights = new int[]{R.id.tp_scrubWheel, R.id.tp_timecode, R.id.tp_navCross};
		
    	timecodeView = (TextView)findViewById(R.id.tp_timecode);

    	// Very small low-density landscape screens get a 38 sp timecode and 2 px side padding
    	// around each control's parent layout.
    	if(!portrait && (density < 1) && Math.max(screenWidth, screenHeight) < 340) {
    		timecodeView.setTextSize(38);
    		int[] buttons = DeviceUtils.getChildIdsByClass((ViewGroup)findViewById(R.id.top), null);
    		for(int i = 0; i < buttons.length; i++) {
    			((LinearLayout)findViewById(buttons[i]).getParent()).setPadding(2, 0, 2, 0);
    		}
    	}
    	
		// Small portrait screens move the navigation cross to the first position of its parent
		// with 12 px margins. At 320 px height or less the scrub wheel also moves first with 9 px
		// margins.
		if(portrait && (screenHeight <= 320 || screenWidth == 600 && screenHeight <= 800)) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT );
			lp.setMargins(12,0,12,0);
			ViewGroup par = (ViewGroup)findViewById(R.id.tp_navCross).getParent();
			View v = findViewById(R.id.tp_navCross);
			par.removeView(v); par.addView(v, 0, lp);
			if(screenHeight <= 320) {
				timecodeView.setTextSize(28);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT );
				lp2.setMargins(9,0,9,0);
				par = (ViewGroup)findViewById(R.id.tp_scrubWheel).getParent();
				View v2 = findViewById(R.id.tp_scrubWheel);
				par.removeView(v2); par.addView(v2, 0, lp2);
			}
		}
    	if(portrait) {
    		try {
				View scrub = findViewById(R.id.tp_scrubWheel);
				// The scrub wheel wraps its width except on screens over 1360 high with a
				// height-to-width ratio of at least 1.6.
				if(!(screenHeight > 1360 && screenHeight/(float)screenWidth >= 1.6)) scrub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    		} catch (Exception e) {}
    		// Very elongated portrait screens, with a ratio above 2.2, stretch the eight side
    		// buttons to the full width.
    		if(screenHeight/(float)screenWidth > 2.2f) {
    			int[] toFillParent = {R.id.tp_locl, R.id.tp_locr, R.id.tp_in, R.id.tp_out, R.id.tp_win, R.id.tp_bta, R.id.tp_scrub, R.id.tp_shift};
    			for(int i = 0; i < toFillParent.length; i++) {
    				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
    				findViewById(toFillParent[i]).setLayoutParams(lp2);
    			}
    		}
    	}
    	
    	// The first matching rule sets the timecode size. Narrow portrait screens get 34 sp before
    	// the cellWidth checks are considered.
    	if(portrait && screenWidth <= 480) {
    		timecodeView.setTextSize(34);
    	} else if((cellWidth & 0xff) == 9) {
    		timecodeView.setTextSize(portrait ? 36f : 56f);
    	} else if((cellWidth & 0xff) == 21) {
    		timecodeView.setTextSize(portrait ? 48f : 60f);
    	} else if(((portrait && screenWidth >= 1400) || (!portrait && screenWidth > 2390)) && density >= 3) {
    		timecodeView.setTextSize(portrait ? 36f : 60f);
    	} 
    	
    	NavCross nc = (NavCross)findViewById(R.id.tp_navCross);
    	if(nc != null) nc.addChangeListener(new SkinComponent() {
			@Override
			public void setValue(int whichControl, int value) {
				// Navigation cross control n arrives in onDeviceEvent as id 300 + n.
				try { onDeviceEvent(whichControl + 300, value, 0);} catch (Exception e) {}
			}
			@Override
			public void setColor(int whichControl) {}
			@Override
			public void setPressed(boolean released, int whichControl) {}
    	});
    	scrubWheel = (JogShuttle)findViewById(R.id.tp_scrubWheel);
    	if(scrubWheel != null) scrubWheel.addChangeListener(new SkinComponent() {
			@Override
			public void setColor(int pointerIndex) {
				// This callback is used as the per-tick handler, and the sign of pointerIndex
				// gives the direction. In free mode every 1001st tick opens the demo dialog and
				// restarts the count.
				jogDelta += pointerIndex > 0 ? 1 : -1;
				if(ObjectTunnel.isFree) {
					jogCounter++;
					if(jogCounter > 1000) {
						jogCounter = 0; showDemoDialog();
					}
				} 
				try {if(mmcMode != 2 || !shiftHeld) bankController.sendJog(pointerIndex);} catch (NullPointerException ex) {}				;
				if(mmcMode == 1 || (mmcMode == 2 && shiftHeld)) {
					// MMC gets the accumulated ticks divided by 5 and truncated toward zero. Seven
					// ticks forward send 1, seven back send -1 and four send 0.
					try {mmcSender.sendCommand(71, (int)(jogDelta/5f), 0);} catch (NullPointerException ex) {}
				}	
			}
			@Override
			public void setPressed(boolean released, int whichControl) {
				// Each touch or release restarts the tick count. Touch-down also sends MMC command
				// 9 when MMC is active.
				jogDelta = 0;
				if(!released &&(mmcMode == 1 || (mmcMode == 2 && shiftHeld))) {
					try {mmcSender.sendCommand(9, 0, 0);} catch (NullPointerException ex) {}
				}	
				try {controller.onJogTouch(released, whichControl);} catch (Exception e) {}
			}
			@Override
			public void setValue(int led, int state) {}
    	});
		
    	// attach listeners to all controls
    	try {
    		for(int i = 0; i < channelMaps[0].length; i++) {
    			View v = findViewById(channelMaps[0][i]);
    			// Views that are not the custom Button fail the cast. Platform buttons whose label
    			// starts with byte value 239 then get typeface 3.
    			try {((Button)v).setListener(this);} catch (Exception e) {
    				if(v instanceof android.widget.Button) {
    					String t = ((android.widget.Button)v).getText().toString();
    					if(t.length() > 0 && (t.getBytes()[0]&0xff) == 239) {
    						((android.widget.Button)v).setTypeface(ObjectTunnel.getTypeface(this, 3));
    					}
    				}
    			}
    		}
    	} catch (Exception e) {e.printStackTrace();}
		
    	if(xyOverlay) {
    		try {
    			if(controller == null) controller = ObjectTunnel.getController();
    			// Without a controller the user keys are not loaded, and every overlay button
    			// keeps its F1 to F4 label.
    			boolean hasFunctions = controller != null ? loadUserKeys() : false;
	    		int[] ids = {R.id.csf_f1, R.id.csf_f2, R.id.csf_f3, R.id.csf_f4};
				    	
				for(int i = 0; i < ids.length; i++) {
					Button btn = (Button)findViewById(ids[i]);
					btn.setListener(this);
					String lb = "";
					if(controller != null && hasFunctions) {
						// Values 0 to -8 index ICON_LABELS by their negation. Other values are
						// resolved through getLabel.
						if(keyMap[1][i] <= 0 && keyMap[1][i] >= -8) lb = ControlSurface.ICON_LABELS[keyMap[1][i]*-1];
						else lb = getLabel(keyMap[1][i]);	
					}
					// Only the text before the first "/" is shown, so "Undo/Redo" becomes "Undo".
					// An empty label shows F1 to F4 and stores the view id as the key's mapping.
					btn.setTitle(lb != null && lb.trim().length() > 0 ? 
							(lb.indexOf("/") != -1 ? lb.substring(0, lb.indexOf("/")) : lb) : "F" + (i+1));
					if(lb == null || lb.trim().length() == 0) keyMap[1][i] = ids[i];
				}
	    	} catch (Exception ex) {ex.printStackTrace();}
    	} else {
    		try {findViewById(R.id.tp_fbar).setVisibility(View.GONE);} catch (Exception ex) {}
    	}
    	
    	getResources();
		Typeface tf = ObjectTunnel.getTypeface(context, 0);
		timecodeView.setTypeface(tf);
		try {
			ImageButton ib = ((ImageButton)findViewById(R.id.tp_rec));
			ib.setImageBitmap(ObjectTunnel.recordIcon);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			registerForContextMenu(findViewById(R.id.msa_context));
		} catch (Exception ex) {}
		
		// With or_lock 0 the request goes back to user orientation after the layout has been built
		// under a fixed orientation.
		if(or == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	
		updateButtons();
		try {
		 	View contextParent = findViewById(R.id.msa_context_container);
			DeviceUtils.expandTouchArea(contextParent, findViewById(R.id.msa_context), 10);
		} catch (Exception exep) {}
		
		ready = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// loadRecordIcon calls setContentView and replaces the timecode view, so the text is
			// saved first and written into the new view.
			if(timecodeView != null) timecodeText = timecodeView.getText();
			loadRecordIcon();
			if(timecodeView != null) timecodeView.setText(timecodeText);
		} catch (Exception ex) {ex.printStackTrace();}
		try {
			applyImmersiveMode();
		} catch (Exception ex) {}
	}
	
	//ACTIVITY LIFECYCLE
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if(prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		// Read on every resume, and passed to the scrub wheel as mode flag 2 only for
    		// sequencer mode 2.
    		sequencerMode2 = Integer.valueOf((String)prefs.getString("sequencer", "0"));
    		((JogShuttle)findViewById(R.id.tp_scrubWheel)).setModeFlags2(sequencerMode2 == 2 ? 2 : 0, true);
    		Integer.valueOf((String)prefs.getString("trackBallMode", "1")).intValue();
    				
			mmcMode = Integer.valueOf((String)prefs.getString("sendMMC", "0"));
			if(mmcMode > 0) {
	    		try {
	    			mmcTarget = Integer.valueOf((String)prefs.getString("mmcTarget", "127"));
	    		} catch (NumberFormatException ex) {
	    			mmcTarget = 127;
	    		}
	    		// The sender is created only when the service already exists. Otherwise the
	    		// setDeviceId call fails and is ignored until connectToService creates it.
	    		if(mmcSender == null && midiService != null) {
	    			mmcSender = new MmcSender(mmcTarget, midiService.getOutput());
					mmcSender.setTargets(null, this);
	    		} try {mmcSender.setDeviceId(mmcTarget);} catch (Exception ex) {}
			}
		} catch (Exception e) {e.printStackTrace();}
		ObjectTunnel.displayPaused = false;
		updateMidiRelay();
	}
	
	@Override
	public boolean onSearchRequested() {
			// The search key opens the same F-key popup as the tp_sc button and consumes the
			// request.
			if(bankController == null) bankController = ObjectTunnel.getBankController();
			if(bankController != null) bankController.addListener(this);
			showSimplePopup((ViewGroup)findViewById(R.id.top), 0, screenHeight/2 - 45);
			return true;
	}
	
	@Override
	protected void connectToService() {
		try {
			// Without a connector nothing is bound and the MMC setup below is skipped as well.
			if((bankController = midiService.getConnector()) == null) return;
			bankController.addListener(this);
			if((controller = ObjectTunnel.getController()) != null) {
				// The controller's DAW type is reset to the sequencer preference when they differ,
				// before the surface is attached.
				if(controller.getDawType() != sequencerMode2) setDeviceType(sequencerMode2);
				controller.setSurfaceMode(1);
				controller.attach(this);
				// The timecode length is kept in bits 4 to 7 of maxTCLength, and the default is
				// the controller's own digit count shifted into place. A stored length of 0 also
				// falls back to that count.
				if((itemLimit = (prefs.getInt("maxTCLength", controller.getTimeDigits()<<4)>>4)&0xf) <= 0) itemLimit = controller.getTimeDigits();
		
				if(xyOverlay) {
		    		try {
		    			loadUserKeys();
		    			int[] ids = {R.id.csf_f1, R.id.csf_f2, R.id.csf_f3, R.id.csf_f4};
						boolean hasFunctions = loadUserKeys();
						for(int i = 0; i < ids.length; i++) {
							Button btn = (Button)findViewById(ids[i]);
							btn.setListener(this);
							String lb = "F" + (i+1);
							if(hasFunctions) {
								if(keyMap[1][i] <= 0 && keyMap[1][i] >= -8) lb = ControlSurface.ICON_LABELS[keyMap[1][i]*-1];
								else if(controller != null) lb = getLabel(keyMap[1][i]);
							}
							btn.setTitle(lb != null  && lb.trim().length() > 0 ? 
									(lb.indexOf("/") != -1 ? lb.substring(0, lb.indexOf("/")) : lb) : "F" + (i+1));
							if(lb == null || lb.trim().length() == 0) keyMap[1][i] = ids[i];
						}
		    		} catch (Exception ex) {ex.printStackTrace();}
		    	}  
				updateButtons();
			}
			
	    	mmcMode = Integer.valueOf((String)prefs.getString("sendMMC", "0"));
			if(mmcMode > 0) {
	    		try {
	    			mmcTarget = Integer.valueOf((String)prefs.getString("mmcTarget", "127"));
	    		} catch (NumberFormatException ex) {
	    			mmcTarget = 127;
	    		}
	    		// A sender left from onResume keeps its device id but is pointed at the current
	    		// service output.
	    		if(mmcSender == null) {
	    			mmcSender = new MmcSender(mmcTarget, midiService.getOutput());
					mmcSender.setTargets(null, this);
	    		} else {
	    			mmcSender.setOutput(midiService.getOutput());
	    		} try {mmcSender.setDeviceId(mmcTarget);} catch (Exception ex) {}
			}
			
			blinkLed();
		} catch(Exception e) {e.printStackTrace();}
	}
	
	
	@Override
	public void onStop() {
		// The listener is removed on both pause and stop. connectToService, the tp_sc press and
		// onSearchRequested add it back.
		if(bankController != null) bankController.removeListener(this);
		super.onStop();
	}
	
	@Override
	public void onPause() {
		if(bankController != null) bankController.removeListener(this);
		super.onPause();
	}
	
//------------------------------ LISTENER METHODS --------------------------
	
	@Override
	public void onControlMessage(int control, int value) {
		// Posted as message 6 under "functionKey", handled in onMessage's case 6.
		postRingArray(6, "functionKey", control, value, -1);
	}
	
	@Override
	protected boolean canHandle(int control) {
		// Only control 0 is claimed, and only while shift is on.
		if(control == 0) return shiftHeld;
		return false;
	}
	
	@Override
	public void onTransportChange(int control, int value) {
		// Codes above 505 go to the function key path (for example 512, scrub). Code 510 in
		// sequencer mode 4 stays on the transport path, where onMessage treats it as 505 (loop).
		if(control > 505 && !(sequencerMode2 == 4 && control == 510)) postRingArray(6, "functionKey", control, value, -1);
		else postRingArray(1, "transport", control, value, -1);
	}
	
    @Override
	protected void onDeviceResult(int command, de.rennotro.nmj.DeviceInfo result) {
		try {
			// Command 2 points the existing MMC sender at the returned output. Other commands are
			// ignored.
			if(command == 2 && mmcSender != null) { 
	    		mmcSender.setOutput((de.rennotro.nmj.MidiOutput)result);
	    	}
		} catch (Exception ex) {}
	}
	
	@Override
	public void onChannelLabel( int  id, int displayType, String val) {
		// ids must be 0 to 7, since the array holds eight names. Each label is stored and message
		// 9 is posted with the id under display_4.
		if(storedNames == null) storedNames = new String[8];
		storedNames[id] = val;
		Message m = Message.obtain();
		m.what = 9;
		Bundle b = new Bundle();
		b.clear();
		b.putInt("display_4", id);
		m.setData(b);
		try {
			handler.sendMessage(m);
		} catch (NullPointerException ex) {
			//nop
		}	
	}
	
	@Override
	public void onPageState(int idx, int v) {
		Message m = Message.obtain();
		m.what = 7;
		Bundle b = new Bundle();
		b.clear();
		// Posted as message 7 and applied in onMessage through setButtonValue.
		b.putIntArray("pageState", new int[] {idx, v});
		m.setData(b);
		handler.sendMessage(m);
	}
	
	@Override
	protected void handleTouch(int cellId, int action, MotionEvent event,
			int pIdx) {
		try {
			// A pointer-down within 350 ms of the previous one counts as a double tap and is
			// passed to the surface without further handling.
			if(lastTouchPoint == null) lastTouchPoint = new Point();
			if(TouchUtils.isPointerDown(event, pIdx)) {
				lastTouchPoint.set((int)event.getX(pIdx), (int)event.getY(pIdx));
				long time = System.currentTimeMillis();
				if(time - lastUpdateTime < 350) {// double tap
					ObjectTunnel.getSurface().onDoubleTap();
					return;
				} else lastUpdateTime = time;
			}
			// Any scroll of at least the threshold, or any action other than a plain down, is
			// treated as a timecode length gesture and returns without pulsing.
			int dir = TouchUtils.getScrollDirection(event, pIdx, lastTouchPoint, 0, 25);
			if(dir != 0 || action != MotionEvent.ACTION_DOWN) {
				// Scrolling changes the timecode length between 9 and 13 characters. Reaching 11
				// appends ".0" where other steps append "0", so the shown text grows and shrinks
				// with itemLimit.
				if(dir < 0 && itemLimit < 13) {
					itemLimit += 1;
					if(!relayEnabled) timecodeView.setText(timecodeView.getText() + (itemLimit == 11 ? ".0" : "0"));
				} else if(dir > 0 && itemLimit > 9) {
					itemLimit -= 1;
					if(!relayEnabled) timecodeView.setText(timecodeView.getText().toString().substring(0, itemLimit));
				}
				// The length is written into bits 4 to 7 and the bits under mask 0xf0f are kept. A
				// length of 12 stores 0xC0 there, which connectToService reads back as (0xC0 >> 4)
				// & 0xf = 12.
				putPref("maxTCLength", (prefs.getInt("maxTCLength", controller.getTimeDigits()) & 0xf0f) | (itemLimit<<4));
				return;
			}	
		} catch (Exception ex) {return;}
		try {
			// A plain tap pulses button 402 unless the controller has claimed the cell as an
			// enabled key.
			if(controller != null && controller.isEnabledKey(cellId)) return;
			pulseOnce();	
		} catch (Exception ex) {}
		
	}

	@Override
	public void onFunctionKey(int button, int value) {
		// Posted as message 6 under "nav". onMessage only acts on key 304 from this path.
		postRingArray(6, "nav", button, value, -1);
	}

	@Override
	public void onTimecode(CharBuffer data) {
		if(data != null && ready && controller != null) {
			// The controller formats the raw timecode to itemLimit characters. Results of one
			// character or less are dropped.
			String tc = controller.formatTime(data, itemLimit);
			if(tc != null && tc.length() > 1) postStringMessage(4, "timecode", tc);
		}	
	}

	/**
	 * Position and selection updates are ignored on this screen.
	 */
	public void onPositionUpdate(int val, int smpte, int coords) {//nop
	}

	public void onSelectionUpdate(int val, int smpte, int coords) {//nop
	}
	
	@Override
	void onMessage(Message msg) {
		try {
			Bundle b = msg.getData();
			switch (msg.what) {
				case 4:
					String tc = b.getString("timecode");
					if(tc != null) timecodeView.setText(tc);
					break;
				case 5:
					b.getIntArray("levels");
					break;
				case 9:
					// Stored names are passed to the controller only when the first two together
					// contain a fixed marker text and the display is not paused.
					if(storedNames[0] != null && storedNames[1] != null && (storedNames[0] + storedNames[1]).indexOf("Pro Tools has a dial") != -1 && !ObjectTunnel.displayPaused) {
						int displayType = b.getInt("display_4");
						if(controller != null) if(controller.handleNames(storedNames, displayType)) return;
					}
					break;
				case 7:
					int[] pageState = b.getIntArray("pageState");
					if(pageState != null) setButtonValue(getCsfCode(pageState[0]), pageState[1]);
					break;
				case 6:
					int[] keys = b.getIntArray("functionKey");
					if(keys != null) {
						try {
							// The button value is set before the controller may consume the
							// message. Consumed keys skip the local handling below.
							setButtonValue(getCsfCode(keys[0]), keys[1]);
							if(controller != null && controller.handleSysex(keys, false, shiftHeld)) return;
							
							switch (keys[0]) {
							case 510:
								if(controller != null) controller.handleSysex(keys, false, shiftHeld);
								break;
							case 511:
								if(controller != null) if(controller.handleDisplay(keys, false, shiftHeld)) return;
								break;
							
							case 512:
								ImageButton ib = ((ImageButton)findViewById(R.id.tp_scrub));
								ib.applyState(keys[1], keys[1] > 0 ? accentColors[9] : accentColors[8]);
								ib.setImageResource(keys[1] > 0 && keys[1] == 1 ? R.drawable.t_scrub_1 : R.drawable.t_scrub_0);
								// In sequencer mode 2 the wheel's mode flags follow the scrub
								// state, 3 when active and 2 otherwise. scrubState keeps the value
								// for updateButtons.
								if(sequencerMode2 == 2) {
									try {scrubWheel.setModeFlags2(keys[1] > 0 ? 3 : 2, true);} catch (Exception e) {}
								}
								scrubWheel.angleDelta(64, keys[1]);
								scrubState = keys[1];
								break;
							case 435:
								// Keys 435 and 436 set lock mode 0 and 1 on positive values.
								// Releases leave it unchanged.
								if(keys[1] > 0) ObjectTunnel.lockMode = 0;
								break;
							case 436:
								if(keys[1] > 0) ObjectTunnel.lockMode = 1;
								break;
							case 429:
								// The save state is tracked only in sequencer mode 3, and the
								// window button shows it only while shift is on.
								if(sequencerMode2 == 3) {
									if(shiftHeld) ((ImageButton)findViewById(R.id.tp_win)).applyState(keys[1], keys[1] > 0 ? accentColors[9] : accentColors[8]);
									saveActive = keys[1] > 0;
								}
								break;
							case 304:
								navHeld = keys[1] > 0;
								((NavCross)findViewById(R.id.tp_navCross)).setFlag(16, navHeld ? 1 : 0);
								break;
							}
						} catch (Exception ex) {}
					}
					int[] nav = b.getIntArray("nav");
					if(nav != null) {
						if(nav[0] == 304) {
							navHeld = nav[1] > 0;
							((NavCross)findViewById(R.id.tp_navCross)).setFlag(16, navHeld ? 1 : 0);
						} 
					}
					break;
				case 1:
					int[] data = b.getIntArray("transport");
					if(data != null) {
						setButtonValue(getCsfCode(data[0]), data[1]);
						// Codes below 500 only update the button value. Code 510 in mode 4 becomes
						// 505 before indexing, and codes above 505 return.
						if(data[0]-500 >= 0) {
							if(sequencerMode2 == 4 && data[0] == 510) data[0] = 505;
							if(data[0]-500 > transportStates.length - 1) return;
							transportStates[data[0] - 500] = data[1];
							ObjectTunnel.transportStatus[data[0] - 500] = data[1];
							if(controller != null) if(controller.handleDisplay(data, false, shiftHeld)) return;
							if(data[0] == 500) {
								ImageButton ib = ((ImageButton)findViewById(R.id.tp_rew));
								ib.applyState(transportStates[data[0] - 500], transportStates[data[0]-500] > 0 ? accentColors[9] : accentColors[8]);
								ib.setImageResource(transportStates[data[0] - 500] > 0 ? R.drawable.t_rw_1 : R.drawable.t_rw_0);
							} else if(data[0] == 501) {
								ImageButton ib = ((ImageButton)findViewById(R.id.tp_ffwd));
								ib.applyState(transportStates[data[0] - 500], transportStates[data[0]-500] > 0 ? accentColors[9] : accentColors[8]);
								ib.setImageResource(transportStates[data[0] - 500] > 0 ? R.drawable.t_ff_1 : R.drawable.t_ff_0);
							} else if(data[0] == 502) {
								((ImageButton)findViewById(R.id.tp_stop)).applyState(transportStates[data[0] - 500], transportStates[data[0]-500] > 0 ? accentColors[9] : accentColors[8]);
								// A stop report of 1 clears the play light and the relay flag.
								if(data[1] == 1) {
									((ImageButton)findViewById(R.id.tp_play)).applyState(0, accentColors[8]);
									relayEnabled = false;
								}
							} else if(data[0] == 503) {
								((ImageButton)findViewById(R.id.tp_play)).applyState(transportStates[data[0] - 500], transportStates[data[0]-500] > 0 ? accentColors[9] : accentColors[8]);
								if(data[1] == 1) ((ImageButton)findViewById(R.id.tp_stop)).applyState(0, accentColors[8]);
								// The relay is on only while play is reported as 1, and while it
								// is on handleTouch changes itemLimit but not the timecode text.
								relayEnabled = data[1] == 1;
							} else if(data[0] == 504) {
								ImageButton ib = ((ImageButton)findViewById(R.id.tp_rec));
								ib.applyState(transportStates[data[0] - 500], transportStates[data[0]-500] > 0 ? accentColors[9] : accentColors[8]);
								if(transportStates[data[0] - 500] > 0) ib.setImageResource(R.drawable.t_rec_1);
								else ib.setImageBitmap(ObjectTunnel.recordIcon);
							} else if(data[0] == 505 && sequencerMode2 != 5) {
								if(controller != null) if(controller.handleDisplay(data, false, false)) return;
								((ImageButton)findViewById(R.id.tp_loop)).applyState(transportStates[data[0] - 500], transportStates[data[0]-500] > 0 ? accentColors[9] : accentColors[8]);
							}
						}
					}
			}
		} catch (Exception ex) {}
	}
	
//-------------------------- CHANGE FUNCTION ASSIGNMENT POPUP ------------------------------...
	
	protected boolean showFunctionPicker(int pointerIndex, MultitouchComponent source) {
		// Returns false when no assignment group is active, and the caller then falls back to
		// handleKey.
		if(activeKeyGroup == -1) return false;
		
		if(multitouch != null && !multitouch.equals(source)) multitouch.setEditMode(-1);
		
		if(source == null) return false;
		
		source.setEditMode(activeKeyGroup);
		multitouch = source;
		
		// Groups other than 0 only enter edit mode, and the function still returns false so the
		// key also acts.
		if(activeKeyGroup != 0) return false;
		int initialSel = 0;
		for(int i = 0; i < keyMap[0].length; i++) {
			if(multitouch.getId() == keyMap[0][i]) {
				bankIndex = i; 
				// Mappings below buttonIdCount are themselves the initial index. Larger values are
				// looked up in controlIds.
				if(keyMap[1][bankIndex] < DawProfile.buttonIdCount) {
					initialSel = keyMap[1][bankIndex]; 
					break;
				}
				for(int j = 0; j < DawProfile.controlIds.length; j++) {
					if(keyMap[1][bankIndex] == DawProfile.controlIds[j]) {
						initialSel = j;
						break;
					}
				}
				break;
			}
		}
		
		String[] types = controller.getLabels();
		// The menu is the controller labels, then a separator and seven screen entries.
		String[] features = new String[types.length + 8];
		System.arraycopy(types, 0, features, 0, types.length);

		features[types.length] = "==========";
		features[types.length+1] = "TouchDAW";
		features[types.length+2] = "Mixer";
		features[types.length+3] = "Keyboard";
		features[types.length+4] = "XY Pads";
		features[types.length+5] = "Big Time";
		features[types.length+6] = "Workshop";
		features[types.length+7] = "Setup";
		
		// Screen mappings -1 to -8 are turned back into a list index. Values of -3 and below are
		// shifted by one, so -4 gives controlIds.length + 3.
		if(keyMap[1][bankIndex] < 0 && keyMap[1][bankIndex] >= -8) initialSel = DawProfile.controlIds.length + Math.abs(keyMap[1][bankIndex] + (keyMap[1][bankIndex] <= -3 ? 1 : 0));
		final String[] items = features;
		DeviceUtils.showSingleChoiceDialog(context, "Select DAW Function", items, initialSel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				try {
					dialog.dismiss();
				// A label choice stores the matching control id and shows its text up to the first
				// "/". Picking the separator (index controlIds.length) changes nothing.
				if(item < DawProfile.controlIds.length) {
						keyMap[1][bankIndex] = DawProfile.controlIds[item];
						String label = items[item];
						if(label.indexOf("/") != -1) label = label.substring(0, label.indexOf("/"));
						((Button)multitouch).setTitle(label);
						saveUserKeys();
						applyImmersiveMode();
					} else if(item != DawProfile.controlIds.length) {
						// A screen entry is stored as a negative offset, and offsets past 2 are
						// moved one lower. For example, index controlIds.length + 3 becomes -3 and
						// then -4, so -3 is never stored.
						keyMap[1][bankIndex] = (item-DawProfile.controlIds.length)*-1;
						if(keyMap[1][bankIndex] < -2) keyMap[1][bankIndex] -= 1;
						((Button)multitouch).setTitle(ControlSurface.ICON_LABELS[keyMap[1][bankIndex]*-1]);
						saveUserKeys();
						applyImmersiveMode();
					} else {
						try {applyImmersiveMode();} catch (Exception ex) {}
					}
				} catch (Exception e) {
				}
			}
		}, channelModeCC, null);
		return true;
	}

	@Override
	public boolean onPair(int cId, int status) {
		// Paired controls go through the same dispatch as direct button events.
		onDeviceEvent(cId, status, 0);
		return true;
	}

	public void onDeviceChange(int deviceId) {
	}

	@Override
	public void onToggle(int track, boolean state, int value) {//nop
	}
	
	@Override
	public void onFaderChange(int trackNumber, int volumeAsInteger) {//nop
	}
	
	public void onTrackName(int track, int state, String name) {//nop
	}
	
	@Override
	public void onLevels(int[] tracks) {//nop
	}
	
	public void onTrackParam(int track, int param1) {//nop	
	}
	
	@Override
	protected String getDefaultTitle() {
		// Title for the assignment screen, used wherever the parent asks for its default title.
		return "Assign F-Keys";
	}
}
