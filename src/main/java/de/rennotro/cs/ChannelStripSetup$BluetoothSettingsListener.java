/*
 * Handles the positive button of the Bluetooth-off alert by opening the system Bluetooth settings
 * screen from the owning setup activity, with request code 0.
 */
package de.rennotro.cs;

import android.content.DialogInterface;
import android.content.Intent;

class ChannelStripSetup$BluetoothSettingsListener implements DialogInterface.OnClickListener {
	final ChannelStripSetup$HeartRateChangeListener owner;
	
	ChannelStripSetup$BluetoothSettingsListener(ChannelStripSetup$HeartRateChangeListener owner) {
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog, int button) {
		owner.setup.startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 0);
	}
}
