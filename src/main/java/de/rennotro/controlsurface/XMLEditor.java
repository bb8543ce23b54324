/*
 * An activity that loads one XML map file from the app's external files folder into a text editor,
 * re-indents it, and writes the edited text back to the same or a new path. onCreate reads the
 * intent extras (file, error text, page names, search terms), then loadFile builds filePath, fills
 * the editor, and selects an error spot or a matching element. Saving runs through saveFile,
 * either from menu items or from Ctrl key combinations. The modified flag, set by the text watcher
 * and cleared by saves, enables the save menu items. lastCategory, kept by the watcher via
 * categoryAt, chooses what to reload on save-and-close.
 */
package de.rennotro.controlsurface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXParseException;

public class XMLEditor extends Activity {
	EditText editor;
	String [] tabs = {" Mixer ", " XY-Pads ", " Keyboard ", " Wear  ", " Keys ", "Gamepad ", "Workshop"};
	/**
	 * lastCategory holds the last non-negative categoryAt result, or -1 before any edit. errorLine
	 * is a zero-based count of raw file lines, and -1 means no line to select.
	 */
	int lastCategory = -1, errorLine = -1;
	/**
	 * Text searched for in the loaded lines; the first line containing it becomes the selection.
	 */
	String errorMarker;
	/**
	 * filePath is set by loadFile and rewritten by saveAs; saveFile always writes to it.
	 */
	String fileName = null, folderName = "midi_maps", filePath = "";
	boolean modified, isDaw;

	/**
	 * pageNames feeds findSelectionRange. searchTerms[0] is the text that starts the element being
	 * searched for, and each later entry must also match inside that element.
	 */
	String [] pageNames, searchTerms;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
			setContentView(LayoutIds.xmleditor);
	
			editor = findViewById(ViewIds.xmledit);
			
			// The XML extra switches to DAW profile mode and its folder; otherwise the file name
			// comes from the midi_map preference, defaulting to default.xml.
			if (getIntent().hasExtra("XML")) {
				isDaw = true;
				fileName = getIntent().getStringExtra("XML");
				folderName = "daw_profiles";
			} else {
				fileName = PreferenceManager.getDefaultSharedPreferences(this).getString("midi_map","default.xml");
				fileName.equalsIgnoreCase("default.xml");
			}
			
			if (getIntent().hasExtra("pn")) pageNames = getIntent().getStringArrayExtra("pn");
			if (getIntent().hasExtra("search")) searchTerms = getIntent().getStringArrayExtra("search");
			if (getIntent().hasExtra("error")) {
				String s = getIntent().getStringExtra("error");
				
				if (s.indexOf("@") != -1) {
					try {
						// The digits between '@' and the next ':' give the line, e.g.
						// "...@12:5..." gives 12; if parsing fails, errorLine stays -1.
						errorLine = Integer.parseInt(s.substring(s.indexOf("@")+1, s.indexOf(":", s.indexOf("@"))));
					} catch (Exception x) {}
					
					try {
						if (s.indexOf("(empty) ") != -1) errorMarker = s.substring(s.indexOf("(empty) ")+10, s.indexOf("@")-2).replace("'", "\"");
						else if (s.indexOf("START_TAG") != -1) errorMarker = s.substring(s.indexOf("START_TAG")+11, s.indexOf("@")-2).replace("'", "\"");
						else if (s.indexOf("END_TAG") != -1) errorMarker = s.substring(s.indexOf("END_TAG")+9, s.indexOf("@")-2).replace("'", "\"");
						// When marker extraction does not throw, the marker search replaces the
						// line number. If it throws, the marker is dropped and any parsed line is
						// kept.
						errorLine = -1;
					} catch (Exception x) {
						errorMarker = null;
					}
				}
			}
			
			loadFile();
			final ScrollView sv = findViewById(ViewIds.xmlscroll);
			// The scroll view stays hidden for one second, then jumps to the top and is shown.
			sv.setVisibility(View.INVISIBLE);
			sv.postDelayed(new Runnable() {
				@Override
				public void run() {
					sv.fullScroll(View.FOCUS_UP);
					sv.setVisibility(View.VISIBLE);
				}
			}, 1000);
			// Stays as the result unless saveFile later sets RESULT_OK.
			setResult(RESULT_CANCELED);
		} catch (Exception x) { return; } 
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(MenuIds.xmleditor_menu, menu);
		} catch (Exception x) {}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onKeyUp(int ky, KeyEvent e) {
		switch(ky) {
		case KeyEvent.KEYCODE_ESCAPE:
			finish();
			break;
		case KeyEvent.KEYCODE_PLUS:
			// Size is in pixels, changed in steps of 2 and kept between 10 and 48.
			if (e.isCtrlPressed() && editor.getTextSize()<48) editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, editor.getTextSize()+2);
			break;
		case KeyEvent.KEYCODE_MINUS:
			if (e.isCtrlPressed() && editor.getTextSize()>10) editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, editor.getTextSize()-2);
			break;
		// Ctrl+S saves only if modified, Ctrl+Shift+S opens Save As, and Ctrl+Alt+S also closes
		// with RESULT_OK. Returning true consumes the key; an IOException falls through to the
		// default handling.
		case KeyEvent.KEYCODE_S:
			if (e.isCtrlPressed()) {
				try {
					if (e.isShiftPressed()) saveAs();
					else {
						if (modified) saveFile();
						if (e.isAltPressed()) {
							setResult(RESULT_OK);
							finish();
						}
						modified = false;
						invalidateOptionsMenu();
					}
					return true;
				} catch (IOException e1) { e1.printStackTrace(); }
			}
			break;
		case KeyEvent.KEYCODE_TAB:
			// Tab inserts a literal tab at the selection start instead of moving focus.
			try {int p = editor.getSelectionStart(); editor.getText().insert(p, "\t");} catch (Exception x) {}
			break;
		}

		return super.onKeyUp(ky, e);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == ViewIds.xm_share) {
				 Intent intent = new Intent();
				 intent.setAction(Intent.ACTION_SEND);
				 // The content URI authority is the package name plus ".fileprovider", and the
				 // file is whatever filePath currently points to.
				 Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", new File(filePath));
				 intent.putExtra(Intent.EXTRA_STREAM, uri);
				 intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				 intent.putExtra(Intent.EXTRA_SUBJECT, "TouchDAW " + (isDaw ? "DAW profile: ":"MIDI map: ") + fileName);
				 intent.setType("text/xml");
				 
				 Intent openIntent = Intent.createChooser(intent, "Export " + fileName);
				 // Every package that resolves the chooser intent is granted read and write access
				 // to the URI.
				 List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(openIntent, PackageManager.MATCH_DEFAULT_ONLY);
				 for (ResolveInfo resolveInfo : resInfoList){
					 String packageName = resolveInfo.activityInfo.packageName;
					 grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				 }

				 startActivity(openIntent);
			} else if (item.getItemId() == ViewIds.xm_save) {
				try {
					// Any failure is swallowed, so modified stays true and the save items stay
					// enabled.
					saveFile();
					if (!isDaw) ObjectTunnel.getMainActivity().reloadMidiMap();
					else ObjectTunnel.getMainActivity().reloadDawProfile();
					modified = false;
					invalidateOptionsMenu();
				} catch (Exception x) {}
			} else if (item.getItemId() == ViewIds.xm_save_as) {
				saveAs();
			} else if (item.getItemId() == ViewIds.xm_sac) {
				// If saving fails, a toast is shown and the editor stays open.
				try {
					saveFile();
				} catch (IOException x) {
					Toast.makeText(this, "Could not save " + fileName, Toast.LENGTH_LONG).show();
					return true;
				}
				if (!isDaw) {
					// The section last edited picks the reload: 0–2 and 6 reload the MIDI map, 3
					// reloads the wear map, and 4 or -1 reload nothing.
					switch(lastCategory) {
					case 0:
					case 1:
					case 2:
						ObjectTunnel.getMainActivity().reloadMidiMap();
						break;
					case 3:
						ObjectTunnel.getMainActivity().reloadWearMap();
						break;
					case 6:
						ObjectTunnel.getMainActivity().reloadMidiMap();
						break;
					}
				} else {
					ObjectTunnel.getMainActivity().reloadDawProfile();
				}
				finish();
			} else if (item.getItemId() == ViewIds.xm_close) {
				finish();
			}
		} catch (Exception x) { x.printStackTrace();}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {  
			// Both save actions are enabled only while there are unsaved edits.
			menu.findItem(ViewIds.xm_save).setEnabled(modified);
			menu.findItem(ViewIds.xm_sac).setEnabled(modified);
		} catch (Exception x) { x.printStackTrace(); }  
		
		return true;
	}
	
	private void saveAs() {
		final EditText text = new EditText(this);
		LinearLayout lay = new LinearLayout(this);
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// 16 dp converted to pixels for the dialog margins.
		int m = (int)(getResources().getDisplayMetrics().density*16);
		par.setMargins(m, m, m, m);
		lay.addView(text, par);
		
		text.setText(fileName);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Save As")
		       .setView (lay)
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   String fN = text.getText().toString();
		        	   // A name containing '%' is rejected before anything is written.
		        	   if (fN.indexOf("%") != -1) {
		        		   new AlertDialog.Builder(text.getContext())
		        		   .setTitle("Invalid Name")
		        		   .setMessage("Must not contain formatting character (%)!")
		        		   .setPositiveButton("OK", null).show();
		        		   return;
		        	   }
		        	   
		        	   // ".xml" is appended only if it appears nowhere in the name, ignoring case,
		        	   // so "a.XML.bak" is kept as is.
		        	   if (fN.toLowerCase().indexOf(".xml") < 0) fN += ".xml";
		        	   // Keeps the directory part of the current path and swaps in the new name.
		        	   filePath = filePath.substring(0, filePath.lastIndexOf("/")+1) + fN;
		        	   try {
		        		   saveFile();
		        		   // fileName changes only after the write succeeds.
		        		   fileName = fN;
		        		   if (!isDaw) {
			        		   // In MIDI map mode the new name is stored as midi_map unless the
			        		   // free flag is set. In DAW mode the file is reloaded into the
			        		   // editor instead.
			        		   if (!ObjectTunnel.isFree) ObjectTunnel.getMainActivity().savePreference("midi_map", fN);
			        		   else {
			        			   Toast.makeText(text.getContext(), "Free version only loads default.xml", Toast.LENGTH_LONG).show();
			        		   }
			        		   ObjectTunnel.getMainActivity().reloadMidiMap();
			        		   ObjectTunnel.getMainActivity().reloadWearMap();
		        		   } else loadFile();
		        		   // The title with the path is shown only when the screen is wider than
		        		   // 360 dp.
		        		   if (getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density > 360) setTitle("TouchDAW - " + folderName + "/" + fileName);
		           	   } catch (Exception x) {}
		           }
		       }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() { // "Cancel" button does nothing
			           public void onClick(DialogInterface dialog, int id) {}
		       })
		       .show();
	}
	private void saveFile() throws IOException {
		// Truncates and overwrites the file; the text is encoded with the platform default
		// charset.
		FileOutputStream fos = new FileOutputStream(new File(filePath), false); 
		fos.write(editor.getText().toString().getBytes()); 
		fos.close();
		setResult(RESULT_OK);
	}

	private void loadFile() {
		try {
			// Title is shown only on screens wider than 360 dp.
			if (getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density > 360)
				setTitle("TouchDAW - " + folderName + "/" + fileName);
			modified= false;
			
			File dir = getExternalFilesDir(null);
			File appDir = new File(dir, folderName);
			// Makes sure filePath ends up naming an .xml file inside the chosen folder.
			if (fileName.toLowerCase().indexOf(".xml") < 0) fileName += ".xml";
			File file = new File(appDir, fileName);
			filePath = file.getAbsolutePath();
			
			// A missing MIDI map returns early, leaving the editor untouched and no text watcher
			// attached. A missing DAW profile is written out first and then read.
			if (!file.exists()) {
				if (!isDaw) return;
				else ObjectTunnel.getDawProfiles().writeDefaultProfile(file.getAbsolutePath());
			}
			editor.setText("");

			FileReader f = new FileReader(file);
			BufferedReader reader = new BufferedReader(f);
			String line;
			int selection = -1;
			int tabs = 0, ln = 0;
			// Each line is trimmed and re-indented with one tab per open element. A closing tag
			// lowers the depth before it is printed, and an opening tag that is not self-closing
			// or a comment raises it afterwards.
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					if (line.indexOf("><") == -1) {
						if (line.indexOf("</") == 0) tabs--;
						for (int t = 0; t < tabs; t++) editor.append("\t");
						editor.append(line);
						
						if (errorMarker != null && line.indexOf(errorMarker) != -1) {
							// Offset of the start of the just-appended line, i.e. the total length
							// minus the line's length.
							selection = editor.getText().length() - line.length();
							errorLine = -1;
							errorMarker = null;
						}
						editor.append("\n");
						if (line.indexOf("<") == 0 && line.indexOf("</") < 0 && line.indexOf("/>") < 0
								&& line.indexOf("<!--") < 0 && line.indexOf("-->") < 0) tabs++;
					} else {
						// Several tags on one line are split one per line and the brackets removed
						// by split are restored. For example "<a><b/></a>" becomes "<a>",
						// "\t<b/>", "</a>".
						String[] parts = line.split("><");
						for (int i = 0; i < parts.length; i++) {
							if (!parts[i].startsWith("<")) parts[i] = "<" + parts[i];
							if (!parts[i].endsWith(">")) parts[i] += ">";
							
							if (parts[i].indexOf("</") == 0) tabs--;
							for (int t = 0; t < tabs; t++) editor.append("\t");
							editor.append(parts[i]);
							
							if (errorMarker != null && parts[i].indexOf(errorMarker) != -1) {
								selection = editor.getText().length() - parts[i].length();
								errorLine = -1;
								errorMarker = null;
							}
							editor.append("\n");
							if (parts[i].indexOf("<") == 0 && parts[i].indexOf("</") < 0 && parts[i].indexOf("/>") < 0
									&& parts[i].indexOf("<!--") < 0 && parts[i].indexOf("-->") < 0) tabs++;
						}
					}
				}
				
				// ln counts raw file lines, blank ones included. The selection becomes the newline
				// just appended, so the selection step below highlights up to the next newline.
				if (errorLine != -1 && ln == errorLine) {
					try { selection = editor.getText().length() -1; } catch (Exception x) {}
				}
				ln++;
			}
			f.close();
			
			if (selection == -1) {
				if (searchTerms != null) {
					String s = editor.getText().toString();
					
					int[] range;
					// Without page names, the whole text is searched.
					if (pageNames != null) range = findSelectionRange(s, pageNames);
					else range = new int[] {0, s.length()};
					
					// A start and end that are both negative mean the parent element is missing.
					// Result code 4 is returned and the activity closes.
					if (range[0] < 0 && range[1] < 0) { // page not existing!
						setResult(4); 
						finish();
						return; 
					}
					
					// Each match of searchTerms[0] inside the range is cut down to its next '>'.
					// It is then lowercased and stripped of spaces before the other terms are
					// checked.
					int tn = range[0], pos = range[0] + 1;
					outer: while (tn != -1 && (tn = s.indexOf(searchTerms[0], pos)) >= 0
							&& tn < range[1]-searchTerms[0].length()) {
						pos = s.indexOf(">", tn);
						String ss = s.substring(tn, pos).toLowerCase().replace(" ", "");
						
						for (int i = 1; i < searchTerms.length; i++) {
							if (ss.indexOf(searchTerms[i]) >= 0) continue;
							else if (searchTerms[i].startsWith("title")) {
								try {
									byte c = searchTerms[i].substring(7).getBytes()[0];
									if ((c&0xFF) >= 224) continue;
									if (searchTerms[i].substring(7).startsWith("&#")) continue;
								} catch (Exception x) {} 
							} else if (searchTerms[i].startsWith("midi")) {
								// MIDI terms compare the quoted values after "midi" in both
								// strings, ignoring spaces, "0x" and case.
								if (ss.indexOf("midi") != -1) {
									try {
										String k = searchTerms[i].substring(
												searchTerms[i].indexOf("\"", searchTerms[i].indexOf("midi"))+1, 
												searchTerms[i].indexOf("\"", searchTerms[i].indexOf("midi")+8));
										String t = ss.substring(
												ss.indexOf("\"", ss.indexOf("midi"))+1, 
												ss.indexOf("\"", ss.indexOf("midi")+8));
										if (matchesIgnoringSpaces(k, t)) continue;
									} catch (Exception x) {}
								}
							}
							continue outer; // not found
						}
						// Selects from the '<' that opens the matched element through its closing
						// '>'.
						editor.setSelection(s.lastIndexOf("<", tn), pos+1);
						break;
					}
				} else if (pageNames != null) {
					int[] range = findSelectionRange(editor.getText().toString(), pageNames);
					if (range[0] < 0 && range[1] < 0) { // page not existing!
						setResult(4);
						finish();
						return;
					}
					// Selects only the opening tag of the found page element.
					if (range[0] >= 0) editor.setSelection(range[0], editor.getText().toString().indexOf(">", range[0]) + 1);
				}
			} else {
				try { editor.setSelection(selection, editor.getText().toString().indexOf("\n",selection+1)); } catch (Exception x) {}
			}
		} catch (SAXParseException se) {
			// Drops the exception class prefix up to ": " and any trailing text from "in java".
			String errMsg = se.toString().substring(se.toString().indexOf(":")+2);
			if (errMsg.indexOf("in java") != -1) errMsg = errMsg.substring(0, errMsg.indexOf("in java"));
			DeviceUtils.showMessageDialog(ObjectTunnel.getMainActivity(), "Invalid XML!", errMsg);
			return;
		} catch (FileNotFoundException fn) {
			String errMsg = fn.toString().substring(fn.toString().indexOf(":")+2);
			// On API 23 and later, the dialog points to a possibly revoked storage permission.
			if (Build.VERSION.SDK_INT >= 23)
			DeviceUtils.showMessageDialog(ObjectTunnel.getMainActivity(), "Can not access " + filePath + "!", "The file may be missing or you may have revoked the storage permission, which needs to be granted to store DAW customizations.");
			else DeviceUtils.showMessageDialog(ObjectTunnel.getMainActivity(), "File not found!", errMsg);
			return;
		}
		catch (Exception x) {
			x.printStackTrace(); 
			return;
		}
		
		// The watcher is attached only after a successful load, so filling the editor does not
		// mark it modified.
		editor.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// A position outside every known section (-1) leaves lastCategory unchanged.
				int tab = categoryAt(s.toString(), start);
				if (tab != lastCategory && tab >= 0) {
					lastCategory = tab;
					invalidateOptionsMenu();
				}
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {
				modified = true;
				invalidateOptionsMenu();
			}
		});
	}
	
	/**
	 * pageNames[0] is a top element, [2] and [4] are nested element names, and [3] and [5] are
	 * their id values. An empty or "-1" id takes the first element of that name. The method
	 * returns the start offset and closing-tag offset of the deepest element found. Null or empty
	 * input gives {MAX_VALUE, -1}.
	 */
	private int [] findSelectionRange(String s, String [] pageNames) {
		if (pageNames == null || pageNames.length == 0)
			return new int[] {Integer.MAX_VALUE, -1};
		int start = s.indexOf("<" + pageNames[0]), 
				end = s.indexOf("</" + pageNames[0], start);
		
		if (pageNames.length >= 4 && start >= 0) {
			int sn = s.indexOf("<" + pageNames[2], start + pageNames[0].length());
			
			// A negative start paired with the parent's end means the parent exists but the child
			// does not. The callers then select nothing instead of closing.
			if (sn < 0) return new int [] {sn, end};
			
			// Skips to the next child element while the wanted id attribute lies beyond the
			// current tag's '>'.
			while (pageNames[3] != null && pageNames[3].length() > 0 && 
					!pageNames[3].equals("-1") &&
					s.indexOf("id=\"" + pageNames[3], sn) > (s.indexOf(">", sn))) {
				sn = s.indexOf("<" + pageNames[2], sn + pageNames[0].length());
				if (sn < 0) return new int [] {sn, end};
			}
			int snEnd = s.indexOf("</" + pageNames[2], sn);
			
			// With fewer than six entries, the child element's range is the result.
			if (pageNames.length < 6) return new int [] {sn, snEnd};
			
			int sn1 = s.indexOf("<" + pageNames[4], sn + pageNames[2].length());
			if (sn1 < 0) return new int [] {sn1, snEnd};
			
			while (pageNames[5] != null && pageNames[5].length() > 0 && 
					!pageNames[5].equals("-1") &&
					s.indexOf("id=\"" + pageNames[5], sn1) > (s.indexOf(">", sn1))) {
				sn1 = s.indexOf("<" + pageNames[4], sn1 + pageNames[2].length());
				if (sn1 < 0) return new int [] {sn1, snEnd};
			}
			
			return new int [] {sn1, s.indexOf("</" + pageNames[4], sn1)};
		}

		return new int [] {start, end};
	}
	
	private boolean matchesIgnoringSpaces(String a, String b) {
		// Every "0x" and space is removed before a case-insensitive compare, so "0x90 3C" matches
		// "903c".
		return a.replaceAll("0x| ", "").equalsIgnoreCase(b.replaceAll("0x| ", ""));
	}
	
	/**
	 * Returns the index of the first section, in the order tested, whose first start tag and first
	 * end tag enclose pos. The indexes are 0 mixer, 1 xy-pads, 2 keyboard, 6 workshop, 3 wear and
	 * 4 keys. A missing start tag yields -1 from indexOf, so the end check rules that section out.
	 * For example, pos 3 in "<mixer></mixer>" gives 0.
	 */
	private int categoryAt(String txt, int pos) {
		if (txt == null || pos > txt.length() || pos < 0) return -1;
		if (pos < txt.indexOf("<mixer") || pos > txt.indexOf("</mixer")) {
			if (pos < txt.indexOf("<xy-pads") || pos > txt.indexOf("</xy-pads")) {
				if (pos < txt.indexOf("<keyboard") || pos > txt.indexOf("</keyboard")) {
					if (pos < txt.indexOf("<workshop") || pos > txt.indexOf("</workshop")) {
						if (pos < txt.indexOf("<wear") || pos > txt.indexOf("</wear")) {
							if (pos < txt.indexOf("<keys") || pos > txt.indexOf("</keys")) return -1;
							return 4;
						} return 3;
					} return 6;
				} return 2;
			} return 1;
		} return 0;
	}
}
