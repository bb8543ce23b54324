/*
 * Drives TabletView through its real touch dispatch and loopback UDP sockets, checking the MIDI
 * bytes each widget sends and how a DAW display message appears on screen. Before each test,
 * launch writes a one-control MIDI map to external storage, opens the two peer sockets and builds
 * the activity. It then draws the window once and plays a short DAW exchange, and waits up to five
 * seconds for the upper display to clear. Tests act through press and dragToTop, which both go
 * through touch, and read results with drain, which collects every datagram as a hex string until
 * the socket goes quiet. idle sleeps in 50 ms steps and runs the main looper after each, so
 * network threads and posted UI work both get to run.
 */
package de.rennotro.controlsurface;

import static de.rennotro.controlsurface.ScreensOverSurface.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import de.rennotro.cs.MidiMapIO;

import de.rennotro.nmj.MidiSupport;
import de.rennotro.start.AppRunner;

/** The tablet surface (TabletView) as the splash starts it on a tablet, with loopback sockets playing the DAW (channel 2) and the MIDI-mode synth (channel 3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletSurfaceTest {
    /**
     * openLoopback is given DAW_PEER, while the tests write to DAW_LOCAL and CTL_LOCAL, the
     * surface's own DAW and controller ports.
     */
    static final int DAW_PEER = 46400, DAW_LOCAL = 46401, CTL_LOCAL = 46403;
    DatagramSocket daw, ctl;
    ActivityController<TabletView> controller;
    TabletView tablet;

    @Before
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // not a first start: no intro slides
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("firstRun", 1L).commit();
        // the map MIDI mode loads (the free edition loads default.xml only): strip 1's fader sends controller 7, 0..127
        File maps = new File(app.getExternalFilesDir(null), "midi_maps");
        maps.mkdirs();
        // Eight channel elements get ids 0 to 7, and only channel 0 gets a control (id 6), so any
        // mapped output in the MIDI test can only come from the first strip.
        StringBuilder map = new StringBuilder("<midimap><mixer>");
        for (int i = 0; i < 8; i++)
            map.append("<channel id=\"").append(i).append("\">").append(i == 0 ? "<control id=\"6\" midi=\"0xB0, 0x07, 0x7F\"/>" : "").append("</channel>");
        try (FileOutputStream out = new FileOutputStream(new File(maps, "default.xml"))) {
            // The map is written as UTF-8 before the activity starts, so it is already in place
            // when MIDI mode loads it.
            out.write(map.append("</mixer></midimap>").toString().getBytes("UTF-8"));
        }
        DatagramSocket[] peers = ScreensOverSurface.openLoopback(DAW_PEER);
        daw = peers[0];
        ctl = peers[1];
        AppRunner.bindServices();
        controller = Robolectric.buildActivity(TabletView.class).setup();
        tablet = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // the display draws the window once: the widgets learn their place on screen while drawing
        ScreensOverSurface.draw(tablet.getWindow().getDecorView());
        // the session answers the peer that wrote last: the DAW asks for the Mackie device, then lights strip 1's
        // select LED, which answers the surface's sync pings
        send(daw, DAW_LOCAL, 0xF0, 0x00, 0x00, 0x66, 0x14, 0x00, 0xF7);
        send(daw, DAW_LOCAL, 0x90, 0x18, 0x7F);
        // the surface's DAW init then clears its title from the upper display, 10 ms later on the UI thread
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !tablet.getViewText(R.id.upperDisplay).trim().isEmpty(); )
            ScreensOverSurface.idle(50);
    }

    @After
    public void close() {
        // Any failure while tearing down is swallowed, so MidiSupport is still reset and both
        // sockets closed, freeing the fixed ports for the next test.
        try { controller.pause().stop().destroy(); } catch (Exception e) {}
        MidiSupport.reset();
        daw.close();
        ctl.close();
    }

    @Test
    public void selectOnStripSixAndFaderOnStripFourSendTheirChannelsBytes() throws Exception {
        // Discards what start-up left queued, so only the messages from this press are checked.
        drain(daw);
        press(strip(5).findViewById(R.id.ch_select));
        List<String> got = drain(daw);
        // Setup used note 0x18 as strip 1's select LED; strip index 5 sends 0x1D, five above it.
        // Its press must also be followed later in the list by the release 0x00.
        assertTrue(got.toString(), got.contains("90 1D 7F"));
        assertTrue(got.toString(), got.indexOf("90 1D 7F") < got.lastIndexOf("90 1D 00"));

        dragToTop(strip(3).findViewById(R.id.ch_slider));
        got = drain(daw);
        // A fader at the top sends pitch bend on its strip's channel, here index 3 (0xE3), with
        // LSB 0x70 and MSB 0x7F, that is 0x7F<<7 | 0x70 = 16368. The loop below rejects pitch bend
        // on any other channel.
        assertTrue(got.toString(), got.contains("E3 70 7F"));
        for (String m : got) assertTrue(got.toString(), !m.startsWith("E") || m.startsWith("E3"));
    }

    @Test
    public void lcdSysexFromTheDawFillsTheSecondStripsUpperDisplay() throws Exception {
        // upper LCD row, offset 7: the second strip's 7-character cell
        send(daw, DAW_LOCAL, 0xF0, 0x00, 0x00, 0x66, 0x14, 0x12, 0x07, 'V', 'o', 'c', 'a', 'l', 's', ' ', 0xF7);
        TextView upper = strip(1).findViewById(R.id.ch_text_upper);
        // The text is set from network input on the UI thread, so it is polled for up to two
        // seconds.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end && !upper.getText().toString().trim().equals("Vocals"); )
            idle(50);
        assertEquals("Vocals", upper.getText().toString().trim());
    }

    @Test
    public void inMidiModeStripOnesFaderAtTheTopSendsItsMappedControllerAndTheEditorSavesTheMap() throws Exception {
        // Touching the shift button is what puts the surface into MIDI mode here.
        press(tablet.findViewById(R.id.csf_tdaw_shift));
        // MIDI mode opened the controller port: the synth writes first (active sensing)
        send(ctl, CTL_LOCAL, 0xFE);
        idle(300);
        drain(ctl);
        dragToTop(strip(0).findViewById(R.id.ch_slider));
        List<String> got = drain(ctl);
        // The fader at the top gives 0x7F, matching the midi attribute written in setup for
        // control 6 of channel 0.
        assertTrue(got.toString(), got.contains("B0 07 7F"));

        // the mapping editor (context menu entry "Edit MIDI"), SAVE: the map goes back to midi_maps/<name>.xml
        press(tablet.findViewById(R.id.csf_context));
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("edit_midi").performClick();
        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "midi_maps/default.xml");
        // Deleting the file first, and asserting that it existed, means the file parsed below can
        // only be the one the editor wrote.
        assertTrue(saved.delete());
        press(tablet.findViewById(R.id.csf_zoom));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the save 100 ms, two 50 ms steps, before the file is read.
        idle(100);
        Element channel = (Element) MidiMapIO.parseFile(saved).getElementsByTagName("channel").item(0);
        // The control written back must carry the same midi attribute it was loaded with, so
        // loading and then saving keeps the mapping.
        assertEquals("0xB0, 0x07, 0x7F", MidiMapIO.findChildById(channel, "control", 6).getAttribute("midi"));
    }

    View strip(int index) {
        // Indexes 0 to 7 pick among the eight channel containers; any other index throws
        // ArrayIndexOutOfBoundsException.
        return tablet.findViewById(new int[] { R.id.channel0, R.id.channel1, R.id.channel2, R.id.channel3,
                R.id.channel4, R.id.channel5, R.id.channel6, R.id.channel7 }[index]);
    }

    void press(View v) {
        // A down and an up at mid-height, with the looper idled after each, make a tap.
        touch(v, MotionEvent.ACTION_DOWN, 0.5f);
        touch(v, MotionEvent.ACTION_UP, 0.5f);
    }

    /** Grabs the thumb at the bottom (level 0) and drags it past the top. */
    void dragToTop(View fader) {
        // 0.97 of the height is where the thumb sits at level 0; the moves go through mid-height
        // before reaching the top.
        touch(fader, MotionEvent.ACTION_DOWN, 0.97f);
        touch(fader, MotionEvent.ACTION_MOVE, 0.5f);
        touch(fader, MotionEvent.ACTION_MOVE, 0f);
        touch(fader, MotionEvent.ACTION_UP, 0f);
    }

    /** A touch at the view's horizontal centre and the given fraction of its height, through the surface's own dispatch. */
    void touch(View v, int action, float yFraction) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f,
                at[1] + Math.max(1, Math.min(v.getHeight() - 1, v.getHeight() * yFraction)), 0);
        tablet.dispatchTouchEvent(e);
        // The event is returned to the pool once it has been dispatched.
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long ms) {
        // Runs ceil(ms/50) rounds, so idle(300) is six 50 ms sleeps and idle(70) rounds up to two.
        // Each sleep gives the network threads time, and each idle runs what they posted.
        for (long t = 0; t < ms; t += 50) {
            try { Thread.sleep(50); } catch (InterruptedException e) {}
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Every MIDI message that reached the socket until it has been quiet for its timeout, as hex lines. */
    static List<String> drain(DatagramSocket s) throws Exception {
        List<String> got = new ArrayList<>();
        byte[] buf = new byte[1024];
        // At most 2000 datagrams are read, so a peer that never goes quiet cannot keep the loop
        // running forever.
        for (int i = 0; i < 2000; i++) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            // The socket's own timeout decides what counts as quiet; drain sets none itself.
            try { s.receive(p); } catch (SocketTimeoutException e) { break; }
            StringBuilder sb = new StringBuilder();
            // Masking with 0xFF keeps negative bytes to two digits, so 0xF0 prints as F0. Reusing
            // the shared buffer is fine because each packet is formatted before the next receive.
            for (int j = 0; j < p.getLength(); j++) sb.append(j > 0 ? " " : "").append(String.format("%02X", buf[j] & 0xFF));
            got.add(sb.toString());
        }
        return got;
    }
}
