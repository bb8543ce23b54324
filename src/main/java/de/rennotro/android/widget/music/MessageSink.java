/*
 * Callback interface for raw MIDI events, channel messages and note messages.
 */
package de.rennotro.android.widget.music;

public interface MessageSink {
	
	void onEvent(int status, int data1, int data2, int length);
	
	void onChannelMessage(int status, int data1, int data2);

	void onNoteMessage(int channel, int velocity, int pitch, int length);

}
