/*
 * Maps a touch control surface's buttons, encoders and page keys to MIDI key, page, navigation and
 * transport messages for one DAW profile, and turns the DAW's text rows and sysex values back into
 * display text, LEDs and button images. Incoming text decides the shared mode flags: assignment
 * text containing a dot sets engaged, which in turn changes bank math, encoder push behaviour and
 * which label row receives text. Some state passes between calls in a fixed order. A row-0 text
 * that shows "select" stores pendingTrack, and the next row-1 text consumes it and resets it to
 * -1. An encoder release arms pageSwitching, and the next push consumes it. startSync must see the
 * DAW answer its pings before any keys are sent.
 */
package de.rennotro.controlsurface;

import android.view.View;
import app.device.DawcDevice;

class LogicSurface extends DawProfile {
	/**
	 * Last text received on row 2 of handleTextInput; isLoaded and the row-0 routing look for "."
	 * and "_" in it.
	 */
	String assignmentText = "";
	/**
	 * engaged mirrors whether the assignment text contains a dot, and an encoder push on the
	 * plugin or instrument page can also set it; mixToggle flips on every press of the plain mix
	 * or window button.
	 */
	boolean engaged, focusMode, mixToggle;
	/**
	 * mixIndex indexes the three mix arrays and is kept in 0..4; holdCount and repeatCount are
	 * only reset here, on presses and page changes.
	 */
	int holdCount, mixIndex, repeatCount;
	/**
	 * Parallel arrays, all indexed by mixIndex: key code to send, skin color index, and drawable
	 * for the automation button.
	 */
	int[] mixCodes, mixColors, mixDrawables;
	private String paramName;
	/**
	 * Column index waiting for its name from the next row-1 text; set to -1 once that text is
	 * consumed.
	 */
	private int pendingTrack;
	/**
	 * Number parsed from the assignment text after its first character, used for the sends page
	 * parameter label.
	 */
	private int sendNumber;
	/**
	 * Position of "Instrument" in the last row-0 text, or -1; row 1 uses it to cut the instrument
	 * name out of its text.
	 */
	private int instNum;
	/**
	 * Set when an encoder release arms page switching; the next encoder press consumes and clears
	 * it.
	 */
	private boolean pageSwitching;
	/**
	 * pluginActive and instrActive make row-0 text go to label row 1 like engaged does; every page
	 * change clears both.
	 */
	private boolean pluginActive;
	private boolean instrActive;
	/**
	 * Set by row-0 text on pages 203 and 205, it makes the next row-1 text push session names
	 * once, then it is cleared.
	 */
	private boolean insertsPending;
	/**
	 * Transport code chosen on a play or ft2 press and reused unchanged for the release, so press
	 * and release always send the same code even if transportState changes in between.
	 */
	private int recordMode = 503;
	
	/**
	 * Starts the automation index at 2 and lists the modifier views that can be locked.
	 */
	LogicSurface(DawcDevice mo, ControlSurface consf) {
		super(mo, consf);
		profileName = "Logic";
		mixIndex = 2;
		dawType = 2;

		mixCodes = new int[]{
		};
		// Five drawables, so every mixIndex value from 0 to 4 has an image here.
		mixDrawables = new int[]{R.drawable.read_0, R.drawable.off_0, R.drawable.write_1, R.drawable.touch_0, R.drawable.latch_1};
		mixColors = new int[] {
		};

		pageCodes = new int[]{
		};

		int[] addLockTargetIds = new int[]{
				R.id.csf_shift, R.id.csf_alt, R.id.csf_control, R.id.csf_option,};
		lockableIds = addLockTargetIds;
	}

	/**
	 * Returns the index of the third double quote, or -1 when there are fewer than three. For x
	 * "A" "Synth1" Page 2 the quotes sit at 2, 4, 6 and 13, so it returns 6, and callers take the
	 * six characters from 7 to 13, giving Synth1.
	 */
	private int findQuoteEnd(String text)
	{
		int two = -1, one = text.indexOf("\"");
		if(one != -1)
			two = text.indexOf("\"", one+1);
		return two != -1 ? text.indexOf("\"", two+1) : -1;
	}

	/**
	 * Fallback parameter name for the current page, used when the DAW sends "-" as the parameter;
	 * pan, eq and any other mode give an empty string.
	 */
	private String pageLabel()
	{
		String result = "";
		switch (controlSurface.getMode())
		{
			case 200: result = "Track";
				break;
			case 201: // sends
				result = "Sends";
				break;
			case 202: // pan
				break;
			case 203: // inserts
				result = "Plugin";
				break;
			case 204: // eqs
				break;
			case 205: // virtual instrument
				result = "Instr";
				break;
		}
		return result;
	}

	/**
	 * Encoder push handling in two phases: a release in mode 1 arms page switching, and the next
	 * press either completes it or acts per mode. Returns false only in surfaceMode 8 and
	 * otherwise true when it finishes.
	 */
	@Override
	protected boolean handleSwitch(int encId, boolean pushDown, int mode)
	{
		// encoder push
		if (surfaceMode == 8) return false;
		int buttonId = encId;
		int pageId = controlSurface.getMode();
		if (!pushDown)
		{
			if (mode == 1)
			{
				// Arming happens on the sends, plugin and instrument pages, or on the track page
				// for encoders 2 to 5 while engaged.
				if (pageId == 201 || pageId == 203 || pageId == 205 || (pageId == 200 && buttonId >= 2 && buttonId <= 5 && engaged))
				{
					for (int encoderNum = 0; encoderNum < 8; encoderNum++)
					{
						// Only the encoder whose ID matches encId stays switchable; the other
						// seven are turned off.
						controlSurface.getEncoder2(encoderNum).setSwitchable(controlSurface.getEncoder2(encoderNum).getID() == encId);
					}
					// switchable now
					pageSwitching = true;
				}
			}
		} else {
			if (pushDown)
			{
				// Consumes the armed state: mode 2 pulses channel key 16 of this encoder, and mode
				// 0 pulses key 431, the same key runSaveOption sends for command 3.
				if (pageSwitching)  // pageswitching was started
				{
					try
					{
						if (mode == 2)
						{
							midiOutput.sendChannelKey(encId, 16, 1);
							// The 20 ms pause keeps the press and release as two separate events.
							Thread.currentThread().sleep(20);
							midiOutput.sendChannelKey(encId, 16, 0);
							// Reading the mode after the pulse decides whether a plugin (203) or
							// instrument (205) page is open, and either one sets engaged.
							pluginActive = controlSurface.getMode() == 203;
							instrActive = controlSurface.getMode() == 205;
							if (instrActive || pluginActive) engaged = true;
						} else {
							if (mode == 0)
							{
								midiOutput.sendKey(431, 1);
								Thread.currentThread().sleep(20);
								midiOutput.sendKey(431, 0);
							}
						}
					}
					catch (Exception e) { }
					// Every consumed press clears the arming and turns all eight encoders back to
					// non-switchable with the cursor reset, whatever mode was used.
					pageSwitching = false;
					for (int ec = 0; ec < 8; ec++)  // reset encoders
					{
						controlSurface.getEncoder2(ec).setSwitchable(false);
						controlSurface.onCursorMoved(ec, 0);
					}
				} else {
					if (mode == 0)
					{
						// On instrument, plugin and eq pages, a mode-0 press shows this encoder's
						// label from row 1; an index past the row is caught and ignored.
						if (pageId == 205 || pageId == 203 || pageId == 204)  // show parameter name
						{
							try
							{
								controlSurface.showDisplayText(R.id.pNameDisplay, controlSurface.getLabelRow(1)[buttonId]);
							}
							catch (Exception e) { }
						}
					} else {
						if (mode == 1)
						{
							sendButton(buttonId, false);
						} else
						{
							if (mode == 2)
							{
								// Mode 2 clears the cursor before pulsing the button, so no
								// encoder stays highlighted.
								controlSurface.onCursorMoved(-1, 0);
								controlSurface.pulseButton(buttonId, true);
							}
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	protected boolean isAllowed(int labelId, int direction)
	{
		// Page labels are gated by the "Editor" check, the five automation labels by "Automation"
		// and save by "Save functionality"; every other label is allowed.
		return labelId == R.id.csf_track || labelId == R.id.csf_send || labelId == R.id.csf_plugin || labelId == R.id.csf_instr ? controlSurface.checkFreeVersion("Editor", direction) : (labelId == R.id.csf_read || labelId == R.id.csf_write || labelId == R.id.csf_trim || labelId == R.id.csf_touch || labelId == R.id.csf_latch ? controlSurface.checkFreeVersion("Automation", direction) : (labelId == R.id.csf_save ? controlSurface.checkFreeVersion("Save functionality", direction) : true));
	}

	/**
	 * valueArrayId holds a page code and its state. The state picks the lit (1) or unlit image,
	 * and a positive state switches the surface to that page. Page 200 only updates its image, and
	 * 205 clears the cursor instead of switching mode. A short array or any failure returns false.
	 */
	@Override
	protected boolean handleSelect(int[] valueArrayId, boolean fullSet, boolean useNames)
	{
		try
		{	
			if (surfaceMode == 8)
				return false;

			// update buttons
			switch (valueArrayId[0])
			{
				case 200:
					controlSurface.handleKey(R.id.page_track, valueArrayId[1] == 1 ? R.drawable.track_1 : R.drawable.track_0, valueArrayId[1]);
					break;
				case 201:
					controlSurface.handleKey(R.id.page_send, valueArrayId[1] == 1 ? R.drawable.send_1 : R.drawable.send_0, valueArrayId[1]);
					if (valueArrayId[1] > 0)
						controlSurface.setMode(201);
					break;
				case 202:
					controlSurface.handleKey(R.id.page_pan, valueArrayId[1] == 1 ? R.drawable.pan_1 : R.drawable.pan_0, valueArrayId[1]);
					if (valueArrayId[1] > 0)
						controlSurface.setMode(202);
					break;
				case 203:
					controlSurface.handleKey(R.id.page_plugin, valueArrayId[1] == 1 ? R.drawable.plugin_1 : R.drawable.plugin_0, valueArrayId[1]);
					if (valueArrayId[1] > 0)
						controlSurface.setMode(203);
					break;
				case 204:
					controlSurface.handleKey(R.id.page_eq, valueArrayId[1] == 1 ? R.drawable.eq_1 : R.drawable.eq_0, valueArrayId[1]);
					if (valueArrayId[1] > 0)
						controlSurface.setMode(204);
					break;
				case 205:
					controlSurface.handleKey(R.id.page_instr, valueArrayId[1] == 1 ? R.drawable.instr_1 : R.drawable.instr_0, valueArrayId[1]);
					if (valueArrayId[1] > 0)
						controlSurface.onCursorMoved(-1, 0);
					break;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	boolean isModifierKey(int id)
	{
		// Ids 2 and 256 count as modifiers on top of whatever the base class accepts.
		return id == 2 || id == 256 ? true : super.isModifierKey(id);
	}

	/**
	 * Command indices 0 to 3 each send a press and an immediate release of their own key with no
	 * pause. runSaveOption handles the same number of commands as getMenuItems lists. Other
	 * indices send nothing, and the result is true in every path.
	 */
	@Override
	protected boolean runSaveOption(int cmdId)
	{
		try {
			switch (cmdId) {
				case 0: midiOutput.sendKey(429, 1);
						midiOutput.sendKey(429, 0);
					break;
				case 1: midiOutput.sendKey(430, 1);
						midiOutput.sendKey(430, 0);
					break;
				case 2: midiOutput.sendKey(432, 1);
						midiOutput.sendKey(432, 0);
					break;
				case 3: midiOutput.sendKey(431, 1);
						midiOutput.sendKey(431, 0);
					break;
				default:
			}
		} catch (Exception e) {}
		return true;
	}

	@Override
	protected void setModified(int modVal)
	{
		// A zero restores label row 0 from the saved row 4 and shows the current track name; any
		// other value only raises the modified flag, and neither path clears it.
		if (modVal == 0)
		{
			try {
				controlSurface.setLabels(0, controlSurface.getLabelRow(4), -1);
				controlSurface.showDisplayText(R.id.trackNameDisplay, controlSurface.getLabelRow(4)[channelBase]);
			} catch (Exception e) { }
		} else modified = true;

	}

	@Override
	protected boolean isLoaded()
	{
		try
		{
			// While the assignment shows a dot, page key 202 is pulsed with a 20 ms gap. In
			// surfaceMode 8 the dot is read from the assignment view, in surfaceMode 0 from
			// assignmentText, and other modes send nothing. The result is true in every path.
			if (surfaceMode == 8 && controlSurface.getViewText(R.id.csf_assign).indexOf(".") != -1)
			{
				midiOutput.sendPageKey(202, 1);
				Thread.sleep(20);
				midiOutput.sendPageKey(202, 0);
			}
			else
			{
				if (surfaceMode == 0 && assignmentText.indexOf(".") != -1)
				{
					midiOutput.sendPageKey(202, 1);
					Thread.sleep(20);
					midiOutput.sendPageKey(202, 0);
				}
			}
			
		} catch (Exception e) {}
		return true;
	}

	/**
	 * Pulses the key twice, 30 ms each, and marks the state modified. It returns false without an
	 * output, and in surfaceMode 2 it returns true without sending anything.
	 */
	protected boolean pulseFunctionKey(int keyCode)
	{
		if (midiOutput == null)
			return false;
		if (surfaceMode == 2)
			return true;
		for (int i = 0; i < 2; i++)
		{
			modified = true;
			midiOutput.sendKey(keyCode, 1);
			try
			{ Thread.currentThread().sleep(30); }
			catch (InterruptedException e) { }
			midiOutput.sendKey(keyCode, 0);
		}
		return true;
	}

	/**
	 * Sends the current page's page key with pageNum as its value; callers pass 1 for press and 0
	 * for release.
	 */
	protected boolean sendPage(int pageNum)
	{
		try
		{
			midiOutput.sendPageKey(controlSurface.getMode(), pageNum);
		} catch (Exception e) {}
		return true;
	}

	/**
	 * Integer division rounds channelBase down to a multiple of 4: channelBase 6 on the pan page
	 * gives 4, and 3 gives 0.
	 */
	@Override
	int getBank()
	{
		// 0 while engaged, otherwise bank start on pan and plugin pages
		return engaged ? 0 : (controlSurface.getMode() == 202 || controlSurface.getMode() == 203 ? (channelBase / 4) * 4 : 0);
	}

	@Override
	protected boolean startSync()
	{
		try {
			System.currentTimeMillis();

			// Pings only when the second input port is in mode 1 and no answer has arrived yet.
			// Pings go every 500 ms, alternating the second argument between 0 and 10. The loop
			// stops after maxTries+1 pings: 31 pings, about 15 s, without an IP, and 61, about 30
			// s, with one.
			if (de.rennotro.nmj.MidiSupport.getMode(controlSurface.midiInPort2) == 1 && !ObjectTunnel.dawResponded)
			{
				int maxTries = de.rennotro.nmj.MidiSupport.getIP(controlSurface.midiInPort2) == null ? 30: 60;
				int tryCount = 0;
				boolean eval = false;
				// ping until the DAW responds or the tries run out
				while (!ObjectTunnel.dawResponded)
				{
					midiOutput.sendPing(0, eval ? 10 : 0);
					eval = !eval;
					try
					{
						Thread.sleep(500);
					} catch (InterruptedException e) { }
					if (++tryCount > maxTries)
						break;
				}  // while
				// tryCount only exceeds maxTries when the loop ran out, so a value within range
				// means the DAW answered and the progress display is cleared field by field.
				if (tryCount <= maxTries)
				{
					controlSurface.showMessage("value_0.000");
					controlSurface.showMessage("assign_ ");
					controlSurface.showMessage("pName_ ");
					controlSurface.showMessage("progressDialog_");
				} else {
					controlSurface.showMessage("alertDialog_No response from DAW!\n\nCheck the MIDI routing and the DAW's remote control setup.");
					// A timeout returns before any key below is sent.
					return false;
				}
			}
			// After the handshake: one 30 ms pulse of key 311, a double pulse of 420, then page
			// 202 unless that page is already active.
			midiOutput.sendKey(311, 1);
			try
			{ Thread.currentThread().sleep(30); }
			catch (InterruptedException e) { }
			midiOutput.sendKey(311, 0);

			pulseFunctionKey(420);
			
			if (controlSurface.getMode() != 202)
			{
				midiOutput.sendPageKey(202, 1);
				try { Thread.sleep(10); }
				catch (InterruptedException e) { }
				midiOutput.sendPageKey(202, 0);
			}

		} catch (Exception e){ return false; }
		return true;
	}

	/**
	 * type selects the control: 1 steps tracks, 0 steps the selected channel within the eight
	 * columns, 2 sends navigation keys 300 or 301, and -1 sends 310 or 311. Case 0 uses type -1
	 * internally when stepping past an edge.
	 */
	@Override
	protected boolean handleRange(int type, int dir, int state)
	{
		try {
			// On a press of types -1, 0 or 1 while engaged on the eq or instrument page, the
			// current page key is pulsed first and the code waits 20 ms before navigating.
			if (state == 1 && type <= 1 && (controlSurface.getMode() == 204 || controlSurface.getMode() == 205) && engaged)
			{
				sendPage(1);
				sendPage(0);
				try
				{ Thread.currentThread().sleep(20); }
				catch (InterruptedException e) { }
			}
		} catch (Exception e) {e.printStackTrace(); return false; }

		switch (type)
		{
			case 1:
				try {
					// A press resets the hold counters and, off page 202, sends page key 202 with
					// value -1 before the navigation key.
					if (state > 0)   // any press
					{
						holdCount = 0;
						repeatCount = 0;
						if (controlSurface.getMode() != 202)
							midiOutput.sendPageKey(202, -1);  // dummy touch
					}
					midiOutput.sendNavKey(dir < 0 ? 312 : 313, state);
					// On release the track name is refreshed from label row 0, and after a 30 ms
					// wait channelBase is selected again.
					if (state == 0)   // refresh track name and reselect
					{
						String trackName = controlSurface.getLabelRow(0)[channelBase];
						try {
							controlSurface.showDisplayText(R.id.trackNameDisplay, trackName);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try{ Thread.currentThread().sleep(30);} catch (Exception ex){}
						sendButton(channelBase, false);
					}
				} catch (Exception e) {e.printStackTrace(); return false; }
				break;
			case 0: // bank
				try {
					// Inside the 0..7 range a release selects the neighbour: channelBase 3 with
					// dir +1 selects 4. At an edge, or with dir 0, the other branch runs.
					if (dir < 0 && channelBase > 0  || dir > 0 && channelBase < 7)
					{
						if (state == 0)
							sendButton(channelBase + dir, false);
					} else {
						// At an edge a press sets lastTouched to the opposite column (7 gives 0, 0
						// gives 7) and pulses the -1 navigation; the next row-0 text then selects
						// that column. A press while a target is already set returns false.
						if (state == 1) {
							if (lastTouched >= 0)
								return false;
							lastTouched = channelBase == 7 ? 0 : 7;
							handleRange(-1, dir, 1);
							handleRange(-1, dir, 0);
						}
					}
				} catch (Exception e) {e.printStackTrace(); return false; }
				break;
			case 2:
				try {
					if (dir < 0)
						midiOutput.sendNavKey(300, state);
					else
						midiOutput.sendNavKey(301, state);
				} catch (Exception e) {e.printStackTrace(); return false; }
				break;
			case -1:
				try {
					if (dir < 0)  // decrement
					{
						midiOutput.sendNavKey(310, state);
					} else  // increment
					{
						midiOutput.sendNavKey(311, state);
					}

					// Only records channelBase when no target is pending, so a wrap target set by
					// case 0 survives.
					if (state == 0 && lastTouched < 0) lastTouched = channelBase;
				} catch (Exception e) {e.printStackTrace(); return false; }
				break;
			default: return false;
		}
		return true;
	}

	/**
	 * Handles one button event per call by matching buttonId in turn. It returns true when the
	 * button was handled and false when it wasn't, in surfaceMode 8, or after any exception.
	 */
	@Override
	protected boolean handleButtonEvent(int buttonId, int state, boolean isShift, boolean isAlt)
	{
		if (surfaceMode == 8) return false;
		
		try {
			if (buttonId == R.id.rec || buttonId == R.id.tp_rec || buttonId == R.id.bt_rec || buttonId == R.id.ft3)
			{
				// Alt+rec is left to the caller, and after the feature check only presses act.
				// With transportState[4] at zero or below it sends a 504 pulse, otherwise a 503
				// press and release.
				if (buttonId == R.id.rec && isAlt)
					return false;
				if (!checkFeature("Recording", state)) return true;
				if(state == 0) return true;
				
				if (ObjectTunnel.transportState[4] <= 0)
				{
					midiOutput.sendTransport(504, 1);
					midiOutput.sendTransport(504, 0);
				} else {	
					midiOutput.sendTransport(503, state);
					midiOutput.sendTransport(503, 0);
				}
				return true;
			}
			// Wheel ids 302 and 303 act only when engaged, on the track page, or with Shift, and
			// are ignored with Alt or when view 8 is shown. 302 sends 301 and 303 sends 300,
			// adding modifier 422 for engaged Shift turns on the eq page.
			if (buttonId == 302 || buttonId == 303)  // responder wheel
			{
				if (controlSurface.isViewShown(8))
					return false;

				if (isAlt)
					return false;
				if (engaged || controlSurface.getMode() == 200 || isShift)
				{
					if (engaged && isShift && controlSurface.getMode() == 204)
					{
						midiOutput.sendNavKeyWithModifier(buttonId == 302 ? 301 : 300, state, 422);
					}
					else
						midiOutput.sendNavKey(buttonId == 302 ? 301 : 300, state);
				} else return false;
				return true;
			}
			if (buttonId == R.id.solo)
			{
				// Key 420 is pressed before the channel key and released after it, so it is held
				// for the whole channel key press; mute and arm below use the same wrapping.
				if (isShift)
				{
					if (state == 1) midiOutput.sendKey(420, state);
					midiOutput.sendChannelKey(channelBase, 2, state);
					if (state == 0) midiOutput.sendKey(420, state);
					return true;
				}
				return false;
			}
			if (buttonId == R.id.mute)
			{
				if (isShift)
				{
					if (state == 1) midiOutput.sendKey(420, state);
					midiOutput.sendChannelKey(channelBase, 4, state);
					if (state == 0) midiOutput.sendKey(420, state);
					return true;
				}
				return false;
			}
			if (buttonId == R.id.arm)
			{
				if (!isAlt && isShift) {
					if (state == 1) midiOutput.sendKey(420, state);
					midiOutput.sendChannelKey(channelBase, 1, state);
					if (state == 0) midiOutput.sendKey(420, state);
					return true;
				}
				return false;
			}
			if (buttonId == R.id.mix || buttonId == R.id.fa2 || buttonId == R.id.fa3)
			{
				// Alt or fa3 cycles the automation mode: each press advances mixIndex and wraps 4
				// to 0. With Shift, 2 is skipped, so 1 moves to 3. Only the press advances, so the
				// release sends the same mixCodes entry.
				if (isAlt || buttonId == R.id.fa3)  // cycle automation modes
				{
					if (!checkFeature("Automation", state)) return true;
					if (state == 1)
					{
						mixIndex++;
						if (isShift && mixIndex == 2) mixIndex++;
						if (mixIndex > 4) mixIndex = 0;
					}
					if (isShift && state == 1) midiOutput.sendKey(420, state);
					midiOutput.sendKey(mixCodes[mixIndex], state);
					if (isShift && state == 0) midiOutput.sendKey(420, state);
				} else
				{
					// Without Alt, each press flips mixToggle. The press sends 419 and then 404 or
					// 403, and the release sends them in reverse, so 419 is held around the
					// toggled key.
					if (state == 1) mixToggle = !mixToggle;
					midiOutput.sendKey(state == 1 ? 419 : (mixToggle ? 404 : 403), state);
					midiOutput.sendKey(state == 1 ? (mixToggle ? 404 : 403) : 419, state);
				}
				return true;
			}
			if (buttonId == R.id.page_plugin || buttonId == R.id.page_pan || buttonId == R.id.page_eq || buttonId == R.id.page_send || buttonId == R.id.page_instr || buttonId == R.id.page_track)
			{
				if (state == 1) // store requested page
				{
					int pageNum = 0;
					// Maps the pressed page button to a pageCodes index (pan 0, eq 1, send 2,
					// plugin 3, instr 4, track 5) and stores that code as the requested sub-state;
					// Alt on the instrument page requests 425 instead.
					pageNum = buttonId == R.id.page_eq ? 1 : (buttonId == R.id.page_send ? 2 : (buttonId == R.id.page_plugin ? 3 : (buttonId == R.id.page_instr ? 4 : (buttonId == R.id.page_track ? 5 : 0))));
					controlSurface.setSubState(pageCodes[pageNum]);
					if ((controlSurface.getSubState() == 205) && isAlt)
						controlSurface.setSubState(425);
				}
				// A vetoed page key is still reported as handled.
				if (!controlSurface.acceptPageKey(controlSurface.getSubState(), state))
						return true;

				// Pressing the page already shown, or releasing while the bank index equals the
				// mode, only resends the current page's key.
				if (controlSurface.getMode() == controlSurface.getSubState() && (state != 0 || controlSurface.getBankIndex() == controlSurface.getMode()))
				{
					sendPage(state);
				} else
				{                           
					if (state > 0)  // page change: reset holds
					{
						repeatCount = 0;
						holdCount = 0;
						if (focusMode)
							setFocus(-1); // unfocus
					}
					// A release with no stored request sends the current mode's page key, so the
					// release pairs with the page that is active.
					int pageCode = (state == 0 && controlSurface.getSubState() == 0) ? controlSurface.getMode() : controlSurface.getSubState();
					midiOutput.sendPageKey(pageCode, state);

					// A page change on press clears the plugin and instrument flags, applies the
					// default port config and clears the cursor.
					if (state > 0)
					{
						pluginActive = false;
						instrActive = false;
						controlSurface.applyPortConfig(0, null, null, channelBase); // default config
						controlSurface.onCursorMoved(-1, 0);
					}
				}
				return true;
			}
			if (buttonId == R.id.tp_locl)
			{
				// Without Alt, key 508 is held around transport 501. With Alt, key 507 is pulsed
				// before the press and after the release of transport 500. tp_locr below uses the
				// same pattern with 500 and 501 swapped.
				if (!isAlt)
				{
					if (state == 1)
					{
						midiOutput.sendKey(508, 1);
					}

					midiOutput.sendTransport(501, state);

					if (state == 0)
					{
						midiOutput.sendKey(508, 0);
					}
				} else
				{
					if (state == 1)
					{
						midiOutput.sendKey(507, 1);
						midiOutput.sendKey(507, 0);
					}

					midiOutput.sendTransport(500, state);

					if (state == 0)
					{
						midiOutput.sendKey(507, 1);
						midiOutput.sendKey(507, 0);
					}
				}
				return true;
			}
			if (buttonId == R.id.tp_locr)
			{
				if (!isAlt)
				{
					if (state == 1)
					{
						midiOutput.sendKey(508, 1);
					}

					midiOutput.sendTransport(500, state);

					if (state == 0)
					{
						midiOutput.sendKey(508, 0);
					}
				} else
				{
					if (state == 1)
					{
						midiOutput.sendKey(507, 1);
						midiOutput.sendKey(507, 0);
					}

					midiOutput.sendTransport(501, state);

					if (state == 0)
					{
						midiOutput.sendKey(507, 1);
						midiOutput.sendKey(507, 0);
					}
				}
				return true;
			}
			if (buttonId == R.id.tp_in || buttonId == R.id.ft1 || buttonId == R.id.fa1)
			{
				// Plain tp_in sends transport 508. ft1, fa1 or Alt+tp_in pulse key 506 on press
				// and on release around transport 500.
				if (!isAlt && buttonId == R.id.tp_in)
				{
					midiOutput.sendTransport(508, state);
				} else
				{
					if (buttonId == R.id.bt_locl && isShift) return false;
					if (state == 1)
					{
						midiOutput.sendRaw(new byte[]{});
						midiOutput.sendKey(506, 1);
						midiOutput.sendKey(506, 0);
					}

					midiOutput.sendTransport(500, state);

					if (state == 0)
					{
						midiOutput.sendKey(506, 1);
						midiOutput.sendKey(506, 0);
					}
				}
				return true;
			}
			if (buttonId == R.id.tp_out || buttonId == R.id.fa4 || buttonId == R.id.ft5)
			{
				// Plain tp_out sends key 509; fa4, ft5 or Alt+tp_out pulse 506 around transport
				// 501.
				if (!isAlt && buttonId == R.id.tp_out) {
					midiOutput.sendKey(509, state);
				}
				else {
					if (state == 1)
					{
						midiOutput.sendRaw(new byte[]{});
						midiOutput.sendKey(506, 1);
						midiOutput.sendKey(506, 0);
					}

					midiOutput.sendTransport(501, state);

					if (state == 0)
					{
						midiOutput.sendKey(506, 1);
						midiOutput.sendKey(506, 0);
					}
				}
				return true;
			}
			if (buttonId == R.id.tp_bta)
			{
				// Plain tp_bta sends key 510. With Alt and the marker feature allowed, the press
				// sends a 506 pulse wrapped in 419, then channel key 16 of column 5 follows the
				// state, and the release pulses 506 again.
				if (!isAlt)
				{
					midiOutput.sendKey(510, state);
				}
				else {
					if (!checkFeature("Setting markers", state)) return true;
					if (state == 1)
					{
						midiOutput.sendKey(419, 1);
						midiOutput.sendKey(506, 1);
						midiOutput.sendKey(506, 0);
						midiOutput.sendKey(419, 0);
					}
					midiOutput.sendChannelKey(5, 16, state);
					if (state == 0)
					{
						midiOutput.sendKey(506, 1);
						midiOutput.sendKey(506, 0);
					}
				}
				return true;
			}
			if (buttonId == R.id.tp_win)
			{
				// Same 419-wrapped toggle as the plain mix button.
				if (state == 1) mixToggle = !mixToggle;
				midiOutput.sendKey(state == 1 ? 419 : (mixToggle ? 404 : 403), state);
				midiOutput.sendKey(state == 1 ? (mixToggle ? 404 : 403) : 419, state);
				return true;
			}
			if (buttonId == R.id.bt_locl)
			{
				// Only unshifted presses are handled here: plain holds 508 around transport 501,
				// Alt pulses 506 around transport 500, and Shift returns false. bt_locr below
				// swaps 500 and 501.
				if (!isShift && !isAlt)
				{
					if (state == 1)
					{
						midiOutput.sendKey(508, 1);
					}

					midiOutput.sendTransport(501, state);

					if (state == 0)
					{
						midiOutput.sendKey(508, 0);
					}
					return true;
				}
				if (!isShift && isAlt)
				{
					if (state == 1)
					{
						midiOutput.sendRaw(new byte[]{});
						midiOutput.sendKey(506, 1);
						midiOutput.sendKey(506, 0);
					}

					midiOutput.sendTransport(500, state);

					if (state == 0)
					{
						midiOutput.sendKey(506, 1);
						midiOutput.sendKey(506, 0);
					}
					return true;
				}
				return false;
			}
			if (buttonId == R.id.bt_locr)
			{
				if (!isShift && !isAlt)
				{
					if (state == 1)
					{
						midiOutput.sendKey(508, 1);
					}

					midiOutput.sendTransport(500, state);

					if (state == 0)
					{
						midiOutput.sendKey(508, 0);
					}
					return true;
				}
				if (!isShift && isAlt)
				{
					if (state == 1)
					{
						midiOutput.sendRaw(new byte[]{});
						midiOutput.sendKey(506, 1);
						midiOutput.sendKey(506, 0);
					}

					midiOutput.sendTransport(501, state);

					if (state == 0)
					{
						midiOutput.sendKey(506, 1);
						midiOutput.sendKey(506, 0);
					}
					return true;
				}
				return false;
			}
			if (buttonId == R.id.mb4)
			{
				// Key 419 is held for the whole press of key 317.
				if (state == 1)
					midiOutput.sendKey(419, 1);
				midiOutput.sendKey(317, state);
				if (state == 0)
					midiOutput.sendKey(419, 0);
				return true;
			}
			if (buttonId == R.id.ft2)
			{
				// recordMode is picked only on press (502 when transportState[3] is positive, else
				// 503), so the release repeats the pressed code.
				if (state == 1) recordMode = ObjectTunnel.transportState[3] > 0 ? 502 : 503;
				midiOutput.sendTransport(recordMode, state);
				return true;
			}
			if (buttonId == R.id.play)
			{ 
				if (isAlt) return false;
				if (state == 1) recordMode = ObjectTunnel.transportState[3] > 0 ? 502 : 503;
				midiOutput.sendTransport(recordMode, state);
				return true;
			}
		} catch (Exception e) { }
		return false;
	}


	/**
	 * values[0] is the message code and values[1] its value. Unknown codes, surfaceMode 8 and
	 * exceptions return false.
	 */
	@Override
	protected boolean handleSysex(int[] values, boolean fullSet, boolean updateView)
	{
		try
		{
			if (surfaceMode == 8) return false;
			switch (values[0])
			{

				case 317:
				{
					// Code 317 only reports whether its value is exactly 1.
					return values[1] == 1;
				}

				case 423:
				{
					// Code 423 maps to mixIndex 0 when positive and 1 otherwise. In surfaceMode 0
					// the mix button is redrawn, or false is returned when updateView is off;
					// other modes update the fa3 toolbar button when a toolbar exists.
					mixIndex = values[1] > 0 ? 0 : 1;
					if (surfaceMode == 0)
					{
						if (!updateView)
							return false;
						controlSurface.handleKey(R.id.mix, mixDrawables[mixIndex], controlSurface.getSkinColor(mixColors[mixIndex]));
					} else {
						if (midiSubActivity != null && midiSubActivity.getToolbar() != null)
							midiSubActivity.getToolbar().setButton(R.id.fa3, controlSurface.getSkinColor(mixColors[mixIndex]), mixDrawables[mixIndex]);
					}
					return true;
				}

				case 424:
				{
					// Codes 424, 426 and 427 set modes 2, 3 and 4. A zero falls back to 1 only
					// while that same mode is shown: with mixIndex 3, code 424 with value 0 leaves
					// it at 3.
					if (values[1] > 0) mixIndex = 2;
					else if (values[1] == 0 && mixIndex == 2) mixIndex = 1;
					if (surfaceMode == 0)
					{
						if (!updateView)
							return false;
						controlSurface.handleKey(R.id.mix, mixDrawables[mixIndex], controlSurface.getSkinColor(mixColors[mixIndex]));
					} else {
						if (midiSubActivity != null && midiSubActivity.getToolbar() != null)
							midiSubActivity.getToolbar().setButton(R.id.fa3, controlSurface.getSkinColor(mixColors[mixIndex]), mixDrawables[mixIndex]);
					}
					return true;
				}

				case 426:
				{
					if (values[1] > 0) mixIndex = 3;
					else if (values[1] == 0 && mixIndex == 3) mixIndex = 1;
					if (surfaceMode == 0)
					{
						if (!updateView)
							return false;
						controlSurface.handleKey(R.id.mix, mixDrawables[mixIndex], controlSurface.getSkinColor(mixColors[mixIndex]));
					} else {
						if (midiSubActivity != null && midiSubActivity.getToolbar() != null)
							midiSubActivity.getToolbar().setButton(R.id.fa3, controlSurface.getSkinColor(mixColors[mixIndex]), mixDrawables[mixIndex]);
					}
					return true;
				}

				case 427:
				{
					if (values[1] > 0) mixIndex = 4;
					else if (values[1] == 0 && mixIndex == 4) mixIndex = 1;
					if (surfaceMode == 0)
					{
						if (!updateView)
							return false;
						controlSurface.handleKey(R.id.mix, mixDrawables[mixIndex], controlSurface.getSkinColor(mixColors[mixIndex]));
					} else {
						if (midiSubActivity != null && midiSubActivity.getToolbar() != null)
							midiSubActivity.getToolbar().setButton(R.id.fa3, controlSurface.getSkinColor(mixColors[mixIndex]), mixDrawables[mixIndex]);
					}
					return true;
				}
				case 508:
				{
					// Codes 508 and 509 keep bit 1 and bit 2 of transportFlags, and mirror them on
					// tp_in or tp_out only in surfaceMode 1 with an unlocked sub-activity.
					if (values[1] > 0)
						transportFlags |= 1;
					else transportFlags &= ~1;
					if (midiSubActivity != null && surfaceMode == 1 && !midiSubActivity.isLocked(0))
					{
						midiSubActivity.setButtonState(R.id.tp_in, -1, values[1]);
						return true;
					} else
						return false;
				}
				case 509:
				{
					if (values[1] > 0)
						transportFlags |= 2;
					else transportFlags &= ~2;
					if (midiSubActivity != null && surfaceMode == 1 && !midiSubActivity.isLocked(0))
					{
						midiSubActivity.setButtonState(R.id.tp_out, -1, values[1]);
						return true;
					} else
						return false;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return false;
	}

	@Override
	protected void onStateChange(int modified, boolean restore)
	{
		try {
			// 1 redraws the mix button from mixIndex. 2 recolors each page view through the
			// parallel pageCodes and pageViewIds arrays, using skin color 9 for the active page
			// and 8 for the others.
			if (modified == 1)
			{
				controlSurface.handleKey(R.id.mix, mixDrawables[mixIndex], controlSurface.getSkinColor(mixColors[mixIndex]));
			}
			else if (modified == 2)
			{
				DeviceUtils.logIfVerbose(1, "current page is " + controlSurface.getMode());
				for (int pageId = 0; pageId < pageCodes.length; pageId++)
				{
					if (controlSurface.getMode() == pageCodes[pageId])
						controlSurface.handleKey(pageViewIds[pageId], -1, controlSurface.getSkinColor(9));
					else
						controlSurface.handleKey(pageViewIds[pageId], -1, controlSurface.getSkinColor(8));
				}
			}
		} catch (Exception e) { }
	}

	@Override
	protected boolean acceptsMessage(int[] values, boolean fullSet, boolean updateView)
	{
		// Bit 3 (value 8) of values[1] with a positive values[2] selects channel values[0]: {5, 8,
		// 1} makes channelBase 5 and shows its name. The result is false in every path.
		if ((values[1] & (int)Math.pow(2, 3)) != 0 && values[2] > 0)
		{
			channelBase = values[0];
			selectedIndex = -1;
			try {
				controlSurface.showDisplayText(R.id.trackNameDisplay, controlSurface.getLabelRow(0)[channelBase]);
			} catch (Exception e) { }
		}
		return false;
	}

	@Override
	protected boolean handleTextInput(int row, String text)
	{
		switch (row)
		{         // ROW 0 
			// Row 0 is stored as label row 4. Columns are seven characters wide, so "select" at
			// position 21 marks column 3.
			case 0:
			{
				try {
					controlSurface.setLabels(4, text, -1);
					String[] pageNames = controlSurface.getLabelRow(4);
					String lowerText = text.toLowerCase();
					if (lowerText.indexOf("select") != -1)
						selectedIndex = lowerText.indexOf("select") / 7;
					if (lowerText.indexOf("parameter:") != -1)
					{
						// Takes the text after "parameter: " (11 characters). A name longer than
						// 10 is cut to its first 9 characters, and "-" is replaced by the page
						// fallback name.
						paramName = text.substring(text.toLowerCase().indexOf("parameter: ") + 11).trim();
						if (paramName.length() > 10)
							paramName = paramName.substring(0,9).trim();
						else if (paramName.equals("-"))
							paramName = pageLabel();
						controlSurface.showDisplayText(R.id.pNameDisplay, paramName);
					} else if (!pageNames[channelBase].equalsIgnoreCase("select"))
					{
						if (controlSurface.getMode() == 204 && text.indexOf("Page ") != -1)
							controlSurface.showDisplayText(R.id.pNameDisplay, "" + text.substring(text.indexOf("Page") + 5)); //eq
						else if (controlSurface.getMode() == 201 && text.indexOf("Page ") != -1)
							controlSurface.showDisplayText(R.id.pNameDisplay, "Sends  " + text.substring(text.indexOf("Page") + 5));
						else if (controlSurface.getMode() == 203) // plugin mode: page name includes plugin name, too
						{
							if (text.indexOf("Inserts ") != -1)  //insert page
								controlSurface.showDisplayText(R.id.pNameDisplay, "Inserts");
							else if (text.indexOf("Page ") != -1)
							{
								// The plugin name is the six characters after the third quote,
								// followed by the text after "Page ", as traced in findQuoteEnd.
								int begin = findQuoteEnd(text);
								if (begin != -1)
									controlSurface.showDisplayText(R.id.pNameDisplay, text.substring(begin+1, begin+7) + " " + text.substring(text.indexOf("Page") + 5));
							} else
								controlSurface.showDisplayText(R.id.pNameDisplay, "Inserts");
						} else if (controlSurface.getMode() == 205) // instrument mode: page name includes instrument name, too
						{
							if (text.indexOf("Page") != -1)  // params
							{
								int begin = findQuoteEnd(text);
								if (begin != -1)
									controlSurface.showDisplayText(R.id.pNameDisplay, text.substring(begin+1, begin+7) + " " + text.substring(text.indexOf("Page") + 5));
							} else
								controlSurface.showDisplayText(R.id.pNameDisplay, "Instr");
						}
						
						// skip solo, mute and select feedback
						if (pageNames[channelBase].toLowerCase().indexOf("solo") != -1 || pageNames[channelBase].toLowerCase().indexOf("mute") != -1 || pageNames[channelBase].toLowerCase().indexOf("select") != -1 || pageNames[channelBase].equalsIgnoreCase("-") || pageNames[channelBase].length() <= 0 || assignmentText.indexOf("_") != -1)
						{
						} else if (engaged || pluginActive || instrActive)
						{
							controlSurface.setLabels(1, text, -1);
						} else
						{
							controlSurface.setLabels(0, text, -1);
							controlSurface.showDisplayText(R.id.trackNameDisplay, pageNames[channelBase]);
							modified = false;
						}
					} else
					{
						// The selected column's label reads "select", so its real name is taken
						// from the next row-1 text.
						pendingTrack = channelBase;
					}
					// insertsPending is recomputed on every row-0 text on pages 203 and 205 and
					// left as it is on other pages.
					if (controlSurface.getMode() == 203)
						insertsPending = text.indexOf("") != -1 && text.indexOf("Page") != -1;
					else if (controlSurface.getMode() == 205)
						insertsPending = text.indexOf("\"") != -1 && text.indexOf("\"", text.indexOf("\"")) != -1;
					instNum = text.indexOf("Instrument");
					
					// Selects the column chosen by a bank wrap or the last step once fresh row-0
					// text has arrived.
					if (lastTouched != -1)
						sendButton(lastTouched, false);
					return true;
				}
				catch (Exception e)
				{
					return false;
				}
			}
			case 1:
			{
				try {
					// Row 1 is stored as label row 5. A pending column takes its name from here;
					// otherwise session names are pushed, except on the instrument page when row 0
					// mentioned "Instrument".
					controlSurface.setLabels(5, text, -1);
					String[] primary = controlSurface.getLabelRow(5);
					
					if (pendingTrack != -1)
					{
						controlSurface.showDisplayText(R.id.trackNameDisplay, primary[pendingTrack]);
						controlSurface.setLabels(0, text, pendingTrack);
						pendingTrack = -1;
					} else if (controlSurface.getMode() != 205 || instNum == -1)
					{
						try {
							controlSurface.setSessionNames(primary);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
					if (insertsPending)
					{
						try {
							controlSurface.setSessionNames(primary);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						insertsPending = false;
					}
					
					int actIndex = controlSurface.getActiveIndex();
					if(actIndex != -1)
					try {
					if (controlSurface.getMode() == 203 && text.indexOf("") != -1)
					{
						// On the plugin page the name starts at the active column (column 2 starts
						// at 14), moves back to just after the nearest space, and is capped at 20
						// characters.
						int endIndex = actIndex * 7,
							pIndex = text.indexOf("");
						// walk back to the space before the name
						for (; endIndex > 0; endIndex--)
						{
							if (text.substring(endIndex, endIndex + 1).equals(" "))
							{
								endIndex++;
								break;
							}
						}
						if (pIndex-endIndex > 20)
							pIndex = endIndex + 20;
						controlSurface.onInfoMessage(text.substring(endIndex, pIndex));
					} else if (controlSurface.getMode() == 205 && instNum != -1)
					{
						// On the instrument page the name is the span between the triple spaces
						// around "Instrument", capped at 20 characters.
						int idx = instNum, begIdx = instNum, endIdx = instNum;
						// text between the surrounding triple spaces
						for (; idx > 0; idx--)
						{
							if (text.substring(idx, idx + 3).equals("   "))
							{
								idx += 3;
								break;
							}
						}
						begIdx = idx;
						idx = instNum;
						while (idx < text.length() && !text.substring(idx, idx + 3).equals("   ")) idx++;
						endIdx = idx;
						if (endIdx-begIdx > 20) endIdx = begIdx + 20;
						controlSurface.onInfoMessage(text.substring(begIdx, endIdx));
					}
					else
					{
						// The value and parameter name use selectedIndex in focus mode, else the
						// active column, else channelBase.
						controlSurface.showDisplayText(R.id.valueDisplay, primary[focusMode ? selectedIndex : (actIndex != -1 ? actIndex : channelBase)]);
						controlSurface.showDisplayText(R.id.pNameDisplay, controlSurface.getLabelRow(4)[focusMode ? selectedIndex : (actIndex == -1 ? channelBase : actIndex)]);
					}
					} catch (Exception e) { }
					
					// Text containing "to save" triggers the resume hook.
					if (text.indexOf("to save") != -1)
						controlSurface.onResumeHook();
					return true;
				}
				catch (Exception e)
				{
					return false;
				}
			}
			case 2:
			{
				try {
					// Row 2 is the assignment text. A dot turns LED 1 on and sets engaged;
					// otherwise the LED goes off, engaged clears and the cursor is reset.
					assignmentText = text;
					if (text.indexOf(".") != -1)
					{
						if (assignmentText.equals("") || assignmentText.equals(""))
							assignmentText = "";
						controlSurface.setLedState(1, 1);
						engaged = true;
					} else
					{
						if (assignmentText.equals("") || assignmentText.equals("")) assignmentText = "";
						controlSurface.setLedState(1, 0);
						engaged = false;
						controlSurface.onCursorMoved(-1, 0);
					}
					if (controlSurface.getSubState() == 205)
						instrActive = !engaged;

					// Text containing "_" stops before the assignment display and the port config
					// are touched.
					if (text.indexOf("_") >= 0)
						return true;
					controlSurface.showDisplayText(R.id.assignmentDisplay, assignmentText);

					if (controlSurface.getEncoder2(4).getVisibility() == View.GONE)
					{
						// With encoder 4 hidden, port config page 0 is used while engaged or for
						// channels 0 to 3, and 4 otherwise; channelBase 6 not engaged gives 4.
						int pageId = engaged || channelBase < 4 ? 0 : 4;
						controlSurface.applyPortConfig(pageId, ObjectTunnel.getPortConfig(true), null, channelBase);
					}
					if (engaged)
						return true;
				}
				catch (Exception e)
				{
					return false;
				}
				try
				{
					// A text such as "A2" gives sendNumber 2, and on the sends page a parameter
					// name containing "Send" becomes its first four characters plus that number.
					// Non-numeric text is ignored and sendNumber keeps its value.
					sendNumber = Integer.valueOf(text.substring(1));
					if (controlSurface.getMode() == 201 && paramName.indexOf("Send") != -1)
						controlSurface.showDisplayText(R.id.pNameDisplay, paramName.substring(0, 4) + " " + sendNumber);
				}
				catch (Exception e) { }
				return true;
			}
		}
		return false;
	}


	@Override
	protected boolean handleTextRow(int row, boolean[] isDelta, String text)
	{
		switch (row)
		{
			case 0:
			{
				try {
					for (int i = 0; i < 8; i++)
					{
						try {
							// Row 0 is split only when its trimmed text exceeds 50 characters and
							// contains no " - ". It is cut into eight 7-character columns, and a
							// column with "select" becomes pendingTrack. Short text throws per
							// column, which is printed, and the loop continues.
							if (text.trim().length() > 50 && text.toLowerCase().indexOf(" - ") < 0)
							{
								String name = text.substring(i * 7, (i * 7) + 7).trim();
								if (name.toLowerCase().indexOf("select") != -1)
									pendingTrack = i;
								if (name.toLowerCase().indexOf("select") < 0 && name.toLowerCase().indexOf("solo") < 0 && name.toLowerCase().indexOf("mute") < 0)
									labelTexts[i] = name;
							}
						} catch (Exception e) { e.printStackTrace(); }
					}
				}
				catch (Exception e)
				{
					return false;
				}
				return true;
			}
			case 1:
			{
				try {
					// The pending column takes its label from this row and is cleared. Then only
					// the columns flagged in isDelta are copied into columnLabels.
					if(pendingTrack != -1)
					{
						if (pendingTrack < 8)
							labelTexts[pendingTrack] = text.substring(pendingTrack * 7, (pendingTrack * 7) + 7).trim();
						pendingTrack = -1;
					}
					for (int i = 0; i < 8; i++)
					{
						try {
							if (!isDelta[i]) continue;
							columnLabels[i] = text.substring(i * 7, (i * 7) + 7).trim();
						} catch (Exception e) { e.printStackTrace(); }
					}
					return true;
				}
				catch (Exception e)
				{
					return false;
				}
			}
			case 2:
				return true;
		}
		return false;
	}



	@Override
	protected CharSequence[] getMenuItems()
	{
		// Four menu labels; runSaveOption handles command indices 0 to 3, the same count.
		return new CharSequence[]{"Save", "Undo", "Enter", "Cancel"};
	}

}
