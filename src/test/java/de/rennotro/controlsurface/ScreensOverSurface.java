package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import de.rennotro.nmj.MidiSupport;

/** The phone surface running with loopback sockets playing the DAW (channel 2) and the synth (channel 3); the sub-screen tests open their screens over it. */
abstract class ScreensOverSurface {
    // DAW port = channel 2, controller port = channel 3; the test's sockets play the DAW and the synth.
    final int DAW_PEER, DAW_LOCAL, CTL_LOCAL;

    /** Each test class takes four UDP ports from dawPeer on, so classes running side by side do not meet. */
    ScreensOverSurface(int dawPeer) {
        DAW_PEER = dawPeer; DAW_LOCAL = dawPeer + 1; CTL_LOCAL = dawPeer + 3;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<?>> started = new ArrayList<>();
    ServiceController<MIDIService> service;
    DatagramSocket daw, ctl;

    @Before
    public void setUp() throws Exception {
        // not a first start: the intro slides (PhoneSurfaceTest) would come 1.5 s after the connection and take the surface's touches
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("firstRun", 1L).commit();
        DatagramSocket[] peers = openLoopback(DAW_PEER);
        daw = peers[0];
        ctl = peers[1];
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

    /** Points channel 2 (the DAW) and channel 3 (the synth) at loopback ports from dawPeer on; returns the test's DAW and synth sockets. */
    static DatagramSocket[] openLoopback(int dawPeer) throws Exception {
        MidiSupport.reset();
        DatagramSocket[] peers = new DatagramSocket[2];
        for (int i = 0; i < 2; i++) {
            int peer = dawPeer + 2 * i;
            MidiSupport.setHost(2 + i, "127.0.0.1");
            MidiSupport.setPort(2 + i, peer);
            MidiSupport.setLocalPort(2 + i, peer + 1);
            peers[i] = new DatagramSocket(peer, InetAddress.getLoopbackAddress());
            peers[i].setSoTimeout(300);
        }
        return peers;
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        idle(500);
        return c.get();
    }

    /** The phone surface first, as the app starts it (it opens the DAW connection the sub-screens share); then it opens the screen. */
    <T extends Activity> T overSurface(Class<T> type, Consumer<ChannelStrip> open) throws Exception {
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
        touch(a, v, action, 0.5f, yFraction);
    }

    /** Two taps at once, as a finger double-taps: the screens time them in real time (350 ms). */
    static void doubleTap(Activity a, View v, float xFraction, float yFraction) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        for (int i = 0; i < 4; i++) {
            long t = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(t, t, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                    at[0] + v.getWidth() * xFraction, at[1] + v.getHeight() * yFraction, 0);
            a.dispatchTouchEvent(e);
            e.recycle();
        }
        idle(100);
    }

    /** Draws the view once, as the display does: a widget lays itself out on its first frame. */
    static void draw(View v) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** xFraction, yFraction: 0 = the view's left or top edge, 1 = its right or bottom edge. */
    static void touch(Activity a, View v, int action, float xFraction, float yFraction) {
        touch(a, v, action, xFraction, yFraction, 1f, 1f);
    }

    /** As a finger with the given pressure and contact size (a plain touch has 1 and 1). */
    static void touch(Activity a, View v, int action, float xFraction, float yFraction, float pressure, float size) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + v.getWidth() * xFraction, at[1] + v.getHeight() * yFraction,
                pressure, size, 0, 1, 1, 0, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
        idle(100);
    }
}
