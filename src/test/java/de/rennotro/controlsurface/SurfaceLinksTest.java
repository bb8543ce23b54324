/*
 * Runs ChannelStrip under Robolectric against two real UDP sockets on loopback, one standing in
 * for the DAW and one for the controller, and checks what reaches them. Each test first calls
 * launch, which points MidiSupport's channels 2 and 3 at those sockets. The ports must be set
 * before the activity is built and the hosts after it. Every test uses its own port base, so no
 * two tests bind the same ports. tearDown destroys the activity, resets MidiSupport and closes the
 * sockets.
 */
package de.rennotro.controlsurface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import de.rennotro.start.AppRunner;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.rennotro.nmj.MidiSupport;

/**
 * The running surface (ChannelStrip) with its DAW port (channel 2) and controller port (channel 3)
 * on loopback: settings results, wear actions and the MIDI relay.
 */
@RunWith(RobolectricTestRunner.class)
public class SurfaceLinksTest {
    private static final InetAddress LOOP = InetAddress.getLoopbackAddress();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both stay null until launch binds them, which is why tearDown checks them.
     */
    private DatagramSocket daw, ctrl;
    private ActivityController<ChannelStrip> running;

    /** The DAW listens on base, the surface's DAW port on base+1; controller on base+2 / base+3. */
    private ChannelStrip launch(int base) throws Exception {
        daw = new DatagramSocket(base, LOOP);
        ctrl = new DatagramSocket(base + 2, LOOP);
        // The two-second timeout makes next throw SocketTimeoutException instead of blocking the
        // test forever when nothing arrives.
        daw.setSoTimeout(2000);
        ctrl.setSoTimeout(2000);
        // For base 46410 this gives DAW socket 46410, surface DAW port 46411, controller socket
        // 46412 and surface controller port 46413, all set before setup builds the activity.
        MidiSupport.setPort(2, base);
        MidiSupport.setLocalPort(2, base + 1);
        MidiSupport.setPort(3, base + 2);
        MidiSupport.setLocalPort(3, base + 3);
        AppRunner.bindServices();
        running = Robolectric.buildActivity(ChannelStrip.class).setup();
        // Idling runs what the activity posted to the main looper while starting.
        shadowOf(Looper.getMainLooper()).idle();
        // a first start leaves both sessions without a host; the peers are on loopback
        MidiSupport.setHost(2, "127.0.0.1");
        MidiSupport.setHost(3, "127.0.0.1");
        return running.get();
    }

    @After
    public void tearDown() {
        // running is still null if launch failed before the activity was built.
        if (running != null) running.pause().stop().destroy();
        MidiSupport.reset();
        if (daw != null) daw.close();
        if (ctrl != null) ctrl.close();
    }

    private static byte[] next(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[256], 256);
        s.receive(p);
        // The buffer holds 256 bytes; copying only getLength() bytes lets arrays be compared by
        // what actually arrived.
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // The cast keeps the low 8 bits, so MIDI bytes can be written as ints: 0x90 becomes the
        // byte -112.
        for (int i = 0; i < b.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void dawChosenInSettingsIsBuiltBySurface() throws Exception {
        ChannelStrip surface = launch(46410);
        // 14 is the DAW type the surface builds with no settings stored; the test changes it to 3.
        assertEquals(14, ObjectTunnel.getDaw().getDawType());
        running.pause().stop();
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = sc.get();
        FragmentManager fm = settings.getSupportFragmentManager();
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) fm.findFragmentById(ViewIds.settings);
        assertTrue(root instanceof SettingsActivity.SettingsFragment);
        // The click replaces the root fragment in the same container, so the new page is looked up
        // again under ViewIds.settings.
        root.findPreference("dawcontroller").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DAWControllerPreferencesFragment page = (DAWControllerPreferencesFragment) fm.findFragmentById(ViewIds.settings);
        ListPreference seq = page.findPreference("sequencer");
        // Calling the change listener before setValue mirrors how a list preference applies a
        // user's choice: the value is stored only if the listener accepts it.
        if (seq.callChangeListener("3")) seq.setValue("3");
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals(16, shadowOf(settings).getResultCode());
        assertEquals(3, result.getIntExtra("SEQUENCER", -1));

        // The settings activity was built on its own rather than started for a result, so its
        // result is handed to the surface by hand, with request code 1638.
        surface.onActivityResult(1638, shadowOf(settings).getResultCode(), result);
        // Restarting and resuming lets the surface act on the result, after which the DAW object
        // reports type 3.
        running.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ObjectTunnel.getDaw().getDawType());
    }

    @Test
    public void wearPlayActionSendsPlayToDaw() throws Exception {
        // Stored before launch so the surface finds it when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("daw_wtp", "1").commit();
        launch(46420);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(666);
        NotificationCompat.Action play = new NotificationCompat.WearableExtender(n).getActions().get(1);
        assertEquals("Play", play.getTitle().toString());
        // Robolectric does not route explicit broadcasts to manifest receivers without a filter,
        // so the receiver the intent names gets it directly.
        Intent fired = shadowOf(play.getActionIntent()).getSavedIntent();
        assertEquals(WearActionReceiver.class.getName(), fired.getComponent().getClassName());
        new WearActionReceiver().onReceive(app, fired);
        // The action sends a press and then a release of the same note: velocity 0x7F first, then
        // 0x00.
        assertArrayEquals(bytes(0x90, 0x5E, 0x7F), next(daw));
        assertArrayEquals(bytes(0x90, 0x5E, 0x00), next(daw));
    }

    @Test
    public void relayForwardsControllerInputToDaw() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("midi_relay", true).commit();
        launch(46430);
        byte[] note = bytes(0x91, 0x3C, 0x40);
        // 46433 is base+3, the surface's controller port, so the note arrives as if it came from
        // the controller.
        ctrl.send(new DatagramPacket(note, note.length, LOOP, 46433));
        byte[] got = next(daw);
        // Other traffic may reach the DAW first, so up to 21 packets are read; if none matches
        // before two seconds of silence, next throws and the test fails.
        for (int i = 0; i < 20 && !Arrays.equals(note, got); i++) got = next(daw);
        assertArrayEquals(note, got);
    }

    @Test
    public void withoutRelayControllerInputStaysOffDaw() throws Exception {
        launch(46440);
        byte[] note = bytes(0x91, 0x3C, 0x40);
        ctrl.send(new DatagramPacket(note, note.length, LOOP, 46443));
        // Here silence is the expected outcome, so the wait is cut to one second. A timeout ends
        // the check as a pass, and any of the first 20 packets equal to the note fails it.
        daw.setSoTimeout(1000);
        try {
            for (int i = 0; i < 20; i++) assertFalse(Arrays.equals(note, next(daw)));
        } catch (java.net.SocketTimeoutException expected) {
        }
    }
}
