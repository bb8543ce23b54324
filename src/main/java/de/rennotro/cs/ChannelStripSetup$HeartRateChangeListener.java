/*
 * Reacts to a new choice in the heart-rate source list. Index 7 on API 18 or later starts a BLE
 * scan behind a cancelable progress dialog, and SensorScanCallback later reads the same setup
 * fields. If Bluetooth is off, an alert offers the settings and the change is rejected.
 */
package de.rennotro.cs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.ListPreference;
import android.preference.Preference;

class ChannelStripSetup$HeartRateChangeListener implements
		Preference.OnPreferenceChangeListener {
	
	final ChannelStripSetup setup;
	final ListPreference listPref;
	final Preference dep;
	
	ChannelStripSetup$HeartRateChangeListener(ChannelStripSetup setup, ListPreference listPref, Preference dep) {
		this.setup = setup;
		this.listPref = listPref;
		this.dep = dep;
	}
	public boolean onPreferenceChange(Preference p, Object v) {
		// The new value is the entry value string, used as an index into the entries array.
		int index = Integer.valueOf(v.toString());
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
				&& index == 7) {
			try {
				// Reset the cancelled flag for each scan, so an earlier cancel cannot hide the
				// no-sensor alert of this one.
				setup.spareFlagB = false;
				if (de.rennotro.cs.ble.SensorScanner.startScan(setup.context, new ChannelStripSetup$SensorScanCallback(this))) {
					// spareFlagA marks a running scan; ScanCancelListener stops the scanner only
					// while it is set.
					setup.spareFlagA = true;
					setup.progressDialog = ProgressDialog.show(setup.context, "TouchDAW", "Looking for BLE sensors...\n\n(Use Back button to cancel)", true, true, new ChannelStripSetup$ScanCancelListener(this));
				}
			} catch (Exception e) {
				if (e.toString().indexOf("Bluetooth not enabled") != -1) {
					new AlertDialog.Builder(setup.context).setTitle("TouchDAW").setMessage("Bluetooth is not enabled. Please turn it on in Android's settings and try again.").setNegativeButton("Cancel", null).setPositiveButton("BT Setup", new ChannelStripSetup$BluetoothSettingsListener(this)).create().show();
					// Returning false keeps the previous value and summary.
					return false;
				}
			}
		}
		
		// Only indices 1 to 3 enable the dependent preference; 0 and 4 upward disable it.
		dep.setEnabled(index > 0 && index < 4);
		listPref.setSummary(listPref.getEntries()[index].toString());
		return true;
	}
}
