/*
 * Wraps a ConnectionWizard for the legacy setup: create() builds the picker and its wizard, and
 * show() opens the wizard's connectivity options. The wizard's applyConnection() result is
 * forwarded unchanged to the listener's onChannelChosen(). A picker must come from create(), as
 * only create() sets wizard.
 */
package de.rennotro.controlsurface;

import android.content.Context;

/**
 * The port picker under the name the legacy setup (ChannelStripSetup) uses: ConnectionWizard's
 * dialogs, whose results go on to a ChannelChooserListener (selection is the port index, negative
 * when the picker was left).
 */
public class MidiChannelPicker {

	public interface ChannelChooserListener {
		void onChannelChosen(int availableAdapter, int selection, int inPort, int outPort, int adapterIndex);
		void onChannelTest(int channel, int length);
		void onDismissed();
	}

	private ConnectionWizard wizard;

	public static MidiChannelPicker create(Context context, final ChannelChooserListener listener) {
		MidiChannelPicker picker = new MidiChannelPicker();
		// reset() and setChannelMode() get empty bodies, so only a chosen connection reaches the
		// listener.
		picker.wizard = ConnectionWizard.getInstance(context, new ConnectionWizard.ConnectionListener() {
			public void reset() {}

			public void setChannelMode(int port, int mode) {}

			public void applyConnection(int connectivity, int cIdx, int in, int out, int iFace) {
				listener.onChannelChosen(connectivity, cIdx, in, out, iFace);
			}
		});
		return picker;
	}

	/** The wizard reads the current connectivity from the surface's port manager itself. */
	public void show(Context context, int connectionIndex, int previousConnectivity, int[] inPorts, int[] outPorts, int connectivity) {
		// Needs a registered main surface, since the port manager is read through
		// ObjectTunnel.getMain().
		wizard.showConnectivityOptions(context, connectionIndex, previousConnectivity, inPorts, outPorts, ObjectTunnel.getMain().portManager);
	}
}
