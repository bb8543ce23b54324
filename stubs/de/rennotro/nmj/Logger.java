// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

/** Library log: lines at or below MidiSupport's log level go to its log stream. */
class Logger {
	static void log(int level, String msg) {
		if (level <= MidiSupport.getLogLevel() && MidiSupport.log != null) MidiSupport.log.println("nmj: " + msg);
	}
}
