/*
 * Checks the launcher splash's timer on Robolectric's paused main looper, where time only moves
 * when idled. Idling to 4.9 s and then to 5.1 s shows the handover to ChannelStrip falls between
 * the two, with no animation and with the splash finishing. A splash paused and stopped right
 * after setup starts nothing, even after six seconds.
 */
package de.rennotro.tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.rennotro.controlsurface.ChannelStrip;

/** The launcher splash hands over to the phone surface after its timer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi")
public class SplashTest {
    @Test
    public void phoneSplashStartsChannelStripAfterFiveSeconds() {
        TouchDAW_free splash = Robolectric.buildActivity(TouchDAW_free.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The extra 200 ms bring the clock to 5.1 s, past the five-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ChannelStrip.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashStoppedBeforeTheTimerStartsNothing() {
        ActivityController<TouchDAW_free> c = Robolectric.buildActivity(TouchDAW_free.class).setup();
        c.pause().stop();
        // Six seconds is past the five-second timer, so an empty result shows that stopping
        // cancels the handover rather than delaying it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
