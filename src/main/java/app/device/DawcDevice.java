/*
 * Connects one MIDI input and one MIDI output to a driver engine, a PanelDriver or a
 * HuiSurfaceDriver, picked by engineType and later by whether the connection mode is 3. Outgoing
 * actions such as faders, encoders, keys, transport and channel buttons become byte frames built
 * by the engine and written to the output handle. Incoming bytes go straight to engine.receive.
 * Package-private setters cache the device state in the level, flag, value and label arrays and in
 * the activeMask bitmask, then pass each change to every registered DeviceCallback. A newly added
 * listener is replayed the cached state. Setup runs once both handles are present, and can start a
 * background thread that sends a query once a second until pending becomes nonzero or 100 tries
 * have passed.
 */
package app.device;

import android.os.NetworkOnMainThreadException;

import app.device.control.DeviceCallback;

import de.rennotro.nmj.MidiEventListener;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiSupport;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.util.Vector;

public class DawcDevice implements MidiEventListener {

    // the position of a code in this table is its bit in activeMask
    protected static final int[] paramCodes = {
            402,
            401,
            317,
            400,

            200,
            201,
            202,
            203,
            204,
            205,
            403,
            404,
            405,
            406,
            407,
            408,
            409,
            410,
            312,
            313,
            310,
            311,
            411,
            412,
            413,
            414,
            415,
            416,
            417,
            418,
            419,
            420,
            423,
            424,
            425,
            429,
            430,
            421,
            422,
            426,
            427,
            428,
            431,
            432,

            506,
            507,
            505,
            508,
            509,
            510,
            511,
            500,
            501,
            502,
            503,
            504,
            512,

            300,
            301,
            302,
            303,
            304,
    };

    /**
     * Input port; whenever it is set, this object is added as its listener, so the bytes it
     * receives reach midiReceived.
     */
    private MidiInput primaryHandle;
    /**
     * Output port that every write uses. Until it is set, writes throw inside the try blocks and
     * are only printed.
     */
    private MidiOutput secondaryHandle;
    private int deviceType;
    private int engineType; // 0: PanelDriver, 1: HuiSurfaceDriver
    /**
     * Mode 3 selects the HuiSurfaceDriver in setConnectionMode, and modes 7, 12, 13 and 16 make
     * isReady false.
     */
    private int connectionMode;
    /**
     * Unpacked from one int: the low byte is the type, the next byte is hwFlags and the byte above
     * that is swFlags, so 0x010214 gives type 20, hwFlags 2 and swFlags 1. Bit 1 of hwFlags
     * suppresses polling.
     */
    private int hardwareType, hwFlags, swFlags;

    /**
     * Set by the first NetworkOnMainThreadException and never cleared, so every later write goes
     * through sendInBackground.
     */
    private boolean fallbackWrite = false;
    /**
     * The poll loop stops once this reaches 1 or more. setFlag(2, v) sets it, and startPolling,
     * resetPending and setConnectionMode clear it.
     */
    private int pending = 0;
    /**
     * Row is paramIndex >> 4 and column is the channel, for paramIndex 8..32: 8 maps to row 0, 16
     * to row 1 and 32 to row 2. Every entry starts at 0.
     */
    private int[][] channelStates = new int[3][8];

    /**
     * Two banks of 12 fader levels, with -1 meaning never reported. setLevelValue writes the bank
     * that useAltBank picks, while setLevel writes the other one.
     */
    private final int[][] levels = {{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
    /**
     * Per-channel bitmask of strip bits (1, 2, 4, 8), with -1 meaning unknown. Only indices 0..7
     * are ever written.
     */
    private final int[] channelFlags = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private final int[] channelValues = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Sixteen display strings, null until setLabel stores one. getLabel returns 56 spaces for a
     * null entry.
     */
    private final String[] labels = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    /**
     * -1 means no state has been reported, and getParamState then answers 0 for everything. The
     * first set*Bit call turns it into 0 before setting bits. Bit 63 collects codes missing from
     * paramCodes.
     */
    private long activeMask = -1;
    /**
     * Raw Vector of DeviceCallback. Each notify loop walks it by index and casts each element.
     */
    private Vector listeners = new Vector();
    private BaseDriver engine;
    /**
     * Follows code 317 in setFlagBit and picks the level bank used by setLevelValue, syncListener
     * and setLevel.
     */
    private boolean useAltBank;
    /**
     * True only while setLevel notifies listeners. Any sendRequest made in that window is dropped.
     */
    private boolean updating;
    /**
     * True while the poll thread runs. setFlag(1, 0) ends the loop at its next check.
     */
    private boolean polling;
    boolean enabled;

    private int retryCount;

    public DawcDevice(int deviceType, int engineType, int connectionMode,
                      int hardwareType, MidiInput input, MidiOutput output) {
        this.deviceType = deviceType;
        this.engineType = engineType;
        this.connectionMode = connectionMode;

        // A negative argument keeps hwFlags and swFlags at 0 and picks type 16 for mode 2, or 20
        // for any other mode.
        if (hardwareType < 0) {
            this.hardwareType = connectionMode != 2 ? 20 : 16;
        } else {
            this.hardwareType = hardwareType & 0xFF;
            this.hwFlags = (hardwareType >> 8) & 0xFF;
            this.swFlags = (hardwareType >> 16) & 0xFF;
        }
        Logger.log(3, "dawc - hardwaretype: " + this.hardwareType + " hwFlags: " + hwFlags + " swFlags: " + swFlags);

        if (input != null) {
            this.primaryHandle = input;
            primaryHandle.addListener(this);
        }

        if (output != null) {
            this.secondaryHandle = output;
        }

        if (engineType == 0) {
            // The engine gets the raw packed int, not the unpacked type.
            engine = new PanelDriver(this, deviceType, connectionMode, hardwareType);
        } else if (engineType == 1) {
            engine = new HuiSurfaceDriver(this, deviceType, hardwareType);
        }

        // With only one handle, setup waits until setPrimary or setSink supplies the other.
        if (input != null && output != null) {
            initDevice();
        }
    }

    /**
     * Clears the counters even when a loop is already running, which gives that loop a fresh 100
     * tries instead of starting a second thread.
     */
    private void startPolling() {
        pending = 0;
        retryCount = 0;

        if (polling) {
            return;
        }

        Runnable pollTask = new Runnable() {
            @Override
            public void run() {
                polling = true;
                // retryCount++ is post-increment, so it checks 0..99 and allows at most 100
                // rounds, about 100 seconds at one per second.
                while (polling && pending < 1 && retryCount++ < 100) {
                    try {
                        // send scheduled polling messages
                        writeToDevice(engine.buildQuery(1));
                        try {
                            Thread.currentThread().sleep(1000);
                        } catch (InterruptedException ie) {
                        }

                    } catch (Exception e) {
                        System.out.println(engine + " " + secondaryHandle);
                        e.printStackTrace();
                        try {
                            Thread.currentThread().sleep(1000);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
                // Cleared on every exit, so a later startPolling can start a new thread.
                polling = false;
            }
        };
        new Thread(pollTask).start();
    }

    /**
     * The engine's beginBatch and endBatch bracket the single fader frame.
     */
    public void sendParam(int paramIndex, int value) {
        beginBatch();
        send(engine.buildParamFrame(paramIndex, value));
        endBatch();
    }

    void resetPending() {
        pending = 0;
    }

    public void stopChannel(int index) {
        try {
            engine.setMode(index);
        } catch (Exception e) {
        }
    }

    /**
     * buildSet runs before the 600 check, so the engine still sees code 600 but nothing is written
     * for it. Codes 310..313 refresh engine state before the frames go out.
     */
    public void handleResponse(int paramIndex, int value) {
        byte[][] msgs = engine.buildSet(paramIndex, value);
        if (paramIndex == 600) {
            return;
        }
        if (paramIndex >= 310 && paramIndex <= 313) {
            engine.refreshState();
        }
        writeFrames(msgs);
    }

    public void queryParam(int paramIndex, int indexInList) {
        send(engine.buildQueryFrame(paramIndex, indexInList));
    }

    /**
     * For deviceType 1 and a code of 503 or less, every other index 0..503 is then sent with value
     * 0. Code 502, for example, sends 502 and then zeros for 0..501 and 503, which is 503 extra
     * frames.
     */
    public void broadcastParam(int paramIndex, int value) {
        send(engine.buildBroadcast(paramIndex, value));
        // reset all other entries
        if (deviceType == 1 && paramIndex <= 503) {
            for (int i = 0; i < 504; i++) {
                if (i != paramIndex) {
                    send(engine.buildBroadcast(i, 0));
                }
            }
        }
    }

    /**
     * -1 restores the default type and clears both flag bytes, other negatives leave the current
     * values, and non-negative values are unpacked. The engine is replaced only when mode 3 is
     * entered or left. Otherwise the current engine is reconfigured. Entering mode 3 starts no
     * polling.
     */
    public void setConnectionMode(int connectionMode, int hardwareType) {
        pending = 0;
        if (hardwareType == -1) {
            this.hardwareType = connectionMode == 2 ? 16 : 20;
            this.hwFlags = 0;
            this.swFlags = 0;
        } else if (hardwareType >= 0) {
            this.hardwareType = hardwareType & 0xFF;
            this.hwFlags = (hardwareType >> 8) & 0xFF;
            this.swFlags = (hardwareType >> 16) & 0xFF;
        }
        if (connectionMode == 3 && this.connectionMode != 3) {
            this.connectionMode = connectionMode;
            this.engine = new HuiSurfaceDriver(this, this.deviceType, hardwareType);
            this.engineType = 1;
        } else if (connectionMode != 3 && this.connectionMode == 3) {
            this.connectionMode = connectionMode;
            this.engine = new PanelDriver(this, this.deviceType, this.connectionMode, hardwareType);
            this.engineType = 0;

            if ((hwFlags & 1) == 0) {
                startPolling();
            }

        } else {
            this.connectionMode = connectionMode;
            engine.configure(connectionMode, hardwareType);
            if ((hwFlags & 1) == 0) {
                startPolling();
            }
        }
    }

    /**
     * Flag 1 switches the poll loop's running state, and flag 2 sets pending directly. Other flags
     * are ignored.
     */
    public void setFlag(int flag, int value) {
        switch (flag) {
            case 1:
                polling = value == 1;
                break;
            case 2:
                pending = value;
                break;
        }
    }

    /**
     * Listeners are told before the mask changes, so a listener that reads getParamState during
     * the callback still sees the old bit. A code missing from paramCodes maps to bit 63.
     */
    void setActiveBit(int paramIndex, int value) {
        if (activeMask == -1) {
            activeMask = 0;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onTransportChange(paramIndex, value);
        }
        if (value > 0) {
            activeMask = activeMask | (1L << paramIndex(paramIndex));
        } else {
            activeMask = activeMask & ~(1L << paramIndex(paramIndex));
        }
    }

    /**
     * For deviceType 1, each broadcastParam call with a code of 503 or less also sweeps 503 zero
     * frames, so codes 0..4 and 502 together send 6 × 504 = 3024 frames. Other device types only
     * poll, and only when the engine is not the HUI one and hwFlags bit 1 is clear.
     */
    private void initDevice() {
        if (deviceType == 1) {
            dispatchFlags(3);
            sendText(2, 10, "acme dawc, 1.0");
            for (int i = 0; i < 5; i++) {
                broadcastParam(i, 0);
            }
            broadcastParam(502, 1);
            resetChannels();
        } else if (engineType != 1 && (hwFlags & 1) == 0) {
            startPolling();
        }
    }

    public void endBatch() {
        engine.endBatch();
    }

    public void beginBatch() {
        engine.beginBatch();
    }

    /**
     * The input's port key is preferred, then the output's port id, and -1 when neither is set.
     */
    public int getDeviceStatus() {
        if (primaryHandle != null) {
            return primaryHandle.getPortKey();
        } else if (secondaryHandle != null) {
            return secondaryHandle.getPortId();
        } else {
            return -1;
        }
    }

    public void sendRequest(int targetIndex, int value) {
        // Returns before beginBatch while updating is true, so no batch is opened for a dropped
        // request.
        if (updating) {
            return;
        }
        beginBatch();
        send(engine.buildRequest(targetIndex, value));
        endBatch();
    }

    /**
     * Zero steps send nothing. Target 8 is used for the panel engine outside mode 3, and 13
     * otherwise.
     */
    public void setGain(int rotation) {
        if (rotation == 0) return;
        sendRequest(connectionMode != 3 && engineType != 1 ? 8 : 13, rotation);
    }

    public boolean isReady() {
        return connectionMode != 7 && connectionMode != 16 && connectionMode != 13
                && connectionMode != 12;
    }

    public void removeListener(DeviceCallback tar) {
        if (listeners.contains(tar)) {
            listeners.remove(tar);
        }
    }

    /**
     * Each frame goes through writeToDevice on its own, so the status-byte filter in writeFrames
     * does not apply.
     */
    public void sendText(int code, int padding, String txt) {
        byte[][] msgs = engine.buildText(code, padding, txt);
        for (int i = 0; i < msgs.length; i++) {
            writeToDevice(msgs[i]);
        }

    }

    void notifyHeader(int flags, int id) {
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onFunctionKey(flags, id);
        }
    }

    /**
     * Each channel gets fader 0, then the four strip bits 1, 2, 4 and 8 with state -2, then query
     * 200 + i. Bits below 8 skip the channelStates cache in setChannelState. Query 202 is then
     * sent once more.
     */
    private void resetChannels() {
        for (int i = 0; i < 8; i++) {
            sendParam(i, 0);
            for (int j = 0; j < 4; j++) {
                setChannelState(i, 1 << j, -2);
            }
            queryParam(200 + i, 0);
        }
        queryParam(202, 0);
        if (engineType == 1) {
            for (int i = 0; i < 8; i++) {
                sendRequest(i, 22);
            }
        }
    }

    /**
     * A device that is not ready always has muting off, whatever is asked.
     */
    public void setMute(boolean mute) {
        this.engine.muted = (!isReady()) ? false : mute;
    }

    public boolean hasParam(int pIndex) {
        return engine.hasFlag(pIndex);
    }

    /**
     * Sends one frame. The first NetworkOnMainThreadException switches to background sending for
     * good, but that frame itself is not resent.
     */
    void writeToDevice(byte[] bytes) {
        try {
            if (fallbackWrite) {
                secondaryHandle.sendInBackground(bytes);
            } else {
                secondaryHandle.send(bytes);
            }
        } catch (NetworkOnMainThreadException ne) {
            fallbackWrite = true; // switch to fallback write
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A press sends the modifier down, waits 30 ms and then sends the key. A release sends the
     * key, waits 30 ms and then lifts the modifier. The caller's thread is blocked for those 30
     * ms.
     */
    public void sendWithDelay(int paramIndex, int value, int stopped) {
        if (value == 1) {
            handleResponse(stopped, 1);
            try {
                Thread.currentThread().sleep(30);
            } catch (InterruptedException ie) {
            }
        }

        handleResponse(paramIndex, value);

        if (value == 0) {
            try {
                Thread.currentThread().sleep(30);
            } catch (InterruptedException ie) {
            }
            handleResponse(stopped, 0);
        }
    }

    /**
     * Codes 8..32 are cached per channel. When the cached state already equals the request, the
     * opposite state (0 if state > 0, else 1) is sent first. That nested call does not match the
     * cache, so it recurses only once. With cache 1 for channel 3 and code 8, a call with state 1
     * sends 0 and then 1. Because the cache starts at 0, a first request with state 0 also sends 1
     * first.
     */
    public void setChannelState(int channelIndex, int paramIndex, int state) {
        try {
            beginBatch();
            if (paramIndex >= 8 && paramIndex <= 32) {

                if (channelStates[paramIndex >> 4][channelIndex] == state) {
                    // clear the previous selection first
                    Logger.log(256, "clearing unmatched " + paramIndex + " selection for ch " + channelIndex
                            + " cur. state " + channelStates[paramIndex >> 4][channelIndex]);
                    setChannelState(channelIndex, paramIndex, state > 0 ? 0 : 1);
                }
                channelStates[paramIndex >> 4][channelIndex] = state;
            }
            send(engine.buildChannelState(channelIndex, paramIndex, state));
            endBatch();
        } catch (Exception e) {
            Logger.logError("setChannelState " + e.toString());
        }
    }

    void notifyRefresh(int channelIndex) {
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onValueChange(channelIndex);
        }
    }

    public void setPrimary(MidiInput midiInput) {
        this.primaryHandle = midiInput;
        primaryHandle.addListener(this);
        if (secondaryHandle != null) {
            initDevice();
        }
    }

    /**
     * Returns the first of channels 0..7 with select bit 8 set. When none is selected it returns
     * 0, the same as a selected channel 0.
     */
    public int findActiveChannel() {
        for (int i = 0; i < 8; i++) {
            if (channelFlags[i] > 0 && (channelFlags[i] & 8) != 0) {
                return i;
            }
        }
        return 0;
    }

    public void sendCommand(int id, int val) {
        if (id >= 310 && id <= 313) {
            engine.refreshState();
        }
        send(engine.buildCommand(id, val));
    }

    /**
     * Fader range used by setLevel's scaling and reported by getFaderMax.
     */
    public int getMaxLevel() {
        return (engineType != 1) ? 1023 : 511;
    }

    public int getChannelValue(int channelIndex) {
        return (channelValues[channelIndex] < 0) ? 0 : channelValues[channelIndex];
    }

    /**
     * Linear search of paramCodes. Its 62 entries cover bits 0..61, and any other code gets 63.
     */
    private int paramIndex(int code) {
        for (int i = 0; i < paramCodes.length; i++) {
            if (paramCodes[i] == code) {
                return i;
            }
        }
        return 63;
    }

    /**
     * Reads bit id directly (channelIndex -1) and pushes it back through the matching setter. Ids
     * 4..9 are codes 200..205 and ids 52..56 are codes 501..504 and 512. Each setter notifies
     * every listener, not just the new one, and rewrites the same bit. Exceptions are ignored.
     */
    private void replayParam(int id) {
        try {
            int val = getParamState(-1, id);
            if (id >= 4 && id <= 9) {
                setParamBit(paramCodes[id], val);
            } else if (id >= 52 && id <= 56) {
                setActiveBit(paramCodes[id], val);
            } else {
                setFlagBit(paramCodes[id], val);
            }
        } catch (Exception e) {
        }
    }

    public void setSink(MidiOutput midiOutput) {
        this.secondaryHandle = midiOutput;
        if (primaryHandle != null) {
            initDevice();
        }
    }

    /**
     * Replays labels 0 and 1, then the faders of the active bank, then encoder values, then each
     * known channel's four strip bits one at a time, then bits 0..56 of activeMask, then label 8.
     * The loop over 0..56 leaves out codes 300..304, which sit at bits 57..61. An exception ends
     * the replay early and is printed.
     */
    private void syncListener(DeviceCallback tar) {
        try {
            if (labels[0] != null) {
                tar.onDisplayText(0, 0, labels[0]);
            }
            if (labels[1] != null) {
                tar.onDisplayText(1, 0, labels[1]);
            }

            for (int i = 0; i < levels[0].length; i++) {
                if (levels[useAltBank ? 1 : 0][i] != -1) {
                    tar.onFaderChange(i, levels[useAltBank ? 1 : 0][i]);
                }
            }

            for (int i = 0; i < channelValues.length; i++) {
                if (channelValues[i] != -1) {
                    tar.onEncoderChange(i, channelValues[i], 0);
                }
            }

            for (int i = 0; i < 8; i++) {
                if (channelFlags[i] != -1) {
                    tar.onChannelState(i, 1, ((channelFlags[i] & 1) != 0) ? 1 : 0);
                    tar.onChannelState(i, 2, ((channelFlags[i] & 2) != 0) ? 1 : 0);
                    tar.onChannelState(i, 4, ((channelFlags[i] & 4) != 0) ? 1 : 0);
                    tar.onChannelState(i, 8, ((channelFlags[i] & 8) != 0) ? 1 : 0);
                }
            }

            for (int i = 0; activeMask != -1 && i < 57; i++) {
                replayParam(i);
            }

            if (labels[8] != null) {
                tar.onDisplayText(8, 0, labels[8]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void notifyLevelChange(int channelIndex, int level) {
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onPairChange(channelIndex, level);
        }
    }

    /**
     * Same order as setActiveBit, but listeners receive onPageState.
     */
    void setParamBit(int paramIndex, int value) {
        if (activeMask == -1) {
            activeMask = 0;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onPageState(paramIndex, value);
        }
        if (value > 0) {
            activeMask = activeMask | (1L << paramIndex(paramIndex));
        } else {
            activeMask = activeMask & ~(1L << paramIndex(paramIndex));
        }
    }

    /**
     * The loop runs only for i = 1, so only bit 1 of flags is checked, and only the first frame
     * from buildStatus(1) is sent.
     */
    public void dispatchFlags(int flags) {
        for (int i = 1; i < 2; i++) {
            if ((flags & i) != 0) {
                writeToDevice(engine.buildStatus(i)[0]);
            }
        }
    }

    /**
     * Writes the bank that useAltBank does not pick. The low nibble n is scaled: 0 gives 0, and
     * otherwise ceil(max / 10 × (n − 1)), so n = 5 with max 1023 gives ceil(409.2) = 410. The raw
     * value, high bits included, is kept in channelValues only in the main bank.
     */
    void setLevel(int channelIndex, int value, int minRange) {
        updating = true;
        levels[!useAltBank ? 1 : 0][channelIndex] = ((value & 0x0F) == 0) ? 0
                : (int) Math.ceil(((getMaxLevel()) / 10f) * ((value & 0x0F) - 1));
        if (!useAltBank) {
            channelValues[channelIndex] = value;
        }

        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onEncoderChange(channelIndex, value, minRange);
        }
        updating = false;
    }

    /**
     * Same 30 ms order as sendWithDelay, with a channel strip change in the middle. lightOnly is
     * the code sent around it.
     */
    public void sendTimed(int channelIndex, int paramIndex, int enabled, int lightOnly) {
        if (enabled == 1) {
            handleResponse(lightOnly, 1);
            try {
                Thread.currentThread().sleep(30);
            } catch (InterruptedException ie) {
            }
        }

        setChannelState(channelIndex, paramIndex, enabled);

        if (enabled == 0) {
            try {
                Thread.currentThread().sleep(30);
            } catch (InterruptedException ie) {
            }
            handleResponse(lightOnly, 0);
        }
    }

    /**
     * A negative channelIndex with a non-negative paramIndex reads paramIndex as a bit number.
     * Otherwise channelIndex is read as a code and mapped, so 502 reads bit 53.
     */
    public int getParamState(int channelIndex, int paramIndex) {
        if (activeMask == -1) {
            return 0;
        }
        if (channelIndex < 0 && paramIndex >= 0) {
            return ((1L << paramIndex & activeMask) != 0) ? 1 : 0;
        } else {
            return ((1L << paramIndex(channelIndex) & activeMask) != 0) ? 1 : 0;
        }
    }

    void notifyText(int channelIndex, int paramIndex, String text) {
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onChannelLabel(channelIndex, paramIndex, text);
        }
    }

    public void send(byte[] msg) {
        writeToDevice(msg);
    }

    public void send(byte[][] msgs) {
        writeFrames(msgs);
    }

    public int getChannelFlags(int channelIndex) {
        return (channelFlags[channelIndex] < 0) ? 0 : channelFlags[channelIndex];
    }

    /**
     * After adding and syncing, only the first other listener whose class name matches, ignoring
     * case, is removed. That leaves one listener per class. A listener already present is only
     * resynced.
     */
    public void addListener(DeviceCallback tar) {
        if (!listeners.contains(tar)) {
            listeners.add(tar);
            syncListener(tar);

            try {

                for (int i = 0; listeners.size() > 1 && i < listeners.size(); i++) {
                    if (listeners.get(i).getClass().getName().equalsIgnoreCase(tar.getClass().getName())
                            && !listeners.get(i).equals(tar)) {
                        listeners.remove(i); // drop an older listener of the same class
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            syncListener(tar);
        }
    }

    /**
     * Code 317 switches useAltBank before listeners hear of it, so they read the new bank.
     */
    void setFlagBit(int paramIndex, int value) {
        if (activeMask == -1) {
            activeMask = 0;
        }
        if (paramIndex == 317) {
            useAltBank = (value > 0);
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onControlMessage(paramIndex, value);
        }
        if (value > 0) {
            activeMask = activeMask | (1L << paramIndex(paramIndex));
        } else {
            activeMask = activeMask & ~(1L << paramIndex(paramIndex));
        }
    }

    /**
     * Every received message goes to the engine. Its exceptions are dropped, so a bad message only
     * affects itself.
     */
    @Override
    public void midiReceived(int rx, int fw, byte[] src, long timestamp) {
        try {
            engine.receive(src);
        } catch (Exception e) {
        }
    }

    /**
     * A single frame is sent as it is. From several frames, only those whose first byte is 0x80 or
     * above, a MIDI status byte, are sent. An empty inner frame throws, which is printed, and the
     * remaining frames are skipped.
     */
    void writeFrames(byte[][] msgs) {
        try {
            if (msgs.length == 1) {
                if (fallbackWrite) {
                    secondaryHandle.sendInBackground(msgs[0]);
                } else {
                    secondaryHandle.send(msgs[0]);
                }
            } else {
                for (int i = 0; i < msgs.length; i++) {
                    if ((msgs[i][0] & 0xFF) >= 128) {
                        if (fallbackWrite) {
                            secondaryHandle.sendInBackground(msgs[i]);
                        } else {
                            secondaryHandle.send(msgs[i]);
                        }
                    }
                }
            }
        } catch (NetworkOnMainThreadException ne) {
            fallbackWrite = true; // switch to fallback write
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public String getLabel(int paramIndex) {
        return (labels[paramIndex] != null) ? labels[paramIndex]
                : "                                                        ";
    }

    /**
     * Negative levels are ignored and not announced.
     */
    void setLevelValue(int index, int value) {
        if (value < 0) {
            return;
        }
        levels[useAltBank ? 1 : 0][index] = value;

        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onFaderChange(index, value);
        }
    }

    /**
     * Indices outside 0..7 are not cached but are still announced to listeners.
     */
    void setChannelFlag(int index, int paramCode, int value) {
        if (index >= 0 && index < 8) {
            if (channelFlags[index] < 0) {
                channelFlags[index] = 0;
            }
            if (value > 0) {
                channelFlags[index] = channelFlags[index] | paramCode;
            } else {
                channelFlags[index] = channelFlags[index] & ~paramCode;
            }
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onChannelState(index, paramCode, value);
        }
    }

    void setLabel(int index, int paramCode, String text) {
        if (index < 8 && text.length() < 56) {
            // pad to 56 characters
            text = text + "                                                        ".substring(text.length());
        }
        labels[index] = text;
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onDisplayText(index, paramCode, text);
        }
    }

    /**
     * The position is set back to 0 after all listeners have read the buffer. The toString result
     * is not used.
     */
    void notifyBuffer(CharBuffer text) {
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onTimecode(text);
        }
        ((Buffer) text).position(0);
        text.toString();

    }

    void notifyArray(int[] states) {
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onLevels(states);
        }
    }

    void notifyToggle(int paramIndex, boolean value, int step) {
        for (int i = 0; i < listeners.size(); i++) {
            ((DeviceCallback) listeners.get(i)).onToggle(paramIndex, value, step);
        }
    }

    /**
     * hiRes picks bank 1. An unset level reads as 0.
     */
    public int getLevel(int channelIndex, boolean hiRes) {
        return levels[hiRes ? 1 : 0][channelIndex] < 0 ? 0 : levels[hiRes ? 1 : 0][channelIndex];
    }

    // Names the surfaces and DAW profiles use for the calls above.

    public void configure(int connectionMode, int hardwareType) {
        // The methods from here on only forward to the methods above.
        setConnectionMode(connectionMode, hardwareType);
    }

    public void setSurface(DeviceCallback surface) {
        addListener(surface);
    }

    public void startSession(int flag, int value) {
        setFlag(flag, value);
    }

    public void setAutoBank(boolean enabled) {
        setMute(enabled);
    }

    public boolean isActive() {
        return isReady();
    }

    public int getModel() {
        return connectionMode;
    }

    public void beginSequence() {
        beginBatch();
    }

    public void endSequence() {
        endBatch();
    }

    public void sendRaw(byte[] msg) {
        send(msg);
    }

    /** Fader move of a channel (8 is the master fader), 0..getMaxLevel(). */
    public void setLevel(int channelIndex, int value) {
        sendParam(channelIndex, value);
    }

    public void sendFader(int channelIndex, int value) {
        sendParam(channelIndex, value);
    }

    public void setFaderLevel(int channelIndex, int value) {
        sendParam(channelIndex, value);
    }

    public void setFaderValue(int channelIndex, int value) {
        sendParam(channelIndex, value);
    }

    /** V-Pot turn of a channel, signed steps. */
    public void sendEncoder(int channelIndex, int steps) {
        sendRequest(channelIndex, steps);
    }

    public void setEncoderValue(int channelIndex, int steps) {
        sendRequest(channelIndex, steps);
    }

    public void sendPing(int channelIndex, int steps) {
        sendRequest(channelIndex, steps);
    }

    /** Jog wheel, signed steps. */
    public void jog(int steps) {
        setGain(steps);
    }

    public void sendJog(int steps) {
        setGain(steps);
    }

    /** Button press (1) or release (0) by its code. */
    public void sendKey(int code, int value) {
        handleResponse(code, value);
    }

    public void sendButton(int code, int value) {
        handleResponse(code, value);
    }

    public void sendControl(int code, int value) {
        handleResponse(code, value);
    }

    /** Assignment page keys (200..205). */
    public void sendPageKey(int code, int value) {
        queryParam(code, value);
    }

    public void sendButtonPress(int code, int value) {
        queryParam(code, value);
    }

    public void sendPage(int code, int value) {
        queryParam(code, value);
    }

    public void sendPageCommand(int code, int value) {
        queryParam(code, value);
    }

    /** Cursor and bank keys (300..313). */
    public void sendNavKey(int code, int value) {
        sendCommand(code, value);
    }

    public void sendSwitch(int code, int value) {
        sendCommand(code, value);
    }

    public void sendSysex(int code, int value) {
        sendCommand(code, value);
    }

    public void sendBrowseCommand(int code, int value) {
        sendCommand(code, value);
    }

    public void sendBankButton(int code, int value) {
        sendCommand(code, value);
    }

    /** Transport keys (500..512). */
    public void sendTransport(int code, int value) {
        broadcastParam(code, value);
    }

    public void sendPitch(int code, int value) {
        broadcastParam(code, value);
    }

    public void sendSetlistCommand(int code, int value) {
        broadcastParam(code, value);
    }

    public void sendAction(int code, int value) {
        broadcastParam(code, value);
    }

    public void sendMode(int code, int value) {
        broadcastParam(code, value);
    }

    public void sendNavKeyWithModifier(int code, int value, int modifier) {
        sendWithDelay(code, value, modifier);
    }

    public void sendWithModifier(int code, int value, int modifier) {
        sendWithDelay(code, value, modifier);
    }

    public void sendCommandWithModifier(int code, int value, int modifier) {
        sendWithDelay(code, value, modifier);
    }

    /** Channel strip button: bit 1 rec, 2 solo, 4 mute, 8 select, 16 V-Pot press, 32 fader touch. */
    public void sendControl(int channelIndex, int bit, int state) {
        setChannelState(channelIndex, bit, state);
    }

    public void sendChannelKey(int channelIndex, int bit, int state) {
        setChannelState(channelIndex, bit, state);
    }

    public void sendChannelButton(int channelIndex, int bit, int state) {
        setChannelState(channelIndex, bit, state);
    }

    public void setButtonState(int channelIndex, int bit, int state) {
        setChannelState(channelIndex, bit, state);
    }

    public void setTrackFlag(int channelIndex, int bit, int state) {
        setChannelState(channelIndex, bit, state);
    }

    public void sendNote(int channelIndex, int bit, int state) {
        setChannelState(channelIndex, bit, state);
    }

    public void sendStatus(int channelIndex, int bit, int state) {
        setChannelState(channelIndex, bit, state);
    }

    public void sendHandshake(int channelIndex, int bit, int state) {
        setChannelState(channelIndex, bit, state);
    }

    public void sendIndexed(int channelIndex, int bit, int state) {
        setChannelState(channelIndex, bit, state);
    }

    public int getFaderMax() {
        return getMaxLevel();
    }

    public int getFaderMaximum() {
        return getMaxLevel();
    }

    public int getFaderValue(int channelIndex, boolean hiRes) {
        return getLevel(channelIndex, hiRes);
    }

    public int getEncoderValue(int channelIndex) {
        return getChannelValue(channelIndex);
    }

    public int getKeyState(int channelIndex, int paramIndex) {
        return getParamState(channelIndex, paramIndex);
    }

    public int getTrackFlags(int channelIndex) {
        return getChannelFlags(channelIndex);
    }

    public int getSelectedTrack() {
        return findActiveChannel();
    }

    public String getDisplayLine(int index) {
        return getLabel(index);
    }

    /** Name of the input (0) or output (1) port. */
    public String getPortLabel(int index) {
        // Any index other than 0 reads the output port. A port that is not set gives null.
        if (index == 0) {
            return primaryHandle != null ? MidiSupport.getPortName(primaryHandle.getPortKey()) : null;
        }
        return secondaryHandle != null ? MidiSupport.getPortName(secondaryHandle.getPortId()) : null;
    }

}
