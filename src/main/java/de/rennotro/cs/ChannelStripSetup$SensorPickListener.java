/*
 * Stores the sensor picked from the selection list: its address and name are written to shared
 * preferences and committed, and the name is appended to the heart-rate preference summary.
 */
package de.rennotro.cs;

import android.content.DialogInterface;

import de.rennotro.cs.ble.BluetoothSensor;

import java.util.Vector;

class ChannelStripSetup$SensorPickListener implements DialogInterface.OnClickListener {
	
	final ChannelStripSetup$SensorScanCallback owner;
	final Vector<BluetoothSensor> v;
	
	ChannelStripSetup$SensorPickListener(ChannelStripSetup$SensorScanCallback owner, Vector<BluetoothSensor> v) {
		this.owner = owner;
		this.v = v;
	}

	public void onClick(DialogInterface dialog, int which) {
		// The editor is created lazily and kept on the setup so other code reuses the same one.
		if (owner.owner.setup.prefsEditor == null) owner.owner.setup.prefsEditor = owner.owner.setup.prefs.edit();
		try {
			// which is the list position; it matches the index in v because the item names were
			// built from v in the same order.
			owner.owner.setup.prefsEditor.putString("bt_sensor", v.get(which).getAddress());
			owner.owner.setup.prefsEditor.putString("bt_sensor_name", v.get(which).getName());
			owner.owner.setup.prefsEditor.commit();
			owner.owner.setup.appendSummaryValue(owner.owner.listPref, v.get(which).getName());
		} catch (Exception e) {}
	}
}
