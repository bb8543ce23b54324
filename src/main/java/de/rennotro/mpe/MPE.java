/*
 * Turns Android touches into MPE-style MIDI sent through a MidiSender, which setSender must supply
 * before any note plays. processTouch condenses one pointer of a MotionEvent into a reused int row
 * holding state, position relative to an origin, a pressure-and-size value and a neighbour flag,
 * and callers pass such rows with note parameters to updateRects. updateRects starts, moves or
 * ends Voice objects, each owning one channel from 1 to 15, and returns the rectangles of sounding
 * voices. handleMidi follows incoming RPN control changes to keep zones and the pitch bend range
 * used to scale bends.
 */
package de.rennotro.mpe;

import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.Vector;

public class MPE implements MPEGenerator {
    public static final int[] pitchRangeSteps = { 2, 4, 8, 12, 24, 48, 96 };

    /**
     * Slot i holds the voice on channel i+1, or null when free, so at most 15 notes sound at once.
     */
    private Voice[] voices;
    private StringBuffer log;

    private Vector<Zone> zones;

    /**
     * Indexed by pointer id, so ids must stay below 11; each event for a pointer refills and
     * returns the same row.
     */
    private int[][] touchState; //per pointer id: id, state, x, y, slide, neighbour flag, unused, unused, touch flags

    private int zoneChannel;

    /**
     * Holds MSB<<7 | LSB, or 65535 for the null RPN, which matches no data entry branch; MSB 0
     * with LSB 6 gives 6, with LSB 0 gives 0.
     */
    private int rpnNumber; //currently set param number
    private byte timbreController = 74;
    /**
     * Semitones a full bend spans from 8192 to either end.
     */
    private int pitchRange = 24;

    private boolean enabled = true;
    private boolean polyAftertouch;
    private boolean useCurve = true;

    private short[] channelBend = new short[16];

    private int xRange;

    private MidiSender sender;

    private float minPressure = Float.MAX_VALUE;
    private float maxPressure = Float.MIN_VALUE;
    private float minSize = Float.MAX_VALUE;
    private float maxSize = Float.MIN_VALUE;

    public void setSender(MidiSender ms) {
        sender = ms;
    }

    /**
     * Only aftertouch depends on enabled: mode 4 stops it, modes below 2 pick polyphonic key
     * pressure and other modes channel pressure.
     */
    public void setMode(int m) {
        if (m == 4) enabled = false; // mode 4 switches MPE off
        else {
            enabled = true;
            polyAftertouch = m < 2;
        }
    }

    /**
     * left and top hold where the note began, right and bottom the latest touch; an ended note
     * leaves it empty with flags -1.
     */
    public class MPERect extends RectF {
        public int channel;
        public int flags;
    }

    private Vector<MPERect> results;

    private boolean debug;

    /**
     * A null config[2] turns aftertouch off; otherwise a first byte of 0xd0 picks polyphonic
     * pressure and a zero second byte enables the sine curve. prsDim gives min and max pressure,
     * then min and max size, and flag bit 0 enables debug output. An exception ends setup
     * silently, keeping only the steps done before it.
     */
    public MPE(byte[][] config, float[] prsDim, int flags) {
        voices = new Voice[15];
        results = new Vector<MPERect>();
        zones = new Vector<Zone>();
        log = new StringBuffer();
        touchState = new int[11][];
        try {
            timbreController = config[1][1];
            if (config[2] == null) enabled = false;
            else {
                polyAftertouch = config[2][0] == (byte)0xd0;
                useCurve = config[2][1] == 0;
            }

            minPressure = prsDim[0];
            maxPressure = prsDim[1];
            minSize = prsDim[2];
            maxSize = prsDim[3];
            debug = (flags & 1) != 0;
            if (debug)
                System.out.println("MPE inited with "+enabled+"/"+polyAftertouch+" "+minPressure+" - "+maxPressure+", "+minSize+" - "+maxSize);
        } catch (Exception ex) {
        }
    }

    /**
     * data is the data entry message: the status low nibble gives the start channel, the value the
     * channel count. Zones stay sorted by start; earlier zones reaching the new start are trimmed,
     * later ones it reaches are dropped, and a zone with an equal start is replaced. Example: with
     * (0, 7) stored, adding (5, 4) trims it to (0, 4).
     */
    private void addZone(byte[] data) {
        if (debug)
            System.out.println("new zone, master: "+(data[0]&0xf)+", "+data[2]+" channels");
        Zone z = new Zone(data[0]&0xf, data[2]);
        if (zones.size() == 0) zones.add(z);
        else {
            int replace = -1;
            for (int i=0; i < zones.size(); i++)
                if (zones.get(i).startChannel >= z.startChannel) {
                    zones.insertElementAt(z, i);
                    replace = i;
                    break;
                }
            if (replace == -1) { // starts above every zone: goes last
                zones.add(z);
                replace = zones.size() - 1;
            }

            for (int i=replace-1; i >=0; i--) {
                if (zones.get(i).startChannel + zones.get(i).channelCount >= z.startChannel) {
                    zones.get(i).channelCount = z.startChannel - zones.get(i).startChannel - 1;
                    // A zone left with no channels is removed, and replace steps down so it still
                    // points at the new zone.
                    if (zones.get(i).channelCount <=0) {
                        zones.remove(i);
                        replace--;
                    }

                }
            }
            for (int i=replace+1; i < zones.size(); i++)
                if (z.startChannel+z.channelCount >= zones.get(i).startChannel) {
                    zones.remove(i);
                    i--;
                }
        }
        if (debug) {
            int idx = 0;
            for (Zone zone : zones)
                System.out.println(idx++ +": " + zone.toString());
        }

    }

    /**
     * On zoneChannel only ranges above 2 are taken, so a value of 2 keeps the current range; on
     * the next channel any value is taken.
     */
    private void applyPitchRange(byte[] data) {
        if ( (data[0]&0xf) == zoneChannel) {
            if (data[2] > 2)
                pitchRange = data[2];
        } else if ( (data[0]&0xf) == zoneChannel+1) pitchRange = data[2];
    }

    private Voice findVoice(int id) {
        for (int i = 0; i < voices.length; i++)
            if (voices[i] != null && voices[i].pointerId == id) return voices[i];
        return null;
    }

    /**
     * Tracks RPN control changes to configure MPE zones and the pitch bend range.
     */
    @Override
    public void handleMidi(byte[] data) {
        // CC 101 and 100 build the RPN number, CC 6 applies it, CC 38 is ignored, and any other
        // controller sets rpnNumber to 0, sending a later CC 6 to applyPitchRange. After a null,
        // whichever number byte arrives first sets the number alone.
        if ( (data[0]&0xf0) == 0b10110000 ) { //control change, RPN based MPE config
             if (data[1] == 100) { //RPN LSB
                 if (data[2] == 127) {
                     rpnNumber = 65535;
                     return;
                 } else if (rpnNumber == 65535) rpnNumber = data[2];
                 else rpnNumber = (rpnNumber & ~127) | data[2];

             } else if (data[1] == 101) {//RPN MSB
                 if (data[2] == 127) {
                     rpnNumber = 65535;
                     return;
                 } else if (rpnNumber == 65535) rpnNumber = data[2] << 7;
                 else rpnNumber = (rpnNumber & 127) | (data[2] << 7);
             } else if (data[1] == 6 ) {
                 if (rpnNumber == 6) addZone(data);
                 else if (rpnNumber == 0) applyPitchRange(data);
             } else if (data[1] == 38) {
                 if (rpnNumber == 6) {
                     //fine resolution not supported, ignore
                 }
             } else rpnNumber = 0;
        }
    }

    /**
     * Lowest free slot first; with all 15 busy it returns null and the touch plays no note.
     */
    private Voice allocVoice(int[] params, int id) {
        for (int i = 0; i < voices.length; i++)
            if (voices[i] == null) {
                voices[i] = new Voice(params, id, i+1); //use ascending channels
                return voices[i];
            }
        return null;
    }

    /**
     * params with params[1] below 4 start a note for pointer touch[0], so touch must be non-null,
     * and params[4] is the velocity; a null touch ends the voice of id, or every voice for a
     * negative id; anything else moves the voice of touch[0]. Voices ended in this call are
     * already missing from the result.
     */
    @Override
    public Vector<MPERect> updateRects(int[] params, int[] touch, int id) {
        if (debug) log.delete(0, log.length());

        if (params != null && params[1] < 4) { // any state but move starts a note
            Voice v = allocVoice(params, touch[0]);
            if (v != null) v.noteOn( (byte)params[4] );
        } else if (touch == null) {
            if (id < 0) {
                for (int i = 0; i < voices.length; i++)
                    if (voices[i] != null)
                        voices[i].noteOff();
            } else {
                Voice v = findVoice(id);
                if (v != null) v.noteOff();
            }
        } else if (touch != null) {
            Voice v = findVoice(touch[0]);
            if (v != null) v.updateSlide(params, touch);
        }

        results.removeAllElements();
        for (int i = 0; i < voices.length; i++)
            if (voices[i] != null) results.addElement(voices[i].rect);

        if (debug) {
            for (int i = 0; i < channelBend.length; i++)
                if (channelBend[i] != 0) log.append(i + ": " + channelBend[i] + ", ");
            System.out.println(log.toString());
        }
        return results;
    }

    private class Voice {

        protected int pointerId;
        protected int channel;
        protected int note;
        /**
         * params[0] is the note, [2] and [3] the start position, [7] the slide span and [8] the
         * rect flags.
         */
        protected int[] params;

        protected int slideSpan;
        /**
         * The integer division happens before the float store, so a span of 7 gives 3.0.
         */
        private float halfSlideSpan; //to map valid abs deltaY range
        protected int lastBend;
        protected int lastSlide;

        protected int lastAftertouch;

        protected int messageIndex;
        /**
         * Eight slots of bend, timbre and aftertouch messages; an array handed to the sender is
         * rewritten only eight accepted moves later.
         */
        private byte[][] messages = new byte[3*8][3];

        private MPERect rect = new MPERect();

        private Voice(int[] prm, int id, int ch) {
            params = prm;
            note = prm[0];
            pointerId = id;
            channel = ch;
            slideSpan = prm[7];
            halfSlideSpan = slideSpan/2;
        }

        private void noteOn(byte velocity) {
            sender.send(new byte[] { (byte)(0b10010000 | channel), (byte)note, velocity });
            rect.left = params[2];
            rect.top = params[3];
            rect.flags = params[8];
        }

        /**
         * Frees slot channel-1, relying on allocVoice giving slot i channel i+1; the rect is
         * emptied in place, so a caller still holding it sees the note end.
         */
        private void noteOff() {
            sender.send( new byte[] { (byte)(0b10000000 | channel), (byte)note, 64 });
            sender.send( new byte[] { });
            lastBend = 8192;
            sender.send( new byte[] { });
            lastSlide = 0;
            if (enabled) {
                if (polyAftertouch) sender.send( new byte[] { (byte)(0b10100000 | channel), (byte)note, 0 });
                else sender.send(new byte[] {});
            }
            lastAftertouch = 0;
            voices[channel-1] = null;
            rect.setEmpty();
            rect.flags=-1;
            channelBend[channel] = 0;
        }

        /**
         * Example: pitchRange 24, xRange 200 and xDelta 50 give 50/200*12*8192/24 = 1024, so bend
         * 9216. A bend outside 0..16383, like 18432 from xDelta 500, skips the whole update,
         * including slide, aftertouch and rect.
         */
        private void updateSlide(int[] p, int[] touch) {
            int xDelta = touch[2]-params[2];
            int yDelta = touch[3]-params[3];

            xRange = p[5];
            int bend = (int)((float)xDelta/xRange*12*8192/pitchRange)+8192;

            if (bend >= 0 && bend <= 16383) {
                if (bend != lastBend) {
                    // The 14-bit bend goes low 7 bits first: 9216 sends 0, then 72.
                    messages[messageIndex*3][0] = (byte)(0b11100000 | channel);
                    messages[messageIndex*3][1] = (byte) (bend & 127);
                    messages[messageIndex*3][2] = (byte) (bend >> 7);
                    sender.send( messages[messageIndex*3] );
                }
                lastBend = bend;
                channelBend[channel] = (short)bend;

                // Up and down slides give the same value; beyond half the span the controller
                // keeps its last value. Half span 100 and yDelta -50 give 0.5, with the sine curve
                // 0.707, sent as 89.
                if (Math.abs(yDelta) <= halfSlideSpan) {
                    float slide = Math.abs(yDelta)/halfSlideSpan;
                    if (useCurve) slide = applyCurve(slide, 1);
                    if ( (byte)(slide*127) != lastSlide) {
                        messages[messageIndex*3+1][0] = (byte) (0b10110000 | channel);
                        messages[messageIndex*3+1][1] = timbreController;
                        messages[messageIndex*3+1][2] = (byte) (slide * 127);
                        sender.send( messages[messageIndex*3+1] );
                    }
                    lastSlide = (byte)(slide*127);
                }

                // A value of -1 from computeSlide means no pressure range yet; channel pressure
                // sends only status and value.
                if (touch[4] != -1 && enabled && touch[4] != lastAftertouch) {
                    if (polyAftertouch) {
                        messages[messageIndex*3+2][0] = (byte)(0b10100000 | channel);
                        messages[messageIndex*3+2][1] = (byte)note;
                        messages[messageIndex*3+2][2] = (byte)touch[4];
                        sender.send( messages[messageIndex*3+2] );
                    } else {
                        messages[messageIndex*3+2][0] = (byte)(0b11010000 | channel);
                        messages[messageIndex*3+2][1] = (byte)touch[4];
                        sender.send( Arrays.copyOf(messages[messageIndex*3+2], 2) );
                    }
                }
                lastAftertouch = touch[4];

                rect.right = touch[2];
                rect.bottom = touch[3];
                rect.channel = touch[5];
                rect.flags = touch[8];

                messageIndex++;
                if (messageIndex > (messages.length/3)-1) messageIndex = 0;
            }
        }
    }

    private class Zone {
        private int startChannel;
        private int channelCount;

        private Zone(int start, int count) {
            startChannel = start;
            channelCount = count;
        }

        @Override
        public String toString() {
            return ""+ startChannel +", nr. channels: "+channelCount;
        }
    }

    /**
     * c 0 is exponential, 1 a sine that lifts 0.5 to 0.707, 2 one minus cosine that lowers it to
     * 0.293, and any other c returns y unchanged; each curve maps 0 to 0 and 1 to 1.
     */
    private float applyCurve(float y, int c) {
        switch (c) {
            case 0: return expCurve(y);

            case 1: double d = y; return (float) Math.sin(d*(Math.PI/2));

            case 2: return 1.0F - (float) Math.cos(y * (Math.PI / 2));
        }
        return y;
    }

    /**
     * y 0 gives (0.5-0.5)/7.5 = 0, y 0.5 gives 1.5/7.5 = 0.2, y 1 gives 7.5/7.5 = 1.
     */
    private float expCurve(float y) {
        double d = -1+y*4;
        return (float)((Math.pow(2, d)-0.5)/7.5);
    }


    @Override
    public int[] processTouch(MotionEvent me, int idx, int[] origin, int refX, int touchFlags) {

        int id = me.getPointerId(idx);

        if (touchState[id] != null) for (int i=0; i < touchState[id].length; i++) touchState[id][i] = 0;
        else touchState[id] = new int[9];

        // The row was just zeroed, so an action matching no branch below, such as ACTION_CANCEL,
        // leaves state 0 as for up.
        touchState[id][0] = id;
        // state: 0 up, 1 pointer up, 2 down, 3 pointer down, 4 move
        if ( (me.getAction()& 0xff) == MotionEvent.ACTION_UP ) {
            touchState[id][1] = 0;
        } else if ( (me.getAction()& 0xff & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
            touchState[id][1] = 1;
        } else if ( (me.getAction()& 0xff) == MotionEvent.ACTION_DOWN) {
            touchState[id][1] = 2;
        } else if ( (me.getAction()& 0xff & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
            touchState[id][1] = 3;
        } else if ( (me.getAction()& 0xff) == MotionEvent.ACTION_MOVE) {
            touchState[id][1] = 4;
        }
        touchState[id][2] = (int)(me.getX(idx) - origin[0]);
        touchState[id][3] = (int)(me.getY(idx) - origin[1]);

        touchState[id][4] = computeSlide(me, idx);

        // With refX 100, the default for a negative refX, a pointer 80 across and 120 down is a
        // neighbour, since 80 < 100 and 120 < 130; pointers within 5 on both axes, this one
        // included, are skipped.
        if (me.getPointerCount() > 1) {
            if(refX < 0) refX = 100;
            for (int i=0; i < me.getPointerCount(); i++) {
                int xDiff = (int)Math.abs(me.getX(i)-me.getX(idx));
                int yDiff = (int)Math.abs(me.getY(i)-me.getY(idx));

                if (xDiff > 5 || yDiff > 5) { // another pointer close by, but not at the same spot, marks a neighbour
                    if (xDiff < refX && yDiff < refX*1.3) {
                        touchState[id][5] = 1;
                        break;
                    } else if (xDiff < refX*1.3 && yDiff < refX) {
                        touchState[id][5] = 1;
                        break;
                    }
                }
            }
        }
        touchState[id][8] = touchFlags;
        return touchState[id];
    }

    /**
     * Widens the pressure and size ranges from each reading, a minimum only from values above 0
     * and a maximum only from values below 2. Returns -1 until both ranges exist and vary;
     * otherwise pressure position plus half the size position, capped at 1, curved and scaled to
     * 0..127. Ranges 0.2–0.8 and 0.1–0.3 with readings 0.5 and 0.2 give 0.75, or 117 through the
     * sine.
     */
    private int computeSlide(final MotionEvent m, final int idx) {

        float pr = m.getPressure(idx);

        float sz = m.getSize();
        if (m.getPressure(idx) > 0 && m.getPressure(idx) < minPressure) minPressure = m.getPressure(idx);
        else if (m.getPressure(idx) < 2 && m.getPressure(idx) > maxPressure) maxPressure = m.getPressure(idx);
        if (m.getSize(idx) > 0 && m.getSize(idx) < minSize) minSize = m.getSize(idx);
        else if (m.getSize(idx) < 2 && m.getSize(idx) > maxSize) maxSize = m.getSize(idx);

        if (minPressure == Float.MAX_VALUE || maxPressure == Float.MIN_VALUE
                || maxPressure < minPressure) return -1;
        if (minSize == Float.MAX_VALUE || maxSize == Float.MIN_VALUE || maxSize < minSize) return -1;

        if (minPressure == 0 && maxPressure == 0) return -1;
        if (minPressure == 1 && maxPressure == 1) return -1;
        if (Math.abs(maxSize-minSize) < 0.02) return -1;

        float relPrs = (m.getPressure(idx) - minPressure)/(maxPressure-minPressure);
        float relSz = (m.getSize(idx) - minSize)/(maxSize-minSize);
        float slide = Math.min(1, relPrs+relSz/2);

        if (useCurve) slide = applyCurve(slide, 1);

        return (int) (slide * 127);
    }
}
