/*
 * Stops the BLE scan when the user backs out of the progress dialog, and sets spareFlagB so the
 * scan callback skips its no-sensor alert.
 */
package de.rennotro.cs;

import android.content.DialogInterface;

import de.rennotro.cs.ble.SensorScanner;

class ChannelStripSetup$ScanCancelListener implements DialogInterface.OnCancelListener {
	final ChannelStripSetup$HeartRateChangeListener owner;
	ChannelStripSetup$ScanCancelListener(ChannelStripSetup$HeartRateChangeListener owner) {
		this.owner = owner;
	}
	public void onCancel(DialogInterface dialog) {
		// onScanFinished clears spareFlagA before cancelling the dialog itself, so that cancel is
		// ignored here.
		if (!owner.setup.spareFlagA) return;
		owner.setup.spareFlagB = true;
		try {
			SensorScanner.stopScan();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
