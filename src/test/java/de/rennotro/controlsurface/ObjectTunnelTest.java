/*
 * Sub-screens find the running phone surface through ObjectTunnel's static state; these tests
 * launch ChannelStrip as the app does and then check that state. launchSurface is also used by
 * other suites to get a surface with the MIDI service bound. ObjectTunnel fields and MidiSupport
 * ports are static and carry over between tests, so the demo test sets and restores what it
 * changes.
 */
package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

import de.rennotro.start.AppRunner;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.rennotro.nmj.MidiSupport;

/** Sub screens reach the main surface through ObjectTunnel. */
@RunWith(RobolectricTestRunner.class)
public class ObjectTunnelTest {

    /** Launches the phone surface the way the app does, its MIDI service bound, UDP channels on ports 46100+. */
    static ChannelStrip launchSurface() {
        // Channels 0 to 5 get UDP ports 46100 to 46105, the same number for remote and local port.
        // This is done before the surface starts, so it opens its channels on these ports.
        for (int ch = 0; ch < 6; ch++) {
            MidiSupport.setPort(ch, 46100 + ch);
            MidiSupport.setLocalPort(ch, 46100 + ch);
        }
        try {
            // bindServices throws a checked exception; it is rethrown unchecked so field
            // initialisers can call launchSurface.
            AppRunner.bindServices();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // setup runs the full create, start and resume; idle then runs what was posted during
        // startup.
        ChannelStrip surface = Robolectric.buildActivity(ChannelStrip.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return surface;
    }

    @Test
    public void subScreenMixerCommandReachesTheRegisteredSurface() {
        ChannelStrip surface = launchSurface();
        // assertSame proves the launched surface is ObjectTunnel's main object.
        assertSame(surface, ObjectTunnel.getMain());
        // the mixer entry of a sub screen's menu (MIDISubActivity.showMenu)
        assertTrue(ObjectTunnel.getMain().openMixer());
        Intent started = shadowOf(surface).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Mixer.class.getName(), started.getComponent().getClassName());
        // getIntExtra falls back to 0 when the extra is missing, so a missing extra fails against
        // mixerItem.
        assertEquals(R.id.mixerItem, started.getIntExtra("ACTIVITY_ID", 0));
    }

    @Test
    public void freeEditionDemoLimitCountsFromTheFirstMidiInput() {
        ChannelStrip surface = launchSurface();
        assertTrue("the app's own package marks the free edition", ObjectTunnel.isFree);
        // Zero means the timer has not started, as the asserts below show; featureFlags is cleared
        // so TC_MODE starts unset.
        ObjectTunnel.demoStartTime = 0;   // a fresh process
        int flags = ObjectTunnel.featureFlags;
        ObjectTunnel.featureFlags = 0;
        try {
            surface.openXyPad();
            Intent intent = shadowOf(surface).getNextStartedActivity();
            XYPadActivity pads = Robolectric.buildActivity(XYPadActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Opening the screen does not start the timer.
            assertEquals(0, ObjectTunnel.demoStartTime);

            // Five minutes pass before any input. If the limit counted from launch, the 29 minutes
            // below would make 34 and TC_MODE would already be set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            long before = System.currentTimeMillis();
            pads.onMidiData(0, 0, new byte[]{(byte) 0xB0, 7, 100}, 0);
            long started = ObjectTunnel.demoStartTime;
            // The first input stamps wall-clock time, not looper time, so the stamp lies between
            // the reads before and after.
            assertTrue(started >= before && started <= System.currentTimeMillis());
            pads.onMidiData(0, 0, new byte[]{(byte) 0xB0, 7, 90}, 0);
            // A second input leaves the stamp unchanged.
            assertEquals(started, ObjectTunnel.demoStartTime);

            // the limit runs 30 minutes from that first input, not from the launch
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
            assertFalse((ObjectTunnel.featureFlags & MIDISubActivity.TC_MODE) != 0);
            // 29 plus 2 is 31 minutes after the first input, past the 30-minute limit, so TC_MODE
            // is now set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertTrue((ObjectTunnel.featureFlags & MIDISubActivity.TC_MODE) != 0);
        } finally {
            ObjectTunnel.featureFlags = flags; // the demo limits this test ran out stay out of the others
        }
    }
}
