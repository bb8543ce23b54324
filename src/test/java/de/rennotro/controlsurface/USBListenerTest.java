/*
 * Builds USBListener with a USB attach intent while no surface is held. It checks that the
 * listener started a ControlSurface activity in a new task, re-sent the event as the broadcast
 * "de.rennotro.nmj.USB_DEVICE_ATTACHED", and finished itself.
 */
package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** USB attach: USBListener starts the surface when none runs and forwards the event. */
@RunWith(RobolectricTestRunner.class)
public class USBListenerTest {
    @Test
    public void attachStartsSurfaceAndRebroadcasts() throws Exception {
        // Releasing ObjectTunnel first gives the state in which no surface runs.
        ObjectTunnel.release(true);
        USBListener listener = Robolectric.buildActivity(USBListener.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup().get();

        Intent started = shadowOf(listener).getNextStartedActivity();
        // layout code 0 (phone) gives ChannelStrip, any other TabletView
        assertTrue(ControlSurface.class.isAssignableFrom(Class.forName(started.getComponent().getClassName())));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        boolean forwarded = false;
        // Every broadcast sent during the test is scanned; one with the forwarded action is
        // enough.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            forwarded |= "de.rennotro.nmj.USB_DEVICE_ATTACHED".equals(i.getAction());
        assertTrue(forwarded);
        assertTrue(listener.isFinishing());
    }
}
