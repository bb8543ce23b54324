// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A MIDI output port. */
public abstract class MidiOutput implements DeviceInfo {
	private static ExecutorService sender;

	public abstract void send(byte[] data);

	/** Sends off the calling thread (for callers on Android's main thread). */
	public void sendInBackground(final byte[] data) {
		synchronized (MidiOutput.class) {
			if (sender == null) sender = Executors.newSingleThreadExecutor();
		}
		sender.execute(new Runnable() {
			public void run() {
				try {
					send(data);
				} catch (Exception e) {
					Logger.log(1, "send failed: " + e);
				}
			}
		});
	}

	/** A listener that writes what it receives to this output (used to relay an input). */
	public abstract MidiEventListener getReceiver(boolean initLazy);

	public abstract void close(ChannelListener listener);

	/** The channel number (or port key) the output was opened on. */
	public abstract int getPortId();
}
