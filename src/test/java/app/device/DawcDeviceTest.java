/*
 * Tests drive DawcDevice over an in-memory MIDI input and output. Port pushes raw bytes to every
 * listener the device registered and then runs the main looper, while Sink keeps a copy of each
 * message the device sends. Each test builds a fresh device on the same Port and Sink and clears
 * Sink to drop what construction sent. It then either calls a device method and checks the last
 * bytes out, or feeds bytes in and checks what reaches a DeviceCallback. Engine 0 runs the Mackie
 * Control driver and engine 1 the HUI one, as the test names show.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.control.DeviceCallback;
import de.rennotro.nmj.ChannelListener;
import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;

/** Mackie Control and HUI exchanges through DawcDevice and its drivers. */
@RunWith(RobolectricTestRunner.class)
public class DawcDeviceTest {
    /**
     * MIDI input that keeps every listener the device adds, so receive can call them directly; its
     * port key 2 matches the first argument receive passes.
     */
    static class Port extends MidiInput {
        final List<MidiEventListener> listeners = new ArrayList<>();
        @Override public void addListener(MidiEventListener l) { listeners.add(l); }
        @Override public void removeListener(MidiEventListener l) { listeners.remove(l); }
        @Override public void close(ChannelListener l) { }
        @Override public int getPortKey() { return 2; }
        /**
         * Narrows each int to a byte, so 0xF0 becomes the byte -16. It iterates over a copy of the
         * listener list, so a listener that adds or removes one during delivery does not throw
         * ConcurrentModificationException. The main looper is idled last, so work the device
         * posted there has run before the test asserts.
         */
        void receive(int... bytes) {
            byte[] b = new byte[bytes.length];
            for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
            for (MidiEventListener l : new ArrayList<>(listeners)) l.midiReceived(2, 0, b, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Records every message. send clones the array, so a buffer the sender reuses cannot change
     * what was recorded, and send and last share one lock. last throws IndexOutOfBoundsException
     * when nothing has been sent.
     */
    static class Sink extends MidiOutput {
        final List<byte[]> sent = new ArrayList<>();
        @Override public synchronized void send(byte[] data) { sent.add(data.clone()); }
        @Override public MidiEventListener getReceiver(boolean initLazy) { return null; }
        @Override public void close(ChannelListener l) { }
        @Override public int getPortId() { return 2; }
        synchronized byte[] last() { return sent.get(sent.size() - 1); }
    }

    /**
     * Same byte narrowing as Port.receive, for building expected messages.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private final Port in = new Port();
    private final Sink out = new Sink();

    // engine 0 = Mackie Control (PanelDriver); 0x100 in the hardware type turns the periodic identify off
    private DawcDevice mackie() {
        return new DawcDevice(0, 0, 0, 0x114, in, out);
    }

    /** The fader moves the device reports to its callbacks, as {channel, level}. */
    private static List<int[]> faders(DawcDevice device) {
        // The callback is registered before the list is returned, so the caller sees only moves
        // that arrive after this call.
        List<int[]> faders = new ArrayList<>();
        device.addListener(new DeviceCallback() {
            @Override public void onFaderChange(int channel, int level) { faders.add(new int[]{channel, level}); }
        });
        return faders;
    }

    @Test
    public void mackieAnswersTheDeviceQuery() {
        mackie();
        // Clearing after construction leaves only what the query caused.
        out.sent.clear();
        in.receive(0xF0, 0x00, 0x00, 0x66, 0x14, 0x00, 0xF7);
        byte[] reply = out.last();
        // Only the first six bytes are compared: the header must echo the query's and the command
        // byte goes from 0x00 to 0x01; what lies between byte 6 and the closing F7 is not checked.
        assertArrayEquals(bytes(0xF0, 0x00, 0x00, 0x66, 0x14, 0x01), java.util.Arrays.copyOf(reply, 6));
        assertEquals((byte) 0xF7, reply[reply.length - 1]);
    }

    @Test
    public void mackieFaderToTopSendsFullPitchBend() {
        DawcDevice device = mackie();
        out.sent.clear();
        device.sendParam(3, 1023);
        // Level 1023 becomes 1023 << 4 = 16368 = 0x3FF0, split into 7-bit halves as LSB 0x70 and
        // MSB 0x7F, behind pitch-bend status 0xE0 plus channel 3.
        assertArrayEquals(bytes(0xE3, 0x70, 0x7F), out.last());
    }

    @Test
    public void mackieMutePressAndRelease() {
        DawcDevice device = mackie();
        out.sent.clear();
        device.setChannelState(2, 4, 1);
        // The note is 0x10 plus the channel, so 0x12 for channel 2. State 1 sends velocity 0x7F
        // and state 0 sends 0x00, both under note-on status 0x90.
        assertArrayEquals(bytes(0x90, 0x12, 0x7F), out.last());
        device.setChannelState(2, 4, 0);
        assertArrayEquals(bytes(0x90, 0x12, 0x00), out.last());
    }

    @Test
    public void mackieLcdTextReachesTheCallback() {
        DawcDevice device = mackie();
        List<String> texts = new ArrayList<>();
        device.addListener(new DeviceCallback() {
            @Override public void onDisplayText(int type, int index, String text) { texts.add(text); }
        });
        in.receive(0xF0, 0x00, 0x00, 0x66, 0x14, 0x12, 0x00, 'H', 'e', 'l', 'l', 'o', 0xF7);
        // startsWith lets the callback's text run on past Hello.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Hello")));
    }

    @Test
    public void mackieFaderFeedbackReachesTheCallback() {
        DawcDevice device = mackie();
        List<int[]> faders = faders(device);
        in.receive(0xE1, 0x70, 0x7F);
        // E1 70 7F is channel 1 at the 14-bit value 0x7F << 7 | 0x70 = 16368; shifted right by 4
        // it reports level 1023, the reverse of sendParam.
        assertArrayEquals(new int[]{1, 1023}, faders.get(faders.size() - 1));
    }

    @Test
    public void mackieFaderFeedbackUnderRunningStatusMovesTheSameFader() {
        DawcDevice device = mackie();
        List<int[]> faders = faders(device);
        in.receive(0xE1, 0x70, 0x7F);
        // the DAW leaves out the repeated status byte E1
        in.receive(0x00, 0x40);
        // With status E1 carried over, 00 40 is 0x40 << 7 = 8192, and 8192 >> 4 = 512. A level for
        // channel 1 proves the driver kept the last status byte.
        assertArrayEquals(new int[]{1, 512}, faders.get(faders.size() - 1));
    }

    @Test
    public void huiStillAnswersThePingAfterAKnobTurnWhileTheDawSetItsRing() {
        // Engine 1 selects the HUI driver with the same hardware type.
        DawcDevice device = new DawcDevice(0, 1, 0, 0x114, in, out);
        // a surface whose knob sends a step while the DAW's ring value is being applied
        device.addListener(new DeviceCallback() {
            // Calls back into the device from inside its own callback, so sendEncoder runs while
            // the incoming encoder message is still being handled.
            @Override public void onEncoderChange(int channel, int value, int mode) { device.sendEncoder(channel, 1); }
        });
        // The controller message that sets off the nested send.
        in.receive(0xB0, 0x10, 0x05);
        out.sent.clear();
        in.receive(0x90, 0x00, 0x00);
        // Note-on 0 with velocity 0 is the ping. anyMatch accepts the 0x7F answer anywhere in the
        // output, not only as the last message.
        assertTrue(out.sent.stream().anyMatch(b -> java.util.Arrays.equals(b, bytes(0x90, 0x00, 0x7F))));
    }

    @Test
    public void huiAnswersThePing() {
        // Only construction is needed; the device is reached through the listener it registered on
        // Port.
        new DawcDevice(0, 1, 0, 0x114, in, out);
        out.sent.clear();
        in.receive(0x90, 0x00, 0x00);
        assertTrue(out.sent.stream().anyMatch(b -> java.util.Arrays.equals(b, bytes(0x90, 0x00, 0x7F))));
    }
}
