/*
 * Lets the user bind a 60-slot table of hardware key codes, shown as tiles, to commands stored in
 * an XML mapping document, and try those bindings out. onCreate loads the map file named in
 * preferences and makes sure a keys element exists. It then builds the tile grid and labels each
 * tile from its matching key node through findCommand. In edit mode a tile touch or a key press
 * opens showCommandDialog; its editors fill commandType, selectedIndex, selectedCommand, midiBytes
 * or selectedTarget, and OK or Clear runs updateKeyElement, which edits the document, relabels the
 * tile, sets dirty and hands the node list to the main activity. In play mode, key and tile events
 * are forwarded to the main activity, and saving writes the document back and clears dirty; a
 * GamepadMapper reuses the loading and dialog code but leaves onCreate before the grid is built.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Shared state: the dialog editors write commandType, selectedIndex, selectedCommand,
 * selectedTarget and midiBytes, and updateKeyElement reads them. keyLabels holds each tile's raw
 * cmd string (index, hex list or tdaw_ target), which parseCommand reads back. keyViews holds the
 * tile containers and stays null at the three gap slots. keyCommandIndexes gives default command
 * indexes, where -1 means no default key node.
 */
public class KeyboardMapper extends AppCompatActivity
{
	/**
	 * Key codes of the 60 tiles, by tile index
	 */
	static int[] keyCodes = new int[] {
			8, 9, 10, 11, 12, 13, 14, 15, 16, 7, 69, 70,
			45, 51, 33, 46, 48, 54, 49, 37, 43, 44, 71, 72,
			29, 47, 32, 34, 35, 36, 38, 39, 40, 74, 75, 73,
			77, 53, 52, 31, 50, 30, 42, 41, 55, 56, 76, 60,
			113, 57, 62, 0, 0, 0, 58, 114, 21, 19, 20, 22
	};
	
	/**
	 * Normal key colour
	 */
	static int normalKeyColor = (int)0xffbbbbbb;
	
	/**
	 * Highlighted key colour
	 */
	static int highlightKeyColor = (int)0xff666666;
	
	/**
	 * Selected command's index
	 */
	int selectedIndex;
	
	/**
	 * Selected command
	 */
	String selectedCommand;
	
	/**
	 * Command set for keys
	 */
	String[] commands;
	
	/**
	 * Names of the various clickable targets on touch screen
	 */
	private String[] shortTargetNames =  new String[] { "TouchDAW", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup" },
		targetNames =  new String[] { "TouchDAW", "Transport", "Mixer", "Keyboard", "XY-Pads", "Big Time", "Workshop", "Setup" };
	
	/**
	 * Edited MIDI bytes and default MIDI bytes for MIDI key commands
	 */
	private int[] midiBytes, defaultMidi = new int[] { 0x90, 0x24, 0x64, 0x00 };
	
	/**
	 * Type of command: index (0), MIDI bytes (1), TouchDAW screen (2) or clear (3)
	 */
	int commandType;
	
	/**
	 * Name of selected target
	 */
	String selectedTarget;
	
	/**
	 * File holding current mapping
	 */
	File mapFile;
	
	/**
	 * Map name
	 */
	String mapName = null;
	
	/**
	 * Current map folder
	 */
	String mapFolder = "midi_maps";
	
	/**
	 * Context
	 */
	private Context context;
	
	/**
	 * Dirty flag
	 */
	boolean dirty;
	
	/**
	 * Command string per key
	 */
	String[] keyLabels = new String[60];
	
	/**
	 * Tile views per key index (see keyCodes)
	 */
	View[] keyViews = new View[60];
	
	/**
	 * Default command indexes per key
	 */
	private static int[] keyCommandIndexes = new int[] {
			62, 67, 72, 77, 82, 87, 92, 97,
			66, 71, 76, 81,
			63, 68, 73, 78, 83, 88, 93, 98,
			86, 91, 96, 101,
			64, 69, 74, 79, 84, 89, 94, 99,
			-1, -1, -1, -1,
			65, 70, 75, 80, 85, 90, 95, 100,
			-1, 51, 52, -1, -1, -1, 55, -1, -1, -1,
			53, 54, 57, 59, 60, 58 };
		
	/**
	 * Loaded mapping document
	 */
	Document document;
	
	/**
	 * Current key nodes
	 */
	NodeList keyNodes;
	
	/**
	 * Prefs
	 */
	SharedPreferences prefs;
	
	/**
	 * Compact layout flag
	 */
	boolean compactLayout;
	
	/**
	 * Dark theme flag
	 */
	boolean darkTheme;
	
	/**
	 * Used layout flags
	 */
	int layoutFlags;
	
	/**
	 * Pressed hat directions: bit0 left, bit1 right, bit2 up, bit3 down
	 */
	int axisState;
	
	/**
	 * Mode: 0 edit, 1 play
	 */
	int editMode;
	
	/**
	 * Command chooser dialog
	 */
	private AlertDialog commandDialog;
	
	/**
	 * Density related graphics calculation multiplication factor
	 */
	float density = 1f;
	
	/**
	 * Clears all mappings of the loaded document.
	 */
	private void clearMappings()
	{
		// The parent is reached through the first key element (gpc in a GamepadMapper), so when no
		// such element exists item(0) is null and the catch below skips the whole clear.
		try {
			keyNodes = document.getElementsByTagName((this instanceof GamepadMapper) ? "gpc" : "key");
			Node keys = keyNodes.item(0).getParentNode();
			while (keys.hasChildNodes()) keys.removeChild(keys.getFirstChild());
			// Empties each tile label and nulls its keyLabels entry, which parseCommand treats
			// like a blank command (-3) the next time the dialog opens.
			for (int i = 0; i < keyViews.length; i++) {
				clearKeyLabel(i, "");
				try {
					keyLabels[i] = null;
				} catch (Exception e) {
					// Don't stress over this one ...
				}
			}
			// Re-queries after the removal so keyNodes reflects the emptied document; dirty makes
			// Back ask about saving.
			keyNodes = document.getElementsByTagName((this instanceof GamepadMapper) ? "gpc" : "key");
			dirty = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Accessor
	 */
	int getKeyCode(int index) { return keyCodes[index]; }
	
	/**
	 * Accessor
	 */
	String getKeyLabel(int index) {
		// A throwaway key-down event is built only to reach its KeyCharacterMap, whose display
		// label for the tile's code is returned as a one-character string.
		KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN, keyCodes[index]);
		return String.valueOf(ke.getKeyCharacterMap().getDisplayLabel(keyCodes[index]));
	}
	
	/**
	 * Hat movement becomes synthetic D-pad down and up events fed to onKeyDown and onKeyUp, and
	 * analog axes are sent to the main activity as gamepad values. A mapper that is not a
	 * GamepadMapper consumes joystick motion without acting, and non-joystick motion returns false
	 * so normal dispatch continues.
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {

		if (DeviceUtils.isJoystickEvent(event)) {
			if (!(this instanceof GamepadMapper)) return true;
			// Bit 0x01 of the result gates the x-hat handling below, and bit 0x02 gates the y-hat
			// handling.
			int buttons = GamepadMapper.readHats(event);
			
			// x-hat is keycode 21 (left) and 22 (right)
			if ((buttons&0x01) != 0) {
				// A negative hat value presses left and a positive one presses right. axisState
				// records the pressed direction, so the centred (zero) reading later releases only
				// what was pressed.
				if (event.getAxisValue(MotionEvent.AXIS_HAT_X) < 0) {
					KeyEvent kE = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
					kE.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, kE);
					axisState |= 1;
				}
				else if (event.getAxisValue(MotionEvent.AXIS_HAT_X) > 0) {
					KeyEvent kE = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
					kE.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, kE);
					axisState |= 2;
				}
				else { 
					// this is a release
					if ((axisState&0x01) != 0) {
						// Both recorded x directions are checked on release, so a hat that went
						// from left straight to right sends an up event for each.
						KeyEvent kE = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
						kE.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, kE);
						axisState &= ~0x01;
					}
					if ((axisState&0x02) != 0) {
						KeyEvent kE = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
						kE.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
						axisState &= ~0x02;
					}
				}
			}
			// y-hat is keycode 19 (up) and 20 (down)
			if ((buttons&0x02) != 0) {
				// Same scheme for the y-hat: a negative value is up (axisState bit 4) and a
				// positive value is down (bit 8).
				if (event.getAxisValue(MotionEvent.AXIS_HAT_Y) < 0) {
					KeyEvent kE = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
					kE.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_UP, kE);
					axisState |= 4;
				}
				else if (event.getAxisValue(MotionEvent.AXIS_HAT_Y) > 0) {
					KeyEvent kE = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
					kE.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, kE);
					axisState |= 8;
				}
				else { 
					// this is a release
					if ((axisState&0x04) != 0) {
						KeyEvent kE = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
						kE.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_UP, kE);
						axisState &= ~0x04;
					}
					if ((axisState&0x08) != 0) {
						KeyEvent kE = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
						kE.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, kE);
						axisState &= ~0x08;
					}
				}
			}
			// Handling ends here when a hat changed, and analog axes are only forwarded while the
			// keys element is marked active.
			if (buttons != 0) return true;
			if (!isActive()) return true;
			int axes = GamepadMapper.readAxes(event);
			for (int i = 0; i < GamepadMapper.axisCodes.length; i++) {
				
				if ((axes&(1<<i)) != 0) {
					float val = event.getAxisValue(GamepadMapper.axisCodes[i], 0);
					// The first four axes are rescaled from -1..1 to 0..1; for example -1 gives 0,
					// 0 gives 0.5 and 1 gives 1. Other axes are sent as read.
					if (i < 4) val = (val+1)/2;
					// The gpc nodes are read from the current document on every event, so values
					// are matched against the mapping as edited so far.
					Element gp = (Element)document.getElementsByTagName("gamepad").item(0);
					NodeList keyNodes = gp.getElementsByTagName("gpc");
					ObjectTunnel.getMainActivity().sendGamepadValue(keyNodes, GamepadMapper.axisCodes[i], 0, val);
				}				
			}
			return true;
		}
		else return false;
	}

	/**
	 * Only the space key and, in a GamepadMapper, joystick keys go straight to onKeyDown or
	 * onKeyUp; everything else takes the normal activity dispatch. Joystick keys that reach a
	 * plain KeyboardMapper are swallowed on SDK levels above 8.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		if (Build.VERSION.SDK_INT>8) {
			if (DeviceUtils.isJoystickEvent(event)) {
				if (!(this instanceof GamepadMapper)) return true;
			}
		}
		
		int keyCode = event.getKeyCode();
		boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);

		// only space and, for gamepads, joystick keys are handled here
		if (keyCode != KeyEvent.KEYCODE_SPACE && (!(this instanceof GamepadMapper) || !DeviceUtils.isJoystickEvent(event))) {
			return super.dispatchKeyEvent(event);
		}
		
		// Repeats with a count above 1 are consumed, so a held key handled here reaches onKeyDown
		// at most twice: the initial press and its first repeat.
		if (event.getRepeatCount()>1) return true;

		if (down) return onKeyDown(keyCode, event);
		else return onKeyUp(keyCode, event);
	}

	/**
	 * Accessor
	 */
	public boolean isActive() {
		// Reads the active attribute of the first keys element. Boolean parsing yields true only
		// for "true" in any letter case, so a missing attribute counts as inactive.
		return (new Boolean(((Element)document.getElementsByTagName("keys").item(0)).getAttribute("active"))).booleanValue();
	}
	
	/**
	 * Accessor
	 */
	int[] getKeyCodes() {
		return keyCodes;	
	}
	
	/**
	 * Loads the mapping first, then builds the grid. A GamepadMapper returns right after loading
	 * and setting the title, so all grid code below runs for the keyboard mapper only. Any
	 * exception is logged and leaves the activity partly built.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    try 
	    {
			super.onCreate(savedInstanceState);
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			// screen data ...
			density = getResources().getDisplayMetrics().density;
			DisplayMetrics dM = getResources().getDisplayMetrics();
			// A layoutFlags value that is positive and lacks bit 0x20 turns on compactLayout,
			// which hides Mixer and Transport target names on tiles and shortens the target list.
			layoutFlags = DeviceUtils.classifyDevice(dM.widthPixels, dM.heightPixels, dM.density);
			
			if (layoutFlags>0) {
				if ((layoutFlags&0x20) == 0) compactLayout = true;
			}
			
			// Night mode selects the dark theme, which changes the tile colours and the spinner
			// backgrounds. On SDK levels above 20 it also paints the navigation bar black.
			if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
				darkTheme = true;
				if (Build.VERSION.SDK_INT>20) {
					try {
						getWindow().setNavigationBarColor(Color.BLACK);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// use map specified in prefs, fall back to "default.xml"
			context = this;
			
			try
			{
				// In mapping mode 3, eight locator entries follow the base command names, so a
				// list of N names grows to N+8 ending with "Locator 8". Stored indexes N to N+7
				// are then shown as locators.
				if (ObjectTunnel.getMapping().getMode()!=3) {
					this.commands = ObjectTunnel.getMapping().getCommandNames(1);
				}
				else {
					this.commands = new String[ObjectTunnel.getMapping().getCommandNames(1).length+8]; 
					System.arraycopy(ObjectTunnel.getMapping().getCommandNames(1), 0, commands, 0, commands.length-8);
					for (int i = 0; i < 8; i++) {
						commands[commands.length-8+i] = "Locator "+(i+1); 
					}
				}

				prefs = PreferenceManager.getDefaultSharedPreferences(ObjectTunnel.getMainActivity());
				// The key_map preference wins, then midi_map, then default.xml. A name without
				// .xml gets it appended, so "live" opens midi_maps/live.xml under the app's
				// external files directory.
				mapName = prefs.getString("key_map", prefs.getString("midi_map", "default.xml"));
				if (mapName.toLowerCase().indexOf(".xml")<0) mapName+=".xml";
				File mDir = getExternalFilesDir(null);
				mDir = new File(mDir, mapFolder);
				mapFile = new File(mDir, mapName);

				// This mapper is registered with ObjectTunnel only after the parse succeeds.
				document = MidiMapIO.parseFileChecked(mapFile);
				ObjectTunnel.activeMapper = this;
			}
			catch (SAXParseException e)
			{
				// Exception text reads "class: message", so skipping past the first colon and the
				// space after it keeps only the message. Anything from "in java" on is cut off
				// before the message is shown with a Show XML option.
				String message = e.toString().substring(e.toString().indexOf(":")+2);
				if (message.indexOf("in java")!=-1) message = message.substring(0, message.indexOf("in java"));
				DeviceUtils.showConfigurableDialog(context, 
						"Invalid XML!",
						message,
						new EditorLauncher(KeyboardMapper.this, message),
						"Show XML",
						"Cancel");
			}
			catch (Exception e)
			{
				DeviceUtils.logMessage(DeviceUtils.formatStackTrace(e, 6,""));
				e.printStackTrace();
			}
			
			setTitle("TouchDAW - "+mapFolder+"/"+mapName);
			
			if (this instanceof GamepadMapper) return;
			else {
				// The colour fields are static, so the theme chosen here also holds for the touch
				// and key handlers and for later mapper instances.
				normalKeyColor = darkTheme ? Color.GRAY:(int)0xffbbbbbb;
				highlightKeyColor = darkTheme ? Color.DKGRAY:(int)0xff666666;
			}
			
			setContentView(LayoutIds.keymapper);
			
			if (layoutFlags ==0 || ((layoutFlags&0x20) != 0)) {
				findViewById(ViewIds.km_lower).setVisibility(View.GONE);
			}
			
			EditText keysFile = (EditText)findViewById(ViewIds.keys_file);
			
			// A map without a keys element gets one filled with the default key nodes, so the grid
			// below starts from the defaults.
			keyNodes = document.getElementsByTagName("keys");
			
			if (keyNodes==null || keyNodes.getLength() == 0) {
				createKeysElement(this, document);
				keyNodes = document.getElementsByTagName("keys");
			}
			
			// From here keyNodes holds every key element in the document, and findCommand searches
			// these by code.
			keyNodes = document.getElementsByTagName("key");
			ViewGroup keyGrid = (ViewGroup)findViewById(ViewIds.keygrid);
			float density =  getResources().getDisplayMetrics().density;
			int winWidth = getResources().getDisplayMetrics().widthPixels;
			
			for (int i = 0; i < 5; i++) {
				LinearLayout row = new LinearLayout(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.25f);
				keyGrid.addView(row, layoutParams);
				for (int j = 0; j < 12; j++) {
					// Row 4 skips columns 3 to 5 and gives column 2 a weight of 4.18, so one wide
					// tile fills the gap. Those three indexes keep null views.
					if (i == 4 && j >= 3 && j <= 5) continue;
					LinearLayout key = new LinearLayout(this);
					layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (i == 4 && j == 2) ? 4.18f:1.0f);
					// Margins grow with window width: 1 px up to 854 px wide, 3 px above that on
					// denser screens, and 5 px above 1280 px or at density 1 or below.
					if (winWidth>854) {
						if (winWidth>1280 || density<=1f) {
							layoutParams.setMargins(5, 5, 5, 5);
						}
						else layoutParams.setMargins(3, 3, 3, 3);
					}
					else layoutParams.setMargins(1, 1, 1, 1);
					key.setBackgroundColor(normalKeyColor);
					row.addView(key, layoutParams);
					TextView label = new TextView(this);    
					label.setGravity(Gravity.CENTER);
					// The label id is the tile index, which the touch listener uses to look up the
					// key code and setKeyLabel uses to find the view.
					label.setId((12*i)+j);
					// getTextSize returns pixels while setTextSize takes scaled units, so dividing
					// by density roughly restores the current size before scaling. With nonzero
					// flags lacking bit 0x20, wide screens enlarge text by 1.2; otherwise windows
					// up to 1280 px shrink it to 0.85 (at least 800 px wide) or 0.7.
					if (layoutFlags != 0 && (layoutFlags&0x20) == 0) {
						if (winWidth>1280 || (winWidth == 1280 && density == 1f)) label.setTextSize(label.getTextSize()/density*1.2f);
					}
					else {
						if (winWidth<=1280) label.setTextSize(label.getTextSize()/density*(winWidth >=800 ? .85f:.7f));
					}
					layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					layoutParams.setMargins(4, 4, 4, 4);
					key.addView(label, layoutParams);
					// findCommand returns the raw cmd and its display text. The raw value goes to
					// keyLabels for the dialog, and the display text goes to the tile.
					String[] cmd = findCommand((12*i)+j, keyNodes, keyCodes[(12*i)+j]);
					if (cmd != null) {
						keyLabels[(12*i)+j] = cmd[0];
						if (cmd[1].startsWith("tdaw_")) {
							// Mixer and Transport targets get no name on compact layouts
							if (!(this.compactLayout || prefs.getBoolean("ptl", false)) || !(cmd[1].contains("Mixer")||cmd[1].contains("Transport"))) label.setText(cmd[1].substring(5)); 
							else label.setText("");
						}
						else {
							label.setText(cmd[1]);
						}
					}
					
					// A press highlights the tile, then opens the dialog in edit mode or forwards
					// the key code without a KeyEvent in play mode. Only play mode restores the
					// colour on release; in edit mode the dialog's dismiss listener does it. Moves
					// are consumed without effect.
					label.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent e)
						{
							try
							{
								if (e.getAction() == MotionEvent.ACTION_MOVE) return true;
								else if(e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
									((View)v.getParent()).setBackgroundColor(highlightKeyColor);
									if (editMode == 0) showCommandDialog(v.getId(), (Element)document.getElementsByTagName("keys").item(0));
									else ObjectTunnel.getMainActivity().onKeyDown(keyCodes[v.getId()], null);
								}
								else if(e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_POINTER_UP) {
									if (editMode == 1) {
										((View)v.getParent()).setBackgroundColor(normalKeyColor);
										ObjectTunnel.getMainActivity().onKeyUp(keyCodes[v.getId()], null);
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
							return true;
						}
					});
					keyViews[(12*i)+j] = key;
				}
			}
			// When the document has no key nodes, the active checkbox keeps its layout default.
			if (keyNodes == null || keyNodes.getLength() == 0) return;
			CheckBox active = (CheckBox)findViewById(ViewIds.keys_active);
			active.setChecked((new Boolean(((Element)document.getElementsByTagName("keys").item(0)).getAttribute("active"))).booleanValue());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			DeviceUtils.logIfVerbose(Log.DEBUG, DeviceUtils.formatStackTrace(e, 6,""));
		}	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try
		{
			getMenuInflater().inflate(MenuIds.keymapper_menu, menu);
		}
		catch (Exception e)
		{
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Back asks to save a changed mapping. Other keys highlight their tile and,
	 * depending on the mode, open the command dialog or are passed on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e)
	{
		// With unsaved edits, Back asks first. Ok saves to the current map file and reloads the
		// main activity's map before closing, and Discard closes without saving. A failed save is
		// only logged and the activity still closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dirty) {
				new AlertDialog.Builder(this)
				.setTitle("Mapping Changed")
				.setMessage("Save changes?")
				.setNegativeButton("Discard", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
					
				})
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							saveMap(mapFile.getAbsolutePath());
							ObjectTunnel.getMainActivity().reloadMidiMap();
						} catch (IOException e) {
							e.printStackTrace();
						}
						finish();
						
					}
				})
				.show();
			}
			else {
				finish();
			}
			return true;
		}

		// map some keys onto the tile codes they share
		if (keyCode== 68) keyCode = 77;
		try
		{
			// Besides 68 becoming 77 above, two codes depend on the scan code: 73 with scan code
			// 86 is treated as 77, and 69 with scan code 53 as 76. Every other code is used as is.
			int fC = keyCode;
			if (keyCode == 73) {
				if (e.getScanCode() == 86) fC = 77;
				else fC = 73;
			}
			else fC = (keyCode == 69 && e.getScanCode()==53) ? 76 : keyCode;
			
			// Only a tile whose code equals fC reacts. A code not in the table does nothing but is
			// still consumed by returning true.
			for (int i = 0; i < getKeyCodes().length; i++) {
				if (fC == getKeyCodes()[i]) {
					keyViews[i].setBackgroundColor(highlightKeyColor);	
					if (editMode == 1) {
						ObjectTunnel.getMainActivity().onKeyDown(fC, e);
					}
					else if (editMode == 0) showCommandDialog(i, (Element)document.getElementsByTagName("keys").item(0));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e)
	{
		// Applies the same code rewriting as onKeyDown, so a release reaches the same tile.
		// Releases only act in play mode, where they are forwarded and the tile colour is
		// restored.
		if (keyCode== 68) keyCode = 77;
		
		try
		{
			int fC = keyCode;
			if (keyCode == 73) {
				if (e.getScanCode() == 86) fC = 77;
				else fC = 73;
			}
			else fC = (keyCode == 69 && e.getScanCode()==53) ? 76 : keyCode;
			
			for (int i = 0; i < getKeyCodes().length; i++) {
				if (fC == getKeyCodes()[i]) {
					if (editMode == 1) {
						ObjectTunnel.getMainActivity().onKeyUp(fC, e);
						keyViews[i].setBackgroundColor(normalKeyColor);
					}
				}
			}
		} catch (Exception ee) {
			// do nothing
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try
		{
			// xm_save writes the current file. xm_save_as saves under a new name in the same
			// directory, re-parses that file, stores the name as midi_map and reloads the main
			// activity's maps. xm_sac saves, reloads and closes, xm_close behaves like Back, and
			// xm_clear empties all key mappings.
			if (item.getItemId() == ViewIds.xm_save) {
				saveMap(mapFile.getAbsolutePath());
			}
			else if (item.getItemId() == ViewIds.xm_save_as) {
				final EditText input = new EditText(this);
				input.setText(mapName);
				new AlertDialog.Builder(this)
				.setTitle("Save As")
				.setView(input)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String mapN = input.getText().toString();
						// A name without .xml gets it appended; for example "live2" becomes
						// live2.xml beside the current map file.
						if (mapN.toLowerCase().indexOf(".xml")<0) mapN += ".xml";
						try
						{
							String mapPath = mapFile.getAbsolutePath().substring(0, mapFile.getAbsolutePath().lastIndexOf("/")+1)+mapN;
							saveMap(mapPath);
							mapFile =  new File(mapPath);
							// Re-parsing replaces document, so later edits apply to the newly
							// saved file. Exceptions in this block are ignored.
							document = MidiMapIO.parseFile(mapFile);
							keyNodes = document.getElementsByTagName("key");
							setTitle("TouchDAW - "+mapFolder+"/"+mapN);
							ObjectTunnel.getMainActivity().savePreference("midi_map", mapN);
							ObjectTunnel.getMainActivity().reloadMidiMap();
							ObjectTunnel.getMainActivity().reloadWearMap();
						}
						catch (Exception e)
						{
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				})
				.show();
			}
			else if (item.getItemId() == ViewIds.xm_sac) {
				try
				{
					saveMap(mapFile.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				ObjectTunnel.getMainActivity().reloadMidiMap();
				finish();
			}
			else if (item.getItemId() == ViewIds.xm_close) {
				// The null event is never read, because onKeyDown's Back branch returns before
				// touching it.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
			else if (item.getItemId() == ViewIds.xm_clear) {
				clearMappings();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Toggles active by activating checkbox
	 */
	public void setActive(View v)
	{
		try
		{
			// Writes the checkbox state as "true" or "false" on the keys element and marks the map
			// dirty. It then tells the main activity the new state, passing 3 as the first
			// argument in a GamepadMapper and 1 otherwise.
			boolean activated = ((CheckBox)v).isChecked();
			((Element)document.getElementsByTagName("keys").item(0)).setAttribute("active", String.valueOf(activated));
			dirty = true;
			ObjectTunnel.getMainActivity().setNodeList((this instanceof GamepadMapper) ? 3:1, (NodeList)null, activated ? 1:0);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Toggles between edit and play mode
	 */
	public void toggleMode(View v)
	{
		try
		{
			// Edit mode (0) is chosen only when the clicked view is the checked keys_edit button;
			// any other click switches to play mode (1).
			editMode = (v.getId() == ViewIds.keys_edit && ((RadioButton)v).isChecked()) ? 0:1;
			// Entering play mode with unsaved edits hands the current key nodes to the main
			// activity, so played keys use them before any save.
			if (editMode == 1 && dirty) {
				// connects the changed key node list
				ObjectTunnel.getMainActivity().setNodeList(0, document.getElementsByTagName("key"), 0);
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Clears label from tile
	 * @param index
	 */
	protected void clearKeyLabel(int index, String keyName)
	{
		// Finds the tile label by its index id and empties it; a missing view is ignored.
		try
		{
			((TextView)findViewById(index)).setText("");
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Updates XML element
	 * @param index
	 * @param parent
	 */
	private void updateKeyElement(int index, Element parent)
	{
		// commandType 0 stores the chosen command index and 1 stores the MIDI bytes as
		// comma-joined, 0x-prefixed DeviceUtils.toShortHex values. Type 2 stores the tdaw_ target
		// and type 3 removes the key's node. The node is found by the tile's key code, and when
		// none exists a new key (or gpc) node is appended unless clearing.
		try {
			String value = "";

			keyNodes = parent.getElementsByTagName((this instanceof GamepadMapper) ? "gpc":"key");
			boolean found = false;
			if (commandType == 0) value = String.valueOf(selectedIndex);
			else if (commandType == 1) {
				for (int i = 0; i < midiBytes.length; i++) {
					value += ("0x"+DeviceUtils.toShortHex(midiBytes[i]));
					if (i<midiBytes.length-1) value += ",";
				}
			}
			else if (commandType == 2) {
				value = selectedTarget;
			}

			// Stops at the first node whose code matches, so later nodes with the same code stay
			// unchanged. A non-numeric code attribute throws, and the catch aborts the update.
			for (int i = 0; i < keyNodes.getLength(); i++) {
				if (Integer.parseInt(((Element)keyNodes.item(i)).getAttribute("code")) == getKeyCodes()[index]) {
					if (commandType == 3) ((Element)keyNodes.item(i)).getParentNode().removeChild(((Element)keyNodes.item(i)));
					else ((Element)keyNodes.item(i)).setAttribute("cmd",value);
					found = true;
					break;
				}
			}

			if (!found && commandType!=3) {
				Element e = document.createElement((this instanceof GamepadMapper) ? "gpc":"key");
				e.setAttribute("code", String.valueOf(getKeyCodes()[index]));
				e.setAttribute("cmd", String.valueOf(value));
				parent.appendChild(e);
			}
			// Type 0 labels the tile with the command name, and the other types with the stored
			// value. After Clear the value is empty, so the label goes blank and keyLabels holds
			// "", which parseCommand reads as unmapped (-3).
			setKeyLabel(index, commandType>=1 ? value : selectedCommand);
			keyLabels[index] = value;
			dirty = true; 
			// Passes the keys (or gamepad) elements to the main activity so it plays the edited
			// mapping. The first argument is 2 in a GamepadMapper and 0 otherwise.
			ObjectTunnel.getMainActivity().setNodeList((this instanceof GamepadMapper) ? 2:0, document.getElementsByTagName((this instanceof GamepadMapper) ? "gamepad":"keys"), -1);
		}
		catch (Exception e) {
			e.printStackTrace();
			DeviceUtils.logMessage(DeviceUtils.formatStackTrace(e, 6,""));
		}
	}
	
	/**
	 * Searches for command id associated with key <code>code</code> in <code>keyNodes</code>.
	 */
	String[] findCommand(int index, NodeList keyNodes, int code) {
		// Returns {raw cmd, display text} for the first node with a matching code, or null when
		// nothing matches or the cmd is blank. tdaw_ and 0x commands display themselves, and a
		// numeric cmd displays commands[id]; for example cmd "62" gives {"62", commands[62]}.
		int kC;
		if (keyNodes == null || keyNodes.getLength() == 0) return null;
		for (int i = 0; i < keyNodes.getLength(); i++) {
			Element key = (Element)keyNodes.item(i);
			kC = 0;
			try {
				// A missing or non-numeric code counts as 0, which matches no built tile.
				kC = Integer.parseInt(key.getAttribute("code"));
			} catch (Exception e) {
			}
			if (kC == code) {
				String cmd = key.getAttribute("cmd");
				if (cmd == null || cmd.trim().length() == 0) return null;
				else if (cmd.startsWith("tdaw_")) return new String[] {cmd,cmd};
				else if (cmd.startsWith("0x")) return new String[] {cmd,cmd};
				else {
					int id = Integer.parseInt(cmd);
					// out of range ids show the key's default command name
					return id<commands.length ? new String[] {cmd, commands[id]}:new String[] {cmd, commands[keyCommandIndexes[index]]};
				}
			}
		}
		return null;
	}
	
	/**
	 * Parses command string
	 */
	private int parseCommand(String command) {
		// Returns -3 for a null or blank command, -2 for a tdaw_ target and -1 for a 0x hex list.
		// Otherwise the string is parsed as the command index itself.
		if (command == null || command.trim().length() == 0) return -3;
		if (command.startsWith("tdaw_")) return -2;
		else if (command.startsWith("0x")) return -1;
		else return Integer.parseInt(command);
	}
	
	/**
	 * Shows command chooser dialog for specified key 
	 */
	void showCommandDialog(final int keyIndex, final Element parent) {
		// One editor area sits above three checkboxes (DAW, MIDI, TouchDAW) that act as a single
		// choice, and the editor shown first matches the key's current cmd. OK applies the current
		// commandType through updateKeyElement, and Clear sets type 3 first.
		int keyCode = getKeyCode(keyIndex);
		// Only in a GamepadMapper do codes below 4 or from 5 to 18 count as aux. && binds tighter
		// than ||, so code 4 itself is excluded, and aux keys can only take a MIDI command.
		boolean isAux = (this instanceof GamepadMapper)
				&& (keyCode<4 || keyCode>4 && keyCode<19);
		int command = parseCommand(keyLabels[keyIndex]);
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		if (this instanceof GamepadMapper) {
			ad.setTitle("MIDI command for '"+getKeyLabel(keyIndex)+"' (Code "+keyCode+")");
		}
		else {
			ad.setTitle("MIDI command for keycode "+keyCode);
		}
		LinearLayout group = new LinearLayout(context);
		group.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		group.setLayoutParams(lParams);
		group.setPadding(24, 24, 24, 24);
		final LinearLayout layout = new LinearLayout(context);
		lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lParams);

		// A blank cmd or an index outside the command list adds no editor, leaving the area empty
		// until a checkbox is ticked.
		if (command == -2) {
			commandType = 2;
			addTargetSpinner(layout, keyLabels[keyIndex]);
		}
		else if (command == -1) {
			commandType = 1;
			buildMidiEditor(layout, keyLabels[keyIndex]);
		}
		else if (command >= 0 && command < commands.length) {
			commandType = 0;
			addCommandSpinner(layout, command, parent);
		}
		
		group.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout commands = new LinearLayout(context);
		commands.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		commands.setPadding(0, getResources().getDisplayMetrics().widthPixels>854 ? 24:8, 0, 0);
		
		for (int i = 0; i < 3; i++) {
			CheckBox targetChooser = new CheckBox(context);
			targetChooser.setText((i == 0) ? "DAW":(i == 1) ? "MIDI":"TouchDAW");
			// A non-aux key gets exactly the checkbox of its current type ticked, or none when
			// unmapped. An aux key has only MIDI enabled.
			if (isAux == false) targetChooser.setChecked(
					((i == 0)&(command >= 0)) |
					((i == 1)&(command == -1)) |
					((i == 2)&(command == -2))
					);
			else {
				targetChooser.setEnabled((i == 1));
				targetChooser.setChecked(((i == 1)&(command == -1)));
			}
			if (Build.VERSION.SDK_INT<=13) targetChooser.setTextColor(0xffeeeeee);
			commands.addView(targetChooser, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			final int index = i;
			final LinearLayout area = layout;
			final LinearLayout row = commands;
			targetChooser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each click rebuilds the editor area. Unticking leaves an empty placeholder,
					// while ticking shows that type's editor, sets commandType and unticks the
					// other two boxes.
					area.removeAllViews();
					if (((CheckBox)view).isChecked() == false) area.addView(new TextView(context));
					else if (index == 0) {
						commandType = 0;
						addCommandSpinner(area, command, parent);
						((CheckBox)row.getChildAt(1)).setChecked(false);
						((CheckBox)row.getChildAt(2)).setChecked(false);
					}
					else if (index == 1) {
						commandType = 1;
						buildMidiEditor(area, keyLabels[keyIndex]);
						((CheckBox)row.getChildAt(0)).setChecked(false);
						((CheckBox)row.getChildAt(2)).setChecked(false);
					}
					else if (index == 2) {
						commandType = 2;
						addTargetSpinner(area, keyLabels[keyIndex]);
						((CheckBox)row.getChildAt(0)).setChecked(false);
						((CheckBox)row.getChildAt(1)).setChecked(false);
					}
				}
			});
		}
		
		group.addView(commands, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ad.setView(group);
		ad.setNegativeButton("Cancel", null);
		ad.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				commandType = 3;
				updateKeyElement(keyIndex, parent);
				
			}
		});
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateKeyElement(keyIndex, parent);
			}
		});
		
		// The dismiss listener is attached to the shown dialog, so OK, Clear, Cancel and backing
		// out all restore the tile's normal colour.
		commandDialog = ad.show();
		commandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				try { keyViews[keyIndex].setBackgroundColor(normalKeyColor); } catch (Exception e) {}
			}
		});
	}
	
	/**
	 * Builds the MIDI command editor (channel, message type, data byte 1, data byte 2)
	 * from a comma separated hex command string.
	 */
	private void buildMidiEditor(ViewGroup parent, String command) {
		// Builds four spinners (channel, message type, data byte 1, data byte 2) and loads
		// midiBytes from command. The spinner listeners then edit midiBytes, and updateKeyElement
		// writes them back.
		try {
			LinearLayout fields = new LinearLayout(context);
			fields.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			final String[][] aS = new String[][] 
			{ getResources().getStringArray(ResourceIds.MIDIChannels_short), 
				new String[] { "Note Toggle", "Note On", "Poly.Aftertouch", "Ctrl.Change", "Prg.Change", "Ch.Aftertouch", "Pitch", "Start", "Stop", "Continue" },
						getResources().getStringArray(ResourceIds.noteNames),
			getResources().getStringArray(ResourceIds.mmcAddresses) };
			
			if (midiBytes == null) midiBytes = new int[3];
			if (command != null) {
				// split into values
				String[] vS = command.split(",");
				// A single value without 0x, such as a command index "62", is not a MIDI list, so
				// the editor starts from 0x90,0x24,0x64 instead.
				if (vS.length==1 && vS[0].indexOf("0x") < 0) vS = new String[] { "0x90", "0x24", "0x64" };
				// A fresh array of at least three bytes, so no bytes from an earlier edit remain.
				midiBytes = new int[Math.max(3, vS.length)];
				for (int i = 0; i < vS.length; i++) {
					try {
						// Each part drops its first two characters and is read as hex; for example
						// "0x9a" gives 154. An unreadable part falls back to the same position in
						// defaultMidi.
						midiBytes[i] = Integer.parseInt(vS[i].substring(2), 16);
					} catch (NumberFormatException e) {
						midiBytes[i] = defaultMidi[i];
					}
				}
			}
			else midiBytes = new int[] { 0x90, 0x24, 0x64 };
			
			for (int i = 0; i < aS.length; i++) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, aS[i]);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Spinner s = new Spinner(context);
				if (!darkTheme) s.setBackgroundResource(android.R.drawable.btn_default);
				s.setAdapter(adapter);
				try {
					int index = 0;
					// The channel is the low nibble of a status byte below 0xF0. The type is the
					// high nibble minus 8, so 0x90 gives 1 (Note On) and 0xB3 gives 3
					// (Ctrl.Change), while 0xFA to 0xFC give 7 to 9. The data spinners use the low
					// seven bits.
					if (i == 0 && midiBytes[0]<0xf0) index = (midiBytes[0] & 0x0f);
					else if (i == 1) {
						index = midiBytes[0] >> 4;
						if (index == 0x0f) index = (midiBytes[0]-0xfa)+7;
						else if (index>0x07) index -=8;
					}
					else if (i == 2) index = midiBytes[1] & 0x7f;
					else if (i == 3) index = midiBytes[2] & 0x7f;
					// Any position outside its list falls back to the first entry. For example,
					// 0xFF gives type (0xFF-0xFA)+7 = 12, which exceeds the ten types and becomes
					// 0.
					if (index> aS[i].length-1 || index < 0) index=0;
					s.setSelection(index);
				}
				catch (Exception e) {}
				final int column = i;
				s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {
						try
						{
							if (column == 0) {
								// The channel spinner replaces only the low nibble, so the message
								// type is kept.
								midiBytes[0] = (midiBytes[0]&0xf0)|pos;
							}
							else if (column == 1) {
								// This is the reverse of the read-back for types 0 to 6, so
								// position 3 gives (3+8)<<4 = 0xB0. Positions 7 to 9 give
								// 0xFA to 0xFC, matching the read-back, and carry no channel.
								midiBytes[0] = (pos < 7) ? (midiBytes[0]&0x0f)|((pos+8)<<4) : 0xfa+(pos-7);
							}
							else if (column == 2) {
								// Data spinner positions are stored directly as byte values; for
								// example position 60 gives 0x3C.
								midiBytes[1] = pos;
							}
							else if (column == 3) {
								midiBytes[2] = pos;
							}
						} catch (Exception ex) {
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				fields.addView(s, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .33f));
			} 
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Top and bottom margins of 8 and 4 dp, converted with the density read in onCreate.
			lParams.setMargins(0, (int)(8f*density), 0, (int)(4f*density));
			parent.addView(fields, lParams);
		}
		catch (Exception e) {
			e.printStackTrace();
			DeviceUtils.logMessage(DeviceUtils.formatStackTrace(e, 6,""));
		}
	}
	
	/**
	 * Saves current configuration to map (file)
	 */
	private void saveMap(String mapPath) throws IOException
	{
		// dirty is cleared only after saveDocument returns, so a failed save leaves the map marked
		// as changed.
		MidiMapIO.saveDocument(document, mapPath);
		dirty = false;
	}
	
	/**
	 * Sets name of commands
	 */
	void setKeyLabel(int index, String text) {
		((TextView)findViewById(index)).setText((text.startsWith("tdaw_"))? text.substring(5):text);
	}
	
	/**
	 * Populates spinner with MIDI command options
	 */
	private void addCommandSpinner(ViewGroup parent, int index, final Element e) {
		// Shows the full command list, preselected at index. Choosing an item sets selectedIndex
		// and selectedCommand, which updateKeyElement uses as the cmd and the tile label for type
		// 0. An invalid index leaves the first item selected.
		Spinner spinner = new Spinner(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, commands);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		try {spinner.setSelection(index);} catch (Exception ex) {};	            
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					selectedIndex = position;
					selectedCommand = commands[position];
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams.setMargins(0, (int)(8f*density), 0, (int)(4f*density));
		parent.addView(spinner, lParams);	
	}
	
	private void addTargetSpinner(ViewGroup parent, String activeTarget)
	{
		Spinner spinner = new Spinner(this);
		// Compact layouts, or the ptl preference, offer the short list without Transport and
		// Mixer.
		String[] targets = (this.compactLayout || prefs.getBoolean("ptl", false)) ? shortTargetNames:targetNames;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, targets);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Preselects the first target whose name occurs in the stored cmd; for example
		// "tdaw_Mixer" selects Mixer. With no match or no cmd, the spinner starts at its first
		// entry.
		key1:
			for (int i = 0; i < adapter.getCount(); i++) {
				if (activeTarget != null) {
					if (activeTarget.contains(targets[i])) {
						spinner.setSelection(i);
						break key1;
					}
				}
			}
		final String[] choices = targets; 
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the choice with the tdaw_ prefix, which findCommand and parseCommand use
				// to recognise a target command.
				selectedTarget = "tdaw_"+choices[position];
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams.setMargins(0, (int)(8f*density), 0, (int)(4f*density));
		parent.addView(spinner, lParams);
	}
	
	/**
	 * Shows message dialog
	 * @param cmd
	 * @param message
	 */
	void showMessage(String cmd, String message) {
		// Delegates to DeviceUtils with this activity as the dialog's context.
		DeviceUtils.showMessageDialog(this, cmd, message);
	}
	
	/**
	 * Creates the default keys element with one key child per mapped key code.
	 */
	public static NodeList createKeysElement(Context context, Document document) {
		// Adds a keys element under the document root with one key child per table slot that has a
		// default command. For example, slot 0 yields code 8 with cmd 62, and slots marked -1 get
		// no node. The element starts inactive, and the returned list holds only its key children.
		Element e = MidiMapIO.createChildWithId((Node)document.getDocumentElement(), "keys", -1);
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCommandIndexes[i] >= 0) {
				Element k = MidiMapIO.createChildWithId((Node)e, "key", -1);
				k.setAttribute("code", String.valueOf(keyCodes[i]));
				k.setAttribute("cmd", String.valueOf(keyCommandIndexes[i]));
			}
		}
		e.setAttribute("active", "false");
		return (e.getElementsByTagName("key"));
	}
}
