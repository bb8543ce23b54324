/*
 * DawProfile instances are built with DawProfile.create over a Mackie Control DawcDevice and a
 * launched phone surface, then driven through handleButtonEvent, and the bytes the device sends
 * are compared. Port never delivers input, so only outgoing bytes matter, and Sink records them.
 * Expected bytes come either from literals or from DawcDevice.handleResponse with a command code,
 * so a profile is checked against the device's own encoding. One test writes profile XML files
 * into the app's external files folder to build the generic profile from a file.
 */
package de.rennotro.controlsurface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.DawcDevice;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;

/** DAW profiles built through DawProfile.create as the surface builds them, over a Mackie Control device. */
@RunWith(RobolectricTestRunner.class)
public class DawProfileTest {
    static class Port extends MidiInput {
        @Override public void addListener(MidiEventListener l) { }
        @Override public void removeListener(MidiEventListener l) { }
        @Override public void close(ChannelListener l) { }
        @Override public int getPortKey() { return 2; }
    }

    static class Sink extends MidiOutput {
        final List<byte[]> sent = new ArrayList<>();
        @Override public synchronized void send(byte[] data) { sent.add(data.clone()); }
        @Override public MidiEventListener getReceiver(boolean initLazy) { return null; }
        @Override public void close(ChannelListener l) { }
        @Override public int getPortId() { return 2; }
    }

    private final Sink out = new Sink();
    /**
     * JUnit builds a new instance for each test method, so each test gets its own launched surface
     * and device; launchSurface also sets the static MIDI port settings.
     */
    private final ControlSurface surface = ObjectTunnelTest.launchSurface();
    // engine 0 = Mackie Control; 0x100 in the hardware type turns the periodic identify off
    private final DawcDevice device = new DawcDevice(0, 0, 0, 0x114, new Port(), out);

    private List<byte[]> press(int dawId, int button) {
        return buttonEvent(dawId, button, 1);
    }

    /** What a freshly built profile sends for a press (1) or release (0) of the button. */
    private List<byte[]> buttonEvent(int dawId, int button, int state) {
        // The list is cleared after create, so what building the profile sent is dropped. Only the
        // button's bytes are returned, as a copy that later clears do not empty.
        DawProfile profile = DawProfile.create(dawId, device, surface);
        out.sent.clear();
        profile.handleButtonEvent(button, state, false, false);
        return new ArrayList<>(out.sent);
    }

    @Test
    public void profilesSendTheirOwnBytesForTheSameButton() {
        // the transport screen's "back to" button (TransportActivity -> controller.handleButtonEvent)
        List<byte[]> cubase = press(0, R.id.tp_bta);
        List<byte[]> logic = press(2, R.id.tp_bta);
        // Cubase: Global View (code 400, note 0x33); Logic: Click (code 510, note 0x59)
        assertArrayEquals(new byte[]{(byte) 0x90, 0x33, 0x7F}, cubase.get(0));
        assertArrayEquals(new byte[]{(byte) 0x90, 0x59, 0x7F}, logic.get(0));
    }

    /** What the device itself sends for a command code and value. */
    private List<byte[]> response(int code, int value) {
        // Clears first, so the result holds only this call's bytes.
        out.sent.clear();
        device.handleResponse(code, value);
        return new ArrayList<>(out.sent);
    }

    @Test
    public void tabletKeysOfReaperAndProToolsAddressTheirOwnPageAndCommand() {
        // Reaper on the tablet: the send key selects the send page (201), not the EQ page (204)
        DawProfile reaper = DawProfile.create(7, device, surface);
        // Set before the key press, so the key is handled in that mode.
        reaper.surfaceMode = 8;
        reaper.handleButtonEvent(ViewIds.csf_send, 1, false, false);
        // The page choice shows up as the surface's sub state, not as bytes.
        assertEquals(201, surface.getSubState());
        // Pro Tools: the cancel key sends cancel (481), not F8 (410)
        assertArrayEquals(response(481, 1).get(0), press(3, ViewIds.csf_cancel).get(0));
    }

    @Test
    public void genericProfileReleasesTheRightLocatorKey() {
        // dawNames.length is one past the last built-in index and builds the generic profile;
        // state 0 is a release.
        List<byte[]> released = buttonEvent(DawProfile.dawNames.length, ViewIds.tp_locr, 0);
        // The release must match the device's encoding of code 507 with value 0.
        assertArrayEquals(response(507, 0).get(0), released.get(0));
    }

    @Test
    public void sequencerNumberBuildsTheProfileNamedInTheSetupList() {
        String[] sequencers = surface.getResources().getStringArray(R.array.sequencers);
        // The setup list has one entry per built-in name and none for the generic profile, so list
        // index i and DAW id i name the same profile.
        assertEquals(DawProfile.dawNames.length, sequencers.length);
        for (int i = 0; i < sequencers.length; i++) {
            assertEquals("sequencer " + i, sequencers[i], DawProfile.create(i, device, surface).getDisplayName());
        }
    }

    @Test
    public void genericProfileAppliesTheMappingOfItsXmlFile() throws Exception {
        File dir = new File(surface.getExternalFilesDir(null), "daw_profiles");
        // mkdirs returns false if the folder already exists; the result is not needed.
        dir.mkdirs();
        // a file named like a built-in DAW is not a custom profile
        Files.write(new File(dir, "Cubase.xml").toPath(), "<x/>".getBytes(StandardCharsets.UTF_8));
        // The file name without .xml becomes the display name. Only control 10 is mapped, with a
        // label, group 1 and lockable set.
        Files.write(new File(dir, "MyDaw.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><touchdaw_daw_profile><master_section>"
                + "<control id=\"10\" title=\"Marker+\" group=\"1\" lockable=\"true\"/>"
                + "</master_section></touchdaw_daw_profile>").getBytes(StandardCharsets.UTF_8));

        DawProfile generic = DawProfile.create(DawProfile.dawNames.length, device, surface);
        assertTrue(generic instanceof GenericProfile);
        assertEquals("MyDaw", generic.getDisplayName());
        // MyDaw is the only custom file, so it is profile index 0.
        assertEquals(0, generic.getProfileIndex());
        // control 10 is F1: its label, group and lock come from the file
        assertEquals("Marker+", generic.getLabels()[10]);
        assertEquals(1, generic.getControlGroupFor(ViewIds.csf_f1));
        // Only F1 is lockable, because only control 10 carries lockable.
        assertArrayEquals(new int[]{ViewIds.csf_f1}, generic.lockableIds);
    }
}
