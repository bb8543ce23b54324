/*
 * Drives a control surface over three-byte channel messages and system-exclusive frames. receive
 * decodes incoming bytes into calls on the owning device: fader positions, button flags, level
 * steps, text segments and time digits. The build methods turn device codes into outgoing byte
 * frames. Button messages arrive as a zone select followed by a port message, so selectedTrack
 * carries state from one receive call to the next. Most builders write into shared reusable arrays
 * and return them, so each result must be sent before the next build call. beginBatch and endBatch
 * bracket outgoing traffic and hold back ping replies while a batch is open.
 */
package app.device;

import android.os.Message;

import java.nio.CharBuffer;

/**
 * Most outgoing button and LED frames are two messages: the first carries a zone number, the
 * second the port within that zone, with 0x40 added when the state is on. The controller byte is
 * 0x0C when protocol is 1 and 0x0F otherwise, with 0x20 added on the second message.
 */
class HuiSurfaceDriver extends BaseDriver {

    /**
     * Pings counted since flip mode was entered; receive clears the flip flag once this exceeds 1.
     */
    private int flipCount;
	/**
	 * Shifted into the high nibble of the level byte that buildRequest sends when protocol is
	 * nonzero.
	 */
	private int groupIndex;

	/**
	 * Five-byte prefix copied into outgoing system-exclusive frames; receive matches its second to
	 * fourth bytes on incoming ones. buildQuery overwrites the last byte, and buildStatus then
	 * copies the changed value.
	 */
	private byte[] sysexHeader = {(byte)0xF0,(byte)0x00,(byte)0x00,(byte)0x66,(byte)0x00};

    /**
     * Written about once a second by KeepAliveThread until the device is enabled.
     */
    private byte[] keepAliveMessage = { (byte)0x90, (byte)0x00, (byte)0x00 };

    /**
     * Reply to the surface's ping (a message with both data bytes zero), sent from receive or,
     * when held back during a batch, from endBatch.
     */
    private byte[] pingReply = { (byte)0x90, (byte)0x00, (byte)0x7F };

    /**
     * Eight text segments of seven bytes each: four received characters at segment*7 followed by
     * three spaces of padding, sent as a whole to label slot 0.
     */
    private byte[] textBuffer = new byte[56];

    /**
     * Copy of the most recent zone-select message.
     */
    private byte[] lastHeader = new byte[3];
    /**
     * Last low nibble seen or sent for each of twelve channels; receive uses it to drop repeated
     * level messages, and buildRequest steps it between 1 and 11.
     */
    private byte[] channelLevels = new byte[12];
    /**
     * Three spaces that pad each four-character text segment to seven bytes.
     */
    private byte[] blankText = "   ".getBytes();

    /**
     * Port numbers for codes 471 to 478, indexed by code minus 471.
     */
    private int[] codeTable = {1,3,6,2,4,7,0,1};

    /**
     * Counts time frames of the same length while the time format is being detected; reset
     * whenever the format is settled.
     */
    private int repeatCount;
    /**
     * Set from codes 421 and 600 in buildSet; part of the condition that chooses between an
     * immediate and a delayed text label update.
     */
    private boolean textPending;
    /**
     * Pings left before textBuffer is pushed to label slot 0; zero means no delayed update is
     * pending.
     */
    private int textCountdown;
    /**
     * 0 normally, 1 after a "SCRUB IN" text frame, 2 after "SHUTTLE"; mirrored to the device as
     * active bit 512.
     */
    private int scrubMode;

	/**
	 * Reusable output of buildParamFrame, kept apart from sendBuf.
	 */
	private byte[][] encodeBuf = new byte[2][3];
	/**
	 * Reusable two-message output shared by buildSet, buildBroadcast, buildQueryFrame,
	 * buildLedState, buildCommand and buildRawMessage; each call overwrites the previous result.
	 */
	private byte[][] sendBuf = new byte[2][3];
	/**
	 * Reusable single-message output of buildRequest.
	 */
	private byte[][] channelBuf = new byte[1][3];

    /**
     * True from beginBatch until endBatch, or until receive stops waiting on the fourth unanswered
     * ping; while true, ping replies are held back.
     */
    private boolean sendPending;
    /**
     * Pings received without a reply while a batch is open.
     */
    private int idleCount;
    /**
     * Channel of the last level message passed on by receive; together with channelLevels it lets
     * exact repeats be dropped.
     */
    private int lastChannel;
    /**
     * Set on every ping and cleared only by endBatch, which then sends one reply.
     */
    private boolean pingReceived;

    /**
     * Latched on/off state per track (0-7) and key number, flipped on each press when protocol is
     * 1.
     */
    private boolean[][] toggleStates = new boolean[8][12];
    /**
     * Per-track state last sent for key 512 by buildLedState.
     */
    private boolean[] mutes = new boolean[9];
    /**
     * Direction of the last coarse fader move per channel; decides whether the fine part is added
     * above or taken below the coarse position.
     */
    private boolean[] faderRising = new boolean[9];
    /**
     * Last coarse fader position per channel, stored multiplied by 4.
     */
    private int[] faderValues = new int[9];

    /**
     * Zone chosen by the last zone-select message. Port messages are read relative to it, and it
     * is reset to -1 after a zone above 7 is handled.
     */
    private int selectedTrack;
    /**
     * True while flip mode is shown. Set by a "FLIP" text segment or a zone 12 port 3 press;
     * cleared on the second ping afterwards or by any other text above segment 7.
     */
    private boolean flipped;
    /**
     * Set by code 563; when true, text segments that match an automation keyword are still written
     * to textBuffer.
     */
    private boolean textForced;
    /**
     * Enables logging of unrecognised messages.
     */
    private boolean debugLog;

    /**
     * Ten-character time display with digits everywhere except the separators at cells 4 and 7;
     * pushed to the device by refreshDisplay.
     */
    private CharBuffer display;
    /**
     * Last four characters received for a segment above 7, shown at label slot 8 and checked
     * against "ASGN" and "FLIP".
     */
    private String lastText;
    /**
     * Bit set reported as flag 442. Zone 23 ports 0-5 each own one bit; bit 0x40 of the initial
     * 0x6F is never touched by receive.
     */
    private int displayFlags;
    /**
     * When true, a level change schedules handler message 32 after 180 ms.
     */
    private boolean metersEnabled;

    /**
     * Starts the display as "0000.00.00" and, only when hdr is 1, a keep-alive thread; the handler
     * is created after that thread starts.
     */
    HuiSurfaceDriver(DawcDevice parent, int hdr, int proto) {
        super(parent, hdr, 3, proto);

        display = CharBuffer.allocate(10);
        CharBuffer first = CharBuffer.allocate(56);
        CharBuffer second = CharBuffer.allocate(56);
        lastText = "";
        displayFlags = 0x6F;
        metersEnabled = true;

        channels = 1;

        // Puts digits in every cell except 4 and 7, which hold separators, giving "0000.00.00".
        for (int i = 0; i < 10; i++) {
            if (i != 4 && i != 7) {
                display.put(i, '0');
            } else {
                display.put(i, '.');
            }
        }

        if(hdr == 1) {
            new Thread(new KeepAliveThread()).start();
        }

        handler = new MessageHandler();
    }

    /**
     * Writes keepAliveMessage about once a second for as long as the device is not enabled, then
     * ends. An interrupt only cuts one sleep short; the loop carries on.
     */
    private class KeepAliveThread extends Thread {

        @Override
        public void run() {
            while(!device.enabled) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}

                device.writeToDevice(keepAliveMessage);
            }
        }
    }

    /**
     * Hands the whole ten-character buffer to the device after any digit change.
     */
    private void refreshDisplay() {
        device.notifyBuffer(display);
    }

	/**
	 * Opens a batch. receive then holds back ping replies until endBatch runs or until the fourth
	 * ping, which also ends the hold.
	 */
	@Override
	void beginBatch() {
        sendPending = true;
    }
	
	/**
	 * Maps a device code to a zone/port pair in sendBuf; a value above zero sets the 0x40 on bit.
	 * For example, code 426 with value 1 and protocol 1 gives {0xB0, 0x0C, 24} and {0xB0, 0x2C,
	 * 0x45}. Codes 300-304 and 310-313 go through buildCommand, and 560 through buildRawMessage.
	 */
	@Override
	byte[][] buildSet(int code, int value) {
		sendBuf[0][0] = (byte)0xB0;
		sendBuf[1][0] = (byte)0xB0;

		// Controller 0x0C for protocol 1, 0x0F otherwise; the second message uses the same number
		// with bit 0x20 set, so 0x2C or 0x2F.
		sendBuf[0][1] = (byte)(protocol == 1 ? 0x0C : 0x0F);
		sendBuf[1][1] = (byte)((protocol == 1 ? 0x0C : 0x0F) | 0x20);

		switch (code) {
			case 426:
				sendBuf[0][2] = (byte)24;
				sendBuf[1][2] = (byte)(value > 0 ? 0x45 : 0x05);
				break;
			case 427:
				sendBuf[0][2] = (byte)24;
				sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				break;
			case 429:
				sendBuf[0][2] = (byte)0x08;
				sendBuf[1][2] = (byte)(value > 0 ? 0x47 : 0x07);
				break;
			case 430:
				sendBuf[0][2] = (byte)0x08;
				sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
				break;
			case 450:
				sendBuf[0][2] = (byte)0x08;
				sendBuf[1][2] = (byte)(value > 0 ? 0x42 : 0x02);
				break;
			case 451:
				sendBuf[0][2] = (byte)0x08;
				sendBuf[1][2] = (byte)(value > 0 ? 0x46 : 0x06);
				break;
			case 455:
				sendBuf[0][2] = (byte)0x10;
				sendBuf[1][2] = (byte)(value > 0 ? 0x42 : 0x02);
				break;
			case 456:
				sendBuf[0][2] = (byte)0x10;
				sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
				break;
			case 460:
				sendBuf[0][2] = (byte)21;
				sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
				break;
			case 461:
				sendBuf[0][2] = (byte)0x14;
				sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				break;
			// These codes produce exactly the frames buildCommand builds for them.
			case 300:
			case 301:
			case 302:
			case 303:
			case 304:
				return buildCommand(code, value);
			case 310:
			case 311:
			case 312:
			case 313:
				// For these four codes, refreshState runs before the frame is built.
				refreshState();
				return buildCommand(code, value);
			case 317:
				sendBuf[0][2] = (byte)0x0C;
				sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
				break;
			case 401:
			case 570:
				sendBuf[0][2] = (byte)0x0C;
				sendBuf[1][2] = (byte)(value > 0 ? 0x40 : 0);
				break;
			case 402:
				sendBuf[0][2] = (byte)22;
				if (value > 0) {
					// Port 2 when timeFormat is 0, port 0 for any other format; both choices are
					// nonnegative, so Math.max leaves them unchanged. With timeFormat 0 and value
					// 1 the second data byte is 0x42.
					sendBuf[1][2] = (byte)(Math.max(0, timeFormat == 0 ? 2 : 0) | 0x40);
				} else {
					sendBuf[1][2] = (byte)Math.max(0, timeFormat == 0 ? 2 : 0);
				}
				break;
			// Eight consecutive codes map to ports 0-7 of zone 27: code 405 when on gives 0x42.
			case 403:
			case 404:
			case 405:
			case 406:
			case 407:
			case 408:
			case 409:
			case 410:
				sendBuf[0][2] = (byte)27;
				sendBuf[1][2] = (byte)(value > 0 ? (code - 403) + 0x40 : (code - 403));
				break;
			case 419:
				sendBuf[0][2] = (byte)0x08;
				sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				break;
			case 420:
				sendBuf[0][2] = (byte)0x08;
				sendBuf[1][2] = (byte)(value > 0 ? 0x45 : 0x05);
				break;
			case 421:
				sendBuf[0][2] = (byte)0x08;
				sendBuf[1][2] = (byte)(value > 0 ? 0x44 : 0x04);
				// Also records in textPending whether this state is on.
				textPending = value > 0;
				break;
			case 422:
				sendBuf[0][2] = (byte)0x08;
				sendBuf[1][2] = (byte)(value > 0 ? 0x40 : 0x00);
				break;
			case 423:
				sendBuf[0][2] = (byte)24;
				sendBuf[1][2] = (byte)(value > 0 ? 0x42 : 0x02);
				break;
			case 424:
				sendBuf[0][2] = (byte)24;
				sendBuf[1][2] = (byte)(value > 0 ? 0x44 : 0x04);
				break;
			case 432:
			case 480:
				sendBuf[0][2] = (byte)0x14;
				sendBuf[1][2] = (byte)(value > 0 ? 0x40 : 0x00);
				break;
			case 442:
				sendBuf[0][2] = (byte)0x17;
				// Small magnitudes select a port directly: 3 gives 0x43, and -3 gives 0x03 (port 3
				// without the on bit). Magnitudes of 6 or more fall back to port 0, with the on
				// bit only for positive values.
				if (Math.abs(value) < 6) {
					sendBuf[1][2] = (byte)(value > 0 ? Math.abs(value) | 0x40 : Math.abs(value));
				} else {
					sendBuf[1][2] = (byte)(value > 0 ? 0x40 : 0x00);
				}
				break;
			case 443:
				sendBuf[0][2] = (byte)24;
				sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
				break;
			case 464:
				sendBuf[0][2] = (byte)15;
				sendBuf[1][2] = (byte)(value > 0 ? 0x44 : 0x04);
				break;
			case 465:
				sendBuf[0][2] = (byte)15;
				sendBuf[1][2] = (byte)(value > 0 ? 0x40 : 0x00);
				break;
			case 466:
				sendBuf[0][2] = (byte)15;
				sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				break;
			case 467:
				sendBuf[0][2] = (byte)15;
				sendBuf[1][2] = (byte)(value > 0 ? 0x42 : 0x02);
				break;
			case 468:
				sendBuf[0][2] = (byte)0x10;
				sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				break;
			case 469:
				sendBuf[0][2] = (byte)0x10;
				sendBuf[1][2] = (byte)(value > 0 ? 0x44 : 0x04);
				break;
			case 470:
				sendBuf[0][2] = (byte)19;
				sendBuf[1][2] = (byte)(value > 0 ? 0x45 : 0x05);
				break;
			case 471:
			case 472:
			case 473:
			case 474:
			case 475:
			case 476:
				sendBuf[0][2] = (byte)19;
				// The port comes from codeTable: code 473 uses index 2, so port 6, which is 0x46
				// when on.
				sendBuf[1][2] = (byte)(value > 0 ? codeTable[code - 471] + 0x40 : codeTable[code - 471]);
				break;
			case 477:
			case 478:
				// Codes 477 and 478 use the last two codeTable entries, 0 and 1, in zone 21.
				sendBuf[0][2] = (byte)21;
				sendBuf[1][2] = (byte)(value > 0 ? codeTable[code - 471] + 0x40 : codeTable[code - 471]);
				break;
			case 481:
				sendBuf[0][2] = (byte)27;
				sendBuf[1][2] = (byte)(value > 0 ? 0x47 : 0x07);
				break;
			case 505:
				sendBuf[0][2] = (byte)15;
				sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
				break;
			case 506:
				sendBuf[0][2] = (byte)0x14;
				sendBuf[1][2] = (byte)(value > 0 ? 0x40 : 0x00);
				break;
			case 514:
				sendBuf[0][2] = (byte)0x09;
				sendBuf[1][2] = (byte)(value > 0 ? 0x40 : 0x00);
				break;
			case 515:
				sendBuf[0][2] = (byte)0x09;
				sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				break;
			case 516:
				sendBuf[0][2] = (byte)0x09;
				sendBuf[1][2] = (byte)(value > 0 ? 0x42 : 0x02);
				break;
			case 517:
				sendBuf[0][2] = (byte)0x09;
				sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
				break;
			case 518:
				sendBuf[0][2] = (byte)0x09;
				sendBuf[1][2] = (byte)(value > 0 ? 0x45 : 0x05);
				break;
			case 519:
				sendBuf[0][2] = (byte)0x09;
				sendBuf[1][2] = (byte)(value > 0 ? 0x44 : 0x04);
				break;
			case 520:
			case 521:
			case 522:
			case 523:
			case 524:
			case 525:
			case 526:
			case 527:
				// Ports 0-7 of zone 19; code 523 when on gives 0x43.
				sendBuf[0][2] = (byte)19;
				sendBuf[1][2] = (byte)(value > 0 ? (code - 520) + 0x40 : (code - 520));
				break;
			case 530:
			case 531:
			case 532:
			case 533:
			case 534:
			case 535:
			case 536:
			case 537:
				// Ports 0-7 of zone 21, counted from code 530.
				sendBuf[0][2] = (byte)21;
				sendBuf[1][2] = (byte)(value > 0 ? (code - 530) + 0x40 : (code - 530));
				break;
			case 540:
				sendBuf[0][2] = (byte)28;
				sendBuf[1][2] = (byte)(value > 0 ? 0x40 : 0);
				break;
			case 541:
				sendBuf[0][2] = (byte)28;
				sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				break;
			case 546:
				sendBuf[0][2] = (byte)28;
				sendBuf[1][2] = (byte)(value > 0 ? 0x46 : 0x06);
				break;
			case 547:
				sendBuf[0][2] = (byte)28;
				sendBuf[1][2] = (byte)(value > 0 ? 0x47 : 0x07);
				break;
			case 550:
				sendBuf[0][2] = (byte)0x1A;
				sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				break;
			case 551:
				sendBuf[0][2] = (byte)0x1A;
				sendBuf[1][2] = (byte)(value > 0 ? 0x40 : 0x00);
				break;
			case 552:
				sendBuf[0][2] = (byte)0x1A;
				sendBuf[1][2] = (byte)(value > 0 ? 0x42 : 0x02);
				break;
			case 553:
				sendBuf[0][2] = (byte)0x1A;
				sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
				break;
			case 554:
				sendBuf[0][2] = (byte)0x1A;
				sendBuf[1][2] = (byte)(value > 0 ? 0x44 : 0x04);
				break;
			case 555:
				sendBuf[0][2] = (byte)0x1A;
				sendBuf[1][2] = (byte)(value > 0 ? 0x45 : 0x05);
				break;
			case 560:
				// Zone 27 port 3, built through buildRawMessage with the same two-message layout.
				return buildRawMessage(27, 0x03, value);
			case 561:
				sendBuf[0][2] = (byte)0x19;
				sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				break;
			case 562:
				sendBuf[0][2] = (byte)0x1D;
				sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				break;
			case 563:
				sendBuf[0][2] = (byte)0x19;
				sendBuf[1][2] = (byte)(value > 0 ? 0x42 : 0x02);
				// Also records textForced, which lets keyword text through to textBuffer in
				// receive.
				textForced = value > 0;
				break;
			case 565:
				sendBuf[0][2] = (byte)0x19;
				sendBuf[1][2] = (byte)(value > 0 ? 0x44 : 0x04);
				break;
			case 571:
				sendBuf[0][2] = (byte)0x0C;
				sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				break;
			case 444:
			case 572:
				sendBuf[0][2] = (byte)0x0C;
				sendBuf[1][2] = (byte)(value > 0 ? 0x42 : 0x02);
				break;
			case 573:
				sendBuf[0][2] = (byte)0x0C;
				sendBuf[1][2] = (byte)(value > 0 ? 0x44 : 0x04);
				break;
			case 600:
				// Only records textPending; no zone or port byte is written for this code.
				textPending = value > 0;
				break;

		}
		
		return sendBuf;
		
	}
	
	/**
	 * An inputMode of 2 or more stops receive from treating channels 0-11 as faders and level
	 * controls. Any value above 0 stops 10- to 12-byte time frames from updating the display.
	 */
	@Override
	void setMode(int newMode) {
		inputMode = newMode;
	}
	
	/**
	 * Same two-message layout as buildSet for another set of codes. Codes 500-504 map to ports 1-5
	 * of zone 0x0E, so 502 when on gives 0x43.
	 */
	@Override
	byte[][] buildBroadcast(int channel, int value) {
		sendBuf[0][0] = (byte)0xB0;
		sendBuf[1][0] = (byte)0xB0;

		sendBuf[0][1] = (byte)(protocol == 1 ? 0x0C : 0x0F);
		sendBuf[1][1] = (byte)((protocol == 1 ? 0x0C : 0x0F) | 0x20);

		switch (channel) {
            case 440:
            case 441:
                sendBuf[0][2] = (byte)0x0D;
                sendBuf[1][2] = (byte)(value > 0 ? (channel == 440 ? 0x45 : 0x46) : (channel == 440 ? 0x05 : 0x06));
                break;
            case 512:
                sendBuf[0][2] = (byte)0x0E;
                sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
                break;
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
                sendBuf[0][2] = (byte)0x0E;
                sendBuf[1][2] = (byte)(value > 0 ? (channel - 500 + 1) | 0x40 : channel - 500 + 1);
                break;
            case 505:
                sendBuf[0][2] = (byte)0x0F;
                sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
                break;
            case 506:
                sendBuf[0][2] = (byte)0x15;
                sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
                break;
            case 507:
                sendBuf[0][2] = (byte)0x14;
                sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
                break;
		}
		
		return sendBuf;
	}

    /**
     * Turns momentary presses into a latch. Releases (state 0) are ignored. Each press flips
     * toggleStates and sends 1 if the key was off before, 0 if it was on, so two presses on the
     * same key send on, then off. The device is told first, then both LED messages are written.
     */
    private void toggleAndSend(int trackIndex, int keyIndex, int state) {

        if(state == 0) {
            return;
        } else {
            if(toggleStates[trackIndex][keyIndex]) state = 0;
        }

        toggleStates[trackIndex][keyIndex] = !toggleStates[trackIndex][keyIndex];
        device.setChannelFlag(trackIndex, keyIndex, state);
        byte[][] messages = buildLedState(trackIndex, keyIndex, state);

        for(int i = 0; i < messages.length; i++) {
            device.writeToDevice(messages[i]);
        }
    }

	/**
	 * Dispatches on the high nibble of the first byte. Any exception, such as an index past the
	 * end of a short array, is printed and the message dropped.
	 */
	@Override
	void receive(byte[] bytes) {

		int channel, x;
		
		try {
		
		if (bytes == null || bytes.length == 0) {
            return;
        }
		
		switch(bytes[0]&0xF0) {

            case 0x90:

                // Both data bytes zero marks the surface's ping; other messages with this status
                // are ignored.
                if(bytes[1] == 0x00 && bytes[2] == 0x00) {
                    pingReceived = true;
                    // Outside a batch every ping is answered. Inside one, idleCount is compared
                    // before it is incremented, so pings one to three go unanswered; the fourth
                    // (old count 3) gets a reply and clears sendPending.
                    if(!sendPending || idleCount++ > 2) {
                        if(idleCount > 2) {
                            sendPending = false;
                        }
                        device.writeToDevice(pingReply);
                        idleCount = 0;
                    }

                    // Pings also clock the delayed text label: when the countdown reaches zero,
                    // the whole textBuffer goes to label slot 0.
                    if(textCountdown > 0) {
                        textCountdown--;
                        if(textCountdown == 0) {
                            device.setLabel(0, 0, new String(textBuffer));
                        }
                    }

                    // flipCount is reset when flip mode is entered, so the flag is cleared on the
                    // second ping after that.
                    if(flipped) {
                        flipCount++;
                        if(flipCount > 1) {
                            device.setFlagBit(317, 0);
                            flipped = false;
                        }
                    }
                }

                break;

            case 0xA0: {

                // Level message: bytes[1] indexes levels, and the low nibble of bytes[2] is the
                // new level.
                if (bytes[1] < levels.length) {

                    // An unchanged level only matters when the first eight levels are all zero;
                    // sent makes sure that all-zero array is reported once rather than on every
                    // repeat.
                    if (levels[bytes[1]] == (bytes[2] & 0x0F)) {
                        int total = 0;

                        for (x = 0; x < 8; x++) {
                            total += levels[x];
                        }

                        if (total == 0 && !sent) {
                            device.notifyArray(levels);
                            sent = true;
                        }

                    } else {

                        // A changed level is stored and reported at once. Handler message 32 is
                        // queued for 180 ms later unless one is already waiting, so a burst of
                        // changes yields a single delayed message.
                        sent = false;
                        levels[bytes[1]] = (bytes[2] & 0x0F);
                        device.notifyArray(levels);

                        if (metersEnabled && !handler.hasMessages(32)) {
                            Message msg = Message.obtain();
                            msg.what = 32;
                            handler.sendMessageDelayed(msg, 180);
                        }
                    }
                }

                break;
            }
            case 0xB0:

                // The low nibble of bytes[1] is the channel, and the high nibble selects the kind
                // of message.
                channel = bytes[1] & 0x0F;

                if(channel <= 11 && inputMode < 2) {

                    if ((bytes[1] >> 4) == 0x00) {

                        // Coarse fader position: the 7-bit value times 4, so 75 becomes 300. The
                        // direction is updated only when the position actually changes.
                        if((bytes[2] & 0xFF) << 2 != faderValues[channel]) {
                            faderRising[channel] = ((bytes[2] & 0xFF) << 2) > faderValues[channel];
                        }

                        faderValues[channel] = (bytes[2] & 0xFF) << 2;

                    } else if ((bytes[1] >> 4) == 0x02) {
                        // Fine part: bytes[2] shifted right by 5 is added when the fader is
                        // rising; when falling, 4 minus that amount is taken off, with 0 as the
                        // floor. With a stored 300 and data 0x20 (fine 1), rising gives 301 and
                        // falling gives 297.
                        if(faderRising[channel]) {
                            device.setLevelValue(channel, faderValues[channel] + (bytes[2] >> 5));
                        } else {
                            device.setLevelValue(channel, Math.max(0, faderValues[channel] - (4 - (bytes[2] >> 5))));
                        }
                    } else if ((bytes[1] >> 4) == 0x01) {
                        // Level step in mode 1; an identical low nibble on the same channel as the
                        // last one is dropped.
                        if (lastChannel == channel && (byte) (bytes[2] & 0x0F) == channelLevels[channel]) {
                            break;
                        }

                        device.setLevel(channel, bytes[2], 1);
                        channelLevels[channel] = (byte)(bytes[2]& 0x0F);
                        lastChannel = channel;
                    } else if ((bytes[1] >> 4) == 0x04) {
                        // Direction only: +1 when bytes[2] has any bits above its low nibble, -1
                        // otherwise.
                        device.setLevel(channel, bytes[2] >> 4 != 0 ? 1 : -1, 0);
                        channelLevels[channel] = (byte)(bytes[2]& 0x0F);
                    }

                } else if ((bytes[1] >> 4) == 0x04) {

                    // Reached when the fader branch is not taken, that is for channels 12-15 or
                    // when inputMode is 2 or more; passes the low nibble on as a mode 2 level.
                    device.setLevel(channel, bytes[2] & 0x0F, 2);
                    channelLevels[channel] = (byte) (bytes[2] & 0x0F);

                } else if(channel == 13) {

                    // Channel 13 reports a relative step: data up to 0x40 gives -1, and anything
                    // above gives +1.
                    device.notifyRefresh(bytes[2] <= 0x40 ? -1 : 1);

                } else if(channel == 12 || channel == 15) {

                    // Channels 12 and 15 carry buttons: high nibble 0 selects the zone, and 2
                    // reports a port change in that zone.
                    if ((bytes[1] >> 4) == 0x00) {

                        System.arraycopy(bytes, 0, lastHeader, 0, 3);
                        selectedTrack = bytes[2];

                    } else if ((bytes[1] >> 4) == 0x02) {

                        // Zones 0-7 are per-track strips. The low nibble of bytes[2] is the port,
                        // and 0x40 or more means pressed.
                        if(selectedTrack >= 0 && selectedTrack < 8) {

                            if((bytes[2] & 0x000F) == 0) {

                                // Port 0 reports header 303 on controller 12, and a per-track
                                // level change on controller 15.
                                if(channel == 0x0C) {
                                    device.notifyHeader(303, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if(channel == 0x0F) {
                                    device.notifyLevelChange(selectedTrack, bytes[2] >> 4 > 0 ? 1 : 0);
                                }

                            } else if ((bytes[2] & 0x000F) == 0x01) {

                                x = bytes[2] & 0xFF;

                                // Protocol 1 latches the key with toggleAndSend; other protocols
                                // pass the raw pressed state to the device.
                                if(protocol == 1) {
                                    toggleAndSend(selectedTrack, 8, (bytes[2] & 0xFF) > 0x40 ? 1 : 0);
                                } else {
                                    int pressed = (bytes[2] & 0xFF) > 0x40 ? 1 : 0;
                                    device.setChannelFlag(selectedTrack, 8, pressed);

                                    // In key mode a press replaces activeMask with just this
                                    // track's bit, and a release clears that bit. Pressing track 3
                                    // gives 8; releasing it gives 0.
                                    if (keyMode) {

                                        if (pressed == 0) {
                                            activeMask &= ~(1 << selectedTrack);
                                        } else {

                                            // The first press after the mask was empty also fires
                                            // flag 2000 if holdPending was set, and clears
                                            // holdPending so the flag fires once.
                                            if (activeMask == 0 && holdPending) {
                                                holdPending = false;
                                                device.setFlagBit(2000, 1);
                                            }

                                            activeMask = 1 << selectedTrack;
                                        }

                                        // With nothing held, message 128 is queued for 100 ms
                                        // later unless 128, 256 or 512 is already pending; any
                                        // held track cancels all three.
                                        if (activeMask == 0 && !handler.hasMessages(128)
                                                && !handler.hasMessages(512) && !handler.hasMessages(256)) {
                                            handler.sendMessageDelayed(Message.obtain(handler, 128), 100);
                                        } else if (activeMask > 0) {
                                            handler.removeMessages(128);
                                            handler.removeMessages(256);
                                            handler.removeMessages(512);
                                        }
                                    }
                                }

                            } else if ((bytes[2] & 0x000F) == 0x02) {

                                if(protocol == 1) {
                                    toggleAndSend(selectedTrack, 4, (bytes[2] & 0xFF) > 0x40 ? 1 : 0);
                                } else {
                                    device.setChannelFlag(selectedTrack, 0x04, (bytes[2] & 0xFF) > 0x40 ? 1 : 0);
                                }

                            } else if ((bytes[2] & 0x000F) == 0x03) {

                                if(protocol == 1) {
                                    toggleAndSend(selectedTrack, 2, (bytes[2] & 0xFF) > 0x40 ? 1 : 0);
                                } else {
                                    device.setChannelFlag(selectedTrack, 0x02, (bytes[2] & 0xFF) > 0x40 ? 1 : 0);
                                }

                            } else if ((bytes[2] & 0x000F) == 0x04) {

                                // Ports 4, 5 and 6 go straight to the device as flags 0x100, 128
                                // and 64 under every protocol.
                                device.setChannelFlag(selectedTrack, 0x100, (bytes[2] & 0xFF) > 0x40 ? 1 : 0);

                            } else if ((bytes[2] & 0x000F) == 0x05) {

                                device.setChannelFlag(selectedTrack, 128, (bytes[2] & 0xFF) > 0x40 ? 1 : 0);

                            } else if ((bytes[2] & 0x000F) == 0x06) {

                                device.setChannelFlag(selectedTrack, 64, (bytes[2] & 0xFF) > 0x40 ? 1 : 0);

                            } else if ((bytes[2] & 0x000F) == 0x07) {

                                if(protocol == 1) {
                                    toggleAndSend(selectedTrack, 1, (bytes[2] & 0xFF) > 0x40 ? 1 : 0);
                                } else {
                                    device.setChannelFlag(selectedTrack, 0x01, (bytes[2] & 0xFF) > 0x40 ? 1 : 0);
                                }

                            }
                        } else {
                            // Zones 8 and above map each port to a fixed device code.
                            // selectedTrack is cleared to -1 afterwards, so any further port
                            // message needs a new zone select first.
                            if(selectedTrack == 8) {

                                if((bytes[2] & 0x000F) == 0x03) {
                                    device.setFlagBit(430, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if((bytes[2] & 0x000F) == 0x01) {
                                    device.setFlagBit(419, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if((bytes[2] & 0x000F) == 0x04) {
                                    device.setFlagBit(421, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if((bytes[2] & 0x000F) == 0x05) {
                                    device.setFlagBit(420, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if((bytes[2] & 0x000F) == 0x00) {
                                    device.setFlagBit(422, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if((bytes[2] & 0x000F) == 0x07) {
                                    device.setFlagBit(429, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if(debugLog) {
                                    FrameSink.log("Unknown HUI, 0x08: ", bytes);
                                }

                            } else if(selectedTrack == 9) {

                            } else if(selectedTrack == 10) {
                                if ((bytes[2] & 0x000F) == 0) {
                                    device.notifyHeader(310, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x01) {
                                    device.notifyHeader(312, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x02) {
                                    device.notifyHeader(311, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x03) {
                                    device.notifyHeader(313, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if(debugLog) {
                                    FrameSink.log("Unknown HUI, 0x0A: ", bytes);
                                }
                            } else if(selectedTrack == 11) {
                                if ((bytes[2] & 0x000F) == 0) {
                                    device.setParamBit(0xC8, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x01) {
                                    device.setParamBit(0xC9, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x02) {
                                    device.setParamBit(0xCA, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x03) {
                                    device.setParamBit(0xCB, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x04) {
                                    device.setParamBit(0xCC, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x05) {
                                    device.setParamBit(0xCD, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x06) {
                                    device.setParamBit(0xCE, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x07) {
                                    device.setParamBit(0xCF, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                }
                            } else if(selectedTrack == 12) {
                                if ((bytes[2] & 0x000F) == 0) {
                                    device.setFlagBit(570, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x02) {
                                    device.setFlagBit(572, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x03) {
                                    // Only a press enters flip mode; releases are ignored.
                                    // flipCount restarts either way the press lands, so the
                                    // two-ping clear begins anew.
                                    if((bytes[2] & 0xFF) >= 0x40) {
                                        flipCount = 0;
                                        if(!flipped) {
                                            flipped = true;
                                            device.setFlagBit(317, 1);
                                        }
                                    }
                                } else if(debugLog) {
                                    FrameSink.log("Unknown HUI, 0x0C: ", bytes);
                                }
                            } else if(selectedTrack == 13) {

                                if ((bytes[2] & 0x000F) == 0) {
                                    device.notifyHeader(303, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x01) {
                                    device.notifyHeader(300, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x02) {
                                    device.notifyHeader(304, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x03) {
                                    device.notifyHeader(301, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x04) {
                                    device.notifyHeader(302, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if((bytes[2] & 0x000F) != 0x05 && (bytes[2] & 0x000F) != 0x06 && debugLog) {
                                    FrameSink.log("Unknown HUI, 0x0D: ", bytes);
                                }

                            } else if(selectedTrack == 14) {
                                if ((bytes[2] & 0x000F) == 0x01) {
                                    device.setActiveBit(500, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x02) {
                                    device.setActiveBit(501, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x03) {
                                    device.setActiveBit(502, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                    // A press on port 3 of zone 14 also leaves scrub or shuttle
                                    // mode.
                                    if(scrubMode > 0 && (bytes[2] & 0xFF) >= 0x40) {
                                        scrubMode = 0;
                                        device.setActiveBit(512, 0);
                                    }
                                } else if((bytes[2] & 0x000F) == 0x04) {
                                    device.setActiveBit(503, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if((bytes[2] & 0x000F) == 0x05) {
                                    device.setActiveBit(504, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if(debugLog) {
                                    FrameSink.log("Unknown HUI, 0x0E: ", bytes);
                                }
                            } else if(selectedTrack == 15) {
                                if((bytes[2] & 0x000F) == 0x02) {
                                    device.setFlagBit(508, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if((bytes[2] & 0x000F) == 0x03) {
                                    device.setActiveBit(505, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                }  else if((bytes[2] & 0x000F) == 0x13) {
                                    device.setActiveBit(0, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x14) {
                                    if((bytes[2] & 0x000F) == 0x00) {
                                        device.setActiveBit(4, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                    } else if((bytes[2] & 0x000F) == 0x01) {
                                        device.setActiveBit(506, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                    }
                                } else if ((bytes[2] & 0x000F) == 0x15) {
                                    device.setActiveBit(507, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if(debugLog) {
                                    FrameSink.log("Unknown HUI, 0x0F: ", bytes);
                                }
                            } else if(selectedTrack == 16) {
                                if((bytes[2] & 0x000F) == 0x01) {
                                    device.setFlagBit(0x01D4, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if((bytes[2] & 0x000F) == 0x02) {
                                    device.setFlagBit(0x01C7, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x03) {
                                    device.setFlagBit(0x01C8, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x04) {
                                    device.setFlagBit(0x01D5, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if(debugLog) {
                                    FrameSink.log("Unknown HUI, 0x10: ", bytes);
                                }
                            } else if(selectedTrack == 22) {
                                // Data 0x42 selects time format 1, and 0x02 format 0. Either one
                                // resets the display to "0000.00.00", sets flags 0x01B4 and 0x01B3
                                // to match and resets repeatCount. Because 0x42 also has low
                                // nibble 2, it has to be tested first.
                                if((bytes[2] & 0xFF) == 0x42) {
                                    timeFormat = 1;
                                    for(int i = 0; i < 10; i++) {
                                        if(i == 4 || i == 7) {
                                            display.put(i, '.');
                                        } else {
                                            display.put(i, '0');
                                        }
                                    }
                                    device.setFlagBit(0x01B4, 1);
                                    device.setFlagBit(0x01B3, 0);
                                    repeatCount = 0;
                                } else if ((bytes[2] & 0x000F) == 0x02) {
                                    timeFormat = 0;
                                    for(int i = 0; i < 10; i++) {
                                        if(i == 4 || i == 7) {
                                            display.put(i, '.');
                                        } else {
                                            display.put(i, '0');
                                        }
                                    }
                                    device.setFlagBit(0x01B3, 1);
                                    device.setFlagBit(0x01B4, 0);
                                    repeatCount = 0;
                                } else if ((bytes[2] & 0xFF) == 0x43 || (bytes[2] & 0xFF) == 0x03) {
                                    // Port 3 of zone 22 drives flag 437, on for 0x43 and off for
                                    // 0x03.
                                    device.setFlagBit(437, (bytes[2] & 0xFF) == 0x43 ? 1 : 0);
                                } else if(debugLog) {
                                    FrameSink.log("Unknown HUI, 0x16: ", bytes);
                                }
                            } else if(selectedTrack == 23) {
                                // Each port sets its bit when bytes[2] has any upper bits and
                                // clears it otherwise; the whole set is then reported. Starting
                                // from 0x6F, data 0x03 clears bit 0x20 and gives 0x4F.
                                if((bytes[2] & 0x000F) == 0) {
                                    if((bytes[2] & 0x00F0) == 0) {
                                        displayFlags &= ~(0x01);
                                    } else {
                                        displayFlags |= 0x01;
                                    }
                                } else if((bytes[2] & 0x000F) == 0x01) {
                                    if((bytes[2] & 0x00F0) == 0) {
                                        displayFlags &= ~(0x08);
                                    } else {
                                        displayFlags |= 0x08;
                                    }
                                } else if((bytes[2] & 0x000F) == 0x02) {
                                    if((bytes[2] & 0x00F0) == 0) {
                                        displayFlags &= ~(0x02);
                                    } else {
                                        displayFlags |= 0x02;
                                    }
                                } else if((bytes[2] & 0x000F) == 0x03) {
                                    if((bytes[2] & 0x00F0) == 0) {
                                        displayFlags &= ~(0x20);
                                    } else {
                                        displayFlags |= 0x20;
                                    }
                                } else if((bytes[2] & 0x000F) == 0x04) {
                                    if((bytes[2] & 0x00F0) == 0) {
                                        displayFlags &= ~(0x04);
                                    } else {
                                        displayFlags |= 0x04;
                                    }
                                } else if((bytes[2] & 0x000F) == 0x05) {
                                    if((bytes[2] & 0x00F0) == 0) {
                                        displayFlags &= ~(0x10);
                                    } else {
                                        displayFlags |= 0x10;
                                    }
                                }
                                // Reported even when the port matched none of the six.
                                device.setFlagBit(442, displayFlags);
                            } else if(selectedTrack == 28) {
                                if ((bytes[2] & 0x000F) == 0) {
                                    device.setFlagBit(540, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x01) {
                                    device.setFlagBit(541, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) >= 0x02 && (bytes[2] & 0x000F) < 0x06) {
                                    // Ports 2 to 5 all drive the same flag, 1024.
                                    device.setFlagBit(1024, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x06) {
                                    device.setFlagBit(546, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if ((bytes[2] & 0x000F) == 0x07) {
                                    device.setFlagBit(547, (bytes[2] & 0xFF) >= 0x40 ? 1 : 0);
                                } else if (debugLog) {
                                    FrameSink.log("Unknown HUI, 0x1C: ", bytes);
                                }
                            }
                            selectedTrack = -1;
                        }
                    }
                }

                break;
            case 0xF0: {

                // Covers frames whose second to fourth bytes match the header. bytes[5] and
                // bytes[6] then choose text segments (0x10), scrolling text (0x12) or time digits
                // (0x11).
                if (bytes[1] == 0x00 && bytes[2] == 0x00 && (bytes[3] & 0xFF) == 0x66) {

                    if (bytes[5] == 0x00 && bytes[6] == 0x10) {

                        // The segment number comes from bytes[7], and four characters follow from
                        // bytes[8]. Segments above 7 go to label slot 8 instead of textBuffer.
                        int position = bytes[7] & 0xFF;
                        if (position > 0x07) {

                            // "FLIP" in any letter case enters flip mode. Any other text leaves
                            // it, followed by a 10 ms pause of the receiving thread.
                            if (new String(bytes, 8, 4).equalsIgnoreCase("FLIP")) {
                                flipped = true;
                                flipCount = 0;
                                device.setFlagBit(317, 1);
                            } else if (flipped) {
                                flipped = false;
                                device.setFlagBit(317, 0);

                                try {
                                    Thread.currentThread().sleep(10);
                                } catch (InterruptedException e) {}

                            }

                            lastText = new String(bytes, 8, 4);
                            device.setLabel(8, 0, lastText);
                        } else {

                            // A recognised automation keyword is consumed here and not shown,
                            // unless textForced is set.
                            if (handleTextCommand(new String(bytes, 8, 4).toLowerCase(), position) && !textForced) {
                                break;
                            }

                            // Records when the last ordinary text segment arrived.
                            lastSeen = System.currentTimeMillis();

                            // Segment 2 lands at bytes 14-17 of textBuffer, and its padding at
                            // 18-20.
                            System.arraycopy(bytes, 8, textBuffer, position *7, 4);

                            if(position < 7) {
                                System.arraycopy(blankText, 0 , textBuffer, (position*7) + 4, 3);
                            }

                            if (position > 0x07 && !textPending && !lastText.equalsIgnoreCase("ASGN") && !lastText.equalsIgnoreCase("FLIP")) {
                                textCountdown = (7 - position) / 2;
                            } else {
                                // Sends the full 56-byte buffer as label 0 and cancels any pending
                                // countdown.
                                device.setLabel(0, 0, new String(textBuffer));
                                textCountdown = 0;
                            }
                        }

                    } else if (bytes[5] == 0x00 && bytes[6] == 0x12) {

                        // Mode texts switch scrubMode and report it on active bit 512 without
                        // being passed on as text. "Press" leaves the mode and is still passed on.
                        if(bytes.length >= 15 && new String(bytes, 8, 8).equalsIgnoreCase("SCRUB IN")) {
                            scrubMode = 1;
                            device.setActiveBit(512, 1);
                            break;
                        } else if(bytes.length >= 15 && new String(bytes, 8, 7).equalsIgnoreCase("SHUTTLE")) {
                            scrubMode = 2;
                            device.setActiveBit(512, 2);
                            break;
                        } else if(bytes.length >= 13 && new String(bytes, 8, 5).equalsIgnoreCase("Press")) {
                            if(scrubMode > 0) {
                                scrubMode = 0;
                                device.setActiveBit(512, 0);
                            }
                        }

                        // Passes the text from bytes[8] up to, but not including, the last byte,
                        // with bytes[7] as its position.
                        device.notifyText(bytes[7] & 0xFF, 3, new String(bytes, 8, bytes.length - 9));

                    } else if (bytes[5] == 0x00 && bytes[6] == 0x11) {
                        // Frames with 0x20 in bytes[7] are ignored.
                        if ((bytes[7] & 0xFF) == 0x20) {
                            break;
                        }

                        // While the format is unknown (negative), three 11-byte frames in a row
                        // select format 1, and a 10-byte frame right after exactly two of them
                        // selects format 0. Any other length restarts the count.
                        if (timeFormat < 0) {

                            if (bytes.length == 11) {
                                repeatCount++;
                            } else {
                                if (repeatCount == 2 && bytes.length == 10) {
                                    timeFormat = 0;
                                    device.setFlagBit(0x01B4, 0);
                                    device.setFlagBit(0x01B3, 1);
                                }

                                repeatCount = 0;
                            }

                            if (repeatCount >= 3) {
                                timeFormat = 1;
                                device.setFlagBit(0x01B4, 1);
                                device.setFlagBit(0x01B3, 0);
                            }

                        }

                        // A frame of 13 or more bytes also carries the format in the high nibble
                        // of bytes[12]. A nibble of 0 or 2 switches to format 1 and 1 switches to
                        // format 0, each only when that format is not already set.
                        if (bytes.length >= 13 && (bytes[12] >> 4) != timeFormat) {

                            if (((bytes[12] & 0xF0) == 0 || (bytes[12] & 0xF0) == 0x20) && timeFormat != 1) {
                                device.setFlagBit(0x01B4, 1);
                                device.setFlagBit(0x01B3, 0);
                                timeFormat = 1;
                                repeatCount = 0;
                            } else if ((bytes[12] & 0xF0) == 0x10 && timeFormat != 0) {
                                device.setFlagBit(0x01B4, 0);
                                device.setFlagBit(0x01B3, 1);
                                timeFormat = 0;
                                repeatCount = 0;
                            }

                        }

                        // Frames carry one digit per byte from bytes[8], least significant first,
                        // so the rightmost cell is filled first; each low nibble plus 0x30 is its
                        // character, so 7 becomes '7'. A 10-byte frame carries one digit and is
                        // skipped when that cell already shows it.
                        if (bytes.length == 10) {

                            repeatCount++;

                            if (inputMode > 0) {
                                break;
                            }

                            char myChar = (char) ((bytes[8] & 0x0F) + 0x30);

                            if (myChar == display.get(9)) {
                                break;
                            }

                            display.put(9, myChar);
                            refreshDisplay();

                        } else if (bytes.length == 11) {
                            if (inputMode > 0) {
                                break;
                            }

                            display.put(9, (char) ((bytes[8] & 0x0F) + 0x30));
                            display.put(8, (char) ((bytes[9] & 0x0F) + 0x30));
                            refreshDisplay();

                        } else if (bytes.length == 12) {
                            if (inputMode > 0) {
                                break;
                            }

                            display.put(6, (char) ((bytes[10] & 0x0F) + 0x30));
                            display.put(8, '0');
                            display.put(9, '0');
                            refreshDisplay();

                        } else if (bytes.length == 13) {
                            if (timeFormat == 0) {
                                display.put(5, (char) ((bytes[11] & 0x0F) + 0x30));
                                display.put(6, (char) ((bytes[10] & 0x0F) + 0x30));
                                display.put(8, (char) ((bytes[9] & 0x0F) + 0x30));
                                display.put(9, (char) ((bytes[8] & 0x0F) + 0x30));
                            } else if (timeFormat == 1) {
                                display.put(3, (char) ((bytes[11] & 0x0F) + 0x30));
                                display.put(6, (char) ((bytes[10] & 0x0F) + 0x30));
                                display.put(8, (char) ((bytes[9] & 0x0F) + 0x30));
                                display.put(9, (char) ((bytes[8] & 0x0F) + 0x30));
                            }

                            refreshDisplay();

                        } else if (bytes.length == 14) {
                            if (timeFormat == 0) {
                                display.put(3, (char) ((bytes[12] & 0x0F) + 0x30));
                                display.put(5, (char) ((bytes[11] & 0x0F) + 0x30));
                                display.put(6, (char) ((bytes[10] & 0x0F) + 0x30));
                                display.put(8, (char) ((bytes[9] & 0x0F) + 0x30));
                                display.put(9, (char) ((bytes[8] & 0x0F) + 0x30));
                            } else if (timeFormat == 1) {
                                display.put(2, (char) ((bytes[12] & 0x0F) + 0x30));
                                display.put(3, (char) ((bytes[11] & 0x0F) + 0x30));
                                display.put(6, (char) ((bytes[10] & 0x0F) + 0x30));
                                display.put(8, (char) ((bytes[9] & 0x0F) + 0x30));
                                display.put(9, (char) ((bytes[8] & 0x0F) + 0x30));
                            }
                            refreshDisplay();
                        } else if (bytes.length == 15) {
                            if (timeFormat == 0) {
                                display.put(2, (char) ((bytes[13] & 0x0F) + 0x30));
                                display.put(3, (char) ((bytes[12] & 0x0F) + 0x30));
                                display.put(5, (char) ((bytes[11] & 0x0F) + 0x30));
                                display.put(6, (char) ((bytes[10] & 0x0F) + 0x30));
                                display.put(8, (char) ((bytes[9] & 0x0F) + 0x30));
                                display.put(9, (char) ((bytes[8] & 0x0F) + 0x30));
                            } else if (timeFormat == 1) {
                                display.put(1, (char) ((bytes[13] & 0x0F) + 0x30));
                                display.put(2, (char) ((bytes[12] & 0x0F) + 0x30));
                                display.put(3, (char) ((bytes[11] & 0x0F) + 0x30));
                                display.put(6, (char) ((bytes[10] & 0x0F) + 0x30));
                                display.put(8, (char) ((bytes[9] & 0x0F) + 0x30));
                                display.put(9, (char) ((bytes[8] & 0x0F) + 0x30));
                            }
                            refreshDisplay();
                        } else if (bytes.length == 16) {
                            if (timeFormat == 0) {
                                display.put(1, (char) ((bytes[14] & 0x0F) + 0x30));
                                display.put(2, (char) ((bytes[13] & 0x0F) + 0x30));
                                display.put(3, (char) ((bytes[12] & 0x0F) + 0x30));
                                display.put(5, (char) ((bytes[11] & 0x0F) + 0x30));
                                display.put(6, (char) ((bytes[10] & 0x0F) + 0x30));
                                display.put(8, (char) ((bytes[9] & 0x0F) + 0x30));
                                display.put(9, (char) ((bytes[8] & 0x0F) + 0x30));
                            } else if (timeFormat == 1) {
                                display.put(0, (char) ((bytes[14] & 0x0F) + 0x30));
                                display.put(1, (char) ((bytes[13] & 0x0F) + 0x30));
                                display.put(2, (char) ((bytes[12] & 0x0F) + 0x30));
                                display.put(3, (char) ((bytes[11] & 0x0F) + 0x30));
                                display.put(6, (char) ((bytes[10] & 0x0F) + 0x30));
                                display.put(8, (char) ((bytes[9] & 0x0F) + 0x30));
                                display.put(9, (char) ((bytes[8] & 0x0F) + 0x30));
                            }
                            refreshDisplay();

                        } else if(debugLog) {
                            FrameSink.log("HUI unknown", bytes);
                        }

                    }
                }
                break;
            }
		} // end switch
		
		} catch(Exception e) { e.printStackTrace(); }
		
	}
	
	/**
	 * Splits a value over two messages on controller channel and channel|0x20: value>>2 goes in
	 * the first, and the low two bits, moved to bits 4-5, in the second. A value of 301 gives 75
	 * and 0x10.
	 */
	@Override
	byte[][] buildParamFrame(int channel, int value) {
		encodeBuf[0][0] = (byte)0xB0;
		encodeBuf[1][0] = (byte)0xB0;

		encodeBuf[0][1] = (byte)channel;
		encodeBuf[1][1] = (byte)(channel | 0x20);

		encodeBuf[0][2] = (byte)(value >> 2);
		encodeBuf[1][2] = (byte)((value&0x03) << 4);

		return encodeBuf;
	}

	/**
	 * Codes 200-207 map to ports 0-7 of zone 0x0B; code 203 when on gives 0x43.
	 */
	@Override
	byte[][] buildQueryFrame(int channel, int value) {
		sendBuf[0][0] = (byte)0xB0;
		sendBuf[1][0] = (byte)0xB0;

		sendBuf[0][1] = (byte)(protocol == 1 ? 0x0C : 0x0F);
		sendBuf[1][1] = (byte)((protocol == 1 ? 0x0C : 0x0F) | 0x20);

		switch(channel) {

			case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
                sendBuf[0][2] = (byte)0x0B;
                sendBuf[1][2] = (byte)(value > 0 ? (channel - 200) | 0x40 : (channel - 200));
                break;
		}

        return sendBuf;
    }

    /**
     * Builds the LED frame for one key on one track. The zone is trackIndex, 16 when trackIndex is
     * negative, or 28 for key 0x400; the key picks the port. Track 2, key 8, on with protocol 1
     * gives {0xB0, 0x0C, 2} and {0xB0, 0x2C, 0x41}.
     */
    byte[][] buildLedState(int trackIndex, int key, int state) {
        sendBuf[0][0] = (byte)0xB0;
        sendBuf[1][0] = (byte)0xB0;

        sendBuf[0][1] = (byte)(protocol == 1 ? 0x0C : 0x0F);
        sendBuf[1][1] = (byte)((protocol == 1 ? 0x0C : 0x0F) | 0x20);

        if(key == 0x400) {
            sendBuf[0][2] = (byte)28;
        } else {
            sendBuf[0][2] = (byte)(trackIndex >= 0 ? trackIndex : 16);
        }

        switch (key) {
            case 1:
                sendBuf[1][2] = (byte)(state > 0 ? 0x47 : 0x07);
                break;
            case 2:
                sendBuf[1][2] = (byte)(state > 0 ? 0x43 : 0x03);
                break;
            case 4:
                sendBuf[1][2] = (byte)(state > 0 ? 0x42 : 0x02);
                break;
            case 8:
                sendBuf[1][2] = (byte)(state > 0 ? 0x41 : 0x01);
                break;
            // Keys 16 and 128 both use port 5.
            case 16:
                sendBuf[1][2] = (byte)(state > 0 ? 0x45 : 0x05);
                break;
            case 64:
                sendBuf[1][2] = (byte)(state > 0 ? 0x46 : 0x06);
                break;
            case 128:
                sendBuf[1][2] = (byte)(state > 0 ? 0x45 : 0x05);
                break;
            case 256:
                sendBuf[1][2] = (byte)(state > 0 ? 0x44 : 0x04);
                break;
            // Key 512 uses port 0 and also records the state in mutes.
            case 512:
                sendBuf[1][2] = (byte)(state <= 0 ? 0 : 0x40);
                mutes[trackIndex] = state > 0;
                break;
            // For key 0x400, tracks 0-3 map to ports 2-5 and track 7 to port 1.
            case 0x400:
                if(trackIndex < 4) {
                    sendBuf[1][2] = (byte)(state > 0 ? trackIndex+0x42 : trackIndex+0x02);
                } else if(trackIndex == 7) {
                    sendBuf[1][2] = (byte)(state > 0 ? 0x41 : 0x01);
                }
                break;
        }

        return sendBuf;
    }

    /**
     * Codes 300-304 map to ports of zone 0x0D using the same port-to-code pairing that receive
     * applies to zone 13. Codes 310-313 map to ports 0-3 of zone 0x0A.
     */
    @Override
	byte[][] buildCommand(int channel, int value) {
		sendBuf[0][0] = (byte)0xB0;
		sendBuf[1][0] = (byte)0xB0;

		sendBuf[0][1] = (byte)(protocol == 1 ? 0x0C : 0x0F);
		sendBuf[1][1] = (byte)((protocol == 1 ? 0x0C : 0x0F) | 0x20);

		switch(channel) {

			case 300:
			case 301:
			case 302:
			case 303:
			case 304:
				sendBuf[0][2] = (byte)0x0D;
				if (channel == 300) {
					sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				} else if (channel == 301) {
					sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
				} else if (channel == 302) {
					sendBuf[1][2] = (byte)(value > 0 ? 0x44 : 0x04);
				} else if (channel == 303) {
					sendBuf[1][2] = (byte)(value > 0 ? 0x40 : 0x00);
				} else if (channel == 304) {
					sendBuf[1][2] = (byte)(value > 0 ? 0x42 : 0x02);
				}
				break;
			case 310:
			case 311:
			case 312:
			case 313:
				sendBuf[0][2] = (byte)0x0A;
				if (channel == 312) {
					sendBuf[1][2] = (byte)(value > 0 ? 0x40 : 0x00);
				} else if (channel == 313) {
					sendBuf[1][2] = (byte)(value > 0 ? 0x42 : 0x02);
				} else if (channel == 310) {
					sendBuf[1][2] = (byte)(value > 0 ? 0x41 : 0x01);
				} else if (channel == 311) {
					sendBuf[1][2] = (byte)(value > 0 ? 0x43 : 0x03);
				}
				break;
		}
		
		return sendBuf;
	}
	
	/**
	 * With a nonzero protocol, controller channel|0x10 gets a level byte. If bit 0x10 of value is
	 * set, its low nibble is sent as is. Otherwise value steps channelLevels down (value 0 or
	 * less, not below 1) or up (not above 11), so from 5 a value of 1 sends 6.
	 */
	@Override
	byte[][] buildRequest(int channel, int value) {

        if(protocol != 0) {

            channelBuf[0][0] = (byte) 0xB0;
            channelBuf[0][1] = (byte) (channel | 0x10);

            if ((value & 0x10) != 0) {
                channelBuf[0][2] = (byte) ((value & 0xF) | (groupIndex << 4));
            } else {
                if (value <= 0 && channelLevels[channel] > 1) {
                    channelLevels[channel]--;
                } else if (value > 0 && channelLevels[channel] < 11) {
                    channelLevels[channel]++;
                }

                channelBuf[0][2] = (byte) (channelLevels[channel] | (groupIndex << 4));
            }

        } else {
            channelBuf[0][0] = (byte) 0xB0;

            // Channel 13 sends a step: -3 gives 3, and 5 gives 69 (64 plus 5), with magnitudes
            // capped at 14.
            if(channel == 13) {
                channelBuf[0][1] = (byte) 13;
                channelBuf[0][2] = (byte) (value < 0 ? Math.min(14, Math.abs(value)) : 64 + Math.min(14, value));
                return channelBuf;
            }

            int meterValue = value;
            int index = channel;

            // For the first eight channels, values with bits above the low nibble are routed to
            // channel+8.
            if ((Math.abs(meterValue) & 0xF0) != 0 && channel < 8) {
                index = channel + 8;
            }

            channelBuf[0][1] = (byte) (index | 0x040);
            // Values of 0 or less send their magnitude, and positive ones send the value plus
            // 0x40: -2 gives 2, and 3 gives 0x43.
            channelBuf[0][2] = (byte) (meterValue <= 0 ? (1 + Math.abs(meterValue)) - 1 : ((meterValue - 1) + 0x41));
        }

        return channelBuf;
    }

	/**
	 * Splits text into eight 16-byte frames, each laid out as receive parses bytes[6] 0x10.
	 * Segment i carries text bytes i*4 to i*4+3 at offset 8, with spaces up to the closing 0xF7.
	 * When fewer than four bytes remain, the copy throws before writing and that segment stays
	 * blank, so a 10-byte text shows bytes 0-7 only.
	 */
	@Override
	byte[][] buildText(int position, int track, String text) {

        int length = Math.min(4, (text.length() - track) / 8);

        byte[][] messages = new byte[8][16];

        for(int i = 0; i < 8; i++) {

            // Only four header bytes are copied and byte 4 is set here, so buildQuery's change to
            // the header never reaches these frames.
            System.arraycopy(sysexHeader, 0, messages[i], 0, 4);

            messages[i][4] = 0x05;
            messages[i][5] = 0x00;
            messages[i][6] = 0x10;
            messages[i][7] = (byte)(i);

            for(int c = 8; c < messages[i].length; c++) {
                messages[i][c] = 0x20;
            }

            messages[i][messages[i].length -1] = (byte)0xF7;

            try {
                System.arraycopy(text.getBytes(), (i*4), messages[i], 8, 4);
            } catch(Exception e) {
            }
        }

		return messages;
	}
	
	@Override
	byte[][] buildStatus(int screen) {
		
		// Builds one 64-byte frame: the five header bytes, 0x12, then 0x38 for screen 1 or 0
		// otherwise, and spaces up to the closing 0xF7.
		byte[][] messages = new byte[1][64];

		System.arraycopy(sysexHeader, 0, messages[0], 0, sysexHeader.length);
		messages[0][5] = 0x12;
		messages[0][6] = (screen == 1 ? (byte)0x38 : (byte)0x00);
		
		for(int c = 7; c < messages[0].length; c++) {
			messages[0][c] = 0x20; 
		}
		
		messages[0][messages[0].length-1] = (byte)0xF7;
		
		return messages;
	}

	@Override
	byte[] buildQuery(int test) {
		
		// Sets the shared header's last byte to 20 before copying it, which also changes later
		// buildStatus frames. The frame is the header, 0x1A, a zero byte and 0xF7; test is not
		// used.
		sysexHeader[4] = (byte)20;

        byte[] message = new byte[8];

        System.arraycopy(sysexHeader, 0, message, 0, sysexHeader.length);
        message[5] = (byte)0x1A;
        message[7] = (byte)0xF7;

		return message;
	}
	
	/**
	 * Builds zone msgNumber and port value, with the on bit when x is positive; (27, 3, 1) gives
	 * 0x43 in the second message.
	 */
	byte[][] buildRawMessage(int msgNumber, int value, int x) {
		sendBuf[0][0] = (byte)0xB0;
		sendBuf[1][0] = (byte)0xB0;

		sendBuf[0][1] = (byte)(protocol == 1 ? 0x0C : 0x0F);
		sendBuf[1][1] = (byte)((protocol == 1 ? 0x0C : 0x0F) | 0x20);
		
		sendBuf[0][2] = (byte)msgNumber;
		sendBuf[1][2] = (byte)(x > 0 ? (value | 0x40) : value);
		
		return sendBuf;
		
	}
	
	/**
	 * Maps an automation keyword in lowercase segment text to a device flag and reports whether
	 * one matched. "ltch" is tested before "tch", and the last test also excludes it, so "ltch"
	 * sets 427 and never 426. The first match wins: text holding both "off" and "read" only sets
	 * 423 to 0.
	 */
	private boolean handleTextCommand(String text, int index) {
		
		if(text.indexOf("off") != -1) {
			device.setFlagBit(423, 0);
			return true;
		} else if(text.indexOf("wrt") != -1) {
			device.setFlagBit(424, 1);
			return true;
		} else if(text.indexOf("ltch") != -1) {
			device.setFlagBit(427, 1);
			return true;
		} else if(text.indexOf("read") != -1) {
            device.setFlagBit(423, 1);
			return true;
		} else if(text.indexOf("tch") != -1 && text.indexOf("ltch") < 0) {
            device.setFlagBit(426, 1);
			return true;
		}
		
		return false;
	}

    /**
     * Closes the batch. If any ping arrived since the last endBatch, it sends one reply and resets
     * idleCount.
     */
    @Override
    void endBatch() {
        sendPending = false;
        if(pingReceived) {
            pingReceived = false;
            device.writeToDevice(pingReply);
            idleCount = 0;
        }
    }

    /**
     * Value -1 forces the LED on and -2 forces it off, without touching toggleStates. With
     * protocol 1, any other value is replaced by the latch result, flipping the same toggleStates
     * entry that surface presses use, so a request on an already latched key sends off.
     */
    @Override
    byte[][] buildChannelState(int index, int key, int value) {
        if(value == -1) {
            return buildLedState(index, key, 1);
        }
        else if(value == -2) {
            return buildLedState(index, key, 0);
        }
        else if(protocol == 1) {
            if(toggleStates[index][key]) value = 0;
            toggleStates[index][key] = !toggleStates[index][key];
        }

        return buildLedState(index, key, value);
    }
}
