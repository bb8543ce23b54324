package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import app.device.DawcDevice;
import app.device.Logger;

import de.rennotro.android.widget.TouchUtils;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.MultitouchContainer;
import de.rennotro.android.widget.music.ColorCode;
import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.MidiTimecode;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.android.widget.music.PadStore;
import de.rennotro.android.widget.music.PrgChangeEntry;

import java.io.InputStream;
import java.nio.CharBuffer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gets slider touches and drops through sendValue and onComponentDropped, DAW device notifications
 * through the DeviceCallback methods, and key presses inside the editor dialog through onKey.
 */
public class EditableSubActivity extends MIDISubActivity implements MultiSlider.SliderListener, Logger,
        DialogInterface.OnKeyListener, app.device.control.DeviceCallback {

    /**
     * timeoutDeadline is a wall-clock time in milliseconds that checkDeadline sets once; a value
     * of 0 means no deadline has been scheduled yet.
     */
    protected long startTime, lastActionTime, holdStartTime, timeoutDeadline;

    // runtime settings
    protected boolean muted, resetSent, assignHintSent;

    protected int channelMode;
    /**
     * Used only in mode 3 and only when it is 0 or more and the pad has no channel override:
     * sendPadMessage, sendValue and the touch message then take this channel in place of the
     * template's.
     */
    protected int defaultChannel;
    /**
     * Index of the step a type-24 step list last sent; a new position that lands on the same step
     * sends nothing. It is one field for every step-list control.
     */
    protected int lastStep;
    /**
     * Bit 1 is set when the editor reports a changed value, bit 2 when a drag moves a control in
     * the XML; any non-zero value means the map holds unsaved edits, which Cancel reverts and the
     * OK handler clears after saving.
     */
    protected int dirtyFlags;

    /**
     * Filled once by setupColorCodes: the codes from the app asset first, then those from the map;
     * indexOfColorCode returns a position in this vector.
     */
    protected Vector<ColorCode> colorCodes;

    /**
     * In mode 4 a null value makes onFaderChange and onDisplayText drop their updates before
     * posting.
     */
    protected MultiSlider[] sliders;
    /**
     * Created on first use by routeTimecode with the activity's handler.
     */
    protected MidiTimecode midiTimecode;

    // encoder names shown for the filtered encoders
    protected String[] labelNames, shortLabelNames;
    /** The compact menu picks its entries (filteredEncoders) from the menu titles and icons. */
    protected String[] encoderNames = menuTitles, shortEncoderNames = menuIcons;

    // vars for popup editing of pad content
    protected PadEditor padEditor;
    /**
     * The open pad editor dialog, or null when none is shown; many paths test it for null to know
     * whether the editor is open and set it back to null after dismissing.
     */
    protected Dialog dialog;

    /**
     * Scratch copy of the template being sent, reused across calls and reallocated only when the
     * template's length differs, so every sender refills it from padMessages before patching.
     */
    protected byte[] msgBuffer;
    /**
     * Last value sent per control index, used to drop repeated values; it is indexed by the
     * control index alone and grows to the largest pad's control count.
     */
    protected short[] lastValues;
    /**
     * Indices into encoderNames and shortEncoderNames chosen in onCreate for the current mode;
     * indexOfEncoder maps an encoder id back to its position here.
     */
    protected int[] filteredEncoders;

    // messages assigned to the controls of each pad
    protected byte[][][] padMessages = new byte[4][][];
    /**
     * Text of the controller displays as [source][line][56 bytes], 8 cells of 7 characters per
     * line: source 0 holds lines read from the DAW controller, source 1 lines assembled from
     * incoming sysex. onCreate loads it from ObjectTunnel.displayBuffers and onPause writes it
     * back.
     */
    protected byte[][][] labelBuffers = new byte[2][8][56];
    /**
     * Per-pad channel override set by type-33 pads: -1 means none; otherwise the low nibble is a
     * channel and bit 0x40 makes it an offset added to the template's own channel instead of a
     * replacement.
     */
    protected int[] channelOverrides = {-1, -1, -1, -1};
    /**
     * Per-pad transpose set by type-34 pads: -1 means none; otherwise it is added to the note,
     * controller or program number and the result capped at 127, so note 120 with offset 12
     * becomes 127.
     */
    protected int[] transposeOffsets = {-1, -1, -1, -1};
    /**
     * Scroll offsets [pad][0 = x, 1 = y] recorded by onScrollChanged and written to preferences in
     * onPause.
     */
    protected int[][] scrollPositions = new int[4][2];
    /**
     * Per MIDI channel: [0] is the 14-bit RPN/NRPN parameter number built from controllers 99/101
     * (bits 7-13) and 98/100 (bits 0-6), [1] the 14-bit data value built from controllers 6 (high
     * bits) and 38 (low bits).
     */
    protected int[][] ccValues = new int[16][2];
    /**
     * Prepended to "_xmledit" to form the preference key under which the control being edited is
     * remembered.
     */
    protected String xmlKeyPrefix = "";
    /**
     * Pad index in bits 0-1 and control index shifted left by 8, so pad 2 control 5 is 2 | (5 <<
     * 8) = 1282; -1 means nothing is selected.
     */
    protected int selectedTarget = -1;

    // app navigation targets of pad messages FF 20 nn, nn as sendPadMessage dispatches them
    protected int[] navigationCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Same order as navigationCodes, so the index navigationIndex returns also picks the title
     * here.
     */
    protected String[] navigationTitles = {"TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup", "Pad Action", "Map Actions"};
    protected String[] navigationItems = navigationTitles;

    /**
     * Linear search; a code not in the table yields 0, the first entry, rather than an error.
     */
    protected int navigationIndex(byte code) {
        for (int i = 0; i < navigationCodes.length; i++) if (navigationCodes[i] == code) return i;
        return 0;
    }

    /**
     * If parsing the asset throws before the vector exists, colorCodes stays null and the
     * exception is only printed.
     */
    private void loadColorCodes() {
        try {
            NodeList codes = MidiMapIO.getNestedElements(MidiMapIO.parseAsset(this, "etc/colorcodes.xml"), "colorcodes", "colorcode");
            // Codes are appended, so a second call would duplicate the asset entries;
            // setupColorCodes calls this only while colorCodes is null.
            if (colorCodes == null) colorCodes = new Vector<ColorCode>();
            for (int i = 0; i < codes.getLength(); i++) {
                // The element's position is passed both as the index and as the node argument of
                // ColorCode.
                colorCodes.add(new ColorCode(i, (Element) codes.item(i), i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards timecode input to midiTimecode for each template of the pad that asks for it, so a
     * pad with two matching templates feeds the same message twice.
     */
    private void routeTimecode(int padIndex, byte[] controlScrMsg) {
        if (midiTimecode == null) midiTimecode = new MidiTimecode(handler); // delay instantiation
        for (int j = 0; padMessages[padIndex] != null && j < padMessages[padIndex].length; j++) {
            // A quarter-frame template (0xf1) accepts both full-frame sysex and quarter-frame
            // input.
            if ((padMessages[padIndex][j][0] & 0xff) == 0xf1) {
                // Full-frame sysex is recognised by status 0xf0 and bytes 3 and 4 being 0x06 0x44
                // or 0x01 0x01; the status test comes first so the short quarter-frame messages
                // are never indexed past their end.
                if ((controlScrMsg[0] & 0xff) == 0xf0 && ((controlScrMsg[3] == 0x06 && controlScrMsg[4] == 0x44) || (controlScrMsg[3] == 0x01 && controlScrMsg[4] == 0x01))) {
                    midiTimecode.onFullFrame(controlScrMsg);
                }
                else if ((controlScrMsg[0] & 0xff) == 0xf1) midiTimecode.onQuarterFrame(controlScrMsg);
            }
            else if ((padMessages[padIndex][j][0] & 0xff) == 0xf8 && ((controlScrMsg[0] & 0xff) == 0xf2 || (controlScrMsg[0] & 0xff) == 0xf8)) {
                // A clock template (0xf8) accepts song position (0xf2) and clock (0xf8) input,
                // stamped with the current time so tempo can be derived from the arrival times.
                midiTimecode.onRealtimeMessage(controlScrMsg, System.currentTimeMillis());
            }
        }
    }

    /**
     * Returns 0 for a plain bank select message, 1 for a bank select followed by more data, otherwise -1.
     * @param midiData the array to check
     * @return
     */
    private int bankSelectKind(byte[] midiData) {
        // Any control change status matches, whatever its channel, because only the high nibble is
        // compared.
        if ((midiData[0] & 0xf0) == 0xb0) {
            // Controller 0 or 32 is a bank select; a bare three-byte message gives 0, while {0xb0,
            // 0, 5, 0xc0, 3}, which carries more bytes after it, gives 1.
            if ((midiData[1] == 0 || midiData[1] == 32) && midiData.length == 3)
                return 0;
            if ((midiData[1] == 0 || midiData[1] == 32) && midiData.length > 3) return 1;
        }

        // Anything that is not a control change on controller 0 or 32 yields -1, which sendValue
        // treats as a plain controller.
        return -1;
    }

    /**
     * Returns true if the message is an RPN or NRPN sequence, false otherwise
     * @param midiData
     * @return
     */
    private boolean isRpnMessage(byte[] midiData) {
        // Only the length and byte 1 are checked, not the status: the templates read elsewhere
        // hold status, 99 or 101, parameter MSB, the LSB controller, parameter LSB, 6 and the data
        // MSB, optionally followed by 38 and the data LSB, so seven bytes is the shortest form.
        return midiData.length >= 7 && (midiData[1] == 101 || midiData[1] == 99);
    }

    /**
     * Updates the DAW bound sliders on the visible pads for the given track.
     */
    private void refreshSliders(int index) {
        // Only slider pads are visited, starting at 3 in mode 3 and at 2 otherwise, since lower
        // indices are launch-pad grids.
        for (int i = mode == 3 ? 3 : 2; i < 4; i++) {
            PadStore current = getPad(i);
            // padMessages[i] can be null for a pad whose map has not been loaded, so it is tested
            // before the inner loop.
            if (current != null && current instanceof MultiSlider && padMessages[i] != null) {
                for (int j = 0; j < padMessages[i].length; j++) {
                    if (padMessages[i][j] != null && (padMessages[i][j][0] & 0xff) == 0xff) {
                        // Type 17 fader: a template byte of 9 matches any track here, unlike
                        // processMessage where 9 means the selected track.
                        if (padMessages[i][j][1] == 17) {
                            if (padMessages[i][j][2] == index || padMessages[i][j][2] == 9) {
                                ((MultiSlider) current).setControlValue(j, (float) bankController.getFaderValue(index, false) / bankController.getFaderMax());
                            }
                        } else if (padMessages[i][j][1] == 16) {
                            // Keys trackKeyBase + 40 to + 43 address track flags; key + 41 shows
                            // bit 1 of the track's flags, as 1 or 0.
                            if (padMessages[i][j][2] >= Daw.trackKeyBase + 40 && padMessages[i][j][2] < Daw.trackKeyBase + 44) {
                                // Track flags come back as a bit set from the controller; one bit
                                // per button.
                                int flags = bankController.getTrackFlags(index);
                                ((MultiSlider) current).sendValue(j, ((1 << (padMessages[i][j][2] - (Daw.trackKeyBase + 40))) & flags) != 0 ? 1f : 0f, 0);
                            }
                        } else if (padMessages[i][j][1] == 18) {
                            // Type 18 encoder controls get the encoder value of the track as is,
                            // without scaling.
                            if (padMessages[i][j][2] == index || padMessages[i][j][2] == 9) {
                                ((MultiSlider) current).sendValue(j, bankController.getEncoderValue(index), 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when not running as the free variant, so nothing is ever scheduled then.
     */
    protected boolean checkDeadline() {
        // ObjectTunnel.isFree is read on every call, so its value can change between calls.
        if (!ObjectTunnel.isFree)
            return false;
        // Schedules only once and only while bit 0x8000 of featureFlags is clear;
        // removePadsAndWarn sets that bit, after which a zero deadline makes the final comparison
        // true.
        if (timeoutDeadline == 0 && (ObjectTunnel.featureFlags & 0x8000) == 0) {
            // The random part is 0 to 3999, so the delay is (10000 to 13999) * 100 ms, that is
            // 1,000,000 to 1,399,900 ms, about 16.7 to 23.3 minutes.
            timeoutDeadline = System.currentTimeMillis() + (((int) (Math.random() * 4000)) + 10000) * 100;
            // Clears any earlier pending message with the same code so only one timer message is
            // ever queued.
            handler.removeMessages(8460);
            handler.sendMessageDelayed(Message.obtain(handler, 8460), timeoutDeadline - System.currentTimeMillis());
        }
        // True once the current time has passed the deadline; sendPadMessage and sendValue call
        // this without using the result.
        return System.currentTimeMillis() > timeoutDeadline;
    }

    /**
     * Returns the controller number used for the project controls for the currently mapped
     * controller type
     * @return
     */
    protected int modelCode() {
        // Any exception, for example when no connection exists, falls back to 46, the same as an
        // unknown model.
        try {
            // Models 4 and 6 give 49, 5 and 10 give 50, 13 gives 44, everything else 46;
            // setupTransportPad and processMessage case 1 use the result as a DAW key number.
            final int n = ObjectTunnel.getConnection().getModel();
            switch (n) {
                case 4: case 6: return 49;
                case 5: case 10: return 50;
                case 13: return 44;
                default: return 46;
            }
        } catch (Exception e) {
            return 46;
        }
    }

    /** Shows or hides the MIDI monitor overlay (its close button calls this with false). */
    /** The map actions of a pad (navigation target 9): the screen's menu. */
    void showMapActions() {
        showMenu();
    }

    public void showMonitor(boolean show) {
        // Does nothing when no output monitor exists; GONE also frees its layout space.
        if (ObjectTunnel.getOutputMonitor() != null) ObjectTunnel.getOutputMonitor().setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    protected void setupColorCodes(LaunchPad[] pads) {
        // The map name defaults to default.xml when no preference is stored; it is only read
        // inside the one-time build below.
        String map = prefs.getString("midi_map", "default.xml");
        // The list is built only on the first call; later calls hand the same vector to new pads.
        if (this.colorCodes == null) {
            loadColorCodes();
            int node = 0;
            try {
                // Map-defined codes are appended after the asset codes, each getting its position
                // in the vector as its id; a map without these nodes throws or yields nothing and
                // is skipped silently.
                NodeList codes = ObjectTunnel.getMidiMap().getNodes(map, "colorcodes/colorcode");
                for (int i = 0; i < codes.getLength(); i++) {
                    // node counts across both map lists, so with 5 asset codes, 2 colorcodes and 1
                    // xy-pads code the map codes get ids 5, 6, 7 and node numbers 0, 1, 2.
                    this.colorCodes.add(new ColorCode(this.colorCodes.size(), (Element) codes.item(i), node++));
                }
            } catch (Exception e) {}

            try {
                // Second source of map codes: the colour codes declared under the xy-pads element.
                NodeList codes = ObjectTunnel.getMidiMap().getNodes(map, "xy-pads/colorcode");
                for (int i = 0; i < codes.getLength(); i++) {
                    this.colorCodes.add(new ColorCode(this.colorCodes.size(), (Element) codes.item(i), node++));
                }
            } catch (Exception e) {}
        }

        // Every pad shares the same vector object, so markUsed calls made through indexOfColorCode
        // are seen by all of them.
        for (LaunchPad lp : pads)
            lp.setColorCodes(colorCodes);
    }

    protected void removePadsAndWarn(boolean doWarn) {
        // Setting bit 0x8000 stops checkDeadline from scheduling another deadline.
        ObjectTunnel.featureFlags |= 0x8000;
        for (int i = 0; i < 4; i++) {
            PadStore p = getPad(i);
            // removePad receives -2 for each pad that exists; null pads are skipped.
            if (p != null) p.removePad(-2);
        }
        // In mode 3 the program changer view is also reset; a missing or differently typed view is
        // ignored.
        if (mode == 3)
            try {((PrgChangeEntry) findViewById(ViewIds.kb_prgchanger)).reset();} catch (Exception e) {}
        // With doWarn false, as after deleting a pad in the editor, the removal happens silently.
        if (!doWarn) return;
        if (mode != 3)
            showDemoDisabled("Some random controls are");
        else
            showDemoDisabled("Program changer, sysex and some random pads are");
    }

    protected int indexOfColorCode(String name) {
        // A null or empty name, or a missing list, returns -1 without searching.
        if (colorCodes != null && name != null && name.length() != 0) {
            int i = 0;
            for (ColorCode code : colorCodes) {
                // Matching ignores case, and the first match wins when two codes share a name.
                if (code.getName().equalsIgnoreCase(name)) {
                    // Marks the found code as used before returning its position.
                    code.markUsed();
                    return i;
                }
                i++;
            }
        }
        // -1 means no colour code applies.
        return -1;
    }

    /* *******************
     * Observer callbacks
     ******************* */
    @Override
    public void onChannelState(int channel, int flags, int value) {
        // Posted for every channel, including values outside 0 to 8 that are not stored below.
        postRingArray(0, "chState", channel, flags, value);
        // A positive value ORs the flags in, zero clears them: state 0b0101, flags 0b0100 and
        // value 0 give 0b0001.
        if (channel >= 0 && channel < 9) ObjectTunnel.channelStates[channel] = value > 0 ? flags | ObjectTunnel.channelStates[channel] : ~flags & ObjectTunnel.channelStates[channel];
    }

    @Override
    public void onTransportChange(int key, int value) {
        // Keys above 505 are function keys, posted under code 6 like onFunctionKey and not stored.
        if (key > 505) {
            postRingArray(6, "functionKey", key, value, -1);
            return;
        }
        postRingArray(1, "transport", key, value, -1);
        // Expects keys 500 to 505 here, so key 503 is stored at slot 3 of transportStates.
        ObjectTunnel.transportStates[key - 500] = value;
    }

    @Override
    public void onPageState(int flags, int pageID) {
        postRingArray(7, "pageState", flags, pageID, -1);
    }

    @Override
    public void onFaderChange(int index, int value) {
        // The fader value is always stored first, so it is current even when no slider pad is
        // shown and the update is not posted.
        ObjectTunnel.setFader(index, value, false);
        // Mode 4 without sliders and mode 3 without a pad at index 3 have nothing to update.
        if (mode == 4 && sliders == null) return;
        if (mode == 3 && getPad(3) == null) return;

        postRingArray(2, "fader", index, value, -1);
    }

    @Override
    public void onFunctionKey(int value, int flags) {
        postRingArray(6, "functionKey", value, flags, -1);
    }

    @Override
    public void onDisplayText(int deviceID, int encoderID, String display) {
        // Same guards as onFaderChange; only devices 0 and 1 exist as display_1 and display_2.
        if (mode == 4 && sliders == null) return;
        if (mode == 3 && getPad(3) == null) return;
        if (deviceID > 1) return;

        // Stored before posting so the text is kept even if no control shows it.
        ObjectTunnel.setDisplay(deviceID, display);
        postStringMessage(3, "display_" + (deviceID + 1), display);
    }

    @Override
    public void onPairChange(int value, int index) {}

    @Override
    public void onEncoderChange(int index, int value, int flags) {
        postRingArray(8, "encoder", index, value, flags);
    }

    @Override
    public void onToggle(int key, boolean pressed, int value) {}

    @Override
    public void onControlMessage(int index, int offset) {}

    @Override
    public void onValueChange(int track) {}

    @Override
    public void onChannelLabel(int track, int offset, String name) {}

    @Override
    public void onScrollChanged(int padID, int left, int top) {
        // Only pads 0 to 3 have slots; other ids are ignored.
        if (padID >= 0 && padID <= 3) {
            scrollPositions[padID][0] = left;
            scrollPositions[padID][1] = top;
        }
    }

    @Override
    public void onLevels(int[] levels) {
        try {
            // Code 5 and the key "levels" are what processMessage case 5 reads.
            Message message = Message.obtain(handler, 5);
            Bundle bundle = new Bundle();
            bundle.putIntArray("levels", levels);
            message.setData(bundle);
            // A missing handler throws NullPointerException, which is only printed.
            handler.sendMessage(message);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimecode(CharBuffer buffer) {
        try {
            // Without a controller there is no formatter and no timecode is shown.
            if (controller != null) {
                String text = controller.formatTimecode(buffer, itemLimit);
                // Text of one character or less is dropped; longer text goes out under code 4 as
                // "timecode".
                if (text != null && text.length() > 1) {
                    postStringMessage(4, "timecode", text);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onComponentDropped(MultiSlider slider,
                           MultitouchComponent dragged,
                           boolean removeFromGroup,
                           MultitouchComponent targetControl,
                           boolean removeOrigin) {
        // Handles the end of a drag in edit mode: the dragged control's XML node moves before the
        // target control, or is deleted when dropped on nothing, and the editor then opens for the
        // control at its new place.
        try {
            slider.findIndex(dragged);
            // Stays at -1 when there is no target, which later leaves the dialog's gravity
            // untouched.
            int[] screenPos = {-1, -1};

            // The target's screen position decides which side of the screen the editor opens on
            // below.
            if (targetControl != null) targetControl.getLocationOnScreen(screenPos);
            int targetID;

            // A drop onto itself counts as dropped on nothing.
            if (dragged != null && targetControl != null && !dragged.equals(targetControl)) {
                slider.getXMLNode();
                // Detaches, in order of preference, the selected group node, the dragged control's
                // group node when removeFromGroup is set, or the dragged control's own node;
                // removeChild returns the detached node for reinsertion.
                Node tmpReferenceNode = removeFromGroup ?
                        slider.getSelectedGroup() != null ?
                                slider.getSelectedGroup().getNode().getParentNode().removeChild(slider.getSelectedGroup().getNode()) :
                                dragged.getGroupNode().getParentNode().removeChild(dragged.getGroupNode()) :
                        dragged.getNode().getParentNode().removeChild(dragged.getNode());

                Node referenceNode;
                // When removeOrigin is set the node goes before the target's parent, so it lands
                // next to the target's group rather than inside it.
                if (!removeOrigin) // dragged on top of another element
                    referenceNode = targetControl.getNode();
                else
                    referenceNode = targetControl.getNode().getParentNode();
                // insertBefore on the reference node's parent places the moved node directly ahead
                // of the reference node.
                referenceNode.getParentNode().insertBefore(tmpReferenceNode, referenceNode);

                // Reloading rebuilds the pad from the changed XML, so the control indices change
                // and must be looked up again.
                reloadPad(slider.getPadID(), false);

                // The dragged component's new index, or a negative value when it is not found.
                targetID = slider.findIndex(dragged);
                // Selects the moved control: pad 3 with new index 4 gives 3 | (4 << 8) = 1027.
                if (targetID >= 0) selectedTarget = slider.getPadID() | (targetID << 8);
                // Bit 2 marks a layout change that is not yet saved.
                dirtyFlags |= 2;
            } else { // dropped on nothing
                // With nothing selected, selectedTarget is -1 and -1 >> 8 is still -1, so the
                // editor is not opened further down.
                targetID = selectedTarget >> 8;
                // true is passed so the editor drops its current target.
                if (padEditor != null) padEditor.clearTarget(true);
                // removeOrigin on a drop onto nothing deletes the dragged control or its selected
                // group from the XML.
                if (removeOrigin) {
                    System.out.println("drag delete  " + slider.getSelectedGroup());
                    // A selected group is removed as a whole; otherwise only the control's node is
                    // removed from its group node.
                    if (slider.getSelectedGroup() != null)
                        slider.getSelectedGroup().getNode().getParentNode().removeChild(slider.getSelectedGroup().getNode());
                    else
                        slider.getComponent(targetID).getGroupNode().removeChild(
                                slider.getComponent(targetID).getNode()
                        );

                    // The selection is cleared before reloading because the deleted control's
                    // index no longer exists.
                    slider.resetSelection();
                    reloadPad(slider.getPadID(), false);

                    // Both dirty bits are set, since a deletion changes controls and layout.
                    dirtyFlags |= (1 | 2);
                    // Returns to edit mode 5 after the drag mode without opening the editor.
                    setEditMode(5);
                    return;
                }
                slider.resetSelection();
            }

            // Back to edit mode 5, leaving the drag mode set when the drag started.
            setEditMode(5);
            if (targetID >= 0) {
                // Pad index in the low two bits, control index in the bits from 8 up.
                openPadEditor(selectedTarget & 3, selectedTarget >> 8);

                // screenPos keeps -1 only when there was no target, in which case the dialog's
                // gravity is left as it is.
                if (screenPos[0] != -1) {
                    // In CC channel mode the dialog moves vertically: a drop in the upper half
                    // puts it at the bottom (gravity 80), otherwise at the top (48).
                    if (channelModeCC) {
                        dialog.getWindow().setGravity(screenPos[1] < screenHeight / 2 ? 80 : 48);
                    } else {
                        // Otherwise it moves sideways: a drop on the right half puts it left
                        // (gravity 3), else right (5), so it does not cover the drop spot.
                        dialog.getWindow().setGravity(screenPos[0] > screenWidth / 2 ? 3 : 5);
                    }
                }

                applyEditFlags(4 | (dirtyFlags > 0 ? 3 : 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void reloadPad(final int index, final boolean clear) {
        // loadPadMap has an empty body in this class, so this call has an effect only where
        // loadPadMap is overridden.
        loadPadMap(index, clear, -1);
    }

    /**
     * Sends the message assigned to a pad control to the MIDI output
     */
    protected void sendPadMessage(final int index, final int msgIndex, final int value) {
        try {
            // A control without a template sends nothing.
            if (padMessages[index][msgIndex] == null) return;

            // Starts the deadline timer on first use; the result is not used here.
            checkDeadline();

            // Meta templates never reach the MIDI copy below; each type performs an action and the
            // method returns.
            if ((padMessages[index][msgIndex][0] & 0xff) == 0xff) { // meta controls
                // Muting stops every meta type below 33, while channel (33) and transpose (34)
                // pads keep working.
                if (muted && padMessages[index][msgIndex][1] < 33) return;
                // Type 16: byte 2 indexes a flat key list: first the controller's named rows, then
                // 40 track buttons, then 4 selected-track buttons, then 8 track-select keys.
                if (padMessages[index][msgIndex][1] == 16) {
                    // The number of names in row set 0 decides where the named keys end.
                    final String[] rows = controller.getControlNames(0);
                    if (padMessages[index][msgIndex][2] < rows.length) {
                        sendDawKey(Daw.keyCodes[padMessages[index][msgIndex][2]], value <= 0 ? 0 : 1);
                    } else if ((padMessages[index][msgIndex][2] - rows.length) < 40) {
                        // key / 5 is the track and key % 5 the flag bit: with 30 rows, byte 37
                        // gives key 7, track 1, bit 1 << 2 = 4.
                        final int key = padMessages[index][msgIndex][2] - rows.length;
                        // Any positive value presses, zero or less releases.
                        bankController.setTrackFlag(key / 5, 1 << (key % 5), value <= 0 ? 0 : 1);
                    } else if ((padMessages[index][msgIndex][2] - rows.length) < 44) {
                        // Position 0 to 3 after the track block, applied to the selected track.
                        int nonMapControl = padMessages[index][msgIndex][2] - (rows.length + 40);
                        // Position 3 maps to bit 4, so the four buttons use bits 0, 1, 2 and 4, as
                        // onConnectionLost decodes them.
                        if (nonMapControl == 3) nonMapControl = nonMapControl + 1;
                        bankController.setTrackFlag(bankController.getSelectedTrack(), 1 << nonMapControl, value <= 0 ? 0 : 1);
                    } else if (padMessages[index][msgIndex][2] - (rows.length + 44) < 8 && controller.getModel() == 3) {
                        // Only for controller model 3 and only on press; track 2 gives key 473.
                        final int track = padMessages[index][msgIndex][2] - (rows.length + 44);
                        if (value == 0) return;
                        // track % 8 keeps the key inside 471 to 478.
                        final int key = track % 8 + 471;
                        // The six key events are sent as one batch: key 470 pressed and released,
                        // the track key pressed and released, then 470 again.
                        bankController.beginBatch();
                        bankController.sendKey(470, 1);
                        bankController.sendKey(470, 0);
                        bankController.sendKey(key, 1);
                        bankController.sendKey(key, 0);
                        bankController.sendKey(470, 1);
                        bankController.sendKey(470, 0);
                        bankController.endBatch();
                    }
                }
                else if (padMessages[index][msgIndex][1] == 21) {
                    // Type 21 presses or releases the first key of Daw.keyCodes.
                    sendDawKey(Daw.keyCodes[0], value <= 0 ? 0 : 1);
                }
                else if (padMessages[index][msgIndex][1] == 32) {
                    // Type 32 commands fire only on press, never on release.
                    if (value == 0) return;
                    // Byte 2 selects the command: 0 to 7 are the map's commands in order, 8 runs
                    // handlePadAction for this pad and 9 opens the map actions menu.
                    if (padMessages[index][msgIndex][2] == 0) ObjectTunnel.getMidiMap().firstCommand();
                    else if (padMessages[index][msgIndex][2] == 2) ObjectTunnel.getMidiMap().thirdCommand();
                    else if (padMessages[index][msgIndex][2] == 1) ObjectTunnel.getMidiMap().secondCommand();
                    else if (padMessages[index][msgIndex][2] == 3) ObjectTunnel.getMidiMap().fourthCommand();
                    else if (padMessages[index][msgIndex][2] == 4) ObjectTunnel.getMidiMap().fifthCommand();
                    else if (padMessages[index][msgIndex][2] == 5) ObjectTunnel.getMidiMap().sixthCommand();
                    else if (padMessages[index][msgIndex][2] == 6) ObjectTunnel.getMidiMap().seventhCommand();
                    else if (padMessages[index][msgIndex][2] == 7) ObjectTunnel.getMidiMap().eighthCommand();
                    else if (padMessages[index][msgIndex][2] == 8) handlePadAction(index);
                    else if (padMessages[index][msgIndex][2] == 9) showMapActions();
                }
                else if (padMessages[index][msgIndex][1] == 33) {
                    // Type 33 acts only on press.
                    if (value == 0) return;
                    // By default the override applies to this pad only.
                    int start = 0;
                    int end = index + 1;
                    // Bit 0x20 widens the range to all four pads, except in mode 6.
                    if (mode != 6 && (padMessages[index][msgIndex][2] & 0x20) != 0) end = 4;
                    else start = index;
                    for (int i = start; i < end; i++) {
                        // & 0x4f keeps the channel nibble and the relative bit 0x40: byte 0x45
                        // gives an offset of +5, byte 0x25 sets channel 5 on all four pads.
                        channelOverrides[i] = padMessages[index][msgIndex][2] & 0x4f;
                        // Bit 0x10 overrides the assignment just made, switching the override off
                        // for the same range.
                        if ((padMessages[index][msgIndex][2] & 0x10) != 0) channelOverrides[i] = -1; // turn off
                    }
                } else if (padMessages[index][msgIndex][1] == 34) {
                    if (value == 0) return;
                    // Type 34 stores byte 2 as the pad's transpose offset on press only; a byte
                    // with the high bit set is negative and so acts as no transpose.
                    transposeOffsets[index] = padMessages[index][msgIndex][2];
                } else if (padMessages[index][msgIndex][1] == 24) {
                    // Type 24 holds several complete messages from byte 2 on; the first status at
                    // index 2 is counted by starting at 1, every further status byte other than
                    // 0xf7 adds a step.
                    int steps = 1;
                    // Status bytes are recognised by their high bit; 0xf7 ends a sysex and does
                    // not start a step.
                    for (int i = 3; i < padMessages[index][msgIndex].length; i++) if ((padMessages[index][msgIndex][i] & 0x80) != 0 && (padMessages[index][msgIndex][i] & 0xff) != 0xf7) steps++;
                    // Full value picks step 0 and lower values later steps: with three steps, 127
                    // gives 0, 64 gives (1 - 0.504) * 3 = 1.49, that is 1, and 0 gives min(2, 3) =
                    // 2.
                    int step = Math.min(steps - 1, (int) ((1f - value / 127f) * steps));
                    // Values inside the same step send nothing again.
                    if (step == lastStep) return;
                    lastStep = step;
                    steps = 0;
                    // Walks the status bytes again to find the chosen step's message.
                    for (int i = 2; i < padMessages[index][msgIndex].length; i++) {
                        if ((padMessages[index][msgIndex][i] & 0x80) != 0 && (padMessages[index][msgIndex][i] & 0xff) != 0xf7) {
                            if (steps++ == step) {
                                // The message runs up to the next status byte: ff 18 90 3c 7f b0
                                // 07 64 at step 1 starts at index 5 and ends at the array's end,
                                // giving b0 07 64.
                                final int length = indexOfStatus(padMessages[index][msgIndex], i + 1) - i;
                                // Reuses msgBuffer when its length fits, else allocates one of
                                // exactly that length.
                                if (msgBuffer == null || msgBuffer.length != length) msgBuffer = new byte[length];
                                System.arraycopy(padMessages[index][msgIndex], i, msgBuffer, 0, length);
                                sendBytes(msgBuffer);
                            }
                        }
                    }
                }

                // Meta types not handled above do nothing.
                return;
            }

            // Muting silences all plain MIDI templates.
            if (muted) return;

            // Works on a copy so the stored template stays unchanged for the next send.
            if (msgBuffer == null || msgBuffer.length != padMessages[index][msgIndex].length) msgBuffer = new byte[padMessages[index][msgIndex].length];

            System.arraycopy(padMessages[index][msgIndex], 0, msgBuffer, 0, msgBuffer.length);

            // Channel rewriting applies only to channel messages; system messages (0xf0 and up)
            // keep their status byte.
            if ((msgBuffer[0] & 0xff) < 0xf0) {
                // In mode 3 without an override, the default channel replaces the template's
                // channel.
                if (channelOverrides[index] < 0 && mode == 3 && defaultChannel >= 0) {
                    msgBuffer[0] = (byte) ((msgBuffer[0] & 0xf0) | defaultChannel);
                    // Combined templates of 5 or 7 bytes carry a second status byte at index 3 or
                    // 5; it gets the same channel so both parts go to one channel.
                    if (msgBuffer.length == 5 && (msgBuffer[3] & 0x80) != 0) msgBuffer[3] = (byte) ((msgBuffer[3] & 0xf0) | defaultChannel);
                    else if (msgBuffer.length == 7 && (msgBuffer[5] & 0x80) != 0) msgBuffer[5] = (byte) ((msgBuffer[5] & 0xf0) | defaultChannel);
                } else if (channelOverrides[index] >= 0) {
                    // An override, absolute or relative, takes precedence in every mode.
                    msgBuffer[0] = applyChannelOverride(msgBuffer[0], channelOverrides[index]);
                    if (msgBuffer.length == 5 && (msgBuffer[3] & 0x80) != 0) msgBuffer[3] = applyChannelOverride(msgBuffer[3], channelOverrides[index]);
                    else if (msgBuffer.length == 7 && (msgBuffer[5] & 0x80) != 0) msgBuffer[5] = applyChannelOverride(msgBuffer[5], channelOverrides[index]);
                }
            }

            // Each message type reads value differently; the pad value 0 usually means release.
            switch (msgBuffer[0] & 0xf0) {
            case 0x80: case 0x90:
                if (transposeOffsets[index] >= 0)
                    msgBuffer[1] = (byte) Math.min(127, msgBuffer[1] + transposeOffsets[index]);
                // Velocity is replaced by the pad value only in mode 4 with xy_velocity above 0,
                // or when the value is 0 so that a release sends a note with velocity 0; otherwise
                // the template's velocity is kept.
                if (mode == 4 && Integer.valueOf(prefs.getString("xy_velocity", "0")).intValue() > 0 || value == 0) msgBuffer[2] = (byte) value;
                break;
            case 0xa0:
                if (transposeOffsets[index] >= 0)
                    msgBuffer[1] = (byte) Math.min(127, msgBuffer[1] + transposeOffsets[index]);
                // Polyphonic pressure drops to 0 on release.
                if (value == 0) msgBuffer[2] = 0;
                break;
            case 0xb0:
                // RPN/NRPN: the transpose moves the parameter LSB at index 4, and a release zeroes
                // the data bytes, including the LSB after controller 38.
                if (isRpnMessage(msgBuffer)) {
                    if (transposeOffsets[index] >= 0)
                        msgBuffer[4] = (byte) Math.min(127, msgBuffer[4] + transposeOffsets[index]);
                    if (value == 0) {
                        msgBuffer[6] = 0;
                        if (msgBuffer.length >= 9 && msgBuffer[7] == 38) msgBuffer[8] = 0;
                    }
                    break;
                }

                // Bank select (controller 0 or 32) sends nothing on release; other controllers
                // send value 0.
                if (msgBuffer[1] == 0 || msgBuffer[1] == 32) {
                    if (value == 0) return;
                } else
                    if (value == 0) msgBuffer[2] = 0;

                // For bank select the transpose shifts the bank number in byte 2, for other
                // controllers the controller number in byte 1.
                if (transposeOffsets[index] >= 0) {
                    if (msgBuffer[1] == 0 || msgBuffer[1] == 32) {
                        msgBuffer[2] = (byte) Math.min(127, msgBuffer[2] + transposeOffsets[index]);
                    } else {
                        msgBuffer[1] = (byte) Math.min(127, msgBuffer[1] + transposeOffsets[index]);
                    }
                }
                break;
            case 0xc0: case 0xd0:
                // Program change and channel pressure are sent only on press.
                if (value == 0) return;
                if (transposeOffsets[index] >= 0)
                    msgBuffer[1] = (byte) Math.min(127, msgBuffer[1] + transposeOffsets[index]);
                break;
            case 0xe0:
                // In mode 4 with xy_velocity set, the pad value replaces the pitch-bend MSB.
                if (mode == 4 && Integer.valueOf(prefs.getString("xy_velocity", "0")).intValue() > 0 && value != 0) msgBuffer[2] = (byte) value;
                // Release returns pitch bend to the centre, LSB 0 and MSB 64, that is 8192.
                if (value == 0) {
                    msgBuffer[1] = 0;
                    msgBuffer[2] = (byte) 64;
                }
                break;
            // Any other status, such as a system message, is sent only on press.
            default: if (value == 0) return;
            }

            // Sends the patched copy; msgBuffer stays allocated for the next call.
            sendBytes(msgBuffer);

        } catch (Exception e) {
            // Logs both the patched copy and the template to show which bytes failed.
            e.printStackTrace();
            DeviceUtils.logBytes(-1, msgBuffer);
            DeviceUtils.logBytes(-1, padMessages[index][msgIndex]);
        }
    }

    protected int indexOfStatus(byte[] combinedMessage, int start) {
        // Returns the index of the first status byte at or after start, skipping 0xf7; for 90 3c
        // 7f b0 07 64 and start 1 that is 3, and with none left it returns the array length so the
        // caller copies to the end.
        for (int i = start; i < combinedMessage.length; i++) if ((combinedMessage[i] & 0x80) != 0 && (combinedMessage[i] & 0xff) != 0xf7) return i;
        return combinedMessage.length;
    }

    protected int getBaseChannel() {
        // Returns 0 in this class; mode-3 matching in routeIncoming and matchesChannel uses it as
        // the keyboard's channel.
        return 0;
    }

    /**
     * Processes device input and updates the pad controls that match it
     * @param index
     * @param midiData
     */
    protected boolean routeIncoming(int index, byte[] midiData) {
        // Launch-pad pads: the first template whose status, channel and first data byte match the
        // input gets the pad value; bank selects keep scanning so every bank pad of the group
        // updates.
        if (index < (mode == 3 ? 3 : 2)) {
            for (int j = 0; padMessages[index] != null && j < padMessages[index].length; j++) {
                // Null or empty templates have nothing to match.
                if (padMessages[index][j] == null || padMessages[index][j].length == 0) continue;
                // Program change, channel pressure, pitch bend, system and meta templates (0xc0
                // and up) are never lit from input.
                if ((padMessages[index][j][0] & 0xf0) >= 0xc0) continue;
                boolean matches = true;
                // Only bytes 0 and 1 are compared; byte 2 is the value.
                for (int i = 0; i < 2 && matches; i++) {
                    if (padMessages[index][j][i] == midiData[i]) continue;
                    if (i == 0) {
                        // On a status mismatch the channels may still match under the pad's
                        // override rules.
                        boolean channelMatches;
                        if (mode == 3) {
                            // Mode 3 compares with the default channel, with the default channel
                            // plus the override's channel when bit 0x40 is set, or with the
                            // override's channel.
                            channelMatches = !(channelOverrides[index] < 0 ? (midiData[0] & 0xf) != defaultChannel
                                    : (channelOverrides[index] & 0x40) != 0 ? (midiData[0] & 0xf) != defaultChannel + (channelOverrides[index] & 0xf)
                                    : (midiData[0] & 0xf) != (channelOverrides[index] & 0xf));
                        } else {
                            // Other modes compare with the template's channel, that channel plus
                            // the override's when it is relative, or the absolute override.
                            channelMatches = !(channelOverrides[index] < 0 ? (midiData[0] & 0xf) != (padMessages[index][j][0] & 0xf)
                                    : (channelOverrides[index] & 0x40) != 0 ? (midiData[0] & 0xf) != (padMessages[index][j][0] & 0xf) + (channelOverrides[index] & 0xf)
                                    : (midiData[0] & 0xf) != (channelOverrides[index] & 0xf));
                        }
                        // With matching channels, either both are note off or note on (0x90 and
                        // below), so a note off lights down a note-on pad, or the types are equal.
                        if (channelMatches && ((midiData[0] & 0xf0) <= 0x90 && (padMessages[index][j][0] & 0xf0) <= 0x90
                                || (midiData[0] & 0xf0) == (padMessages[index][j][0] & 0xf0))) continue;
                    }
                    matches = false;
                }
                if (!matches) continue;
                // Byte 2 of the input is the pad's new value.
                int pressed = midiData[2];
                boolean bankSelect = false;
                // Bank select pads light when the incoming bank equals their own and go dark
                // otherwise, like radio buttons.
                if ((midiData[0] & 0xf0) == 0xb0 && (midiData[1] == 0 || midiData[1] == 32)) {
                    // A template's bank number equal to the input gives 127, any other gives 0.
                    pressed = padMessages[index][j][2] == midiData[2] ? 127 : 0;
                    bankSelect = true;
                }
                LaunchPad pad = (LaunchPad) getPad(index);
                // Note off always turns the pad off, whatever its velocity.
                if ((midiData[0] & 0xf0) == 0x80) pressed = 0;
                pad.setPadValue(j, pressed);
                // A non-bank match ends the search and reports the input as handled.
                if (!bankSelect) return true;
            }
            // false when no template matched.
            return false;
        }

        // Slider pads: a missing pad cannot show anything.
        if (getPad(index) == null) return false;

        MultiSlider ms = (MultiSlider) getPad(index);
        // Sysex input drives the text displays of type 20 and 22 controls.
        if ((midiData[0] & 0xff) == 0xf0) { // display sysex
            boolean refresh = false;
            for (int j = 0; padMessages[index] != null && j < padMessages[index].length; j++) {
                // Placeholder templates mark empty slots and are skipped.
                if (padMessages[index][j] == null || padMessages[index][j].length == 0 || DeviceUtils.isPlaceholder(padMessages[index][j])) continue;
                if ((padMessages[index][j][0] & 0xff) == 0xff && (padMessages[index][j][1] & 0xff) == 22) {
                    final int ccLine = padMessages[index][j][2];
                    // Only sysex whose bytes 1 to 3 are 00 00 66 and whose byte 4 lies between
                    // 0x10 and 0x17 is read.
                    if (midiData[1] == 0 && midiData[2] == 0 && (midiData[3] & 0xff) == 0x66 && (midiData[4] & 0xff) >= 0x10 && (midiData[4] & 0xff) < 0x18) {
                        // Byte 5 equal to 18 is a text write: byte 6 is the start offset and the
                        // text runs from byte 7 up to the last byte, which is left out.
                        if ((midiData[5] & 0xff) == 18) {
                            int startAtSize = midiData[6] & 0xff;
                            int tmp2Buffer = startAtSize > 55 ? 1 : 0;
                            startAtSize -= startAtSize > 55 ? 56 : 0;
                            // The text is cut at the line's end: 14 characters at offset 50 give a
                            // first part of min(14, 6) = 6.
                            int firstPart = Math.min(midiData.length - 8, 56 - startAtSize);
                            System.arraycopy(midiData, 7, labelBuffers[1][tmp2Buffer], startAtSize, firstPart);
                            // Text past the first line's end goes on at the start of the second.
                            int remainder = tmp2Buffer == 0 ? Math.min(56, midiData.length - 8 - firstPart) : 0;
                            if (remainder > 0) {
                                System.arraycopy(midiData, 7 + firstPart, labelBuffers[1][1], 0, remainder);
                                ms.sendText(1, ccLine, new String(labelBuffers[1][1], ccLine * 7, 7), 0);
                            }

                            // The cell is redrawn only when it can lie at or after the start of
                            // the write.
                            if (ccLine >= startAtSize / 7) {
                                int startToken = ccLine * 7;
                                // And only when the cell starts no later than the end of the
                                // written text.
                                if (startToken <= startAtSize + midiData.length - 8) {
                                    // assignHintSent makes this fire once per activity instance,
                                    // the first time line text contains that phrase.
                                    if (new String(labelBuffers[1][tmp2Buffer]).indexOf("Use VPot 1 to assign") != -1 && !assignHintSent) {
                                        assignHintSent = true;
                                        sendBytes(new byte[]{});
                                    }
                                    ms.sendText(tmp2Buffer, ccLine, new String(labelBuffers[1][tmp2Buffer], startToken, 7), 0);
                                }
                            }
                        } else if (midiData[5] == 0x1a) {
                            if (!resetSent) {
                                sendBytes(new byte[]{});
                                resetSent = true;
                            } else sendBytes(new byte[]{});
                        }
                        // Any sysex with the matching header marks the pad for a refresh, whether
                        // or not text changed.
                        refresh = true;
                    }
                }
                else if ((padMessages[index][j][0] & 0xff) == 0xff && (padMessages[index][j][1] & 0xff) == 20 && (padMessages[index][j][2] & 0x80) != 0) {
                    // Type 20 with bit 0x80 shows sysex-sourced text; it requires the same header,
                    // byte 4 up to 0x18 and byte 5 between 0x30 and 0x33.
                    if (midiData[1] == 0 && midiData[2] == 0 && (midiData[3] & 0xff) == 0x66 && (midiData[4] & 0xff) >= 0x10 && (midiData[4] & 0xff) <= 0x18
                            && midiData[5] != 0x20 && midiData[5] >= 0x30 && midiData[5] <= 0x33) {
                        // The low nibble is the track cell, with 9 standing for the selected track
                        // and 8 for the whole line.
                        int track = padMessages[index][j][2] & 0xf;
                        if (track == 9) track = bankController.getSelectedTrack();
                        // Bits 4 to 6 of byte 2 choose which of the eight buffered lines the
                        // control shows.
                        final int ccLine = (padMessages[index][j][2] >> 4) & 7;
                        final int sysexToken = midiData[6] & 0xff, tmpBuffer = ((midiData[5] - 0x30) * 2) + (sysexToken > 55 ? 1 : 0);
                        // Writes that land on another line are ignored by this control.
                        if (tmpBuffer == ccLine) {
                            int startAtSize = sysexToken - (sysexToken > 55 ? 56 : 0);
                            // For a single cell, writes that do not reach the cell's 7 characters
                            // are skipped.
                            if (track != 8) {
                                int startToken = track * 7;
                                if (startToken + 7 < startAtSize || startToken > midiData.length + startAtSize - 7) continue;
                            }
                            int remainderLine;
                            // The payload is length - 8 bytes: header bytes 0 to 6 plus the final
                            // byte are excluded.
                            if (midiData.length - 8 + startAtSize <= labelBuffers[1][tmpBuffer].length) {
                                System.arraycopy(midiData, 7, labelBuffers[1][tmpBuffer], startAtSize, midiData.length - 8);
                                remainderLine = -1;
                            } else {
                                // Past the end of the line, the first part fills it and the rest
                                // continues at the start of the next line.
                                int firstPart = 56 - startAtSize;
                                System.arraycopy(midiData, 7, labelBuffers[1][tmpBuffer], startAtSize, firstPart);
                                int remainderTmp = midiData.length - 8 - firstPart;
                                // remainderLine is the following line; -1 above means nothing
                                // spilled over.
                                remainderLine = tmpBuffer + 1;
                                // The spill is the payload's last remainderTmp bytes, which end
                                // just before the message's final byte.
                                System.arraycopy(midiData, midiData.length - 1 - remainderTmp, labelBuffers[1][remainderLine], 0, remainderTmp);
                            }
                            // Track 0 to 7 shows its 7-character cell; 8 and above show the whole
                            // 56-character line.
                            if (track < 8) ms.sendText(tmpBuffer, track, new String(labelBuffers[1][tmpBuffer], track * 7, 7), 1);
                            else ms.sendText(tmpBuffer, 0, new String(labelBuffers[1][tmpBuffer]), 1);
                            // When text spilled into the next line, later templates that show that
                            // line are redrawn too.
                            if (remainderLine > 0) {
                                for (int i = j + 1; i < padMessages[index].length; i++) {
                                    if ((padMessages[index][i][0] & 0xff) == 0xff && (padMessages[index][i][1] & 0xff) == 20 && (padMessages[index][i][2] & 0x80) != 0) {
                                        int nextTrack = padMessages[index][i][2] & 0xf;
                                        // Only type-20 sysex templates whose line bits equal the
                                        // spilled line are redrawn.
                                        if (((padMessages[index][i][2] >> 4) & 7) == remainderLine) {
                                            if (nextTrack < 8) ms.sendText(remainderLine, nextTrack, new String(labelBuffers[1][remainderLine], nextTrack * 7, 7), 1);
                                            else ms.sendText(remainderLine, 0, new String(labelBuffers[1][remainderLine]), 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if ((midiData[0] & 0xff) == 0xf0 && (midiData[3] == 6 && midiData[4] == 68 || midiData[3] == 1 && midiData[4] == 1)) {
                    routeTimecode(index, midiData);
                }
            }
            // Sysex returns here; refresh is set only by the type-22 display branch.
            return refresh;
        }
        // Quarter frame, clock and song position go to routeTimecode and always count as handled.
        if ((midiData[0] & 0xff) == 0xf1 || (midiData[0] & 0xff) == 0xf8 || (midiData[0] & 0xff) == 0xf2) {
            routeTimecode(index, midiData);
            return true;
        }

        boolean refresh = false;
        // Pitch bend input moves slider controls bound to that channel.
        if ((midiData[0] & 0xf0) == 0xe0) {
            for (int j = 0; padMessages[index] != null && j < padMessages[index].length; j++) {
                if (DeviceUtils.isPlaceholder(padMessages[index][j])) continue;
                // Type 22 templates on the input's channel take the 14-bit bend scaled by 16368:
                // MSB 64 and LSB 0 give 8192 / 16368, about 0.5.
                if ((padMessages[index][j][0] & 0xff) == 0xff && (padMessages[index][j][1] & 0xff) == 22 && padMessages[index][j][2] == (midiData[0] & 0xf)) {
                    ((MultiSlider) getPad(index)).sendValue(j, (midiData[2] << 7 | midiData[1]) / 16368.0F, 1);
                    refresh = true;
                }
                else if (midiData[0] == (mode == 3 ? (byte) ((padMessages[index][j][0] & 0xf0) | getBaseChannel()) : padMessages[index][j][0])) {
                    // A pitch-bend template with the same status byte (in mode 3 with its channel
                    // replaced by getBaseChannel()) is scaled by its own range.
                    MultiSlider target = (MultiSlider) getPad(index);
                    // 14-bit position built from MSB (byte 2) and LSB (byte 1).
                    float position = midiData[2] << 7 | midiData[1];
                    // The template holds its maximum as LSB in byte 1 and MSB in byte 2, so the
                    // slider gets a 0 to 1 fraction.
                    target.sendValue(j, position / ((padMessages[index][j][2] << 7) | padMessages[index][j][1]), 1);
                    refresh = true;
                }
            }
        } else {
            // Program change input never moves a slider.
            if ((midiData[0] & 0xf0) == 0xc0) return false;
            // Channel pressure carries meter data: the channel selects the line and the data
            // byte's high nibble the cell, its low nibble a label from MusicTables.meterLabels.
            if ((midiData[0] & 0xf0) == 0xd0) { // channel pressure meters
                for (int j = 0; padMessages[index] != null && j < padMessages[index].length; j++) {
                    if (DeviceUtils.isPlaceholder(padMessages[index][j])) continue;
                    if ((padMessages[index][j][0] & 0xff) == 0xff && (padMessages[index][j][1] & 0xff) == 20 && (padMessages[index][j][2] & 0x80) != 0) {
                        final int track = padMessages[index][j][2] & 0xf;
                        final int ccLine = (padMessages[index][j][2] >> 4) & 7;
                        // Only type-20 sysex-text templates on the line given by the channel, and
                        // only label numbers 0 to 12, are handled.
                        if (ccLine == (midiData[0] & 0xf) && (midiData[1] & 0xf) <= 12) {
                            final int start = (midiData[1] >> 4) * 7;
                            // The cell is rewritten and redrawn only when the shown text differs
                            // from the label, ignoring case.
                            if (!MusicTables.meterLabels[midiData[1] & 0xf].equalsIgnoreCase(new String(labelBuffers[1][ccLine], start, 7))) {
                                System.arraycopy(MusicTables.meterLabels[midiData[1] & 0xf].getBytes(), 0, labelBuffers[1][ccLine], start, 7);
                                if (track < 8) ms.sendText(ccLine, track, new String(labelBuffers[1][ccLine], track * 7, 7), 1);
                                else ms.sendText(ccLine, 0, new String(labelBuffers[1][ccLine]), 1);
                            }
                        }
                    }
                }
            }
            // Neither pitch bend nor pressure asks the caller for a refresh through this flag.
            refresh = false;
        }
        // RPN/NRPN parts are collected per channel in ccValues before any 14-bit template can be
        // matched.
        if ((midiData[0] & 0xf0) == 0xb0 && (midiData[1] == 99 || midiData[1] == 98 || midiData[1] == 101 || midiData[1] == 100 || midiData[1] == 6 || midiData[1] == 38)) {
            // The input's channel indexes ccValues.
            final int ctrlIdx = midiData[0] & 0xf;
            switch (midiData[1]) {
            // Controller 6 sets data bits 7 to 13 and keeps the low 7 bits already received.
            case 6: ccValues[ctrlIdx][1] = (midiData[2] << 7) | (ccValues[ctrlIdx][1] & 0x7f);
                   // Applied only when neither half of the parameter number is 127: after CC 99 =
                   // 1 and CC 98 = 8 the parameter is 136, and CC 6 = 64 gives data 8192.
                   if (ccValues[ctrlIdx][0] >> 7 != 0x7f && (ccValues[ctrlIdx][0] & 0x7f) != 0x7f)
                       refresh = applyCcValue(index, ctrlIdx, midiData[1]);
                   break;
            // Controller 38 replaces the low 7 data bits and keeps the high ones.
            case 38: ccValues[ctrlIdx][1] = (ccValues[ctrlIdx][1] & 0x3f80) | midiData[2];
                   if (ccValues[ctrlIdx][0] >> 7 != 0x7f && (ccValues[ctrlIdx][0] & 0x7f) != 0x7f)
                       refresh = applyCcValue(index, ctrlIdx, midiData[1]);
                   break;
            // Controllers 98 and 100 set the parameter's low 7 bits.
            case 98: case 100: ccValues[ctrlIdx][0] = (ccValues[ctrlIdx][0] & 0x3f80) | midiData[2]; break;
            // Controllers 99 and 101 set the parameter's high 7 bits.
            case 99: case 101: ccValues[ctrlIdx][0] = (ccValues[ctrlIdx][0] & 0x7f) | (midiData[2] << 7); break;
            default: break;
            }
        }
        // Every remaining template on the same channel and number is moved to the input's value.
        for (int j = 0; padMessages[index] != null && j < padMessages[index].length; j++) {
            // matchesChannel applies the pad's override before comparing.
            if (DeviceUtils.isPlaceholder(padMessages[index][j]) || !matchesChannel(midiData[0], padMessages[index][j][0], index)) continue;
            // Templates of 9 bytes or more are RPN/NRPN sequences, handled by applyCcValue
            // instead.
            if (midiData[1] != padMessages[index][j][1] || padMessages[index][j].length >= 9) continue;

            // A control change template with byte 2 of 0 to 3 is a relative encoder, that byte
            // being the encoder mode sendValue reads, so the raw value is passed on.
            if ((padMessages[index][j][0] & 0xff) == 0xb0 && padMessages[index][j][2] <= 3) {
                ((MultiSlider) getPad(index)).sendValue(j, midiData[2] & 0x7f, 0);
                refresh = true;
            } else {
                // Other templates scale by their maximum in byte 2: template b0 07 64 (maximum
                // 100) and input 50 give 0.5.
                float position = (float) midiData[2] / padMessages[index][j][2];
                // Note off always sets the slider to 0.
                if ((midiData[0] & 0xf0) == 0x80) position = 0.0F;
                ((MultiSlider) getPad(index)).sendValue(j, position, 1);
                refresh = true;
            }
        }
        return refresh;
    }

    /**
     * Moves 14-bit RPN/NRPN controls whose parameter number equals the one assembled for this
     * channel.
     */
    private boolean applyCcValue(int index, int channel, int controller) {
        boolean refresh = false;
        for (int j = 0; padMessages[index] != null && j < padMessages[index].length; j++) {
            // The template's parameter is built from byte 2 (MSB) and byte 4 (LSB); a controller-6
            // event is skipped for templates that end with a controller-38 LSB, which wait for
            // their LSB instead.
            if (padMessages[index][j].length >= 9 && (padMessages[index][j][0] & 0xff) == (channel | 0xb0)
                    && (padMessages[index][j][2] << 7 | padMessages[index][j][4]) == ccValues[channel][0]
                    && (controller != 6 || padMessages[index][j][7] != 38)) {
                // Assembled 14-bit data of this channel.
                float value = ccValues[channel][1];
                // Divided by the template's maximum (byte 6 MSB, byte 8 LSB): data 8192 with
                // maximum 16383 gives about 0.5.
                float position = value / (padMessages[index][j][8] | padMessages[index][j][6] << 7);
                ((MultiSlider) getPad(index)).sendValue(j, position, 1);
                refresh = true;
            }
        }
        return refresh;
    }

    @Override
    protected void onConnectionLost() {
        // Without a DAW controller there is no state to copy.
        if (bankController == null) return;
        try {
            for (int i = 0; i < 4; i++) {
                PadStore gc = getPad(i);
                // Only slider pads carry DAW-bound controls.
                if (gc == null || !(gc instanceof MultiSlider)) continue;
                MultiSlider ms = (MultiSlider) gc;

                for (int j = 0; padMessages[i] != null && j < padMessages[i].length; j++) {
                    // Meta types 0x10 to 0x16 are bound to DAW state; the others have nothing to
                    // restore.
                    if ((padMessages[i][j][0] & 0xff) == 0xff && (padMessages[i][j][1] & 0xff) >= 0x10 && (padMessages[i][j][1] & 0xff) <= 0x16) {
                        int i1 = padMessages[i][j][2];
                        final int type = padMessages[i][j][1] & 0xff;
                        switch (type) {
                        case 0x10:
                            // Keys above trackKeyBase are track buttons: the first 40 are 8 tracks
                            // by 5 buttons, the next 4 act on the selected track.
                            if (i1 > Daw.trackKeyBase) { // DAW track buttons
                                // trackKeyBase + 12 gives track 2; keys from + 40 on use the
                                // selected track.
                                final int track = i1 < Daw.trackKeyBase + 40 ? (i1 - Daw.trackKeyBase) / 5 : bankController.getSelectedTrack();
                                final int target = bankController.getTrackFlags(track);
                                // A negative result means no flags exist for that track, and the
                                // control keeps its value.
                                if (target < 0) break;
                                int b;
                                // Within the 5-button blocks the bit is the position in the block:
                                // base + 12 gives bit 2.
                                if (i1 < Daw.trackKeyBase + 40) {
                                    b = (i1 - Daw.trackKeyBase) % 5;
                                } else {
                                    // The four selected-track buttons use bits 0, 1, 2 and 4,
                                    // position 3 being moved to 4.
                                    b = (i1 - (Daw.trackKeyBase + 40)) % 4;
                                    if (b == 3) b = 4;
                                }
                                ms.sendValue(j, ((1 << b) & target) != 0 ? 1f : 0f, 0);
                                break;
                            }
                            // Other keys show the controller's key state for that id.
                            ms.sendValue(j, bankController.getKeyState(-1, i1), 0);
                            break;
                        case 0x11: case 0x12: {
                            // Track 9 means the currently selected track.
                            if (i1 == 9) i1 = bankController.getSelectedTrack();
                            float ff;
                            // Faders are normalised by the controller's maximum; encoder values
                            // pass through as they are.
                            if (type == 0x11) ff = (float) bankController.getFaderValue(i1, false) / bankController.getFaderMax();
                            else ff = bankController.getEncoderValue(i1);

                            ms.sendValue(j, ff, 0);
                            // The value is also kept in the shared slider table, at the index
                            // mapPadIndex gives for this pad.
                            ObjectTunnel.sliderValues[mapPadIndex(i)][j] = ff;
                            break;
                        }
                        // Type 0x14 display text: track in the low nibble, line in bits 4 to 6.
                        case 0x14: {
                            int track = i1 & 0xf;
                            if (track == 9) track = bankController.getSelectedTrack();
                            final int ccLine = (padMessages[i][j][2] >> 4) & 7;

                            // Only templates without bit 0x80 show the DAW's own display lines;
                            // sysex-sourced text keeps the label buffers of source 1.
                            if ((padMessages[i][j][2] & 0x80) == 0) {
                                // Both display lines are re-read into source 0 of labelBuffers
                                // from the controller.
                                labelBuffers[0][0] = bankController.getDisplayLine(0).getBytes();
                                labelBuffers[0][1] = bankController.getDisplayLine(1).getBytes();
                                // Tracks 0 to 7 show their 7-character cell, higher values the
                                // whole line.
                                if (track < 8) {
                                    ms.setLcdText(ccLine, track, new String(labelBuffers[0][ccLine], track * 7, 7));
                                    break;
                                }
                                // Track 8 shows the whole line.
                                ms.setLcdText(ccLine, 0, new String(labelBuffers[0][ccLine]));
                            }
                            break;
                        }
                        default:
                            break;
                        }
                    }
                }
            }
        } catch (Exception x) {x.printStackTrace();}
    }

    /**
     * Returns the controller node for the given pad in the current midi map, creating it if needed
     * @param n
     * @return
     */
    protected Element getControllerNode(int n) {
        Element xmlParent;
        // Only modes 4, 6 and 3 have an editable controller element; any other mode returns null.
        if (mode == 4) {
            xmlParent = ObjectTunnel.getMidiMap().layoutDocument.getDocumentElement();
            xmlParent = MidiMapIO.getOrCreateChild(xmlParent, "xy-pads", -1, true);
            // Each step looks up or creates its child through getOrCreateChild, so repeated calls
            // reach the same element; in mode 4 the per-pad child is picked by n.
            xmlParent = MidiMapIO.getOrCreateChild(xmlParent, "", n, true);
            return MidiMapIO.getOrCreateChild(xmlParent, "controller", -1, true);
        } else if (mode == 3) {
            xmlParent = ObjectTunnel.getMidiMap().layoutDocument.getDocumentElement();
            xmlParent = MidiMapIO.getOrCreateChild(xmlParent, "keyboard", -1, true);
            return MidiMapIO.getOrCreateChild(xmlParent, "controller", -1, true);
        } else if (mode == 6) {
            xmlParent = ObjectTunnel.getMidiMap().layoutDocument.getDocumentElement();
            xmlParent = MidiMapIO.getOrCreateChild(xmlParent, "workshop", -1, true);
            return MidiMapIO.getOrCreateChild(xmlParent, "controller", -1, true);
        }

        // Callers such as getPadForEdit use this only for the side effect of creating the node.
        return null;
    }

    private byte[][] resizeBuffers(byte[][] recs, int newSize) {
        // newSize must be at least recs.length, or the copy throws; new slots start as null.
        byte[][] copy = new byte[newSize][];
        // Only the references are copied, so the inner arrays are shared with the old array.
        System.arraycopy(recs, 0, copy, 0, recs.length);
        return copy;
    }

    private boolean matchesChannel(byte msg0, byte msg1, int padID) {
        // Modes 4 and 6 compare full status bytes after applying the override to the template.
        if (mode == 4 || mode == 6) {
            // An absolute override replaces the template's channel; a relative one adds to it
            // through DeviceUtils.wrapIndex with bounds 0 and 15: template 0x92 with override 0x43
            // becomes 0x95.
            if (channelOverrides[padID] >= 0) msg1 = (byte) ((channelOverrides[padID] & 0x40) == 0 ? (msg1 & 0xf0) | channelOverrides[padID] : DeviceUtils.wrapIndex((msg1 & 0xf) + channelOverrides[padID], 0, 15, true) | (msg1 & 0xf0));
            if (msg0 == msg1) return true;
            // Control change and higher must match exactly.
            if ((msg0 & 0xff) >= 0xb0) return false;
            // Below 0xb0, a note-on or note-off template also accepts any such input on its
            // channel, so 0x85 matches the 0x95 above.
            if ((msg1 & 0xf0) <= 0x90 && (msg1 & 0xf) == (msg0 & 0xf)) return true;
        } else if (mode == 3) {
            // Mode 3 takes the override, or the base channel when none is set.
            int tmpChannel = channelOverrides[padID] >= 0 ? channelOverrides[padID] : getBaseChannel();
            // Same message type on that channel matches.
            if ((msg0 & 0xf0) == (msg1 & 0xf0) && (msg0 & 0xf) == tmpChannel) return true;
            if ((msg0 & 0xff) >= 0xb0) return false;
            // A note template also accepts note-off or polyphonic pressure input on that channel.
            if ((msg1 & 0xf0) <= 0x90 && (tmpChannel == (msg0 & 0xf))) return true;
        }
        return false;
    }

    private byte applyChannelOverride(byte byte0, int channelOverride) {
        // Relative overrides add their channel and stop at 15 instead of wrapping: 0x93 with 0x45
        // gives 0x98 and 0x9c with 0x45 gives 0x9f; an absolute 0x07 turns 0x93 into 0x97.
        return (byte) (((channelOverride & 0x40) != 0 ? Math.min(0xf, (byte) (byte0 & 0xf) + (channelOverride & 0xf)) : channelOverride & 0xf) | (byte) (byte0 & 0xf0));
    }

    public PadStore getPadForEdit(int index) {
        // Launch-pad indices (below 3 for KeyboardActivity, below 2 otherwise) are not editable
        // this way and return null.
        if (index < (this instanceof KeyboardActivity ? 3 : 2)) return null;
        // The result is discarded; the call only creates the controller node if it is missing.
        getControllerNode(index); // makes sure the node exists
        return getPadOrNull(index);
    }

    /**
     * Opens the dialog to edit the message of a pad control.
     * @param row
     */
    protected void openPadEditor(final int row, int pstId) {
        try {
            // A negative control id for the target already selected does nothing: row 2 with id -1
            // gives (-1 << 8) | 2 = -254.
            if (pstId < 0 && selectedTarget == ((pstId << 8) | row)) return;

            // Hook for subclasses; empty in this class.
            onEditPrepare(row);

            boolean isLPadMgr = getPad(row) instanceof LaunchPad;
            boolean selectGroup = false;
            // -2 on a slider pad asks to edit the group: it is treated as control 0 and the group
            // is selected after showing.
            if (!isLPadMgr && pstId == -2) {
                pstId = 0;
                selectGroup = true;
            }
            // Control index in bits 8 and up, pad index in bits 0 to 1, as in selectedTarget.
            final int targetBits = pstId << 8;
            final int target = selectedTarget = row | targetBits;
            // The colour choices are given only to launch pads and not at all in mode 6.
            int[] targetOutput = new int[]{PadColors.get(1), PadColors.get(0), PadColors.get(12)};
            if (mode == 6) targetOutput = null;

            // An open dialog is reused for the new target instead of building another.
            if (dialog != null) {
                // Touching the control being edited again either does nothing (launch pads) or
                // selects the control's parent group.
                if (padEditor.getTarget() == target) {
                    if (isLPadMgr) return;
                    // selectParentGroup returns null when there is no group, and the editor then
                    // moves on as for a new target.
                    MultitouchContainer tmp = ((MultiSlider) getPad(row)).selectParentGroup(pstId);
                    if (tmp != null) {
                        padEditor.editGroup(tmp, tmp.getNode(), row);
                        return;
                    }
                } else if (!isLPadMgr) {
                    // A different target on a slider pad clears the old selection first.
                    try {((MultiSlider) getPad(row)).resetSelection();} catch (Exception e) {}
                }

                // reuse the open dialog for the new target
                if (pstId > padMessages[row].length - 1) padMessages[row] = resizeBuffers(padMessages[row], getPad(row).getCount());
                if (pstId >= 0) {
                    // Edits of the previous control are committed before the editor switches;
                    // failures are ignored.
                    try {padEditor.commitEdits();} catch (Exception e) {}
                }
                // On this reuse path a control id of 0 or more is passed with bit 0x1000 set;
                // negative ids stay as they are.
                padEditor.showPad(row, getPad(row), pstId < 0 ? pstId : pstId | 0x1000, pstId < 0 ? null : padMessages[row][pstId], prefs.getInt("pe_tab", 1), isLPadMgr ? targetOutput : null);
                // Clears the highlight on every other pad.
                deselectOthers(row);
                // Remembers the control being edited: row 2 control 5 stores (2 << 4) | (5 << 8) |
                // 1 = 1313.
                if (pstId >= 0) putPref(xmlKeyPrefix + "_xmledit", (row << 4) | targetBits | 1);
                dialog.show();
                // Group editing starts only after the dialog is shown, with the first node of the
                // pad selected.
                if (selectGroup) {
                    MultiSlider ms = (MultiSlider) getPad(row);
                    ms.selectNode(null, 0);
                    padEditor.editGroup(ms.getSelectedGroup(), ms.getSelectedGroup().getNode(), row);
                }
                return;
            }
            // The editor view is inflated once and kept across dialogs until onDestroy releases
            // it.
            if (padEditor == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
                // Inflated without a parent; the dialog attaches it through setView.
                padEditor = (PadEditor) inflater.inflate(LayoutIds.padeditor, null);
            }

            try {
                // Guards the first open when padMessages was never created.
                if (padMessages == null) padMessages = new byte[4][][];
                // Ids out of range or negative give no template, and the editor starts empty.
                byte[] message = padMessages[row] == null || pstId < 0 || pstId >= padMessages[row].length ? null : padMessages[row][pstId];
                padEditor.showPad(row, getPad(row), pstId, message, prefs.getInt("pe_tab", 1), isLPadMgr ? targetOutput : null);
                deselectOthers(row);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The id is captured for the OK handler, which runs after this method has returned.
            final int tmpPad = pstId;
            // The dialog is built with three buttons: OK saves the map, Cancel reverts unsaved
            // edits and Done leaves edit mode.
            dialog = new AlertDialog.Builder(this, StyleIds.PadEditorTheme)
                    .setView(padEditor)
                    .setOnKeyListener(this)
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // The pad index comes from the editor's target, which can differ from the row
                    // the dialog opened for after a reuse.
                    final int pID = padEditor.getTarget() & 3;
                    // A pad without templates gets an empty array, 64 slots for pads 0 and 1, 18
                    // for the others.
                    if (padMessages[pID] == null) {
                        padMessages[pID] = new byte[pID > 1 ? 18 : 64][];
                    }
                    boolean removedPad;
                    Element movedGroup;
                    // A control id of 0 or more edits one control; negative ids edit a group or
                    // the pad.
                    if (tmpPad >= 0) {
                        removedPad = false;
                        try {
                            // commitEdits returns null when nothing changed, a placeholder, or a
                            // template whose first byte is a command: 0 insert, 1 delete pad, 2
                            // pad change, anything else the new template.
                            byte[] tmp = padEditor.commitEdits();
                            if (tmp != null) {
                                // A placeholder with no unsaved edits closes the dialog without
                                // saving.
                                if (DeviceUtils.isPlaceholder(tmp)) {
                                    // Only a clean map may skip the save, so layout changes from
                                    // drags still get written.
                                    if (dirtyFlags == 0) {
                                        putPref("pe_tab", padEditor.getSelectedTab());
                                        padEditor.clearTarget(false);
                                        dialog = null;
                                        // The edited control is highlighted again before
                                        // returning.
                                        if (getPad(pID) instanceof MultiSlider) getPad(pID).setPadValue(padEditor.getTarget() >> 8, (byte) 1);
                                        return;
                                    }
                                    movedGroup = null;
                                } else if (tmp[0] == 0) { // empty message, insert at index
                                    DeviceUtils.noop();
                                    // Inserts an empty template at the edited index and shifts the
                                    // rest: [a, b, c, d] with index 1 becomes [a, {}, b, c, d].
                                    byte[][] n = new byte[padMessages[pID].length + 1][];
                                    // Entries before the index keep their place.
                                    for (int i = 0; i < tmpPad; i++) n[i] = padMessages[pID][i];
                                    n[tmpPad] = new byte[]{};
                                    // Entries from the index on move up by one.
                                    for (int i = tmpPad; i < padMessages[pID].length; i++) n[i + 1] = padMessages[pID][i];
                                    padMessages[pID] = n;
                                    movedGroup = null;
                                } else if (tmp[0] == 1) { // delete whole pad
                                    // Deleting the whole pad also clears its stored values.
                                    removedPad = true;
                                    // The table index differs from the pad index in two cases: pad
                                    // 3 in mode 3 uses 4 and pad 2 in mode 6 uses 5.
                                    ObjectTunnel.clearPad(pID == 3 && mode == 3 ? 4 : pID == 2 && mode == 6 ? 5 : pID, (String[][]) null);
                                    try {
                                        // In mode 4 a pad left without child nodes stores its
                                        // preference flags, low 16 bits, and marks itself for
                                        // editing.
                                        if (mode == 4 && !getPad(pID).getXMLNode().hasChildNodes()) {
                                            putPref("" + pID, 0xffff & getPad(pID).getPreferenceFlags());
                                            putPref("xy_xmledit", pID << 4 | 1);
                                        } else if (mode == 4 && pID >= 2) {
                                            putPref("" + pID, 0xffff & getIntPref("" + pID, 0));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    String prefix = "";
                                    if (mode == 4) prefix = "";
                                    else if (mode == 6) prefix = "";
                                    // A deleted pad starts unscrolled the next time it is loaded.
                                    putPref(prefix + "_ms_scrollx_" + pID, 0);
                                    putPref(prefix + "_ms_scrolly_" + pID, 0);
                                    deselectOthers(-1);
                                    movedGroup = null;
                                } else if (tmp[0] == 2) { // pad change requested
                                    // Remembers the selected group node so it can be reselected
                                    // after the reload.
                                    movedGroup = ((MultiSlider) getPad(pID)).getSelectedGroup().getNode();
                                } else {
                                    // The control index from the editor's target, bits 8 and up.
                                    final int msgIndex = padEditor.getTarget() >> 8;
                                    // The new template replaces the old one in place.
                                    padMessages[pID][msgIndex] = tmp;
                                    if (getPad(pID) instanceof MultiSlider) {
                                        MultiSlider ms2 = (MultiSlider) getPad(pID);
                                        String prefix = "";
                                        if (mode == 4) prefix = "";
                                        else if (mode == 6) prefix = "";
                                        // Scroll positions are saved so the reload keeps the view
                                        // where it was.
                                        putPref(prefix + "_ms_scrollx_" + pID, ms2.getScrollPosition(0));
                                        putPref(prefix + "_ms_scrolly_" + pID, ms2.getScrollPosition(1));
                                    }
                                    movedGroup = null;
                                }
                            } else {
                                movedGroup = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            movedGroup = null;
                        }
                    } else {
                        // Group and pad edits are committed too, but only a one-byte {1} result in
                        // mode 4 on pads 1 and up acts, keeping the low 16 bits of the pad's
                        // preference.
                        byte[] tmp2 = padEditor.commitEdits();
                        if (mode == 4 && pID >= 1 && tmp2 != null && tmp2.length == 1 && tmp2[0] == 1) {
                            putPref("" + pID, getIntPref("" + pID, 0) & 0xffff);
                        }
                        movedGroup = null;
                        removedPad = false;
                    }

                    try {
                        // The map preference holds either a bare file name or a path; without one
                        // the default map under the app's external files directory is used.
                        String mapName = prefs.getString("midi_map", context.getExternalFilesDir(null) + "/midi_maps/default.xml");
                        // A name without a slash is resolved in the midi_maps folder: live.xml
                        // becomes <external files>/midi_maps/live.xml.
                        String path = mapName.indexOf("/") < 0 ? context.getExternalFilesDir(null) + "/midi_maps/" + mapName : mapName;
                        MidiMapIO.saveDocument(getPad(pID).getXMLNode().getOwnerDocument(), path);
                    } catch (Exception e) {
                        // Save failures are logged only for control edits (id not -1).
                        if (tmpPad != -1) {
                            e.printStackTrace();
                            System.out.println(getPad(pID));
                        }
                    }

                    try {
                        // After saving, the map on disk matches the document, so there are no
                        // unsaved edits left.
                        dirtyFlags = 0;
                        // Reloading rebuilds controls and templates from the saved XML.
                        reloadPad(pID, true);

                        putPref("pe_tab", padEditor.getSelectedTab());
                        padEditor.clearTarget(false);
                        dialog = null;

                        // Slider pads show the edited control again, or the moved group, and stay
                        // in edit mode 5.
                        if (getPad(pID) instanceof MultiSlider) {
                            if (movedGroup == null) {
                                getPad(pID).setPadValue(padEditor.getTarget() >> 8, (byte) 1);
                            } else {
                                ((MultiSlider) getPad(pID)).selectNode(movedGroup, padEditor.getTarget() >> 8);
                            }
                            setEditMode(5);
                        }
                        // Nothing stays selected once the dialog is gone.
                        selectedTarget = -1;

                        // After a pad deletion in the free variant with bit 0x8000 set, the
                        // removal of the other pads is applied again, without a warning.
                        if (removedPad && ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x8000) != 0) {
                            removePadsAndWarn(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        try {
                            putPref("pe_tab", padEditor.getSelectedTab());
                            // Only a map with unsaved edits is reverted and the pad reloaded.
                            if (dirtyFlags != 0) {
                                dirtyFlags = 0;
                                // revert returns the map to its last saved state, dropping drags
                                // and edits.
                                ObjectTunnel.getMidiMap().revert();
                                reloadPad(padEditor.getTarget() & 0x03, true);
                            }
                            padEditor.clearTarget(false);
                            // Restores the immersive screen mode the dialog may have disturbed.
                            applyImmersiveMode();

                            dialog = null;
                            selectedTarget = -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNeutralButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        try {
                            putPref("pe_tab", padEditor.getSelectedTab());
                            // Clears highlights on all pads; failures are ignored.
                            deselectOthers(-1);
                        } catch (Exception e) {}
                        padEditor.clearTarget(false);
                        dialog = null;
                        // -1 leaves edit mode; reason 2 shows the unsaved-edits notice when
                        // dirtyFlags is not 0.
                        applyEditMode(-1, 2);
                        selectedTarget = -1;
                        try {
                            // Removing the key means no control is remembered as being edited.
                            prefsEditor.remove(xmlKeyPrefix + "_xmledit");
                            prefsEditor.commit();
                        } catch (Exception e) {}
                    }
                }).show();

            // Non-compact CC channel mode wraps the dialog around its content (-2 is
            // WRAP_CONTENT).
            if (channelModeCC && !isCompactLayout) dialog.getWindow().setLayout(-2, -2);
            else if (channelModeCC || isCompactLayout) {
                if (isCompactLayout) {
                    // Compact layouts size by the shorter screen side: 540 px gives 405, 1080 px
                    // gives 702.
                    int min = Math.min(screenWidth, screenHeight);
                    // 75 percent up to 600 px, 65 percent above, height wrapping the content.
                    dialog.getWindow().setLayout((int) (min * (min <= 600 ? 0.75f : 0.65f)), -2);
                }
            } else {
                // An unreadable immersive preference counts as 0.
                int immersiveMode = 0;
                try {immersiveMode = Integer.parseInt(prefs.getString("immersive", "0"));} catch (Exception e) {}
                // Other layouts take 50 percent of the screen width in immersive mode, 52 percent
                // otherwise.
                dialog.getWindow().setLayout((int) (screenWidth * (immersiveMode > 0 ? 0.5f : 0.52f)), -2);
            }
            // Not cancelable, so the dialog closes only through its buttons or onKey.
            dialog.setCancelable(false);

            // Flag 32 (FLAG_NOT_TOUCH_MODAL) lets touches outside the dialog reach the pads behind
            // it.
            dialog.getWindow().setFlags(32, 32);
            // Flag 2 (FLAG_DIM_BEHIND) is cleared so the pads stay undimmed while editing.
            dialog.getWindow().clearFlags(2);
            // Failure to tint only leaves the default button colours.
            try {tintButtons((AlertDialog) dialog);} catch (Exception e) {}

            // Group and pad edits do not store an "_xmledit" entry.
            if (pstId >= 0) {
                prefsEditor.putInt(xmlKeyPrefix + "_xmledit", (row << 4) | targetBits | 1);
                prefsEditor.commit();
            }
            // The listener keeps the stored edit position, the dirty flag, the tab and the
            // dialog's position up to date.
            padEditor.setEditorListener(new PadEditor.EditorListener() {
                @Override
                public void onValueChanged(int id, int msgIndex, int changes) {
                    // Changes outside a control (negative index) are not recorded.
                    if (msgIndex < 0) return;

                    putPref(xmlKeyPrefix + "_xmledit", (id << 4) | (msgIndex << 8) | 1);
                    // Any positive change count marks unsaved edits, which Cancel will revert.
                    if (changes != -1 && changes > 0) dirtyFlags |= 1;
                }

                @Override
                public void onTabClicked(int id) {
                    try {
                        prefsEditor.putInt("pe_tab", padEditor.getSelectedTab());
                        prefsEditor.commit();
                    } catch (Exception e) {}
                }

                @Override
                public void onPositionChanged(int where, int unused) {
                    // -1 only shows the dialog again.
                    if (where == -1) {
                        dialog.show();
                        return;
                    }
                    // 17 centres the dialog; 0 keeps it there.
                    int gravity = 17;
                    if (channelModeCC) {
                        // In CC channel mode, 1 moves the dialog to the bottom (80), any other
                        // value to the top (48).
                        if (where != 0) gravity = where == 1 ? 80 : 48;
                    } else {
                        // Otherwise 2 moves it to the left (3), any other value to the right (5).
                        if (where != 0) gravity = where == 2 ? 3 : 5;
                    }
                    dialog.getWindow().setGravity(gravity);
                    // Stored so the next open in this activity keeps the position; onCreate
                    // removes the key.
                    putPref("pe_pos", where);
                }

                @Override
                public void onDoubleClick(int dialogButtonID) {
                    // The field is copied so a dialog closed in between cannot be clicked.
                    Dialog current = dialog;
                    if (current == null) return;
                    // Clicks the dialog button whose id the editor reports.
                    try {((AlertDialog) current).getButton(dialogButtonID).performClick();} catch (Exception e) {}
                }
            });

            // Group editing needs the dialog shown, so it starts last.
            if (selectGroup) {
                MultiSlider ms = (MultiSlider) getPad(row);
                ms.selectNode(null, 0);
                padEditor.editGroup(ms.getSelectedGroup(), ms.getSelectedGroup().getNode(), row);
            }

            applyEditFlags(4 | (dirtyFlags > 0 ? 3 : 0));

            // The stored position is applied with the same mapping as onPositionChanged; 0 keeps
            // it centred.
            final int keepPoz = getIntPref("pe_pos", 0);
            if (keepPoz == 0) return;
            if (channelModeCC) dialog.getWindow().setGravity(keepPoz == 1 ? 80 : 48);
            else dialog.getWindow().setGravity(keepPoz == 2 ? 3 : 5);
        } catch (IllegalStateException e) {
            // An IllegalStateException is handled by dismissing the dialog, detaching the editor
            // from its parent and opening again.
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e2) {}
            try {
                ((ViewGroup) padEditor.getParent()).removeView(padEditor);
                // The retry runs with the editor detached, so it can be attached to a new dialog.
                openPadEditor(row, pstId);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String sendValue(int index, int msgIndex, float value, int flags) {
        // Returns the text the slider shows for this value, "" to show nothing, or null.
        try {
            checkDeadline();
            // Flag 0x100 computes the text without sending anything.
            final boolean silent = (flags & 0x100) != 0;
            // Negative control indices are requests rather than controls: -1 opens search in
            // XYPadActivity, -2 the keyboard menu in KeyboardActivity.
            if (msgIndex < 0) {
                if (msgIndex == -1 && this instanceof XYPadActivity) {
                    onSearchRequested();
                } else if (msgIndex == -2 && this instanceof KeyboardActivity) {
                    ((KeyboardActivity) this).openKeyboardMenu();
                }
                return null;
            }
            // In edit mode, touch phases (negative values or flag 0x10000) start a drag or open
            // the editor instead of sending.
            if (!silent && (value < 0.0F || (0x10000 & flags) != 0) && awaitingMenuClose) {
                handler.removeMessages(8005);
                // A press (flags 1, or flag 0x10000 with value 1) queues the drag start 500 ms
                // later; releasing earlier cancels it.
                if (flags == 1 || (0x10000 & flags) != 0 && value == 1.0F) {
                    // long press starts dragging
                    Message message = Message.obtain(handler, 8005);
                    Bundle bundle = new Bundle();
                    bundle.putInt("", index);
                    bundle.putInt("", msgIndex);
                    bundle.putInt("", downPoint.x);
                    bundle.putInt("", downPoint.y);
                    message.setData(bundle);
                    // Message code 8005 is handled in processMessage, which starts the drag.
                    handler.sendMessageDelayed(message, 500L);
                }
                // A release (flags 0 with value -2, or flag 0x10000 with value 0) cancels the
                // pending drag and opens the editor.
                if (flags == 0 && value == -2.0F || (flags & 0x10000) != 0 && value == 0.0F) {
                    handler.removeMessages(8005);
                    // A release during a drag (mode 6) returns to mode 5 first.
                    if (activeKeyGroup == 6) {
                        setEditMode(5);
                    }
                    openPadEditor(index, msgIndex);
                }
                return null;
            }
            // Controls without a template send nothing and show no text.
            if (padMessages[index] == null || padMessages[index][msgIndex] == null) {
                return null;
            }
            // Both bits 0x10000 and 0x40000 must be set to carry a page offset.
            final int pageFlags = 0x50000 & flags;
            // The offset sits in bits 10 to 15: flags 0x50000 | (3 << 10) give 3.
            final int pageOffset = pageFlags == 0x50000 ? (flags >> 10) & 0x3f : 0;
            // Meta templates send DAW actions or call sendPadMessage; they return a percentage.
            if ((padMessages[index][msgIndex][0] & 0xff) == 0xff) {
                // Silent calls only produce the text.
                if (!silent) {
                    // Type 17 fader bound to a DAW track.
                    if (padMessages[index][msgIndex][1] == 17) {
                        // Without a DAW controller there is nothing to send and nothing to show.
                        if (bankController == null) {
                            return "";
                        }
                        // Values above 8 in the low nibble mean the selected track.
                        int track = padMessages[index][msgIndex][2] & 0xf;
                        // Track 8 is kept, only 9 and up map to the selected track.
                        if (track > 8) {
                            track = bankController.getSelectedTrack();
                        }
                        // -2 is a touch on the fader: the controller may handle it itself,
                        // otherwise track flag 32 follows flags.
                        if (value == -2.0F) {
                            // true from handleToggle means the controller used the touch.
                            if (controller.handleToggle(track, flags == 1, 0)) {
                                return null;
                            }
                            // flags carries press (1) or release (0) here.
                            bankController.setTrackFlag(track, 32, flags);
                            return null;
                        }
                        // -3 is a tap that pulses one track flag.
                        if (value == -3.0F) {
                            // Bits 4 and 5 of byte 2 choose the flag: 0 gives 8, 1 gives 1, 2
                            // gives 2, 3 gives 4.
                            final int n = (padMessages[index][msgIndex][2] >> 4) & 3;
                            if (n == 0) {
                                bankController.setTrackFlag(track, 8, 1);
                            } else if (n == 1) {
                                bankController.setTrackFlag(track, 1, 1);
                            } else if (n == 2) {
                                bankController.setTrackFlag(track, 2, 1);
                            } else if (n == 3) {
                                bankController.setTrackFlag(track, 4, 1);
                            }
                            // The flag is released 50 ms later on the slider view's thread, so the
                            // DAW sees a press and a release.
                            final int releaseTrack = track;
                            ((MultiSlider) getPad(index)).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Same mapping as the press above.
                                    if (n == 0) {
                                        bankController.setTrackFlag(releaseTrack, 8, 0);
                                    } else if (n == 1) {
                                        bankController.setTrackFlag(releaseTrack, 1, 0);
                                    } else if (n == 2) {
                                        bankController.setTrackFlag(releaseTrack, 2, 0);
                                    } else if (n == 3) {
                                        bankController.setTrackFlag(releaseTrack, 4, 0);
                                    }
                                }
                            }, 50L);
                            return null;
                        }
                        // Value 0 to 1 scaled to the controller's fader range.
                        int faderValue = (int) (bankController.getFaderMax() * value);
                        bankController.setFaderValue(track, faderValue);
                        // Stored in the map so the position can be restored.
                        ObjectTunnel.getMidiMap().storeFaderValue(track, faderValue);
                    } else if (padMessages[index][msgIndex][1] == 18) {
                        // Type 18 encoder; 9 means the selected track.
                        int track = padMessages[index][msgIndex][2];
                        if (track == 9) {
                            track = bankController.getSelectedTrack();
                        }
                        // -2 (touch) and -4 send nothing; -3 pulses flag 16.
                        if (value != -2.0F) {
                            if (value == -3.0F) {
                                bankController.setTrackFlag(track, 16, 1);
                                bankController.setTrackFlag(track, 16, 0);
                            } else if (value != -4.0F) {
                                // Other values are passed as a whole number; fractional parts are
                                // dropped.
                                bankController.setEncoderValue(track, (int) value);
                            }
                        }
                    } else if (padMessages[index][msgIndex][1] == 22) {
                        // Type 22: a touch sends a note on channel 0 whose number is the
                        // template's channel plus 104, with velocity 127 on press (flags 1) or 0
                        // on release.
                        if (value == -2.0F) {
                            // Channel 3 gives note 107.
                            sendBytes(new byte[]{-112, (byte) (padMessages[index][msgIndex][2] + 104), (byte) (flags * 127)});
                            return null;
                        }
                        // The bend is scaled by 16368: 0.5 gives 8184, sent as LSB 120 and MSB 63.
                        int bend = (int) (16368.0F * value);
                        // Only channels 0 to 15 are sent; other bytes send nothing.
                        if (padMessages[index][msgIndex][2] <= 15) {
                            sendBytes(new byte[]{(byte) (padMessages[index][msgIndex][2] | 0xe0), (byte) (bend & 0x7f), (byte) (bend >> 7)});
                        }
                    } else if (padMessages[index][msgIndex][1] == 24) {
                        // Type 24 step lists take the value as 0 to 127; negative touch values are
                        // ignored.
                        if (value >= 0.0F) {
                            sendPadMessage(index, msgIndex, (int) (127.0F * value));
                        }
                    } else if (padMessages[index][msgIndex][1] == 16 && pageFlags == 0x50000) {
                        // Type 16 with a page offset sends the key shifted by the page.
                        int key = padMessages[index][msgIndex][2] + pageOffset;
                        // Keys beyond the table send nothing.
                        if (key < Daw.keyCodes.length) {
                            sendDawKey(Daw.keyCodes[key], value > 0.0F ? 1 : 0);
                        }
                    } else {
                        // Other meta types go through sendPadMessage with the value cut to an
                        // integer.
                        sendPadMessage(index, msgIndex, (int) value);
                    }
                }
                // 0.5 shows as "50%".
                return (int) (value * 100.0F) + "%";
            }
            // Negative values without the relative encoder flag 0x20000 are touch events, not
            // values.
            if (value < 0.0F && (0x20000 & flags) == 0) {
                // -2 sends the control's separate "touch" message; other negative values send
                // nothing.
                if (value == -2.0F) {
                    // The XML element of the control holds the touch attribute.
                    Element element = getPad(index).getPadNode(msgIndex);
                    if (element == null) {
                        return null;
                    }
                    // A control without a touch message sends nothing.
                    byte[] touch = DeviceUtils.parseBytes(element.getAttribute("touch"));
                    if (touch == null) {
                        return null;
                    }
                    // Note and control change touches send value 0 on release (flags 0).
                    int status = touch[0] & 0xf0;
                    if (status != 0x90 && status != 0xb0) {
                        // A pitch-bend touch sets both data bytes to 64 on release.
                        if (status == 0xe0 && flags == 0) {
                            touch[2] = 64;
                            touch[1] = 64;
                        }
                    } else if (flags == 0) {
                        // Only the value byte is cleared; press keeps the attribute's value.
                        touch[2] = 0;
                    }
                    // Same channel rules as for regular sends.
                    if (channelOverrides[index] < 0 && mode == 3 && defaultChannel >= 0) {
                        touch[0] = (byte) (touch[0] & 0xf0 | defaultChannel);
                    } else if (channelOverrides[index] >= 0) {
                        touch[0] = applyChannelOverride(touch[0], channelOverrides[index]);
                    }
                    // The transpose shifts the touch message's byte 1.
                    if (transposeOffsets[index] >= 0) {
                        touch[1] = (byte) Math.min(127, touch[1] + transposeOffsets[index]);
                    }
                    sendBytes(touch);
                }
                // Other negative values return without sending.
                return null;
            }
            // Reuses msgBuffer when it has the template's length.
            if (msgBuffer == null || msgBuffer.length != padMessages[index][msgIndex].length) {
                msgBuffer = new byte[padMessages[index][msgIndex].length];
            }
            // lastValues grows to this pad's control count so msgIndex can index it.
            if (lastValues == null || lastValues.length < padMessages[index].length) {
                lastValues = new short[padMessages[index].length];
            }
            // The template is copied anew on every call, so in-place patches such as those of
            // prepareSysex never reach padMessages.
            System.arraycopy(padMessages[index][msgIndex], 0, msgBuffer, 0, msgBuffer.length);
            // Channel rules as in sendPadMessage; in mode 3 only the first status byte takes the
            // default channel.
            if ((msgBuffer[0] & 0xff) < 0xf0) {
                if (channelOverrides[index] < 0 && mode == 3 && defaultChannel >= 0) {
                    msgBuffer[0] = (byte) (msgBuffer[0] & 0xf0 | defaultChannel);
                } else if (channelOverrides[index] >= 0) {
                    msgBuffer[0] = applyChannelOverride(msgBuffer[0], channelOverrides[index]);
                    if (msgBuffer.length == 5 && (msgBuffer[3] & 0x80) != 0) {
                        msgBuffer[3] = applyChannelOverride(msgBuffer[3], channelOverrides[index]);
                    } else if (msgBuffer.length == 7 && (msgBuffer[5] & 0x80) != 0) {
                        msgBuffer[5] = applyChannelOverride(msgBuffer[5], channelOverrides[index]);
                    }
                }
            }
            // The template's status selects the scaling below.
            final int status = padMessages[index][msgIndex][0] & 0xf0;
            // Note off, note on and polyphonic pressure: the value becomes the velocity or
            // pressure.
            if (status == 0x80 || status == 0x90 || status == 0xa0) {
                // The page offset moves the note before the transpose is added.
                if (pageOffset > 0) {
                    msgBuffer[1] = (byte) (msgBuffer[1] + pageOffset);
                }
                if (transposeOffsets[index] >= 0) {
                    msgBuffer[1] = (byte) Math.min(127, msgBuffer[1] + transposeOffsets[index]);
                }
                // Byte 2 of the template is the maximum velocity.
                byte max = padMessages[index][msgIndex][2];
                // Maximum 127 and value 0.5 give 63.
                byte velocity = (byte) (int) (max * value);
                // Flag 0x10 snaps the velocity to eighths through quantizeVelocity.
                if ((flags & 0x10) != 0) {
                    velocity = quantizeVelocity(value, max);
                }
                msgBuffer[2] = velocity;
                if (!silent) {
                    // The same value as last time is not sent again unless flag 0x200 forces it.
                    if (lastValues[msgIndex] == velocity && (flags & 0x200) == 0) {
                        return String.valueOf(msgBuffer[2]);
                    }
                    lastValues[msgIndex] = (short) velocity;
                    sendBytes(msgBuffer);
                }
                return String.valueOf(msgBuffer[2]);
            }
            if (status == 0xb0) {
                // Flag 0x20000 marks a relative encoder step.
                if ((0x20000 & flags) != 0) {
                    // Values of exactly 1 or -1 are steps; the low 5 bits of flags add to the step
                    // size.
                    if (Math.abs(value) == 1.0F) { // relative encoder step
                        // Byte 2 of the template is the encoder's mode, 0 to 3.
                        byte encoderMode = padMessages[index][msgIndex][2];
                        // Mode 0: down sends 1 + s, up sends 65 + s, where s is flags & 0x1f.
                        if (encoderMode == 0) {
                            msgBuffer[2] = (byte) (value <= 0.0F ? (flags & 0x1f) + 1 : (flags & 0x1f) + 65);
                        } else if (encoderMode == 1) {
                            // Mode 1: centred on 64, down 63 - s, up 65 + s.
                            msgBuffer[2] = (byte) (value <= 0.0F ? 63 - (flags & 0x1f) : (flags & 0x1f) + 65);
                        } else if (encoderMode == 2) {
                            // Mode 2: down 1 + s, up 127 - s.
                            msgBuffer[2] = (byte) (value <= 0.0F ? (flags & 0x1f) + 1 : 127 - (flags & 0x1f));
                        } else if (encoderMode == 3) {
                            // Mode 3: controllers 32 and above are moved down by 32; up sends 1 +
                            // s, down 65 + s.
                            if (msgBuffer[1] >= 32) {
                                msgBuffer[1] -= 32;
                            }
                            // With s 0, mode 3 sends 1 for up and 65 for down.
                            msgBuffer[2] = (byte) (value > 0.0F ? (flags & 0x1f) + 1 : (flags & 0x1f) + 65);
                        }
                        sendBytes(msgBuffer);
                        return "";
                    }
                    // -3 on a mode-3 encoder is a push sent as a note: on with 127, then off with
                    // 0.
                    if (value == -3.0F && padMessages[index][msgIndex][2] == 3) {
                        // -112 is 0x90, note on on channel 0; the template's channel is replaced.
                        msgBuffer[0] = -112;
                        msgBuffer[2] = 127;
                        sendBytes(msgBuffer);
                        msgBuffer[2] = 0;
                        sendBytes(msgBuffer);
                        return "";
                    }
                }
                // RPN/NRPN templates scale over their data range; byte 1 of 101 or 99 is tested
                // directly here.
                if ((padMessages[index][msgIndex][0] & 0xf0) == 0xb0 && padMessages[index][msgIndex].length > 3
                        && (padMessages[index][msgIndex][1] == 101 || padMessages[index][msgIndex][1] == 99)) {
                    if (transposeOffsets[index] >= 0) {
                        msgBuffer[4] = (byte) Math.min(127, msgBuffer[4] + transposeOffsets[index]);
                    }
                    // The range is 14 bits (byte 6 as MSB, byte 8 as LSB) when byte 7 is 38, else
                    // byte 6 alone; maximum 16383 and 0.25 give 4095.
                    int rpnValue = (int) ((padMessages[index][msgIndex].length > 8 && padMessages[index][msgIndex][7] == 38 ? padMessages[index][msgIndex][6] << 7 | padMessages[index][msgIndex][8] : (int) padMessages[index][msgIndex][6])
                            * value);
                    // Repeated values are dropped unless flag 0x10000 is set.
                    if (rpnValue == lastValues[msgIndex] && (flags & 0x10000) == 0) {
                        return String.valueOf(rpnValue);
                    }
                    lastValues[msgIndex] = (short) rpnValue;
                    // 4095 is sent as MSB 31 and LSB 127.
                    if (msgBuffer.length > 8 && msgBuffer[7] == 38) {
                        msgBuffer[6] = (byte) (rpnValue >> 7);
                        msgBuffer[8] = (byte) (rpnValue & 0x7f);
                    } else {
                        msgBuffer[6] = (byte) rpnValue;
                    }
                    sendBytes(msgBuffer);
                    return String.valueOf(rpnValue);
                }
                // -1 for a plain controller, 0 for a bare bank select, 1 for a bank select with
                // more bytes after it.
                final int bankKind = bankSelectKind(msgBuffer);
                // A value of 0 sends a combined bank message not at all; other controllers are set
                // to 0.
                if (value == 0.0F) {
                    // "" clears the slider's text.
                    if (bankKind > 0) {
                        return "";
                    }
                    msgBuffer[2] = 0;
                }
                // The transpose moves the bank number (byte 2) for bank selects and the controller
                // number (byte 1) otherwise, after any page offset.
                if (transposeOffsets[index] >= 0) {
                    if (bankKind != -1) {
                        if (pageOffset > 0) {
                            msgBuffer[2] = (byte) (msgBuffer[2] + pageOffset);
                        }
                        msgBuffer[2] = (byte) Math.min(127, msgBuffer[2] + transposeOffsets[index]);
                    } else {
                        if (pageOffset > 0) {
                            msgBuffer[1] = (byte) (msgBuffer[1] + pageOffset);
                        }
                        msgBuffer[1] = (byte) Math.min(127, msgBuffer[1] + transposeOffsets[index]);
                    }
                }
                // A combined bank message is sent as its template holds it, without scaling.
                if (bankKind > 0) {
                    sendBytes(msgBuffer);
                    return "";
                }
                // Byte 2 of the template is the maximum.
                byte max = padMessages[index][msgIndex][2];
                // Maximum 127 at 0.5 gives 63.
                byte scaled = (byte) (int) (max * value);
                short last = (short) scaled;
                // Quantised to eighths when flag 0x10 is set.
                msgBuffer[2] = (flags & 0x10) != 0 ? quantizeVelocity(value, max) : scaled;
                // For a 14-bit pair the full value is kept for duplicate checks and its low 7 bits
                // go into byte 4.
                if (msgBuffer.length > 3 && DeviceUtils.is14Bit(msgBuffer)) {
                    // The range is byte 2 shifted up 7 plus byte 4: maximum 127 and 127 at 0.5
                    // give 8191, so byte 4 becomes 127.
                    last = (short) (int) (value * (max << 7 | padMessages[index][msgIndex][4]));
                    msgBuffer[4] = (byte) (last & 0x7f);
                }
                if (!silent) {
                    // Repeats are dropped unless flag 0x200 forces them.
                    if (lastValues[msgIndex] == last && (flags & 0x200) == 0) {
                        return String.valueOf(msgBuffer[2]);
                    }
                    lastValues[msgIndex] = last;
                    sendBytes(msgBuffer);
                }
                return String.valueOf(msgBuffer[2]);
            }
            // Program change and channel pressure send nothing at 0.
            if (status == 0xc0 || status == 0xd0) {
                if (value == 0.0F) {
                    return "";
                }
                // Byte 1 of the template is the maximum: 100 at 0.5 gives 50.
                msgBuffer[1] = (byte) (int) (value * padMessages[index][msgIndex][1]);
                if (transposeOffsets[index] >= 0) {
                    msgBuffer[1] = (byte) Math.min(127, msgBuffer[1] + transposeOffsets[index]);
                }
                if (!silent) {
                    sendBytes(msgBuffer);
                }
                return String.valueOf(msgBuffer[1]);
            }
            // Pitch bend: the template's bytes 1 and 2 hold the maximum as LSB and MSB.
            if (status == 0xe0) {
                // Maximum 16383 at 0.5 gives 8191, sent as LSB 127 and MSB 63.
                int bend = (int) ((padMessages[index][msgIndex][1] | padMessages[index][msgIndex][2] << 7) * value);
                msgBuffer[1] = (byte) (bend & 0x7f);
                msgBuffer[2] = (byte) (bend >> 7);
                if (!silent) {
                    if (lastValues[msgIndex] == bend && (flags & 0x200) == 0) {
                        return (int) (value * 200.0F - 100.0F) + "%";
                    }
                    lastValues[msgIndex] = (short) bend;
                    sendBytes(msgBuffer);
                }
                // The text spans -100 to 100 percent: 0.5 shows 0%.
                return (int) (value * 200.0F - 100.0F) + "%";
            }
            // System messages: sysex goes through prepareSysex.
            if (status == 0xf0) {
                if ((msgBuffer[0] & 0xff) == 0xf0) {
                    // prepareSysex may write into msgBuffer and returns it, or null to send
                    // nothing.
                    msgBuffer = prepareSysex(msgBuffer, value, flags);
                    if (msgBuffer == null) {
                        return null;
                    }
                } else if (msgBuffer.length == 1 && value == 0.0F) {
                    return null;
                }
                // A one-byte system message other than sysex is sent on press only.
                if (!silent) {
                    sendBytes(msgBuffer);
                }
                // Sysex and system messages show the value as a percentage.
                return (int) (value * 100.0F) + "%";
            }
        } catch (Exception e) {
            e.printStackTrace();
            DeviceUtils.logBytes(-1, msgBuffer);
            DeviceUtils.logBytes(-1, padMessages[index][msgIndex]);
        }
        return null;
    }

    /**
     * When true, prepareSysex logs its slot and scaling.
     */
    private boolean debugLog = false;

    /**
     * Writes a scaled value into the template at the first byte with its high bit set.
     * That byte holds the value type in bits 0-2 and its range in bits 3-6.
     *
     * @param midi    The message template.
     * @param value   The value to scale to (up to 1.0f).
     * @param flags   Only logged.
     * @return The resulting MIDI message, or null.
     */
    protected byte[] prepareSysex(byte[] midi, float value, int flags) {
        // Values above 1 send nothing.
        if (value > 1.f) {return null;}
        int sx = -1;
        // The slot is the first byte with its high bit set between index 1 and the last byte, so
        // the final 0xf7 is never taken.
        for (int i = 1; i < midi.length - 1; i++) {
            if ((midi[i] & 0x80) != 0) {
                sx = i;
                break;
            }
        }

        if (debugLog) DeviceUtils.logIfVerbose(-1, "cslot " + sx + " value " + value + " flags " + flags);
        // A template without a slot is sent as it is, but not at 0, so such sysex goes out on
        // press only.
        if (sx == -1) {return value == 0.f ? null : midi;}
        // Bits 0 to 2 of the slot are the value type: 0 absolute, 1 relative.
        byte modeType = (byte) (midi[sx] & 0x07);
        // Negative values set the slot of absolute types to 0.
        if (modeType != 1 && value < 0) {
            midi[sx] = (byte) 0x00;
            return midi;
        }
        // Bits 3 to 6 are the range or layout: slot 0x88 gives type 0, range 1.
        byte modeRange = (byte) ((midi[sx] & 0x78) >> 3);
        // ControllerChannel gives the maximum for the type and range.
        int modeMax = ControllerChannel.maxValueFor(modeType, modeRange);

        // The fraction scales to the maximum; the remaining bytes of the template stay as they
        // are.
        int valInt = (int) (modeMax * value);
        if (debugLog) {
            DeviceUtils.logIfVerbose(-1, "alter sx modType: " + modeType + " modRange: " + modeRange + " value: " + value + " max: " + modeMax);
        }

        // Absolute values are written as one byte or split into two 7-bit halves at the positions
        // the range selects.
        if (modeType == 0) {
            switch (modeRange) {
                case 0:                // 7_bit
                    midi[sx] = (byte) (valInt & 0x7f);
                    break;
                case 1:                // 14-bit LSB MSB
                    // Two-byte layouts need the second byte before the final one; 300 written LSB
                    // first gives 44 then 2.
                    if (sx <= midi.length - 3) {
                        midi[sx] = (byte) (valInt & 0x7f);
                        midi[sx + 1] = (byte) ((valInt >> 7) & 0x7f);
                    }
                    break;
                case 2:                // 14-bit MSB LSB
                    if (sx <= midi.length - 3) {
                        midi[sx] = (byte) ((valInt >> 7) & 0x7f);
                        midi[sx + 1] = (byte) (valInt & 0x7f);
                    }
                    break;
                case 3:                // 14-bit LSB, one byte apart from MSB
                    // Layouts 3 and 4 keep one byte between the halves, so they need one more byte
                    // of room.
                    if (sx <= midi.length - 4) {
                        midi[sx] = (byte) (valInt & 0x7f);
                        midi[sx + 2] = (byte) ((valInt >> 7) & 0x7f);
                    }
                    break;
                case 4:                // 14-bit MSB, one byte apart from LSB
                    if (sx <= midi.length - 4) {
                        midi[sx] = (byte) ((valInt >> 7) & 0x7f);
                        midi[sx + 2] = (byte) (valInt & 0x7f);
                    }
                    break;
            }
        } else if (modeType == 1) {
            switch (modeRange) {
                case 0:
                case 3:
                    // Relative types send an up or down code: any scaled value of at least 1 sends
                    // up (0x7f), otherwise 0x01.
                    midi[sx] = (byte) (valInt > .5f || value >= 64f ? 0x7f : 0x01);
                    break;
                case 1:
                    // Range 1 centres on 0x40: up 0x41, down 0x3f.
                    midi[sx] = (byte) (valInt > .5 || value >= 64f ? 0x41 : 0x3f);
                    break;
                case 2:
                    // Range 2: up 0x41, down 0x01.
                    midi[sx] = (byte) (valInt > .5f || value >= 64f ? 0x41 : 0x01);
                    break;
                default:
                    // Other relative ranges write 0.
                    midi[sx] = 0;
                    break;
            }
        }

        // The template array itself is returned with its slot patched.
        return midi;
    }

    private byte quantizeVelocity(float position, byte max) {
        // Step 16 for a full range; otherwise max / 8 in whole numbers, so maximum 100 gives step
        // 12.
        int step = max >= 127 ? 16 : Math.round(max / 8);
        // The nine eighths 0 to 1.0 are checked in order.
        for (int i = 0; i < 9; i++) {
            // Positions within 0.05 of an eighth snap to it: 0.52 snaps to 0.5.
            if (Math.abs(position - i * 0.125F) < 0.05F) {
                // Maximum 127 at 0.5 gives 64; 1.0 gives 128, capped at 127.
                return (byte) Math.min(127, i * step);
            }
        }
        // Between eighths the velocity is 1, or 0 at zero and below.
        return (byte) (!(position <= 0.0F) ? 1 : 0);
    }

    private void tintButtons(AlertDialog dialog) {
        try {
            // The theme's accent colour is applied to all three buttons.
            int accent = getAccentColor(this);
            // -1, -2 and -3 are the positive, negative and neutral buttons.
            if (dialog.getButton(-1).getCurrentTextColor() != accent) {
                dialog.getButton(-1).setTextColor(accent);
                dialog.getButton(-2).setTextColor(accent);
                dialog.getButton(-3).setTextColor(accent);
            }
            // -16777216 is 0xFF000000, opaque black.
            dialog.getButton(-1).setBackgroundColor(-16777216);
            dialog.getButton(-2).setBackgroundColor(-16777216);
            dialog.getButton(-3).setBackgroundColor(-16777216);
        } catch (Exception e) {}
    }

    private int getAccentColor(Context context) {
        // From API 21 the framework attribute is used; older systems look up an app attribute of
        // the same name.
        int attr = Build.VERSION.SDK_INT >= 21 ? android.R.attr.colorAccent
                : context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
        TypedValue value = new TypedValue();
        // Resolves the attribute through the theme; data holds the colour.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Override
    public void onUnhandledTouch(MotionEvent event, final int pointerIndex) {
        // Indices outside the event's pointers are ignored.
        if (pointerIndex < 0 || pointerIndex >= event.getPointerCount()) return;
        // The action of this pointer, not of the whole event.
        final int action = TouchUtils.getTouchState(event, pointerIndex);
        // Up and down points are stored; downPoint is where a long-press drag begins.
        if (action == MotionEvent.ACTION_UP) {
            currentPoint.set((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
        } else if (action == MotionEvent.ACTION_DOWN) {
            downPoint.set((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
        }

        if (action == MotionEvent.ACTION_UP) {
            final long now = System.currentTimeMillis();
            // In edit mode, two touch releases on the background within 350 ms leave edit mode.
            if (awaitingMenuClose || activeKeyGroup != -1) {
                // double tap leaves edit mode
                if (now - lastInputTime < 350) {
                    applyEditMode(-1, 2);
                    awaitingMenuClose = false;
                    return;
                }
                // The time is stored only in edit mode, so taps outside it never count.
                lastInputTime = now;
            }
        }

        // Everything that did not end edit mode is passed on to swipe handling.
        handleSwipe(action, event, pointerIndex);
    }

    public void setEditModeFor(PadStore tgt, int editMode) {
        // The mode is stored before the pad is told.
        this.activeKeyGroup = editMode;
        tgt.setEditMode(editMode);
        // Mode 5 keeps the editor open; other modes, such as the drag mode 6, dismiss it.
        if (editMode == 5) return;
        if (dialog != null) dialog.dismiss();
    }

    private void applyEditFlags(int flags) {}

    protected void openXmlEditor(PadStore pad) {}

    @Override
    public void setEditMode(int editMode) {
        // Reason 0 never shows the unsaved-edits notice.
        applyEditMode(editMode, 0);
    }

    public void applyEditMode(int editMode, int reason) {
        // The base activity and every present pad get the same mode.
        super.setEditMode(editMode);
        for (int i = 0; i < 4; i++) {
            PadStore pad = getPad(i);
            if (pad != null) pad.setEditMode(editMode);
        }
        // -1 ends edit mode and dismisses any open dialog.
        if (editMode == -1) {
            awaitingMenuClose = false;
            try {
                dialog.dismiss();
            } catch (Exception e) {}
            // The condition reduces to unsaved edits with reason 2, which the Done button passes.
            if ((dirtyFlags == 0 || reason != 1) && dirtyFlags != 0 && reason == 2) {
                Toast.makeText(this, "You have unsaved edits...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void deselectOthers(int pID) {
        // The pad given is skipped; -1 clears all four.
        for (int i = 0; i < 4; i++) {
            if (i == pID) continue;
            try {
                // -1 clears the pad's selection; missing pads throw and are ignored.
                getPad(i).setPadValue(-1, (byte) 0);
            } catch (Exception e) {}
        }
    }

    /**
     * Empty in this class, so reloadPad does nothing unless this is overridden.
     */
    protected void loadPadMap(int index, boolean clear, int newIndex) {}

    /**
     * The identity here; onConnectionLost uses it to index ObjectTunnel.sliderValues.
     */
    protected int mapPadIndex(int index) {
        return index;
    }

    /**
     * Returns null in this class, so every pad lookup above yields null unless it is overridden.
     */
    protected PadStore getPad(int index) {
        return null;
    }

    /**
     * Returns null in this class; getPadForEdit returns its result.
     */
    protected PadStore getPadOrNull(int index) {
        return null;
    }

    /**
     * Called by openPadEditor before anything else; empty here.
     */
    protected void onEditPrepare(int index) {}

    /**
     * Run by type-32 commands with byte 2 equal to 8; empty here.
     */
    protected void handlePadAction(int index) {}

    protected void toggleEditMode(int request) {
        // Only negative requests act; zero or above do nothing.
        if (request < 0) {
            // When edit mode is on, a request ends it, closes the editor and forgets the
            // remembered edit positions.
            if (awaitingMenuClose) {
                try {
                    prefsEditor.putInt("pe_tab", padEditor.getSelectedTab());
                    prefsEditor.commit();
                    applyImmersiveMode();
                } catch (Exception e) {}
                awaitingMenuClose = false;
                setEditMode(-1);
                try {
                    dialog.dismiss();
                } catch (Exception e) {}
                dialog = null;
                try {
                    // Both per-screen edit keys are removed.
                    prefsEditor.remove("wb_xmledit");
                    prefsEditor.remove("xy_xmledit");
                    prefsEditor.commit();
                } catch (Exception e) {}
                deselectOthers(-1);
                return;
            }
            // Otherwise edit mode 5 starts; -1 also shows the help text.
            setEditMode(5);
            if (request == -1) {
                Toast.makeText(getActivityContext(),
                        "Touch a control to edit its properties.\r\nUse the 'Done' button, touch the menu or doble-tap background again to exit edit mode",
                        Toast.LENGTH_LONG).show();
            }
            // Marks edit mode as active; onUnhandledTouch and sendValue check this flag.
            awaitingMenuClose = true;
        }
    }

    protected int indexOfEncoder(int encoder) {
        // filteredEncoders must be set, as onCreate does.
        for (int i = 0; i < filteredEncoders.length; i++) {
            if (encoder == filteredEncoders[i]) return i;
        }
        // An unknown encoder maps to position 0.
        return 0;
    }

    /** Flat DAW control ids (see DawProfile.controlIds): pad keys below trackKeyBase are named controls, then 8 tracks x 5 buttons. */
    static class Daw extends DawProfile {
        /**
         * Track keys start here: trackKeyBase + 5 * track + bit for tracks 0 to 7, then + 40 to +
         * 43 for the selected track.
         */
        static final int trackKeyBase = MIDI_CMD_BASE;
        /**
         * keyCodes indexes the flat key list that type-16 templates use; functionKeyIds is
         * searched by indexOfFunctionKey.
         */
        static final int[] keyCodes = controlIds, functionKeyIds = buttonIds;
    }

    /** The profile gets the first chance at the key, as in handleKey. */
    protected void sendDawKey(int id, int value) {
        // A true result from the controller ends the handling; otherwise the key goes to
        // handleCsfKey.
        if (controller != null && controller.handleButtonEvent(id, value, false, false)) return;
        handleCsfKey(id, value);
    }

    /**
     * Visibility is passed straight to resetXmlEditPref.
     */
    protected void setEditControlsVisible(boolean visible) { resetXmlEditPref(visible); }

    /** After a resume the DAW bound controls take the controller's current state again. */
    protected void afterResume() { onConnectionLost(); }

    protected int indexOfFunctionKey(int key) {
        // processMessage compares template byte 2 with this position.
        for (int i = 0; i < Daw.functionKeyIds.length; i++) {
            if (key == Daw.functionKeyIds[i]) return i;
        }
        // -1 when the key is not a function key.
        return -1;
    }

    protected String ccName(int cc) {
        // Compact layouts get longer labels broken over lines, others short ones.
        switch (cc) {
            case 64:
                return isCompactLayout ? "Hold\nPedal" : "Hold";
            case 65:
                return isCompactLayout ? "Portamento" : "Porta";
            case 66:
                return isCompactLayout ? "Sustain\nPedal" : "Sustain";
            case 67:
                return isCompactLayout ? "Soft\nPedal" : "Soft";
            case 68:
                return isCompactLayout ? "Legato\nPedal" : "Legato";
            case 69:
                return isCompactLayout ? "Hold 2\nPedal" : "Hold2";
            case 120:
                return isCompactLayout ? "All\nSound\nOff" : "";
            case 121:
                return isCompactLayout ? "" : "CC Off";
            case 122:
                return isCompactLayout ? "Local\nControl" : "Local";
            case 123:
                return isCompactLayout ? "All\nNotes\nOff" : "Notes Off";
            case 124:
                return isCompactLayout ? "" : "";
            case 125:
                return isCompactLayout ? "" : "";
            case 126:
                return "Mono";
            case 127:
                return "Poly";
            default:
                // Other numbers show as themselves: 7 gives "7".
                return "" + cc;
        }
    }

    public void loadPreset(int padIndex, int presetIndex, int channel) {
        try {
            // Mode 3 and mode 6 use their own preset lists, other modes the general one.
            final boolean keyboard = mode == 3;
            final boolean workshop = mode == 6;
            // presetIndex must be within the chosen array, or the exception is printed and nothing
            // changes.
            String preset = getActivityContext().getResources()
                    .getStringArray(keyboard ? ResourceIds.ms_presets_kb : workshop ? ResourceIds.ms_presets_wb : ResourceIds.ms_presets)[presetIndex];
            PadStore pad = getPad(padIndex);
            Element xmlNode = pad.getXMLNode();
            // In mode 4 a "Clear" preset empties the node and ends there.
            if (mode == 4 && preset.indexOf("Clear") != -1) {
                if (xmlNode != null) {
                    xmlNode.removeAttribute("active");
                    while (xmlNode.hasChildNodes()) {
                        xmlNode.removeChild(xmlNode.getFirstChild());
                    }
                }
                return;
            }
            // A pad without XML gets the controller node of its mode and is loaded from it.
            if (xmlNode == null) {
                xmlNode = getControllerNode(padIndex);
                pad.loadPad(xmlNode, false);
            } else if (pad.getXMLNode() == null) {
                pad.loadPad(xmlNode, false);
            }
            // Layout attributes and all children are removed so the preset starts from an empty
            // node.
            xmlNode.removeAttribute("active");
            xmlNode.removeAttribute("orientation");
            xmlNode.removeAttribute("rotation");
            xmlNode.removeAttribute("width");
            xmlNode.removeAttribute("height");
            xmlNode.removeAttribute("screen");
            // Children are removed from the front until none are left.
            while (xmlNode.hasChildNodes()) {
                xmlNode.removeChild(xmlNode.getFirstChild());
            }
            // LayoutPresets handles the presets it knows; the rest are built by the loop below.
            if (LayoutPresets.applyPreset(preset, xmlNode, isCompactLayout, channel, mode)) {
                return;
            }
            if (keyboard) {
                int[] controllers = {};
            } else {
                int[] controllers = {};
            }
            // The 22 controller numbers the sound and effects preset assigns in order.
            int[] controllers = {4, 5, 8, 10, 11, 12, 13, 91, 92, 93, 94, 95, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79};
            String[] titles = {"", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", ""};
            // Encoder numbering starts at 0 when the preset name contains "encoder", at 1
            // otherwise.
            int encoderNumber = preset.toLowerCase().indexOf("encoder") != -1 ? 0 : 1;
            // The first pass runs with 32; each branch sets the real count during its first pass,
            // which the loop's condition then uses.
            int count = 32;
            int next;
            // next is set inside the body, so the continue in the encoder branch still advances.
            for (int i = 0; i < count; i = next) {
                // A new control element is added to the node for every pass.
                Element element = MidiMapIO.createChildWithId((Node) xmlNode, "control", -1);
                String type = "drawbar";
                // The default control number is 21 plus the index for preset index 2 (keyboard) or
                // 3 (others), and 12 plus the index for the rest.
                String midi = new StringBuilder().append("").append(DeviceUtils.toShortHex(channel)).append("")
                        .append(DeviceUtils.toShortHex((presetIndex == (keyboard ? 2 : 3) ? 21 : 12) + i)).append("").toString();
                // Default titles count from 1.
                next = i + 1;
                String title = String.valueOf(next);
                String controlMode = null;
                // Drawbar presets build 9 or 18 drawbars named from MusicTables.drawbarNames.
                if (preset.toLowerCase().indexOf("drawbar") != -1) {
                    int bankMode;
                    if (preset.toLowerCase().indexOf("") != -1) {
                        bankMode = 1;
                        count = 9;
                    } else if (preset.toLowerCase().indexOf("2 banks)") != -1) {
                        bankMode = 2;
                        count = 18;
                    } else {
                        bankMode = 0;
                        count = 9;
                    }
                    int modeBits;
                    // Bank mode 1 sets bit 64 on all nine, bank mode 2 only on the second nine of
                    // eighteen, bank mode 0 on none.
                    if (bankMode != 1 && (bankMode != 2 || i < 9)) {
                        modeBits = 0;
                    } else {
                        modeBits = 64;
                    }
                    // i % 9 repeats the names in each bank.
                    title = MusicTables.drawbarNames[i % 9];
                    // Positions 0, 1, 4, 6 and 7 in each bank also get bit 0x20.
                    if (i % 9 < 2 || i % 9 == 4 || i % 9 == 6 || i % 9 == 7) {
                        modeBits |= 0x20;
                    }
                    controlMode = String.valueOf(modeBits);
                } else if (preset.toLowerCase().indexOf("keyboard") != -1) {
                    // Keyboard presets: 6 controls on compact layouts, 5 otherwise.
                    count = isCompactLayout ? 6 : 5;
                    // The first two are pitch wheels, the rest small faders.
                    type = i < 2 ? "pitchwheel" : "small_fader";
                    // Compact layouts assign controllers 71 to 74 to indices 2 to 5; the others
                    // assign 71 and 72 and then 74 to index 4.
                    int cc = !isCompactLayout && i == 4 ? 74 : i - 2 + 71;
                    if (i == 0) {
                        midi = "" + DeviceUtils.toShortHex(channel) + "";
                    } else if (i == 1) {
                        midi = "" + DeviceUtils.toShortHex(channel) + "";
                    } else {
                        midi = "" + DeviceUtils.toShortHex(channel) + "" + DeviceUtils.toShortHex(cc) + "";
                    }
                    if (i == 0) {
                        title = "Pitch";
                    } else if (i == 1) {
                        title = "Mod.";
                    } else {
                        title = "" + (i - 2 + 71);
                    }
                    if (i == 1) {
                        controlMode = "0";
                    }
                } else if (preset.toLowerCase().indexOf("midi volume") != -1) {
                    // MIDI volume: 16 small faders, the index as the channel.
                    midi = "" + DeviceUtils.toShortHex(i) + "";
                    type = "small_fader";
                    controlMode = null;
                    // controlMode stays null so no mode attribute is written.
                    count = 16;
                } else if (preset.toLowerCase().indexOf("sound / fx") != -1) {
                    // Sound and effects: one small fader per controller in the list, on channel 0
                    // in mode 3.
                    count = controllers.length;
                    midi = new StringBuilder().append("").append(DeviceUtils.toShortHex(keyboard ? 0 : channel)).append("")
                            .append(DeviceUtils.toShortHex(controllers[i])).append("").toString();
                    title = titles[i];
                    type = "small_fader";
                } else if (preset.toLowerCase().indexOf("daw mixer") != -1) {
                    // DAW mixer presets set the width to -1 unless a width is given.
                    if (!xmlNode.hasAttribute("width")) {
                        xmlNode.setAttribute("width", "-1");
                    }
                    // A preset name containing "aster" adds a ninth fader.
                    count = preset.indexOf("aster") != -1 ? 9 : 8;
                    // Type 17 meta faders, the index as the track.
                    midi = "" + DeviceUtils.toShortHex(17) + "" + DeviceUtils.toShortHex(i);
                    type = "fader";
                    if (i == 8) {
                        title = "";
                    } else {
                        title = "";
                    }
                } else {
                    if (preset.toLowerCase().indexOf("encode") != -1 || preset.toLowerCase().indexOf("") != -1) {
                        boolean encoders = preset.toLowerCase().indexOf("encode") != -1;
                        // Encoder groups: 10 groups in mode 6, 5 otherwise.
                        count = mode == 6 ? 10 : 5;
                        element.setAttribute("type", "group");
                        element.setAttribute("margin", "4,0");
                        int perGroup;
                        // 5 encoders per group on compact layouts outside CC channel mode, else 4.
                        if (isCompactLayout && !channelModeCC) {
                            perGroup = 5;
                        } else {
                            perGroup = 4;
                        }
                        // encoderNumber runs on across groups, so the second group of four starts
                        // where the first ended.
                        for (int j = 0; j < perGroup; j++, encoderNumber++) {
                            Element encoder = MidiMapIO.createChildWithId((Node) element, "control", -1);
                            encoder.setAttribute("type", "encoder");
                            // Titles count from 0 for encoder presets and from 1 otherwise,
                            // continuing across groups.
                            encoder.setAttribute("title", String.valueOf((encoders ? 0 : 1) + i * perGroup + j));
                            encoder.setAttribute("midi",
                                    String.format(new StringBuilder().append("").append(DeviceUtils.toShortHex(channel)).append("")
                                    .append(encoders ? "" : "").toString(), Integer.valueOf(encoderNumber)));
                        }
                        // continue skips the common attributes below so the element stays a group.
                        continue;
                    }
                    if (preset.toLowerCase().indexOf("extender") != -1) {
                        // Extender presets: type 22 faders, one per channel index.
                        midi = "" + DeviceUtils.toShortHex(22) + "" + DeviceUtils.toShortHex(i);
                        type = "fader";
                        title = "";
                    } else if (preset.toLowerCase().indexOf("") != -1) {
                        midi = "" + DeviceUtils.toShortHex(channel) + "" + DeviceUtils.toShortHex(i) + "";
                        type = "small_fader";
                        title = "0|" + i;
                        controlMode = null;
                        count = 16;
                    }
                }
                // Common attributes of every non-group control.
                element.setAttribute("type", type);
                element.setAttribute("midi", midi);
                element.setAttribute("title", title);
                // Small controls in KeyboardActivity also get a color attribute.
                if (this instanceof KeyboardActivity && type.startsWith("small")) {
                    element.setAttribute("color", "");
                }
                // Only presets that set a mode write one.
                if (controlMode != null) {
                    element.setAttribute("mode", controlMode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void buildLaunchPadLayout(Element element, int cols, int rows, int layout, int channel, int scale, int baseNote) {
        // Size classes: 3 columns or fewer 0, 4 columns 1, 5 or 6 columns 2, more 3.
        int sizeIndex = cols <= 3 ? 0 : cols == 4 ? 1 : cols <= 6 ? 2 : 3;
        try {
            int layoutIndex;
            if (cols > 0 && rows > 0) {
                // Special grids get their own note map: 16 columns 4, 4 by 6 gives 5, 8 by 3 gives
                // 6.
                layoutIndex = cols == 16 ? 4 : cols == 4 && rows == 6 ? 5 : cols == 8 && rows == 3 ? 6 : sizeIndex;
            } else {
                // lp_numpads indexes the pad grids 1, 2, 3, 4, 6 and 8 (default 4).
                int[] sizes = {1, 2, 3, 4, 6, 8};
                // Without a given size the square size comes from lp_numpads: "3" gives sizes[3],
                // a 4 by 4 grid.
                cols = sizes[Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivityContext()).getString("lp_numpads", "3"))];
                layoutIndex = cols <= 3 ? 0 : cols == 4 ? 1 : cols <= 6 ? 2 : 3;
                // The fallback grid is square.
                rows = cols;
            }
            // Existing pads are removed so the grid is built from scratch.
            while (element.hasChildNodes()) {
                element.removeChild(element.getFirstChild());
            }
            element.removeAttribute("color");
            element.removeAttribute("");
            element.removeAttribute("");
            element.removeAttribute("");
            int startNote;
            // Layouts 6 and up start at baseNote; lower layouts start at 0.
            if (layout >= 6) {
                startNote = baseNote;
            } else {
                startNote = 0;
            }
            int scaleStep;
            int octave;
            int[] notes;
            int[] intervals;
            // Layouts 10 and 11 use the scale's intervals.
            if (layout >= 10 && layout <= 11) {
                intervals = getScale(scale);
                // Layout 11 precomputes all notes, from the bottom row upward.
                if (layout == 11) {
                    // One slot per pad, indexed like idx.
                    notes = new int[cols * rows];
                    scaleStep = -1;
                    octave = 0;
                    // Filled from the bottom row up and left to right: with intervals 0, 2, 4, 5,
                    // 7, 9, 11 and base 60 on 4 by 2, the bottom row gets 60 62 64 65 and the top
                    // 67 69 71 72.
                    for (int r = rows - 1; r >= 0; r--) {
                        for (int c = 0; c < cols; c++) {
                            scaleStep++;
                            // After the last interval the scale restarts one octave higher.
                            if (scaleStep >= intervals.length) {
                                octave += 12;
                                scaleStep = 0;
                            }
                            // Each note is the base plus the octave plus the interval.
                            int note = baseNote + octave + intervals[scaleStep];
                            // Notes above 127 are marked -1 and left unassigned.
                            if (note > 127) {
                                notes[r * cols + c] = -1;
                            } else {
                                notes[r * cols + c] = note;
                            }
                        }
                    }
                    startNote = baseNote;
                } else {
                    startNote = baseNote;
                    notes = null;
                    octave = 0;
                    scaleStep = -1;
                }
            } else {
                intervals = null;
                notes = null;
                octave = 0;
                scaleStep = -1;
            }
            // Note names are indexed by note number.
            String[] noteNames = getActivityContext().getResources().getStringArray(ResourceIds.notes);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int rowStart = r * cols;
                    int idx = rowStart + c;
                    // Each pad element is created with its grid index.
                    Element pad = MidiMapIO.createChildWithId((Node) element, "", idx);
                    if (layout == 1) {
                        // Layout 1 numbers the pads from 0.
                        pad.setAttribute("midi", "" + DeviceUtils.toShortHex(channel) + "" + DeviceUtils.toShortHex(idx));
                        pad.setAttribute("title", "" + idx);
                    } else if (layout == 2) {
                        String ch = DeviceUtils.toShortHex(channel);
                        // Layout 2 starts at 64: pad 5 gets 69.
                        rowStart += 64;
                        int note = rowStart + c;
                        pad.setAttribute("midi", "" + ch + "" + DeviceUtils.toShortHex(note));
                        pad.setAttribute("title", "" + note);
                    } else if (layout == 3) {
                        // Layout 3: the first two rows, or the first 8 pads in grids of two rows
                        // or fewer, are numbered by idx with titles "idx/0".
                        if (rows > 2 && r < 2 || rows <= 2 && idx < 8) {
                            pad.setAttribute("midi", "" + DeviceUtils.toShortHex(channel) + "" + DeviceUtils.toShortHex(idx) + "");
                            pad.setAttribute("title",
                                    new StringBuilder().append(isCompactLayout ? "Bank " : "").append(idx).append("/0")
                                    .toString());
                            pad.setAttribute("", "1");
                            pad.setAttribute("color", "");
                        } else if (mode == 4 && rows >= 6 && r == rows - 1) {
                            // In mode 4 with at least 6 rows, the bottom row's left half sets
                            // channels through type 33 pads.
                            if (c < cols / 2) {
                                if (c == 0) {
                                    // The first pad of that half has the title Org.Ch.
                                    pad.setAttribute("midi", "" + DeviceUtils.toShortHex(33) + "");
                                    pad.setAttribute("title", "Org.Ch.");
                                } else {
                                    // The other channel pads count up from the given channel, or
                                    // from 0 when the channel is 9 or above.
                                    pad.setAttribute("midi",
                                            new StringBuilder().append("").append(DeviceUtils.toShortHex(33)).append("")
                                            .append(DeviceUtils.toShortHex((channel < 9 ? channel : 0) + c)).toString());
                                    pad.setAttribute("title",
                                            new StringBuilder().append("").append((channel < 9 ? channel + 1 : 1) + c)
                                            .toString());
                                }
                                pad.setAttribute("", "3");
                                pad.setAttribute("color", "");
                            } else {
                                // The right half sets transposes through type 34 pads in steps of
                                // 16: with 8 columns, offsets 0, 16, 32 and 48.
                                pad.setAttribute("midi",
                                        "" + DeviceUtils.toShortHex(34) + "" + DeviceUtils.toShortHex((c - cols / 2) * 16));
                                // Titles show the offset.
                                pad.setAttribute("title", "Offs." + (c - cols / 2) * 16);
                                pad.setAttribute("", "4");
                                pad.setAttribute("color", "");
                            }
                        } else {
                            // The remaining pads count from 0 beginning at the third row, or from
                            // pad 8 in short grids.
                            pad.setAttribute("midi",
                                    new StringBuilder().append("").append(DeviceUtils.toShortHex(channel)).append("")
                                    .append(DeviceUtils.toShortHex(rows > 2 ? (r - 2) * cols + c : idx - 8)).toString());
                            pad.setAttribute("title",
                                    new StringBuilder().append("").append(rows > 2 ? (r - 2) * cols + c : idx - 8)
                                    .toString());
                            pad.setAttribute("", "2");
                        }
                        element.setAttribute("color", "");
                    } else if (layout == 4) {
                        // Layout 4: the first 8 pads are transport keys.
                        if (idx < 8) {
                            // setupTransportPad assigns the key and title for positions 0 to 7.
                            setupTransportPad(pad, idx, cols, rows);
                        } else if (rows > 1) {
                            // (r - 1) * cols + cols + c equals idx, so the note map is read at the
                            // pad's own index, offset by 36.
                            int noteIndex = (r - 1) * cols + cols + c;
                            pad.setAttribute("midi",
                                    "" + DeviceUtils.toShortHex(channel) + "" + DeviceUtils.toShortHex(MusicTables.padNoteMaps[layoutIndex][noteIndex] + 36) + "");
                            pad.setAttribute("title",
                                    getActivityContext().getResources().getStringArray(ResourceIds.notes)[MusicTables.padNoteMaps[layoutIndex][noteIndex] + 36]);
                        } else {
                            String ch = DeviceUtils.toShortHex(channel);
                            // A single row continues at note 36 from the ninth pad.
                            idx -= 8;
                            int note = idx + 36;
                            pad.setAttribute("midi", "" + ch + "" + DeviceUtils.toShortHex(note) + "");
                            pad.setAttribute("title", getActivityContext().getResources().getStringArray(ResourceIds.notes)[note]);
                        }
                        pad.removeAttribute("");
                        pad.removeAttribute("mode");
                        element.removeAttribute("");
                        element.setAttribute("color", "");
                        if (mode == 3) {
                            element.setAttribute("", "9");
                        }
                    } else if (layout == 5) {
                        // Layout 5: the first 6 pads are controllers 64 to 69.
                        if (idx < 6) {
                            String ch = DeviceUtils.toShortHex(channel);
                            // Pad 0 becomes controller 64.
                            idx += 64;
                            pad.setAttribute("midi", "" + ch + "" + DeviceUtils.toShortHex(idx) + "");
                            pad.setAttribute("title", ccName(idx));
                            pad.setAttribute("mode", "1");
                        } else {
                            // Pads 6 and 7 and from 16 on stay empty elements without attributes.
                            if (idx < 8 || idx >= 16) {
                                // continue skips the remaining attributes for this pad.
                                continue;
                            }
                            String ch = DeviceUtils.toShortHex(channel);
                            // Pads 8 to 15 become controllers 120 to 127.
                            idx += 112;
                            pad.setAttribute("midi", "" + ch + "" + DeviceUtils.toShortHex(idx) + "");
                            pad.setAttribute("title", ccName(idx));
                            // Controller 122 gets mode 1, the others mode 2.
                            pad.setAttribute("mode", idx == 122 ? "1" : "2");
                        }
                        pad.setAttribute("color", "");
                    } else if (layout == 6) {
                        // Layout 6: rows of 12 notes counting down the screen.
                        int note = startNote + (r * 12 + c);
                        if (note <= 127) {
                            pad.setAttribute("midi", "" + DeviceUtils.toShortHex(channel) + "" + DeviceUtils.toShortHex(note) + "");
                            pad.setAttribute("title", noteNames[note]);
                        }
                    } else if (layout == 7) {
                        // Layout 7: the same, starting at the bottom row: with base 36 and 4 rows
                        // the top row starts at 72.
                        int note = startNote + ((rows - 1 - r) * 12 + c);
                        if (note <= 127) {
                            pad.setAttribute("midi", "" + DeviceUtils.toShortHex(channel) + "" + DeviceUtils.toShortHex(note) + "");
                            pad.setAttribute("title", noteNames[note]);
                        }
                    } else if (layout == 8) {
                        // Layout 8: rows of 16 counting down.
                        int note = startNote + (r * 16 + c);
                        if (note <= 127) {
                            pad.setAttribute("midi", "" + DeviceUtils.toShortHex(channel) + "" + DeviceUtils.toShortHex(note) + "");
                            pad.setAttribute("title", noteNames[note]);
                        }
                    } else if (layout == 9) {
                        // Layout 9: rows of 16 from the bottom row up.
                        int note = startNote + ((rows - 1 - r) * 16 + c);
                        if (note <= 127) {
                            pad.setAttribute("midi", "" + DeviceUtils.toShortHex(channel) + "" + DeviceUtils.toShortHex(note) + "");
                            pad.setAttribute("title", noteNames[note]);
                        }
                    } else if (layout == 10) {
                        // Layout 10 steps through the scale pad by pad in reading order.
                        scaleStep++;
                        if (scaleStep >= intervals.length) {
                            octave += 12;
                            scaleStep = 0;
                        }
                        int note = startNote + octave + intervals[scaleStep];
                        // Notes outside 0 to 127 are left unassigned.
                        if (note <= 127 && note >= 0) {
                            pad.setAttribute("midi", "" + DeviceUtils.toShortHex(channel) + "" + DeviceUtils.toShortHex(note) + "");
                            pad.setAttribute("title", noteNames[note]);
                        }
                    } else if (layout == 11) {
                        // Layout 11 reads the notes built above.
                        int note = notes[idx];
                        if (note >= 0 && note <= 127) {
                            pad.setAttribute("midi", "" + DeviceUtils.toShortHex(channel) + "" + DeviceUtils.toShortHex(note) + "");
                            pad.setAttribute("title", noteNames[note]);
                        }
                    }
                }
            }
            // Layouts 1 and 2 set attributes on the grid element itself.
            if (layout == 1 || layout == 2) {
                element.setAttribute("", "1");
                element.setAttribute("color", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setupTransportPad(Element element, int position, int cols, int rows) {
        // Position 0 to 7 picks the DAW key, title and colour; grids of 6 columns or more use a
        // different set.
        String s = "";
        String s1 = "";
        int note = 54;
        int altNote = 51;
        String title = "";
        String color = "";
        int control;
        // Control numbers: position 0 gives 53 or 51, 1 gives 54 or 53, 2 gives 55 or 54, 3 gives
        // modelCode() or 55, 4 gives 51 or modelCode(), 5 gives 52, 6 gives 60 and 7 gives 61, the
        // first value for narrow grids.
        switch (position) {
            case 0:
                // Narrow grids use 53 for the first position.
                if (cols < 6) {
                    altNote = 53;
                }
                title = cols >= 6 ? "" : "";
                if (cols >= 6) {
                    control = altNote;
                    break;
                }
                color = "";
                control = altNote;
                break;
            case 1:
                if (cols >= 6) {
                    note = 53;
                }
                title = cols >= 6 ? "" : "";
                color = cols >= 6 ? "" : s1;
                control = note;
                break;
            case 2:
                if (cols < 6) {
                    note = 55;
                }
                title = cols >= 6 ? "" : "";
                color = cols >= 6 ? "" : s;
                control = note;
                break;
            case 3:
                {
                    // The model-dependent key goes to position 3 in narrow grids, position 4 in
                    // wide ones.
                    int project = cols >= 6 ? 55 : modelCode();
                    title = cols >= 6 ? "" : "";
                    color = cols < 6 ? "" : s;
                    control = project;
                    break;
                }
            case 4:
                if (cols >= 6) {
                    // Wide grids move the model key to position 4.
                    altNote = modelCode();
                }
                title = cols >= 6 ? "" : "";
                if (cols >= 6) {
                    color = "";
                }
                control = altNote;
                break;
            case 5:
                control = 52;
                title = "";
                break;
            case 6:
                control = 60;
                title = "";
                break;
            case 7:
                control = 61;
                title = "";
                break;
            default:
                // Other positions fall back to control 0.
                control = 0;
                color = "";
                break;
        }
        // A type 16 template with the chosen control as its key.
        element.setAttribute("midi", "" + DeviceUtils.toShortHex(16) + "" + DeviceUtils.toShortHex(control));
        element.setAttribute("title", title);
        element.setAttribute("", "1");
        element.setAttribute("color", "" + color);
    }

    protected void processMessage(Message message) {
        try {
            Bundle data = message.getData();
            // what is the code the callbacks above posted with.
            int what = message.what;
            // Code 33 skips the switch and goes straight to display handling.
            if (what != 33) {
                // Code 220 puts timecode text on templates that are quarter-frame (0xf1) or clock
                // (0xf8).
                if (what == 220) {
                    String text = data.getString("");
                    if (text != null) {
                        for (int i = mode == 3 ? 3 : 2; i < 4; i++) {
                            PadStore current = getPad(i);
                            // Only slider pads with templates are visited.
                            if (current != null && padMessages[i] != null && current instanceof MultiSlider) {
                                for (int j = 0; j < padMessages[i].length; j++) {
                                    // Each matching template gets the text as its label.
                                    if ((padMessages[i][j][0] & 0xff) == 0xf1 || (padMessages[i][j][0] & 0xff) == 0xf8) {
                                        ((MultiSlider) current).setLabelText(-1, j, text);
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                // Code 8005 comes from sendValue after a 500 ms long press and starts the drag.
                if (what == 8005) { // start dragging a control
                    Bundle dragData = message.getData();
                    MultiSlider slider = (MultiSlider) getPad(dragData.getInt(""));
                    // A selected controller or screen cannot be dragged, and a message says so.
                    if (slider.isControllerOrScreenSelected()) {
                        Toast.makeText(this, "Can't drag controller", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MultitouchComponent component = slider.getComponent(dragData.getInt(""));
                    int padID = dragData.getInt("");
                    // The control being dragged is selected as pad and index.
                    selectedTarget = dragData.getInt("") << 8 | padID;
                    // The drag carries the whole group when the touched control is the selection's
                    // cycle root.
                    boolean inGroup = slider.getSelectedGroup() != null && slider.getSelectionCycleRoot().equals(component);
                    // Mode 6 is the drag mode; it dismisses the editor dialog.
                    setEditModeFor(slider, 6);
                    // The drag starts at the recorded down point.
                    component.startDragging(dragData.getInt(""), dragData.getInt(""), inGroup ? slider.getSelectedGroup() : null);
                    // The slider's drag listeners follow the component; onComponentDropped ends
                    // the drag.
                    slider.setDragListeners(component);
                    return;
                }
                switch (what) {
                    case 0:
                        {
                            int[] intArray = data.getIntArray("chState");
                            if (intArray == null) {
                                return;
                            }
                            // The controller may read the channel state first.
                            if (controller != null) {
                                controller.acceptsMessage(intArray, false, false);
                            }
                            // Flag 8 with a positive value refreshes that track's DAW-bound
                            // sliders.
                            if (intArray[1] == 8 && intArray[2] > 0) {
                                refreshSliders(intArray[0]);
                            }
                            if (padMessages == null) {
                                return;
                            }
                            // Track buttons on all four pads are lit or cleared for the changed
                            // track and flag.
                            for (int i = 0; i < 4; i++) {
                                if (padMessages[i] != null) {
                                    PadStore current = getPad(i);
                                    if (current != null) {
                                        for (int j = 0; j < padMessages[i].length; j++) {
                                            // Only type 16 keys at or above trackKeyBase are track
                                            // keys.
                                            if (padMessages[i][j] != null && (padMessages[i][j][0] & 0xff) == 0xff
                                                    && padMessages[i][j][1] == 16 && padMessages[i][j][2] >= Daw.trackKeyBase) {
                                                // The four selected-track keys match when the
                                                // changed track is selected and the flag equals the
                                                // key's bit.
                                                if (padMessages[i][j][2] >= Daw.trackKeyBase + 40 && padMessages[i][j][2] < Daw.trackKeyBase + 44) {
                                                    // % binds tighter than <<, so the bit is 1 <<
                                                    // (position % 4).
                                                    if (intArray[0] != bankController.getSelectedTrack()
                                                            || 1 << (padMessages[i][j][2] - (Daw.trackKeyBase + 40)) % 4 != intArray[1]) {
                                                        continue;
                                                    }
                                                } else {
                                                    // Other track keys match when key / 5 is the track
                                                    // and 1 << (key % 5) the flag: key 12 matches track
                                                    // 2 with flag 4.
                                                    int key = padMessages[i][j][2] - Daw.trackKeyBase;
                                                    // Only an exact flag equal to the key's bit matches,
                                                    // not a combination.
                                                    if (key / 5 != intArray[0] || 1 << key % 5 != intArray[1]) {
                                                        continue;
                                                    }
                                                }
                                                // Launch pads light with 127 or 0, sliders take the
                                                // value.
                                                if (i < (mode == 3 ? 3 : 2)) {
                                                    ((LaunchPad) current).setPadValue(j, intArray[2] > 0 ? 127 : 0);
                                                } else {
                                                    ((MultiSlider) current).sendValue(j, intArray[2], 0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    case 1:
                        {
                            int[] intArray = data.getIntArray("transport");
                            if (intArray != null) {
                                // Keys 500 to 505 are stored as transport state; other values only
                                // update controls.
                                if (intArray[0] >= 500 && intArray[0] <= 505) {
                                    ObjectTunnel.transportStates[intArray[0] - 500] = intArray[1];
                                }
                                if (controller != null) {
                                    // The controller can redraw its display for the change.
                                    controller.handleDisplay(intArray, false, false);
                                }
                                // An open popup is told of the change too.
                                if (activePopup != null) {
                                    activePopup.onPositionChanged(intArray[0], intArray[1]);
                                }
                            }
                            if (padMessages == null) {
                                return;
                            }
                            for (int i = 0; i < 4; i++) {
                                if (padMessages[i] != null) {
                                    PadStore current = getPad(i);
                                    if (current != null) {
                                        for (int j = 0; j < padMessages[i].length; j++) {
                                            // Template byte 2 equal to trackKeyBase - 11 plus (key
                                            // - 500) matches key 500 to 505: key 502 matches
                                            // trackKeyBase - 9; key 505 also matches the model
                                            // key.
                                            if (padMessages[i][j] != null && (padMessages[i][j][0] & 0xff) == 0xff
                                                    && padMessages[i][j][1] == 16 && (padMessages[i][j][2] - (Daw.trackKeyBase - 11)
                                                    == intArray[0] - 500 || intArray[0] == 505 && padMessages[i][j][2] == modelCode())) {
                                                // Launch pads light with 127 or 0, sliders take the
                                                // value.
                                                if (i < (mode == 3 ? 3 : 2)) {
                                                    ((LaunchPad) current).setPadValue(j, intArray[1] > 0 ? 127 : 0);
                                                } else {
                                                    ((MultiSlider) current).sendValue(j, intArray[1], 0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    case 2:
                        {
                            int[] intArray = data.getIntArray("fader");
                            for (int i = mode == 3 ? 3 : 2; i < 4; i++) {
                                PadStore current = getPad(i);
                                if (current != null && padMessages[i] != null && current instanceof MultiSlider) {
                                    for (int j = 0; j < padMessages[i].length; j++) {
                                        // Type 17 faders match the track, or 9 when the track is
                                        // the selected one.
                                        if (padMessages[i][j] != null && (padMessages[i][j][0] & 0xff) == 0xff && padMessages[i][j][1] == 17
                                                && (padMessages[i][j][2] == intArray[0]
                                                || padMessages[i][j][2] == 9 && intArray[0] == bankController.getSelectedTrack())) {
                                            ((MultiSlider) current).setControlValue(j, (float) intArray[1] / bankController.getFaderMax());
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    // Code 3 breaks out of the switch and reaches the display text handling below,
                    // like code 33.
                    case 3:
                        break;
                    case 4:
                        {
                            // Code 4 puts the timecode text on type 21 controls.
                            CharSequence charSequence = data.getCharSequence("timecode");
                            if (charSequence != null && charSequence.length() != 0) {
                                for (int i = mode == 3 ? 3 : 2; i < 4; i++) {
                                    PadStore current = getPad(i);
                                    if (current != null && padMessages[i] != null && current instanceof MultiSlider) {
                                        for (int j = 0; j < padMessages[i].length; j++) {
                                            // Every type 21 control shows the same text.
                                            if ((padMessages[i][j][0] & 0xff) == 0xff && padMessages[i][j][1] == 21) {
                                                ((MultiSlider) current).setLabelText(-1, j, charSequence.toString());
                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    case 5:
                        {
                            int[] intArray = data.getIntArray("levels");
                            for (int i = mode == 3 ? 3 : 2; i < 4; i++) {
                                PadStore current = getPad(i);
                                if (current != null && current instanceof MultiSlider && padMessages[i] != null) {
                                    for (int j = 0; j < padMessages[i].length; j++) {
                                        // Code 5 moves type 19 meters to their track's level.
                                        if ((padMessages[i][j][0] & 0xff) == 0xff && padMessages[i][j][1] == 19) {
                                            // Tracks 0 to 7 read their own slot, 9 the selected
                                            // track's; 8 shows nothing.
                                            if (padMessages[i][j][2] < 8) {
                                                ((MultiSlider) current).sendValue(j, intArray[padMessages[i][j][2]], 0);
                                            } else if (padMessages[i][j][2] == 9) {
                                                ((MultiSlider) current).sendValue(j, intArray[bankController.getSelectedTrack()], 0);
                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    case 6:
                        {
                            int[] intArray = data.getIntArray("functionKey");
                            if (intArray == null) {
                                return;
                            }
                            // The controller handles the function key first.
                            if (controller != null) {
                                controller.handleSysex(intArray, false, false);
                            }
                            for (int i = 0; i < 4; i++) {
                                if (padMessages[i] != null) {
                                    for (int j = 0; j < padMessages[i].length; j++) {
                                        // Type 16 templates match when byte 2 is the key's
                                        // position in functionKeyIds.
                                        if (padMessages[i][j] != null && (padMessages[i][j][0] & 0xff) == 0xff && padMessages[i][j][1] == 16
                                                && padMessages[i][j][2] == indexOfFunctionKey(intArray[0])) {
                                            PadStore current = getPad(i);
                                            if (i < (mode == 3 ? 3 : 2)) {
                                                ((LaunchPad) current).setPadValue(j, intArray[1] > 0 ? 127 : 0);
                                            } else {
                                                ((MultiSlider) current).sendValue(j, intArray[1], 0);
                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    case 7:
                        {
                            int[] intArray = data.getIntArray("pageState");
                            if (intArray == null) {
                                return;
                            }
                            // Code 7 is handled like code 6, with the page state passed to the
                            // controller first.
                            if (controller != null) {
                                controller.handleSelect(intArray, false, false);
                            }
                            for (int i = 0; i < 4; i++) {
                                if (padMessages[i] != null) {
                                    for (int j = 0; j < padMessages[i].length; j++) {
                                        // Matching uses the function key position, as for code 6.
                                        if (padMessages[i][j] != null && (padMessages[i][j][0] & 0xff) == 0xff && padMessages[i][j][1] == 16
                                                && padMessages[i][j][2] == indexOfFunctionKey(intArray[0])) {
                                            PadStore current = getPad(i);
                                            if (i < (mode == 3 ? 3 : 2)) {
                                                ((LaunchPad) current).setPadValue(j, intArray[1] > 0 ? 127 : 0);
                                            } else {
                                                ((MultiSlider) current).sendValue(j, intArray[1], 0);
                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    case 8:
                        {
                            int[] intArray = data.getIntArray("encoder");
                            if (intArray == null) {
                                return;
                            }
                            for (int i = mode == 3 ? 3 : 2; i < 4; i++) {
                                if (padMessages[i] != null) {
                                    PadStore current = getPad(i);
                                    if (current != null && current instanceof MultiSlider) {
                                        for (int j = 0; j < padMessages[i].length; j++) {
                                            // Code 8 moves type 18 encoders for the track, or 9
                                            // when the track is selected.
                                            if (padMessages[i][j] != null && (padMessages[i][j][0] & 0xff) == 0xff
                                                    && padMessages[i][j][1] == 18 && (padMessages[i][j][2] == intArray[0]
                                                    || padMessages[i][j][2] == 9 && intArray[0] == bankController.getSelectedTrack())) {
                                                ((MultiSlider) current).sendValue(j, intArray[1], 0);
                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    default:
                        return;
                }
            }
            // display text
            String line1 = data.getString("display_1");
            String line2 = data.getString("display_2");
            // Runs for codes 3 and 33; both lines may be missing, and then nothing changes.
            if (line1 != null || line2 != null) {
                for (int i = mode == 3 ? 3 : 2; i < 4; i++) {
                    PadStore current = getPad(i);
                    if (current != null && padMessages[i] != null && current instanceof MultiSlider) {
                        for (int j = 0; j < padMessages[i].length; j++) {
                            if ((padMessages[i][j][0] & 0xff) == 0xff) {
                                // Type 20 without bit 0x80 shows the DAW's display lines.
                                if (padMessages[i][j][1] == 20 && (padMessages[i][j][2] & 0x80) == 0) {
                                    // Track 9 is the selected track, 8 and up show the whole line.
                                    int track = padMessages[i][j][2] & 0xf;
                                    if (track == 9) {
                                        track = bankController.getSelectedTrack();
                                    }
                                    int line = (padMessages[i][j][2] >> 4) & 7;
                                    // A line not in this message keeps its text.
                                    if (line == 0 && line1 == null || line == 1 && line2 == null) {
                                        continue;
                                    }
                                    String text;
                                    if (line == 0) {
                                        text = line1;
                                    } else {
                                        text = line2;
                                    }
                                    if (text == null) {
                                        continue;
                                    }
                                    // The text is copied into source 0 of labelBuffers at position
                                    // 0.
                                    System.arraycopy(text.getBytes(), 0, labelBuffers[0][line], 0, text.length());
                                    // A track cell is characters track * 7 to track * 7 + 6: track
                                    // 2 shows 14 to 20.
                                    if (track < 8) {
                                        int start = track * 7;
                                        ((MultiSlider) current).setLcdText(line, track, text.substring(start, start + 7));
                                    } else {
                                        ((MultiSlider) current).setLcdText(line, 0, text);
                                    }
                                } else if (padMessages[i][j][1] != 17) {
                                    // Templates other than type 17, or type 20 after its update
                                    // above, are left.
                                    continue;
                                }
                                // Type 17 faders, and type-20 templates after their display
                                // update, get both lines' cells as labels.
                                byte track = padMessages[i][j][2];
                                if (line1 != null) {
                                    // The cell starts at track * 7 and is cut where the line ends.
                                    int start = track * 7;
                                    // Cells starting past the line's end are left as they are.
                                    if (start < line1.length()) {
                                        ((MultiSlider) current)
                                                .setLabelText(0, j, line1.substring(start, Math.min(start + 7, line1.length())));
                                    }
                                }
                                if (line2 != null) {
                                    int start = track * 7;
                                    if (start < line2.length()) {
                                        ((MultiSlider) current)
                                                .setLabelText(1, j, line2.substring(start, Math.min(start + 7, line2.length())));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestStream(Intent intent, int requestCode, MIDISubActivity.StreamCallback callback) {
        // The callback is stored before the other activity starts, so it is set when the result
        // comes back.
        setStreamCallback(callback);
        startActivityForResult(intent, requestCode);
    }

    public void startForResult(Intent intent, int requestCode, MIDISubActivity.ResultListener listener) {
        // Same order for the result listener.
        setResultListener(listener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result code 0 (RESULT_CANCELED) is ignored.
        if (resultCode != 0) {
            // Code 4 for request 16448 in mode 3 shows a notice that the edited node is not in the
            // document.
            if (resultCode == 4) {
                if (requestCode == 16448 && mode == 3) {
                    Toast.makeText(this,
                            "Node not in document. This is still running on in-memory defaults. Make and confirm an edit before viewing the xml",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                try {
                    // Request codes other than 16434 and 16448 go to the base activity.
                    if (requestCode != 16434) {
                        if (requestCode != 16448) {
                            super.onActivityResult(requestCode, resultCode, intent);
                            return;
                        }
                        // Request 16448 reloads the map from the stored name.
                        mapDocument = null;
                        loadMidiMap(prefs.getString("midi_map", null));
                        // -1 reloads all pads.
                        reloadPad(-1, false);
                        if (this.dialog == null) {
                            return;
                        }
                        this.dialog.dismiss();
                        this.dialog = null;
                        return;
                    }
                    // Request 16434 needs returned data and API 16 or later.
                    if (intent == null) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT < 16) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    Uri data = intent.getData();
                    String name = "";
                    // The content provider is asked for the file's display name.
                    Cursor cursor = getContentResolver().query(data, null, null, null, null, null);
                    try {
                        cursor.moveToFirst();
                        // A missing name column is logged and leaves the name empty.
                        name = cursor.getString(cursor.getColumnIndex("_display_name"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The cursor is closed whether or not the name was read.
                        cursor.close();
                    }
                    // An empty name becomes unnamed.xml.
                    String fileName = name.length() == 0 ? "unnamed.xml" : name;
                    InputStream stream = getContentResolver().openInputStream(data);
                    // The opened stream goes to the stream callback stored by requestStream, under
                    // request code 16434.
                    streamCallback.onDataReady(16434, fileName, stream);
                } catch (Exception e) {}
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Only key-down events (action 0) are handled.
        if (event.getAction() != 0) {
            return false;
        }
        // Escape (111) or Ctrl+E without Shift (33) presses Done through the else branch; other
        // keys are checked in the branches below.
        if (keyCode != 111 && (!event.isCtrlPressed() || keyCode != 33 || event.isShiftPressed())) {
            // Ctrl+Shift+E opens the XML editor for the selected pad.
            if (event.isCtrlPressed() && keyCode == 33 && event.isShiftPressed()) {
                openXmlEditor(getPad(selectedTarget & 3));
            } else if (keyCode != 21 && keyCode != 22 || activeKeyGroup != 5) {
                // Forward delete (112), or Ctrl with backspace (67), removes the edited node on
                // slider pads.
                if (keyCode == 112 || keyCode == 67 && event.isCtrlPressed()) {
                    // Launch pads cannot lose nodes this way, so the key is left to the dialog.
                    if ((padEditor.getTarget() & 3) < (mode == 3 ? 3 : 2)) {
                        return false;
                    }
                    // The node goes and the pad is reloaded from the changed XML.
                    padEditor.removeNode();
                    reloadPad(padEditor.getTarget() & 3, true);
                }
            } else {
                try {
                    // The editor's previous and next buttons are clicked as if touched.
                    padEditor.findViewById(keyCode == 21 ? ViewIds.pe_prev : ViewIds.pe_next).performClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                ((AlertDialog) dialog).getButton(-3).performClick();
            } catch (Exception e) {}
        }
        // false leaves the key to the dialog's own handling as well.
        return false;
    }

    public void clearPadState(PadStore gc) {
        // Any open dialog is closed; a missing one is ignored.
        try {
            dialog.dismiss();
        } catch (Exception e) {}
        if (gc instanceof MultiSlider) {
            try {
                // A slider pad's stored values are dropped.
                ObjectTunnel.sliderValues[gc.getPadID()] = null;
            } catch (Exception e) {}
        }
    }

    public void setPadMapValue(int pad, int size) {
        try {
            PadStore current = getPad(pad);
            // The map path is resolved as in the OK handler and the document saved.
            String mapName = prefs.getString("midi_map", context.getExternalFilesDir(null) + "/midi_maps/default.xml");
            String path = mapName.indexOf("/") < 0 ? context.getExternalFilesDir(null) + "/midi_maps/" + mapName : mapName;
            MidiMapIO.saveDocument(current.getXMLNode().getOwnerDocument(), path);
            // In XYPadActivity a launch pad with a new size gets size * size empty templates.
            if (size != -1 && getPad(pad) instanceof LaunchPad && this instanceof XYPadActivity) {
                padMessages[pad] = new byte[size * size][];
                // The table turns a size into the lp_numpads index: 1 gives "0", 2 "1", 3 "2", 4
                // "3", 6 "4" and 8 "5", the inverse of the sizes list in buildLaunchPadLayout;
                // other sizes give "-1".
                putStringPref("lp_numpads", (new String[]{"-1", "0", "1", "2", "3", "-1", "4", "-1", "5"})[size]);
            }
            // The pad is reloaded whether or not it was resized.
            reloadPad(pad, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isSkinEnabled() {
        // An open editor is closed first, ending edit mode, and true tells the caller the call was
        // used.
        if (dialog != null) {
            putPref("pe_tab", padEditor.getSelectedTab());
            dialog.dismiss();
            dialog = null;
            awaitingMenuClose = false;
            setEditControlsVisible(awaitingMenuClose);
            deselectOthers(-1);
            return true;
        }
        // Without an editor, edit mode alone is ended.
        if (awaitingMenuClose) {
            awaitingMenuClose = false;
            setEditControlsVisible(awaitingMenuClose);
            deselectOthers(-1);
            return true;
        }

        // false when neither was active.
        return false;
    }

    protected boolean isMetaControl(byte[] msg) {
        // Null or one-byte messages are never meta controls.
        if (msg == null || msg.length < 2) return false;
        if ((msg[0] & 0xff) != 0xff) return false;
        // Only types 0x10 to 0x15 count.
        if (msg[1] < 0x10 || msg[1] > 0x15) return false;
        // Type 0x14 counts only with bit 0x80 clear, the DAW's own display text.
        if (msg[1] == 0x14) {
            return (msg[2] & 0x80) == 0;
        }
        return true;
    }

    protected boolean isMetaTextEvent(byte[] msg) {
        // Any display text template, either source.
        return msg != null && msg.length >= 2 && (msg[0] & 0xff) == 0xff && msg[1] == 0x14;
    }

    protected boolean isQuarterFrame(byte[] msg) {
        // Tests the status byte only.
        return msg != null && msg.length != 0 && (msg[0] & 0xff) == 0xf1;
    }

    protected boolean isCcThreeMessage(byte[] msg) {
        // A control change whose third byte is 3, the value sendValue reads as encoder mode 3.
        return msg != null && msg.length >= 3 && ((msg[0] & 0xf0) == 0xb0 && msg[2] == 3);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets mode and isCompactLayout first, which the choices below depend on.
        super.onCreate(savedInstanceState);
        // Each mode picks the encoder entries it shows; the loop below needs filteredEncoders to
        // be set.
        if (mode == 3)
            filteredEncoders = isCompactLayout ? new int[]{0, 4, 5, 6, 7, 9} : new int[]{};
        else if (mode == 4)
            filteredEncoders = isCompactLayout ? new int[]{0, 3, 5, 6, 7, 8, 9} : new int[]{};
        else if (mode == 6)
            filteredEncoders = isCompactLayout ? new int[]{0, 3, 4, 5, 7, 9} : new int[]{};
        // Label arrays are parallel to filteredEncoders.
        shortLabelNames = new String[filteredEncoders.length];
        labelNames = new String[filteredEncoders.length];
        for (int i = 0; i < filteredEncoders.length; i++) {
            shortLabelNames[i] = shortEncoderNames[filteredEncoders[i]];
            labelNames[i] = encoderNames[filteredEncoders[i]];
        }

        // The editor's position starts centred for each new activity.
        removePref("pe_pos");
        // The saved display text is loaded into both sources of labelBuffers.
        for (int ch = 0; ch < 2; ch++) {
            for (int l = 0; l < 8; l++) {
                System.arraycopy(ObjectTunnel.displayBuffers[ch][l], 0, labelBuffers[ch][l], 0, 56);
                // Zero bytes become spaces, so cells built with new String show blanks.
                for (int i = 0; i < 56; i++) if (labelBuffers[ch][l][i] == 0) labelBuffers[ch][l][i] = ' ';
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the editor view so the next activity inflates its own.
        padEditor = null; // release ref
    }

    /**
     * Unregister listener, store scroll positions and display buffers
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The DAW controller stops sending callbacks to a paused activity.
        DawcDevice device = bankController;
        if (device != null) {
            // Failure to remove the listener is ignored.
            try {device.removeListener(this);} catch (Exception e) {}
        }
        try {
            String prefix = this instanceof XYPadActivity ? "" : "";
            // Slider pads from 2, or 3 in XYPadActivity, save their scroll offsets.
            for (int i = this instanceof XYPadActivity ? 3 : 2; i < 4; i++) {
                putPref(prefix + "_ms_scrollx_" + i, scrollPositions[i][0]);
                putPref(prefix + "_ms_scrolly_" + i, scrollPositions[i][1]);
            }
        } catch (Exception e) {
        }
        // The display buffers are written back so the next activity can load them in onCreate.
        for (int ch = 0; ch < 2; ch++) {
            for (int l = 0; l < 8; l++) {
                try {
                    // Each line is copied by itself; a failure is logged and the remaining lines
                    // are still copied.
                    System.arraycopy(labelBuffers[ch][l], 0, ObjectTunnel.displayBuffers[ch][l], 0, 56);
                } catch (Exception e) {e.printStackTrace();}
            }
        }
    }
}
