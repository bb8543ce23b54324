// Stand-in for the network MIDI library (de.rennotro.nmj), written from the app's calls; not the original.
package de.rennotro.nmj;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows the channel table: number, name, mode, host, ports and state of every channel. */
public class NMJConfigDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("MIDI channels");
		StringBuilder sb = new StringBuilder(MidiSupport.getVersionInfo()).append('\n');
		for (int i = 0; i < MidiSupport.getNumChannels(); i++) {
			sb.append('\n').append(i).append(": ").append(MidiSupport.getName(i))
					.append("\n   mode ").append(MidiSupport.getMode(i))
					.append(", host ").append(MidiSupport.getIP(i))
					.append(", port ").append(MidiSupport.getPort(i))
					.append(", local port ").append(MidiSupport.getLocalPort(i))
					.append(", state ").append(MidiSupport.getState(i));
		}
		TextView text = new TextView(this);
		text.setText(sb);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
