/*
 * Builds and fills the panels of the pad editor's tabs. create picks a builder class for a tab id,
 * attach links it to the activity and editor, and bind points it at one pad's XML element and
 * widget so getMidi and getIntAttribute can read it. The type predicates sort control type strings
 * by exact name or substring; some ignore case and some do not.
 */
package de.rennotro.controlsurface;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.PadStore;

import org.w3c.dom.Element;

/**
 * Base class for building the UI and populating data fields of PadEditor tabs
 */
public class PadBuilder {
	
	/**
	 * Compares the id with PadEditor.TAB_IDS entries 1, 2, 3, 0 and 5 in that order, so the first
	 * equal entry wins; an id equal to none of them gets a plain PadBuilder.
	 */
	static PadBuilder create(int tab_type, ViewGroup panel, boolean editable) {
		if (tab_type == PadEditor.TAB_IDS[1])
			return new MidiPadEditor(tab_type, panel, editable);
		else if (tab_type == PadEditor.TAB_IDS[2])
			return new TextPadEditor(tab_type, panel, editable);
		else if (tab_type == PadEditor.TAB_IDS[3])
			return new PadStyleEditor(tab_type, panel, editable);
		else if (tab_type == PadEditor.TAB_IDS[0])
			return new ControlEditPanel(tab_type, panel, editable);
		else if (tab_type == PadEditor.TAB_IDS[5])
			return new PresetsPage(tab_type, panel, editable);
		return new PadBuilder(tab_type, panel, editable);
	}
	
	/**
	 * tab_type is not stored; only the panel and the editable flag are kept.
	 */
	PadBuilder(int tab_type, ViewGroup panel, boolean editable) {
		this.rootView = panel;
		this.isEditable = editable;
	}
	
	boolean isLabelOrLed(String type) {
		return type.equalsIgnoreCase("label") || type.equalsIgnoreCase("led");
	}
	
	boolean isLabelOrDrumpad(String type) {
		return type.equalsIgnoreCase("label") || type.equalsIgnoreCase("drumpad");
	}
	
	boolean isPlainButton(String type) {
		// "button" passes, while "drumpad" counts as a button type but is dropped by the "rumpad"
		// check; these substring checks are case-sensitive.
		return isButtonType(type) && type.indexOf("ransport") < 0 && type.indexOf("rumpad") < 0;
	}
	
	boolean isNotNone(String type) {
		return type.toLowerCase().indexOf("none") < 0;
	}
	
	boolean isContinuousControl(String type) {
		// Sliders other than drawbars, plus wheel types: "fader" and "encoder" pass, "drawbar"
		// does not.
		return (isSliderType(type) && type.toLowerCase().indexOf("drawbar") < 0) || isWheelType(type);
	}
	
	boolean isPitchOrFader(String type) {
		// A type containing "group" is rejected even when it also contains "fader" or "pitch".
		return (type.toLowerCase().indexOf("fader") != -1 ||
				type.toLowerCase().indexOf("pitch") != -1 ||
				type.toLowerCase().indexOf("xypad") != -1) && !isGroup(type);
	}
	
	boolean isDrawbar(String type) {
		return type.toLowerCase().indexOf("drawbar") != -1;
	}
	
	boolean isButtonType(String type) {
		return type.equalsIgnoreCase("button") || type.indexOf("rumpad") != -1;
	}
	
	boolean isDrumpad(String type) {
		return type.equalsIgnoreCase("drumpad");
	}
	
	boolean isXypad(String type) {
		return type.equalsIgnoreCase("xypad");
	}
	
	boolean isEncoder(String type) {
		return type.equalsIgnoreCase("encoder");
	}
	
	boolean isGroup(String type) {
		return type.toLowerCase().indexOf("group") != -1;
	}
	
	boolean isSliderType(String type) {
		return type.equalsIgnoreCase("drawbar") || type.equalsIgnoreCase("pitchwheel") || type.toLowerCase().indexOf("fader") != -1;
	}
	
	boolean isWheelType(String type) {
		return type.equalsIgnoreCase("encoder") || type.equalsIgnoreCase("scrubwheel") || type.equalsIgnoreCase("jogwheel");
	}
	
	boolean isDrumpadKind(String type) {
		return type.equalsIgnoreCase("drumpad");
	}
	
	boolean isTitledType(String type) {
		// Unlike most checks here this one is case-sensitive, so "Button" does not match.
		return type.indexOf("button") != -1 || type.indexOf("drumpad") != -1 || type.indexOf("label") != -1;
	}
	
	void attach(EditableSubActivity esa, PadEditor pb) {
		this.activity = esa;
		// maxValue is copied from the activity's mode when attached and is not refreshed
		// afterwards.
		this.maxValue = esa.mode;
		this.editor = pb;
	}
	
	/**
	 * Must run before getMidi or getIntAttribute, which read element.
	 */
	void bind(Element el, int idx, final PadStore pad) {
		this.element = el;
		this.index = idx;
		this.isLaunchPad = pad instanceof LaunchPad;
		this.padWidget = pad;
	}
	
	byte[] getMidi(int idx) {
		// Index 0 reads attribute "midi" and index 2 reads "midi_2". When parsing gives null,
		// three 0xff bytes come back, which getControlType rates 0.
		String matt = "midi" + (idx == 0 ? "" : "_"+idx);
		byte[] midi = DeviceUtils.parseBytes(element.getAttribute(matt));
		if (midi == null) {
			midi = new byte[]{(byte)0xff, (byte)0xff, (byte)0xff};
		}
		return midi;
	}
	
	boolean isContinuousType(String type) {
		return type.toLowerCase().indexOf("fader") != -1 || type.toLowerCase().indexOf("pitch") != -1 || type.toLowerCase().indexOf("encoder") != -1 || type.toLowerCase().indexOf("xypad") != -1;
	}
		
	/** Control change messages with a value byte of 0..3 yield 1 or 2, everything else 0 */
	int getControlType(byte[] midi) {
		// Example: {0xB0, 7, 2} has status nibble 176 and value 2, so the result is 2; value 0 or
		// 3 gives 1. midi[2] is a signed byte, so values from 0x80 up compare as negative and give
		// 1.
		if ((midi[0]&0xf0)==176 && midi[2]<=3) {
			return midi[2]<1 || midi[2]==3 ? 1 : 2;
		} else {
			return 0;
		}
		
	}
	
	void setRowVisible(int row_id, boolean visible, int gone) {
		try {
			// Shows or hides the view and, unless it is a CheckBox or LinearLayout, the TextView
			// just before it in its parent. gone picks the hidden state, and a missing id or view
			// at index 0 is passed over.
			View o = rootView.findViewById(row_id);
			o.setVisibility(visible ? View.VISIBLE : gone);
			
			if (o instanceof CheckBox || o instanceof LinearLayout) {
				return;
			}
			ViewGroup row = (ViewGroup)o.getParent(); 
			o = row.getChildAt(row.indexOfChild(o)-1);
			if (o != null)
				if (o instanceof TextView)
					o.setVisibility(visible ? View.VISIBLE : gone);
				
		} catch (Exception e) {}
	}
	
	void setTitle(int type, String title) {
		// The title field is looked up in rootView's parent. A title whose first byte in the
		// default charset is 0xef also gets typeface 3.
		View field = ((ViewGroup)rootView.getParent()).findViewById(R.id.pad_title);
		if (field instanceof EditText) {
			if (title.length() > 0 && (title.getBytes()[0]&0xff) == 0xef) {
				((EditText)field).setTypeface(ObjectTunnel.getTypeface(rootView.getContext(), 3));
			}
			((EditText)field).setText(title);
		}
	}
	
	int getIntAttribute(String att, int def) {
		// Returns def when the attribute is absent or not a decimal int: "12" gives 12, "abc"
		// gives def.
		if (!element.hasAttribute(att)) {
			return def;
		}
		try {
			return Integer.parseInt(element.getAttribute(att));
		} catch (NumberFormatException nfe) {
			return def;
		}
	}
	
	int getDefaultType() {
		return 0;
	}
	
	void selectSpinnerItem(Spinner spinner, String item) {
		try {
			ArrayAdapter adapter = (ArrayAdapter)spinner.getAdapter();
			// Every item is checked, so the last case-insensitive match wins; no match leaves the
			// selection unchanged.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i).toString().equalsIgnoreCase(item))
					spinner.setSelection(i);
			}
		} catch (Exception e) {}		
	}
	
	ViewGroup rootView;
	EditableSubActivity activity;
	PadEditor editor;
	Element element;
	PadStore padWidget;
	byte[] midiBytes;
	boolean isLaunchPad;
	
	boolean isEditable;
	boolean isSelected;
	boolean isVisible;
	
	int maxValue;
	int index;
	
	long timestamp;
}
