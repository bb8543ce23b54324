package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legacy setup screen opened from its intent: the keyboard velocity choice. */
@RunWith(RobolectricTestRunner.class)
public class ChannelStripSetupTest {
    @Test
    public void pressureVelocityShowsSensitivityAndIsReturned() {
        ChannelStripSetup setup = Robolectric.buildActivity(ChannelStripSetup.class,
                new Intent(RuntimeEnvironment.getApplication(), ChannelStripSetup.class)).setup().get();
        PreferenceScreen kbSetup = (PreferenceScreen) setup.findPreference("kbSetup");
        ListPreference velocity = (ListPreference) setup.findPreference("kb_velocity");
        assertNull("sensitivity is hidden for the default mode", kbSetup.findPreference("kb_tps"));

        assertTrue(velocity.getOnPreferenceChangeListener().onPreferenceChange(velocity, "2"));

        assertNotNull("pressure mode shows the sensitivity", kbSetup.findPreference("kb_tps"));
        assertEquals("Touch Pressure", velocity.getSummary().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(2, shadowOf(setup).getResultIntent().getIntExtra("VELOCITYMODE", -1));
    }
}
