/*
 * ChannelStrip is launched as the app starts it, with its DAW channel 2 pointed at a UDP socket on
 * loopback that plays the DAW. The test reads what the surface sends from that socket and sends
 * MIDI back to the surface's own port. Each test touches views through the activity's
 * dispatchTouchEvent after the window has been drawn once. It then drains the socket into hex
 * lines such as "90 10 7F" and looks for the expected messages. An early drain empties messages
 * left from launch, so a test sees only what its own touches caused.
 */
package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.rennotro.start.AppRunner;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.rennotro.nmj.MidiSupport;

/** The phone surface (ChannelStrip) launched as the splash starts it, talking to a DAW socket on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSurfaceTest {
    /**
     * The DAW socket listens on DAW_PORT and the surface's channel 2 is bound locally to APP_PORT,
     * so packets sent to APP_PORT reach the surface.
     */
    static final int DAW_PORT = 46201, APP_PORT = 46202;
    DatagramSocket daw;
    ChannelStrip strip;

    @Before
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // not a first start: no intro slides
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("firstRun", 1L).commit();
        // the DAW channel (MIDI_out default "2") talks to this socket
        MidiSupport.setHost(2, "127.0.0.1");
        MidiSupport.setPort(2, DAW_PORT);
        MidiSupport.setLocalPort(2, APP_PORT);
        daw = new DatagramSocket(DAW_PORT, InetAddress.getByName("127.0.0.1"));
        // A receive waits at most 200 ms, so drain ends after 200 ms with no packet instead of
        // blocking.
        daw.setSoTimeout(200);
        // the host's part: binding MIDIService hands over its real binder
        AppRunner.bindServices();
        strip = Robolectric.buildActivity(ChannelStrip.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the display draws the window once: the widgets learn their place on screen while drawing
        View root = strip.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @After
    public void close() {
        strip.finish();
        // Closing the socket frees DAW_PORT for the next test's launch.
        daw.close();
    }

    @Test
    public void onCreateBindsMidiServiceAndOpensTheDawPort() {
        // The first service the application started is MIDIService.
        Intent bound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MIDIService.class.getName(), bound.getComponent().getClassName());
        assertTrue(strip.controller != null);
    }

    @Test
    public void keyboardShortcutStartsKeyboardActivity() {
        // The centre of the shortcut; down and up together make a tap.
        touch(strip.findViewById(R.id.sc_keys), MotionEvent.ACTION_DOWN, 0.5f);
        touch(strip.findViewById(R.id.sc_keys), MotionEvent.ACTION_UP, 0.5f);
        Intent next = shadowOf(strip).getNextStartedActivity();
        assertEquals(KeyboardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void muteSendsNoteOnAndOffForChannelZero() throws Exception {
        // Discards what the surface sent during launch.
        drain();
        touch(strip.findViewById(R.id.mute), MotionEvent.ACTION_DOWN, 0.5f);
        touch(strip.findViewById(R.id.mute), MotionEvent.ACTION_UP, 0.5f);
        List<String> got = drain();
        assertTrue(got.toString(), got.contains("90 10 7F"));
        assertTrue(got.toString(), got.contains("90 10 00"));
        // The note-on must come before the last note-off: note 0x10 is mute of channel 0, and
        // velocity 0 is the release.
        assertTrue(got.indexOf("90 10 7F") < got.lastIndexOf("90 10 00"));
    }

    @Test
    public void faderToTheTopSendsFullPitchBend() throws Exception {
        View fader = strip.findViewById(R.id.Slider);
        drain();
        // grab the thumb at the bottom (level 0) and drag it past the top
        touch(fader, MotionEvent.ACTION_DOWN, 0.97f);
        touch(fader, MotionEvent.ACTION_MOVE, 0.5f);
        touch(fader, MotionEvent.ACTION_MOVE, 0f);
        touch(fader, MotionEvent.ACTION_UP, 0f);
        List<String> got = drain();
        // E0 70 7F is channel 0 at the 14-bit value 16368, the same full value the device test
        // gets from level 1023.
        assertTrue(got.toString(), got.contains("E0 70 7F"));
    }

    @Test
    public void lcdSysexFromTheDawFillsTheUpperDisplayRow() throws Exception {
        // the session answers the peer that last wrote to it: write from the DAW socket
        byte[] lcd = { (byte) 0xF0, 0, 0, 0x66, 0x14, 0x12, 0, 'H', 'e', 'l', 'l', 'o', (byte) 0xF7 };
        // Sent to APP_PORT, so the surface's channel 2 receives it.
        daw.send(new DatagramPacket(lcd, lcd.length, InetAddress.getByName("127.0.0.1"), APP_PORT));
        String row = "";
        // Polls for up to 2 seconds. The sleep gives the packet time to be received, and idle then
        // runs whatever the receipt posted to the main looper. The loop stops once the first cell
        // reads Hello.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end && !row.equals("Hello"); ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Cell 0 of label row 4, trimmed of the padding of its 7-character cell.
            row = String.valueOf(strip.getLabelRow(4)[0]).trim();
        }
        // the upper LCD line, cut into the eight 7-character cells of the Mackie display, names encoder 1
        assertEquals("Hello", row);
        // Both sides are upper-cased, so the encoder's text is compared without regard to case.
        assertEquals("HELLO", ((de.rennotro.android.widget.music.Encoder) strip.findViewById(R.id.enc1)).getText().trim().toUpperCase());
    }

    @Test
    public void navCrossRightSelectsTheNextStripAndLeftAtStripOneBanksLeft() throws Exception {
        // the surface polls the DAW (select toggles) until the DAW answers with a channel LED: the handshake
        byte[] led = { (byte) 0x90, 0x18, 0x7F };
        for (int i = 0; i < 200 && !strip.armed; i++) { // its init task runs on a thread of its own
            // The LED note is sent again on every tenth pass, about every 500 ms; the loop gives
            // up after 200 passes, about 10 seconds.
            if (i % 10 == 0) daw.send(new DatagramPacket(led, led.length, InetAddress.getByName("127.0.0.1"), APP_PORT));
            Thread.sleep(50);
            // Advances the main looper's clock 50 ms per pass, so the surface's timed work runs.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue("the DAW answered the handshake", strip.armed);
        drain();
        View nav = strip.findViewById(R.id.navCross);
        // 0.95 of the width is the cross's right arm. The next strip's select note, 0x19, follows
        // the 0x18 used for strip 1 in the handshake.
        touch(nav, MotionEvent.ACTION_DOWN, 0.95f, 0.5f);
        touch(nav, MotionEvent.ACTION_UP, 0.95f, 0.5f);
        List<String> got = drain();
        assertTrue(got.toString(), got.contains("90 19 7F") && got.contains("90 19 00"));
        for (int i = 0; i < 2; i++) { // back to strip 1, then past it
            touch(nav, MotionEvent.ACTION_DOWN, 0.05f, 0.5f);
            touch(nav, MotionEvent.ACTION_UP, 0.05f, 0.5f);
        }
        got = drain();
        // The second left press, made at strip 1, banks left with note 0x2E.
        assertTrue(got.toString(), got.contains("90 2E 7F"));
    }

    @Test
    public void introSlidesLieOverTheSurfaceAndEachTouchStepsOn() throws Exception {
        strip.uiHandler.sendEmptyMessage(8449); // what the connection assistant posts on a first start
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ViewFlipper intro = strip.findViewById(R.id.intro_flipper);
        assertTrue(intro.isShown());
        assertEquals("welcome, the free edition's slide, the last", 3, intro.getChildCount());
        // Same height as the top view, so the intro covers the surface.
        assertEquals(strip.findViewById(R.id.top).getHeight(), intro.getHeight());
        drain();
        View mute = strip.findViewById(R.id.mute);
        // Each tap on the mute area steps the flipper one slide, first to slide 1 and then to
        // slide 2.
        for (int slide = 1; slide <= 2; slide++) {
            touch(mute, MotionEvent.ACTION_DOWN, 0.5f);
            touch(mute, MotionEvent.ACTION_UP, 0.5f);
            assertEquals(slide, intro.getDisplayedChild());
        }
        assertFalse("the intro takes the touches", drain().contains("90 10 7F"));
        // the last slide's word opens the quick start guide, and the intro ends
        View word = ((android.view.ViewGroup) intro.getChildAt(2)).getChildAt(0);
        touch(word, MotionEvent.ACTION_DOWN, 0.5f);
        // A down alone is enough to start the ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(strip).getNextStartedActivity().getAction());
        assertFalse(intro.isShown());
    }

    /** A touch at the view's horizontal centre and the given fraction of its height, through the surface's own dispatch. */
    void touch(View v, int action, float yFraction) {
        touch(v, action, 0.5f, yFraction);
    }

    void touch(View v, int action, float xFraction, float yFraction) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // y is clamped in pixels to the range 1 to height minus 1, so fractions 0 and 1 still land
        // inside the view: on a 400-pixel view, 0f gives y 1 and 1f gives 399. x is not clamped.
        MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() * xFraction,
                at[1] + Math.max(1, Math.min(v.getHeight() - 1, v.getHeight() * yFraction)), 0);
        // The event is dispatched to the activity, so whatever lies over the view, such as the
        // intro, gets the touch first.
        strip.dispatchTouchEvent(e);
        e.recycle();
        // The event is recycled, then the main looper idles so the touch's posted work runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every MIDI message that reached the DAW socket so far, as hex lines. */
    List<String> drain() throws Exception {
        List<String> got = new ArrayList<>();
        byte[] buf = new byte[1024];
        // Reads at most 2000 datagrams, one hex line each, and stops at the first 200 ms gap. The
        // 1024-byte buffer can be reused because each packet is turned into text before the next
        // receive.
        for (int i = 0; i < 2000; i++) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try { daw.receive(p); } catch (SocketTimeoutException e) { break; }
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < p.getLength(); j++) sb.append(j > 0 ? " " : "").append(String.format("%02X", buf[j] & 0xFF));
            got.add(sb.toString());
        }
        return got;
    }
}
