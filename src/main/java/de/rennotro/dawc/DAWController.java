/*
 * Bridges a network MIDI input/output pair to a protocol object, either MackieControl or
 * HuiControl, chosen from implType or the reported DAW type. Outgoing calls ask that control
 * object for message bytes and send them through midiOutput, discarding any send error. Incoming
 * MIDI is handed to control.handleMidi, and the package-private notify methods fan events out to
 * every registered ControllerListener. For most controller ids and non-HUI types, connection setup
 * runs as a handshake. startPolling launches a QueryPoller thread that keeps sending QUERY while
 * hostState is zero or less, and handleQuery advances hostState through QUERY and CONFIRM.
 * initialize runs only once both the input and the output are known.
 */
package de.rennotro.dawc;

import de.rennotro.nmj.NetworkMidiInput;
import de.rennotro.nmj.NetworkMidiListener;
import de.rennotro.nmj.NetworkMidiOutput;

import java.io.PrintStream;
import java.nio.CharBuffer;
import java.util.Vector;

public class DAWController implements NetworkMidiListener {

    /**
     * These are the only ids setFlag acts on; any other id is ignored.
     */
    public final static int RUN_QUERY = 1, SET_CON_STATE = 2;

    /* CONTROLLER TYPE */
    // MACKIE protocol default
    public final static int MACKIE = 0;

    // HUI protocol default
    public final static int HUI = 1;

    /* PROTOCOL OPTIONS */
    public final static int CTRL_DAW = 0;

    public final static int DAW_CTRL = 1;

    /* PRESSED OR RELEASED */
    public final static int PRESSED = 1;

    /* CHANNEL GROUP */
    public final static int MAIN_UPPER = 1;

    public final static int MAIN_LOWER = 2;

    /**
     * MAIN is the bitwise union of MAIN_UPPER and MAIN_LOWER (1|2=3). clearDisplay tests only bit
     * 0 of such an id.
     */
    public final static int MAIN = 3;

    /* PROTOCOL / DAW */
    public final static int MACKIE_C4 = 23;

    /**
     * When flags are defaulted, flagsLow receives LOGIC_CONTROL (16) for report type 2 and
     * MACKIE_CONTROL (20) otherwise.
     */
    public final static int MACKIE_CONTROL = 20;

    public final static int MACKIE_CONTROL_XT = 21;

    public final static int PROJECTMIX = 24;

    public final static int LOGIC_CONTROL = 16;

    public final static int LOGIC_CONTROL_XT = 17;

    /**
     * Counts QUERY handshakes sent by QueryPoller. startPolling resets it, and polling stops once
     * it reaches 100.
     */
    int queryCount;
    /**
     * handleQuery compares hostState numerically, so the order QUERY < REPLY < CONFIRM matters.
     * SONAR_QUERY (16) is above all of them, and once reached, handleQuery accepts nothing
     * further.
     */
    protected final static int QUERY = 1, REPLY = 2, CONFIRM = 3, SONAR_QUERY = 16;

    /**
     * Handshake progress: 0 means nothing has been received yet. QueryPoller keeps polling only
     * while this stays at 0 or below.
     */
    int hostState = 0;

    /**
     * The three flag bytes are kept separately. Bit 0 of flagsMid suppresses connectivity polling.
     */
    private int controllerId, implType, flagsLow, flagsMid, flagsHigh, dawMode;

    /**
     * Row index is type>>4, so types 8..15 map to row 0, 16..31 to row 1, and 32 to row 2. The
     * eight columns are fader numbers 0..7.
     */
    private int[][] channelStates = new int[3][8];

    private NetworkMidiInput midiInput;

    private NetworkMidiOutput midiOutput;

    /**
     * connected is set true by QueryPoller when it starts and can be changed by
     * setFlag(RUN_QUERY); clearing it ends the poll loop at its next check.
     */
    boolean connected, terminated;

    /**
     * Set only while notifyEncoderMoved is dispatching. moveEncoder does not send while it is
     * true, so a listener reacting to an incoming encoder move does not echo it back to the host.
     */
    private boolean encoderActive;

    DAWControl control;

    /**
     * addControllerListener keeps entries unique; dispatch order is insertion order.
     */
    private Vector listeners = new Vector();

    /*
     * non-functional
     */
    public DAWController(int type) {
        this.flagsLow = type;
    }

    /**
     * @param dId
     *            controller id
     * @param implType
     *            DAWController.MACKIE or DAWController.HUI
     * @param reportType
     *            the reported DAW type
     * @param flags
     *            for supporting certain features that are not defined in the
     *            corresponding protocol. The flags are packed into the low
     *            three bytes; a negative value selects the defaults
     * @param nmiIn
     *            direct reference to the controller's NetworkMidiInput
     * @param nmo
     *            direct reference to the controller's NetworkMidiOutput
     */
    public DAWController(int dId, int implType, int reportType, int flags,
            NetworkMidiInput nmiIn, NetworkMidiOutput nmo) {
        controllerId = dId;
        this.implType = implType;
        dawMode = reportType;
        // Here only a negative value selects defaults, and flagsMid and flagsHigh stay 0.
        if (flags < 0) {
            flagsLow = (this.dawMode == 2) ? DAWController.LOGIC_CONTROL
                    : DAWController.MACKIE_CONTROL;

        } else {
            // Example: flags 0x010214 gives flagsLow 0x14 (20), flagsMid 2 and flagsHigh 1.
            flagsLow = flags & 0xFF;
            flagsMid = (flags >> 8) & 0xFF;
            flagsHigh = (flags >> 16) & 0xFF;
        }
        if (nmiIn != null) {
            midiInput = nmiIn;
            // Registering here routes every received message into midiReceived and from there to
            // control.handleMidi.
            midiInput.addMidiListener(this);
        }
        if (nmo != null)
            midiOutput = nmo;
        // The raw flags value, even when negative, is passed on to the control. An implType other
        // than MACKIE or HUI leaves control unset.
        switch (implType) {
        case MACKIE:
            control = new MackieControl(this,
                    controllerId, dawMode, flags);
            break;
        case HUI:
            control = new HuiControl(this,
                    controllerId, flags);
            break;
        }

        // With either stream missing, initialization waits until setMidiInput or setMidiOutput
        // supplies the other one.
        if (nmiIn != null && nmo != null)
            initialize();

    }

    /**
     * @param reportType
     *            the reported DAW type; 3 selects the HUI implementation
     * 
     * @param flags
     *            for supporting certain features that are not defined in the
     *            corresponding protocol, packed into the low three bytes. Bit 0
     *            of the middle byte disables connectivity polling. Zero or a
     *            negative value selects the defaults.
     */
    public void setDAWType(int reportType, int flags) {
        // Resetting hostState lets a new handshake start from QUERY.
        hostState = 0;
        // Unlike the constructor, zero also selects defaults here, and the upper two bytes are
        // cleared.
        if (flags <= 0) {
            flagsLow = (reportType == 2) ? DAWController.LOGIC_CONTROL
                    : DAWController.MACKIE_CONTROL;
            flagsMid = 0;
            flagsHigh = 0;
        } else {
            flagsLow = flags & 0xFF;
            flagsMid = (flags >> 8) & 0xFF;
            flagsHigh = (flags >> 16) & 0xFF;

        }
        // Report type 3 selects HUI, and switching to it starts no polling. Switching away from 3
        // builds a new MackieControl. Example: dawMode 3, reportType 2, flags 0 gives flagsLow 16,
        // a new MackieControl and, since flagsMid is 0, a poller thread.
        if (reportType == 3 && dawMode != 3) {
            dawMode = reportType;
            control = new HuiControl(this,
                    controllerId, flags);
            implType = HUI;
        } else if (reportType != 3 && dawMode == 3) {
            dawMode = reportType;
            control = new MackieControl(this,
                    controllerId, dawMode, flags);
            implType = MACKIE;
            if ((flagsMid & 1) == 0)
                startPolling();
        } else {
            // Without a protocol switch, the existing control is reconfigured in place and polling
            // restarts unless bit 0 of flagsMid is set.
            control.setDAWType(reportType, flags);
            if ((flagsMid & 1) == 0)
                startPolling();
        }

    }

    public int getFlags() {

        // Rebuilds the packed value from the three bytes. After a default setup with report type
        // 2, for example, it returns 16.
        return (flagsHigh << 16) | (flagsMid << 8) | flagsLow;
    }

    public void setMidiInput(NetworkMidiInput nmi) {
        midiInput = nmi;
        // The controller registers itself as a listener on each input it is given.
        midiInput.addMidiListener(this);
        if (midiOutput != null)
            initialize();
    }

    public void setMidiOutput(NetworkMidiOutput nmo) {
        midiOutput = nmo;
        if (midiInput != null)
            initialize();
    }

    /**
     * Passes the reduction level on to the active control.
     */
    public void setReductionLevel(int level) {
        // Any exception from the control, including an unset control, is discarded.
        try {
            control.setReductionLevel(level);
        } catch (Exception e) {
        }
    }

    /**
     * Get the toggle state of the controller for the specified id.
     * 
     * @param id
     *            id to check.
     */
    public boolean getToggleState(int id) {
        return control.getToggleState(id);
    }

    public void setFlag(int id, int val) {
        switch (id) {
        case RUN_QUERY:
            // Only PRESSED (1) sets connected to true; any other value clears it and stops a
            // running poller.
            connected = val == PRESSED;
            break;
        case SET_CON_STATE:
            hostState = val;
            break;
        }
    }

    final boolean handleQuery(int query) {
        try {
            // A query older than the current state is refused. Once SONAR_QUERY has been recorded,
            // every later query is refused.
            if (hostState > query || hostState == SONAR_QUERY) {
                return false;
            }
            DAWCUtils.logLine(3,
                    "onHostConnectionQuery " + query);
            // REPLY (2) matches no case here but is still recorded in hostState below. Any nonzero
            // hostState ends QueryPoller's loop.
            switch (query) {

            case SONAR_QUERY:
                sendBytes(control.handshake(QUERY));
                break;
            case QUERY:
                sendBytes(control.handshake(QUERY));
                break;
            case CONFIRM:
                // A repeated CONFIRM returns false without re-sending. Trace: from state 0, QUERY
                // sends handshake(QUERY) and stores 1. Then CONFIRM sends handshake(CONFIRM),
                // tells listeners functionKey(256, 1) and stores 3.
                if (hostState != CONFIRM) {
                    DAWCUtils.logLine(3,
                            "connection established");
                    sendBytes(control.handshake(CONFIRM));
                    for (int i = 0; i < listeners.size(); i++)
                        ((ControllerListener) listeners.get(i)).functionKey(
                                256, 1);
                } else
                    return false;
                break;
            }
            hostState = query;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also returns true when an exception was caught, even though hostState may not have been
        // updated.
        return true;
    }

    private void initialize() {
        // Controller id 1 is reset instead of polled: the display is cleared and a banner written,
        // transports 0..4 are turned off, transport 502 is turned on, and the surface is cleared.
        // Other ids poll unless they are HUI or bit 0 of flagsMid is set.
        if (controllerId == 1) {
            clearDisplay(MAIN);
            writeToDisplay(2, 10, "acme dawc, 1.0");

            for (int i = 0; i < 5; i++)
                sendTransport(i, 0);
            // For id 1, each sendTransport call also sends state 0 to every other transport id up
            // to 503.
            sendTransport(502, 1);
            clearSurface();
        } else if (implType != HUI && (flagsMid & 1) == 0)
            startPolling();
    }

    private void startPolling() {
        // Every call starts a new thread. All pollers share queryCount, so together they send at
        // most 100 queries.
        hostState = 0;
        queryCount = 0;
        QueryPoller qh = new QueryPoller(this);
        Thread qPood = new Thread(qh);
        qPood.start();
    }

    final void resetState() {
        // Returning to 0 makes handleQuery accept QUERY again and keeps any running poller
        // sending.
        hostState = 0;
    }

    public void commandOpen() {
        control.commandOpen();
    }

    public void commandClose() {
        control.commandClose();
    }

    public void clearDisplay(int id) {
        // The loop body runs once. A message is sent only if bit 0 of id is set: MAIN_UPPER (1)
        // and MAIN (3) send, MAIN_LOWER (2) sends nothing. Only the first message from
        // control.clearDisplay(1) is sent.
        for (int i = 1; i < 2; i++)
            if ((id & 1) != 0)
                sendBytes(control.clearDisplay(1)[0]);

    }

    public void writeToDisplay(int id, int pos, String text) {
        byte[][] sysExs = control.writeToDisplay(id, pos, text);
        // The control may split the text into several messages, which are sent one by one in
        // order.
        for (int i = 0; i < sysExs.length; i++)
            sendBytes(sysExs[i]);
    }

    public void moveFader(int number, int position) {

        // The fader message is sent between commandOpen and commandClose.
        commandOpen();
        sendBytes(control.moveFader(number, position));
        commandClose();
    }

    public void setChannelState(int faderNo, int type, int val) {
        try {
            commandOpen();
            // Only types 8..32 are tracked. If the requested value equals the stored one, the
            // opposite state is sent first through recursion, and then val is stored and sent.
            // Example: stored [1][3]=1 with setChannelState(3, 16, 1) recurses with 0, which
            // stores and sends 0; then 1 is stored and sent.
            if (type >= 8 && type <= 32) {
                if (channelStates[type >> 4][faderNo] == val) {
                    DAWCUtils.logLine(256,
                            "clearing unmatched " + type
                                    + " selection for ch " + faderNo + " cur. state " + channelStates[type >> 4][faderNo]);
                    setChannelState(faderNo, type, val > 0 ? 0 : 1);
                }
                channelStates[type >> 4][faderNo] = val;

            }
            sendBytes(control.setChannelState(faderNo, type, val));
            commandClose();
        } catch (Exception e) {
            // A fader number above 7 throws when channelStates is indexed. The exception lands
            // here, and commandClose is skipped.
            DAWCUtils.println("setChannelState " + e.toString());
        }
    }

    public void setChannelState_mod(int faderNo, int type, int val, int modKey) {
        // The modifier key goes down 30 ms before an "on" and up 30 ms after an "off". Other
        // values send no modifier. The sleeps block the calling thread.
        if (val == 1) {
            sendFunctionKey(modKey, 1);
            try {
                Thread.currentThread().sleep(30);
            } catch (InterruptedException e) {
            }
        }
        setChannelState(faderNo, type, val);
        if (val == 0) {
            try {
                Thread.currentThread().sleep(30);
            } catch (InterruptedException e) {
            }
            sendFunctionKey(modKey, 0);
        }

    }

    public void moveEncoder(int number, int position) {
        commandOpen();
        // While encoderActive is set, the message and commandClose are both skipped.
        if (!encoderActive) {
            sendBytes(control.moveEncoder(number, position));

            commandClose();
        }
    }

    public void moveJogWheel( int val) {
        // The jog wheel is sent as encoder 8 on a Mackie surface not in mode 3, and as encoder 13
        // otherwise.
        moveEncoder(dawMode != 3 && implType != HUI ? 8 : 13, val);
    }

    /**
     * Uses the same modifier timing as setChannelState_mod, but wraps a function key instead.
     */
    public void sendFunctionKey_mod(int id, int state, int modKey) {
        if (state == 1) {
            sendFunctionKey(modKey, 1);
            try {
                Thread.currentThread().sleep(30);
            } catch (InterruptedException e) {
            }
        }
        sendFunctionKey(id, state);
        if (state == 0) {
            try {
                Thread.currentThread().sleep(30);
            } catch (InterruptedException e) {
            }
            sendFunctionKey(modKey, 0);
        }
    }

    public void sendFunctionKey(int id, int state) {
        byte[][] bytes = control.functionKey(id, state);
        // For id 600 the control still builds the messages, but nothing is sent.
        if (id != 600)
            sendMessages(bytes);

    }

    public void sendNavigation(int id, int state) {
        sendBytes(control.navigation(id, state));
    }

    public void sendTransport(int id, int state) {
        sendBytes(control.transport(id, state));
        // For controller 1, this makes the transport id exclusive. Example: id 2 sends state for
        // 2, then state 0 for the other 503 ids in 0..503.
        if (controllerId == 1 && id <= 503)
            for (int i = 0; i < 504; i++) {
                if (i != id)
                    sendBytes(control.transport(i, 0));
            }
    }

    public void sendPageChange(int id, int state) {
        sendBytes(control.pageChange(id, state));
    }

    public void sendMidi(byte[] midi) {
        sendBytes(midi);
    }

    public void shutdown() {
        // For controller 1, shutdown then turns transports 0..4 off, clears the display (3 has bit
        // 0 set), writes a notice and sends the control's terminate message.
        clearSurface();
        if (controllerId == 1) {
            for (int i = 0; i < 5; i++)
                sendTransport(i, 0);
            clearDisplay(3);
            writeToDisplay(2, 10, "Connection terminated");
            sendBytes(control.terminate());

        }
        try {
            // Failures here, such as a missing input, are ignored, so terminated is still set.
            midiInput.removeMidiListener(this);
        } catch (Exception e) {
        }
        terminated = true;
    }

    private void clearSurface() {
        // For each fader 0..7, the fader is moved to 0, channel types 1, 2, 4 and 8 are set to -2,
        // and page change 200+i is sent. Page 202 is then sent once more. HUI encoders are also
        // set to 22.
        for (int i = 0; i < 8; i++) {
            moveFader(i, 0);
            for (int b = 0; b < 4; b++)
                setChannelState(i, 1 << b, -2);
            sendPageChange(i + 200, 0);
        }
        sendPageChange(202, 0);
        if (implType == HUI)
            for (int i = 0; i < 8; i++)
                moveEncoder(i, 22);
    }

    public int getMaxFaderRange() {
        // HUI uses 0..511 and Mackie uses 0..1023, the largest 9-bit and 10-bit values.
        return (implType == HUI) ? 511 : 1023;
    }

    public void addControllerListener(ControllerListener listener) {
        // contains and remove compare listeners with equals.
        if (listeners.contains(listener) == false)
            listeners.add(listener);
    }

    public void removeControllerListener(ControllerListener listener) {
        if (listeners.contains(listener) == true)
            listeners.remove(listener);
    }

    final void sendBytes(byte data[]) {
        try {
            // Any send failure, including a missing output, is discarded, so the message is
            // silently lost.
            midiOutput.sendMidi(data);

        } catch (Exception e) {
        }
    }

    private void sendMessages(byte[][] data) {
        try {
            // A single message goes through the single-array overload; otherwise the whole batch
            // is handed to the output.
            if (data.length == 1) {
                midiOutput.sendMidi(data[0]);
            } else
                midiOutput.sendMidi(data);
        } catch (Exception e) {
        }
    }

    final void notifyFaderMoved(int faderNo, int val) {
        // Negative fader values are not forwarded to listeners.
        if (val >= 0)
            for (int i = 0; i < listeners.size(); i++)
                ((ControllerListener) listeners.get(i)).faderMoved(faderNo,
                        val);
    }

    final void notifyFaderTouched(int val, int fs) {
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).faderTouched(val, fs);
    }
     
     final void notifyEncoderMoved(int encoderNumber, int val, int id) {
        // The flag brackets the whole dispatch, so moveEncoder calls made from inside listener
        // callbacks are suppressed.
        encoderActive = true;
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).encoderMoved(encoderNumber,
                    val, id);
        encoderActive = false;
    }

    final void notifyJogWheelMoved( int val) {
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).jogWheelMoved( val);
    }

    final void notifyChannelButtonChanged(int id, int val, int state) {
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).channelButtonChanged(id,
                    val, state);
    }

    final void notifyPageChanged(int group, int pageNo) {
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).pageChanged(group, pageNo);
    }

    final void notifyTransport(int val, int state) {
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).transport(val, state);
    }

    final void notifyNavigate(int id, int markerCode) {
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).navigate(id, markerCode);
    }

    final void notifyFunctionKey(int id, int state) {
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).functionKey(id, state);
    }

    final void notifyDisplayChanged(int offset, int line, String txt) {
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).displayChanged(offset, line,
                    txt);
    }

    final void notifySecondaryDisplayChanged(int offset, int line, String txt) {
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).secondaryDisplayChanged(
                    offset, 3, txt);
    }

    final void notifyTimecodeChanged(CharBuffer val) {
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).timecodeChanged(val);
    }

    final void notifyLevelsChanged(int[] val) {
        for (int i = 0; i < listeners.size(); i++)
            ((ControllerListener) listeners.get(i)).levelsChanged(val);
    }

    /**
     * Sets debug level.
     * 
     * @param dLevel
     *            int how much output
     */
    public void setDebugLevel(int dLevel) {
        DAWCUtils.setDebugLevel(dLevel);
    }

    /**
     * Redirects output to specified PrintStream
     * 
     * @param ps
     *            PrintStream
     */
    public void setLogStream(PrintStream ps) {
        DAWCUtils.setLogStream(ps);
    }

    @Override
    public void midiReceived(int ch, int msgType, byte[] msg, long when) {
        try {
            control.handleMidi(msg);
        } catch (Exception e) {
        }
    }

}
