/*
 * Declares the single-touch, button and layout state of the activity and provides setButton to
 * fill the buttons array by key. Four fields track the range of touch size and pressure. Each of
 * them starts at the opposite extreme, so the first sample narrows the range.
 */
package de.rennotro.controlsurface;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.device.DawcDevice;

public class MIDISubActivity extends MIDIActivity implements de.rennotro.nmj.ChannelListener, de.rennotro.nmj.SystemListener, ScaleTables, SensorEventListener {
	protected int buttonCount;
	
	/* single touch handling */
	protected Point downPoint;
	protected Point currentPoint;
	
	protected int screenWidth;
	protected int screenHeight;
	protected float density;
	protected int cellHeight;
	protected boolean isCompactLayout;
	
	/* input forwarding */
	protected boolean helpShown;
	protected boolean needsRefresh;
	/**
	 * Filled through setButton; the index is the key.
	 */
	protected de.rennotro.android.widget.TouchFilter[] buttons;
	
	/**
	 * Ten captions, one per menu entry in the same order.
	 */
	protected String[] buttonGlyphs = {"\uf142 \uf142", "\uf04b \uf04c", "\uf1de", "|||||", "\uf05b", "00:00", "\u26d2\ufe0e",
			"\uf013", "\uf0dc", "\uf20a"};
	
	protected Dialog dialog;
	
	protected de.rennotro.nmj.MidiOutput ccOutput;
	
	private HorizontalScrollView scrollView;

	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;

	protected DawProfile controller;

	protected Document mapDocument;
	
	 /* track the range of pressure and contact size values seen so far */
	protected float bestDistance  = Float.MAX_VALUE;	// smallest pressure
	protected float maxPressure	= Float.MIN_VALUE;		// greatest pressure
	protected float maxTouchY	   = Float.MAX_VALUE;	// smallest contact size
	protected float maxScale	   = Float.MIN_VALUE;		// largest contact size

	public int mode;

	/* SWIPE GESTURE DETECTION AND BUTTON TOUCH */
	protected Handler handler;
	
	protected int[][] keyMap;
	
	protected int activeKeyGroup;
	
	protected Dialog dialog2;
	protected DawcDevice bankController;
	protected int sequencerMode;
	
	protected PadPopup activePopup;

	protected boolean awaitingMenuClose;

	/**
	 * Index 0 is empty, and 1 to 6 follow the screen order of the menu.
	 */
	static final String[] modeCodes = new String[]{"", "tp", "mix", "kb", "xy", "bt", "ws"};
	
	protected int[] locationBuffer = new int[2];
	
	float[] accelHistory;

	protected boolean flagY;

	/**
	 * Stores button at index key. An out-of-range key or a null buttons array throws, the
	 * exception is ignored and nothing is stored.
	 */
	protected void setButton(int key, de.rennotro.android.widget.TouchFilter button) {
		try{
			buttons[key] = button;
		} catch(Exception e) {}
	}
}
