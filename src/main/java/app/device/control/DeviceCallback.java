package app.device.control;

import java.nio.CharBuffer;

/**
 * State parsed from the DAW's messages, as DawcDevice hands it to a registered surface. A surface
 * overrides the parts it shows; the rest are ignored.
 */
public interface DeviceCallback {

    /** Fader position of a channel (0..DawcDevice.getMaxLevel()). */
    default void onFaderChange(int channel, int level) {}

    /** Fader touch state of a channel. */
    default void onPairChange(int channel, int touched) {}

    /** LCD text: type 0 and 1 are the two 56-character rows, 8 the assignment display. */
    default void onDisplayText(int type, int index, String text) {}

    /** Text the DAW addresses to a single segment or channel. */
    default void onChannelLabel(int index, int type, String label) {}

    /** Channel button LED (rec 1, solo 2, mute 4, select 8 ...), value 0 off, 1 on, 2 blinking. */
    default void onChannelState(int channel, int flag, int value) {}

    /** V-Pot ring or relative encoder step of a channel. */
    default void onEncoderChange(int channel, int value, int mode) {}

    /** Meter levels of all channels. */
    default void onLevels(int[] levels) {}

    /** Timecode / beats display. */
    default void onTimecode(CharBuffer buffer) {}

    /** Transport LEDs (codes 500..512). */
    default void onTransportChange(int key, int value) {}

    /** Assignment page LEDs (codes 200..205). */
    default void onPageState(int page, int value) {}

    /** Navigation and bank LEDs (codes 300..313). */
    default void onFunctionKey(int id, int state) {}

    /** Other LEDs and device flags (codes 255, 317, 400.., 1000, 2000). */
    default void onControlMessage(int id, int value) {}

    /** Jog direction, +1 or -1. */
    default void onValueChange(int direction) {}

    /** Channel meter mode sysex from the DAW. */
    default void onToggle(int channel, boolean dimmed, int mode) {}
}
