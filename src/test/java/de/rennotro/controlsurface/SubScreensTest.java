/*
 * Robolectric tests that start each sub-screen over a running ChannelStrip surface, drive it with
 * synthetic touches or with MIDI written into the DAW and controller ports, and check the bytes
 * drained from those ports. Port traffic passes through the inherited send, drain and contains
 * helpers. Idle runs the main looper for a given time so that queued handler work and dialogs
 * settle before anything is asserted. The private helpers build on one another:
 * openProgramChangePanel opens the keyboard screen and its panel, then the tests tap labels found
 * by label. The Big Time tests share showMtc and showButtonRows.
 */
package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.music.Keyboard;
import de.rennotro.android.widget.music.MultiSlider;

/** The sub-screens (Transport, Mixer, Big Time, Keyboard, its program-change panel and SysEx librarian) started over a running phone surface. */
@RunWith(RobolectricTestRunner.class)
public class SubScreensTest extends ScreensOverSurface {
    public SubScreensTest() { super(46300); }

    @Test
    public void transportPlaySendsNoteAndMmcPlay() throws Exception {
        // With MMC sending turned on, the play key is expected to reach both ports: a note to the
        // DAW and an MMC message to the controller.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sendMMC", "1").commit();
        TransportActivity tp = overSurface(TransportActivity.class, ChannelStrip::supportsMidi);
        View play = tp.findViewById(R.id.tp_play);
        touch(tp, play, MotionEvent.ACTION_DOWN);
        touch(tp, play, MotionEvent.ACTION_UP);
        // Both queues are drained only after the release, so they hold the press and the release
        // bytes together.
        List<byte[]> d = drain(daw), c = drain(ctl);
        // Note 0x5E goes out at velocity 0x7F on press; the next assertion checks the same note at
        // 0x00 on release.
        assertTrue("DAW got " + hex(d), contains(d, 0x90, 0x5E, 0x7F));
        assertTrue("DAW got " + hex(d), contains(d, 0x90, 0x5E, 0x00));
        // F0 7F 7F 06 02 F7 is the MMC Play command addressed to all devices (device ID 0x7F).
        assertTrue("controller port got " + hex(c), contains(c, 0xF0, 0x7F, 0x7F, 0x06, 0x02, 0xF7));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi")
    public void mixerStripMuteAndFaderSendTheirMackieBytesByTouch() throws Exception {
        Mixer mixer = overSurface(Mixer.class, ChannelStrip::canReconnect);
        View strip = mixer.findViewById(ViewIds.channel2), mute = strip.findViewById(ViewIds.ch_mute);
        touch(mixer, mute, MotionEvent.ACTION_DOWN);
        touch(mixer, mute, MotionEvent.ACTION_UP);
        List<byte[]> d = drain(daw);
        // Mute of the strip with view id channel2 goes out as note 0x12 at full velocity, the same
        // note the DAW sends back as that strip's LED in the next test.
        assertTrue("DAW got " + hex(d), contains(d, 0x90, 0x12, 0x7F));
        View fader = strip.findViewById(ViewIds.ch_slider);
        // Draw first, so the fader has a laid-out size and the fractional touch positions below
        // map to real pixels.
        draw(fader);
        touch(mixer, fader, MotionEvent.ACTION_DOWN, 0.97f); // the thumb at level 0, dragged past the top
        touch(mixer, fader, MotionEvent.ACTION_MOVE, 0.5f);
        touch(mixer, fader, MotionEvent.ACTION_MOVE, 0f);
        touch(mixer, fader, MotionEvent.ACTION_UP, 0f);
        d = drain(daw);
        // Pitch bend on MIDI channel 3 with LSB 0x70 and MSB 0x7F, i.e. 0x7F*128 + 0x70 = 16368,
        // close to the 14-bit maximum of 16383.
        assertTrue("DAW got " + hex(d), contains(d, 0xE2, 0x70, 0x7F));
    }

    @Test
    public void mixerOpenedAfterTheDawMutedChannelThreeLightsThatStripsMute() throws Exception {
        ChannelStrip surface = launch(ChannelStrip.class, null);
        send(daw, DAW_LOCAL, 0x90, 0x12, 0x7F); // the DAW's mute LED of channel 3
        // The surface must take in the LED message before the Mixer opens, so the Mixer can only
        // learn the mute from the surface's stored state.
        idle(300);
        // canReconnect starts the Mixer, and the intent it starts is launched on the next line.
        surface.canReconnect();
        Mixer mixer = launch(Mixer.class, shadowOf(surface).getNextStartedActivity());
        View strip = mixer.findViewById(ViewIds.channel2);
        // State 1 means lit. Solo stays 0, so only the note the DAW sent was applied.
        assertEquals(1, ((Button) strip.findViewById(ViewIds.ch_mute)).getState());
        assertEquals(0, ((Button) strip.findViewById(ViewIds.ch_solo)).getState());
    }

    @Test
    public void bigTimeShowsMtcFromTheControllerInput() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bt_mtc", true).commit();
        BigTime bt = overSurface(BigTime.class, ChannelStrip::openBigTime);
        // after the eighth piece the receiver counts one frame on; 25 fps shows hh.mm.ss:ff (MidiTimecode)
        assertEquals("01.02.03:05", showMtc(bt));
    }

    @Test
    public void mtcDisplayStopsOnceItsDemoTimeDisablesIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bt_mtc", true).commit();
        BigTime bt = overSurface(BigTime.class, ChannelStrip::openBigTime);
        // The demo message changes the process-wide feature flags, so they are saved here and put
        // back in finally.
        int flags = ObjectTunnel.featureFlags;
        try {
            bt.handler.sendEmptyMessage(8454); // the screen's demo message for the MTC display
            idle(100);
            // A fresh BigTime reads the flags again. If the display is off, showMtc polls its full
            // two seconds and never reaches 01.02.03.
            BigTime again = launch(BigTime.class, new Intent(app, BigTime.class));
            assertFalse(showMtc(again).startsWith("01.02.03"));
        } finally {
            ObjectTunnel.featureFlags = flags; // the other tests' process had no demo time run out
        }
    }

    /** 01:02:03:04 at 25 fps as quarter frames on the controller input; what the timecode view then shows. */
    private String showMtc(BigTime bt) throws Exception {
        // frames, seconds, minutes, hours as low/high nibble pieces 0-7
        int[] pieces = {0x04, 0x10, 0x23, 0x30, 0x42, 0x50, 0x61, 0x72};
        // Each 0xF1 quarter-frame byte holds the piece index in its high nibble and the data in
        // its low nibble. Here frames=4, seconds=3, minutes=2, and the last piece 0x72 gives hour
        // bit 0 plus rate code 01, which means 25 fps, so the hours are 1.
        for (int p : pieces) send(ctl, CTL_LOCAL, 0xF1, p);
        String shown = "";
        // Polls up to 20 times 100 ms, about 2 s, and returns whatever is shown last, so a caller
        // can assert the text either way.
        for (int i = 0; i < 20 && !shown.startsWith("01.02.03"); i++) {
            idle(100);
            shown = ((TextView) bt.findViewById(ViewIds.bt_tc)).getText().toString();
        }
        return shown;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi")
    public void bigTimeTapAboveTheTimecodeShowsTheButtonRowsAndTwoTapsOpenItsMenu() throws Exception {
        BigTime bt = overSurface(BigTime.class, ChannelStrip::openBigTime);
        View top = bt.findViewById(ViewIds.bt_top);
        float above = showButtonRows(bt);
        Thread.sleep(400); // a pause (real time), then a double tap
        doubleTap(bt, top, 0.5f, above);
        // The latest dialog is the menu opened by the double tap.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi") // 1280 px wide: the eight channel buttons take their own size
    public void bigTimeFourthChannelButtonArmsChannelFour() throws Exception {
        BigTime bt = overSurface(BigTime.class, ChannelStrip::openBigTime);
        showButtonRows(bt);
        View arm = bt.findViewById(ViewIds.bt_arm3);
        // The fourth arm button must have a width and end inside its parent's width, so it is not
        // pushed out of its row.
        assertTrue("shown within its row", arm.getWidth() > 0 && arm.getRight() <= ((View) arm.getParent()).getWidth());
        touch(bt, arm, MotionEvent.ACTION_DOWN);
        touch(bt, arm, MotionEvent.ACTION_UP);
        List<byte[]> d = drain(daw);
        // Note 0x03 is the record-arm note of the fourth channel in the 0x00–0x07 arm range. It is
        // sent at 0x7F on press and 0x00 on release.
        assertTrue("DAW got " + hex(d), contains(d, 0x90, 0x03, 0x7F));
        assertTrue("DAW got " + hex(d), contains(d, 0x90, 0x03, 0x00));
    }

    /** A tap above the timecode shows the button rows; returns where it tapped (fraction of the screen's height). */
    private static float showButtonRows(BigTime bt) {
        View top = bt.findViewById(ViewIds.bt_top);
        // Half the timecode view's top, as a fraction of the top view's height. For example, a
        // timecode top of 200 px in a 720 px view gives 100/720 ≈ 0.14.
        float above = bt.findViewById(ViewIds.bt_tc).getTop() / 2f / top.getHeight();
        // If the timecode sits at the very top, the fraction is 0 and there is nowhere to tap
        // above it.
        assertTrue("room above the timecode", above > 0);
        touch(bt, top, MotionEvent.ACTION_DOWN, above);
        touch(bt, top, MotionEvent.ACTION_UP, above);
        // Lets the looper run so the rows are laid out before isShown is checked.
        idle(500);
        assertTrue(bt.findViewById(ViewIds.bt_upper).isShown());
        return above;
    }

    @Test
    public void menuEntryTouchDawGoesBackToTheSurface() throws Exception {
        TransportActivity tp = overSurface(TransportActivity.class, ChannelStrip::supportsMidi);
        View menu = tp.findViewById(R.id.msa_context);
        touch(tp, menu, MotionEvent.ACTION_DOWN);
        touch(tp, menu, MotionEvent.ACTION_UP);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The menu entry is found by its tag inside the dialog's own view tree.
        dialog.getWindow().getDecorView().findViewWithTag("touchdaw").performClick();
        idle(100);
        // The next activity started by the app must be the surface itself.
        assertEquals(ChannelStrip.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keyboardMiddleCGoesOutOnTheControllerPort() throws Exception {
        KeyboardActivity kb = overSurface(KeyboardActivity.class, ChannelStrip::openKeyboard);
        Keyboard keys = (Keyboard) kb.findViewById(R.id.keyboard);
        // what the keybed tells its listener for a press and a release of middle C
        kb.onNoteMessage(0, keys.getMIDIChannel(), 60, 100);
        // 60 is middle C, which is 0x3C. The press at velocity 100 (0x64) is expected as 0x90, and
        // the release as 0x80 with velocity 0.
        kb.onChannelMessage(0, keys.getMIDIChannel(), 60);
        List<byte[]> c = drain(ctl);
        assertTrue("controller port got " + hex(c), contains(c, 0x90, 0x3C, 0x64));
        assertTrue("controller port got " + hex(c), contains(c, 0x80, 0x3C, 0x00));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi")
    public void keyboardTransportKeySendsCycleToTheDaw() throws Exception {
        KeyboardActivity kb = overSurface(KeyboardActivity.class, ChannelStrip::openKeyboard);
        // Discards whatever the keyboard screen sent while opening, so only the ft4 key's output
        // is checked.
        drain(daw);
        tap(kb, kb.findViewById(R.id.ft4));
        List<byte[]> d = drain(daw);
        // Note 0x56 is expected as press (0x7F) then release (0x00) on the DAW port.
        assertTrue("DAW got " + hex(d), contains(d, 0x90, 0x56, 0x7F));
        assertTrue("DAW got " + hex(d), contains(d, 0x90, 0x56, 0x00));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi") // the phone in landscape, as the runner shows it
    public void programEnteredInTheOpenedPanelGoesOutOnTheControllerPort() throws Exception {
        KeyboardActivity kb = openProgramChangePanel();
        tap(kb, label(kb, "   \uf0d8   ")); // program --- -> 0
        tap(kb, label(kb, "   \uf0d8   ")); // -> 1
        tap(kb, label(kb, " Send "));
        List<byte[]> c = drain(ctl);
        // Program change is a two-byte message: 0xC0 with program 1, matching the two up-taps.
        assertTrue("controller port got " + hex(c), contains(c, 0xC0, 0x01));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi") // the phone in landscape, as the runner shows it
    public void sysexLibrarianRecordsTwoMessagesStoresThemAndSendsThemBack() throws Exception {
        KeyboardActivity kb = openProgramChangePanel();
        View page = kb.findViewById(ViewIds.pc_page);
        touch(kb, page, MotionEvent.ACTION_DOWN, 0.9f, 0.5f); // its right third: the SysEx page
        touch(kb, page, MotionEvent.ACTION_UP, 0.9f, 0.5f);
        assertTrue(kb.findViewById(ViewIds.pc_sysex).isShown());
        tap(kb, kb.findViewById(ViewIds.syx_record));
        // Two SysEx messages of 9 bytes each, so 2 × 9 = 18 bytes are recorded, which the dialog
        // title below reports.
        send(ctl, CTL_LOCAL, 0xF0, 0x43, 0x10, 0x4C, 0x00, 0x00, 0x7E, 0x00, 0xF7);
        send(ctl, CTL_LOCAL, 0xF0, 0x43, 0x10, 0x4C, 0x00, 0x00, 0x7F, 0x01, 0xF7);
        idle(300);
        tap(kb, kb.findViewById(ViewIds.syx_record)); // stop: the save dialog asks for a name
        AlertDialog save = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(String.valueOf(shadowOf(save).getTitle()).startsWith("Received 2 Messages / 18 Bytes"));
        ((EditText) shadowOf(save).getView()).setText("Two");
        // The positive button stores the recording under the name typed in, and it then shows as a
        // list row.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        tap(kb, label(kb, "Two")); // the new row of the list
        idle(300); // the list performs the click after its pressed state
        // Clears anything sent while selecting, so the drained bytes come from Play alone.
        drain(ctl);
        tap(kb, kb.findViewById(ViewIds.syx_play));
        List<byte[]> c = drain(ctl);
        // Both messages are expected back to back, in the order they were recorded.
        assertTrue("controller port got " + hex(c), contains(c, 0xF0, 0x43, 0x10, 0x4C, 0x00, 0x00, 0x7E, 0x00, 0xF7,
                0xF0, 0x43, 0x10, 0x4C, 0x00, 0x00, 0x7F, 0x01, 0xF7));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi")
    public void sysexRecordingStoppedBeforeAnyInputCapturesNothingLater() throws Exception {
        KeyboardActivity kb = openProgramChangePanel();
        View page = kb.findViewById(ViewIds.pc_page);
        touch(kb, page, MotionEvent.ACTION_DOWN, 0.9f, 0.5f);
        touch(kb, page, MotionEvent.ACTION_UP, 0.9f, 0.5f);
        tap(kb, kb.findViewById(ViewIds.syx_record));
        idle(300);
        tap(kb, kb.findViewById(ViewIds.syx_record)); // stopped while it still waits
        send(ctl, CTL_LOCAL, 0xF0, 0x43, 0x10, 0x4C, 0x00, 0x00, 0x7E, 0x00, 0xF7);
        // Waits well past the input, so any late capture would have time to open its save dialog.
        idle(3500);
        // No dialog at all appeared in this test, so the message sent after the stop was not
        // recorded.
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
    }

    /** Keyboard screen over the surface, then its Open key: the program-change panel takes the sliders' place. */
    private KeyboardActivity openProgramChangePanel() throws Exception {
        KeyboardActivity kb = overSurface(KeyboardActivity.class, ChannelStrip::openKeyboard);
        // The Open key swaps the panel in, and the short idle lets the layout change land before
        // the visibility checks.
        tap(kb, kb.findViewById(R.id.kb_openclose));
        idle(300);
        assertTrue(kb.findViewById(R.id.kb_prgchangecontainer).isShown());
        // The dark view stays hidden while the panel is open.
        assertFalse(kb.findViewById(R.id.dark).isShown());
        // beside it the controller sliders: the default drawbar set, as the map has no controller section
        assertEquals("16'", ((TextView) ((MultiSlider) kb.findViewById(R.id.kb_ms)).getFirstLabel()).getText().toString());
        return kb;
    }

    private static void tap(KeyboardActivity kb, View v) {
        touch(kb, v, MotionEvent.ACTION_DOWN);
        touch(kb, v, MotionEvent.ACTION_UP);
    }

    /** The shown text view with exactly that text. */
    private static View label(KeyboardActivity kb, String text) {
        List<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches loosely, ignoring case and accepting a containing text, so the
        // loop below keeps only a shown view whose text is exactly equal.
        kb.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        // Failing as an assertion gives a clear test failure naming the missing label.
        throw new AssertionError("no label " + text);
    }
}
