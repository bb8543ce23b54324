/*
 * Unit tests that drive MPE directly, collecting each message it sends into a list through
 * setSender. Every test feeds updateRects a key array shaped as the keybed builds it, a touch
 * array shaped as processTouch returns it, and an index for the voice. Null arrays release the
 * voice at that index, or every voice for -1. The tests check that member channels are given out
 * and freed, that bend and pressure go only to the right channel, what happens when all 15 are
 * taken, and that the RPN pitch-bend range applies.
 */
package de.rennotro.mpe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** MPE as the keyboard drives it: each touched key gets its own member channel. */
public class MPETest {
    private final List<byte[]> sent = new ArrayList<>();
    private MPE mpe;

    @Before
    public void setUp() {
        // the templates KeyboardActivity.setMpeEnabled builds with channel pressure (mpeLowerZone 2)
        byte[][] templates = {{(byte) 0xE0, 127, 127}, {(byte) 0xB0, 74, 127}, {(byte) 0xA0, 0}};
        mpe = new MPE(templates, new float[]{0, 1, 0, 1}, 0);
        mpe.setSender(sent::add);
    }

    // {note, gesture type, x, y, velocity, octave width, key width, key height, pending value}, as Keyboard builds it
    private static int[] key(int note, int type, int x, int y, int velocity) {
        return new int[]{note, type, x, y, velocity, 700, 100, 400, 0};
    }

    // {pointer id, state, x, y, slide, neighbour, -, -, flags}, as MPE.processTouch returns it
    private static int[] touch(int id, int x, int y) {
        return new int[]{id, 2, x, y, -1, 0, 0, 0, 0};
    }

    @Test
    public void notesGetTheirOwnChannelsAndReleaseFreesThem() {
        mpe.updateRects(key(60, 2, 50, 100, 100), touch(0, 50, 100), 0);
        mpe.updateRects(key(64, 3, 250, 100, 90), touch(1, 250, 100), 0);
        // 0x91 and 0x92 are MIDI channels 2 and 3: members start after channel 1, the lower zone's
        // master.
        assertArrayEquals(new byte[]{(byte) 0x91, 60, 100}, sent.get(0));
        assertArrayEquals(new byte[]{(byte) 0x92, 64, 90}, sent.get(1));

        sent.clear();
        mpe.updateRects(null, null, 0);
        // Releasing voice 0 sends a note off on its channel 2 with release velocity 64.
        assertArrayEquals(new byte[]{(byte) 0x81, 60, 64}, sent.get(0));

        sent.clear();
        mpe.updateRects(key(67, 3, 450, 100, 80), touch(2, 450, 100), 0);
        // The freed channel 2 is handed out again to the next note.
        assertArrayEquals(new byte[]{(byte) 0x91, 67, 80}, sent.get(0));
    }

    @Test
    public void slidingAKeyBendsOnlyItsChannel() {
        mpe.updateRects(key(60, 2, 50, 100, 100), touch(0, 50, 100), 0);
        mpe.updateRects(key(64, 3, 250, 100, 90), touch(1, 250, 100), 0);
        sent.clear();
        // the second finger moves one octave width (700) right: +12 semitones of a 24 semitone range
        mpe.updateRects(key(64, 4, 950, 100, -1), new int[]{1, 4, 950, 100, -1, 0, 0, 0, 0}, 1);
        // 8192 + 12*8192/24 = 12288, which gives LSB 12288 & 127 = 0 and MSB 12288 >> 7 = 96
        // (0x60), on 0xE2 for the second voice's channel 3.
        int bend = 8192 + 12 * 8192 / 24;
        assertArrayEquals(new byte[]{(byte) 0xE2, (byte) (bend & 127), (byte) (bend >> 7)}, sent.get(0));
    }

    @Test
    public void allNotesOffReleasesEveryVoice() {
        mpe.updateRects(key(60, 2, 50, 100, 100), touch(0, 50, 100), 0);
        mpe.updateRects(key(64, 3, 250, 100, 90), touch(1, 250, 100), 0);
        sent.clear();
        mpe.updateRects(null, null, -1);
        List<Integer> offs = new ArrayList<>();
        for (byte[] m : sent) if (m.length == 3 && (m[0] & 0xF0) == 0x80) offs.add(m[0] & 0x0F);
        // Index -1 sends note offs on both member channels, in the order they were assigned.
        assertEquals(List.of(1, 2), offs);
    }

    @Test
    public void pressureGoesOutAsTwoByteChannelPressure() {
        mpe.updateRects(key(60, 2, 50, 100, 100), touch(0, 50, 100), 0);
        sent.clear();
        mpe.updateRects(key(60, 4, 50, 100, -1), new int[]{0, 4, 50, 100, 90, 0, 0, 0, 0}, 0);
        // Only the last message is checked, because moving a key may also send other messages
        // before the pressure.
        assertArrayEquals(new byte[]{(byte) 0xD1, 90}, sent.get(sent.size() - 1));
    }

    @Test
    public void aSixteenthTouchFindsNoChannelAndThrowsNothing() {
        for (int i = 0; i < 16; i++) mpe.updateRects(key(60 + i, 2, 50, 100, 100), touch(i, 50, 100), 0);
        // Channels 2–16 give 15 members, so the sixteenth touch sends nothing and raises no
        // exception.
        assertEquals(15, sent.size());
    }

    @Test
    public void pitchBendRangeSelectedAfterTheZoneConfigurationSetsTheRange() {
        // On master channel 1: RPN 6 (the MPE configuration message) with 15 members, then RPN 0
        // (pitch-bend sensitivity) set to 12 semitones.
        int[][] rpn = {{0x65, 0}, {0x64, 6}, {0x06, 15}, {0x65, 0}, {0x64, 0}, {0x06, 12}};
        for (int[] cc : rpn) mpe.handleMidi(new byte[]{(byte) 0xB0, (byte) cc[0], (byte) cc[1]});
        mpe.updateRects(key(60, 2, 50, 100, 100), touch(0, 50, 100), 0);
        sent.clear();
        // half an octave width right: +6 semitones of a 12 semitone range
        mpe.updateRects(key(60, 4, 400, 100, -1), new int[]{0, 4, 400, 100, -1, 0, 0, 0, 0}, 0);
        // 350 px of a 700 px octave is +6 semitones; 8192 + 6*8192/12 = 12288, which goes out as
        // LSB 0 and MSB 0x60 on channel 2.
        int bend = 8192 + 6 * 8192 / 12;
        assertArrayEquals(new byte[]{(byte) 0xE1, (byte) (bend & 127), (byte) (bend >> 7)}, sent.get(0));
    }
}
