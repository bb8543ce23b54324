/*
 * Edits a pad's title and text format, stored as attributes of a DOM element. bind fills the title
 * field, using a special typeface when the title's first encoded byte is 0xef, and unpacks the tf
 * attribute into size and position spinners. getDefaultType reads the widgets back: it turns code
 * point escapes into characters, writes changed title and tf attributes and returns a state code.
 * isSelected outranks every other result.
 */
package de.rennotro.controlsurface;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import de.rennotro.android.widget.music.PadStore;
import de.rennotro.android.widget.music.TransportButton;

import org.w3c.dom.Element;

class TextPadEditor extends PadBuilder {

	TextPadEditor(int rawId, ViewGroup editorBranch, boolean lightTheme) {
		super(rawId, editorBranch, lightTheme);
	}

	@Override
	void bind(Element padElement, int index, PadStore padStore) {
		super.bind(padElement, index, padStore);
		
		try {
			String title = element.getAttribute("title");
			
			EditText pads_z = (EditText)rootView.findViewById(ViewIds.pad_title);
			if (title.length() > 0 && ((int)title.getBytes()[0]&0xff) == 0xef)
				pads_z.setTypeface(ObjectTunnel.getTypeface(rootView.getContext(), 3));
			pads_z.setText(title);
		} catch (Exception e) {}
		
		try {
			// tf packs the size index in the low 4 bits and the position above them; e.g. tf 35
			// (0x23) gives size 2... position: size 3, position 2.
			if (element.hasAttribute("tf")) {
				((Spinner)rootView.findViewById(ViewIds.pe_txt_size)).setSelection(Integer.parseInt(element.getAttribute("tf")) & 0x0F);
				((Spinner)rootView.findViewById(ViewIds.pe_txt_pos)).setSelection(Integer.parseInt(element.getAttribute("tf")) >> 4);
			} else {
				((Spinner)rootView.findViewById(ViewIds.pe_txt_size)).setSelection(0);
				((Spinner)rootView.findViewById(ViewIds.pe_txt_pos)).setSelection(0);
			}
		} catch (Exception e) {}

		// The format row is shown only for launch pads or label and drum pad types.
		setRowVisible(ViewIds.pe_txt_format, isLaunchPad || isLabelOrDrumpad(padElement.getAttribute("type")), 4);
	}
	
	boolean matchesTransportTitle(String title) {
		// Only elements whose type contains "transport" compare titles, and the stored title is
		// lowercased first.
		if (element != null && element.hasAttribute("type") &&
				element.getAttribute("type").indexOf("transport") >= 0) {
			return de.rennotro.android.widget.music.TransportButton.isSameTransport(title, element.getAttribute("title").toLowerCase());
		}
		
		return false;
	}

	@Override
	int getDefaultType() {
		int state = 4;
		String textInput = ((EditText)rootView.findViewById(ViewIds.pad_title)).getText().toString().trim();
		
		// Empty title: returns 1 if a title was removed, 0 if there was none, 2 if tf was removed
		// too, and 6 when selected.
		if (textInput == null || textInput.length() == 0) {
				if (element.hasAttribute("title")) {
					element.removeAttribute("title");
					state = 1;
				} else
					state = 0;
				if (element.hasAttribute("tf")) {
					element.removeAttribute("tf");
					state = 2;
				}
				
				if (isSelected) {isSelected = false;state = 6;}
				return state;
		}
		
		String[] unicodes = null;
		int radix = 16;
		
		// titles may be entered as code point escapes
		if (textInput.startsWith("\\u")) {
			unicodes = textInput.split("\\\\u");
		} else if (textInput.startsWith("U+")) {
			unicodes = textInput.split("U+");
		} else if (textInput.startsWith("&#x")) {
			unicodes = textInput.split("&#x");
		} else if (textInput.startsWith("&#")) {
			radix = 10;
			unicodes = textInput.split("&#");
		}
		
		if (unicodes != null) {
			textInput = "";

			for (int i = 0; i < unicodes.length; ++i) {
				try {
					unicodes[i] = unicodes[i].endsWith(";") ? unicodes[i].replace(";", "") : unicodes[i];
					textInput += new String(Character.toChars(Integer.parseInt(unicodes[i], radix)));
				} catch (IllegalArgumentException e) {
					if (unicodes[i].length() > 0)
						textInput += unicodes[i];
				}
			}
		}
		
		int titleState;
		// Writes the title unless an equal stored title or a matching transport title already
		// exists.
		if (!(element.hasAttribute("title")
				&& (element.getAttribute("title").equals(textInput) || matchesTransportTitle(textInput.toLowerCase())))) {
			element.setAttribute("title", textInput);
			titleState = 3;
		} else
			titleState = 0;
		
		int fsizeIndex = ((Spinner)rootView.findViewById(ViewIds.pe_txt_size)).getSelectedItemPosition();
		int allignIndex = ((Spinner)rootView.findViewById(ViewIds.pe_txt_pos)).getSelectedItemPosition();
		
		
		// Non-empty title: 5 means tf was removed and 4 means tf was written (even if the title
		// changed); otherwise the result is the title state, 3 or 0.
		if (fsizeIndex == 0 && allignIndex == 0) {
			if (element.hasAttribute("tf")) {
				element.removeAttribute("tf");
				state = 5;
			} else
				state = titleState;
		} else if (!element.hasAttribute("tf") ||
				!element.getAttribute("tf").equals(String.valueOf((allignIndex << 4) | fsizeIndex))) {
			element.setAttribute("tf", String.valueOf(fsizeIndex | (allignIndex << 4)));
		} else
			state = titleState;
		
		if (isSelected) {isSelected = false;state = 6;}
		
		return state;
	}
}
