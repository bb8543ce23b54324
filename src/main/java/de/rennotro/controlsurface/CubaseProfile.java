/*
 * Adapts the shared surface logic to a Cubase layout. It fills in labels, group numbers and page
 * codes, then overrides the button, range, select and position handlers, passing anything it does
 * not handle to CubaseSurface. Page buttons become sub-state codes taken from controlCodes, and a
 * latched press swaps some of them for alternate codes. handleSelect later confirms the active
 * mode and refreshes icons and labels through updateTrackLabel. That step also sets activeGroup
 * and positionCount, which moveTrackPosition reads to decide how many step messages to send. Most
 * handlers catch their own exceptions and fall back to a default result.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.DrawableIds;
import app.device.DawcDevice;

class CubaseProfile extends CubaseSurface
{
    /**
     * controlCodes is indexed by the page number worked out in handleButtonEvent: 0 pan 202, 1 EQ
     * 204, 2 send 201, 3 plugin 203, 4 instr 200, 5 track 205. Entries 6 to 8 hold 425, 429 and
     * 430, the codes a latched press substitutes. controlFlags holds one flag per code, in the
     * same order.
     */
    int[] controlCodes, controlFlags;
    CubaseProfile(DawcDevice midiOutput, ControlSurface controlSurface)
    {
        super(midiOutput, controlSurface);
        profileName = "Cubase 7.5+";

        // This is the same number GenericProfile stores as its sequencer preference when loading a
        // custom profile fails.
        dawType = 14;
        controlCodes = new int[]{202, 204, 201, 203, 200, 205, 425, 429, 430};
        controlFlags = new int[]{0, 1, 1, 1, 0, 1, 1, 1, 1};
        // There are eight label rows. controlGroups below has the same row count and the same
        // length in each row, so a label and its group share indices.
        controlLabels = new String[][]{
                {"SMPTE", "Name", "Flip", "Edit"},
                {"First", "Last", "Pan", "Plugin", "EQ", "Ch.Strip"},
                {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"},
                {"L_ Page", "Page _R", "L_ Bank ", " Bank _R"},
                {"1", "2", "3", "4", "5", "6", "7", "8"},
                {"Undo", "Redo", "Read", "Write", "Sends", "Instr", "Master"},
                {"Save", "Revert", "Project", "Mixer", "Motors", "Unsolo", "Shift"},
                {"L_ Left", "Right _R", "Cycle", "Punch", "Prev.", "Add", "Next"}};
        controlGroups = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0, 0, 0},
                {2, 2, 2, 2, 2, 2, 2, 2},
                {0, 0, 0, 0},
                {2, 2, 2, 2, 2, 2, 2, 2},
                {1, 1, 2, 2, 0, 0, 0},
                {1, 1, 0, 0, 0, 0, 2},
                {1, 1, 2, 0, 1, 1, 1}};

        // In this profile only the enter control can be locked.
        lockableIds = new int[]{ViewIds.csf_enter};
    }

    @Override
    protected boolean handleButtonEvent(int id, int value, boolean fix, boolean latched)
    {
        try
        {
            // The six page buttons are handled entirely here and always return true, unless an
            // exception falls through to the base handler.
            if((id == ViewIds.page_plugin) || (id == ViewIds.page_instr) || (id == ViewIds.page_eq) ||
                    (id == ViewIds.page_pan) || (id == ViewIds.page_send) || (id == ViewIds.page_track))
            {
                if(value == 1)
                {
                    // Maps the button to an index into controlCodes, with the pan button falling
                    // through to 0. For example, page_send gives 2, so the sub-state becomes 201.
                    // Only a press sets the sub-state, so a release acts on whatever the press
                    // chose.
                    int tp = id == ViewIds.page_eq ? 1 : id == ViewIds.page_send ? 2 : id == ViewIds.page_plugin ? 3 : id == ViewIds.page_instr ? 4 : id == ViewIds.page_track ? 5 : 0;
                    controlSurface.setSubState(controlCodes[tp]);
                }

                // A latched press or release swaps the send, track and instr codes for their
                // alternates 425, 430 and 429. The other codes stay as they are.
                if(latched)
                {
                    if(controlSurface.getSubState() == 201)
                        controlSurface.setSubState(425);
                    else if(controlSurface.getSubState() == 205) controlSurface.setSubState(430);
                    else if(controlSurface.getSubState() == 200) controlSurface.setSubState(429);
                }

                // When editor access is refused, the event is still consumed so no other handler
                // acts on it.
                if(!controlSurface.checkEditorAccess(controlSurface.getSubState(), value)) return true;

                // Pressing the page that is already the current mode steps through its positions
                // instead of reselecting it. A release only reaches this branch when the bank
                // index also matches the mode, and moveTrackPosition ignores releases anyway.
                if(controlSurface.getMode() == controlSurface.getSubState() &&
                        (value != 0 || controlSurface.getBankIndex() == controlSurface.getMode()))
                {
                    moveTrackPosition(value);
                }
                else
                {
                    if(value == 1)
                    {
                        // Switching to another page restarts the position cycle and records the
                        // mode being left before the new one is requested.
                        currentPosition = 0;
                        positionCount = 0;
                        if(active) setFocus(-1);
                        controlSurface.setPreviousMode(controlSurface.getMode());
                        controlSurface.setWifiMode(false);
                    }
                    // A release with no sub-state set repeats the current mode code, so a press
                    // and its release are sent on the same code.
                    int j2 = (value == 0 && controlSurface.getSubState() == 0 ? controlSurface.getMode() : controlSurface.getSubState());
                    midiOutput.queryParam(j2, value);

                    if(value == 1)
                    {
                        // The ports are reset and the cursor moved to -1 only after the press has
                        // been queried.
                        controlSurface.applyPortConfig(0, null, null, channelBase);
                        controlSurface.onCursorMoved(-1, 0);
                    }
                }
                return true;
            }
            else if(id == ViewIds.shift)
            {
                // A Shift press is reported as unhandled; the work is done on release.
                if(value == 1) return false;

                // On release, the send, instr and track keys are redrawn lit only if the current
                // mode is their latched code (425, 429, 430) when latched, or their plain code
                // (201, 200, 205) otherwise.
                if(latched)
                {
                    controlSurface.handleKey(ViewIds.page_send, controlSurface.getMode() == 425 ? DrawableIds.send_1 : DrawableIds.send_0,
                            controlSurface.getMode() == 425 ? 1 : 0);
                    controlSurface.handleKey(ViewIds.page_instr, controlSurface.getMode() == 429 ? DrawableIds.instr_1 : DrawableIds.instr_0,
                            controlSurface.getMode() == 429 ? 1 : 0);
                    controlSurface.handleKey(ViewIds.page_track, controlSurface.getMode() == 430 ? DrawableIds.track_1 : DrawableIds.track_0,
                            controlSurface.getMode() == 430 ? 1 : 0);
                }
                else
                {
                    controlSurface.handleKey(ViewIds.page_send, controlSurface.getMode() == 201 ? DrawableIds.send_1 : DrawableIds.send_0,
                            controlSurface.getMode() == 201 ? 1 : 0);
                    controlSurface.handleKey(ViewIds.page_instr, controlSurface.getMode() == 200 ? DrawableIds.instr_1 : DrawableIds.instr_0,
                            controlSurface.getMode() == 200 ? 1 : 0);
                    controlSurface.handleKey(ViewIds.page_track, controlSurface.getMode() == 205 ? DrawableIds.track_1 : DrawableIds.track_0,
                            controlSurface.getMode() == 205 ? 1 : 0);
                }
                return false;
            }
        }
        catch(Exception ex)
        {
        }
        // Reached for every other id and after any caught exception.
        return super.handleButtonEvent(id, value, fix, latched);
    }

    @Override
    protected boolean handleRange(int type, int direction, int value)
    {
        // Surface mode 8 bypasses this profile's range handling completely.
        if(surfaceMode == 8) return super.handleRange(type, direction, value);

        // Only type 1 is handled here. It becomes a 310 or 311 message through handleEvent, and
        // releasing a positive step while channelBase is 0 also calls sendButton for that channel.
        if(type == 1)
        {
            try
            {
                if(value == 1) modified = true;

                handleEvent(direction, value);
                if((direction > 0) && (channelBase == 0) && (value == 0))
                    sendButton(channelBase, true);
                return true;
            }
            catch(Exception ex)
            {
                // Failures are printed, and the event then goes to the base handler.
                ex.printStackTrace();
            }
        }
        return super.handleRange(type, direction, value);
    }

    @Override
    protected boolean handleSelect(int[] data, boolean fix, boolean latched)
    {
        try
        {
            // In surface mode 8 no select message is handled, not even by the base class.
            if(surfaceMode == 8) return false;
            // data[0] is a mode code and data[1] is its state. A state of 1 lights the page icon,
            // and any positive state also makes the code the current mode. For example, {201, 1}
            // lights the send key, sets mode 201, moves the cursor to -1 and updates the label.
            switch(data[0])
            {
                case 205:
                    controlSurface.handleKey(ViewIds.page_track, data[1] == 1 ? DrawableIds.track_1 : DrawableIds.track_0, data[1]);
                    if(data[1] > 0)
                    {
                        controlSurface.setMode(205);
                        controlSurface.applyPortConfig(0, ObjectTunnel.getTitles(true), null, channelBase);
                        updateTrackLabel(205);
                    }
                    break;
                case 204:
                    // EQ sets the mode before redrawing its key, and it updates the label even
                    // when the state is 0, unlike the other cases.
                    if(data[1] > 0)
                        controlSurface.setMode(204);
                    controlSurface.handleKey(ViewIds.page_eq, data[1] == 1 ? DrawableIds.eq_1 : DrawableIds.eq_0, data[1]);
                    updateTrackLabel(204);
                    break;
                case 201:
                    controlSurface.handleKey(ViewIds.page_send, data[1] == 1 ? DrawableIds.send_1 : DrawableIds.send_0, data[1]);
                    if(data[1] > 0)
                    {
                        controlSurface.setMode(201);
                        controlSurface.onCursorMoved(-1, 0);
                        updateTrackLabel(201);
                    }
                    break;
                case 200:
                    controlSurface.handleKey(ViewIds.page_instr, data[1] == 1 ? DrawableIds.instr_1 : DrawableIds.instr_0, data[1]);
                    if(data[1] > 0)
                    {
                        controlSurface.setMode(200);
                        updateTrackLabel(200);
                    }
                    break;
                // Codes 202, 203 and the latched alternates are left to CubaseSurface.
                default:
                    return super.handleSelect(data, fix, latched);
            }
        }
        catch(Exception ex)
        {
            return false;
        }
        return true;
    }

    @Override
    protected boolean handleEvent(int d, int value)
    {
        // A positive d sends code 311 and a zero or negative d sends 310, with 432 as the third
        // argument. The result is always true.
        midiOutput.sendWithDelay(d > 0 ? 311 : 310, value, 432);
        return true;
    }

    @Override
    protected void setModified(int id)
    {
        // Only ids up to 311 mark the surface as modified: 310 and 311 do, while 312 and 313 do
        // not.
        modified = (id <= 311);
    }

    @Override
    protected void updateTrackLabel(int mode)
    {
        try
        {
            // Modes not listed here keep the previous label. Where a short and a long form exist,
            // a scale below 1 picks the short one; for example, mode 201 at scale 0.8 gives "FX".
            if(mode == 202) panLabel = "Pan";
            else if(mode == 425) panLabel = "FX";
            else if(mode == 204) panLabel = "EQ";
            else if(mode == 205)
                panLabel = scale < 1 ? "Ch. " : "Ch.Strip ";
            else if(mode == 203)
                panLabel = scale < 1 ? "IFx " : "Insert ";
            else if(mode == 201)
                panLabel = scale < 1 ? "FX" : "FX Send ";
            else if(mode == 200)
                panLabel = scale < 1 ? "Route" : "Routing ";
            else if(mode == 429)
                panLabel = scale < 1 ? "Instr" : "Instr. ";
            else if(mode == 430)
                panLabel = scale < 1 ? "MFx" : "MstFx ";
            // The mode decides which group is active. positionCount and the displayed value are
            // then taken from that group's stored count and value, which moveTrackPosition relies
            // on.
            activeGroup = groupForTrack(mode);
            positionCount = activeGroup == 0 ? group0Count : group1Count;
            updateValueDisplay(activeGroup == 0 ? group0Value : group1Value);
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    protected boolean moveTrackPosition(int val)
    {
        // Only a press steps; a release returns true with no output.
        if(val != 1) return true;

        // Recomputed here because the mode may have changed since the last label update.
        activeGroup = groupForTrack(controlSurface.getMode());
        positionCount = activeGroup == 0 ? group0Count : group1Count;

        // Below the count, one press and release of 312 is sent when channel flag 1 is set,
        // otherwise of 313. Both calls pick the same code.
        if(currentPosition < positionCount)
        {
            midiOutput.handleResponse(controlSurface.getChannelFlag(1) ? 312 : 313, 1);
            midiOutput.handleResponse(!controlSurface.getChannelFlag(1) ? 313 : 312, 0);
        }
        else
        {
            // At or past the count, a single 312 step is sent when flag 1 is set. Otherwise
            // positionCount - 1 steps of 312 are sent, for example 3 for a count of 4 and none for
            // a count of 0 or 1. currentPosition is not changed here.
            if(controlSurface.getChannelFlag(1))
            {
                midiOutput.handleResponse(312, 1);
                midiOutput.handleResponse(312, 0);
            }
            else
                for(int i = 0; i < positionCount - 1; i++)
                {
                    midiOutput.handleResponse(312, 1);
                    midiOutput.handleResponse(312, 0);
                }
        }
        if(controlSurface.getMode() != 202)
        {
            int trackPos = currentPosition;
        }
        return true;
    }

    @Override
    protected boolean finishChannelEQ(int id, int val)
    {
        // For ids 1 and -1, the step goes through the base range handler as type -1. A val of 1 or
        // -1 sends the press and a val of 0 or less sends the release, so -1 sends both, 1 sends
        // only the press and 0 sends only the release.
        if(Math.abs(id) == 1)
        {
            if(Math.abs(val) == 1)
                super.handleRange(-1, id, 1);
            if(val <= 0)
                super.handleRange(-1, id, 0);
        }
        else if(Math.abs(id) == 2) try
        {
            // For ids 2 and -2 the same val rules apply through handleEvent, and a
            // positive-direction release on channel 0 also calls sendButton, as in handleRange.
            // Any other id does nothing, and the result is always true.
            modified = true;
            if(Math.abs(val) == 1)
                handleEvent(id, 1);
            if(val <= 0)
            {
                handleEvent(id, 0);
                if((id > 0) && (channelBase == 0))
                    sendButton(channelBase, true);
            }
        }
        catch(Exception ex)
        {
        }
        return true;
    }

    @Override
    protected String getProfileName()
    {
        // Matches the name set in the constructor.
        return "Cubase 7.5+";
    }
}
