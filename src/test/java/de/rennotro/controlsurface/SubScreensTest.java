package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.Keyboard;
import de.rennotro.android.widget.music.sysex.SysexDatabase;
import de.rennotro.android.widget.music.sysex.SysexLibrarian;

/** The sub-screens (Transport, Mixer, Big Time, Keyboard, SysEx librarian) started over a running phone surface. */
@RunWith(RobolectricTestRunner.class)
public class SubScreensTest extends ScreensOverSurface {
    public SubScreensTest() { super(46300); }

    @Test
    public void transportPlaySendsNoteAndMmcPlay() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sendMMC", "1").commit();
        TransportActivity tp = overSurface(TransportActivity.class, ChannelStrip::supportsMidi);
        View play = tp.findViewById(R.id.tp_play);
        touch(tp, play, MotionEvent.ACTION_DOWN);
        touch(tp, play, MotionEvent.ACTION_UP);
        List<byte[]> d = drain(daw), c = drain(ctl);
        assertTrue("DAW got " + hex(d), contains(d, 0x90, 0x5E, 0x7F));
        assertTrue("DAW got " + hex(d), contains(d, 0x90, 0x5E, 0x00));
        assertTrue("controller port got " + hex(c), contains(c, 0xF0, 0x7F, 0x7F, 0x06, 0x02, 0xF7));
    }

    @Test
    public void mixerStripFaderSendsItsPitchBend() throws Exception {
        Mixer mixer = overSurface(Mixer.class, ChannelStrip::canReconnect);
        Fader fader = (Fader) mixer.findViewById(ViewIds.channel2).findViewById(ViewIds.ch_slider);
        drain(daw);
        // the strip's change listener, as the fader calls it when its thumb is dragged to the top (no thumb is drawn here)
        for (SkinComponent c : fader.changeListeners) c.setColor(fader.getMaximum());
        idle(100);
        List<byte[]> d = drain(daw);
        boolean bend = false;
        for (byte[] m : d) bend |= (m[0] & 0xFF) == 0xE2 && m.length == 3;
        assertTrue("DAW got " + hex(d), bend);
        assertTrue("DAW got " + hex(d), contains(d, 0xE2, 0x70, 0x7F));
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
        int flags = ObjectTunnel.featureFlags;
        try {
            bt.handler.sendEmptyMessage(8454); // the screen's demo message for the MTC display
            idle(100);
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
        for (int p : pieces) send(ctl, CTL_LOCAL, 0xF1, p);
        String shown = "";
        for (int i = 0; i < 20 && !shown.startsWith("01.02.03"); i++) {
            idle(100);
            shown = ((TextView) bt.findViewById(ViewIds.bt_tc)).getText().toString();
        }
        return shown;
    }

    @Test
    public void menuEntryTouchDawGoesBackToTheSurface() throws Exception {
        TransportActivity tp = overSurface(TransportActivity.class, ChannelStrip::supportsMidi);
        View menu = tp.findViewById(R.id.msa_context);
        touch(tp, menu, MotionEvent.ACTION_DOWN);
        touch(tp, menu, MotionEvent.ACTION_UP);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getWindow().getDecorView().findViewWithTag("touchdaw").performClick();
        idle(100);
        assertEquals(ChannelStrip.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keyboardMiddleCGoesOutOnTheControllerPort() throws Exception {
        KeyboardActivity kb = overSurface(KeyboardActivity.class, ChannelStrip::openKeyboard);
        Keyboard keys = (Keyboard) kb.findViewById(R.id.keyboard);
        // what the keybed tells its listener for a press and a release of middle C
        kb.onNoteMessage(0, keys.getMIDIChannel(), 60, 100);
        kb.onChannelMessage(0, keys.getMIDIChannel(), 60);
        List<byte[]> c = drain(ctl);
        assertTrue("controller port got " + hex(c), contains(c, 0x90, 0x3C, 0x64));
        assertTrue("controller port got " + hex(c), contains(c, 0x80, 0x3C, 0x00));
    }

    @Test
    public void sysexLibrarianStoresListsAndResendsADump() throws Exception {
        KeyboardActivity kb = overSurface(KeyboardActivity.class, ChannelStrip::openKeyboard);
        SysexLibrarian lib = (SysexLibrarian) kb.findViewById(ViewIds.pc_sysexlib);
        lib.layout(0, 0, 400, 300); // its program-change panel is closed: lay it out as opening the panel does
        idle(100);
        byte[] dump = {(byte) 0xF0, 0x43, 0x10, 0x4C, 0x00, 0x00, 0x7E, 0x00, (byte) 0xF7};
        lib.saveEntry("Test", dump); // what its save dialog's OK does with a recorded dump
        int id = -1;
        try (Cursor c = SysexDatabase.getInstance(kb).queryAll()) {
            while (c.moveToNext()) if ("Test".equals(c.getString(c.getColumnIndexOrThrow("name")))) id = c.getInt(c.getColumnIndexOrThrow("_id"));
        }
        assertTrue("stored and listed", id >= 0);
        lib.setSelectedRow(id);
        drain(ctl);
        lib.sendSelected();
        List<byte[]> c = drain(ctl);
        assertTrue("controller port got " + hex(c), contains(c, 0xF0, 0x43, 0x10, 0x4C, 0x00, 0x00, 0x7E, 0x00, 0xF7));
    }
}
