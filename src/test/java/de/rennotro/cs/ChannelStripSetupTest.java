/*
 * Builds ChannelStripSetup from its intent and works its preferences directly: the keyboard
 * velocity list and the XY sensor source list. The velocity test calls the change listener itself,
 * then checks the sub-screen, the summary and the result intent. The sensor test picks the list's
 * Bluetooth entry twice, first with SensorScanner.inRange empty and then with one sensor in it.
 * Each time it checks the dialog that appears and what lands in the default shared preferences.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.rennotro.cs.ble.BluetoothSensor;
import de.rennotro.cs.ble.SensorScanner;

/** The legacy setup screen opened from its intent: the keyboard velocity choice, the Bluetooth sensor source. */
@RunWith(RobolectricTestRunner.class)
public class ChannelStripSetupTest {
    @Test
    public void pressureVelocityShowsSensitivityAndIsReturned() {
        ChannelStripSetup setup = Robolectric.buildActivity(ChannelStripSetup.class,
                new Intent(RuntimeEnvironment.getApplication(), ChannelStripSetup.class)).setup().get();
        PreferenceScreen kbSetup = (PreferenceScreen) setup.findPreference("kbSetup");
        ListPreference velocity = (ListPreference) setup.findPreference("kb_velocity");
        // kb_tps is absent from the kbSetup screen at first, so null here means the sensitivity
        // setting is hidden.
        assertNull("sensitivity is hidden for the default mode", kbSetup.findPreference("kb_tps"));

        // Calling the listener directly skips storing the value; what matters is what the listener
        // does, and it must accept "2".
        assertTrue(velocity.getOnPreferenceChangeListener().onPreferenceChange(velocity, "2"));

        assertNotNull("pressure mode shows the sensitivity", kbSetup.findPreference("kb_tps"));
        assertEquals("Touch Pressure", velocity.getSummary().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // The chosen mode comes back as an int extra, so the string "2" arrives as 2.
        assertEquals(2, shadowOf(setup).getResultIntent().getIntExtra("VELOCITYMODE", -1));
    }

    @Test
    public void bluetoothSensorSourceScansAndThePickedSensorIsStored() {
        ChannelStripSetup setup = Robolectric.buildActivity(ChannelStripSetup.class,
                new Intent(RuntimeEnvironment.getApplication(), ChannelStripSetup.class)).setup().get();
        ListPreference source = (ListPreference) setup.findPreference("xy_sensor2");
        // no sensor in range: the scan ends with the setup's own answer and the touchscreen source
        pick(setup, source, 7);
        assertEquals("No heartrate sensor found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failed scan, the list falls back to "0".
        assertEquals("0", source.getValue());

        // inRange is static and shared across tests, hence the clear in finally, which runs even
        // when an assertion fails.
        SensorScanner.inRange.add(new BluetoothSensor("Belt 42", "00:11:22:33:44:55"));
        try {
            pick(setup, source, 7);
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Select Sensor", shadowOf(picker).getTitle().toString());
            // Picking the first and only entry stores both the address and the name, and the
            // summary then names the sensor.
            shadowOf(picker).clickOnItem(0);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(setup);
            assertEquals("00:11:22:33:44:55", prefs.getString("bt_sensor", null));
            assertEquals("Belt 42", prefs.getString("bt_sensor_name", null));
            assertTrue(source.getSummary().toString(), source.getSummary().toString().contains("Belt 42"));
        } finally {
            SensorScanner.inRange.clear();
        }
    }

    /** Opens the list preference's dialog, as a touch on it does, and touches the entry. */
    private static void pick(ChannelStripSetup setup, ListPreference pref, int entry) {
        // The android.preference performClick takes the PreferenceScreen the click comes from.
        pref.performClick(setup.getPreferenceScreen());
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list.getListView()).performItemClick(entry);
        list.dismiss(); // what the list posts to its window's queue after the touch
        // Idling runs what the click and the dismiss posted, so any dialog the choice opens exists
        // before the caller reads getLatestAlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
