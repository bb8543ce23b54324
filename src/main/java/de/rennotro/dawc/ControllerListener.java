/*
 * Callback contract through which DAWController reports surface events to its listeners. Each
 * notify method in DAWController loops over the registered listeners and calls the matching method
 * here, on the thread that raised the event.
 */
package de.rennotro.dawc;

import java.nio.CharBuffer;

public interface ControllerListener {
        
    public void faderMoved(int val, int faderNo);

    public void faderTouched(int faderNo, int val);

    public void encoderMoved(int encoderNumber, int val, int type);

    public void jogWheelMoved(int val);

    public void channelButtonChanged(int cGroup, int val, int id);

    public void pageChanged(int group, int pNo);

    public void timecodeChanged(CharBuffer tc);

    public void locate(int location, int type);

    public void transport(int command, int type);

    public void navigate(int type, int dir);

    public void functionKey(int val, int id);

    public void displayChanged(int offset, int line, String text);

    public void secondaryDisplayChanged(int offset, int line, String text);

    /**
     * Every listener receives the same array reference that was passed to notifyLevelsChanged.
     */
    public void levelsChanged(int[] level);
    
    public void rawMidi(int status, int data1, int data2);
}
