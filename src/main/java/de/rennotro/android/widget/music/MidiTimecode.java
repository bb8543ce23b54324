/*
 * Turns incoming MIDI time information into display strings that are posted to a Handler as
 * messages with what 0xDC and a Bundle holding "mtc" and "smpteType". Quarter-frame pieces and
 * full-frame or locate SysEx set an SMPTE position. Song position pointer and clock ticks instead
 * yield a bar, beat and tick position, plus a tempo estimate. Every path formats its text through
 * formatTimecode, which shares timecodeBuffer and the smpteType field.
 */
package de.rennotro.android.widget.music;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MidiTimecode {

	/**
	 * clockTicks counts 0xF8 clocks since the last song position pointer.
	 */
	private int clockTicks = 0, stableCount=0;
	private boolean frameComplete, expectingFrame;
	private float frameRate, lastRate;
	private byte quarterFrameData, smpteByte;
	private int beats=0;
	private int resolution=96;
	private int beatsPerBar=4, beatUnit=4;
	private int framesLo, secondsLo, minutesLo, hoursLo;
	private int framesQf, secondsQf,minutesQf, hoursQf;
	private int sysexFrames, sysexSeconds, sysexMinutes, sysexHours;
	private int lastPieceType, smpteType;
	private long lastClockTime = 0;
	/**
	 * Hours, minutes, seconds, frames, SMPTE type, and a source word with 1 or 2 in the low bits
	 * and the device ID above them.
	 */
	private int[] timecodeFields = new int[6];
	/**
	 * Both tables are indexed by the SMPTE type from bits 1 and 2 of piece 7.
	 */
	private int[] rateTable = new int[]{2400,2500,2997,3000}, frameRateTable = new int[]{24,25,30,30};
	/**
	 * Window of the last eight quarter-note intervals, oldest first.
	 */
	private int clockIntervals[] = new int[8];
	private StringBuffer timecodeBuffer = new StringBuffer();

	private Handler handler;
	
	public MidiTimecode(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Despite its name, this steps the seconds, carrying into minutes and then hours.
	 */
	private void advanceFrame() {
		if(secondsQf<59) secondsQf++;
		else {
			secondsQf = 0;
			if(minutesQf < 59) minutesQf++;
			else {
				minutesQf = 0;
				hoursQf++;
			}
		}
	}
	
	public void onQuarterFrame(final byte[] data) {
		try {
			quarterFrameData = data[1];

			// Bits 4 to 6 give the piece number 0 to 7, and the low nibble gives its data.
			switch((quarterFrameData >> 4)&0x7) {
			case 0:
				framesLo = quarterFrameData & 0x0F;
				break;
			case 1:
				framesQf = (quarterFrameData & 0x0F) << 4 | framesLo;
				if(frameComplete && expectingFrame) advanceFrame();
				frameComplete = expectingFrame = false;
				break;
			case 2:
				secondsLo = quarterFrameData & 0x0F;
				break;
			case 3:
				secondsQf = (quarterFrameData & 0x0F) << 4 | secondsLo;
				break;
			case 4:
				minutesLo = quarterFrameData & 0x0F;
				break;
			case 5:
				minutesQf = (quarterFrameData & 0x0F) << 4 | minutesLo;
				break;
			case 6:
				hoursLo = quarterFrameData & 0x0F;
				break;
			case 7:
				expectingFrame = true;
				hoursQf = (quarterFrameData & 0x01) << 4 | hoursLo;
				smpteType = (quarterFrameData & 0x06) >> 1;
				int frameRate = rateTable[(quarterFrameData & 0x06) >> 1];
				// At the last frame of the rate the count wraps. For type 1 (25 fps), frame 24
				// becomes 0 and the seconds advance.
				if(framesQf>=frameRateTable[smpteType]-1) {
					framesQf = 0;
					advanceFrame();
					break;
				}
				framesQf++;
				if(framesQf>=frameRateTable[smpteType]-1) frameComplete = true;
				break;
			}

			// A message is sent only when this piece directly follows the previous one, and only
			// after pieces 3 and 7.
			if(((quarterFrameData >> 4)&0x7) != lastPieceType+1) {
				lastPieceType = (quarterFrameData >> 4)&0x7;
				return;
			}
			lastPieceType = (quarterFrameData >> 4)&0x7;
			expectingFrame = lastPieceType == 7;
			if(lastPieceType == 7 || lastPieceType == 3) {
				timecodeFields[0] = hoursQf; 
				timecodeFields[1] = minutesQf; 
				timecodeFields[2] = secondsQf; 
				timecodeFields[3] = framesQf; 
				timecodeFields[4] = smpteType; 
				timecodeFields[5] = 0;

				Message msg = Message.obtain();
				msg.what = 0xDC; 
                Bundle b = new Bundle();
                b.clear();
                b.putCharSequence("mtc", formatTimecode(hoursQf, minutesQf, secondsQf, framesQf));
                b.putInt("smpteType", smpteType);
                msg.setData(b);
                handler.sendMessage(msg);  	
			}

		} catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	public void onFullFrame(final byte[] data) {
		try {
			// Bytes 3 and 4 equal to 01 01 mark an MTC full message, whose hours byte also carries
			// the type in bits 5 and 6.
			if(data[3] == 1 && data[4] == 1) {
				frameComplete = expectingFrame = false;
				smpteByte = data[5];
				sysexHours = smpteByte &0x1F;
				smpteType = smpteByte>>5;
				sysexMinutes = data[6];
				sysexSeconds = data[7];
				sysexFrames = data[8];
				
				timecodeFields[0] = sysexHours; 
				timecodeFields[1] = sysexMinutes; 
				timecodeFields[2] = sysexSeconds; 
				timecodeFields[3] = sysexFrames; 
				timecodeFields[4] = smpteType; 
				
				// Device ID 0x7F adds no ID bits.
				timecodeFields[5] = 0x00000001|((data[2] != 0x7F)? data[2]<<8 : 0x00000000);

				Message msg = Message.obtain();
				msg.what = 0xDC; 
                Bundle b = new Bundle();
                b.clear();
                b.putCharSequence("mtc", formatTimecode(sysexHours, sysexMinutes, sysexSeconds, sysexFrames));
                b.putInt("smpteType", smpteType);
                msg.setData(b);
                handler.sendMessage(msg);   
			}
			else if(data[3] == 6 && data[4] == 68) {
				frameComplete = expectingFrame = false;
				smpteByte = data[7];
				sysexHours = smpteByte &0x1F;
				smpteType = smpteByte>>5;
				sysexMinutes = data[8];
				sysexSeconds = data[9];
				sysexFrames = data[10];
				// Clears bit 5 from frames values 0x20 to 0x3F.
				if(sysexFrames>=0x20)sysexFrames = sysexFrames-0x20;
				
				timecodeFields[0] = sysexHours; 
				timecodeFields[1] = sysexMinutes; 
				timecodeFields[2] = sysexSeconds; 
				timecodeFields[3] = sysexFrames; 
				timecodeFields[4] = smpteType; 
				
				timecodeFields[5] = 0x00000002|((data[2] != 0x7F)? data[2]<<8 : 0x00000000);

				Message msg = Message.obtain();
				msg.what = 0xDC; 
                Bundle b = new Bundle();
                b.clear();
                b.putCharSequence("mtc", formatTimecode(sysexHours, sysexMinutes, sysexSeconds, sysexFrames));
                b.putInt("smpteType", smpteType);
                msg.setData(b);
                handler.sendMessage(msg);   
			}
		}
		catch(Exception e) {}
	}
	
	public void onRealtimeMessage(final byte[] data, long t) {
		switch(data[0]&0xFF) {

		case 0xF2:
			// 14-bit value, low 7 bits first: data 0x10, 0x01 gives 144.
			beats = (((int)data[2]&0x7F)<<7|((int)data[1]&0x7F));
			clockTicks = 0;
			int position = (beats*6*resolution)/24;
			sendTimecode(beats, clockTicks);
			break;
		case 0xF8:
			// Every six clocks, beats advances by one sixteenth.
			if(clockTicks>0 && clockTicks%6 == 0) beats++;
			// From tick 48 on, every 24th clock measures one quarter note against the previous
			// one.
			if(clockTicks>=48 && clockTicks%24 == 0) {
				int interval = (int)(t-lastClockTime);
				lastClockTime = t;
				if(interval<=1000) {
					for(int i=1;i<clockIntervals.length;i++) {
						clockIntervals[i-1] = clockIntervals[i];
						// Empty slots take the current interval so that zeros do not drag down the
						// early averages.
						if(clockIntervals[i-1] == 0) clockIntervals[i-1] = interval;
					}
					clockIntervals[clockIntervals.length-1] = interval;
					float reading = 0;
					for(int i=0;i<clockIntervals.length;i++) {
						reading += clockIntervals[i];
					}
					reading /= clockIntervals.length;
					// averaged quarter-note interval in ms converted to BPM
					if((reading = smoothRate(Math.round((500/reading)*120))) != frameRate) {
						if(reading < 60 || reading > 180)  {
							clockTicks++;
							break;
						}
						frameRate = reading;
					}
				}
			}
			sendTimecode(beats, clockTicks);
			clockTicks++;
			break;
		}
	}
	
	/**
	 * A new reading passes at once if it differs from the held tempo by more than 1. Otherwise the
	 * held tempo is kept until the same reading repeats more than three times in a row.
	 */
	private float smoothRate(float rate) {
		if(rate == lastRate) {
			if(++stableCount>3) return rate;
		}
		else {
			lastRate = rate;
			stableCount = 0;
			if(Math.abs(rate-frameRate)>1) frameRate=0;
		}
		return (frameRate>0)?frameRate:rate;
	}
	
	private void sendTimecode(float beats, int clockTicks) {
		// With the defaults, a bar is 16 sixteenths. For beats 37, bars is 2 and beat is 1, shown
		// as bar 3, beat 2.
		int bars = (int)(beats/beatsPerBar/beatUnit);
		int beat = (int)(beats/beatsPerBar%beatUnit);
		
		Message msg = Message.obtain(handler, 0xDC); 
        Bundle b = new Bundle();
        b.clear();
        b.putCharSequence("mtc", formatTimecode(0, bars+1, beat+1, clockTicks%24));
        b.putInt("smpteType", 0);
        msg.setData(b);
        handler.sendMessage(msg);  		
	}
	
	private String formatTimecode(int hours, int minutes, int seconds, int frames) {
		timecodeBuffer.delete(0, timecodeBuffer.length());
    	if(hours<10) timecodeBuffer.append("0");
    	timecodeBuffer.append(String.valueOf(hours));
    	// Types 0 and 1 separate fields with ".", and the rest use ":". Before frames, type 2 uses
    	// ";". Example: type 2 gives "01:02:03;04".
    	timecodeBuffer.append((smpteType<2)?".":":");
    	if(minutes<10) timecodeBuffer.append("0");
    	timecodeBuffer.append(String.valueOf(minutes));
    	timecodeBuffer.append((smpteType<2)?".":":");
    	if(seconds<10) timecodeBuffer.append("0");
    	timecodeBuffer.append(String.valueOf(seconds));
    	timecodeBuffer.append((smpteType == 0)?".":(smpteType==2)?";":":");
    	if(frames<10) timecodeBuffer.append("0");
    	timecodeBuffer.append(String.valueOf(frames));

    	return timecodeBuffer.toString();
	}

}
