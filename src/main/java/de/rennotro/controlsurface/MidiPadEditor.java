/*
 * Edits the MIDI message stored on a pad's XML element, held while editing in the inherited
 * midiBytes array, through spinners, label clicks, checkboxes and a hex text field. bind reads the
 * element's "midi" and "midi_N" attributes into per-slot backups in streamData. selectSlot then
 * saves the slot being left and calls loadSettings, which classifies the bytes and calls
 * configureEditorType to show the matching panel and fill its controls. The listeners set up in
 * the constructor patch midiBytes in place or swap in a new array. getDefaultType writes midiBytes
 * and the other slots' backups back as comma-separated hex attributes and returns a code for the
 * last change. The display format of five number spinners is kept as two-bit fields in flags,
 * saved under the "pe_flags" preference and reapplied by refreshSpinnerAdapters after attach.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import de.rennotro.cs.DrawableIds;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.android.widget.music.PadStore;

import org.w3c.dom.Element;

/**
 * Pad editor page for the MIDI message settings of a pad.
 */
public class MidiPadEditor extends PadBuilder {
	/**
	 * Three 0xFF bytes marking a slot with no message. bind stores clones of it, so the identity
	 * test in selectSlot matches only this shared array. Any copy handed out for editing must be a
	 * clone so that the marker itself is never changed.
	 */
	private static final byte[] emptyMessage = {(byte)0xFF,(byte)0xFF,(byte)0xFF};
	/**
	 * Two bits per number spinner: bits 8-9 bank MSB, 6-7 bank LSB, 4-5 program, 2-3 Data 1
	 * (pe_sp_done) and 0-1 Data 2 (pe_sp_dtwo). Value 0 is decimal, 1 hex and 2 note names.
	 * Example: 0x110 shows bank MSB and program in hex and the rest in decimal.
	 */
	private int flags;
	/**
	 * Sized to the stream count in bind. loadSettings hands an entry out as midiBytes itself, so
	 * in-place edits land in the backup directly.
	 */
	private byte[][] streamData;//Backup for more than one stream
	/**
	 * Set to -1 during bind so that selectSlot does not save the previous pad's message into the
	 * new backups.
	 */
	private int currentSlot;//The MIDI slot currently loaded; 0 is the first slot.
	/**
	 * Set by the spinner handler and applied to the pad title at the end of the same event.
	 */
	private String pendingTitle;//A title driven by the last MIDI change; null if none.

	/**
	 * Wires every listener once. They read and write the shared fields, so they only act sensibly
	 * after bind has set element and midiBytes.
	 */
	MidiPadEditor(int container, ViewGroup parent, boolean isLaunchpad) {
		super(container, parent, isLaunchpad);
		int [] slots = {
				ViewIds.midi_slot_0, ViewIds.midi_slot_1, ViewIds.midi_slot_2, ViewIds.midi_slot_3,
				ViewIds.midi_slot_4, ViewIds.midi_slot_5, ViewIds.midi_slot_6, ViewIds.midi_slot_7
		};
		for(int i = 0; i < slots.length; i++) { //one selector per stream slot, 8 at most
			TextView v = ((TextView)rootView.findViewById(slots[i]));
			// The slot index travels in the view tag, so one listener shape serves every selector.
			v.setTag(new Integer(i));
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View txt) {
					selectSlot(((Integer)txt.getTag()).intValue());
				}
			});
		}

		int [] items = {
				ViewIds.pe_sp_ch, ViewIds.pe_sp_bch, ViewIds.pe_sp_type, ViewIds.pe_sp_done, ViewIds.pe_sp_dtwo,
				ViewIds.pe_sp_bmsb,ViewIds.pe_sp_blsb, ViewIds.pe_sp_prg, ViewIds.pe_sp_daw, ViewIds.pe_sp_appnav,
				ViewIds.pe_sp_fmc, ViewIds.pe_sp_doo, ViewIds.pe_daw_txt_col, ViewIds.pe_sp_dbltap};
		// A single listener dispatches on the id of the spinner that fired. Programmatic
		// setSelection calls in loadSettings and configureEditorType can reach it as well as user
		// choices.
		for(int i = 0; i < items.length; i++) {
			((Spinner)rootView.findViewById(items[i])).setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener(){
						public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
							try{
								// Ignores events fired before a message is loaded, for example
								// while bind has midiBytes set to null.
								if(midiBytes == null) {
									DeviceUtils.logIfVerbose(1, "MIDI is null");
									return;
								}
								pendingTitle = null;
								// On a channel change only the low nibble of status bytes changes.
								// Up to three bytes, just byte 0 is patched; longer messages patch
								// every byte with bit 7 set. Example: B0 00 05 C0 03 with channel
								// index 2 becomes B2 00 05 C2 03.
								if(parentView.getId() == ViewIds.pe_sp_ch ||
										parentView.getId() == ViewIds.pe_sp_bch) {
									if(midiBytes.length <= 3) midiBytes[0] = (byte)((midiBytes[0] & 0xf0) | position);
									else {
										for(int i = 0; i < midiBytes.length; i++) {
											if((midiBytes[i] & 0x80) != 0) midiBytes[i] = (byte)((midiBytes[i] & 0xf0) | position);
										}
									}
								}
								else if(parentView.getId() == ViewIds.pe_sp_type) {
									// Type choices are matched by label substring. The
									// non-standard ones hand over to configureEditorType, which
									// converts midiBytes and switches panels, and they return
									// before the status arithmetic below.
									String sel = parentView.getSelectedItem().toString();
									if(sel.indexOf("Data Off") != -1) {
										// For the data offset type, configureEditorType installs
										// the 0xFF,34 command when the message is not a command
										// yet. The offset spinner is then reset to its first
										// entry.
										configureEditorType(6, padWidget, 0);
										((Spinner)rootView.findViewById(ViewIds.pe_sp_doo)).setSelection(0);
										return;
									}
									else if(sel.indexOf("MIDI Channel") != -1) {
										configureEditorType(5, padWidget, 0);
										((Spinner)rootView.findViewById(ViewIds.pe_sp_fmc)).setSelection(0);
										((CheckBox)rootView.findViewById(ViewIds.pe_mcdoo_all)).setChecked(false);
										((CheckBox)rootView.findViewById(ViewIds.pe_mcdoo_offset)).setChecked(false);
										return;
									}
									else if(sel.indexOf("App Navigation") != -1) {
										configureEditorType(4, padWidget, 0);
										((Spinner)rootView.findViewById(ViewIds.pe_sp_appnav)).setSelection(0);
										return;
									}
									else if(sel.indexOf("DAW Control") != -1) {
										configureEditorType(3, padWidget, 0);
										((Spinner)rootView.findViewById(ViewIds.pe_sp_daw)).setSelection(0);
										return;
									}
									else if(sel.indexOf("Sysex") != -1) {// selected type: sysex -> hex entry
										configureEditorType(2, padWidget, 0);
										return;
									}
									else if(sel.indexOf("Bank") != -1)  {
										// Program 0 with LSB entry 128 (none) matches the
										// five-byte bank plus program default that
										// configureEditorType installs.
										configureEditorType(1, padWidget, 0);
										((Spinner)rootView.findViewById(ViewIds.pe_sp_bmsb)).setSelection(0); 
										((Spinner)rootView.findViewById(ViewIds.pe_sp_blsb)).setSelection(128);
										((Spinner)rootView.findViewById(ViewIds.pe_sp_prg)).setSelection(0);
										return;
									} else if(sel.indexOf("RPN") != -1) {
										// Both labels contain "RPN", so the absence of "NRPN"
										// picks RPN (8); otherwise NRPN (7) is used.
										configureEditorType(sel.indexOf("NRPN") == -1 ? 8 : 7, padWidget, 0);
										return;
									} else if(sel.indexOf("Disable") != -1) {
										// Takes a copy of the static marker array, so edits leave the marker as it is.
										midiBytes = emptyMessage.clone();
										configureEditorType(-2, padWidget, 0);
										return;
									}
									// Standard types. Labels starting with "Prg" or "Ch." are the
									// two-byte messages (program change, channel pressure), which
									// have no second data byte.
									boolean program = sel.indexOf("Prg") == 0 || sel.indexOf("Ch.") == 0;

									rootView.findViewById(ViewIds.midi_text_3).setVisibility(program ? View.INVISIBLE : View.VISIBLE);
									rootView.findViewById(ViewIds.pe_sp_dtwo).setVisibility(program ? View.INVISIBLE : View.VISIBLE);
									// Length follows the type. Two-byte types keep status and Data
									// 1. Any longer message, such as an NRPN sequence, collapses
									// to status, 64, 127. Short messages moving to a three-byte
									// type get 127 appended, so C0 05 switched to a three-byte
									// type becomes C0 05 7F before its status is set.
									if(program && midiBytes.length > 2) midiBytes = new byte[] {midiBytes[0], midiBytes[1]};									
									else if(midiBytes.length > 3) midiBytes = new byte[] {midiBytes[0], (byte)0x40, (byte)0x7f};
									else if(!program && midiBytes.length < 3) midiBytes = new byte[] {midiBytes[0], midiBytes.length > 1 ? midiBytes[1] : (byte)0x40, (byte)0x7f};

									// A label without "Data" means the bank or NRPN/RPN panel is
									// showing, so the standard panel is restored first. The bytes
									// are at most three long at this point, so configureEditorType
									// keeps them.
									if(((TextView)rootView.findViewById(ViewIds.midi_text_3)).getText().toString().indexOf("Data") < 0) configureEditorType(0, padWidget, 0);
									// The first list entry tells which type list is loaded: the
									// list starting at "Poly" begins at status nibble 0xA, the
									// other at 0x8. Example: position 1 in the Poly list gives
									// (1+10)<<4 = 0xB0, ORed with the kept channel nibble.
									int v = parentView.getItemAtPosition(0).toString().startsWith("Poly") ? 10 : 8;
									midiBytes[0] = (byte)(((position + v) << 4) | (midiBytes[0] & 0xF));
								} 
								else if(parentView.getId() == ViewIds.pe_sp_done) {
									// NRPN/RPN messages are at least 9 bytes long. Index 2 holds
									// the parameter number MSB (the value after controller 99 or
									// 101) and index 4 holds the LSB.
									if(midiBytes.length >= 9) midiBytes[2] = (byte)position;//RPN/NRPN
									else midiBytes[1] = (byte)position;
								}
								else if(parentView.getId() == ViewIds.pe_sp_dtwo) {
									if(midiBytes.length >= 9) midiBytes[4] = (byte)position;//RPN/NRPN
									else {
										// A two-byte message grows to three bytes before Data 2 is
										// written, and Data 1 is kept.
										if(midiBytes.length < 3) midiBytes = new byte[] {midiBytes[0], (midiBytes.length == 2 ? midiBytes[1] : 0), 0}; 
										midiBytes[2] = (byte)position;
									}
								}
								else if(parentView.getId() == ViewIds.pe_sp_bmsb) midiBytes[2] = (byte)position;
								else if(parentView.getId() == ViewIds.pe_sp_blsb || parentView.getId() == ViewIds.pe_sp_prg) {//bank select LSB or program; 128 means none
									Spinner blsb = ((Spinner)rootView.findViewById(ViewIds.pe_sp_blsb));
									Spinner prog = ((Spinner)rootView.findViewById(ViewIds.pe_sp_prg));
									int bl = blsb.getSelectedItemPosition();
									int pr = prog.getSelectedItemPosition();
									// Size is 3 for bank MSB alone, plus 2 for an LSB and plus 2
									// for a program. Example: LSB 128 (none) with program 5 gives
									// size 5: status, 0, MSB, 0xC0 with the channel, then 5. Bytes
									// 0 to 2 are copied as they are.
									int size = bl < 128 ? 5 : 3;
									if(pr < 128) size += 2;
									// Seven bytes: the bank MSB controller, then controller 0x20
									// with the LSB, then a program change on the same channel.
									if(size == 7)
										midiBytes = new byte[] {midiBytes[0], midiBytes[1], midiBytes[2], (byte)0x20, (byte)bl, (byte)(0xc0 | (midiBytes[0] & 0x0f)), (byte)pr};
									else if(size == 5) midiBytes = new byte[] {midiBytes[0], midiBytes[1], midiBytes[2], (byte)(bl < 128 ? 0x20 : 0xc0 | (midiBytes[0] & 0x0f)), (byte)(bl < 128 ? bl : pr)};
									else if(size == 3) midiBytes = new byte[] {midiBytes[0], midiBytes[1], midiBytes[2]};
								}
								else if(parentView.getId() ==  ViewIds.pe_sp_daw) {
									// The DAW command id follows the pad kind and the editor's
									// control flavour, with the same choice as the initial setup
									// in configureEditorType. Launchpads use 16. Other pads use 20
									// or 16 when editable now, otherwise 18, 19, 21 or 17.
									int daw = 16;
									if(!isLaunchPad) {
										daw = 17;
										if(editor.isEditableNow()) {
											if(editor.isLcdControl()) daw = 20;
											else daw = 16;
										} else if(editor.isEncoderControl()) daw = 18;
										else if(editor.isLevelMeterControl()) daw = 19;
										else if(editor.isTimecodeControl()) daw = 21;
									}
									midiBytes[1] = (byte)daw;
									// LCD commands pack one value byte: bit 7 comes from the ext
									// checkbox, bits 4 to 6 hold the row from this spinner, and
									// bits 0 to 3 the text colour. Example: row 2, colour 3 and
									// ext on give 0x80|0x20|0x03 = 0xA3.
									if(daw == 20) {
										midiBytes[2] = (byte)((((CheckBox)rootView.findViewById(ViewIds.pe_midi_daw_ext)).isChecked() ? 1 << 7 : 0)| 
												(byte)(position << 4 | ((Spinner)rootView.findViewById(ViewIds.pe_daw_txt_col)).getSelectedItemPosition()));
										return;
									}
									midiBytes[2] = (byte)position;
									// Command 16 takes its title from name list 5 only if the pad
									// has no title yet or still carries a preset name, so titles
									// the user typed stay.
									if(daw == 16 && (element == null || !element.hasAttribute("title") || editor.isPresetName(element.getAttribute("title")))) 
										pendingTitle = ObjectTunnel.getInstance().getNames(5)[position];
									else if(daw == 17) {
										pendingTitle = "MCU/HUI";
										// Command 17 carries the double-tap choice in bits 4 and
										// 5, above the selected index.
										midiBytes[2] |= ((Spinner)rootView.findViewById(ViewIds.pe_sp_dbltap)).getSelectedItemPosition() << 4; 
									}
									else if(daw == 18) pendingTitle = null;
								}
								else if(parentView.getId() ==  ViewIds.pe_sp_appnav) {
									midiBytes[1] = (byte)0x20;
									// App navigation command 0x20 stores the navigation code for
									// the chosen entry, not the list index; loadSettings maps it
									// back with navigationIndex.
									midiBytes[2] = (byte)activity.navigationCodes[position];
									pendingTitle = activity.navigationTitles[position];
								}
								else if(parentView.getId() ==  ViewIds.pe_sp_fmc) {
									midiBytes[1] = (byte)33;
									// Global channel command 33: bits 0 to 4 hold the channel
									// index, and bits 5 and 6 mirror the two checkboxes. Example:
									// index 3 with both boxes checked gives 3|0x20|0x40 = 0x63.
									midiBytes[2] = (byte)position;
									if(((CheckBox)rootView.findViewById(ViewIds.pe_mcdoo_all)).isChecked()) midiBytes[2] |= 1 << 5;
									if(((CheckBox)rootView.findViewById(ViewIds.pe_mcdoo_offset)).isChecked()) midiBytes[2] |= 1 << 6;
									// Index 16 gets the title "Org.Ch."; other indexes get "Ch."
									// plus the one-based number, so index 2 gives "Ch.3".
									if(parentView.getSelectedItemPosition() == 16) pendingTitle = "Org.Ch.";
									else pendingTitle = "Ch."+(parentView.getSelectedItemPosition()+1);
								}
								else if(parentView.getId() ==  ViewIds.pe_sp_doo) {
									midiBytes[1] = (byte)34;
									midiBytes[2] = (byte)position;
									pendingTitle = "Offs." + parentView.getSelectedItemPosition() ;
								}
								else if(parentView.getId() ==  ViewIds.pe_daw_txt_col) {
									// A colour change keeps the row from the DAW spinner in bits 4
									// to 6 and rebuilds the byte the same way the DAW branch does
									// for command 20.
									int pos = position | (((CheckBox)rootView.findViewById(ViewIds.pe_midi_daw_ext)).isChecked() ? 1 << 7 : 0);
									midiBytes[2] = (byte)((((Spinner)rootView.findViewById(ViewIds.pe_sp_daw)).getSelectedItemPosition() << 4) | pos);
								}
								else if(parentView.getId() ==  ViewIds.pe_sp_dbltap) {
									// 0xCF clears only bits 4 and 5. Example: 0x13 with double-tap
									// position 2 becomes 0x23.
									midiBytes[2] = (byte)((midiBytes[2] & 0xCF) | (position << 4));
								}
								// The title is written only for titled pad types, then cleared so
								// the next event starts without one.
								if(pendingTitle != null) {
									if(isTitledType(element.getAttribute("type"))) setTitle(ViewIds.pad_title, pendingTitle);
									pendingTitle = null;
								}
							} catch(Exception e) {e.printStackTrace();}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parentView) {}
					}
					);
		}

		// Clicking a column label cycles the number format of the spinner below it by swapping its
		// adapter, and records the format in flags.
		View.OnClickListener lst = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String txt = ((TextView)v).getText().toString();
					if(txt.length() == 0) return;
					// The label text picks the spinner. Under midi_text_2, "Data 1" or "P.Nr.MSB"
					// mean Data 1 and "Bank LSB" means bank LSB. Under midi_text_3, "Data 2" or
					// "P.Nr.LSB" mean Data 2, and anything else means program. midi_text_1 is
					// ignored while it reads "Type" and otherwise means bank MSB.
					Spinner sd = (txt.startsWith("Data") || txt.endsWith("MSB")) ? ((Spinner)rootView.findViewById(ViewIds.pe_sp_done)) : ((Spinner)rootView.findViewById(ViewIds.pe_sp_blsb));
					if(v.getId() == ViewIds.midi_text_3) sd =  ((Spinner)rootView.findViewById(txt.startsWith("Data") || txt.endsWith("LSB") ? ViewIds.pe_sp_dtwo : ViewIds.pe_sp_prg));
					if(v.getId() == ViewIds.midi_text_1) {
						if(txt.startsWith("Type")) return;
						else  sd = ((Spinner)rootView.findViewById(ViewIds.pe_sp_bmsb));
					}
					// Restored after the adapter swap, so the same entry index stays selected
					// while only its display changes.
					int pos = sd.getSelectedItemPosition();//current position
					String[] s;

					// Bank and program spinners toggle between the decimal and hex "plus" lists,
					// which both carry the extra none entry.
					if(sd.getId() == ViewIds.pe_sp_bmsb || sd.getId() == ViewIds.pe_sp_blsb || sd.getId() == ViewIds.pe_sp_prg) {
						if(sd.getAdapter().getItem(0).toString().indexOf("0x") == 0) {
							s = rootView.getResources().getStringArray(ResourceIds.midiValues_plus);
							if(sd.getId() == ViewIds.pe_sp_bmsb) flags &= ~(3 << 8);
							else if(sd.getId() == ViewIds.pe_sp_blsb) flags &= ~(3 << 6);
							else flags &= ~(3 << 4);
						} else {
							s = rootView.getResources().getStringArray(ResourceIds.midiValues_hex_plus);
							// Setting both bits and flipping bit 9 leaves 01 in bits 8 and 9,
							// which is the hex mode.
							if(sd.getId() == ViewIds.pe_sp_bmsb) flags = (flags | (3 << 8)) ^ (1 << 9);
							else if(sd.getId() == ViewIds.pe_sp_blsb) flags = (flags & ~(3 << 6)) | (1 << 6);
							else  flags = (flags & ~(3 << 4)) | (1 << 4);
						}
					} else {
						// Data spinners cycle decimal, hex and note names for Data 1, and decimal
						// and hex for Data 2. The current format is detected from the first entry:
						// "0x" means hex and "C" means notes.
						boolean lsb = v.getId() == ViewIds.midi_text_2;
						s = rootView.getResources().getStringArray(ResourceIds.midiValues_hex);
						int mode = 0;
						if(sd.getAdapter().getItem(0).toString().indexOf("0x") == 0) {
							if(lsb) {
								s = rootView.getResources().getStringArray(ResourceIds.notes);
								mode = 2;
							}
							else {
								s = rootView.getResources().getStringArray(ResourceIds.midiValues_dec);
							}
						}
						else if(sd.getAdapter().getItem(0).toString().indexOf("C") == 0)  {
							s = rootView.getResources().getStringArray(ResourceIds.midiValues_dec);
						} else mode = 1;
						// Data 1 (midi_text_2) uses bits 2 and 3 and Data 2 uses bits 0 and 1; the
						// matching pair is cleared and the new mode written. Example: Data 1
						// switching from hex to notes puts 10 in bits 2-3, adding 0x8.
						flags = (lsb ? flags & ~(3 << 2) : flags & ~(3 << 0)) | (mode << (lsb ? 2 : 0));
					}

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, s);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sd.setAdapter(adapter);
					sd.setSelection(pos);
					// Saved so the choice persists; attach reads it back.
					activity.putPref("pe_flags", flags);
				} catch(Exception e) {e.printStackTrace();}
			}
		};

		rootView.findViewById(ViewIds.midi_text_1).setOnClickListener(lst);
		rootView.findViewById(ViewIds.midi_text_2).setOnClickListener(lst);
		rootView.findViewById(ViewIds.midi_text_3).setOnClickListener(lst);

		// Resets the message to a default and redraws the standard panel. The default is CC 7
		// value 127 for a non-launchpad stream that is not editable, otherwise note 36 velocity
		// 127. Bit 0 of fl marks an editable stream, which picks the type list in
		// configureEditorType.
		View.OnClickListener revert = new View.OnClickListener() {
			public void onClick(View v) {
				int editable = editor.isStreamEditable(currentSlot) ? 1 : 0;
				int fl = !editor.hasEditableControl() ? editable | 4 : editable;
				midiBytes = !isLaunchPad && editable == 0 ? new byte[] {(byte)0xB0,7,127} : new byte[] {(byte)0x90,36,127};
				configureEditorType(0, padWidget, fl);
			}
		};
		// The same reset is wired to three revert buttons.
		rootView.findViewById(ViewIds.pe_midi_freerev).setOnClickListener(revert);
		rootView.findViewById(ViewIds.pe_midi_bpcrev).setOnClickListener(revert);
		rootView.findViewById(ViewIds.pe_midi_syxrev).setOnClickListener(revert);

		// The checkboxes set or clear bit 5 (all) and bit 6 (offset) of the value byte, the layout
		// written by the global channel spinner branch. The clearing masks also clear bit 7.
		CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton v, boolean ck) {
				if(midiBytes == null || midiBytes.length < 2) return;
				if(v.getId() == ViewIds.pe_mcdoo_all) {
					if(ck) midiBytes[2] |= 1 << 5;
					else midiBytes[2] &= 0x5f;
				} else if (v.getId() == ViewIds.pe_mcdoo_offset) {
					if(ck) midiBytes[2] |= 1 << 6;
					else midiBytes[2] &= 0x3f;
				}
			}
		};
		((CheckBox)rootView.findViewById(ViewIds.pe_mcdoo_all)).setOnCheckedChangeListener(occl);
		((CheckBox)rootView.findViewById(ViewIds.pe_mcdoo_offset)).setOnCheckedChangeListener(occl);	
		((CheckBox)rootView.findViewById(ViewIds.pe_midi_daw_ext)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Bit 7 of the LCD value byte is the ext flag, kept in step with the text colour and
			// DAW spinner branches.
			public void onCheckedChanged(CompoundButton v, boolean ck) {
				if(ck) midiBytes[2] |= (byte)(1 << 7);
				else midiBytes[2] &= ~(1 << 7);
			}
		});

		//older platforms use the legacy button drawables
		if(Build.VERSION.SDK_INT < 21) {
			// Exceptions here are swallowed, so a missing view leaves the default drawables in
			// place.
			try {
				((CheckBox)rootView.findViewById(ViewIds.pe_midi_daw_ext)).setButtonDrawable(DrawableIds.oldcheckbox);
				((RadioButton)rootView.findViewById(ViewIds.radio_mom)).setButtonDrawable(DrawableIds.oldradiobutton);
				((RadioButton)rootView.findViewById(ViewIds.radio_tog)).setButtonDrawable(DrawableIds.oldradiobutton);
				((RadioButton)rootView.findViewById(ViewIds.radio_sin)).setButtonDrawable(DrawableIds.oldradiobutton);
			} catch (Exception e) {}
		}

	}

	/**
	 * Reapplies the saved formats in flags to the five value spinners. An adapter is rebuilt only
	 * when its first entry or its length does not fit the wanted list, and the selected index is
	 * carried over as in the label click handler.
	 */
	private void refreshSpinnerAdapters() {
		try {
			int [] items = {
					ViewIds.pe_sp_bmsb,ViewIds.pe_sp_blsb, ViewIds.pe_sp_prg, ViewIds.pe_sp_done, ViewIds.pe_sp_dtwo
			};
			for(int i = 0; i < items.length; i++) {
				Spinner sd = ((Spinner)rootView.findViewById(items[i]));
				int pos = sd.getSelectedItemPosition();//current position
				String[] s = null;
				boolean upToDate = false;
				Resources r = rootView.getContext().getResources(); 
				// Spinner i reads the two bits starting at 8 - 2i: bank MSB at 8, bank LSB at 6,
				// program at 4, Data 1 at 2 and Data 2 at 0.
				switch((flags >> (8 - (i * 2))) & 3) {
				case 0://dec
					upToDate = sd.getAdapter().getItem(0).toString().equals("0");
					// The first three entries (bank MSB/LSB and program) use the "plus" lists with
					// the extra none entry, as the click handler does.
					s = r.getStringArray(i <= 2 ? ResourceIds.midiValues_plus : ResourceIds.midiValues_dec);
					break;
				case 1://hex
					upToDate = sd.getAdapter().getItem(0).toString().indexOf("0x") == 0;
					s = r.getStringArray(i <= 2 ? ResourceIds.midiValues_hex_plus : ResourceIds.midiValues_hex);
					break;
				case 2://notes
					upToDate = sd.getAdapter().getItem(0).toString().indexOf("C") == 0;
					s = r.getStringArray(ResourceIds.notes);
					break;
				}
				// The length check also catches a list in the right format but the wrong size,
				// such as one with or without the extra none entry.
				if(!upToDate || sd.getAdapter().getCount() != s.length){
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, s);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sd.setAdapter(adapter);
					sd.setSelection(pos);
				}
			}
		}catch(Exception e) {}
	}

	/**
	 * Whether the pad element stores a MIDI message for the given slot.
	 * @param slot The slot to query.
	 * @return true if the element has an attribute for this slot.
	 */
	boolean hasSlotMidi(int slot) {
		// Slot 0 uses the plain "midi" attribute and slot N uses "midi_N". The check reads the
		// element, not the backups, so unsaved edits in streamData do not count.
		String id = slot == 0 ? "midi" : "midi_"+slot;
		if(element != null && element.hasAttribute(id)) return true;
		return false;
	}

	/**
	 * Makes the given slot current: keeps the message of the slot being left,
	 * updates the slot labels and loads the settings of the new slot.
	 * @param slot
	 */
	void selectSlot(int slot) {
		// The message being left is copied into its own backup array. A fresh array is made when
		// the backup is missing, is the shared marker or has another length, so the marker is
		// never written and replaced messages are stored in full. This step is skipped while
		// currentSlot is -1 during bind.
		if(currentSlot >= 0 && midiBytes != null && editor.getStreamCount() > 1) {//keep the message of the slot being left
			if(streamData[currentSlot] == null || streamData[currentSlot] == emptyMessage || streamData[currentSlot].length != midiBytes.length) streamData[currentSlot] = new byte[midiBytes.length];
			System.arraycopy(midiBytes, 0, streamData[currentSlot], 0, midiBytes.length);
		}
		currentSlot = slot;

		try {
			LinearLayout layout = ((LinearLayout)rootView.findViewById(ViewIds.midi_slots));
			// All eight labels are recoloured: the current slot gets light grey with black text,
			// slots with a stored attribute get dark grey, and empty ones are transparent.
			for(int i = 0; i < 8; i++) {
				TextView t = (TextView)layout.getChildAt(i);
				boolean hasSlot = hasSlotMidi(i);
				t.setBackgroundColor(i == currentSlot ? 0xff888888 : (hasSlot ? 0xff222222 : 0x00000000));
				t.setTextColor(i == currentSlot ? 0xff000000 : (hasSlot ? 0xff888888 : 0xff555555));
			}
		} catch (Exception e) {}
		// loadSettings loads the new slot and prefers its backup over the attribute.
		loadSettings();
	}

	@Override
	void attach(EditableSubActivity parent, PadEditor editor) {
		super.attach(parent, editor);
		// Format flags come from preferences first. The refresh is posted to the view's queue, so
		// it runs after attach returns.
		flags = activity.getIntPref("pe_flags", 0);
		rootView.post(new Runnable(){
			@Override
			public void run() {
				refreshSpinnerAdapters();
			}	
		});
	}

	void loadSettings() {
		try {
			// There is nothing to load without an element unless a backup exists for the slot.
			if(element == null && (streamData == null || streamData[currentSlot] == null)) return;
			String id = currentSlot == 0 ? "midi" : "midi_"+currentSlot;
			// The backup array itself becomes midiBytes, so later in-place edits also change the
			// backup.
			midiBytes = streamData != null && streamData[currentSlot] != null ? streamData[currentSlot] : MidiMapIO.getBytesAttribute(element, id);
			// Bit 0 marks an editable stream, which decides the status offset for the type spinner
			// below.
			int fl = editor.isStreamEditable(currentSlot) ? 1 : 0;
			if(fl == 1 && !editor.hasEditableControl()) fl |= 4;
			// Missing, empty or all-white bytes count as unconfigured and show the Not Set panel.
			if(midiBytes == null || midiBytes.length == 0 || DeviceUtils.isAllWhite(midiBytes)) {//unconfigured
				configureEditorType(-2, padWidget, fl);
			}
			else if((midiBytes.length <= 3 && (midiBytes[0] & 0xFF) < 0xf0)// < 240
					|| (midiBytes[0] & 0xFF) < 0xf0 && DeviceUtils.isRunningStatusSequence(midiBytes) && !DeviceUtils.isBankSelect(midiBytes)) {// Note ~ Controller/ChnPressure
				// Standard single byte data: find out if NRPN line, too
				boolean nrpn = (midiBytes.length >= 9) &&
						midiBytes[1] == (byte)99 && midiBytes[3] == (byte)98;
				// RPN uses controllers 101 and 100 where NRPN uses 99 and 98, at the same
				// positions 1 and 3.
				boolean rpn = (midiBytes.length >= 9) &&
						midiBytes[1] == (byte)101 && midiBytes[3] == (byte)100;
				if(nrpn || rpn) {
					configureEditorType(nrpn ? 7 : 8, padWidget, 0);
					((Spinner)rootView.findViewById(ViewIds.pe_sp_ch)).setSelection(midiBytes[0] & 0x0f);
				} else {
					configureEditorType(0, padWidget, fl);
					((Spinner)rootView.findViewById(ViewIds.pe_sp_ch)).setSelection(midiBytes[0] & 0x0f);
					((Spinner)rootView.findViewById(ViewIds.pe_sp_type)).setSelection(((midiBytes[0] & 0xFF) >> 4) - (isLaunchPad | (fl & 1) != 0 ?  8 : 10));
					((Spinner)rootView.findViewById(ViewIds.pe_sp_done)).setSelection(midiBytes[1]);

					if(midiBytes.length > 2) ((Spinner)rootView.findViewById(ViewIds.pe_sp_dtwo)).setSelection(midiBytes[2]);
					// A stored mode of 1 checks the toggle radio and any other non-zero value
					// checks the single radio.
					if(isLaunchPad && element.hasAttribute("mode")) {
						int m = Integer.parseInt(element.getAttribute("mode"));
						if(m != 0) ((RadioGroup)rootView.findViewById(ViewIds.pmode)).check(
								m == 1 ? ViewIds.radio_tog : ViewIds.radio_sin);
					}
				}
			}
			else if(midiBytes.length <= 7 && DeviceUtils.isBankSelect(midiBytes)) {
				configureEditorType(1, padWidget, fl);
				((Spinner)rootView.findViewById(ViewIds.pe_sp_bch)).setSelection(midiBytes[0] & 0x0f);
				((Spinner)rootView.findViewById(ViewIds.pe_sp_bmsb)).setSelection(midiBytes[2]);

				if(midiBytes.length == 3) {//only MSB
					((Spinner)rootView.findViewById(ViewIds.pe_sp_blsb)).setSelection(128);
					((Spinner)rootView.findViewById(ViewIds.pe_sp_prg)).setSelection(128);
				} else if(midiBytes.length == 5) {//only one of LSB and Program
					// In a five-byte message, byte 3 is either controller 0x20 (bit 7 clear, the
					// LSB follows) or a program change status (bit 7 set).
					if((midiBytes[3] & 0x80) == 0) {//LSB
						((Spinner)rootView.findViewById(ViewIds.pe_sp_blsb)).setSelection(midiBytes[4]);
						((Spinner)rootView.findViewById(ViewIds.pe_sp_prg)).setSelection(128);
					} else {//program
						((Spinner)rootView.findViewById(ViewIds.pe_sp_blsb)).setSelection(128);
						((Spinner)rootView.findViewById(ViewIds.pe_sp_prg)).setSelection(midiBytes[4]);
					}
				} else if(midiBytes.length == 7) {//both
					((Spinner)rootView.findViewById(ViewIds.pe_sp_blsb)).setSelection(midiBytes[4]);
					((Spinner)rootView.findViewById(ViewIds.pe_sp_prg)).setSelection(midiBytes[6]);
				}
			}
			else if((midiBytes[0] & 0xFF) >= 0xf0 && (midiBytes[0] & 0xFF) < 0xff) {//SYSEX
				// Status bytes 0xF0 to 0xFE go to the free-entry panel as space-separated hex,
				// with the byte count in the title.
				configureEditorType(2, padWidget, fl);
				((EditText)rootView.findViewById(ViewIds.pe_midi_freeentry)).setText(DeviceUtils.toHexString(midiBytes, " ", false));
				((TextView)rootView.findViewById(ViewIds.pe_syxtitle)).setText("Sysex, " + midiBytes.length + " bytes");
			}
			else if((midiBytes[0] & 0xFF) == 0xff && (midiBytes[1] < 20 || midiBytes[1] == 21)) {//DAW Control
				configureEditorType(3, padWidget, fl);
				int pos = midiBytes[2] & 0xFF;
				// MCU/HUI (17) keeps the list index in the low nibble and the double-tap choice in
				// bits 4 and 5. The double-tap row only shows on fader pads.
				if(midiBytes[1] == 0x11) {//MCU/HUI
					pos = midiBytes[2] & 0xf;
					rootView.findViewById(ViewIds.pe_dbltap).setVisibility(element.getAttribute("type").indexOf("fader") != -1 ? View.VISIBLE : View.GONE);
					((Spinner)rootView.findViewById(ViewIds.pe_sp_dbltap)).setSelection((midiBytes[2] >> 4) & 3);
				}
				((Spinner)rootView.findViewById(ViewIds.pe_sp_daw)).setSelection(midiBytes.length <= 2 ? 0 : pos);
			}
			else if((midiBytes[0] & 0xFF) == 0xff && midiBytes[1] == 20) {//DAW LCD
				// LCD values are split back into row (bits 4 to 6), colour (bits 0 to 3) and ext
				// flag (bit 7), the reverse of the spinner handler.
				configureEditorType(3, padWidget, 0);
				((Spinner)rootView.findViewById(ViewIds.pe_sp_daw)).setSelection((midiBytes[2] >> 4) & 7);
				((Spinner)rootView.findViewById(ViewIds.pe_daw_txt_col)).setSelection((int)midiBytes[2] & 0x0f);
				((CheckBox)rootView.findViewById(ViewIds.pe_midi_daw_ext)).setChecked((midiBytes[2] & (1 << 7)) != 0);
			}
			else if((midiBytes[0] & 0xFF) == 0xff && midiBytes[1] == 32) {//app navigation
				configureEditorType(4, padWidget, fl);
				int pos = activity.navigationIndex(midiBytes[2]);
				((Spinner)rootView.findViewById(ViewIds.pe_sp_appnav)).setSelection(pos);
			}
			else if((midiBytes[0] & 0xFF) == 0xff && midiBytes[1] == 33) {//global MIDI channel
				// The channel index is the low five bits, with bits 5 and 6 for the checkboxes.
				configureEditorType(5, padWidget, fl);
				((Spinner)rootView.findViewById(ViewIds.pe_sp_fmc)).setSelection(midiBytes[2] & 0x1f);
				((CheckBox) rootView.findViewById(ViewIds.pe_mcdoo_all)).setChecked((midiBytes[2] & (1 << 5)) != 0);
				((CheckBox)rootView.findViewById(ViewIds.pe_mcdoo_offset)).setChecked((midiBytes[2] & (1 << 6)) != 0);
			}
			else if((midiBytes[0] & 0xFF) == 0xff && midiBytes[1] == 34) {//global data offset
				configureEditorType(6, padWidget, fl);
				((Spinner)rootView.findViewById(ViewIds.pe_sp_doo)).setSelection(midiBytes[2]);
			}				
			else {
				// Anything else, such as a 0xFF command of an unknown kind, is logged and shown as
				// hex in the No Editor panel.
				DeviceUtils.logBytesLabeled(-1, "not editable ", midiBytes);
				configureEditorType(-1, padWidget, fl);
			}
			if(midiBytes != null) {
				// Status nibbles 0xC and 0xD are the two-byte program change and channel pressure
				// messages, so the Data 2 column is hidden for them.
				rootView.findViewById(ViewIds.midi_text_3).setVisibility((midiBytes[0] & 0xf0) >= 0xc0 && (midiBytes[0] & 0xf0) < 0xe0 ? View.INVISIBLE : View.VISIBLE);
				rootView.findViewById(ViewIds.pe_sp_dtwo).setVisibility((midiBytes[0] & 0xf0) >= 0xc0 && (midiBytes[0] & 0xf0) < 0xe0 ? View.INVISIBLE : View.VISIBLE);
			}

			// The rest covers launchpad-only settings: button mode and group.
			if(!isLaunchPad) return;
			((RadioButton)((RadioGroup)rootView.findViewById(ViewIds.pmode)).getChildAt(getIntAttribute("mode", 0))).setChecked(true);

			int pos[] = {0, getIntAttribute("grp", 0)};//0: group of the parent, 1: stored

			Spinner sd = ((Spinner)rootView.findViewById(ViewIds.pe_sp_grp));
			// A parent group counts only when its grp attribute is above 0.
			boolean hasParentGroup = ((Element)element.getParentNode()).hasAttribute("grp") && Integer.parseInt(((Element)element.getParentNode()).getAttribute("grp")) > 0;
			if(hasParentGroup) pos[0] = Integer.parseInt(((Element)element.getParentNode()).getAttribute("grp"));
			// The group list is rebuilt only when its first entry does not fit: "(Global)" is used
			// when a parent group exists, "None" otherwise.
			if(sd.getAdapter().getItem(0).toString().indexOf(hasParentGroup ? "(Global)" : "None") < 0) {
				String[] s = new String[9];
				if(hasParentGroup) {
					s[0] = "(Global)"; s[1] = "1"; s[2] = "2"; s[3] = "3"; s[4] = "4";
					s[5] = "5"; s[6] = "6"; s[7] = "7"; s[8] = "8";
				}
				else {
					s[0] = "None"; s[1] = "1"; s[2] = "2"; s[3] = "3"; s[4] = "4";
					s[5] = "5"; s[6] = "6"; s[7] = "7"; s[8] = "8";
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, s);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sd.setAdapter(adapter);
			}

			// With a parent group, a stored group of 0 or one equal to the parent shows as
			// (Global); otherwise the stored number is selected. Example: parent 3 with stored 3
			// selects index 0 and drops the redundant attribute, while stored 5 selects 5.
			sd.setSelection(hasParentGroup ? (pos[1] == 0 || pos[1] == pos[0] ? 0 : pos[1]) : pos[1]);
			if(hasParentGroup && pos[0] == pos[1] && element.hasAttribute("grp")) element.removeAttribute("grp");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebinds the page to a new pad element. Old backups are cleared, and the slot selector is
	 * shown only for more than one stream. Each slot's backup is filled from its attribute or from
	 * a clone of the empty marker, and then the first slot is selected.
	 */
	@Override
	void bind(Element element, int position, PadStore store){
		super.bind(element, position, store);
		pendingTitle = null;
		// A single-element array holding the slot to open first; -1 means slot 0.
		int sn[] = {-1};
		try{			
			// Entries are cleared even when the new pad has one stream, because the array is then
			// kept but not refilled, and no message of the previous pad may be loaded from it.
			if(streamData != null) {
				for(int i = 0; i < streamData.length; i++) streamData[i] = null;
			}
			int streams = editor.getStreamCount();
			ScrollView sv = ((ScrollView) rootView.findViewById(ViewIds.midi_slots_sv));
			sv.setVisibility(streams > 1 ? View.VISIBLE : View.GONE);
			if(streams > 1) {
				streamData = new byte[streams][];
				String[] streamNames = editor.getStreamNames();
				LinearLayout l = ((LinearLayout)sv.getChildAt(0));
				for(int i = 0; streams > 1 && i < 8; i++) {//8 stream slots at most
					l.getChildAt(i).setVisibility(i < streams ? View.VISIBLE : View.GONE);
					if(i < streams && hasSlotMidi(i)) {
						l.getChildAt(i).setBackgroundColor(0xff333333);
						((TextView)l.getChildAt(i)).setTextColor(0xff888888);
					}
					if(streamNames != null && i < streamNames.length) 
						((TextView)l.getChildAt(i)).setText(streamNames[i]);
					// When the pad has no "midi" attribute, the first slot with a stored "midi_N"
					// attribute is opened instead of slot 0.
					if(!element.hasAttribute("midi") && i < streams && sn[0] < 0 && element.hasAttribute("midi_"+i)) sn[0] = i;
					// Slots without an attribute get their own clone of the empty marker, so
					// editing one never touches another.
					if(i < streams) streamData[i] = element.hasAttribute(i == 0 ? "midi" : "midi_"+i) ?
							DeviceUtils.parseBytes(element.getAttribute(i == 0 ? "midi" : "midi_"+i)) : emptyMessage.clone();
				}
			} else sn[0] = -1;
		} catch(Exception e) {e.printStackTrace();}
		// Cleared so that selectSlot neither saves the previous pad's bytes nor copies them into
		// the new backups.
		currentSlot = -1;
		midiBytes = null;
		selectSlot(sn[0] >= 0 ? sn[0] : 0);
	}

	/**
	 * Prepares editor to be used for different MIDI message types.
	 * @param type: The MIDI message type: -2 not set, -1 no editor, 0 standard, 1 bank/program,
	 *            2 sysex, 3 DAW command, 4 app navigation, 5 global channel, 6 global data offset, 7 NRPN, 8 RPN.
	 * @param pd: The configured pad.
	 * @param conf: Editor flags; bit 0 set when the stream is editable.
	 */
	void configureEditorType(int type, PadStore pd, int conf) {
		// The type list is swapped only for channel messages or when there is no message.
		// Non-editable sliders get the list starting at Poly; launchpads and editable streams get
		// the list starting at Note, matching the status offsets of 10 and 8 used elsewhere. A
		// swap happens only when the other list is loaded.
		try {
			if(midiBytes == null || (midiBytes[0] & 0xFF) < 240) {
				Spinner sd = (Spinner)rootView.findViewById(ViewIds.pe_sp_type);
				if(sd.getAdapter().getItem(0).toString().indexOf("Poly") < 0 && 
						pd instanceof MultiSlider && (conf & 1) == 0) {
					ArrayAdapter<String> adapter  = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, 
							rootView.getContext().getResources().getStringArray(ResourceIds.MIDITypes_std_plus_lin));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sd.setAdapter(adapter);
				}
				else if(sd.getAdapter().getItem(0).toString().indexOf("Note") < 0 && 
						(pd instanceof LaunchPad || (conf & 1) != 0)) {
					ArrayAdapter<String> adapter  = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, 
							rootView.getContext().getResources().getStringArray(ResourceIds.MIDITypes_std_plus));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
					sd.setAdapter(adapter);
				}
			}
		}catch(Exception e) {e.printStackTrace();}

		// Extras shared between panels are hidden first, and each case below turns on only what it
		// needs.
		try {
			rootView.findViewById(ViewIds.pe_enc_hint).setVisibility(View.GONE);
			rootView.findViewById(ViewIds.pe_daw_txt_col).setVisibility(View.GONE);
			rootView.findViewById(ViewIds.pe_midi_daw_ext).setVisibility(View.GONE);
			if(!isLaunchPad) rootView.findViewById(ViewIds.pe_buttonmodes).setVisibility(View.INVISIBLE);
			((TextView)rootView.findViewById(ViewIds.midi_text_4)).setGravity(Gravity.LEFT);
			// The ids in these arrays are applied after the switch, visible first and then gone,
			// so an id listed in both ends up gone.
			int[] sVis = null;
			int[] sInvis = null;

			switch(type) {
			case 1:
				rootView.findViewById(ViewIds.pe_midi_four_cols).setVisibility(View.VISIBLE);
				rootView.findViewById(ViewIds.pe_midi_one_col).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_sysex).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_std).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_bpc).setVisibility(View.VISIBLE);
				if(isLaunchPad) rootView.findViewById(ViewIds.pe_buttonmodes).setVisibility(View.VISIBLE);
				((TextView)rootView.findViewById(ViewIds.midi_text_0)).setText("Ch.");
				((TextView)rootView.findViewById(ViewIds.midi_text_1)).setText("Bank MSB");
				((TextView)rootView.findViewById(ViewIds.midi_text_2)).setText("Bank LSB");
				rootView.findViewById(ViewIds.midi_text_3).setVisibility(View.VISIBLE);
				((TextView)rootView.findViewById(ViewIds.midi_text_3)).setText("Program");
				// Anything that is not already a bank select of at least five bytes (controller 0
				// on a 0xBn status) is replaced by bank MSB 0 plus program 0 on channel 1.
				if(midiBytes.length < 5 || (midiBytes[0] & 0xf0) != 0xb0 || midiBytes[1] != 0) {
					midiBytes = new byte[] {(byte)0xB0,0,0, (byte)0xc0, 0};//Ch 1 bank MSB 0, program 0
					((Spinner)rootView.findViewById(ViewIds.pe_sp_bmsb)).setSelection(0);
					((Spinner)rootView.findViewById(ViewIds.pe_sp_blsb)).setSelection(128);
					((Spinner)rootView.findViewById(ViewIds.pe_sp_prg)).setSelection(0);
				}
				sVis = isLaunchPad ? new int[] {ViewIds.pe_eg} : new int[] {};
				sInvis = isLaunchPad ? new int[] {ViewIds.pe_dbltap} : new int[] {ViewIds.pe_eg, ViewIds.pe_dbltap};
				// In channel mode 3 the channel spinner is disabled and its label greyed.
				rootView.findViewById(ViewIds.pe_sp_bch).setEnabled(activity.channelMode != 3);
				((TextView)rootView.findViewById(ViewIds.midi_text_0)).setTextColor(activity.channelMode == 3 ? 0xff555555 : 0xffe0e0e0);
				break;
			case 2:
				rootView.findViewById(ViewIds.pe_midi_four_cols).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_one_col).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_sysex).setVisibility(View.VISIBLE);
				rootView.findViewById(ViewIds.pe_buttonmodes).setVisibility(isLaunchPad ? View.VISIBLE : View.GONE);                                            
				((TextView)rootView.findViewById(ViewIds.pe_syxtitle)).setText(" Sysex");
				rootView.findViewById(ViewIds.pe_syximport).setVisibility(View.VISIBLE);
				// Non-sysex bytes are replaced by a minimal frame: 0xF0, three zeros, 0xF7.
				if((midiBytes[0] & 0xFF) < 0xf0) midiBytes = new byte[] {(byte)0xf0,0,0,0,(byte)0xf7};
				editor.setupSysexImport();
				if(Build.VERSION.SDK_INT >= 18) sVis = isLaunchPad ? new int [] {ViewIds.pe_eg} : new int[] {};
				else sVis = isLaunchPad ? new int[] {ViewIds.pe_eg} : new int[] {};
				if(Build.VERSION.SDK_INT >= 18) sInvis = isLaunchPad ? new int[] {ViewIds.pe_dbltap} : new int[] {ViewIds.pe_eg, ViewIds.pe_dbltap};
				else sInvis = isLaunchPad ? new int[] {ViewIds.pe_dbltap} : new int[] {ViewIds.pe_eg, ViewIds.pe_dbltap};
				break;
			case 0:
			case 7:
			case 8:
				rootView.findViewById(ViewIds.pe_midi_four_cols).setVisibility(View.VISIBLE);
				rootView.findViewById(ViewIds.pe_midi_one_col).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_sysex).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_std).setVisibility(View.VISIBLE);
				rootView.findViewById(ViewIds.pe_midi_bpc).setVisibility(View.GONE);
				if(isLaunchPad) rootView.findViewById(ViewIds.pe_buttonmodes).setVisibility(View.VISIBLE);
				((TextView)rootView.findViewById(ViewIds.midi_text_0)).setText("Ch.");
				((TextView)rootView.findViewById(ViewIds.midi_text_1)).setText("Type");

				if(type == 0) {
					((TextView)rootView.findViewById(ViewIds.midi_text_1)).setText("Type");
					((TextView)rootView.findViewById(ViewIds.midi_text_2)).setText("Data 1");
					((TextView)rootView.findViewById(ViewIds.midi_text_3)).setText("Data 2");
					// A multi-message sequence that is not running status cannot be shown in the
					// standard columns. It is replaced by note 36 velocity 127 on launchpads or CC
					// 7 value 127 otherwise, with the type spinner on index 1.
					if((midiBytes.length > 3 && !DeviceUtils.isRunningStatusSequence(midiBytes)) || midiBytes[0] >= 240) {
						midiBytes = pd instanceof LaunchPad ? new byte[] {(byte)0x90, 36, 127} : new byte[] {(byte)0xB0, 7, 127};
						((Spinner)rootView.findViewById(ViewIds.pe_sp_type)).setSelection(1);
						((Spinner)rootView.findViewById(ViewIds.pe_sp_done)).setSelection(pd instanceof LaunchPad ? 36 : 7);
						((Spinner)rootView.findViewById(ViewIds.pe_sp_dtwo)).setSelection(127);
					} else {
						// The type index comes from the status nibble, minus 8 on launchpads and
						// minus 10 elsewhere, and out-of-range results fall back to 1. Example:
						// 0x92 on a launchpad gives 9 - 8 = 1.
						int pos = pd instanceof LaunchPad ? ((int)(midiBytes[0] & 0xff) >> 4) - 8 : ((int)(midiBytes[0] & 0xff) >> 4) - 10;
						if((pos < 0 || pos >= ((Spinner)rootView.findViewById(ViewIds.pe_sp_type)).getAdapter().getCount())) pos = 1;
						((Spinner)rootView.findViewById(ViewIds.pe_sp_type)).setSelection(Math.max(0, pos));
						((Spinner)rootView.findViewById(ViewIds.pe_sp_done)).setSelection(midiBytes[1]);
						if(midiBytes.length > 2) ((Spinner)rootView.findViewById(ViewIds.pe_sp_dtwo)).setSelection(midiBytes[2]);
					}
					// The encoder hint appears for encoder pad types whose message is a controller
					// (status 0xBn).
					boolean encoder = isEncoder(element.getAttribute("type")) && (midiBytes[0] & 0xf0) == 0xb0;
					rootView.findViewById(ViewIds.pe_enc_hint).setVisibility(encoder ? View.VISIBLE : View.GONE);
					rootView.findViewById(ViewIds.pe_sp_ch).setEnabled(activity.channelMode != 3);
					((TextView)rootView.findViewById(ViewIds.midi_text_0)).setTextColor(activity.channelMode == 3 ? 0xff505050 : 0xffe0e0e0);
					sVis = isLaunchPad ? new int[] {ViewIds.pe_eg} : new int[] {};
					sInvis = isLaunchPad ? new int[] {ViewIds.pe_dbltap} : new int[] {ViewIds.pe_eg, ViewIds.pe_dbltap};
				} else {
					((TextView)rootView.findViewById(ViewIds.midi_text_2)).setText("P.Nr.MSB");
					((TextView)rootView.findViewById(ViewIds.midi_text_3)).setText("P.Nr.LSB");
					// Shorter bytes are replaced by a 13-byte running-status sequence on channel
					// 1. It holds the parameter MSB and LSB controllers with 0, data entry
					// controllers 6 and 38 with 127, then the two parameter controllers again with
					// 127.
					if(midiBytes.length < 9) {
						if(type == 7) midiBytes = new byte[] {(byte)0xB0,99,0,98, 0,6, 127,38,127,99,127,98, 127};
						else midiBytes = new byte[] {(byte)0xB0,101,0,100, 0,6, 127,38,127,101,127,100, 127};
					}
					selectSpinnerItem((Spinner)rootView.findViewById(ViewIds.pe_sp_type), type == 7 ? "NRPN" : "RPN");
					((Spinner)rootView.findViewById(ViewIds.pe_sp_done)).setSelection(midiBytes[2]);
					((Spinner)rootView.findViewById(ViewIds.pe_sp_dtwo)).setSelection(midiBytes[4]);
					sVis = isLaunchPad ? new int[] {ViewIds.pe_eg} : new int[] {};
					sInvis = isLaunchPad ? new int[] {ViewIds.pe_dbltap} : new int[] {ViewIds.pe_eg, ViewIds.pe_dbltap};
				}
				break;
			case 5:
			case 6:
				rootView.findViewById(ViewIds.pe_midi_four_cols).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_one_col).setVisibility(View.VISIBLE);
				rootView.findViewById(ViewIds.pe_midi_sysex).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_daw).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_mcdoo).setVisibility(View.VISIBLE);
				((TextView)rootView.findViewById(ViewIds.midi_text_4)).setText(type == 5 ? " Global MIDI Channel" : "Global Data Offset");
				rootView.findViewById(type == 5 ? ViewIds.pe_sp_fmc : ViewIds.pe_sp_doo).setVisibility(View.VISIBLE);
				rootView.findViewById(type == 5 ? ViewIds.pe_sp_doo : ViewIds.pe_sp_fmc).setVisibility(View.GONE);
				// The "all" checkbox appears only for the channel type in XYPadActivity, and the
				// offset checkbox only for the channel type. INVISIBLE keeps their space.
				rootView.findViewById(ViewIds.pe_mcdoo_all).setVisibility(type == 5 && activity instanceof XYPadActivity ? View.VISIBLE : View.INVISIBLE);
				rootView.findViewById(ViewIds.pe_mcdoo_offset).setVisibility(type == 5 ? View.VISIBLE : View.INVISIBLE);
				// Switching from any non-command message installs the command for this type and
				// also writes it straight into the element's attribute for the current slot.
				if((midiBytes[0] & 0xFF) < 0xff) {
					midiBytes = new byte[] {(byte)0xff,(byte)(type == 5 ? 33 : 34),0};
					if(element != null) element.setAttribute(currentSlot == 0 ? "midi" : "midi_"+currentSlot, "0xFF,0x"+DeviceUtils.toShortHex(type == 5 ? 33 : 34) + ",0x00");
				}
				sVis = isLaunchPad ? new int[] {ViewIds.pe_eg} : new int[] {};
				sInvis = isLaunchPad ? new int[] {ViewIds.pe_dbltap} : new int[] {ViewIds.pe_eg, ViewIds.pe_dbltap};
				break;
			case 3:
				rootView.findViewById(ViewIds.pe_midi_four_cols).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_one_col).setVisibility(View.VISIBLE);
				rootView.findViewById(ViewIds.pe_midi_sysex).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_daw).setVisibility(View.VISIBLE); 
				rootView.findViewById(ViewIds.pe_mcdoo).setVisibility(View.GONE);
				if(isLaunchPad) rootView.findViewById(ViewIds.pe_buttonmodes).setVisibility(View.INVISIBLE);  
				((TextView)rootView.findViewById(ViewIds.midi_text_4)).setText(" DAW Command");

				byte id;
				// A first switch to DAW picks the command id from the pad kind. Sliders use 20 or
				// 16 when editable now, otherwise 18, 19, 21 or 17; other pads use 16. The command
				// is also stored straight into the current slot's attribute.
				if((midiBytes[0] & 0xFF) < 0xff) {//Initial setup
					if(pd instanceof MultiSlider) {
						id = 17;
						if(editor.isEditableNow()) {
							if(editor.isLcdControl()) id = 20;
							else id = 16;
						} else if(editor.isEncoderControl()) id = 18;
						else if(editor.isLevelMeterControl()) id = 19;
						else if(editor.isTimecodeControl()) id = 21;
					} else id = 16;
					midiBytes = new byte[] {(byte)0xff, id, 0};
					if(element != null) element.setAttribute(currentSlot == 0 ? "midi" : "midi_"+currentSlot, "0xFF,0x"+DeviceUtils.toShortHex(id) + ",0x00");
				} else id = midiBytes[1];
				Spinner sd = (Spinner)rootView.findViewById(ViewIds.pe_sp_daw);
				String[] items;
				// Sliders with a command other than 16 get a fixed list per id. Command 16 and
				// launchpads use name list 3, and eight Locator entries are appended when the DAW
				// type is 3.
				if(!(pd instanceof LaunchPad) && id != 16) {
					if(id == 18) items = new String[]{"Ch.1 Encoder","Ch.2 Encoder","Ch.3 Encoder","Ch.4 Encoder",
							"Ch.5 Encoder","Ch.6 Encoder","Ch.7 Encoder","Ch.8 Encoder","MCU Jogwheel","Sel.Ch.Encoder"};
					else if (id == 19) items = new String[]{"Ch.1 Level","Ch.2 Level","Ch.3 Level","Ch.4 Level",
							"Ch.5 Level","Ch.6 Level","Ch.7 Level","Ch.8 Level","Mst. Level","Sel.Ch.Level"};
					else if (id == 20) items = new String[]{"Row 1","Row 2","Row 3","Row 4","Row 5","Row 6","Row 7","Row 8"};
					else if (id == 21) items = new String[]{"Timecode"};
					else items = new String[]{"Ch.1 Volume","Ch.2 Volume","Ch.3 Volume","Ch.4 Volume","Ch.5 Volume","Ch.6 Volume",
						"Ch.7 Volume","Ch.8 Volume","Mst. Volume","Sel.Ch.Volume"};
				} else {
					if(ObjectTunnel.getInstance().getDawType() != 3) items = ObjectTunnel.getInstance().getNames(3);
					else {
						items = new String[ObjectTunnel.getInstance().getNames(3).length + 8];
						System.arraycopy(ObjectTunnel.getInstance().getNames(3), 0, items, 0, items.length - 8);
						for(int j = 0; j < 8; j++) items[items.length - 8 + j] = "Locator " + (j + 1);
					}
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(), 
						android.R.layout.simple_spinner_item, items);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
				sd.setAdapter(adapter);
				sd.setVisibility(View.VISIBLE);

				boolean isContinuous = element.getAttribute("type").indexOf("fader") != -1;
				boolean showContext = id == 18 || id == 16 || id == 19 || id == 21 || 
						(id == 17 && isContinuous);
				// The app navigation spinner is kept INVISIBLE as a spacer when a context row is
				// shown, and removed otherwise.
				rootView.findViewById(ViewIds.pe_sp_appnav).setVisibility(showContext ? View.INVISIBLE : View.GONE);//Reserve space for spinner
				rootView.findViewById(ViewIds.pe_daw_txt_col).setVisibility(id == 20 ? View.VISIBLE : View.GONE);
				rootView.findViewById(ViewIds.pe_midi_daw_ext).setVisibility(id == 20 ? View.VISIBLE : View.GONE);
				if(isLaunchPad){
					sVis = new int[] {ViewIds.pe_eg};
					sInvis = new int[] {ViewIds.pe_dbltap};
				} else {
					// Every branch for non-launchpads lists pe_eg in sInvis, so it always ends up
					// gone there. The double-tap row stays visible only for command 17 on a fader.
					sVis = id == 16 ? new int[] {ViewIds.pe_eg} : 
						(id == 17 && isContinuous) ? new int[] {ViewIds.pe_eg, ViewIds.pe_dbltap} : new int[]{ViewIds.pe_eg};
					sInvis = id == 16 ? new int[] {ViewIds.pe_eg, ViewIds.pe_dbltap} : 
						(id == 17 && isContinuous) ? new int[] {ViewIds.pe_eg} : new int[]{ViewIds.pe_eg, ViewIds.pe_dbltap};
				}
				break;
			case 4:
				rootView.findViewById(ViewIds.pe_midi_four_cols).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_one_col).setVisibility(View.VISIBLE);
				rootView.findViewById(ViewIds.pe_midi_sysex).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_daw).setVisibility(View.VISIBLE);
				rootView.findViewById(ViewIds.pe_mcdoo).setVisibility(View.GONE);
				if(isLaunchPad) rootView.findViewById(ViewIds.pe_buttonmodes).setVisibility(View.INVISIBLE);  
				((TextView)rootView.findViewById(ViewIds.midi_text_4)).setText(" App Screen");
				rootView.findViewById(ViewIds.pe_dbltap).setVisibility(View.INVISIBLE);
				rootView.findViewById(ViewIds.pe_sp_daw).setVisibility(View.GONE);

				// App navigation uses command 0x20. A non-command message is replaced and written
				// to the current slot's attribute at once, as in the DAW and global cases.
				byte val = 0x20;
				if((midiBytes[0] & 0xFF) < 0xff) {
					midiBytes = new byte[] {(byte)0xff, val, 0};
					if(element != null) element.setAttribute(currentSlot == 0 ? "midi" : "midi_"+currentSlot, "0xFF,0x"+DeviceUtils.toShortHex(val) + ",0x00");
				}
				Spinner nv = (Spinner)rootView.findViewById(ViewIds.pe_sp_appnav);
				// The navigation adapter is built only when it is missing or empty.
				if(nv.getAdapter() == null || nv.getAdapter().getCount() <= 0) {
					ArrayAdapter<String> a = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, 
							activity.navigationItems);
					a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
					nv.setAdapter(a);
				}
				nv.setVisibility(View.VISIBLE);

				sVis = new int[]{};
				// pe_eg is hidden for app navigation on every pad kind.
				sInvis = new int[] {ViewIds.pe_eg};
				break;
			case -2:
			case -1:
				// -2 (Not Set) shows the one-column panel with a centred label. -1 (No Editor)
				// shows the free-entry panel with the raw bytes as hex and without the import
				// button. Because getDefaultType reads that panel as sysex, the text shown here is
				// parsed back on save.
				rootView.findViewById(ViewIds.pe_midi_four_cols).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_sysex).setVisibility(type == -1 ? View.VISIBLE : View.GONE);
				rootView.findViewById(ViewIds.pe_midi_one_col).setVisibility(type == -1 ? View.GONE : View.VISIBLE);
				rootView.findViewById(ViewIds.pe_mcdoo).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_buttonmodes).setVisibility(View.GONE);
				rootView.findViewById(ViewIds.pe_midi_daw).setVisibility(View.GONE);
				if(type == -2) {
					((TextView)rootView.findViewById(ViewIds.midi_text_4)).setText("Not Set");
					((TextView)rootView.findViewById(ViewIds.midi_text_4)).setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				} else { 
					((TextView)rootView.findViewById(ViewIds.pe_syxtitle)).setText("No Editor");
					rootView.findViewById(ViewIds.pe_syximport).setVisibility(View.INVISIBLE);
					((TextView)rootView.findViewById(ViewIds.pe_midi_freeentry)).setText(midiBytes == null ? "" : DeviceUtils.toHexString(midiBytes, " ", false));									
				}
				sVis = isLaunchPad ? new int[] {ViewIds.pe_eg} : new int[] {};
				sInvis = isLaunchPad ? new int[] {ViewIds.pe_dbltap} : new int[] {ViewIds.pe_eg, ViewIds.pe_dbltap};
				break;
			default:
				break;
			}

			for(int i = 0; i < sVis.length; i++) rootView.findViewById(sVis[i]).setVisibility(View.VISIBLE);
			for(int i = 0; i < sInvis.length; i++) rootView.findViewById(sInvis[i]).setVisibility(View.GONE);

			// The revert button of the bank/program panel also serves NRPN and RPN.
			rootView.findViewById(ViewIds.pe_midi_bpcrev).setVisibility(type == 1 || type == 7 || type == 8 ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the edited settings into the pad element.
	 * @return A code for the last change made, 0 if nothing changed
	 */
	@Override
	int getDefaultType() {
		// Group elements are skipped and report 0.
		if(element.getAttribute("type").equals("group")) return 0;
		// Each write overwrites change, so the result is the code of the last change made. The
		// codes are 1 and 2 for button mode, 7 and 8 for group, 3 for sysex text, 4 and 5 for the
		// current slot, 6 and 60 for other slots, and 9 when isSelected was set.
		int change = 0;

		if(isLaunchPad) {
			RadioGroup r = ((RadioGroup)rootView.findViewById(ViewIds.pmode));
			// radio_mom maps to 0, radio_tog to 1 and anything else to 2. Mode 0 is stored by
			// removing the attribute.
			int sel = r.getCheckedRadioButtonId() == ViewIds.radio_mom ? 0 : (r.getCheckedRadioButtonId() == ViewIds.radio_tog ? 1 : 2);
			if(sel == 0) {
				if(element.hasAttribute("mode")) {
					element.removeAttribute("mode");
					change = 1;
				}
			} else if(!element.hasAttribute("mode") || !element.getAttribute("mode").equals(String.valueOf(sel))) {
				element.setAttribute("mode", String.valueOf(sel));
				change = 2;
			}
			Spinner sd = (Spinner)rootView.findViewById(ViewIds.pe_sp_grp);
			// The group is saved only while its spinner is on screen. Group 0, or a message that
			// editor.isSysexPing accepts, removes the attribute instead.
			if(sd.isShown()) {
				int gr = sd.getSelectedItemPosition();
				if(gr != 0 && !editor.isSysexPing(midiBytes)){
					if(!element.hasAttribute("grp") || !element.getAttribute("grp").equals(String.valueOf(gr))) {
						element.setAttribute("grp", String.valueOf(gr));
						change = 8;
					}					
				} 
				else if(element.hasAttribute("grp")) {
					element.removeAttribute("grp");
					change = 7;
				} 
			}
		}

		String id = currentSlot == 0 ? "midi" : "midi_"+currentSlot;
		// While the free-entry panel shows (sysex or No Editor), its text is the source and
		// replaces midiBytes. Text that does not parse writes nothing.
		if(rootView.findViewById(ViewIds.pe_midi_sysex).getVisibility() == View.VISIBLE) {
			midiBytes = DeviceUtils.parseBytes(((EditText)rootView.findViewById(ViewIds.pe_midi_freeentry)).getText().toString());
			if(midiBytes != null) {
				String eStr = DeviceUtils.toHexString(midiBytes, ",", true);
				// sameMidiString avoids rewriting an attribute that differs only in formatting.
				if(!element.hasAttribute(id) || !sameMidiString(eStr, element.getAttribute(id))) {
					element.setAttribute(id, eStr);
					change = 3;
				}
			}
		} else if(midiBytes == null || DeviceUtils.isAllWhite(midiBytes)) {
			// Unset bytes remove the slot attribute rather than storing the marker.
			if(element.hasAttribute(id)) {
				element.removeAttribute(id);
				change = 5;
			}
		} else {
			String eStr = DeviceUtils.toHexString(midiBytes, ",", true);
			if(!element.hasAttribute(id) || !sameMidiString(eStr, element.getAttribute(id))) {
				if(isVisible) DeviceUtils.logMessage("MIDI change "+element.getAttribute(id)+" -> "+eStr);
				element.setAttribute(id, eStr);
				change = 4;
			}
		}

		// Other slots are written from their backups. The current slot is skipped because its
		// newer bytes in midiBytes were handled above.
		for(int i = 0; streamData != null && i < streamData.length; i++) {
			if(i == currentSlot) continue;
			id = i == 0 ? "midi" : "midi_"+i;
			if(streamData[i] == null || DeviceUtils.isAllWhite(streamData[i])) {
				if(element.hasAttribute(id)) {
					element.removeAttribute(id);
					change = 60;
				}
			} else {
				String eStr = DeviceUtils.toHexString(streamData[i], ",", true);
				if(!element.hasAttribute(id) || !sameMidiString(eStr, element.getAttribute(id))) {
					element.setAttribute(id, eStr);
					change = 6;
				}
			}
		}

		// isSelected forces code 9 even without an attribute change, and is reset so it counts
		// once.
		if(isSelected) {
			change = 9;
			isSelected = false;
		}
		if(isVisible && change != 0) DeviceUtils.logIfVerbose(-1, "MIDI changed at "+change);
		return change;
	}

	/**
	 * Whether MIDI string representations are equal, ignoring "0x" prefixes, spaces and case.
	 */
	private boolean sameMidiString(String a, String b) {
		// Only lowercase "0x" and spaces are removed; commas stay, so separators must match.
		// Example: "0xB0,0x07,0x7F" and "b0,07,7f" compare equal.
		a = a.replaceAll("0x| ","");
		b = b.replaceAll("0x| ","");
		return a.equalsIgnoreCase(b);
	}
}
