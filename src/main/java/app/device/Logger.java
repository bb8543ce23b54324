/*
 * Both static helpers forward to DeviceUtils.logIfVerbose. logError is log at level 0, with no
 * separate error path.
 */
package app.device;

import app.device.control.DeviceCallback;
import de.rennotro.controlsurface.DeviceUtils;

/**
 * A screen that registers with DawcDevice for the DAW's state (see DeviceCallback), and the log
 * entry points of the device layer, which write through DeviceUtils at its verbosity level.
 */
public interface Logger extends DeviceCallback {

    static void log(int level, String message) {
        DeviceUtils.logIfVerbose(level, message);
    }

    static void logError(String message) {
        DeviceUtils.logIfVerbose(0, message);
    }
}
