/*
 * Declares the activity's shared state for MIDI, layout and connection handling, plus an inner
 * listener that routes incoming MIDI into the activity. Incoming messages arrive at
 * InputListener.messageReceived, which hands only the data bytes to the enclosing activity's
 * processMidi. Source, port index and timestamp are dropped at that point. The remaining fields
 * carry connection flags, timestamps, the parsed layout document, preferences with their editor,
 * port numbers, dialogs and label text that subclasses read and update.
 */
package de.rennotro.controlsurface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.nmj.MidiSupport;
import app.device.DawcDevice;
import app.device.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ControlSurface extends MIDIActivity implements de.rennotro.nmj.ChannelListener, de.rennotro.nmj.PortListener, Logger, MapProvider,
		SharedPreferences.OnSharedPreferenceChangeListener {

	protected int lastLevel;

	/**
	 * Starts at 0 until a load records a time.
	 */
	protected long lastLoadTime;

	protected boolean connected;

	protected boolean active;

	protected Document layoutDocument;

	protected boolean enabled;

	protected boolean calibrating;

	protected boolean inverted;

	protected boolean awaitingServer;

	protected boolean joined;

	protected boolean hidden;

	protected long lastConnectivityTime;

	protected long lastSendTime;

	protected MIDIService midiService;

	protected DawProfile buttonLayout;

	protected DawcDevice controller;

	protected float touchScale;

	protected SharedPreferences prefs;

	protected int screenWidth;

	/** preferences editing support */
	protected SharedPreferences.Editor prefsEditor;

	/** convenience references to Resources */
	protected Resources appResources;

	protected Handler uiHandler;

	protected int bankIndex2;

	protected NavCross navCross;

	/** convenience reference to touch area */
	protected MultitouchComponent multitouch;

	protected AlertDialog alertDialog;

	protected int midiInPort2;

	private ConnectionWizard connectPicker;

	protected int midiOutPort;

	protected int curPortFlags;

	protected boolean dawInitPending;

	protected boolean dawConnected;

	protected boolean dialogShown;

	protected boolean delayedSent;

	protected int lastValueA;

	protected int lastValueB;

	/**
	 * Defaults to 14 before any other value is assigned.
	 */
	protected int sequencerMode = 14;

	protected float scale = 1.0F;

	/**
	 * Starts as an empty string rather than null, so it can be compared or concatenated before any
	 * label is set.
	 */
	protected String lastLabel = "";

	/**
	 * Eight empty strings, giving one non-null slot per display position from the start.
	 */
	String[] displayTexts = {"", "", "", "", "", "", "", ""};

	protected int[] colors;

	/**
	 * As an inner class, each instance is bound to an enclosing activity and calls that activity's
	 * processMidi, so it must be created from an activity instance.
	 */
	class InputListener implements de.rennotro.nmj.MidiListener {
		@Override
		public void messageReceived(int source, int index, byte[] data, long timeStamp) {
			// Only the raw bytes are passed on, so processMidi cannot tell which source, port or
			// time a message came from.
			ControlSurface.this.processMidi(data);
		}
	}

}
