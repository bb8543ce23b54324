/*
 * Builds on-screen control layouts as DOM elements: applyPreset takes a preset name and fills the
 * given element with layout attributes and nested "control" children such as groups, buttons,
 * faders, encoders, displays and wheels. Most controls carry a MIDI message string like
 * "0x90,0x24,0x7F" plus layout hints such as weight, orientation and margin. Elements are obtained
 * from MidiMapIO.createChildWithId(parent, tag, id) and filled at once, so the nesting of the
 * loops mirrors the layout's nesting. Some presets also attach emulation query/response entries,
 * either directly or through addQueries. One preset builds its two halves by calling applyPreset
 * recursively with two other preset names.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static data and static methods; the builders read the four static arrays but never
 * write them.
 */
public class LayoutPresets {

	/**
	 * CC numbers read by index from the encoder loops of "Simple DJ Controls" and "DJ Controls";
	 * both take the title from the index modulo 3 (B, M, H), so entries 0-2 and 3-5 form two sets
	 * of three.
	 */
	static String[] encoderCcs = new String[] {"0x40", "0x3E", "0x3c", "0x50", "0x4E", "0x4C"};
	/**
	 * Paired by index with buttonTitles for the "Simple DJ Controls" button row, which reads
	 * indices 0 to 5 on either screen size, so both arrays need six entries.
	 */
	static String[] buttonNotes = new String[] {"0x23", "0x24", "0x45", "0x46", "0x35", "0x34"};
	static String[] buttonTitles = new String[] {"Sync", "Load", "+", "-", "Load", "Sync"};
	static String[] sectionNames = new String[] {"A", "B", "C", "D"};


	/**
	 * Writes the preset's layout attributes onto the given element and appends its children.
	 * Returns true when a case matched and false from the default branch, which leaves the element
	 * untouched; a null name throws NullPointerException because a switch on String calls
	 * hashCode. midiCh is read only by "Quad-XY", deviceIdx is only forwarded by the recursive
	 * calls, and largeScreen selects alternative weights, margins, text flags and, in some
	 * presets, extra controls.
	 */
	public static boolean applyPreset(String inPlacePreset, Element me, boolean largeScreen, int midiCh, int deviceIdx) {
		switch(inPlacePreset) {
		case "LkMk2":
			// pad notes 0x9F 96 and 112, arrow CCs 0xBF 112, row buttons 0x9F 104
			me.setAttribute("rotation", "0");
			me.setAttribute("orientation", "1");
			me.setAttribute("width", "-1");
			me.setAttribute("height", "-1");
			// Three columns of weight 0.33; only the middle one (i == 1) gets the pad block, and
			// each outer column holds a single space control.
			for (int i = 0; i < 3; i++) {
				Element grp = MidiMapIO.createChildWithId(me, "control", -1);
				grp.setAttribute("type", "group");
				grp.setAttribute("weight", "0.33");
				if (i == 1) {
					grp.setAttribute("orientation", "1");
					// Four counters drive the pad grid: nt2 numbers the top-row pads from 96, nt
					// the bottom-row pads from 112, cc runs from 112 to 115 over the four extra
					// pads at k = 8 and 9 of both rows, and cc2 gives the bottom-row extras their
					// notes.
					int nt = 112, nt2 = 96, cc = 112, cc2 = 104;
					for (int r = 0; r < 2; r++) {
						Element row = MidiMapIO.createChildWithId(grp, "control", -1);
						row.setAttribute("type", "group");
						row.setAttribute("weight", "0.5");
						row.setAttribute("width", "-1");
						// Ten pads per row: k 0-7 are note pads, k 8-9 the extra keys. Trace: the
						// top row reads nt2 and then increments it, giving 0x60..0x67; the bottom
						// row uses nt++, giving 0x70..0x77.
						for (int k = 0; k < 10; k++) {
							Element dp = MidiMapIO.createChildWithId(row, "control", -1);
							dp.setAttribute("type", "drumpad");
							dp.setAttribute("vc", "3");
							if (k < 8) {
								dp.setAttribute("midi", String.format("0x9F,0x%02x,0x7F", (r == 0 ? nt2 : nt++)));
								if (r == 0) nt2++;
							}
							else if (r == 0) {
								dp.setAttribute("title", cc == 112 ? "\u25B2" : "\u25BC");
								dp.setAttribute("midi", String.format("0xBF,0x%02x,0x7F", (cc)));
							    dp.setAttribute("color", "0,0xFF888888,0");
								cc++;
							}
							else if (r == 1) {
								dp.setAttribute("title", cc == 114 ? "\u25B6\uFE0E" : "\u25A0");
								dp.setAttribute("midi", String.format("0x9F,0x%02x,0x7F", cc2));
								dp.setAttribute("color", "0,0xFF000000,0");
								cc2 += 16;
								cc++;
							}
						}
					}
				}
				else { MidiMapIO.createChildWithId(grp, "control", -1).setAttribute("type", "space"); }
			}
			// The single definition has a null request, so addQueries matches it only against
			// stored queries without a midi attribute; otherwise it appends a response-only query
			// named "LkMk2".
			addQueries(me, new String[][] {{null, "0xF0,0x7E,0x00,0x06,0x02,0x00,0x20,0x29,0x7C,0x00,0x01,0x00,0x00,0x01,0x06,0x02,0xF7", "LkMk2"}});
			break;
		case "D5 Controls": {
			// NAMES and NOTES share one running index k that advances once per button, per LED and
			// per navigation direction, so their order has to follow the traversal below. NAMES
			// entries 0-2 sit at the LED positions and are never read as titles.
			String[] NAMES = new String[] {"", "", "", "Split", "Lock", "Spot", "Marker", "Track", "Strip", "Function", "Shift",
					"Option", "Ctrl", "Alt", "L_ Bank", "Bank _R", "L_ Single", "Single _R", "L_ Slot",
					"Slot _R", "L_ Track", "Track _R"};
			// Trace of k: the three LEDs take NOTES[0..2], the other 11 buttons of the upper block
			// take 3..13, the four buttons of the lower-left block take 14..17, and the navigation
			// control takes 18..21, so 22 of the 23 entries are read.
			int[] NOTES = new int[] {0, 1, 2, 0, 3, 4, 5, 6, 7, 8, 13, 14, 15, 16, 9, 10, 11, 12, 17, 18, 19, 20, 21};
			String[] GROUPS = new String[] {"Function", "Assignment", "Modifiers", "Parameter"};
			me.setAttribute("orientation", "1");
			me.setAttribute("height", "-1");
			// k indexes NAMES/NOTES and g indexes GROUPS; neither is reset between the two outer
			// blocks, so the lower block continues at k = 14 and g = 3.
			int k = 0, g = 0;
			for (int i = 0; i < 2; i++) {
				Element grp = MidiMapIO.createChildWithId(me, "control", -1);
				grp.setAttribute("type", "group");
				grp.setAttribute("weight", i == 0 ? "0.55" : "0.45");
				if (i == 0) {
					grp.setAttribute("margin", "0,24,0,12");
					for (int j = 0; j < 3; j++) {
						Element col = MidiMapIO.createChildWithId(grp, "control", -1);
						col.setAttribute("type", "group");
						col.setAttribute("weight", "0.333");
						col.setAttribute("margin", "8,24,8,16");
						// Each column stacks a button row, a caption label and another button row,
						// weighted 0.42, 0.16 and 0.42; g++ hands GROUPS[0..2] to the three
						// columns in turn.
						for (int r = 0; r < 3; r++) {
							Element row = MidiMapIO.createChildWithId(col, "control", -1);
							row.setAttribute("type", r == 1 ? "label" : "group");
							row.setAttribute("weight", r == 1 ? "0.16" : "0.42");
							if (r == 1) {
								row.setAttribute("title", GROUPS[g++]);
								row.setAttribute("tf", "81");
							}
							else {
								for (int l = 0; l < 2; l++) {
									Element btn = MidiMapIO.createChildWithId(row, "control", -1);
									// The first slot of the top-left row becomes a horizontal
									// strip of three LEDs instead of a button; this slot and the
									// button beside it both get weight 0.5 so they split the row
									// evenly.
									if (j == 0 && r == 0 && l == 0) {
										btn.setAttribute("type", "group");
										btn.setAttribute("weight", "0.5");
										btn.setAttribute("orientation", "0");
										for (int n = 0; n < 3; n++) {
											Element led = MidiMapIO.createChildWithId(btn, "control", -1);
											led.setAttribute("type", "led");
											if (largeScreen) led.setAttribute("margin", "4,0");
											led.setAttribute("midi", String.format("0x90,0x%02x,0x7F", NOTES[k++]));
										}
									}
									else {
										if (j == 0 && r == 0) btn.setAttribute("weight", "0.5");
										btn.setAttribute("type", "button");
										btn.setAttribute("title", NAMES[k]);
										btn.setAttribute("midi", String.format("0x90,0x%02x,0x7F", NOTES[k++]));
									}
								}
							}
						}
					}
				}
				else {
					// The lower block has three columns: a captioned pair of button rows
					// (GROUPS[3]) on the left, a 0.1-weight space in the middle, and a navigation
					// control on the right.
					for (int j = 0; j < 3; j++) {
						Element col = MidiMapIO.createChildWithId(grp, "control", -1);
						col.setAttribute("type", j == 1 ? "space" : "group");
						col.setAttribute("weight", j == 1 ? "0.1" : "0.45");
						if (j == 0) {
							col.setAttribute("margin", "10");
							for (int r = 0; r < 3; r++) {
								Element row = MidiMapIO.createChildWithId(col, "control", -1);
								row.setAttribute("type", r == 1 ? "label" : "group");
								row.setAttribute("weight", r == 1 ? "0.16" : "0.42");
								if (r == 1) {
									row.setAttribute("title", GROUPS[g++]);
									row.setAttribute("tf", "81");
								}
								else {
									for (int l = 0; l < 2; l++) {
										Element btn = MidiMapIO.createChildWithId(row, "control", -1);
										btn.setAttribute("type", "button");
										btn.setAttribute("margin", l == 0 ? "0,0,5,0" : "5,0,0,0");
										btn.setAttribute("title", NAMES[k]);
										btn.setAttribute("midi", String.format("0x90,0x%02x,0x7F", NOTES[k++]));
									}
								}
							}
						}
						else if (j != 1) {
							// The navigation control consumes four indices at once, one for each
							// of midi to midi_3, reading NOTES[18..21].
							Element nav = MidiMapIO.createChildWithId(col, "control", -1);
							nav.setAttribute("margin", "10,10,16,10");
							nav.setAttribute("type", "navigation");
							nav.setAttribute("midi", String.format("0x90,0x%02x,0x7F", NOTES[k++]));
							nav.setAttribute("midi_1", String.format("0x90,0x%02x,0x7F", NOTES[k++]));
							nav.setAttribute("midi_2", String.format("0x90,0x%02x,0x7F", NOTES[k++]));
							nav.setAttribute("midi_3", String.format("0x90,0x%02x,0x7F", NOTES[k++]));
						}
					}
				}
			}
			break;
		}
		case "D5 Rotaries":
			// Eight stacked bands alternate between display pairs (even g, weight 0.1) and encoder
			// rows (odd g, weight 0.15): 4 × 0.1 + 4 × 0.15 = 1.0.
			me.setAttribute("orientation", "1");
			me.setAttribute("height", "MATCH_PARENT");
			for (int g = 0; g < 8; g++) {
				Element grp = MidiMapIO.createChildWithId(me, "control", -1);
				grp.setAttribute("type", "group");
				grp.setAttribute("weight", g % 2 == 0 ? "0.1" : "0.15");
				if (g % 2 == 0) {
					grp.setAttribute("orientation", "1");
					for (int i = 0; i < 2; i++) {
						Element lcd = MidiMapIO.createChildWithId(grp, "control", -1);
						lcd.setAttribute("type", "lcd");
						// The third byte puts g + i into the high nibble and sets 0x08 and 0x80: g
						// = 0 gives 0x88 and 0x98, g = 2 gives 0xA8 and 0xB8, up to 0xE8 and 0xF8
						// for g = 6, so all eight displays get distinct values.
						lcd.setAttribute("midi", String.format("0xFF,0x%02x,0x%02x", 0x14, ((g + i) << 4) | 0x08 | 0x80));
					}
				}
				else {
					// Eight encoders per row with CC (g / 2) * 8 + 0x20 + i: row g = 1 covers
					// 0x20-0x27, g = 3 covers 0x28-0x2F, g = 5 covers 0x30-0x37 and g = 7 covers
					// 0x38-0x3F.
					for (int i = 0; i < 8; i++) {
						if (g % 2 == 0) continue;
						if (i == 0) grp.setAttribute("margin", "0");
						Element rot = MidiMapIO.createChildWithId(grp, "control", -1);
						rot.setAttribute("type", "encoder");
						rot.setAttribute("midi", "0xB0,"+String.format("0x%02x,0x03", (g / 2) * 8 + 0x20 + i));
					}
				}
			}
			break;
		case "D5 (Plugin Controller)": {
			me.setAttribute("orientation", "2");
			me.setAttribute("width", "-1");
			me.setAttribute("height", "-1");
			MidiMapIO.createChildWithId(me, "info", -1).setTextContent("Emulation of the discontinued MCU plugin-controller. Cakewalk and Logic have nice support for this, but it may be less useful with other DAWs. See https://help.example/ws#d5 for details and setup info.");
			// Reuses the two standalone presets on new groups with ids 0 and 1, rotaries first and
			// controls second; the midiCh of 0 passed here is not read by either case.
			for (int i = 0; i < 2; i++) {
				Element grp = MidiMapIO.createChildWithId(me, "control", i);
				grp.setAttribute("type", "group");
				applyPreset(i == 0 ? "D5 Rotaries" : "D5 Controls", grp, largeScreen, 0, deviceIdx);
				// Both sub-presets set their own height (MATCH_PARENT or -1). Removing width and
				// height leaves weight 0.5 as the only sizing attribute, which is why these lines
				// come after the recursive call.
				grp.removeAttribute("width");
				grp.removeAttribute("height");
				grp.setAttribute("weight", "0.5");
			}
			// The request/response pairs are written directly rather than through addQueries, so
			// this path creates three query elements without checking for ones already present.
			Element q = MidiMapIO.createChildWithId(me, "emulation", -1);
			Element q1 = MidiMapIO.createChildWithId(q, "query", -1);
			q1.setAttribute("name", "D5_00");
			q1.setAttribute("midi", "0xF0,0x00,0x00,0x66,0x17,0x00,0xf7");
			q1.setAttribute("response", "0xF0,0x00,0x00,0x66,0x17,0x01,0x74,0x64,0x61,0x77,0x32,0x31,0x30,0x0A,0x0B,0x0C,0x0D,0xF7");
			q1 = MidiMapIO.createChildWithId(q, "query", -1);
			q1.setAttribute("name", "D5_13");
			q1.setAttribute("midi", "0xF0,0x00,0x00,0x66,0x17,0x13,0x00,0xf7");
			q1.setAttribute("response", "0xF0,0x00,0x00,0x66,0x17,0x14,0x56,0x31,0x2E,0x30,0x2E,0xF7");
			q1 = MidiMapIO.createChildWithId(q, "query", -1);
			q1.setAttribute("name", "D5_1A");
			q1.setAttribute("midi", "0xF0,0x00,0x00,0x66,0x17,0x1a,0x00,0xf7");
			q1.setAttribute("response", "0xF0,0x00,0x00,0x66,0x17,0x1b,0x07,0x74,0x64,0x61,0x77,0x32,0x31,0x30,0xF7");
			break;
		}
		case "Quad-XY":
			me.setAttribute("width", "-1");
			// Two columns of two pads; k = col * 2 + row numbers the pads 0-3 and spaces their
			// controller numbers six apart (0, 6, 12, 18), leaving room for the offsets +1, +3 and
			// +4 used below.
			for (int col = 0; col < 2; col++) {
				Element grp = MidiMapIO.createChildWithId(me, "control", -1);
				grp.setAttribute("type", "group");
				grp.setAttribute("weight", "0.5");
				grp.setAttribute("orientation", "1");
				for (int row = 0; row < 2; row++) {
					Element xy = MidiMapIO.createChildWithId(grp, "control", -1);
					xy.setAttribute("type", "xypad");
					xy.setAttribute("weight", "0.5");
					xy.setAttribute("margin", "4");
					int k = (col * 2 + row);
					// Pad 1 (left column, lower row) writes its message to midi_1 and gets no midi
					// attribute; pads 0, 2 and 3 use midi.
					String attr = k == 1 ? "midi_1" : "midi";
					// midiCh is printed as hex straight after the status nibble, so it must stay
					// in 0-15: channel 2 gives 0xB2, while 16 would give 0xB10.
					xy.setAttribute(attr, String.format("0xB%x,0x%02x,0x7F", midiCh, k * 6));
					// Right-column pads add a second CC at k * 6 + 1 (13 for pad 2, 19 for pad 3);
					// only pad 3 also gets a note on midi_3 (21) and a CC on midi_4 (22).
					if (col > 0) {
						xy.setAttribute("midi_1", String.format("0xB%x,0x%02x,0x7F", midiCh, k * 6 + 1));
						if (row > 0) {
							xy.setAttribute("midi_3", String.format("0x9%x,0x%02x,0x7F", midiCh, k * 6 + 3));
							xy.setAttribute("midi_4", String.format("0xB%x,0x%02x,0x7F", midiCh, k * 6 + 4));
						}
					}
				}
			}
			break;
		case "Empty (Rotating, 2 Halves)":
			me.setAttribute("orientation", "2");
			me.setAttribute("width", "-1");
			me.setAttribute("height", "-1");
			// k advances together with h, so the two labels read sectionNames[0] and
			// sectionNames[1].
			for (int h = 0, k = 0; h < 2; h++) {
				Element g = MidiMapIO.createChildWithId(me, "control", -1);
				g.setAttribute("type", "group");
				g.setAttribute("weight", "0.5");
				g.setAttribute("orientation", "0");
				Element txt =MidiMapIO.createChildWithId(g, "control", -1);
				txt.setAttribute("type", "label");
				txt.setAttribute("title", sectionNames[k++]+"\n\nPlaceholder...");
			}
			break;
		case "Empty (Rotating, 4 Quarters)":
			me.setAttribute("orientation", "2");
			me.setAttribute("width", "-1");
			me.setAttribute("height", "-1");
			for (int j = 0, k = 0; j < 2; j++) {
				Element g = MidiMapIO.createChildWithId(me, "control", -1);
				g.setAttribute("type", "group");
				g.setAttribute("weight", "0.5");
				g.setAttribute("orientation", "1");
				for (int h = 0; h < 2; h++) {
					Element f = MidiMapIO.createChildWithId(g, "control", -1);
					f.setAttribute("type", "group");
					f.setAttribute("weight", "0.5");
					f.setAttribute("orientation", "0");
					// The shade grows with the quarter index: (j * 2 + h) * 34 gives 0, 34, 68 and
					// 102, printed as 0x00888888, 0x22888888, 0x44888888 and 0x66888888.
					f.setAttribute("color", String.format("0x%02x888888", (j * 2 + h) * 34));
					Element txt = MidiMapIO.createChildWithId(f, "control", -1);
					txt.setAttribute("type", "label");
					txt.setAttribute("title", sectionNames[k++]+"\n\nPlaceholder...");
				}
			}
			break;
		case "Totalmix Control": {
			// BUT1 gives two stacked captions per button column, indexed g * 2 + t, with blank
			// entries for empty captions. GNAMES names the three fader strips, and COLORS has one
			// entry per strip, where a one-character value means no colour.
			String[] BUT1 = new String[] {"", "Bank", "", "", "", "", "Sub", "", "Mix", "Cue", "", "", "", "Snap", "", "Shots"};
			String[] GNAMES = new String[] {"Hardware Inputs", "Software Playback", "Hardware Outputs"};
			String[] COLORS = new String[] {"0", "0xFF1C1C1C", "0xFF1E1E1E", "0"};
			me.setAttribute("width", "-1");
			me.setAttribute("orientation", "2");
			Element msg = MidiMapIO.createChildWithId(me, "info", -1);
			msg.setTextContent("Remote controller for the Totalmix software coming with RME audio interfaces. See https://help.example/ws#tmc for details and setup info.");
			// Builds 2 × 2 strips: i is the half and k the strip within it, j counts strips 0-3
			// for COLORS, and cnt counts them for the fader channels. The strip at i = 1, k = 1
			// becomes the button panel; the other three become captioned fader banks.
			for (int i = 0, cnt = 0, j = 0; i < 2; i++) {
				Element grp = MidiMapIO.createChildWithId(me, "control", -1);
				grp.setAttribute("type", "group");
				grp.setAttribute("weight", "0.5");
				grp.setAttribute("orientation", "1");
				for (int k = 0; k < 2; k++, j++) {
					Element strip = MidiMapIO.createChildWithId(grp, "control", -1);
					strip.setAttribute("width", "-1");
					strip.setAttribute("type", "group");
					strip.setAttribute("weight", "0.5");
					// Only strips 1 and 2 get a colour, because entries 0 and 3 are "0", which has
					// length 1.
					if (COLORS[j].length() > 1) strip.setAttribute("color", COLORS[j]);
					if (i != 1 || k != 1) {
						strip.setAttribute("orientation", "1");
						Element gtxt = MidiMapIO.createChildWithId(strip, "control", -1);
						gtxt.setAttribute("type", "label");
						gtxt.setAttribute("weight", "0.06");
						gtxt.setAttribute("title", GNAMES[i * 2 + k]);
						gtxt.setAttribute("tf", largeScreen ? "112" : "113");
						gtxt.setAttribute("margin", "8,0");
						gtxt.setAttribute("color", "0,0xFF888888");
						// strip is rebound to an inner 0.94-weight group under the 0.06-weight
						// caption, so the faders added below go into that group rather than beside
						// the caption.
						strip = MidiMapIO.createChildWithId(strip, "control", -1);
						strip.setAttribute("type", "group");
						strip.setAttribute("weight", "0.94");
						strip.setAttribute("margin", "0");
					}
					for (int g = 0; g < 8; g++) {
						// Button panel: eight columns g of six cells b. Columns 1 and 5 fill only
						// cells 0 and 1, and their remaining four cells become spaces.
						if (i == 1 && k == 1) {
							Element gbut =  MidiMapIO.createChildWithId(strip, "control", -1);
							gbut.setAttribute("type", "group");
							for (int b = 0; b < 6; b++) {
								Element but = MidiMapIO.createChildWithId(gbut, "control", -1);
								if (b > 1 && (g == 1 || g == 5)) {
									but.setAttribute("type", "space");
									continue;
								}
								but.setAttribute("type", "button");
								String key = "", id = "", group = "";
								// Cell 0 selects a pair and sends CC 104 + g * 2 on status 0xBC: g
								// = 3 gives the title "7 / 8" and CC 110 (0x6E). All eight of
								// these share grp "1" and mode "1".
								if (b == 0) {
									key = String.format("%d / %d", g * 2 + 1, g * 2 + 2);
									id = String.format("0xBC,0x%02x,0x7F", 104 + g * 2);
									group = "1";
								}
								else if (b == 1) {
									but.setAttribute("type", "group");
									but.setAttribute("orientation", "1");
									for (int t = 0; t < 2; t++) {
										Element txt = MidiMapIO.createChildWithId(but, "control", -1);
										txt.setAttribute("type", "label");
										txt.setAttribute("title", BUT1[g * 2 + t]);
										// fl is 96 for g = 0, 3 and 6 and 64 otherwise, plus bit 0
										// on small screens (97 or 65). The top caption takes fl
										// for g = 3 and 4, the bottom caption for g >= 6; for
										// example "Snap" (g = 6, t = 1) gets 96 on a large screen.
										// On small screens any other non-blank caption gets "1".
										int fl = g % 3 == 0 ? 96 : 64; 
										if (!largeScreen) fl |= 1;
										if (t == 0 && (g == 3 || g== 4)) txt.setAttribute("tf", String.valueOf(fl));
										else if (t == 1 && g >= 6) txt.setAttribute("tf", String.valueOf(fl));
										else if (!largeScreen && BUT1[g * 2 + t].trim().length() > 0) txt.setAttribute("tf", "1");
									}
									continue;
								}
								else if (g == 0) { key = String.format("%d - %d", (b - 2) * 8 + 1, (b - 1) * 8); id = String.format("0xFF,0x%02x,0x4%x", 0x21, b - 2); group = "2";}
								else if (g == 2) {
									// Cell 2 maps to note 0x2A and cells 3-5 map to 0x5D + b - 3,
									// that is 0x5D, 0x5E and 0x5F.
									key = b == 2 ? "Mono" : b == 3 ? "Dim" : b == 4 ? "Talk" : "Recall";
									id = String.format("0x90,0x%02x,0x7F", b == 2 ? 0x2A : 0x5D + b - 3);
								}
								else if (g == 3) {
									key = b == 2 ? "Solo" : b == 3 ? "Mute" : b == 4 ? "Trim" : "Sp.B";
									// Cells 2-4 use 0x2B-0x2D, and cell 5 jumps to 0x32.
									id = String.format("0x90,0x%02x,0x7F", b < 5 ? 0x2B + b - 2 : 0x32);
								}
								else if (g == 4) {
									// Column 4 sends notes 0x3F to 0x42, and all four buttons
									// carry the same glyph title.
									id = String.format("0x90,0x%02x,0x7F", 0x3F + b - 2);
									key = "\uf025";
								}
								else if (g >= 6) {key = String.format("%d", (g - 6) * 4 + b - 1); id = String.format("0x90,0x%02x,0x7F", 0x36 + (g - 6) * 4 + (b - 2));}
								but.setAttribute("title", key);
								but.setAttribute("midi", id);
								// Only cell 0 and the column-0 range buttons set group, so only
								// they get grp and mode.
								if (group.length() > 0) { but.setAttribute("grp", group); but.setAttribute("mode", "1"); }
							}
						}
						else {
							Element fader =  MidiMapIO.createChildWithId(strip, "control", -1);
							fader.setAttribute("type", "small_fader");
							// Each fader bank has its own channel: cnt * 4 places strips 0, 1 and
							// 2 on 0xB0, 0xB4 and 0xB8, and CC 0x66 + g * 2 runs from 0x66 to 0x74
							// across the eight faders.
							fader.setAttribute("midi", String.format("0xB%x,0x%02x,0x7F", cnt * 4, 0x66 + g * 2));
						}
					}
					cnt++;
				}
			}
			break;
		}
		case "Introduction": {
			// Per half: the first half lists three sliders, a pitchwheel and an encoder group; the
			// second half lists two composite groups. The loop below reads at most five entries.
			String[][] TYPES = new String[][] {new String[] {"fader", "small_fader", "drawbar", "pitchwheel", "group"}, new String[] {"group", "group"}};
			me.setAttribute("orientation", "2");
			me.setAttribute("width", "-1");
			me.setAttribute("height", "-1");
			for (int i = 0; i < 2; i++) {
				Element parent = MidiMapIO.createChildWithId(me, "control", -1);
				parent.setAttribute("type", "group");
				parent.setAttribute("weight", "0.5");
				Element g2 = null;
				// On large screens each half is split vertically into g1 (0.7), which receives the
				// TYPES controls, and g2 (0.3), which is filled after the loop. g2 stays null on
				// small screens, and its later use is guarded by largeScreen for that reason.
				if (largeScreen) {
					parent.setAttribute("orientation", "1");
					Element g1 = null;
					for (int k = 0; k < 2; k++) {
						Element grp = MidiMapIO.createChildWithId(parent, "control", -1);
						grp.setAttribute("type", "group");
						grp.setAttribute("weight", k == 0 ? "0.7" : "0.3");
						if (k == 0) g1 = grp;
						else g2 = grp;
					}
					parent = g1;
				}
				else parent.setAttribute("orientation", "0");
				// o advances only in the plain-control branch, so fader, small_fader and drawbar
				// get CC 0x20, 0x21 and 0x22.
				for (int k = 0, o = 0; k < Math.min(5, TYPES[i].length); k++) {
					Element p = MidiMapIO.createChildWithId(parent, "control", -1);
					p.setAttribute("type", TYPES[i][k]);
					if (TYPES[i][k].equals("group")) {
						if (i == 0 && k == 4) {
							p.setAttribute("weight", largeScreen ? "0.28" : "0.24");
							for (int n = 0; n < 4; n++) {
								Element r = MidiMapIO.createChildWithId(p, "control", -1);
								r.setAttribute("type", "encoder");
								if (n == 1) { r.setAttribute("color", "0,0xFF00BB00"); r.setAttribute("mode", "4"); }
								// The encoders use CC 8-11; the first two send 0x7F as the third
								// byte and the last two send n - 2, that is 0x00 and 0x01. The
								// second encoder gets a green colour and mode 4.
								r.setAttribute("midi", String.format("0xB0,0x%02x,0x%02x", n + 8, n < 2 ? 0x7F : n - 2));
							}
						}
						else if (k == 0) {
							p.setAttribute("weight", "0.3");
							// The first title is built from a supplementary code point through the
							// int[] String constructor; the last three are the strings "3", "2"
							// and "3" for the transport buttons.
							String[] RIDS = new String[] {new String(new int[] {0x1F3B9}, 0, 1), "\uf074", "3", "2", "3"};
							for (int n = 0; n < 5; n++) {
								Element b = MidiMapIO.createChildWithId(p, "control", -1);
								b.setAttribute("type", n < 2 ? "button" : n == 2 ? "drumpad" : "transport_button");
								if (n == 0) b.setAttribute("midi", String.format("0xFF,0x%02x,0x03", 0x20));
								else b.setAttribute("midi", String.format(n < 3 ? "0x90,0x2%x,0x7F" : "0xF%x", (n < 3 ? n : (n == 3 ? 0xc : 0xa))));
								b.setAttribute("title", RIDS[n]);;
								if (n == 1) { b.setAttribute("color", "0,0xFF991111,0xFF008800"); b.setAttribute("mode", "1"); }
								else if (n == 3) { b.setAttribute("margin", largeScreen ? "20,0" : "10,0"); }
							}
						}
						else if (k == 1) {
							// The caption (0.3), the jog block (0.57) and the small fader (0.13)
							// stacked in this group add up to 1.0.
							p.setAttribute("weight", "0.7 ");
							p.setAttribute("orientation", "1");
							Element ccb = MidiMapIO.createChildWithId(p, "control", -1);
							ccb.setAttribute("type", "label");
							ccb.setAttribute("weight", "0.3");
							ccb.setAttribute("margin", "0,8");
							ccb.setAttribute("title", "Just showing some controls available for user defined setups here. Double-tap background and select 'Edit' to change to your needs. See the 'Presets' tab in the editor for more useful things.");
							ccb.setAttribute("tf", largeScreen ? "16" : "17");
							Element jg = MidiMapIO.createChildWithId(p, "control", -1);
							jg.setAttribute("type", "group");
							jg.setAttribute("weight", "0.57");
							Element jw = MidiMapIO.createChildWithId(jg, "control", -1);
							jw.setAttribute("type", "jogwheel");
							jw.setAttribute("weight", "0.8");
							jw.setAttribute("midi", "0xB8,0x20,0x01");
							Element jwi = MidiMapIO.createChildWithId(jg, "control", -1);
							jwi.setAttribute("type", "group");
							jwi.setAttribute("weight", "0.2");
							Element led = MidiMapIO.createChildWithId(jwi, "control", -1);
							led.setAttribute("type", "led");
							led.setAttribute("margin", largeScreen ? "16" : "8");
							led.setAttribute("midi", "0x90,0x31,0x7F");
							Element lbl = MidiMapIO.createChildWithId(jwi, "control", -1);
							lbl.setAttribute("type", "label");
							lbl.setAttribute("title", new String(new int[] {0x1F3A4}, 0, 1));
							lbl.setAttribute("midi", "0x90,0x32,0x7F");
							led = MidiMapIO.createChildWithId(jwi, "control", -1);
							led.setAttribute("type", "led");
							led.setAttribute("margin", largeScreen ? "24" : "12");
							led.setAttribute("midi", "0x90,0x33,0x7F");
							// p is rebound to the new fader, which is added to the k == 1 group
							// after the jog block.
							p = MidiMapIO.createChildWithId(p, "control", -1);
							p.setAttribute("type", "small_fader");
							p.setAttribute("mode", "4");
							p.setAttribute("weight", "0.13");
							p.setAttribute("midi", "0xB0,0x5E,0x7F");
						}
					}
					else if (TYPES[i][k].equals("pitchwheel")) p.setAttribute("midi", "0xE0,0x7F,0x7F");
					else p.setAttribute("midi", String.format("0xB0,0x%02x,0x7F", o++ + 0x20));
					// This line runs after the branches, so for k == 0 it overrides any weight set
					// above; in the second half the button group's 0.3 therefore ends up as 0.18
					// or 0.19.
					if (k == 0) p.setAttribute("weight", largeScreen ? "0.18" : "0.19");
				}
				if (largeScreen) {
					if (i == 0) {
						Element nav = MidiMapIO.createChildWithId(g2, "control", -1);
						nav.setAttribute("type", "navigation");
						nav.setAttribute("midi", "0x90,0x12,0x7F");
						Element sw = MidiMapIO.createChildWithId(g2, "control", -1);
						sw.setAttribute("type", "scrubwheel");
						sw.setAttribute("midi", "0xB0,0x08,0x02");
					}
					else {
						// Second half, large screen: g2 is replaced by a nested vertical group
						// holding a 3 × 8 grid, with display cells in row 0 and numbered buttons
						// in rows 1 and 2.
						g2 = MidiMapIO.createChildWithId(g2, "control", -1);
						g2.setAttribute("type", "group");
						g2.setAttribute("orientation", "1");
						g2.setAttribute("margin", "0,8,0,0");
						for (int r = 0; r < 3; r++) {
							Element row = MidiMapIO.createChildWithId(g2, "control", -1);
							row.setAttribute("type", "group");
							for (int c = 0; c < 8; c++) {
								Element but = MidiMapIO.createChildWithId(row, "control", -1);
								but.setAttribute("type", r == 0 ? "group" : "button");
								if (r == 0) {
									but.setAttribute("margin", "0");
									for (int k = 0; k < 2; k++) {
										Element lcd = MidiMapIO.createChildWithId(but, "control", -1);
										lcd.setAttribute("type", "lcd");
										// The padded title is 56 characters long, eight slices of
										// seven. Only cells 2-5 take a slice, covering characters
										// 14-41, which contain the whole text starting at
										// character 16.
										if (k == 0 && c > 1 && c < 6) lcd.setAttribute("title", "                Scribble-Strips / Meters                ".substring(c * 7, (c + 1) * 7));
										// The upper display uses 0xFF,0x14 with 0x80 | c (k is 0,
										// so k << 4 adds nothing), giving 0x80 to 0x87. The lower
										// element sends CC 7 on channel c, for example
										// 0xB3,0x07,0x7F for c = 3.
										lcd.setAttribute("midi", k == 0 ? String.format("0xFF,0x%02x,0x%02x", 0x14, 0x80 | (k << 4) | c) : String.format("0xB%x,0x07,0x7F", c));
									}
								}
								else {
									but.setAttribute("title", String.valueOf((r - 1) * 8 + c + 1));
									// Buttons are titled 1-16 and send note r * 8 + c: row 1 uses
									// 0x08-0x0F and row 2 uses 0x10-0x17.
									but.setAttribute("midi", String.format("0x90,0x%02x,0x7F", r * 8 + c));
								}
							}
						}
					}
				}
			}
			break;
		}
		case "ScreenTest": {
			// Instead of styling the target element, adds two screen elements with rotation 0 and
			// 1, each with its own background and a single button with a 32 margin.
			Element screen =  MidiMapIO.createChildWithId(me, "screen", -1);
			screen.setAttribute("rotation", "0");
			screen.setAttribute("width", "-1");
			screen.setAttribute("height", "-1");
			screen.setAttribute("background", "0xFF550000");
			Element btn = MidiMapIO.createChildWithId(screen, "control", -1);
			btn.setAttribute("type", "button");
			btn.setAttribute("margin", "32");
			btn.setAttribute("title", "@");
			
			screen =  MidiMapIO.createChildWithId(me, "screen", -1);
			screen.setAttribute("rotation", "1");
			screen.setAttribute("width", "-1");
			screen.setAttribute("height", "-1");
			screen.setAttribute("background", "0xFF005500");

			btn = MidiMapIO.createChildWithId(screen, "control", -1);
			btn.setAttribute("margin", "32");
			btn.setAttribute("type", "button");
			btn.setAttribute("title", "#");
			break;
		}
		case "Large DAW Transport":
			me.setAttribute("width", "-1");
			me.setAttribute("height", "-1");
			me.setAttribute("orientation", "1");
			for (int i = 0; i < 3; i++) {
				Element grp = MidiMapIO.createChildWithId(me, "control", -1);
				grp.setAttribute("type", "group");
				// The weights sum to 1.0 either way: 0.4 + 0.2 + 0.4 on large screens and 0.35 +
				// 0.3 + 0.35 otherwise. The top band holds the timecode, the middle band the
				// transport buttons, and the bottom band is empty space.
				grp.setAttribute("weight", i == 1 ? (largeScreen ? "0.2 " : "0.3") : (largeScreen ? "0.4" : "0.35"));
				if (i == 0) {
					for (int j = 0; j < 3; j++) {
						Element child = MidiMapIO.createChildWithId(grp, "control", -1);
						child.setAttribute("type", j == 1 ? "timecode" : "space");
						child.setAttribute("weight", j == 1 ? "0.6" : "0.2");
						if (j == 1) {
							child.setAttribute("title", "000.00.00.000");
							child.setAttribute("midi", String.format("0xFF,0x%02x,0x00", 0x15));
						}
					}
				}
				else if (i == 1) {
					// Titles come from the notes: NOTES[j] - 0x33 gives "0", "2", "3", "4", "1" in
					// display order, and each button sends 0xFF,0x10 followed by its note.
					int[] NOTES = new int[] {0x33, 0x35, 0x36, 0x37, 0x34};
					for (int j = 0; j < 5; j++) {
						Element child = MidiMapIO.createChildWithId(grp, "control", -1);
						child.setAttribute("type", "transport_button");
						child.setAttribute("title", String.valueOf(NOTES[j] - 0x33));
						child.setAttribute("midi", String.format("0xFF,0x%02x,0x%02x", 0x10, NOTES[j]));
					}
				}
				else {
					Element child = MidiMapIO.createChildWithId(grp, "control", -1);
					child.setAttribute("type", "space");
				}
			}
			break;
		case "Large MCU Display": {
			me.setAttribute("width", "-1");
			me.setAttribute("height", "-1");
			me.setAttribute("orientation", "1");
			me.setAttribute("rotation", "0");
			Element msg = MidiMapIO.createChildWithId(me, "info", -1);
			msg.setTextContent("Just the MCU scribble-strips. Might be useful in combination with a hardware controller without text displays. Reads MIDI from Port 1.");
			for (int i = 0; i < 3; i++) {
				Element grp = MidiMapIO.createChildWithId(me, "control", -1);
				grp.setAttribute("type", "group");
				// The bands sum to 1.0, either 0.43 + 0.14 + 0.43 or 0.4 + 0.2 + 0.4, and only the
				// middle band holds the two displays (third byte 0x08 and 0x18).
				grp.setAttribute("weight", i == 1 ? (largeScreen ? "0.14 " : "0.2") : (largeScreen ? "0.43" : "0.4"));
				if (i == 1) {
					grp.setAttribute("orientation", "1");
					for (int j = 0; j < 2; j++) {
						Element lcd = MidiMapIO.createChildWithId(grp, "control", -1);
						lcd.setAttribute("type", "lcd");
						lcd.setAttribute("midi", String.format("0xFF,0x%02x,0x%02x", 0x14, j == 0 ? 0x08 : 0x18));
					}
				}
				else {
					Element child = MidiMapIO.createChildWithId(grp, "control", -1);
					child.setAttribute("type", "space");
				}
			}
			break;
		}
		case "Simple DJ Controls": {
			me.setAttribute("orientation", "1");
			me.setAttribute("height", "-1");

			for (int i = 0; i < 2; i++) {
				// This preset passes explicit ids (i for the rows, j for their children) where the
				// others pass -1.
				Element grp = MidiMapIO.createChildWithId(me, "control", i);
				grp.setAttribute("type", "group");
				grp.setAttribute("height", "-1");
				grp.setAttribute("weight", i == 0 ? "0.11" : "0.21");
				// Row 0 has eight buttons on large screens and six otherwise; row 1 has six
				// encoders either way.
				for (int j = 0, cnt = i == 0 && largeScreen ? 8 : 6; j < cnt; j++) {
					Element child = MidiMapIO.createChildWithId(grp, "control", j);
					child.setAttribute("type", i == 0 ? "button" : "encoder");
					if (i == 0) {
						// On large screens the outer buttons j = 0 and 7 are extra glyph buttons
						// on notes 0x2E and 0x3F, and the inner six read index j - 1, so
						// buttonNotes and buttonTitles are read at 0-5 on both screen sizes.
						if (largeScreen && (j == 0 || j == 7)) {
							child.setAttribute("midi", "0x90,"+(j == 0 ? "0x2E" : "0x3F")+",0x7F");
							child.setAttribute("title", "\uf025");
						}
						else {
							int k =  largeScreen ? j - 1 : j;
							child.setAttribute("midi", "0x90,"+buttonNotes[k]+",0x7f");
							child.setAttribute("title", buttonTitles[k]);
						}
					}
					else { child.setAttribute("midi", "0xB0,"+encoderCcs[j]+",0x7f"); child.setAttribute("title", j % 3 == 0 ? "B": (j % 3 == 1 ? "M" : "H")); child.setAttribute("mode", "4"); }
				}
			}
			// Middle band (id 2) holds a scrubwheel, a pair of small faders and a second
			// scrubwheel; the wheels send CC 0x32/0x33 and notes 0x2F/0x40 on midi_1.
			Element g = MidiMapIO.createChildWithId(me, "control", 2);
			g.setAttribute("type", "group");
			g.setAttribute("weight", "0.57");
			for (int i = 0; i < 3; i++) {
				Element c = MidiMapIO.createChildWithId(g, "control", i);
				if (i == 1) {
					c.setAttribute("type", "group");
					// The margin is applied to the band g, not to the inner group c, during the i
					// == 1 pass.
					g.setAttribute("margin", "0,12,0,12");
					Element sld = MidiMapIO.createChildWithId(c, "control", 0);
					sld.setAttribute("type", "small_fader");
					sld.setAttribute("mode", "4");
					sld.setAttribute("midi", "0xB0,0x36,0x7F,0x37,0x7F");
					sld = MidiMapIO.createChildWithId(c, "control", 1);
					sld.setAttribute("type", "small_fader");
					sld.setAttribute("mode", "4");
					sld.setAttribute("midi", "0xB0,0x38,0x7F,0x39,0x7F");
				}
				else {
					c.setAttribute("type", "scrubwheel");
					c.setAttribute("midi", "0xB0,"+(i == 0 ? "0x32" : "0x33")+",0x02");
					c.setAttribute("midi_1", "0x90,"+(i == 0 ? "0x2F" : "0x40")+",0x7F");
					c.setAttribute("pr", "2");
					c.setAttribute("mode", "1");
				}
			}	
			// Bottom band with ids 0-4: two transport buttons, a small fader on CC 0x48/0x49, then
			// two more transport buttons, with titles mirrored as 3, 9, fader, 9, 3.
			Element tg = MidiMapIO.createChildWithId(me, "control", 3);
			tg.setAttribute("type", "group");
			tg.setAttribute("weight", "0.12");
			tg.setAttribute("margin", "0,0,0,11");
			Element t = MidiMapIO.createChildWithId(tg, "control", 0);
			t.setAttribute("type", "transport_button");
			t.setAttribute("title", "3");
			t.setAttribute("weight", "0.15");
			t.setAttribute("midi", "0x90,0x21,0x7F");
			t = MidiMapIO.createChildWithId(tg, "control", 1);
			t.setAttribute("type", "transport_button");
			t.setAttribute("title", "9");
			t.setAttribute("weight", "0.15");
			t.setAttribute("midi", "0x90,0x22,0x7F");
			t = MidiMapIO.createChildWithId(tg, "control", 2);
			t.setAttribute("type", "small_fader");
			t.setAttribute("mode", "4");
			t.setAttribute("weight", "0.4");
			t.setAttribute("midi", "0xB0,0x48,0x7F,0x49,0x7F");
			t = MidiMapIO.createChildWithId(tg, "control", 3);
			t.setAttribute("type", "transport_button");
			t.setAttribute("title", "9");
			t.setAttribute("weight", "0.15");
			t.setAttribute("midi", "0x90,0x33,0x7F");
			t = MidiMapIO.createChildWithId(tg, "control", 4);
			t.setAttribute("type", "transport_button");
			t.setAttribute("weight", "0.15");
			t.setAttribute("title", "3");
			t.setAttribute("midi", "0x90,0x32,0x7F");
			break;
		}
		case "DJ Controls": {
			me.setAttribute("orientation", "1");
			me.setAttribute("rotation", "0");
			me.setAttribute("height", "-1");
			Element msg = MidiMapIO.createChildWithId(me, "info", -1);
			msg.setTextContent("Emulates basic functionality of a Hercules RMX2 controller. Most programs should have a preset for that device. See https://help.example/ws#rmx for a setup example with Mixxx. Centered controls (EQ knobs, pitch- and crossfader) recenter on double-tap.");
			// Top band with two 0.475 control blocks around a 0.05 spacer. The three bands of this
			// preset sum to 1.0: 0.21 + 0.67 + 0.12 on large screens and 0.21 + 0.655 + 0.135
			// otherwise.
			Element dj = MidiMapIO.createChildWithId(me, "control", -1);
			dj.setAttribute("type", "group");
			dj.setAttribute("weight", "0.21");
			// Each side's 2 × 2 button cluster: row 0 serves the left block and row 1 the right,
			// selected by Math.min(i, 1) because i is 0 or 2 there.
			String[][] ABUT = new String[][] {new String[] {"Load", "-", "\uf025", "Sync"}, new String[] {"+", "Load", "Sync", "\uf025"}};
			String[][] ANOTE = new String[][] {new String[] {"0x24", "0x45", "0x2E", "0x23"}, new String[] {"0x46", "0x35", "0x34", "0x3F"}};
			// A one-element array used as a counter across both blocks, so the six encoders read
			// encoderCcs[0..5] in order and get the titles B, M, H, B, M, H.
			int[] cnt = new int[] {0};
			for (int i = 0; i < 3; i++) {
				Element g = MidiMapIO.createChildWithId(dj, "control", -1);
				g.setAttribute("type", "group");				
				g.setAttribute("weight", i == 1 ? "0.05" : "0.475");
				if (i == 1) MidiMapIO.createChildWithId(g, "control", -1).setAttribute("type", "space");
				else {
				g.setAttribute("orientation", "0");
				for (int j = 0; j < 4; j++) {
					Element b = MidiMapIO.createChildWithId(g, "control", -1);
					b.setAttribute("weight", "0.24");
					// The cluster sits at the inner edge, in slot 3 of the left block and slot 0
					// of the right block. It takes weight 0.28 against 0.24 for each encoder (3 ×
					// 0.24 + 0.28 = 1.0).
					if (i == 0 && j == 3 || i == 2 && j == 0) {
						b.setAttribute("weight", "0.28");
						b.setAttribute("type", "group");
						for (int k = 0, r= 0; k < 2; k++) {
							Element h = MidiMapIO.createChildWithId(b, "control", -1);
							h.setAttribute("type", "group");
							h.setAttribute("weight", "0.5");
							for (int l = 0; l < 2; l++) {
								int idx = r++;
								// b is rebound to each new button; the outer loop declares a fresh
								// b for every slot, so the rebinding ends with this slot.
								b = MidiMapIO.createChildWithId(h, "control", -1);
								b.setAttribute("type", "button");
								b.setAttribute("midi", "0x90,"+ANOTE[Math.min(i, 1)][idx]+",0x7f");
								b.setAttribute("title", ABUT[Math.min(i, 1)][idx]);
							}
						}
					}
					else {				
						b.setAttribute("type", "encoder");
						b.setAttribute("midi", "0xB0,"+encoderCcs[cnt[0]]+",0x7f");
						b.setAttribute("title", cnt[0] % 3 == 0 ? "B" : (cnt[0] % 3 == 1 ? "M" : "H"));
						b.setAttribute("mode", "4");
						cnt[0]++;
					}
				}
				}
			}
			Element djg = MidiMapIO.createChildWithId(me, "control", -1);
			djg.setAttribute("type", "group");
			djg.setAttribute("color", "0x88080808");
			djg.setAttribute("padding", "0,8");
			djg.setAttribute("weight", largeScreen ? "0.67" : "0.655");
			for (int i = 0; i < 4; i++) {
				Element c =  MidiMapIO.createChildWithId(djg, "control", -1);
				// Four columns: small faders on the outside (0.08 each) and two scrubwheels (0.42
				// each), summing to 1.0, with the same messages as the middle band of "Simple DJ
				// Controls".
				if (i == 0 || i == 3) {
					c.setAttribute("type", "small_fader");
					c.setAttribute("weight", "0.08");
					c.setAttribute("margin", largeScreen ? "16,64" : "8");
					c.setAttribute("mode", "4"); 
					c.setAttribute("midi", i == 0 ? "0xB0,0x36,0x7F,0x37,0x7F" : "0xB0,0x38,0x7F,0x39,0x7F");
				}
				else {
					c.setAttribute("type", "scrubwheel");
					c.setAttribute("height", "-1");
					c.setAttribute("weight", "0.42");
					c.setAttribute("midi", "0xB0,"+(i == 1 ? "0x32" : "0x33")+",0x02");
					c.setAttribute("midi_1", "0x90,"+(i == 1 ? "0x2F" : "0x40")+",0x7F");
					c.setAttribute("pr", "2");
					c.setAttribute("mode", "1");
				}
			}
			// A transport row with the same five messages as the simple DJ preset; here the
			// margins, rather than explicit ids, shape the row.
			Element transport = MidiMapIO.createChildWithId(me, "control", -1);
			transport.setAttribute("type", "group");
			transport.setAttribute("weight", largeScreen ? "0.12" : "0.135");
			transport.setAttribute("margin", largeScreen ? "96,10" : "64,1");
			Element ft = MidiMapIO.createChildWithId(transport, "control", -1);
			ft.setAttribute("type", "transport_button");
			ft.setAttribute("title", "3");
			ft.setAttribute("weight", "0.15");
			ft.setAttribute("margin", "8,0,16,0");
			ft.setAttribute("midi", "0x90,0x21,0x7F");
			ft = MidiMapIO.createChildWithId(transport, "control", -1);
			ft.setAttribute("type", "transport_button");
			ft.setAttribute("title", "9");
			ft.setAttribute("weight", "0.15");
			ft.setAttribute("margin", "0,0,24,0");
			ft.setAttribute("midi", "0x90,0x22,0x7F");
			ft = MidiMapIO.createChildWithId(transport, "control", -1);
			ft.setAttribute("type", "small_fader");
			ft.setAttribute("mode", "4");
			ft.setAttribute("weight", "0.4");
			ft.setAttribute("midi", "0xB0,0x48,0x7F,0x49,0x7F");
			ft = MidiMapIO.createChildWithId(transport, "control", -1);
			ft.setAttribute("type", "transport_button");
			ft.setAttribute("title", "9");
			ft.setAttribute("weight", "0.15");
			ft.setAttribute("margin", "24,0,0,0");
			ft.setAttribute("midi", "0x90,0x33,0x7F");
			ft = MidiMapIO.createChildWithId(transport, "control", -1);
			ft.setAttribute("type", "transport_button");
			ft.setAttribute("weight", "0.15");
			ft.setAttribute("margin", "16,0,8,0");
			ft.setAttribute("title", "3");
			ft.setAttribute("midi", "0x90,0x32,0x7F");
			break;
		}
		case "DAW Channel Strip": {
			me.setAttribute("width", "-1");
			me.setAttribute("height", "-1");
			me.setAttribute("orientation", "1");
			me.setAttribute("rotation", "1");
			Element msg = MidiMapIO.createChildWithId(me, "info", -1);
			msg.setTextContent("Alternative channelstrip / selected channel controls. See https://help.example/ws#cs for details. Made for phones. Portrait mode only. Will look rather stupid on tablets.");
			// Header band (0.12): two display lines followed by a row of eight buttons.
			Element csg = MidiMapIO.createChildWithId(me, "control", -1);
			csg.setAttribute("type", "group");
			csg.setAttribute("weight", "0.12");
			csg.setAttribute("orientation", "1");
			csg.setAttribute("margin", "0,4,0,8");;
			for (int i = 0; i < 3; i++) {
				Element c = MidiMapIO.createChildWithId(csg, "control", -1);
				c.setAttribute("type", i == 2 ? "group" : "lcd");
				c.setAttribute("weight", i == 2 ? "0.4" : "0.3");
				c.setAttribute("width", "-1");
				if (i < 2) {
					// The third byte is 0x08 | (i << 4): 0x08 for the first line and 0x18 for the
					// second.
					c.setAttribute("midi", String.format("0xFF,0x%02x,0x%02x", 0x14, 0x08 | (i << 4) ));
				}
				else {
					for (int k = 0; k < 8; k++) {
						Element btn = MidiMapIO.createChildWithId(c, "control", -1);
						btn.setAttribute("type", "button");
						btn.setAttribute("title", String.valueOf(k + 1));
						// Button k sends 0xFF,0x10,0x41 + k * 5, so the eight buttons use 0x41,
						// 0x46, 0x4B, 0x50, 0x55, 0x5A, 0x5F and 0x64.
						btn.setAttribute("midi", String.format("0xFF,0x10,0x%02x", 0x41 + k * 5));
					}
				}
			}
			csg = MidiMapIO.createChildWithId(me, "control", -1);
			csg.setAttribute("type", "group");
			csg.setAttribute("weight", "0.88");
			// The main band (0.88) is split into a meter (0.03, width 20), a fader (0.32) and a
			// control column (0.65). Meter and fader share the form 0xFF,X,0x09 with X = 0x13 and
			// 0x11.
			for (int i = 0; i < 3; i++) {
				Element g = MidiMapIO.createChildWithId(csg, "control", -1);
				g.setAttribute("type", i == 0 ? "meter" : (i == 1 ? "fader" : "group"));
				g.setAttribute("weight", i == 0 ? "0.03" : (i == 1 ? "0.32" : "0.65"));;
				g.setAttribute("height", "-1");
				if (i == 0) g.setAttribute("width", "20");
				if (i <= 1) g.setAttribute("midi", String.format("0xFF,0x%02x,0x09", i == 0 ? 0x13 : 0x11));
				else if (i == 2) {
					g.setAttribute("orientation", "1");
					Element bb = MidiMapIO.createChildWithId(g, "control", -1);
					bb.setAttribute("type", "group");
					bb.setAttribute("weight", "0.73");
					for (int k = 0 ; k < 2; k++) {
						Element bb1 = MidiMapIO.createChildWithId(bb, "control", -1);
						bb1.setAttribute("type", "group");
						bb1.setAttribute("weight", "0.5");
						bb1.setAttribute("height", "-1");
						if (k == 0) {
							// Upper row: Arm, Solo and Mute send 0xFF,0x10,0x66-0x68; the encoder
							// at l = 3 takes double width (0.332) and sends 0xFF,0x12,0x09; the
							// last cell is a glyph button on 0x14.
							for (int l = 0; l < 5; l++) {
								Element b = MidiMapIO.createChildWithId(bb1, "control", -1);
								b.setAttribute("type", l == 3 ? "encoder" : "button");
								b.setAttribute("weight", l == 3 ? "0.332" : "0.166");
								if (l < 3) {
									b.setAttribute("title", l == 0 ? "Arm" : (l == 1 ? "Solo" : "Mute"));
									b.setAttribute("color", l == 0 ? "0,0xFF991111,0xFF991111" : (l == 1 ? "0,0xFF119911,0xFF119911" : "0,0xFF997711,0xFF997711"));
									b.setAttribute("midi", String.format("0xFF,0x%02x,0x%02x", 0x10, 0x66 + l));
								}
								else if (l == 3) b.setAttribute("midi", String.format("0xFF,0x%02x,0x09", 0x12));
								else if (l == 4) {
									b.setAttribute("title", "\uF04A");
									b.setAttribute("margin", "24");
									b.setAttribute("midi", String.format("0xFF,0x%02x,0x%02x", 0x10, 0x14));
								}
							}
						}
						else {
							// Lower row: five transport buttons titled "0" to "4" on 0x33-0x37,
							// then a glyph button on 0x15.
							for (int l = 0; l < 6; l++) {
								Element b = MidiMapIO.createChildWithId(bb1, "control", -1);
								b.setAttribute("type", l < 5 ? "transport_button" : "button");
								b.setAttribute("weight", "0.166");
								b.setAttribute("title", l < 5 ? String.valueOf(l) : "\uF04E");
								b.setAttribute("midi", String.format("0xFF,0x%02x,0x%02x", 0x10, l < 5 ? 0x33 + l : 0x15));
								if (l == 5) b.setAttribute("margin", "24");
							}
						}
					}
						// The navigation block (0.27) goes below the button area (0.73) in the
						// same vertical column; its five directions use 0xFF,0x10 with 0x39 to
						// 0x3D.
						Element bb1 = MidiMapIO.createChildWithId(g, "control", -1);
						bb1.setAttribute("type", "group");
						bb1.setAttribute("weight", "0.27");
						bb1.setAttribute("padding", "0,0,0,8");
						Element nav = MidiMapIO.createChildWithId(bb1, "control", -1);
						nav.setAttribute("type", "navigation");
						nav.setAttribute("midi", String.format("0xFF,0x10,0x39"));
						nav.setAttribute("midi_1", String.format("0xFF,0x10,0x3A"));
						nav.setAttribute("midi_2", String.format("0xFF,0x10,0x3B"));
						nav.setAttribute("midi_3", String.format("0xFF,0x10,0x3C"));
						nav.setAttribute("midi_4", String.format("0xFF,0x10,0x3D"));
				}
			}
			break;
		}
		// Unknown names land here and return false before any element is changed; every matched
		// case breaks out of the switch and returns true.
		default:
			return false;
		}
		return true;
		
	}

	// Reactivates existing emulation queries that match a definition and appends the missing ones.
	private static void addQueries(Element me, String[][] queryDefs) {
		// Takes the emulation element from createChildWithId and scans the query elements under
		// it; getElementsByTagName searches all descendants, not only direct children.
		Element q = MidiMapIO.createChildWithId(me, "emulation", -1);
		NodeList nl = q.getElementsByTagName("query");
		// Bit j records that definition j matched at least one stored query. Java masks the shift
		// count of an int, so definitions 0 to 31 get distinct bits and index 32 would reuse bit
		// 0.
		int done = 0;
		for (int i = 0; i < nl.getLength(); i++) {
			Element eq = (Element) nl.item(i);
			for (int j = 0; j < queryDefs.length; j++) {
				// A null request matches only a query that has no midi attribute; a non-null
				// request is compared, ignoring case, with the query's midi value, which
				// getAttribute returns as an empty string when the attribute is absent.
				if (!(queryDefs[j][0] == null && !eq.hasAttribute("midi") || eq.getAttribute("midi").equalsIgnoreCase(queryDefs[j][0]))) continue;
				// The response must match too, ignoring case. Several stored queries can match the
				// same definition, and each match loses its active attribute.
				if (!eq.getAttribute("response").equalsIgnoreCase(queryDefs[j][1])) continue;
				eq.removeAttribute("active");
				done |= 1 << j;
			}
		}
		// Definitions that matched nothing are appended in order; midi is written only for a
		// non-null request, and name only when a third element is present.
		for (int j = 0; j < queryDefs.length; j++) {
			if ((done & (1 << j)) != 0) continue;
			Element nq = MidiMapIO.createChildWithId(q, "query", -1);
			if (queryDefs[j][0] != null) nq.setAttribute("midi", queryDefs[j][0]);
			nq.setAttribute("response", queryDefs[j][1]);
			if (queryDefs[j].length > 2) nq.setAttribute("name", queryDefs[j][2]);
		}
	}
	
}
