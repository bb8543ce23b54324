/*
 * Receives BLE scan events. Each found sensor is posted to the handler to update the progress
 * dialog. When the scan ends, the dialog is closed, and either the found sensors are offered in a
 * pick list or, with none, the source preference is reset to index 0 and the saved sensor keys are
 * removed.
 */
package de.rennotro.cs;

import de.rennotro.controlsurface.DeviceUtils;
import android.app.AlertDialog;
import android.os.Handler;

import de.rennotro.cs.ble.BluetoothSensor;
import de.rennotro.cs.ble.SensorScanner;

import java.util.Vector;

class ChannelStripSetup$SensorScanCallback implements SensorScanner.ScanListener {
	
	final ChannelStripSetup$HeartRateChangeListener owner;
	final Handler handler;
	
	ChannelStripSetup$SensorScanCallback(ChannelStripSetup$HeartRateChangeListener owner) {
		this.owner = owner;
		// The Handler binds to the looper of the constructing thread, the one running
		// onPreferenceChange, so posted runnables run there.
		handler = new Handler();
	}

	// called, when new device is found...
	@Override
	public void onSensorFound(BluetoothSensor sensor) {
		if (owner.setup.progressDialog != null) {
			handler.post(new ChannelStripSetup$DeviceFoundRunnable(this, sensor));
		}
	}
	
	@Override
	public void onScanFinished(int i) {
		// Cleared before cancel() below, so ScanCancelListener treats that cancel as not coming
		// from the user.
		owner.setup.spareFlagA = false;
		try {
			if (owner.setup.progressDialog != null) {
				owner.setup.progressDialog.cancel();
				owner.setup.progressDialog = null;
			}
			owner.setup.dialogBuilder = new AlertDialog.Builder(owner.setup.context);
			// Only the sign of i is checked; the names come from getFoundSensors().
			if (i > 0) {
				Vector<BluetoothSensor> v = SensorScanner.getFoundSensors();
				String[] names = new String[v.size()];
				for (int j = 0; j < names.length; j++) {
					DeviceUtils.logIfVerbose(2, v.get(j).toString());
					names[j] = ((BluetoothSensor)v.get(j)).getName();
				}
				owner.setup.dialogBuilder.setTitle("Select Sensor").setItems(names, new ChannelStripSetup$SensorPickListener(this, v)).show();
			} else {
				// A cancelled scan shows no alert, yet still resets the preference below.
				if (!owner.setup.spareFlagB) owner.setup.dialogBuilder.setTitle("TouchDAW").setMessage("No heartrate sensor found.").setPositiveButton("OK", null).show();
				owner.listPref.setValueIndex(0);
				owner.listPref.setSummary("Touchscreen");
				if (owner.setup.prefsEditor == null) owner.setup.prefsEditor = owner.setup.prefs.edit();
				owner.setup.prefsEditor.remove("bt_sensor");
				owner.setup.prefsEditor.remove("bt_sensor_name");
				owner.setup.prefsEditor.commit();
				if (owner.setup.spareFlagB) owner.setup.progressDialog.dismiss();
			}
		} catch (Exception e) {};
	}
}
