/*
 * Adapts the base DawProfile to Pro Tools: surface presses, encoders and page keys become numbered
 * codes on midiOutput, and codes, text rows and name lines sent back become LEDs, captions and
 * display text. handleButtonEvent carries presses out, while handleIdle, handleSysex, handleSelect
 * and the text and name handlers carry state back in. Both directions share the flags sendMode,
 * editorActive, pluginMode, markerMode and sendToggle and the masks sendMask and groupMask, and
 * these decide how a button or code is read. Several handlers open an output batch on press and
 * close it only on the matching release, and many sleep on the calling thread.
 */
package de.rennotro.cs;

import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.ViewIds;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.device.DawcDevice;

import de.rennotro.android.widget.music.Encoder;
import de.rennotro.controlsurface.ObjectTunnel;
import de.rennotro.controlsurface.ControlSurface;
import de.rennotro.controlsurface.DawProfile;
import de.rennotro.controlsurface.TabletView;
import de.rennotro.controlsurface.ChannelStrip;

/**
 * Pro Tools profile for the control surface.
 */
public class ProToolsSurface extends DawProfile {
	/**
	 * Short assignment abbreviation picked by restoreMixerState from the current mode; it keeps
	 * its previous value, null at first, when the mode matches none of that method's cases.
	 */
	private String assignLabel;
	/**
	 * assignActive flips on each press of mix, fa2 or tp_win and picks code 514 or 515; autoOn
	 * mirrors code 317 in handleIdle; editorActive is set by handleSwitch direction 3 and by code
	 * 540, and cleared by clearTrackState and restoreMixerState.
	 */
	private boolean assignActive, autoOn, editorActive;
	/**
	 * automationMode indexes automationCodes, automationImages and automationColors;
	 * handleButtonEvent wraps it after 3 while handleSysex sets it directly from codes 423 to 427.
	 * pageCount is reset on page changes and parsed from "Page x/y" name lines together with the
	 * inherited pageIndex.
	 */
	private int automationMode, maxAutomationMode, pageCount;
	/**
	 * Time of construction and of the last isLoaded call; handleTextInput re-selects the last
	 * touched channel only once 5000 ms have passed since then.
	 */
	private long lastActionTime;
	private int[] automationCodes, automationColors, automationImages;
	private String pageLabel;
	/**
	 * Reused buffer into which handleNames joins the eight name segments in surface mode 8;
	 * created on first use and emptied before each use.
	 */
	private StringBuffer lineBuffer;
	/**
	 * Channel that last received a plugin insert; opening the plugin page again on that same
	 * channel inserts a neighbour first. Starts at 0.
	 */
	private int lastPluginIndex;
	/**
	 * Counts scrub releases through 0, 1, 2 and back to 0: the first release sends 440, the second
	 * 441, the third nothing.
	 */
	private int scrubStep;
	/**
	 * Wraps within 0..7 in the tp_in, tp_out, bt_locl and bt_locr handlers; code 471 + bankIndex
	 * is sent between two taps of 470, so 0 gives 471 and 7 gives 478.
	 */
	private int bankIndex;
	/**
	 * Index 0..4 of the last pressed g1..g5 button; used as 207 minus it for a send page in plugin
	 * mode, or as index into trackButtonCodes otherwise.
	 */
	private int gangIndex;
	/**
	 * Bit n is set when handleSelect reports send page 203 + n active, e.g. 205 sets bit 2;
	 * setGangedButtons lights g1..g5 from bits 0..4 when plugin mode is entered.
	 */
	private int sendMask;
	/**
	 * Bit n lights button g(n+1) when setGangedButtons restores the automation LEDs; handleSysex
	 * writes it from codes 423 to 427, e.g. 425 on gives 22, bits 1, 2 and 4, so g2, g3 and g5.
	 */
	private int groupMask;
	/**
	 * True while the plugin or sends page is open; it redirects f6..f8 codes, encoder events and
	 * name lines, and is cleared by clearTrackState and restoreMixerState.
	 */
	private boolean sendMode;
	/**
	 * Reset at the start of every handleSelect call and set only while a send page 203..207 is
	 * active, to pick the send key colour and the "Sends" caption.
	 */
	private boolean showSends;
	/**
	 * Latches the 421 press sent by handleToggle, so the press goes out once per touch and the
	 * release only if a press was sent.
	 */
	private boolean automationOn;
	/**
	 * Toggled by each press of csf_send; it picks the sends page or the restored mixer and the
	 * f6..f8 captions, and decides whether codes 541, 546 and 547 light f6, f8 and f7 in
	 * handleIdle.
	 */
	private boolean sendToggle;
	/**
	 * Toggled by presses of csf_plugin; while set, g1..g5 select send pages 207..203 instead of
	 * automation modes, and automation codes in handleSysex leave the g buttons alone.
	 */
	private boolean pluginMode;
	/**
	 * Toggled by csf_replace; while set, marker, nudge, cycle and drop send 465, 466, 468 and 469,
	 * and the LED codes 455, 456 and 508 are not shown.
	 */
	private boolean markerMode;
	/**
	 * Selects the branch of applyAutomationMode that holds the mode code around a channel-state
	 * message for each non-zero channel value.
	 */
	private boolean perChannelAutomation;
	/**
	 * Mirrors the last handleToggle call; while true, handleUpdate does not overwrite the value
	 * display with a meter bar.
	 */
	private boolean touchState;
	/**
	 * Set from code 570 in handleSysex; while true, handleUpdate also leaves the value display
	 * alone.
	 */
	private boolean assignEngaged;
	/**
	 * Scratch flag set when any of name segments 4..7 contains ">", meaning an edited value is
	 * shown instead of parameter text.
	 */
	private boolean valueSelected;
	/**
	 * Set by handleTextInput command 2 when the assignment text contains "Snd" and consumed by the
	 * next command 0 on a send page, which then fills label row 3 instead of row 0.
	 */
	private boolean sendsNamed;
	/**
	 * Prompt dialog currently shown by showPromptDialog, or null; while it is set, the next
	 * showPromptDialog call dismisses it instead of showing another.
	 */
	private AlertDialog dialog;
	private String defaultPanAssign = "PN";
	/**
	 * Bit mask of automation targets last reported by code 442; -1 means none has been reported
	 * yet, in which case a rec press runs sendMeterRunner instead of the target dialog.
	 */
	private int automationTargets = -1;

	/* automation mode codes for the g1 - g6 buttons */
	private int[] trackButtonCodes = {423, 424, 426, 427, 425, 443};

	/**
	 * Only row 2 is touched here: handleIdle stores the last states of codes 468 and 469 in
	 * columns 2 and 3, and csf_replace lights cycle and drop from them when marker mode is
	 * entered.
	 */
	private int[][] savedCodes = new int[3][8];

	/**
	 * Source of padding spaces; display lines are padded or centred to 56 columns by taking
	 * substrings of it.
	 */
	private String blankLine = "                                                                        ";

	/**
	 * Sets dawType 3 and the profile name, then fills the tables that the base class and the
	 * handlers below index into; maxAutomationMode 3 equals the last index of automationCodes.
	 */
	public ProToolsSurface(DawcDevice dawcDevice, ControlSurface controlSurfaceMessaging) {
		super(dawcDevice, controlSurfaceMessaging);
		profileName = "ProTools";
		dawType = 3;
		automationMode = 0;
		maxAutomationMode = 3;
		// handleButtonEvent advances automationMode by one and wraps after index 3, so successive
		// presses send 443, 423, 424, 426 and then 443 again.
		automationCodes = new int[]{443, 423, 424, 426};
		// Indexed by automationMode for the mix key image and the fa3 transport button; the five
		// entries cover modes 0..4 set by handleSysex.
		automationImages = new int[]{
				DrawableIds.off_0,
				DrawableIds.read_0,
				DrawableIds.write_1,
				DrawableIds.touch_0,
				DrawableIds.latch_1
		};
		// Skin colour indices paired with automationImages: index 0 uses colour 8 and the others
		// 9, the same pair handleSelect uses for inactive and active page keys.
		automationColors = new int[]{8, 9, 9, 9, 9};
		// Indexed in the page-key order of handleButtonEvent: pan 202, eq -1, send 207, plugin -2,
		// instr 201, track 200; the negative entries become sub-states handled without querying a
		// page.
		pageCodes = new int[]{202, -1, 207, -2, 201, 200};
		// updateButtonLabels reads these rows as default captions: row 2 columns 5..7 for f6..f8,
		// row 4 for g1..g7 and row 7 for marker, nudge, cycle and drop.
		controlLabels = new String[][]{
				{"Mode", "Tool", "V-Sel", "Copy"},
				{"Pan", "Plugin", "Assign", "Send", "Input", "Output"},
				{"Mix", "Edit", "Transp.", "MemLoc", "AltView", "Cut", "Seperate", "Paste"},
				{"L_ Page", "Page _R", "L_ Bank ", " Bank _R"},
				{"Read", "Write", "Touch", "Latch", "Trim", "Off", "Auto", "Default"},
				{"Shift", "Option", "Fader", "Mute", "Plugin", "Save", "Undo"},
				{"Ctrl", "Alt", "Pan", "Send", "Snd Mute", "Cancel", "Enter"},
				{"In", "Out", "Loop", "Online", "Transp.", "Cue Mgr", "Suspend"}
		};
		// Each row parallels the same row of controlLabels, one group number per caption.
		controlGroups = new int[][]{
				{0, 0, 1, 1},
				{1, 1, 0, 1, 1, 1},
				{2, 2, 2, 2, 2, 1, 1, 1},
				{0, 0, 0, 0},
				{2, 2, 2, 2, 2, 2, 2, 1},
				{0, 0, 2, 2, 2, 0, 0},
				{0, 0, 2, 2, 2, 0, 0},
				{2, 2, 0, 0, 0, 2, 1}
		};
		// Buttons that may latch; setGangedButtons switches latching of g1..g6 on or off at run
		// time when plugin mode changes.
		lockableIds = new int[]{
				ViewIds.csf_flip,
				ViewIds.csf_shift,
				ViewIds.csf_alt,
				ViewIds.csf_control,
				ViewIds.csf_option,
				ViewIds.csf_click,
				ViewIds.csf_g1,
				ViewIds.csf_g2,
				ViewIds.csf_g3,
				ViewIds.csf_g4,
				ViewIds.csf_g5,
				ViewIds.csf_g6
		};
		// Starts the 5000 ms window in which handleTextInput will not re-select the last touched
		// channel.
		lastActionTime = System.currentTimeMillis();
	}

	/**
	 * Calls the base no-argument constructor and fills none of the tables that the main
	 * constructor sets.
	 */
	ProToolsSurface() {}

	/**
	 * True when the joined name text mentions "Pro Tools" without "HUI", or contains "has a dial"
	 * or "Enter ="; handleNames treats such text as a prompt or banner rather than ordinary names.
	 */
	boolean isProToolsWindow(String msg) {
		return (msg.indexOf("Pro Tools") != -1 
				&& msg.indexOf("HUI") == -1) || msg.indexOf("has a dial") != -1 || msg.indexOf("Enter =") != -1;
	}

	@Override
	protected int getTimeDigits() {
		return 10;
	}

	@Override
	protected String getProfileName() {
		return "Pro Tools";
	}

	@Override
	protected float getScale() {
		return 0.725f;
	}

	/**
	 * The four entries share their order with runSaveOption cases 0..3, whose codes 429 with 421,
	 * 430, 480 and 481 are also sent by the save, undo, enter and cancel buttons in
	 * handleButtonEvent.
	 */
	@Override
	protected CharSequence[] getMenuItems() {
		return new CharSequence[]{"Save", "Undo", "Enter", "Cancel"};
	}

	/** 
	 * Resets the plugin button and the grouped buttons.
	 */
	private void resetPluginButtons() {
		// pluginMode is cleared before any LED call, so the flag is off even if a later call
		// throws and the exception is only printed.
		try {
			pluginMode = false;
			controlSurface.setTitledButton(ViewIds.csf_plugin, null, -1, 0);
			controlSurface.setTitledButton(ViewIds.csf_g1, null, -1, 0);
			controlSurface.setTitledButton(ViewIds.csf_g2, null, -1, 0);
			controlSurface.setTitledButton(ViewIds.csf_g3, null, -1, 0);
			controlSurface.setTitledButton(ViewIds.csf_g4, null, -1, 0);
			controlSurface.setTitledButton(ViewIds.csf_g5, null, -1, 0);
			controlSurface.setTitledButton(ViewIds.csf_g6, null, -1, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Brings LCD etc. in defined send edit state.
	 *
	 */
	private void showSendsPage(boolean dodge) {
		try {
			controlSurface.getViewText(ViewIds.upperDisplay);
			sendMode = true;
			if(dodge) {
				controlSurface.setTitledButton(ViewIds.csf_send, null, -1, 1);
				controlSurface.onCounterUpdate(1,1);
			}
			for (int i = 0; i < 4; i++) {
				controlSurface.notifyMidiEvent(i, 0, 0x26);
			}
			controlSurface.notifyMidiEvent(4, 0, 0x28);
			controlSurface.notifyMidiEvent(5, 0, 0x2A);
			controlSurface.notifyMidiEvent(6, 0, 0x29);
			controlSurface.notifyMidiEvent(7, 0, 0x26);

			for (int i = 0; i < 8; i++) {
				controlSurface.notifyMidiEvent(i, 3, 0x23);
			}

			controlSurface.showDisplayText(ViewIds.csf_assign, "PL");
			if(controlSurface.getChannelFlag(0)) return;
			controlSurface.showDisplayText(ViewIds.upperDisplay, ObjectTunnel.getDisplayLine(2));
			controlSurface.showDisplayText(ViewIds.lowerDisplay, ObjectTunnel.getDisplayLine(3));
		} catch(Exception e) {}
	}

	/**
	 * Gates buttons behind the free-version check: send, pan, eq and instr need Editor, g1..g6 and
	 * the automation buttons need Automation, save needs Save functionality. In plugin mode g1 and
	 * g2 pass freely and g3..g5 need Editor instead, matching their page-select role there; any
	 * other id is allowed.
	 */
	@Override
	protected boolean isAllowed(int id, int mStatus) {
		if(id == ViewIds.csf_send || id == ViewIds.csf_pan || id == ViewIds.csf_eq || id == ViewIds.csf_instr) {
			return controlSurface.checkFreeVersion("Editor", mStatus);
		}
		if(id == ViewIds.csf_g1 || id == ViewIds.csf_g2) {
			if(pluginMode) return true;
			return controlSurface.checkFreeVersion("Automation", mStatus);
		}
		if(id == ViewIds.csf_g3 || id == ViewIds.csf_g4 || id == ViewIds.csf_g5) {
			if(pluginMode) return controlSurface.checkFreeVersion("Editor", mStatus);
			return controlSurface.checkFreeVersion("Automation", mStatus);
		}
		if(id == ViewIds.csf_g6) {
			return controlSurface.checkFreeVersion("Automation", mStatus);
		}
		if(id == ViewIds.csf_read || id == ViewIds.csf_write || id == ViewIds.csf_trim || id == ViewIds.csf_touch
				|| id == ViewIds.csf_latch || id == ViewIds.csf_group) {
			return controlSurface.checkFreeVersion("Automation", mStatus);
		}
		if(id == ViewIds.csf_save) {
			return controlSurface.checkFreeVersion("Save functionality", mStatus);
		}
		return true;
	}

	/**
	 * sendMode takes precedence, so 1 is returned even when editorActive is also set; -1 means
	 * neither.
	 */
	@Override
	protected int getSelectedIndex() {
		if(sendMode) return 1;
		if(editorActive) return 2;
		return -1;
	}
	
	/**
	 * Case 0 presses 429 inside a held 421 within one batch, with 100 ms and 20 ms pauses, and
	 * hands the release of 429 and code 421 to sendWithDelay. Cases 2 and 3 hold 480 or 481 for
	 * one second. Other values send nothing, and true is returned even when sending throws.
	 */
	@Override
	protected boolean runSaveOption(int mst) {
		try {
			switch(mst) {
			case 0:
				midiOutput.beginBatch();
				midiOutput.handleResponse(421, 1);
				try { Thread.currentThread().sleep(100); } catch(InterruptedException e) {}
				midiOutput.handleResponse(429, 1);
				try { Thread.currentThread().sleep(20); } catch(InterruptedException e) {}
				midiOutput.sendWithDelay(429, 0, 421);
				midiOutput.endBatch();
				break;
			case 1:
				midiOutput.handleResponse(430, 1);
				midiOutput.handleResponse(430, 0);
				break;
			case 2:
				midiOutput.handleResponse(480, 1);
				try { Thread.currentThread().sleep(1000); } catch(InterruptedException e) {}
				midiOutput.handleResponse(480, 0);
				break;
			case 3:
				midiOutput.handleResponse(481, 1);
				try { Thread.currentThread().sleep(1000); } catch(InterruptedException e) {}
				midiOutput.handleResponse(481, 0);
				break;
			}
		} catch(Exception e) {}
		return true;
	}
	
	/**
	 * Tapping the assignment display acts as a press and release of 570 when it reads "ASGN" or of
	 * 317 when it reads "FLIP", and sends nothing otherwise. Every listed display type reports
	 * true, every other type false.
	 */
	@Override
	protected boolean isEnabledKey(int type) {
		if(type == ViewIds.assignmentDisplay) {
			if(controlSurface.getViewText(type).equals("ASGN")) {
				midiOutput.handleResponse(570, 1);
				midiOutput.handleResponse(570, 0);
			} else if(controlSurface.getViewText(type).equals("FLIP")) {
				midiOutput.handleResponse(317, 1);
				midiOutput.handleResponse(317, 0);
			}
			return true;
		} else if(type == ViewIds.timecode || type == ViewIds.tp_timecode 
				|| type == ViewIds.bt_tc || type == ViewIds.valueDisplay) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resets the action time, marks the profile modified, waits 150 ms and calls refreshBank.
	 * Returns true even when refreshBank returns false, and false only if something throws.
	 */
	@Override
	protected boolean isLoaded() {
		try {
			lastActionTime = System.currentTimeMillis();
			modified = true;
			try { Thread.sleep(150); } catch(InterruptedException e) {}
			refreshBank(420);
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * In surface mode 8 this sends a press of 560; otherwise it blanks the assignment display when
	 * that still contains "NC". Returns false only when an exception occurs.
	 */
	@Override
	protected boolean startSync() {
		try {
			if(surfaceMode == 8) {
				midiOutput.handleResponse(560, 1);
			} else if(controlSurface.getViewText(ViewIds.assignmentDisplay).indexOf("NC") != -1) {
				controlSurface.showDisplayText(ViewIds.assignmentDisplay, "");
			}
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Steps the bank right and back left to have the current state resent.
	 */
	protected boolean refreshBank(int code) {
		// Without an output nothing can be sent, so false; surface mode 2 skips the refresh but
		// still reports success.
		if(midiOutput == null) return false;
		if(surfaceMode == 2) return true;
		modified = true;
		// 313 and 312 are each pressed and released with 50 ms gaps, so the caller blocks for
		// about 150 ms; modified is set again before the second button.
		midiOutput.handleResponse(313, 1);
		try { Thread.sleep(50); } catch(InterruptedException e) {}
		midiOutput.handleResponse(313, 0);
		try { Thread.sleep(50); } catch(InterruptedException e) {}
		modified = true;
		midiOutput.handleResponse(312, 1);
		try { Thread.sleep(50); } catch(InterruptedException e) {}
		midiOutput.handleResponse(312, 0);
		return true;
	}

	/**
	 * Pulses channel state 1024 on the given channel for 10 ms; errors are swallowed.
	 */
	protected void selectChannel(int channel) {
		try {
			midiOutput.setChannelState(channel, 1024, 1);
			try { Thread.currentThread().sleep(10); } catch(InterruptedException e) {}
			midiOutput.setChannelState(channel, 1024, 0);
		} catch(Exception e) {}
	}

	/**
	 * Outside send and editor modes a page is re-queried. On send pages it steps to the previous
	 * send page: in the non-free build mode 204 queries 203 and mode 203 wraps to 207, while in
	 * the free build anything below 206 wraps, so 207 gives 206 and 206 gives 207. Other modes
	 * query themselves again.
	 */
	protected boolean cyclePage(int mStatus) {
		if(!sendMode && !editorActive) {
			int mode = controlSurface.getMode();
			if(mode >= 203) {
				int previous = controlSurface.getMode() - 1;
				int page = previous < (ObjectTunnel.isFree ? 206 : 203) ? 207 : previous;
				midiOutput.queryParam(page, mStatus);
				return true;
			}
			midiOutput.queryParam(controlSurface.getMode(), mStatus);
			return true;
		}
		// In send or editor mode a release does nothing, and a press starts a thread that sends
		// request 12 ten times while editorActive is set, otherwise fifteen, 5 ms apart; the
		// direction is -1 whenever channel flag 1 is set, read before each request.
		if(mStatus == 0) return true;
		Runnable stepper = new Runnable() {
			@Override
			public void run() {
				for(int i = 0; i < (!editorActive ? 15 : 10); i++) {
					int direction = 1;
					if(controlSurface.getChannelFlag(1)) direction = -1;
					midiOutput.sendRequest(12, direction);
					try { Thread.sleep(5); } catch(InterruptedException e) {}
				}
			}
		};
		new Thread(stepper).start();
		return true;
	}
	
	/**
	 * where -1 steps banks with codes 310 and 311, where 0 moves the selected channel within 0..7,
	 * and where 1 steps pages with codes 312 and 313. The sign of val gives the direction, mst is
	 * 1 for press and 0 for release, and any press first leaves send or editor mode.
	 */
	@Override
	protected boolean handleRange(int where, int val, int mst) {
		try {
			if((sendMode || editorActive) && mst == 1) {
				clearTrackState();
			}
			if(where == -1) {
				midiOutput.sendBankButton(val < 0 ? 310 : 311, mst);
				// After a bank step, lastTouched falls back to channelBase when no channel is
				// waiting to be re-selected.
				if(mst == 0 && lastTouched < 0) {
					lastTouched = channelBase;
				}
				return true;
			}
			if(where == 0) {
				// Inside the bank the channel moves on release, e.g. channelBase 3 with val 1
				// selects channel 4. At an edge, the press instead marks the channel on the far
				// side (7 going right gives 0) and steps the whole bank with a press and release
				// through where -1.
				if((val < 0 && channelBase > 0) || (val > 0 && channelBase < 7)) {
					if(mst == 0) {
						sendButton(channelBase + val, false);
					}
					return true;
				}
				if(mst == 1) {
					// A pending re-selection means an edge step is already under way, so a second
					// one is refused.
					if(lastTouched >= 0) return false;
					lastTouched = channelBase == 7 ? 0 : 7;
					handleRange(-1, val, 1);
					handleRange(-1, val, 0);
				}
				return true;
			}
			if(where == 1) {
				// A page press resets both page counters and switches to the pan page 202 first
				// unless already on it, passing -1 as status to queryParam.
				if(mst > 0) {
					pageCount = 0;
					pageIndex = 0;
					if(controlSurface.getMode() != 202) {
						midiOutput.queryParam(202, -1);
					}
				}
				midiOutput.sendBankButton(val < 0 ? 312 : 313, mst);
				// On release the track name of channelBase is shown and, after 30 ms, that channel
				// is selected again.
				if(mst == 0) {
					try {
						controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[channelBase]);
					} catch(Exception e) {
						e.printStackTrace();
					}
					try { Thread.currentThread().sleep(30); } catch(Exception e) {}
					sendButton(channelBase, false);
				}
				return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Handles the switch of encoder type; surface mode 8 is refused. A release with direction 1
	 * re-shows the page label in send mode, taps 570 on pages up to 201 in surface mode 0, and
	 * always releases 600. A press with direction 0 presses 600 and then taps 570 on low pages or
	 * shows a meter bar; direction 1 selects the button, 2 moves the cursor and pulses it, and 3
	 * shows the encoder text, selects the channel and enters editor mode.
	 */
	@Override
	protected boolean handleSwitch(int type, boolean init, int direction) {
		if(surfaceMode == 8)
			return false;
		controlSurface.getMode();
		
		if(!init) {
			if(direction == 1) {
				if(surfaceMode == 0) {
					if(sendMode && pageLabel != null)
						controlSurface.showDisplayText(ViewIds.pNameDisplay, pageLabel);
					if(controlSurface.getMode() <= 201) {
						midiOutput.handleResponse(570, 1);
						try {
							Thread.currentThread().sleep(20);
						} catch (Exception e) {}
						midiOutput.handleResponse(570, 0);
					}
				}

				midiOutput.handleResponse(600, 0);
			}
		} else {
			if(direction == 0) {
				if(surfaceMode == 0) {
					midiOutput.handleResponse(600, 1);
					if(controlSurface.getMode() <= 201) {
						midiOutput.handleResponse(600, 1);
						midiOutput.handleResponse(570, 1);
						try { Thread.currentThread().sleep(20); } catch(Exception e) {}
						midiOutput.handleResponse(570, 0);
					} else {
						// Maps the control value to a meter bar in steps of 51.2, e.g. 512 gives
						// index 10; an index outside meterBars shows nothing.
						int selIndex = (int) (ObjectTunnel.getControlValue(type, true) / 51.2f);
						if (selIndex >= 0 && selIndex < meterBars.length) {
							controlSurface.showDisplayText(ViewIds.valueDisplay, meterBars[selIndex]);
						}
					}
				} else {
					midiOutput.handleResponse(600, 1);
				}
			} else if(direction == 1) {
				sendButton(type, false);
			} else if(direction == 2) {
				if(surfaceMode == 0 || !sendMode) {
					controlSurface.onCursorMoved(-1,0);
				}
				controlSurface.pulseButton(type, true);
			} else if(direction == 3) {
				try {
					controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getEncoder2(type).getText());
				} catch(Exception e) {}
				controlSurface.onCursorMoved(-1,0);
				selectChannel(type);
				editorActive = true;
			}
		}
		return true;
	}

	/**
	 * type picks the group: 0 for f6..f8, 1 for g1..g7, 2 for marker, nudge, cycle and drop.
	 * subMode 1 shows the alternate captions, and any other value restores those from
	 * controlLabels, e.g. f6 falls back to row 2 column 5.
	 */
	public void updateButtonLabels(int type, int subMode) {
		if(type == 0) {
			controlSurface.setTitledButton(ViewIds.csf_f6, (subMode == 1) ? "PL.ASSIGN" : controlLabels[2][5], -1, -1);
			controlSurface.setTitledButton(ViewIds.csf_f7, (subMode == 1) ? "COMPARE" : controlLabels[2][6], -1, -1);
			controlSurface.setTitledButton(ViewIds.csf_f8, (subMode == 1) ? "BYPASS" : controlLabels[2][7], -1, -1);
		} else if(type == 1) {
			controlSurface.setTitledButton(ViewIds.csf_g1, (subMode == 1) ? "SEND A" : controlLabels[4][0], -1, -1);
			controlSurface.setTitledButton(ViewIds.csf_g2, (subMode == 1) ? "SEND B" : controlLabels[4][1], -1, -1);
			controlSurface.setTitledButton(ViewIds.csf_g3, (subMode == 1) ? "SEND C" : controlLabels[4][2], -1, -1);
			controlSurface.setTitledButton(ViewIds.csf_g4, (subMode == 1) ? "SEND D" : controlLabels[4][3], -1, -1);
			controlSurface.setTitledButton(ViewIds.csf_g5, (subMode == 1) ? "SEND E" : controlLabels[4][4], -1, -1);
			controlSurface.setTitledButton(ViewIds.csf_g6, (subMode == 1) ? "SHIFT" : controlLabels[4][5], -1, -1);
			controlSurface.setTitledButton(ViewIds.csf_g7, (subMode == 1) ? "SND MUTE" : controlLabels[4][6], -1, -1);
		} else if(type == 2) {
			controlSurface.setTitledButton(ViewIds.csf_marker, (subMode == 1) ? "RTZ" : controlLabels[7][0], -1, -1);
			controlSurface.setTitledButton(ViewIds.csf_nudge, (subMode == 1) ? "END" : controlLabels[7][1], -1, -1);
			controlSurface.setTitledButton(ViewIds.csf_cycle, (subMode == 1) ? "PRE" : controlLabels[7][2], -1, -1);
			controlSurface.setTitledButton(ViewIds.csf_drop, (subMode == 1) ? "POST" : controlLabels[7][3], -1, -1);
		}
	}

	/**
	 * After the base initialisation, page 0 also resets the eq page key image; errors are
	 * swallowed.
	 */
	@Override
	protected void sendPageInit(int page) {
		try {
			super.sendPageInit(page);
			if(page == 0) {
				controlSurface.handleKey(ViewIds.page_eq, DrawableIds.m_down_single_1, -1);
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Acts only in send or editor mode. Indexes above 4 are consumed without sending, others
	 * become request val + 8, so 0 gives 8 and 4 gives 12, the same request the cyclePage stepper
	 * repeats.
	 */
	@Override
	protected boolean handleEvent(int val, int ch) {
		if(!sendMode && !editorActive) return false;
		if(val > 4) return true;
		midiOutput.sendRequest(val + 8, ch);
		return true;
	}

	/**
	 * On touch, a 20 ms select pulse of state 8 goes first when the high byte of flags is 1, then
	 * 421 is pressed once and channel state 512 raised. On release the state drops, and 421 is
	 * released only if it was pressed.
	 */
	@Override
	protected boolean handleToggle(int val, boolean init, int flags) {
		if(init) {
			if((flags >> 8) == 1) {
				midiOutput.setChannelState(val, 8, 1);
				midiOutput.setChannelState(val, 8, 0);
				try { Thread.currentThread().sleep(20); } catch(Exception e) {}
			}
			if(!automationOn) {
				automationOn = true;
				midiOutput.handleResponse(421, 1);
			}
			midiOutput.setChannelState(val, 512, 1);
		} else {
			midiOutput.setChannelState(val, 512, 0);
			if(automationOn) {
				midiOutput.handleResponse(421, 0);
			}
			automationOn = false;
		}
		touchState = init;
		return true;
	}

	/**
	 * Event 16 with count 2 posts a 20 ms pulse of channel state 8 to the UI queue after 50 ms and
	 * consumes the event; anything else passes through.
	 */
	@Override
	protected boolean handleValue(final int channel, int event, int count) {
		if(event == 16 && count == 2) {
			Runnable toggle = new Runnable() {
				@Override
				public void run() {
					try {
						midiOutput.setChannelState(channel, 8, 1);
						try { Thread.currentThread().sleep(20); } catch(Exception e) {}
						midiOutput.setChannelState(channel, 8, 0);
					} catch(Exception e) {}
				}
			};
			controlSurface.postUiDelayed(toggle, 50);
			return true;
		}
		return false;
	}

	/**
	 * Forces features 1 and 4 on and 8, 32 and 64 off; other values are decided by the base class.
	 */
	@Override
	protected boolean hasFeature(int feature) {
		if(feature == 1 || feature == 4) return true;
		if(feature == 8 || feature == 32 || feature == 64) return false;
		return super.hasFeature(feature);
	}

	/**
	 * mstatus[0] is a page code 200..207 and mstatus[1] its state. In surface mode 0 the page
	 * keys, panLabel and page caption are updated and true is returned. In surface mode 8 the
	 * matching button LED is set, with send pages shown on g5..g1 only in plugin mode; other modes
	 * and codes return false.
	 */
	@Override
	protected boolean handleSelect(int[] mstatus, boolean init, boolean idle) {
		showSends = false;
		try {
			if(surfaceMode == 0) {
				switch(mstatus[0]) {
				case 200:
					panLabel = "Track Out";
					controlSurface.handleKey(ViewIds.page_track, (mstatus[1] == 1) ? DrawableIds.track_1 : DrawableIds.track_0, 
							controlSurface.getSkinColor((mstatus[1] == 1) ? 9 : 8));
					break;
				case 201:
					panLabel = "Track In";
					controlSurface.handleKey(ViewIds.page_instr, (mstatus[1] == 1) ? DrawableIds.instr_1 : DrawableIds.instr_0, 
							controlSurface.getSkinColor((mstatus[1] == 1) ? 9 : 8));
					break;
				case 202:
					controlSurface.handleKey(ViewIds.page_pan, (mstatus[1] == 1) ? DrawableIds.pan_1 : DrawableIds.pan_0, 
							controlSurface.getSkinColor((mstatus[1] == 1) ? 9 : 8));
					if(mstatus[1] > 0) panLabel = "Pan";
					break;
				case 203:
				case 204:
				case 205:
				case 206:
				case 207:
					if(mstatus[1] > 0) {
						showSends = true;
						panLabel = "Sends";
					}
					break;
				default:
					break;
				}
				
				// Only active pages redraw the keys: a send page lights the send key, clears every
				// other page key and sets its sendMask bit, e.g. 206 sets bit 3; any other page
				// turns the send key image off.
				if(mstatus[1] > 0) {
					if(mstatus[0] >= 203 && mstatus[0] <= 207) {
						panLabel = "Sends";
						controlSurface.handleKey(ViewIds.page_send, DrawableIds.send_1, controlSurface.getSkinColor((showSends) ? 9 : 8));
						for(int i = 0; i < pageViewIds.length; i++) {
							if(pageViewIds[i] != ViewIds.page_send) controlSurface.handleKey(pageViewIds[i], -1, 0);
						}
						if(mstatus[1] > 0) this.sendMask |= (1 << (mstatus[0] - 203));
						else this.sendMask &= ~(1 << (mstatus[0] - 203));
					} else {
						controlSurface.handleKey(ViewIds.page_send, DrawableIds.send_0, controlSurface.getSkinColor(8));
					}
					// The caption is shown only outside send and editor mode, since those modes
					// keep plugin text on the displays.
					if(!sendMode && !editorActive) controlSurface.showDisplayText(ViewIds.pNameDisplay, (!showSends) ? panLabel : "Sends");
				}
				return true;
			}
			if(surfaceMode == 8) {
				switch(mstatus[0]) {
				case 200:
					controlSurface.setTitledButton(ViewIds.csf_instr, null ,-1, mstatus[1]);
					return true;
				case 201:
					controlSurface.setTitledButton(ViewIds.csf_eq, null ,-1, mstatus[1]);
					return true;
				case 202:
					// While autoOn is set, page 202 does not drive the track LED.
					if (autoOn) return true;
					controlSurface.setTitledButton(ViewIds.csf_track, null ,-1, mstatus[1]);
					return true;
				// The reverse mapping matches the g-button handler, which queries 207 minus the
				// index, so g1 is page 207 and g5 is page 203.
				case 203:
					if(pluginMode) controlSurface.setTitledButton(ViewIds.csf_g5, null ,-1, mstatus[1]);
					return true;
				case 204:
					if(pluginMode) controlSurface.setTitledButton(ViewIds.csf_g4, null ,-1, mstatus[1]);
					return true;
				case 205:
					if(pluginMode) controlSurface.setTitledButton(ViewIds.csf_g3, null ,-1, mstatus[1]);
					return true;
				case 206:
					if(pluginMode) controlSurface.setTitledButton(ViewIds.csf_g2, null ,-1, mstatus[1]);
					return true;
				case 207:
					if(pluginMode) controlSurface.setTitledButton(ViewIds.csf_g1, null ,-1, mstatus[1]);
					return true;
				default:
					break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * val holds channel, flags and value, and bit 8 of the flags marks a selection. A non-zero
	 * value makes that channel the base and, in surface mode 0 on pages from 202, shows its name;
	 * the value is stored in channelValues. A negative channel is ignored, and false is returned
	 * so the caller still processes the message.
	 */
	@Override
	protected boolean acceptsMessage(int[] val, boolean init, boolean idle) {
		if((val[1] & 8) != 0) {
			if(val[0] < 0) return false;
			if(val[2] > 0) {
				channelBase = val[0];
				try {
					if(surfaceMode == 0 && controlSurface.getMode() >= 202) {
						controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[channelBase]);
					}
				} catch(Exception e) {}
			}
			channelValues[val[0]] = val[2];
		}
		return false;
	}

	/**
	 * In surface mode 0, a level update for channel 0..7 on pages from 202 shows a meter bar when
	 * neither a touch nor assignment is active, but only for channelBase or the last selected
	 * control. The bar is the low nibble minus one, e.g. 0x35 gives index 4, and 0 or 1 gives 0.
	 * Always returns false.
	 */
	@Override
	protected boolean handleUpdate(int[] val) {
		if(surfaceMode == 0) {
			if(val[0] > 7) return false;
			if(!touchState && !assignEngaged && controlSurface.getMode() >= 202) {
				if(val[0] != channelBase && val[0] != controlSurface.getLastSelected()) return false;
				controlSurface.showDisplayText(ViewIds.valueDisplay, meterBars[Math.max(0, (val[1] & 15) - 1)]);
			}
		}
		return false;
	}
	
	@Override
	protected boolean handleText(int line, String im) {
		try {
			if(line == 0) {
				if(im.indexOf("sd:") != -1) {
					// PanR is tested before Pan because "PanR" also contains "Pan". For "Snd" the
					// next character becomes the suffix, e.g. "Snd3" gives "S3"; if nothing
					// follows, substring throws and the method returns false.
					if(im.indexOf("PanR") != -1) {
						controlSurface.showDisplayText(ViewIds.csf_assign, "PR");
					} else if(im.indexOf("Pan") != -1) {
						controlSurface.showDisplayText(ViewIds.csf_assign, "PN");
					} else if(im.indexOf("Inp") != -1) {
						controlSurface.showDisplayText(ViewIds.csf_assign, "I");
					} else if(im.indexOf("Out") != -1) {
						controlSurface.showDisplayText(ViewIds.csf_assign, "O");
					} else if(im.indexOf("FLIP") != -1){
						controlSurface.showDisplayText(ViewIds.csf_assign, "FL");
					} else if(im.indexOf("ASGN") != -1){
						controlSurface.showDisplayText(ViewIds.csf_assign, "AN");
					} else if(im.indexOf("Snd") != -1) {
						controlSurface.showDisplayText(ViewIds.csf_assign, "S" + im.substring(im.indexOf("Snd") + 3, im.indexOf("Snd") + 4));
					}
					// The pan LED follows whether the text contains ASGN, whatever abbreviation
					// was chosen above.
					controlSurface.setTitledButton(ViewIds.csf_pan, null, -1, (im.indexOf("ASGN") != -1) ? 1 : 0);
					return true;
				}
				if(!controlSurface.isEnabled()) {
					if(isPlainMessage(im)) {
						ObjectTunnel.setDisplayLine(0, im);
					}
					if(sendMode) return true;
					controlSurface.showDisplayText(ViewIds.upperDisplay, " " + im);
					if(isPlainMessage(im))
						controlSurface.showDisplayText(ViewIds.lowerDisplay, "");
				}
				return true;
			}
			if(line == 2) {
				if(im.indexOf("PanR") != -1) {
					controlSurface.showDisplayText(ViewIds.csf_assign, "PR");
					defaultPanAssign = "PR";
				} else if(im.indexOf("Pan") != -1) {
					controlSurface.showDisplayText(ViewIds.csf_assign, "PN");
					defaultPanAssign = "PN";
				} else if(im.indexOf("Inp") != -1) {
					controlSurface.showDisplayText(ViewIds.csf_assign, "I");
				} else if(im.indexOf("Out") != -1) {
					controlSurface.showDisplayText(ViewIds.csf_assign, "O");
				} else if(im.indexOf("FLIP") != -1){
					controlSurface.showDisplayText(ViewIds.csf_assign, "FL");
				} else if(im.indexOf("ASGN") != -1){
					controlSurface.showDisplayText(ViewIds.csf_assign, "AN");
				} else if(im.indexOf("Snd") != -1) {
					controlSurface.showDisplayText(ViewIds.csf_assign, "S" + im.substring(im.indexOf("Snd") + 3, im.indexOf("Snd") + 4));
				}
				return true;
			}
			if(line == 1) {
				String trimmed = im.trim();
				if(trimmed.length() == 0) {
					if(!controlSurface.isEnabled())
						controlSurface.showDisplayText(ViewIds.lowerDisplay, "");
					return true;
				}
				if(trimmed.length() < 56) {
					// Centres within 56 columns by prefixing half the spare width, e.g. 20
					// characters get 18 leading spaces; welcome text stays 15000 ms, other text
					// 5000 ms.
					String centered = new String(blankLine.substring(0, (56 - trimmed.length()) / 2) + trimmed);
					if(!controlSurface.isEnabled()) {
						controlSurface.showDisplayText(ViewIds.lowerDisplay, centered);
						controlSurface.sendDisplayMessage(ViewIds.lowerDisplay, (trimmed.indexOf("Welcome") < 0) ? 5000 : 15000);
					}
					return true;
				}
				// Only text of 56 characters or more reaches here; "Session closing" then triggers
				// the resume hook, and the method still returns false.
				if(im.indexOf("Session closing") != -1){
					controlSurface.onResumeHook();
				}
			}
		} catch(Exception e) {}
		return false;
	}

	/**
	 * True when the text has none of the banner or prompt markers below; decides which text may be
	 * stored as a display line.
	 */
	boolean isPlainMessage(String txt) {
		return txt.indexOf("Pro Tools") < 0
				&& txt.indexOf("has a dial") < 0 && txt.indexOf("Press a channel") < 0 
				&& txt.indexOf("to assign") < 0 && txt.indexOf("Enter =") < 0 
				&& txt.indexOf("HUI") < 0 && txt.indexOf("v1") < 0;
	}
	
	/**
	 * Takes the eight name segments of a row. In surface mode 8 they are joined and routed to the
	 * large displays, the prompt handling or the centred welcome text. In other modes a dialog
	 * notice opens the prompt dialog, and in surface mode 0 session closing shows NC, and in send
	 * or editor mode the page caption and encoder texts are updated. Returns true in every case,
	 * including after a swallowed exception.
	 */
	@Override
	protected boolean handleNames(String[] lines, int line) {
		try {
			if(surfaceMode == 8) {
				if(lineBuffer == null) {
					lineBuffer = new StringBuffer();
				}
				lineBuffer.delete(0, lineBuffer.length());
				for(int i = 0; i < 8; i++) {
					// Missing segments become ten spaces so later segments keep their offsets.
					lineBuffer.append(lines[i] == null ? "          " : lines[i]);
				}
				// With the surface enabled, the joined text is only buffered.
				if(controlSurface.isEnabled()) return true;
				String text = lineBuffer.toString();
				if(text.indexOf("Welcome") == -1 && text.indexOf("Session closing") == -1) {
					if(!isProToolsWindow(text)) {
						if(isPlainMessage(text)) {
							ObjectTunnel.setDisplayLine(2, text.substring(0, 40) + "                ");
							ObjectTunnel.setDisplayLine(3, text.substring(40, text.length()) + "                                ");
						}
						if(sendMode) {
							controlSurface.showDisplayText(ViewIds.upperDisplay, text.substring(0, 40) + "                ");
							if(text.length() > 40) {
								controlSurface.showDisplayText(ViewIds.lowerDisplay, text.substring(40, text.length()) + "                                ");
							} else {
								controlSurface.showDisplayText(ViewIds.lowerDisplay, blankLine);
							}
						}
						return true;
					}
					if(sendMode) return true;
					ObjectTunnel.dialogPending = text.indexOf("Pro Tools has a dialog onscreen") != -1 && text.indexOf("Insert") < 0;
					if(!ObjectTunnel.dialogPending) return true;
					controlSurface.showDisplayText(ViewIds.upperDisplay, text.substring(0, 40) + "                ");
					if(text.length() > 40) {
						controlSurface.showDisplayText(ViewIds.lowerDisplay, text.substring(40, text.length()) + "                                ");
					} else {
						controlSurface.showDisplayText(ViewIds.lowerDisplay, blankLine);
					}
					// restore the previous display lines after the dialog text
					String upper = ObjectTunnel.getDisplayLine(!sendMode ? 0 : 2);
					// Each restored line is padded to 56 columns, e.g. 50 characters get 6 spaces,
					// or replaced by blanks when nothing is stored, and forced onto the display
					// with 5000 as argument.
					if(upper != null && upper.length() < 56) {
						upper = upper + blankLine.substring(0, 56 - upper.length());
					} else if(upper == null) {
						upper = blankLine;
					}
					controlSurface.showDisplayTextForced(ViewIds.upperDisplay, upper, 5000, true);
					String lower = ObjectTunnel.getDisplayLine(sendMode ? 3 : 1);
					if(lower != null && lower.length() < 56) {
						lower = lower + blankLine.substring(0, 56 - lower.length());
					} else if(lower == null) {
						lower = blankLine;
					}
					controlSurface.showDisplayTextForced(ViewIds.lowerDisplay, lower, 5000, true);
					return true;
				}
				String trimmed = text.trim();
				controlSurface.showDisplayText(ViewIds.lowerDisplay, blankLine.substring(0, (56 - trimmed.length()) / 2) + trimmed);
				controlSurface.sendDisplayMessage(1, 5000);
				return true;
			}
			// The first two segments are joined because the dialog notice may span both; a new
			// prompt dialog opens only when none is pending.
			if(lines[0] != null && lines[1] != null) {
				if((lines[0] + lines[1]).indexOf("Pro Tools has a dial") != -1 && !ObjectTunnel.dialogPending) {
					ObjectTunnel.dialogPending = showPromptDialog(getContext());
					return true;
				}
				if((lines[0] + lines[1]).indexOf("Session closing") != -1 && surfaceMode == 0) {
					controlSurface.showDisplayText(ViewIds.valueDisplay, "NC");
					return true;
				}
			}
			if(surfaceMode != 0) return true;
			if(sendMode || editorActive) {
				if(lines[0] != null && lines[0].indexOf("Page") != -1) {
					try {
						// Parses captions like "Page 2/5": pageCount is the number after the
						// slash, 5, and pageIndex the number between the first space and the
						// slash, 2. A caption of ten or more characters such as "Page 12/15"
						// becomes "Pg. 12/15".
						pageCount = Integer.valueOf(lines[0].substring(lines[0].indexOf("/") + 1).trim());
						pageIndex = Integer.valueOf(lines[0].substring(lines[0].indexOf(" ") + 1, lines[0].indexOf("/")).trim());
						pageLabel = lines[0];
						if(pageLabel.length() > 9) {
							pageLabel = pageLabel.replace("Page", "Pg.");
						}
						controlSurface.showDisplayText(ViewIds.pNameDisplay, pageLabel);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				for(int i = 0; i < 4; i++) {
					try {
						// Encoders 0..3 take name segments 4..7.
						Encoder encoder = controlSurface.getEncoder2(i);
						int labelIndex = i + 4;
						encoder.setText(lines[labelIndex]);
						// For the selected encoder, a ">" in any of segments 4..7 means a value is
						// being edited, so that encoder's segment is shown as the edit value and
						// processing stops.
						if(controlSurface.getLastSelected() == i) {
							valueSelected = false;
							for(int k = 4; k < 8; k++) {
								if(lines[k] != null && lines[k].indexOf(">") != -1) {
									valueSelected = true;
									break;
								}
							}
							if(valueSelected) {
								controlSurface.showEditValue(lines[labelIndex]);
								return true;
							}
							// In the editor, a segment with a space or dash splits into a
							// four-character name and the rest as value, e.g. "Frq 1.2k" shows
							// "Frq " and "1.2k".
							if(editorActive && (lines[labelIndex].indexOf(" ") != -1 || lines[labelIndex].indexOf("-") != -1)) {
								controlSurface.showDisplayText(ViewIds.valueDisplay, lines[labelIndex].substring(4));
								controlSurface.showDisplayText(ViewIds.pNameDisplay, lines[labelIndex].substring(0, 4));
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch(Exception e) {}
		return true;
	}

	/**
	 * Status 0 splits a row into eight 7-character columns: a column that parses as a float is
	 * stored in columnLabels in normalised form, e.g. " -3   " becomes "-3.0", and any other
	 * column is trimmed into labelTexts. Status 1 handles the dialog notice, and status 2 is
	 * accepted without action.
	 */
	@Override
	protected boolean handleTextRow(int msgStatus, boolean[] isDisplay, String content) {
		if(msgStatus == 0) {
			try {
				if (content.indexOf("sd:") == -1) {
					for (int i = 0; i < 8; i++) {
						try {
							this.columnLabels[i] = String.valueOf(Float.parseFloat(content.substring(i * 7, i * 7 + 7).trim()));
						} catch (NumberFormatException e) {
							this.labelTexts[i] = content.substring(i * 7, i * 7 + 7).trim();
						}
					}
				}

				// Session closing is passed to the sub activity even for rows containing "sd:".
				if (content.indexOf("Session closing") != -1) {
					midiSubActivity.onSessionClosed();
				}
				return true;
			} catch(Exception e) {}
			return false;
		}
		if(msgStatus == 1) {
			try {
				// The first notice shows the prompt dialog and returns false. While a prompt is
				// pending, other rows call showPromptDialog(null), which always returns false
				// here, dismissing an open dialog and clearing the pending flag.
				if(content.indexOf("Pro Tools has a dial") != -1 && !ObjectTunnel.dialogPending) {
					ObjectTunnel.dialogPending = showPromptDialog(midiSubActivity.getContext());
					return false;
				}
				if(!ObjectTunnel.dialogPending) return true;
			} catch(Exception e) {
				return false;
			}
			try {
				ObjectTunnel.dialogPending = showPromptDialog(null);
			} catch(Exception e) {}
			return true;
		}
		if(msgStatus == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Dismisses a prompt dialog left open so it does not outlive re-initialisation.
	 */
	@Override
	protected void onInit() {
		if(this.dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
		}
	}

	/**
	 * Returns whether a dialog is now on screen, and callers store that in
	 * ObjectTunnel.dialogPending. Nothing is shown when prompts are turned off or the surface is a
	 * TabletView, or when the context is null. A dialog already open is dismissed instead, so a
	 * later call toggles it off. OK and Cancel press 480 or 481 for 200 ms, the codes of the enter
	 * and cancel buttons.
	 */
	protected boolean showPromptDialog(Context context) {
		try {
			if(!ObjectTunnel.showPtDialogs) return false;
			if(controlSurface != null && controlSurface instanceof TabletView) return false;
			if(dialog != null) {
				dialog.dismiss(); dialog = null;
				return false;
			}
			if(context != null && midiOutput != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Pro Tools has a dialog.onscreen! Please confirm or cancel.");
				builder.setTitle("User action required");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							midiOutput.handleResponse(480, 1);
							try {Thread.currentThread().sleep(200); } catch(InterruptedException e) {}
							midiOutput.handleResponse(480, 0);
							ObjectTunnel.dialogPending = false;
						} catch (Exception e) {}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							midiOutput.handleResponse(481, 1);
							try {Thread.currentThread().sleep(200); } catch(InterruptedException e) {}
							midiOutput.handleResponse(481, 0);
							ObjectTunnel.dialogPending = false;
						} catch (Exception e) {}
					}
				});
				dialog = builder.show();
				// The dismiss listener runs however the dialog closes, clearing the pending flag
				// and the stored reference before re-applying immersive mode.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							ObjectTunnel.dialogPending = false;
							ProToolsSurface.this.dialog = null;
							controlSurface.applyImmersiveMode();
						} catch (Exception e) {}
					}
				});
				return true;
			}
		} catch(Exception e) {}
		return false;
	}

	/**
	 * Bit i of targets checks titles[i], e.g. targets 10 (bits 1 and 3) checks Volume and Pan.
	 * Every click rebuilds automationTargets from the boxes, and OK sends 442 with codes[i] for
	 * each box whose state differs from the original targets. Nothing happens without a context or
	 * a device.
	 */
	protected void showAutomationTargetDialog(Context context, final DawcDevice device, final int targets) {
		if(context != null && device != null) {
			this.automationTargets = targets;
			CharSequence[] titles = {"Plugin", "Volume", "Send Volume", "Pan", "Mute", "Send Mute"};
			// codes[i] is also the value the read, write, trim, touch, latch and group buttons
			// send with 442, and handleSysex lights each of those buttons from bit i, e.g. read
			// sends 2 for Volume and is lit by bit 1.
			final int[] codes = {6, 2, 4, 1, 5, 3};
			final boolean[] checked = new boolean[titles.length];
			for(int i = 0; i < titles.length; i++) checked[i] = (((1 << i) & targets) != 0);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Automation targets");
			builder.setMultiChoiceItems(
					titles,
					checked, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int pos, boolean val) {
							automationTargets = 0;
							if (checked != null) {
								checked[pos] = val;
								for (int i = 0; i < checked.length; i++) {
									if (checked[i]) automationTargets |= (1 << i);
								}
							}
						}
					});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						if(ProToolsSurface.this.automationTargets != targets) {
							// toggle only the targets whose state changed
							for(int i = 0; i < checked.length; i++) {
								// && binds tighter than ||, so this reads as checked and
								// previously clear, or unchecked and previously set.
								if(checked[i] && ((targets & (1 << i)) == 0) || !checked[i] && ((targets & (1 << i)) != 0))
									device.handleResponse(442, codes[i]);
							}
						}
					} catch (Exception e) {}
				}
			});
			builder.show();
		}
	}

	/**
	 * Command 0 carries a label row, 1 a prompt line and 2 the assignment text; other commands
	 * return false.
	 */
	@Override
	protected boolean handleTextInput(int cmd, String txt) {
		if(cmd == 0) {
			try {
				controlSurface.setLabels(4, txt, -1);
				String[] labels = controlSurface.getLabelRow(4);
				// With mode above 201, sub-state 0 or above 201 and no ">" in the text: unless
				// mode or sub-state is the pan page 202, the text fills row 3 when the last
				// assignment mentioned Snd, and track names in row 0 otherwise. On the pan page it
				// fills row 0 when nothing is selected, or shows the selected 7-character field,
				// e.g. selection 2 gives characters 14..20. All other cases fill row 3 and show
				// channelBase's entry.
				if (controlSurface.getMode() > 201 && (controlSurface.getSubState() > 201 || controlSurface.getSubState() == 0) && txt.indexOf(">") == -1) {
					if (controlSurface.getMode() != 202 && controlSurface.getSubState() != 202) {
						if (controlSurface.getMode() >= 203) {
							if (sendsNamed) {
								controlSurface.setLabels(3, txt, -1);
								controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(3)[channelBase]);
								sendsNamed = false;
							} else {
								controlSurface.setLabels(0, txt, -1);
								controlSurface.setSessionNames(controlSurface.getLabelRow(0));
							}
						}
					} else if (controlSurface.getLastSelected() == -1) {
						controlSurface.setLabels(0, txt, -1);
						controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[channelBase]);
						controlSurface.setSessionNames(controlSurface.getLabelRow(0));
					} else {
						controlSurface.showDisplayText(ViewIds.valueDisplay, txt.substring(controlSurface.getLastSelected() * 7, controlSurface.getLastSelected() * 7 + 7));
					}
				} else {
					controlSurface.setLabels(3, txt, -1);
					controlSurface.setSessionNames(controlSurface.getLabelRow(3));
					controlSurface.showDisplayText(ViewIds.valueDisplay, controlSurface.getLabelRow(3)[channelBase]);
				}

				// The selected column of row 4 is shown last, so it replaces any value text set
				// above.
				if (controlSurface.getLastSelected() != -1) {
					try {
						controlSurface.showDisplayText(ViewIds.valueDisplay, labels[controlSurface.getLastSelected()]);
					} catch (Exception e) {}
				}
				// A touched channel is re-selected only when at least 5000 ms have passed since
				// lastActionTime.
				if (lastTouched != -1) {
					if (System.currentTimeMillis() - lastActionTime < 5000) {
						return true;
					}
					sendButton(lastTouched, false);
				}
				return true;
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		if(cmd == 1) {
			try {
				// The full dialog prompt opens the dialog once and returns false; while one is
				// pending, the following lines dismiss it through showPromptDialog(null), which
				// clears the pending flag.
				if(txt.indexOf("Pro Tools has a dialog onscreen!        Enter = OK, F8/Esc") != -1 && !ObjectTunnel.dialogPending) {
					ObjectTunnel.dialogPending = showPromptDialog(getContext());
					return false;
				}
				if (ObjectTunnel.dialogPending) {
					try {
						ObjectTunnel.dialogPending = showPromptDialog(null);
					} catch(Exception e) {}
				}
				return true;
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		if(cmd == 2) {
			boolean hasPan;
			try {
				// Remembered for the next command 0, which then routes a send page's labels to row
				// 3.
				sendsNamed = (txt.indexOf("Snd") != -1);
				hasPan = txt.indexOf("Pan") != -1;
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
			// On a pan assignment, the selected track's name is shown again.
			if (hasPan) {
				try {
					controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[channelBase]);
				} catch(Exception e) {}
			}
			try {
				controlSurface.showDisplayText(ViewIds.assignmentDisplay, txt.trim());
			} catch(Exception e) {}
			return true;
		}
		return false;
	}

	/**
	 * Mirrors incoming state codes onto button LEDs, val[0] being the code and val[1] its state.
	 * Marker mode switches between the 455, 456 and 508 LEDs and the 468 and 469 ones, and f6..f8
	 * follow 541, 547 and 546 only while sendToggle is set. Code 512 is refused, and unlisted
	 * codes go to handleSysex with val3 false, so in surface mode 0 the automation codes there
	 * return false without redrawing the mix key.
	 */
	@Override
	protected boolean handleIdle(int[] val) {
		try {
			int code = val[0];
			if(code == 317) {
				autoOn = val[1] > 0;
				controlSurface.setTitledButton(ViewIds.csf_g6, null, -1, val[1]);
				return true;
			}
			if(code == 508) {
				if(!markerMode) controlSurface.setTitledButton(ViewIds.csf_drop, null, -1, val[1]);
				return true;
			}
			if(code == 512) {
				return false;
			}
			if(code == 570) {
				controlSurface.setTitledButton(ViewIds.csf_pan, null, -1, val[1]);
				return true;
			}
			if(code == 572) {
				controlSurface.setTitledButton(ViewIds.csf_solo, null, -1, val[1]);
				return true;
			}
			if(code == 455) {
				if(!markerMode) controlSurface.setTitledButton(ViewIds.csf_marker, null, -1, val[1]);
				return true;
			}
			if(code == 456) {
				if(!markerMode) controlSurface.setTitledButton(ViewIds.csf_nudge, null, -1, val[1]);
				return true;
			}
			if(code == 468) {
				// Stored even when not shown, so entering marker mode can light the cycle LED from
				// it.
				savedCodes[2][2] = val[1];
				if(markerMode) controlSurface.setTitledButton(ViewIds.csf_cycle, null, -1, val[1]);
				return true;
			}
			if(code == 469) {
				savedCodes[2][3] = val[1];
				if(markerMode) controlSurface.setTitledButton(ViewIds.csf_drop, null, -1, val[1]);
				return true;
			}
			if(code == 541) {
				if(sendToggle) controlSurface.setTitledButton(ViewIds.csf_f6, null, -1, val[1]);
				return true;
			}
			if(code == 546) {
				if(sendToggle) controlSurface.setTitledButton(ViewIds.csf_f8, null, -1, val[1]);
				return true;
			}
			if(code == 547) {
				if(sendToggle) controlSurface.setTitledButton(ViewIds.csf_f7, null, -1, val[1]);
				return true;
			}
			if(code == 540) {
				// Outside send mode the code is consumed unchanged; inside, it switches
				// editorActive, shown as "PE" or "PL".
				if(!sendMode) return true;
				editorActive = val[1] > 0;
				try {
					controlSurface.showDisplayText((surfaceMode == 0) ? ViewIds.assignmentDisplay : ViewIds.csf_assign, (val[1] > 0) ? "PE" : "PL");
				} catch(Exception e) {}
				return true;
			}
		} catch(Exception e) {}
		return handleSysex(val, false, false);
	}

	/**
	 * 421 counts as handled only while a touch is in progress. 442 stores the target mask and, in
	 * surface mode 8, lights the six target buttons from it; 570 tracks assignment; 455 and 456
	 * keep transportFlags bits 0 and 1 and update the transport in surface mode 1. Codes 423 to
	 * 427 redraw the mix key (surface mode 0, only with val3), the g LEDs and groupMask (surface
	 * mode 8, outside plugin mode) or the fa3 transport button. Others return false.
	 */
	@Override
	protected boolean handleSysex(int[] val, boolean val2, boolean val3) {
		boolean handled = false;
		try {
			int code = val[0];
			if(code == 421) {
				if(controlSurface.touchCount != 0) handled = true;
			} else {
				if(code == 442) {
					automationTargets = val[1];
					if(surfaceMode == 8) {
						controlSurface.setTitledButton(ViewIds.csf_read, null, -1, ((automationTargets & 2) != 0) ? 1 : 0);
						controlSurface.setTitledButton(ViewIds.csf_write, null, -1, ((automationTargets & 0x10) != 0) ? 1 : 0);
						controlSurface.setTitledButton(ViewIds.csf_trim, null, -1, ((automationTargets & 1) != 0) ? 1 : 0);
						controlSurface.setTitledButton(ViewIds.csf_touch, null, -1, ((automationTargets & 8) != 0) ? 1 : 0);
						controlSurface.setTitledButton(ViewIds.csf_latch, null, -1, ((automationTargets & 4) != 0) ? 1 : 0);
						controlSurface.setTitledButton(ViewIds.csf_group, null, -1, ((automationTargets & 0x20) != 0) ? 1 : 0);
					}
					return true;
				}
				if(code == 570) {
					assignEngaged = val[1] > 0;
					return true;
				}
				if(code == 455) {
					if(val[1] > 0) transportFlags |= 1;
					else transportFlags &= ~1;
					if(midiSubActivity != null && surfaceMode == 1 && !midiSubActivity.isHidden(0)) {
						midiSubActivity.setButtonState(ViewIds.tp_in, -1, val[1]);
						return true;
					}
					return false;
				}
				if(code == 456) {
					if(val[1] > 0) transportFlags |= 2;
					else transportFlags &= ~2;
					if(midiSubActivity != null && surfaceMode == 1 && !midiSubActivity.isHidden(0)) {
						midiSubActivity.setButtonState(ViewIds.tp_out, -1, val[1]);
						return true;
					}
					return false;
				}
				switch(code) {
				case 423:
					automationMode = (val[1] > 0) ? 1 : 0;
					if(surfaceMode == 0) {
						if(!val3) return false;
						controlSurface.handleKey(ViewIds.mix, automationImages[automationMode], controlSurface.getSkinColor(automationColors[automationMode]));
					} else if (surfaceMode == 8) {
						if(pluginMode) return true;
						// In surface mode 8, 423 lights g1 when on and g6 when off, and
						// automationMode becomes 0 or 5; groupMask becomes 1 or 32 to match.
						automationMode = (val[1] > 0) ? 0 : 5;
						controlSurface.setTitledButton(ViewIds.csf_g1, null ,-1, val[1]);
						controlSurface.setTitledButton(ViewIds.csf_g6, null ,-1, (val[1] > 0) ? 0 : 1);
						controlSurface.setTitledButton(ViewIds.csf_g2, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g3, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g4, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g5, null ,-1, 0);
						if(val[1] > 0) groupMask = 1;
						else groupMask = 32;
					} else if(midiSubActivity != null && midiSubActivity.getTransportBar() != null) {
						midiSubActivity.getTransportBar().setButton(ViewIds.fa3, controlSurface.getSkinColor(automationColors[automationMode]), automationImages[automationMode]);
					}
					return true;
				case 424:
					automationMode = 2;
					if(surfaceMode == 0) {
						if(!val3) return false;
						controlSurface.handleKey(ViewIds.mix, automationImages[automationMode], controlSurface.getSkinColor(automationColors[automationMode]));
					} else if (surfaceMode == 8) {
						if(pluginMode) return true;
						controlSurface.setTitledButton(ViewIds.csf_g2, null ,-1, val[1]);
						controlSurface.setTitledButton(ViewIds.csf_g1, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g3, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g4, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g5, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g6, null ,-1, 0);
						if(val[1] > 0) groupMask = 2;
						else groupMask &= ~2;
					} else if(midiSubActivity != null && midiSubActivity.getTransportBar() != null) {
						midiSubActivity.getTransportBar().setButton(ViewIds.fa3, controlSurface.getSkinColor(automationColors[automationMode]), automationImages[automationMode]);
					}
					return true;
				case 425:
					if (surfaceMode == 8) {
						if(pluginMode) return true;
						controlSurface.setTitledButton(ViewIds.csf_g5, null ,-1, val[1]);
						// 425 sets groupMask to 22 (bits 1, 2 and 4) on and clears those bits off,
						// without changing automationMode or the other LEDs.
						if(val[1] > 0) groupMask = 22;
						else groupMask &= ~0x16;
					}
					return true;
				case 426:
					automationMode = 3;
					if(surfaceMode == 0) {
						if(!val3) return false;
						controlSurface.handleKey(ViewIds.mix, automationImages[automationMode], controlSurface.getSkinColor(automationColors[automationMode]));
					} else if (surfaceMode == 8) {
						if(pluginMode) return true;
						controlSurface.setTitledButton(ViewIds.csf_g3, null ,-1, val[1]);
						controlSurface.setTitledButton(ViewIds.csf_g1, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g2, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g4, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g5, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g6, null ,-1, 0);
						if(val[1] > 0) groupMask = 4;
						else groupMask &= ~4;
					} else if(midiSubActivity != null && midiSubActivity.getTransportBar() != null) {
						midiSubActivity.getTransportBar().setButton(ViewIds.fa3, controlSurface.getSkinColor(automationColors[automationMode]), automationImages[automationMode]);
					}
					return true;
				case 427:
					automationMode = 4;
					if(surfaceMode == 0) {
						if(!val3) return false;
						controlSurface.handleKey(ViewIds.mix, automationImages[automationMode], controlSurface.getSkinColor(automationColors[automationMode]));
					} else if (surfaceMode == 8) {
						if(pluginMode) return true;
						controlSurface.setTitledButton(ViewIds.csf_g4, null ,-1, val[1]);
						controlSurface.setTitledButton(ViewIds.csf_g1, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g2, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g3, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g5, null ,-1, 0);
						controlSurface.setTitledButton(ViewIds.csf_g6, null ,-1, 0);
						if(val[1] > 0) groupMask = 8;
						else groupMask &= ~8;
					} else if(midiSubActivity != null && midiSubActivity.getTransportBar() != null) {
						midiSubActivity.getTransportBar().setButton(ViewIds.fa3, controlSurface.getSkinColor(automationColors[automationMode]), automationImages[automationMode]);
					}
					return true;
				default:
					break;
				}
			}
		} catch (Exception e1) {}
		return handled;
	}

	/**
	 * Type 0 redraws the eq key arrow when the editor is open outside send mode, and type 1
	 * redraws the mix key for the current automation mode. Type 2 gives skin colour 9 to the page
	 * key whose pageCodes entry equals the current mode and 8 to the rest; pageViewIds[i] is taken
	 * as the key for pageCodes[i].
	 */
	@Override
	protected void onStateChange(int type, boolean state) {
		try {
			if(type == 0) {
				if(getSelectedIndex() == 2) {
					controlSurface.handleKey(ViewIds.page_eq, (!state) ? DrawableIds.m_down_single_0 : DrawableIds.m_up_single_0, 0);
				}
			} else if(type == 1) {
				controlSurface.handleKey(ViewIds.mix, automationImages[automationMode], controlSurface.getSkinColor(automationColors[automationMode]));
			} else if(type == 2) {
				DeviceUtils.logIfVerbose(1, "current page is " + controlSurface.getMode());
				for(int i = 0; i < pageCodes.length; i++) {
					if(controlSurface.getMode() == pageCodes[i]) {
						controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(9));
					} else {
						controlSurface.handleKey(pageViewIds[i], -1, controlSurface.getSkinColor(8));
					}
				}
			}
		} catch(Exception e) {}
	}

	/**
	 * val is the button id, mStatus is 1 for press and 0 for release, and chanVal and midi select
	 * alternate meanings of some buttons. Most branches send a fixed code with the same status and
	 * return true; false lets the caller fall back to its own handling, and printed exceptions
	 * also return false.
	 */
	@Override
	protected boolean handleButtonEvent(int val, int mStatus, boolean chanVal, boolean midi) {
		try {
			if(val == ViewIds.solo) {
				if(chanVal) {
					// Solo, mute and arm act on channelBase with values 2, 4 and 1 through
					// sendTimed, only when chanVal is set; arm is also skipped in midi mode.
					midiOutput.sendTimed(channelBase, 2, mStatus, 422);
					return true;
				} else return false;
			} else if(val == ViewIds.mute) {
				if(chanVal) {
					midiOutput.sendTimed(channelBase, 4, mStatus, 422);
					return true;
				} else return false;
			} else if(val == ViewIds.arm) {
				if(!midi && chanVal) {
					midiOutput.sendTimed(channelBase, 1, mStatus, 422);
					return true;
				} else return false;
			} else if(val == ViewIds.mix || val == ViewIds.fa2 || val == ViewIds.fa3) {
				if(!midi && (val != ViewIds.fa3) ) {
					// The toggle flips on press only, so the release goes out on the same code,
					// 514 or 515, as the press.
					if(mStatus == 1) assignActive = !assignActive;
					midiOutput.handleResponse((assignActive) ? 514 : 515, mStatus);
				} else {
					// fa3, or mix and fa2 in midi mode, cycle automation. The press optionally
					// holds 422, advances automationMode (3 wraps to 0, code 443) and opens a
					// batch with that code pressed, and channel state 256 follows both press and
					// release. The release waits 200 ms, releases the code and closes the batch,
					// so a press without its release leaves the batch open.
					if(!checkFeature("Automation", mStatus)) return true;
					if(mStatus == 1 ) {
						if(chanVal) midiOutput.handleResponse(422, 1);
						try { Thread.currentThread().sleep(100); } catch(InterruptedException e) {}
						midiOutput.beginBatch();
						automationMode++;
						if(automationMode > 3) automationMode = 0;
						midiOutput.handleResponse(automationCodes[automationMode], mStatus);
						try { Thread.currentThread().sleep(100); } catch(InterruptedException e) {}
					}

					midiOutput.setChannelState(channelBase, 256, mStatus);

					try { Thread.currentThread().sleep(100); } catch(InterruptedException e) {}
					if(mStatus == 0) {
						try { Thread.currentThread().sleep(100); } catch(InterruptedException e) {}
						midiOutput.handleResponse(automationCodes[automationMode], mStatus);
						midiOutput.endBatch();
						if(chanVal) midiOutput.handleResponse(422, 0);
					}
				}
				return true;
			} else if(val == ViewIds.rec) {
				if(!midi && chanVal) {
					if(!checkFeature("Automation", mStatus)) return true;
					if(mStatus > 0) {
						// With no target mask reported yet, sendMeterRunner runs instead of the
						// dialog; only presses act.
						if(automationTargets < 0) {
							sendMeterRunner();
							return true;
						}
						showAutomationTargetDialog(getContext(), midiOutput, automationTargets);
					}
					return true;
				}
				return false;
			} else if(val == ViewIds.page_send || val == ViewIds.page_plugin || val == ViewIds.page_pan
					|| val == ViewIds.page_eq || val == ViewIds.page_instr || val == ViewIds.page_track) {
				// On send pages, the send key with chanVal taps 570 instead of switching pages.
				if(val == ViewIds.page_send && chanVal && controlSurface.getMode() >= 203) {
					midiOutput.handleResponse(570, mStatus);
					return true;
				}
				if(mStatus == 1) {
					// Maps the key to its pageCodes index: pan 0 (202), eq 1 (-1), send 2 (207),
					// plugin 3 (-2), instr 4 (201), track 5 (200). Only a press stores the
					// sub-state, so a release reuses the stored one.
					int modeIndex = 5;
					if(val == ViewIds.page_eq) modeIndex = 1;
					else if(val == ViewIds.page_send) modeIndex = 2;
					else if(val == ViewIds.page_plugin) modeIndex = 3;
					else if(val == ViewIds.page_instr) modeIndex = 4;
					else if(val != ViewIds.page_track) modeIndex = 0;
					controlSurface.setSubState(pageCodes[modeIndex]);
				}
				if(controlSurface.getSubState() < 0) {
					// Sub-state -2 is the plugin key: it needs editor access for page 203 and
					// sends 541 on chanVal in send mode. Otherwise a press leaves the current
					// editor, inserts the plugin of channelBase and enters send mode with the
					// plugin key lit.
					if(controlSurface.getSubState() == -2) {
						if(!controlSurface.checkEditorAccess(203, mStatus)) return true;
						if(chanVal && sendMode) {
							controlSurface.onCursorMoved(-1, 0);
							midiOutput.handleResponse(541, mStatus);
							return true;
						}
						if(mStatus == 0) return true;
						if(sendMode || editorActive) clearTrackState();
						if(lastPluginIndex == channelBase) {
							// select a neighbour first so the plugin insert is sent again
							insertPlugin(channelBase < 7 ? channelBase + 1 : channelBase - 1);
							// The neighbour is channelBase + 1, or 6 when channelBase is 7; the
							// pause keeps the two inserts apart.
							try {Thread.currentThread().sleep(100);} catch(Exception e) {}
						}
						controlSurface.resetEditor();
						insertPlugin(channelBase);
						sendMode = true;
						lastPluginIndex = channelBase;
						controlSurface.onCounterUpdate(1, 1);
						controlSurface.applyPortConfig(0, null, null, channelBase);
						controlSurface.onCursorMoved(-1, 3);
						controlSurface.handleKey(ViewIds.page_plugin, DrawableIds.plugin_1, controlSurface.getSkinColor(9));
						controlSurface.handleKey(ViewIds.page_eq, DrawableIds.m_down_single_0, -1);
						controlSurface.showDisplayText(ViewIds.pNameDisplay, "Plugin");
					} else if(controlSurface.getSubState() == -1 && (sendMode || editorActive) && mStatus != 0 && !ObjectTunnel.isFree) {
						cyclePage(1);
					}
					return true;
				}
				// Every other page key first leaves send or editor mode.
				if(sendMode || editorActive) clearTrackState();
				// In the non-free build, releases on pages up to 201 are ignored.
				if(!ObjectTunnel.isFree && controlSurface.getSubState() <= 201 && mStatus == 0) return true;
				// On a send page the send key steps to the previous send page, e.g. from 205 to
				// 204.
				if(controlSurface.getMode() >= 203 && controlSurface.getSubState() >= 203) {
					cyclePage(mStatus);
					return true;
				}
				if(!controlSurface.checkEditorAccess(controlSurface.getSubState(), mStatus)) return true;
				// Pressing the key of the page already shown cycles that page, as does a release
				// when the surface's bank index equals the mode. Otherwise a press resets the page
				// counters, taps 317 through clearAutomation when autoOn is set, and queries the
				// new page; a release with sub-state 0 queries the current mode.
				if(controlSurface.getMode() == controlSurface.getSubState() 
						&& (mStatus != 0 || controlSurface.getBankIndex() == controlSurface.getMode())) {
					cyclePage(mStatus);
				} else {
					if(mStatus > 0) {
						pageIndex = 0;
						pageCount = 0;
						if(autoOn) clearAutomation(-1);
					}
					int page = (mStatus == 0 && controlSurface.getSubState() == 0) ? controlSurface.getMode() : controlSurface.getSubState();
					midiOutput.queryParam(page, mStatus);
					if(mStatus > 0) {
						controlSurface.applyPortConfig(0, null, null, channelBase);
						controlSurface.onCursorMoved(-1, 0);
					}
				}
				return true;
			}
			/***********************  mixer layer **************************/
			else if(val == ViewIds.alt) {
				// Only redraws the eq arrow in the editor; returns false so the alt key still gets
				// its default handling.
				if(editorActive && mStatus == 1) {
					controlSurface.handleKey(ViewIds.page_eq, (chanVal) ? DrawableIds.m_down_single_0 : DrawableIds.m_up_single_0, 0);
				}
				return false;
			} else if(val == ViewIds.tp_locl || val == ViewIds.fa1 || val == ViewIds.ft1) {
				if(!midi) {
					midiOutput.handleResponse(465, mStatus);
				} else {
					midiOutput.handleResponse(460, mStatus);
				}
				return true;
			} else if(val == ViewIds.tp_locr || val == ViewIds.fa4 || val == ViewIds.ft5) {
				if(!midi) {
					midiOutput.handleResponse(466, mStatus);
				} else {
					midiOutput.handleResponse(461, mStatus);
				}
				return true;
			} else if(val == ViewIds.tp_in) {
				if(!midi) {
					midiOutput.handleResponse(455, mStatus);
				} else if(mStatus == 1) {
					// Steps the bank down, 0 wrapping to 7, then taps 470, 471 + bankIndex and 470
					// again inside one batch, e.g. bankIndex 2 sends 473.
					bankIndex--;
					if(bankIndex < 0) bankIndex = 7;
					midiOutput.beginBatch();
					midiOutput.handleResponse(470, 1);
					midiOutput.handleResponse(470, 0);
					midiOutput.handleResponse(bankIndex + 471, 1);
					midiOutput.handleResponse(bankIndex + 471, 0);
					midiOutput.handleResponse(470, 1);
					midiOutput.handleResponse(470, 0);
					midiOutput.endBatch();
				}
				return true;
			} else if(val == ViewIds.tp_out) {
				if(!midi) {
					midiOutput.handleResponse(456, mStatus);
				} else if(mStatus == 1) {
					// Same sequence stepping up, 7 wrapping to 0 and sending 471.
					bankIndex++;
					if(bankIndex > 7) bankIndex = 0;
					midiOutput.beginBatch();
					midiOutput.handleResponse(470, 1);
					midiOutput.handleResponse(470, 0);
					midiOutput.handleResponse(bankIndex + 471, 1);
					midiOutput.handleResponse(bankIndex + 471, 0);
					midiOutput.handleResponse(470, 1);
					midiOutput.handleResponse(470, 0);
					midiOutput.endBatch();
				}
				return true;
			} else if(val == ViewIds.tp_bta) {
				if(!midi) {
					midiOutput.handleResponse(450, mStatus);
				} else {
					// Setting markers in midi mode needs the feature check; a failed check still
					// consumes the press.
					if(!checkFeature("Setting markers", mStatus)) return true;
					midiOutput.handleResponse(506, mStatus);
				}
				return true;
			} else if(val == ViewIds.tp_win) {
				if(!midi) {
					if(mStatus == 1) assignActive = !assignActive;
					midiOutput.handleResponse((assignActive) ? 514 : 515, mStatus);
					return true;
				}
				return false;
			} else if(val == ViewIds.tp_scrub || val == ViewIds.csf_scrub || val == 512) {
				// Code 512 follows the scrub button state, and each release advances scrubStep.
				midiOutput.broadcastParam(512, mStatus);
				if(mStatus == 0) {
					if(scrubStep == 0) {
						scrubStep++;
						midiOutput.broadcastParam(440, 1);
						try { Thread.currentThread().sleep(50); } catch(Exception e) {}
						midiOutput.broadcastParam(440, 0);
					} else if(scrubStep == 1) {
						midiOutput.broadcastParam(441, 1);
						try { Thread.currentThread().sleep(50); } catch(Exception e) {}
						midiOutput.broadcastParam(441, 0);
						scrubStep++;
					} else scrubStep = 0;
				}
				return true;
			} else if (val == ViewIds.bt_locl) {
				// Acts only when chanVal is clear: normal mode sends 465 and midi mode steps the
				// bank as tp_in does; with chanVal set, false is returned.
				if(!chanVal && !midi) {
					midiOutput.handleResponse(465, mStatus);
					return true;
				}
				if(!chanVal && midi) {
					if(mStatus == 1) {
						bankIndex--;
						if(bankIndex < 0) bankIndex = 7;
						midiOutput.beginBatch();
						midiOutput.handleResponse(470, 1);
						midiOutput.handleResponse(470, 0);
						midiOutput.handleResponse(bankIndex + 471, 1);
						midiOutput.handleResponse(bankIndex + 471, 0);
						midiOutput.handleResponse(470, 1);
						midiOutput.handleResponse(470, 0);
						midiOutput.endBatch();
					}
					return true;
				}
				return false;
			} else if (val == ViewIds.bt_locr) {
				if(!chanVal && !midi) {
					midiOutput.handleResponse(466, mStatus);
					return true;
				}
				if(!chanVal && midi) {
					if(mStatus == 1) {
						bankIndex++;
						if(bankIndex > 7) bankIndex = 0;
						midiOutput.beginBatch();
						midiOutput.handleResponse(470, 1);
						midiOutput.handleResponse(470, 0);
						midiOutput.handleResponse(bankIndex + 471, 1);
						midiOutput.handleResponse(bankIndex + 471, 0);
						midiOutput.handleResponse(470, 1);
						midiOutput.handleResponse(470, 0);
						midiOutput.endBatch();
					}
					return true;
				}
				return false;
			} else if(val == ViewIds.csf_smpte_beats) {
				midiOutput.handleResponse(450, mStatus);
				return true;
			} else if(val == ViewIds.csf_name_value) {
				midiOutput.handleResponse(451, mStatus);
				return true;
			} else if(val == ViewIds.csf_flip) {
				// Sends event 0x24 on press and 0x20 on release to all eight channels; nothing
				// goes to midiOutput.
				for(int i = 0; i < 8; i++) { controlSurface.notifyMidiEvent(i, 3, (mStatus == 1) ? 0x24: 0x20);}
				return true;
			} else if(val == ViewIds.csf_global) {
				midiOutput.handleResponse(554, mStatus);
				return true;
			} else if(val == ViewIds.csf_track) {
				midiOutput.queryParam(202, mStatus);
				return true;
			} /*********************** pairs of buttons **************************/
			else if(val == ViewIds.csf_send) {
				// Ignored on a ChannelStrip or without the editor feature. A press toggles
				// sendToggle and either opens the sends page or restores the mixer, and the f6..f8
				// captions follow the toggle on both press and release.
				if(!(controlSurface instanceof ChannelStrip) && checkFeature("Editor", 203)) {
					if(mStatus == 1) sendToggle = !sendToggle;
					if(sendToggle) {
						if(mStatus == 1) {
							controlSurface.getViewText(ViewIds.upperDisplay);
							showSendsPage(true);
						}
					} else if(mStatus == 1) {
						restoreMixerState();
					}
					updateButtonLabels(0, (sendToggle) ? 1 : 0);
				}
				return true;
			} else if(val == ViewIds.csf_pan) {
				midiOutput.handleResponse(401, mStatus);
				return true;
			} else if(val == ViewIds.csf_plugin) {
				// Releases do nothing. A press toggles pluginMode, relabels g1..g7 and lights the
				// plugin key. Leaving plugin mode clears the LEDs and makes the g buttons latch
				// again, lit from groupMask. Entering makes them non-latching, lit from sendMask,
				// and lights the g button of the current send page.
				if(mStatus != 0 && !(controlSurface instanceof ChannelStrip)) {
					if(mStatus == 1) {
						pluginMode = !pluginMode;
						updateButtonLabels(1, (pluginMode) ? 1 : 0);
						controlSurface.setTitledButton(ViewIds.csf_plugin, null, -1, (pluginMode) ? 1 : 0);
					}
					if(!pluginMode) {
						if(mStatus == 1) {
							resetPluginButtons();
							setGangedButtons(true);
						}
					} else {
						if(mStatus == 1)
							setGangedButtons(false);
						switch(controlSurface.getMode()) {
						case 203:
							controlSurface.setTitledButton(ViewIds.csf_g5, null ,-1, 1);
							break;
						case 204:
							controlSurface.setTitledButton(ViewIds.csf_g4, null ,-1, 1);
							break;
						case 205:
							controlSurface.setTitledButton(ViewIds.csf_g3, null ,-1, 1);
							break;
						case 206:
							controlSurface.setTitledButton(ViewIds.csf_g2, null ,-1, 1);
							break;
						case 207:
							controlSurface.setTitledButton(ViewIds.csf_g1, null ,-1, 1);
							break;
						default:
							break;
						}
					}
				}
				return true;
			} else if(val == ViewIds.csf_eq) {
				// Eq and instr query pages 201 and 200 on press only, after the editor check.
				if(!checkFeature("Editor", 201)) return true;
				if (mStatus == 1) midiOutput.queryParam(201, mStatus);
				return true;
			} else if(val == ViewIds.csf_instr) {
				if(!checkFeature("Editor", 200)) return true;
				if (mStatus == 1) midiOutput.queryParam(200, mStatus);
				return true;
			} /***********************  f-keys **************************/
			else if(val == ViewIds.csf_f1) {
				midiOutput.handleResponse(514, mStatus);
				return true;
			} else if(val == ViewIds.csf_f2) {
				midiOutput.handleResponse(515, mStatus);
				return true;
			} else if(val == ViewIds.csf_f3) {
				midiOutput.handleResponse(516, mStatus);
				return true;
			} else if(val == ViewIds.csf_f4) {
				midiOutput.handleResponse(517, mStatus);
				return true;
			} else if(val == ViewIds.csf_f5) {
				midiOutput.handleResponse(518, mStatus);
				return true;
			} else if(val == ViewIds.csf_f6) {
				// In send mode f6..f8 send 541, 547 and 546, the codes whose LEDs handleIdle shows
				// while sendToggle is set.
				if(sendMode) midiOutput.handleResponse(541, mStatus);
				else midiOutput.handleResponse(550, mStatus);
				return true;
			} else if(val == ViewIds.csf_f7) {
				if(sendMode) midiOutput.handleResponse(547, mStatus);
				else midiOutput.handleResponse(555, mStatus);
				return true;
			} else if(val == ViewIds.csf_f8) {
				if(sendMode) midiOutput.handleResponse(546, mStatus);
				else midiOutput.handleResponse(551, mStatus);
				return true;
			} /*********************** grouped buttons **********************/
			else if(val == ViewIds.csf_g1 || val == ViewIds.csf_g2 || val == ViewIds.csf_g3 || val == ViewIds.csf_g4  || val == ViewIds.csf_g5) {
				// g1..g5 map to index 0..4. In plugin mode a press queries page 207 minus the
				// index, e.g. g3 queries 205, with g3..g5 needing the editor feature; otherwise
				// the index picks trackButtonCodes in applyAutomationMode.
				if(val == ViewIds.csf_g1) gangIndex = 0;
				if(val == ViewIds.csf_g2) gangIndex = 1;
				if(val == ViewIds.csf_g3) gangIndex = 2;
				if(val == ViewIds.csf_g4) gangIndex = 3;
				if(val == ViewIds.csf_g5) gangIndex = 4;
				if(pluginMode) {
					if(gangIndex > 1 && !checkFeature("Editor", 207 - gangIndex)) return true;
					if(mStatus == 1) midiOutput.queryParam(207 - gangIndex, mStatus);
				} else {
					applyAutomationMode(mStatus, gangIndex);
				}
				return true;
			} else if(val == ViewIds.csf_g6) {
				// g6 sends 317 in plugin mode, otherwise automation index 5, code 443.
				if(pluginMode) midiOutput.handleResponse(317, mStatus);
				else applyAutomationMode(mStatus, 5);
				return true;
			} else if(val == ViewIds.csf_g7) {
				if(pluginMode) midiOutput.handleResponse(573, mStatus);
				else midiOutput.handleResponse(563, mStatus);
				return true;
			} else if(val == ViewIds.csf_g8) {
				midiOutput.handleResponse(571, mStatus);
				return true;
			} else if(val == ViewIds.csf_read) {
				// Each target button sends 442 with one target code on press only; handleSysex
				// relights the buttons from the mask that comes back.
				if (mStatus == 1) midiOutput.handleResponse(442, 2);
				return true;
			} else if(val == ViewIds.csf_write) {
				if (mStatus == 1) midiOutput.handleResponse(442, 5);
				return true;
			} else if(val == ViewIds.csf_trim) {
				if (mStatus == 1) midiOutput.handleResponse(442, 6);
				return true;
			} else if(val == ViewIds.csf_touch) {
				if (mStatus == 1) midiOutput.handleResponse(442, 1);
				return true;
			} else if(val == ViewIds.csf_latch) {
				if (mStatus == 1) midiOutput.handleResponse(442, 4);
				return true;
			} else if(val == ViewIds.csf_group) {
				if (mStatus == 1) midiOutput.handleResponse(442, 3);
				return true;
				/*********************** transport layer  tp**************************/
			} else if(val == ViewIds.csf_save) {
				midiOutput.handleResponse(429, mStatus);
				return true;
			} else if(val == ViewIds.csf_undo) {
				midiOutput.handleResponse(430, mStatus);
				return true;
			} else if(val == ViewIds.csf_enter || val == ViewIds.csf_cancel) {
				// On a tablet, the release closes a pending dialog: the saved lines (0 and 1, or 2
				// and 3 in send mode) return after 500 ms and the pending flag is cleared before
				// 480 or 481 is sent.
				if(mStatus == 0 && controlSurface instanceof TabletView && ObjectTunnel.dialogPending) {
					controlSurface.showDisplayTextDelayed(0, (CharSequence) ObjectTunnel.getDisplayLine((!sendMode) ? 0 : 2), 500);
					controlSurface.showDisplayTextDelayed(1, (CharSequence) ObjectTunnel.getDisplayLine((!sendMode) ? 1 : 3), 500);
					ObjectTunnel.dialogPending = false;
				}
				midiOutput.handleResponse((val == ViewIds.csf_enter) ? 480 : 481, mStatus);
				return true;
			} /*********************** cursor keys: marker segment **************************/
			else if(val == ViewIds.csf_marker) {
				// Marker mode gives these four keys 465, 466, 468 and 469; otherwise they send
				// 455, 456, a broadcast 505 and 467.
				if(markerMode) midiOutput.handleResponse(465, mStatus);
				else midiOutput.handleResponse(455, mStatus);
				return true;
			} else if(val == ViewIds.csf_nudge) {
				if(markerMode) midiOutput.handleResponse(466, mStatus);
				else midiOutput.handleResponse(456, mStatus);
				return true;
			} else if(val == ViewIds.csf_cycle) {
				if(markerMode) midiOutput.handleResponse(468, mStatus);
				else midiOutput.broadcastParam(505, mStatus);
				return true;
			} else if(val == ViewIds.csf_drop) {
				if(markerMode) midiOutput.handleResponse(469, mStatus);
				else midiOutput.handleResponse(467, mStatus);
				return true;
			} else if(val == ViewIds.csf_replace) {
				if(mStatus == 1) {
					// Entering marker mode lights cycle and drop from savedCodes; leaving lights
					// cycle from mcuTransport[5] and turns drop off. On a ChannelStrip only the
					// flag changes.
					markerMode = !markerMode;
					if (controlSurface instanceof ChannelStrip) return true;
					updateButtonLabels(2, (markerMode) ? 1 : 0);
					controlSurface.setTitledButton(ViewIds.csf_cycle, null ,-1, (markerMode) ? savedCodes[2][2] : ObjectTunnel.mcuTransport[5]);
					controlSurface.setTitledButton(ViewIds.csf_drop, null ,-1, (markerMode) ? savedCodes[2][3] : 0);
				}
				return true;
			} else if(val == ViewIds.csf_click) {
				if (controlSurface instanceof ChannelStrip) return true;
				for(int i = 0; i < 8; i++) { controlSurface.notifyMidiEvent(i, 3, (mStatus == 1) ? 0x27: 0x20);}
				return true;
			} else if(val == ViewIds.csf_solo) {
				midiOutput.handleResponse(444, mStatus);
				return true;

			}
		} catch (Exception e) {e.printStackTrace();}
		return false;
	}

	/**
	 * After the automation check (a failed check still returns true), the per-channel branch holds
	 * the code in a batch on press, sends channel state 256 on channelBase once per non-zero
	 * channelValues entry, and on release waits 200 ms, releases the code and closes the batch.
	 * Otherwise the press opens a batch and sends event 0x25 to all channels, the code follows
	 * press and release, and the release resets all eight channels to 0x20 and closes the batch.
	 */
	private boolean applyAutomationMode(int mStatus, int groupIndex) {
		if(!checkFeature("Automation", mStatus)) return true;
		if(perChannelAutomation) {
			if (mStatus == 1) {
				midiOutput.beginBatch();
				midiOutput.handleResponse(trackButtonCodes[groupIndex], mStatus);
				try { Thread.currentThread().sleep(100); } catch(InterruptedException e) {}
			}
			for(int i = 0; i < channelValues.length; i++) {
				if(channelValues[i] > 0) midiOutput.setChannelState(channelBase, 256, mStatus);
			}

			try { Thread.currentThread().sleep(100); } catch(InterruptedException e) {}
			if (mStatus == 0) {
				try { Thread.currentThread().sleep(100); } catch(InterruptedException e) {}
				midiOutput.handleResponse(trackButtonCodes[groupIndex], mStatus);
				midiOutput.endBatch();
			}
			return true;
		}
		if (mStatus == 1) {
			midiOutput.beginBatch();
			// The cast succeeds only on a TabletView; on other surfaces the exception is swallowed
			// and only the codes are sent.
			try {
				((TabletView) controlSurface).notifyMidiEvent(-1, 3, 0x25);
			} catch (Exception e) {
			}
		}
		midiOutput.handleResponse(trackButtonCodes[groupIndex], mStatus);
		if(mStatus == 0) {
			for (int i = 0; i < 8; i++) {
				try {
					((TabletView) controlSurface).notifyMidiEvent(i, 3, 0x20);
				} catch (Exception e) {
				}
			}
			midiOutput.endBatch();
		}
		return true;
	}

	/**
	 * mst is a channel index. In the editor the channel is first selected with a 10 ms pulse of
	 * state 1024, then state 64 is pulsed for 10 ms; errors are swallowed.
	 */
	private void insertPlugin(int mst) {
		try {
			if(getSelectedIndex() == 2) {
				DeviceUtils.logIfVerbose(1,"select plugin for editing");
				midiOutput.setChannelState(mst, 1024, 1);
				try { Thread.currentThread().sleep(10); } catch(InterruptedException e) {}
				midiOutput.setChannelState(mst, 1024, 0);
			}
			DeviceUtils.logIfVerbose(1,"sending insert for plugin");
			midiOutput.setChannelState(mst, 64, 1);
			try { Thread.currentThread().sleep(10); } catch(Exception e) {}
			midiOutput.setChannelState(mst, 64, 0);
		} catch(Exception e) {}
	}

	/**
	 * From a new thread, sends 442 twice with each of the six target codes, waiting 50 ms after
	 * every send, about 600 ms in all; without an output nothing happens.
	 */
	protected void sendMeterRunner() {
		if(midiOutput == null) return;
		final int[] vals = {0x6, 0x2, 0x4, 0x1, 0x5, 0x3};
		Runnable meterThread = new Runnable() {
			@Override
			public void run() {
				for(int i = 0; i < vals.length; i++) {
					midiOutput.handleResponse(442, vals[i]);
					try { Thread.currentThread().sleep(50); } catch (InterruptedException e) {}
					midiOutput.handleResponse(442, vals[i]);
					try { Thread.currentThread().sleep(50); } catch (InterruptedException e) {}
				}
			} };
		Thread curThread = new Thread(meterThread);
		curThread.start();
	}

	/**
	 * Picks the assignment label from the current mode: 200 gives "O", 201 "I", 202 the remembered
	 * pan assignment, 203 and up "S"; other modes keep the previous label.
	 */
	protected void restoreMixerState() {
		try {
			if(controlSurface.getMode() == 200) 
				assignLabel = "O";
			else if(controlSurface.getMode() == 201) 
				assignLabel = "I";
			else if(controlSurface.getMode() == 202) 
				assignLabel = defaultPanAssign;
			else if(controlSurface.getMode() >= 203) 
				assignLabel = "S";
			controlSurface.showDisplayText((surfaceMode == 0) ? ViewIds.assignmentDisplay : ViewIds.csf_assign, assignLabel);
		} catch(Exception e) {}

		try {
			// The same 20 ms channel-7 selection pulse as clearTrackState comes first, then the
			// send LED, both mode flags, counter, cursor and the per-channel events of types 0 and
			// 3 are reset.
			midiOutput.setChannelState(7, 1024, 1);
			try { Thread.currentThread().sleep(20); } catch(InterruptedException e) {}
			midiOutput.setChannelState(7, 1024, 0);
			controlSurface.setTitledButton(ViewIds.csf_send, null, -1, 0);
			editorActive = false;
			sendMode = false;
			controlSurface.onCounterUpdate(1,0);
			controlSurface.onCursorMoved(-1, 0);
			for(int i = 0; i < 8; i++) {
				controlSurface.notifyMidiEvent(i, 0, 0x20);
			}
			for(int i = 0; i < 8; i++) {
				controlSurface.notifyMidiEvent(i, 3, 0x20);
			}

			// Unless channel flag 0 is set, the stored plain message returns to the upper display
			// and the lower one is blanked; the f6..f8 LEDs then go off.
			if(!controlSurface.getChannelFlag(0)) {
				controlSurface.showDisplayText(ViewIds.upperDisplay, ObjectTunnel.getDisplayLine(0));
				controlSurface.showDisplayText(ViewIds.lowerDisplay, "");
			} 
			controlSurface.setTitledButton(ViewIds.csf_f6, null, -1, 0);
			controlSurface.setTitledButton(ViewIds.csf_f7, null, -1, 0);
			controlSurface.setTitledButton(ViewIds.csf_f8, null, -1, 0);
		} catch(Exception e) {e.printStackTrace(); }		
	}
	
	/**
	 * autoOn mirrors the flip key (317); a press and release of 317 turns flip off again.
	 */
	private void clearAutomation(int channel) {
		// Press and release go out back to back, with no pause between them.
		midiOutput.handleResponse(317, 1);
		midiOutput.handleResponse(317, 0);
	}

	/**
	 * Leaves send and editor mode: pulses channel 7 selection for 20 ms, resets the plugin and eq
	 * key images, clears both flags, counter and cursor, reapplies the port configuration with the
	 * row 0 labels and shows the name of channelBase. Any error silently stops the sequence where
	 * it is.
	 */
	protected void clearTrackState() {
		try {
			midiOutput.setChannelState(7, 1024, 1);
			try { Thread.currentThread().sleep(20); } catch(InterruptedException e) {}
			midiOutput.setChannelState(7, 1024, 0);
			controlSurface.handleKey(ViewIds.page_plugin, DrawableIds.plugin_0, 0);
			controlSurface.handleKey(ViewIds.page_eq, DrawableIds.m_down_single_1, -1);
			editorActive = false;
			sendMode = false;
			controlSurface.onCounterUpdate(1,0);
			controlSurface.onCursorMoved(-1, 0);
			controlSurface.applyPortConfig(0, null, controlSurface.getLabelRow(0), channelBase);
			controlSurface.showDisplayText(ViewIds.trackNameDisplay, controlSurface.getLabelRow(0)[channelBase]);
		} catch(Exception e) {}
	}
	
	/** 
	 * Sets the grouped buttons lockable and restores their LEDs from the send or group mask.
	 * */
	private void setGangedButtons(boolean setOn) {
		// setOn true makes g1..g6 latch and lights them from groupMask bits 0..5; false makes them
		// non-latching, lights g1..g5 from sendMask bits 0..4 and g6 from autoOn.
		try {
			controlSurface.setButtonLockable(ViewIds.csf_g1, setOn);
			controlSurface.setButtonLockable(ViewIds.csf_g2, setOn);
			controlSurface.setButtonLockable(ViewIds.csf_g3, setOn);
			controlSurface.setButtonLockable(ViewIds.csf_g4, setOn);
			controlSurface.setButtonLockable(ViewIds.csf_g5, setOn);
			controlSurface.setButtonLockable(ViewIds.csf_g6, setOn);
			if(!setOn) {
				// The switch cases fall through, so each pass writes its bit to its own button and
				// all later ones; the last write to button n comes from bit n - 1, so each ends
				// with its own bit, e.g. sendMask 4 lights only g3.
				for(int i = 0; i < 5; i++) {
					int pLed = ((sendMask & (1 << i)) != 0) ? 1 : 0;
					switch(i) {
					case 0:
						controlSurface.setTitledButton(ViewIds.csf_g1, null ,-1, pLed);
					case 1:
						controlSurface.setTitledButton(ViewIds.csf_g2, null ,-1, pLed);
					case 2:
						controlSurface.setTitledButton(ViewIds.csf_g3, null ,-1, pLed);
					case 3:
						controlSurface.setTitledButton(ViewIds.csf_g4, null ,-1, pLed);
					case 4:
						controlSurface.setTitledButton(ViewIds.csf_g5, null ,-1, pLed);
						break;
					}
				}
				controlSurface.setTitledButton(ViewIds.csf_g6, null ,-1, (autoOn) ? 1 : 0);
			} else {
				for(int i = 0; i < 6; i++) {
					int pLed = ((groupMask & (1 << i)) != 0) ? 1 : 0;
					switch(i) {
					case 0:
						controlSurface.setTitledButton(ViewIds.csf_g1, null ,-1, pLed);
					case 1:
						controlSurface.setTitledButton(ViewIds.csf_g2, null ,-1, pLed);
					case 2:
						controlSurface.setTitledButton(ViewIds.csf_g3, null ,-1, pLed);
					case 3:
						controlSurface.setTitledButton(ViewIds.csf_g4, null ,-1, pLed);
					case 4:
						controlSurface.setTitledButton(ViewIds.csf_g5, null ,-1, pLed);
					case 5:
						controlSurface.setTitledButton(ViewIds.csf_g6, null ,-1, pLed);
						break;
					}
				}
			}
		} catch(Exception e) {e.printStackTrace();}
	}
}
