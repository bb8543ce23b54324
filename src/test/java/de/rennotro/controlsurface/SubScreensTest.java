package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import de.rennotro.android.widget.SkinComponent;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.Keyboard;
import de.rennotro.android.widget.music.sysex.SysexDatabase;
import de.rennotro.android.widget.music.sysex.SysexLibrarian;
import de.rennotro.nmj.MidiSupport;

/** The sub-screens (Transport, Mixer, Big Time, Keyboard, SysEx librarian) started over a running phone surface. */
@RunWith(RobolectricTestRunner.class)
public class SubScreensTest {
    // DAW port = channel 2, controller port = channel 3; the test's sockets play the DAW and the synth.
    static final int DAW_PEER = 46300, DAW_LOCAL = 46301, CTL_PEER = 46302, CTL_LOCAL = 46303;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ServiceController<MIDIService> service;
    private DatagramSocket daw, ctl;

    @Before
    public void setUp() throws Exception {
        MidiSupport.reset();
        MidiSupport.setHost(2, "127.0.0.1");
        MidiSupport.setPort(2, DAW_PEER);
        MidiSupport.setLocalPort(2, DAW_LOCAL);
        MidiSupport.setHost(3, "127.0.0.1");
        MidiSupport.setPort(3, CTL_PEER);
        MidiSupport.setLocalPort(3, CTL_LOCAL);
        daw = new DatagramSocket(DAW_PEER, InetAddress.getLoopbackAddress());
        ctl = new DatagramSocket(CTL_PEER, InetAddress.getLoopbackAddress());
        daw.setSoTimeout(300);
        ctl.setSoTimeout(300);
        // the OS part of bindService: every bind reaches the one MIDIService
        service = Robolectric.buildService(MIDIService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MIDIService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) try { c.pause().stop().destroy(); } catch (Exception e) {}
        try { service.destroy(); } catch (Exception e) {}
        MidiSupport.reset();
        daw.close();
        ctl.close();
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        idle(500);
        return c.get();
    }

    /** The phone surface first, as the app starts it (it opens the DAW connection the sub-screens share); then it opens the screen. */
    private <T extends Activity> T overSurface(Class<T> type, Consumer<ChannelStrip> open) throws Exception {
        ChannelStrip surface = launch(ChannelStrip.class, null);
        // the sessions answer the peer that wrote last: the DAW asks for the Mackie device, the synth sends active sensing
        send(daw, DAW_LOCAL, 0xF0, 0x00, 0x00, 0x66, 0x14, 0x00, 0xF7);
        send(ctl, CTL_LOCAL, 0xFE);
        idle(300);
        open.accept(surface);
        Intent next = shadowOf(surface).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T a = launch(type, next);
        drain(daw);
        drain(ctl);
        return a;
    }

    static void send(DatagramSocket s, int port, int... msg) throws Exception {
        byte[] b = new byte[msg.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) msg[i];
        s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
    }

    static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException e) {}
        }
    }

    /** All datagrams that arrive at the socket until it has been quiet for its timeout. */
    static List<byte[]> drain(DatagramSocket s) throws Exception {
        List<byte[]> got = new ArrayList<>();
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
            try { s.receive(p); } catch (SocketTimeoutException e) { break; }
            got.add(Arrays.copyOf(p.getData(), p.getLength()));
        }
        return got;
    }

    static boolean contains(List<byte[]> got, int... msg) {
        byte[] m = new byte[msg.length];
        for (int i = 0; i < m.length; i++) m[i] = (byte) msg[i];
        for (byte[] d : got) {
            for (int i = 0; i + m.length <= d.length; i++) if (Arrays.equals(Arrays.copyOfRange(d, i, i + m.length), m)) return true;
        }
        return false;
    }

    static String hex(List<byte[]> got) {
        StringBuilder sb = new StringBuilder();
        for (byte[] d : got) { for (byte b : d) sb.append(String.format("%02X ", b)); sb.append("| "); }
        return sb.toString();
    }

    /** A touch at the view's centre, through the activity's own touch dispatch. */
    static void touch(Activity a, View v, int action) {
        touch(a, v, action, 0.5f);
    }

    /** yFraction: 0 = the view's top edge, 1 = its bottom edge. */
    static void touch(Activity a, View v, int action, float yFraction) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() * yFraction, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
        idle(100);
    }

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
        // 01:02:03:04 at 25 fps: frames, seconds, minutes, hours as low/high nibble pieces 0-7
        int[] pieces = {0x04, 0x10, 0x23, 0x30, 0x42, 0x50, 0x61, 0x72};
        for (int p : pieces) send(ctl, CTL_LOCAL, 0xF1, p);
        String shown = "";
        for (int i = 0; i < 20 && !shown.startsWith("01.02.03"); i++) {
            idle(100);
            shown = ((TextView) bt.findViewById(ViewIds.bt_tc)).getText().toString();
        }
        // after the eighth piece the receiver counts one frame on; 25 fps shows hh.mm.ss:ff (MidiTimecode)
        assertEquals("01.02.03:05", shown);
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
