// Stand-in for the BLE heart-rate sensor library, which is not available: a sensor is just a name
// and an address (see SensorScanner). Written from the callers in ChannelStripSetup.
package de.rennotro.cs.ble;

public class BluetoothSensor {
	private final String name, address;

	public BluetoothSensor(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String toString() {
		return name + " [" + address + "]";
	}
}
