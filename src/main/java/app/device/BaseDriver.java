/*
 * Shared base of the protocol drivers. It holds a static 7-segment character table, the hardware
 * description unpacked from one int, mode and counters, eight meter levels, 128 state flags, and a
 * main-thread handler for timed work. Subclasses implement receive and the frame builders.
 * refreshState and the handler's decay tick reset or lower levels and push them to
 * device.notifyArray. handler must be assigned before refreshState runs, since it is used there
 * without a check.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Protocol engine behind DawcDevice: builds the frames for surface actions and parses the DAW's
 * frames into DawcDevice state. PanelDriver speaks Mackie Control, HuiSurfaceDriver HUI.
 */
abstract class BaseDriver {

    // Mackie 7-segment character set: codes 0..31 are '@'..'_', 32..63 are ' '..'?'.
    static final String[][] labelTable = new String[4][16];
    static final char[][] charTable = new char[4][16];

    static {
        // i >> 4 picks the row and i & 15 the column, so the 64 codes fill both 4x16 tables
        // exactly once.
        for (int i = 0; i < 64; i++) {
            // For example, i = 1 gives 'A' (65) at row 0, column 1, and i = 48 gives '0' at row 3,
            // column 0.
            char c = (char) (i < 32 ? i + 64 : i);
            charTable[i >> 4][i & 15] = c;
            labelTable[i >> 4][i & 15] = String.valueOf(c);
        }
    }

    final DawcDevice device;
    final FrameSink sink = new FrameSink();
    final StringBuilder text = new StringBuilder();
    Handler handler;

    int protocol;     // 1: this side acts as the DAW host
    int mode;         // connection mode
    int inputMode;    // 0 all updates, 1 no meters/timecode, 2 also no V-Pots, 3 also no faders
    int deviceType;   // hardware id byte (16, 17, 20, 21 ...)
    int flags;        // hardware flags, bits 8..15 of the hardware type
    int options;      // software flags, bits 16..23 of the hardware type
    int channels;
    int sequence;
    int timeFormat = -1;
    int lineIndex;
    int threshold = 12;
    int activeMask;
    boolean keyMode = true;
    boolean holdPending = true;
    boolean busy;
    boolean sent;
    boolean muted;
    long lastSeen;

    /**
     * Meter levels that the decay tick lowers and refreshState zeroes; each change is sent to
     * device.notifyArray.
     */
    final int[] levels = new int[8];
    final boolean[] states = new boolean[128];

    BaseDriver(DawcDevice device, int type, int mode, int hardwareType) {
        this.device = device;
        // type is kept as protocol; mode and hardwareType are unpacked by setHardware.
        this.protocol = type;
        setHardware(mode, hardwareType);
    }

    private void setHardware(int mode, int hardwareType) {
        this.mode = mode;
        // A negative hardwareType gives the default deviceType, 16 in mode 2 and 20 in every other
        // mode, with flags and options cleared.
        if (hardwareType < 0) {
            deviceType = mode != 2 ? 20 : 16;
            flags = 0;
            options = 0;
        } else {
            // For example, 0x030211 gives deviceType 0x11 (17), flags 0x02 and options 0x03; bits
            // 24..31 are dropped.
            deviceType = hardwareType & 0xFF;
            flags = (hardwareType >> 8) & 0xFF;
            options = (hardwareType >> 16) & 0xFF;
        }
    }

    void configure(int mode, int hardwareType) {
        // Replaces mode, deviceType, flags and options together; the other driver state is kept.
        setHardware(mode, hardwareType);
    }

    abstract void setMode(int inputMode);

    abstract void receive(byte[] data);

    abstract byte[][] buildParamFrame(int channel, int value);

    abstract byte[][] buildSet(int code, int value);

    abstract byte[][] buildCommand(int code, int value);

    abstract byte[][] buildQueryFrame(int code, int value);

    abstract byte[][] buildBroadcast(int code, int value);

    abstract byte[][] buildRequest(int channel, int value);

    abstract byte[][] buildChannelState(int channel, int bit, int value);

    abstract byte[][] buildText(int type, int position, String text);

    abstract byte[][] buildStatus(int type);

    abstract byte[] buildQuery(int code);

    boolean hasFlag(int code) {
        // By default no code is reported as set.
        return false;
    }

    void beginBatch() {
    }

    void endBatch() {
    }

    /** Bank or channel change: meters restart from zero. */
    void refreshState() {
        // Queued decay ticks are dropped first, so none fires after the reset.
        handler.removeMessages(32);
        for (int i = 0; i < levels.length; i++) {
            levels[i] = 0;
        }
        sent = false;
        // Listeners get the all-zero array once, even though no tick follows.
        device.notifyArray(levels);
    }

    class MessageHandler extends Handler {

        MessageHandler() {
            // Bound to the main looper, so messages run on the UI thread whichever thread sends
            // them.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 32:
                    // meter decay: one step per tick until every meter is down
                    boolean active = false;
                    // Each tick lowers every positive level by one and notes whether any stays
                    // above zero; for example, 3,1,0 becomes 2,0,0 and another tick is scheduled.
                    for (int i = 0; i < levels.length; i++) {
                        if (levels[i] > 0) {
                            levels[i]--;
                        }
                        if (levels[i] > 0) {
                            active = true;
                        }
                    }
                    device.notifyArray(levels);
                    // hasMessages keeps a second tick chain from starting. The chain ends, after
                    // one last notify, once every level reaches 0; ticks come every 180 ms.
                    if (active && !hasMessages(32)) {
                        sendEmptyMessageDelayed(32, 180);
                    }
                    break;
                case 64:
                    // end of a bank change
                    busy = false;
                    device.notifyArray(levels);
                    break;
                case 128:
                    // all selections released: the next one reports flag 2000
                    holdPending = true;
                    break;
            }
        }
    }
}
