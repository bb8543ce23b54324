/*
 * Routes frame dumps to DeviceUtils. The static log uses level 2 with a caller label,
 * writeFrame(level, frame) dumps unlabeled at that level, and writeFrame(frame) dumps at level 0
 * under "unhandled".
 */
package app.device;

import de.rennotro.controlsurface.DeviceUtils;

/**
 * Hex dump of MIDI frames a driver receives, written through DeviceUtils at the given verbosity
 * level.
 */
class FrameSink {

    static void log(String label, byte[] frame) {
        DeviceUtils.logBytesLabeled(2, label, frame);
    }

    void writeFrame(int level, byte[] frame) {
        DeviceUtils.logBytes(level, frame);
    }

    void writeFrame(byte[] frame) {
        DeviceUtils.logBytesLabeled(0, "unhandled", frame);
    }
}
