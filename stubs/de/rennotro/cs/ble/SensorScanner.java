// Stand-in for the BLE heart-rate sensor scanner, which is not available: a scan reports the
// sensors in inRange (empty unless a test adds one) and then finishes with their count, on the
// main thread; stopScan() finishes it early. Written from the callers in ChannelStripSetup.
package de.rennotro.cs.ble;

import java.util.Vector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SensorScanner {

	public interface ScanListener {
		void onSensorFound(BluetoothSensor sensor);
		void onScanFinished(int count);
	}

	/** The sensors a scan can find. */
	public static final Vector<BluetoothSensor> inRange = new Vector<BluetoothSensor>();
	private static final Vector<BluetoothSensor> found = new Vector<BluetoothSensor>();
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static Runnable scan;
	private static ScanListener scanListener;

	public static boolean startScan(Context context, final ScanListener listener) {
		stopScan();
		found.clear();
		scanListener = listener;
		scan = new Runnable() {
			public void run() {
				scan = null;
				for(BluetoothSensor s : inRange) {
					found.add(s);
					listener.onSensorFound(s);
				}
				listener.onScanFinished(found.size());
			}
		};
		handler.post(scan);
		return true;
	}

	/** A running scan ends at once, reporting what it has found so far. */
	public static void stopScan() {
		if(scan == null) return;
		handler.removeCallbacks(scan);
		scan = null;
		scanListener.onScanFinished(found.size());
	}

	public static Vector<BluetoothSensor> getFoundSensors() {
		return found;
	}
}
