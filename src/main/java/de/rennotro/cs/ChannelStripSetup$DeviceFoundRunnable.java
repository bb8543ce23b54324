/*
 * Updates the scan progress dialog with the name of a newly found sensor. The scan callback posts
 * it to a Handler, so it touches the dialog on that handler's thread.
 */
package de.rennotro.cs;

import android.widget.TextView;

import de.rennotro.cs.ble.BluetoothSensor;

class ChannelStripSetup$DeviceFoundRunnable implements Runnable {
	final ChannelStripSetup$SensorScanCallback owner;
	final BluetoothSensor device;
	ChannelStripSetup$DeviceFoundRunnable(ChannelStripSetup$SensorScanCallback owner, BluetoothSensor newDevice) {
		this.owner = owner;
		this.device = newDevice;
	}
	public void run() {
		try {
			TextView tv = ((TextView)owner.owner.setup.progressDialog.findViewById(android.R.id.message));
			String texto = (String)tv.getText();
			// The cut keeps everything before the last blank line, dropping only the cancel hint,
			// so names pile up: "Looking...\n\n(Use...)" becomes "Looking...\n\nA\n\n(Use...)",
			// then "Looking...\n\nA\n\nB\n\n(Use...)".
			String text = texto.substring(0, texto.lastIndexOf("\n\n"));
			owner.owner.setup.progressDialog.setMessage(text + "\n\n" + device.getName() + "\n\n(Use Back button to cancel)");
		} catch(Exception e) {};
	}
}
