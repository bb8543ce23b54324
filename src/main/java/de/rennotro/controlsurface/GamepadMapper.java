/*
 * Builds the gamepad mapping screen: a grid of cells, one per controller button or axis, each
 * showing the command stored for it under the document's "gamepad" element. There are also helpers
 * that turn raw motion events into bitmasks of what changed. onCreate makes sure a "gamepad"
 * element exists, creating defaults through createKeysElement if needed. It then loads that
 * element's "gpc" children into keyNodes before any ButtonCell is built, because each cell looks
 * up its command there. buttonCodes and buttonNames are parallel arrays, and an entry's index is
 * both its grid position and its cell's view id.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GamepadMapper extends KeyboardMapper {
	
	/**
	 * One labelled cell, with the button name on top and the assigned command below. The id
	 * indexes buttonNames and buttonCodes and also becomes the view id, which is how setKeyLabel
	 * and clearKeyLabel find the cell again.
	 */
	private class ButtonCell extends LinearLayout {
		private TextView valueView;
		
		public ButtonCell(Context context, int id) {
			super(context);
			setId(id);
			setOrientation(LinearLayout.VERTICAL);
			setPadding(0, 0, 0, (int) (density*6));
			
			TextView label = new TextView(context);
			label.setMaxLines(1);
			label.setText(buttonNames[id]);
			if (!compactLayout) label.setTextSize(12);
			else label.setTextSize(18);
			label.setTextColor(0xFF0385B5);
			label.setGravity(Gravity.CENTER);
			// The weights split the cell height between name and command: 0.4/0.6 in compact
			// layout, 0.45/0.55 otherwise.
			addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, compactLayout ? 0.4f : 0.45f));
			
			valueView = new TextView(context);
			valueView.setMaxLines(1);
			valueView.setGravity(Gravity.CENTER);
			if (!compactLayout) valueView.setTextSize(12);
			else valueView.setTextSize(18);
			// The stored command for this code is looked up in keyNodes, so keyNodes must hold the
			// gpc list first. A "tdaw_" prefix is dropped for display, so "tdaw_play" shows as
			// "play", and element 0 of the result goes into keyLabels.
			String[] cmd = findCommand(id, keyNodes, buttonCodes[id]);
			if (cmd != null) {
				valueView.setText(cmd[1].startsWith("tdaw_") ? cmd[1].substring(5) : cmd[1]);
				keyLabels[id] = cmd[0];
			}
			addView(valueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, compactLayout ? 0.6f : 0.55f));
		}
		
		void setValue(String val) {
			valueView.setText(val);
		}
	}

	/**
	 * The position in this array is the bit number in readAxes' result, so AXIS_X is bit 0 and
	 * AXIS_RTRIGGER is bit 5.
	 */
	static int[] axisCodes = new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER};
	static int[] hatCodes = new int[] {MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
	
	
	/**
	 * These arrays are static, so every caller of readAxes and readHats compares against and
	 * updates the same last values.
	 */
	private static  float[] lastAxisValues = new float[axisCodes.length];
	private static  int[] lastHatValues = new int[hatCodes.length];
	
	
	/**
	 * Holds the default command for each entry of axisCodes, matched by index.
	 */
	private static String[] midiCommands = new String[] {	"0xB0,0x16,0x7F",
														 	"0xB0,0x17,0x7F",
														 	"0xB0,0x18,0x7F",
														 	"0xB0,0x19,0x7F",
														 	"0xB0,0x1A,0x7F",
															"0xB0,0x1B,0x7F",
	};
	
	/**
	 * The default command for each code sits at the same index in keyValues, and entries of -1 get
	 * no gpc element, so 9 of these 12 codes are written.
	 */
	private static int[] keyCodes2 = new int[]{	KeyEvent.KEYCODE_BUTTON_A,
												KeyEvent.KEYCODE_BUTTON_B,
												KeyEvent.KEYCODE_BUTTON_X,
												KeyEvent.KEYCODE_BUTTON_Y,
												KeyEvent.KEYCODE_BUTTON_L1,
												KeyEvent.KEYCODE_BUTTON_R1,
												KeyEvent.KEYCODE_BUTTON_THUMBL,
												KeyEvent.KEYCODE_BUTTON_START,
								  				KeyEvent.KEYCODE_DPAD_LEFT,
								  				KeyEvent.KEYCODE_DPAD_RIGHT,
												KeyEvent.KEYCODE_DPAD_UP,
								  				KeyEvent.KEYCODE_DPAD_DOWN,
												};
	
	private static int[] keyValues = new int[] {51,
												52,
												53,
												54,
												55,
												-1,
												-1,
												-1,
												57,
												58,
												59,
												60,
												};

	
	/**
	 * Thirty codes, mixing key codes and motion axis codes. Indices 0 to 23 fill the six-row,
	 * four-column grid as rows*4 + cols, so index 9 is row 2, column 1 (DPAD_RIGHT). Indices 24 to
	 * 29 go into the extra list, and -1 marks an empty slot.
	 */
	private int[] buttonCodes = new int[] {	KeyEvent.KEYCODE_BUTTON_L1,
											MotionEvent.AXIS_LTRIGGER,
											MotionEvent.AXIS_RTRIGGER,
											KeyEvent.KEYCODE_BUTTON_R1,
											KeyEvent.KEYCODE_DPAD_UP,
											-1,
											-1,
											KeyEvent.KEYCODE_BUTTON_Y,
											KeyEvent.KEYCODE_DPAD_LEFT,
											KeyEvent.KEYCODE_DPAD_RIGHT,
											KeyEvent.KEYCODE_BUTTON_X,
											KeyEvent.KEYCODE_BUTTON_B,
											KeyEvent.KEYCODE_DPAD_DOWN,
											-1,
											-1,
											KeyEvent.KEYCODE_BUTTON_A,
											-1,
											MotionEvent.AXIS_X,
											MotionEvent.AXIS_Z,
											-1,
											-1,
											MotionEvent.AXIS_Y,
											MotionEvent.AXIS_RZ,
											-1,
											KeyEvent.KEYCODE_BACK,
											KeyEvent.KEYCODE_BUTTON_START,
											KeyEvent.KEYCODE_BUTTON_THUMBL,
											KeyEvent.KEYCODE_BUTTON_THUMBR,
											MotionEvent.AXIS_RX,
											MotionEvent.AXIS_RY,
											};
		/**
		 * Must stay the same length as buttonCodes, because ButtonCell reads both arrays with the
		 * same id.
		 */
		private String[] buttonNames = new String[] { "BUTTON_L1",
												  "AXIS_LTRIGGER",
												  "AXIS_RTRIGGER",
												  "BUTTON_R1",
												  "DPAD_UP",
												  "",
												  "",
												  "BUTTON_Y",
												  "DPAD_LEFT",
												  "DPAD_RIGHT",
												  "BUTTON_X",
												  "BUTTON_B",
												  "DPAD_DOWN",
												  "",
												  "",
												  "BUTTON_A",
												  "",
												  "AXIS_X",
												  "AXIS_Z",
												  "",
												  "",
												  "AXIS_Y",
												  "AXIS_RZ",
												  "",
												  "BUTTON_BACK",
												  "BUTTON_START",
												  "BUTTON_THUMBL",
												  "BUTTON_THUMBR",
												  "AXIS_RX",
												  "AXIS_RY"};

	
	@Override
	int getKeyCode(int id) {
		return buttonCodes[id];
	}
	
	
	@Override
	String getKeyLabel(int id) {
		return buttonNames[id];
	}
	
	
	/**
	 * The Boolean string constructor makes only "true", in any letter case, count as active. If
	 * the document has no gamepad element, item(0) is null and this throws.
	 */
	@Override
	public boolean isActive() {
		return new Boolean(((Element) document.getElementsByTagName("gamepad").item(0)).getAttribute("active"));
	}
	
	
	@Override
	int[] getKeyCodes() {
		return buttonCodes;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// These colors are static fields of KeyboardMapper, so they are set here before any
			// cell uses them.
			KeyboardMapper.normalKeyColor = 0x00000000;
			KeyboardMapper.highlightKeyColor = 0x88666666;
			// The list is re-read from the first gamepad element afterwards, not taken from
			// createKeysElement's return value.
			keyNodes = document.getElementsByTagName("gamepad");
			if (keyNodes == null || keyNodes.getLength() == 0)
				createKeysElement(this, document);
			keyNodes = ((Element) document.getElementsByTagName("gamepad").item(0)).getElementsByTagName("gpc");
			setContentView(LayoutIds.gamepadmapper);
			LinearLayout buttonGrid = (LinearLayout) findViewById(ViewIds.gamepad);
			
			ButtonCell btnCell = null;
			for (int rows=0;rows<6;rows++) {
				LinearLayout row = new LinearLayout(this);
				buttonGrid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
				for (int cols=0;cols<4; cols++) {
					// A weighted blank at each end narrows and indents rows 1 and 3, and two
					// blanks before column 2 of row 4 push its two axis cells apart.
					if ((rows == 1 || rows == 3) && cols == 0)
						row.addView(new View(this), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
					if (rows == 4 && cols == 2) {
						row.addView(new View(this), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
						row.addView(new View(this), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
					}
					LinearLayout cellContainer = new LinearLayout(this);
					row.addView(cellContainer, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
					cellContainer.setGravity(Gravity.CENTER);
					cellContainer.setPadding(6, 0, 6, 0);
					// A -1 code still gets a container with an empty View, so the column keeps its
					// width.
					if (buttonCodes[(rows*4 + cols)] == -1) cellContainer.addView(new View(this));
					else {
						btnCell = new ButtonCell(this, (rows*4 + cols));
						keyViews[rows*4 + cols] = btnCell;
						cellContainer.addView(btnCell, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						// Move events are consumed and otherwise ignored. On down the cell is
						// highlighted in either mode, but on up the highlight is cleared and a
						// release with value 0 sent only in edit mode 1, so in mode 0 the cell
						// stays highlighted. Exceptions are printed and the touch is still
						// reported as handled.
						btnCell.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								try {
									if (event.getAction() == MotionEvent.ACTION_MOVE) return true;
									else if (event.getAction() == MotionEvent.ACTION_DOWN
											|| event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
										v.setBackgroundColor(highlightKeyColor);
										// edit mode 0 assigns a command, otherwise the mapped key is sent
										if  (editMode == 0) showCommandDialog(v.getId(),
												(Element) document.getElementsByTagName("gamepad").item(0));
										else ObjectTunnel.getInstance().sendGamepadValue(keyNodes, buttonCodes[v.getId()], 1, 1.0f);
									}
									else if (event.getAction() == MotionEvent.ACTION_UP
												|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {
										 if (editMode == 1) {
											 v.setBackgroundColor(normalKeyColor);
											 ObjectTunnel.getInstance().sendGamepadValue(keyNodes, buttonCodes[v.getId()], 0, 0.0f);
										 }
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								return true;
							}
						});
						if ((rows == 1 || rows == 3) && cols == 3)
							row.addView(new View(this), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
					}
				}
			}
			// In compact layout an empty weighted row is added, so the six grid rows share the
			// height with a seventh.
			if (compactLayout) {
				LinearLayout row = new LinearLayout(this);
				buttonGrid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
			}
			
			buttonGrid = (LinearLayout) findViewById(ViewIds.gamepad_more);
			// Indices 24 onward are stacked in the second container, and -1 entries there are
			// skipped entirely rather than left blank.
			for (int i=24;i<buttonCodes.length;i++) {
				if (buttonCodes[i] == -1) continue;
				else {
					btnCell = new ButtonCell(this, i);
					keyViews[i] = btnCell;
					buttonGrid.addView(btnCell, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					btnCell.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							try {
								if (event.getAction() == MotionEvent.ACTION_MOVE) return true;
								else if (event.getAction() == MotionEvent.ACTION_DOWN
										|| event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
									v.setBackgroundColor(highlightKeyColor);
									if  (editMode == 0) showCommandDialog(v.getId(),
											(Element) document.getElementsByTagName("gamepad").item(0));
									else ObjectTunnel.getInstance().sendGamepadValue(keyNodes, buttonCodes[v.getId()], 1, 1.0f);
								}
								else if (event.getAction() == MotionEvent.ACTION_UP
											|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {
									 if (editMode == 1) {
										 v.setBackgroundColor(normalKeyColor);
										 ObjectTunnel.getInstance().sendGamepadValue(keyNodes, buttonCodes[v.getId()], 0, 0.0f);
									 }
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
				}
			}
			
			((CheckBox) findViewById(ViewIds.gamepad_active)).setChecked(Boolean.valueOf(((Element) document.getElementsByTagName("gamepad").item(0)).getAttribute("active")));
		
			// Fills the controller label, which needs the content view that was set above.
			clearMappings();

		} catch (Exception ise) {
			ise.printStackTrace();
		}
	}
	
	
	/**
	 * Despite the name, this finds a controller and shows its name, and a click on the label shows
	 * the device's full description. The first pass skips virtual devices on API 16+ and internal
	 * ones on API 29+. The second pass runs only if nothing matched and accepts any gamepad or
	 * joystick. With no match the label reads "No controller".
	 */
	void clearMappings() {
		int[] devIds = InputDevice.getDeviceIds();
		TextView deviceLabel = (TextView) findViewById(ViewIds.gamepad_file);
		
		if (devIds.length == 0) {
			deviceLabel.setText("No controller");
			return;
		}
		for (int devId : devIds) {
			final InputDevice device = InputDevice.getDevice(devId);
			DeviceUtils.logIfVerbose(2, device.toString());
			if (android.os.Build.VERSION.SDK_INT >= 16 && device.isVirtual()) continue;
			if (android.os.Build.VERSION.SDK_INT >= 29 && !device.isExternal()) continue;
			
  	  		int sources = device.getSources();
  	  		// Each source is compared with the whole constant, so a device must carry every bit of
  	  		// SOURCE_GAMEPAD or SOURCE_JOYSTICK to match.
  	  		if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) ||
  	  				(sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
  	  			DeviceUtils.logIfVerbose(2, "==== gamepad found ====");
  	  			deviceLabel.setText(device.getName());
  	  			deviceLabel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							showMessage("Gamecontroller Info", device.toString());
						} catch (Exception e) {}
					}
				});
  	  			return;
  	  		}
		}
		for (int devId : devIds) {
			final InputDevice device = InputDevice.getDevice(devId);
  	  		int sources = device.getSources();
  	  		if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) ||
  	  				(sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
  	  			deviceLabel.setText(device.getName());
  	  			deviceLabel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							showMessage("Gamecontroller Info", device.toString());
						} catch (Exception e) {}
					}
				});
  	  			return;
  	  		}
		}

		deviceLabel.setText("No controller");
	}
	
	
	@Override
	public void setActive(View chk) {
		try {
			boolean active = ((CheckBox) chk).isChecked();
			((Element) document.getElementsByTagName("gamepad").item(0)).setAttribute("active", String.valueOf(active));
			dirty = true;
			ObjectTunnel.getInstance().setNodeList(3, (NodeList) null, active ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	
	@Override
	void setKeyLabel(int pos, String label) {
		// The cast requires pos to be the index of a built cell.
		ButtonCell c = (ButtonCell) findViewById(pos);
		c.setValue(label.startsWith("tdaw_") ? label.substring(5) : label);
	}
	
	
	@Override
	protected void clearKeyLabel(int pos, String c) {
		// Exceptions are swallowed, so a position with no cell is ignored.
		try {
			((ButtonCell) findViewById(pos)).setValue("");
		} catch (Exception ignore) {}
	}
	

	/**
	 * Returns a bitmask of the axes whose value differs from the stored one, and updates the
	 * stored value for each. An axis is skipped if it moved less than 0.02 from the latest
	 * historical sample when there are two or more, or equals it when there is exactly one.
	 * Example: if only AXIS_Z changes, the result is 1 << 2 = 4.
	 */
	static int readAxes(MotionEvent e) {
		int eventType = 0;
		for (int i = 0; i < axisCodes.length; i++) {
	  		float val = e.getAxisValue(axisCodes[i], 0);
	  		if (e.getHistorySize() > 1 &&
	  				Math.abs(e.getHistoricalAxisValue(axisCodes[i], e.getHistorySize()-1) - val) < 2e-2 ||/* NOISE */
	  				e.getHistorySize() == 1 &&
	  				e.getHistoricalAxisValue(axisCodes[i], 0) == val
	  			) continue;
	  		if (val != lastAxisValues[i]) {
	  			eventType |= 1 << i;
	  			lastAxisValues[i] = val;
	  		}
	  	}
		return eventType;
	}
	
	
	/**
	 * Builds the same kind of bitmask for HAT_X (bit 0) and HAT_Y (bit 1), with no noise check,
	 * and stores the values truncated to int.
	 */
	static int readHats(MotionEvent e) {
		int eventType = 0;
		for (int i = 0; i < hatCodes.length; i++) {
	  		float val = e.getAxisValue(hatCodes[i], 0);
	  		if (val != lastHatValues[i]) {
	  			eventType |= 1 << i;
	  			lastHatValues[i] = (int) val;
	  		}
	  	}
		return eventType;
	}
	

	/**
	 * Adds a gamepad element under the document root with gpc children mapping codes to default
	 * commands, six for axes and then nine for buttons, and marks it inactive. It returns the new
	 * gpc list.
	 */
	public static NodeList createKeysElement(Context ctx, Document document) {
		Element gc = MidiMapIO.createChildWithId(document.getDocumentElement(), "gamepad", -1);
		for (int i=0; i < axisCodes.length; i++) {
			if (midiCommands[i] == null) continue;
			Element a = MidiMapIO.createChildWithId(gc, "gpc", -1);
			a.setAttribute("code", String.valueOf(axisCodes[i]));
			a.setAttribute("cmd", midiCommands[i]);
		}
		for (int i=0; i < keyCodes2.length; i++) {
			if (keyValues[i] < 0) continue;
			Element a2 = MidiMapIO.createChildWithId(gc, "gpc", -1);
			a2.setAttribute("code", String.valueOf(keyCodes2[i]));
			a2.setAttribute("cmd", String.valueOf(keyValues[i]));
		}
		gc.setAttribute("active", "false");
		return gc.getElementsByTagName("gpc");
	}
}
