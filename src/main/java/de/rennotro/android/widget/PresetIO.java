/*
 * Lets the user import, export, share and browse XML presets for a PadStore target, kept under the
 * app's external files directory in presets/lp for LaunchPad targets and presets/cc for all
 * others. setup must run first: it binds the target, index and optional list, picks the folder,
 * caches the folder listing in importables and wires the four buttons to handleAction. Export and
 * share copy target.getXMLNode() into a fresh document with wrapInDocument. Import, browse and the
 * list path all end in importPreset, which parses a file or URL, swaps the parsed element into the
 * target's DOM in place of the old node and hands it to loadPad. The cached listing is refreshed
 * after every export.
 */
package de.rennotro.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.PadStore;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.controlsurface.EditableSubActivity;
import de.rennotro.controlsurface.LayoutIds;
import de.rennotro.controlsurface.MIDISubActivity;
import de.rennotro.cs.MidiMapIO;
import de.rennotro.controlsurface.ViewIds;
import de.rennotro.controlsurface.ControlEditPanel.ControlTypeAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Preset IO component and its on screen handling code.
 * 
 */
public class PresetIO extends LinearLayout {
	private String presetFolder = "";
	/**
	 * Cached names in the preset folder; null when the listing fails or the folder is not a
	 * directory.
	 */
	private String[] importables;
	/**
	 * Pad whose XML is exported and replaced on import; importPreset resolves it from index when
	 * it is still null.
	 */
	private PadStore target;
	private int index = -1;
	private ListView presetList;
	/**
	 * Adapter the list held when setup ran, reused by refreshList when its first entry still
	 * matches.
	 */
	private ControlTypeAdapter presetAdapter;

	public PresetIO(Context context) {
		this(context, null);
	}

	/**
	 * Clears temp first, then lists the preset folder. If the cc folder is missing, an existing
	 * presets/ms folder is renamed to it and listed instead; any exception yields null.
	 */
	private String[] getImportables() {
		try {
			clearTempFiles();
			File sdcard = getContext().getExternalFilesDir(null);
			File f = new File(sdcard, "presets/" + presetFolder);
			if (!f.exists()) {
				if (presetFolder.startsWith("cc")) {
					f = new File(sdcard, "presets/ms");
					if (f.exists() && f.renameTo(new File(sdcard, "presets/" + presetFolder)))
						f = new File(sdcard, "presets/" + presetFolder);
				}
			}
			// File.list returns null when f is not a directory, for example when nothing was ever
			// saved.
			return f.list();
		} catch (Exception ie) {
			return null;
		}
	}

	public PresetIO(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Deletes the direct entries of temp, which holds the shared tmp.xml. When temp is absent,
	 * listFiles gives null, and the resulting exception is swallowed.
	 */
	private void clearTempFiles() {
		try {
			File sdcard = getContext().getExternalFilesDir(null);
			File f = new File(sdcard, "temp");
			File[] t = f.listFiles();
			for (int i = t.length - 1; i >= 0; i--)
				t[i].delete();
		} catch (Exception e) {}
	}
	
	/**
	 * Without a list this does nothing; with an empty cache it only shows a toast. Otherwise it
	 * compares the list's first entry with the first cached name, ignoring case, and either
	 * restores the saved adapter or builds a new one from importables.
	 */
	public void refreshList() {
		if (presetList == null) return;
		
		if (importables == null || importables.length == 0) {
			Toast.makeText(getContext(), "No user preset saved so far", Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			String item0 = presetList.getAdapter().getItem(0).toString();
			if (item0.equalsIgnoreCase(importables[0])) presetList.setAdapter(presetAdapter);
			else presetList.setAdapter(new ControlTypeAdapter(getContext(), LayoutIds.controllistitem, Arrays.asList(importables)));
		} catch (Exception e) {e.printStackTrace();}
	}

	public void setup(final PadStore t, int index, ListView presetList) {
		try {
			target = t;
			this.index = index;
			
			this.presetList = presetList;
			// The existing adapter is remembered so refreshList can switch back to it.
			if (this.presetList != null) presetAdapter = (ControlTypeAdapter) this.presetList.getAdapter();
			
			presetFolder = t instanceof LaunchPad ? "lp" : "cc";
			importables = getImportables();
	
			// The order matters: odd positions (browse, share) are hidden below API 19, and
			// setButtonsEnabled treats positions 0–1 and 2–3 as pairs.
			int[] ids = new int[] {ViewIds.preset_import, ViewIds.preset_browse, ViewIds.preset_export, ViewIds.preset_share};
			for (int i = 0; i < ids.length; i++) {
				View v = findViewById(ids[i]);
				if (i % 2 == 1 && Build.VERSION.SDK_INT < 19)
					v.setVisibility(View.GONE);
				else
					v.setOnClickListener(new OnClickListener() {
		
						@Override
						public void onClick(View v) {
							try {
								handleAction(v.getId());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleAction(int id) {
		final LinearLayout l = new LinearLayout(getContext());
		// Padding of 16 dp in pixels, e.g. 32 px at density 2, for whichever dialog is built
		// below.
		int p = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		l.setPadding(p, p, p, p);
		
		if (id == ViewIds.preset_import) {
			// With a list attached, import only refreshes the list; without one, a spinner dialog
			// is shown.
			if (presetList != null) {
				refreshList();
			}
			else {
				final Spinner spinner = new Spinner(getContext());
			 if (importables != null && importables.length != 0) {
				ArrayAdapter aa = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, importables);
				aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(aa);
				l.addView(spinner, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			 }
			 else {
				 TextView t = new TextView(getContext());
				 t.setText(" - no presets found -");
				 l.addView(t, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			 }
	
			new AlertDialog.Builder(getContext()).setTitle("Import Preset").setView(l)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								// When no presets were found the spinner has no adapter, so the
								// selection is null and Ok does nothing.
								if (spinner == null || spinner.getSelectedItem() == null) return;
								String file = spinner.getSelectedItem().toString();
								// The check is case-insensitive and matches anywhere: "drums"
								// becomes "drums.xml", while "a.XML" is kept.
								if (file.toLowerCase().indexOf(".xml") < 0) file = file + ".xml";
								importPreset(file);
							} catch (Exception e) {	e.printStackTrace();	}
						}
					}).
					setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {}
					}).
					show();
			}
		} else if (id == ViewIds.preset_export) {
			try {
				// The XML is captured when the dialog opens, so later edits are not part of this
				// export.
				final org.w3c.dom.Document xml = wrapInDocument(target.getXMLNode());
				final EditText t = new EditText(getContext());
				t.setHint("File Name");
				l.addView(t, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				new AlertDialog.Builder(getContext()).setTitle("Save " + (target instanceof LaunchPad ? "Pad" : "") + " Preset As").setView(l)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								String newFile = t.getText().toString();
								// A name containing % is rejected with a message, and nothing is
								// written.
								if (newFile.indexOf("%") != -1) {
									new AlertDialog.Builder(t.getContext()).setTitle("Invalid Name").setMessage("Must not contain formatting character (%)!").setPositiveButton("OK", null).show();
									return;
								}
								if (newFile.toLowerCase().indexOf(".xml") < 0) newFile = newFile + ".xml";
								try {
									// Writes to presets/<folder>/<name>; the last flag is true
									// when the current millisecond count mod 10 is 0 or 1.
									MidiMapIO.exportDocumentWithNotice(getContext(), xml, getContext().getExternalFilesDir(null) + "/presets/" + presetFolder + "/" + newFile, (System.currentTimeMillis()%10) <= 1);
									// Re-lists the folder so the new file shows up at the next
									// import.
									importables = getImportables();
								} catch (Exception ex) {}
							}
						}).
						setNegativeButton("Cancel", null).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == ViewIds.preset_share) {
			try {
				final org.w3c.dom.Document xml = wrapInDocument(target.getXMLNode());
				// The shared copy lives in temp/tmp.xml, which clearTempFiles removes at the next
				// getImportables.
				String f = getContext().getExternalFilesDir(null) + "/temp/tmp.xml";
				MidiMapIO.exportDocument(getContext(), xml, f);
				File v = new File(f).getAbsoluteFile();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				// The read grant lets the receiving app open the content URI; the authority must
				// match a FileProvider declared as the package name plus ".fileprovider".
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext().getApplicationContext(), getContext().getApplicationContext().getPackageName() + ".fileprovider", v));
				intent.putExtra(Intent.EXTRA_SUBJECT, "TouchDAW - " + (target instanceof LaunchPad ? "Pad preset" : "Controller preset"));
				intent.setType("text/xml");
				getContext().startActivity(Intent.createChooser(intent, "Share Preset"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == ViewIds.preset_browse) {
				browseFile();
		}
	}
	
	/**
	 * Enables or disables the import and export buttons.
	 * 
	 * @param pair bit 0 enables import and browse, bit 1 export and share
	 */
	public void setButtonsEnabled(int pair) {
		try {
			int[] ids = new int[] {ViewIds.preset_import, ViewIds.preset_browse, ViewIds.preset_export, ViewIds.preset_share};
			for (int i = 0; i < ids.length; i++) {
				View v = findViewById(ids[i]);
				
				// Hidden buttons are skipped, so this never re-enables a button that setup
				// removed.
				if (v.getVisibility() == View.GONE) continue;
				
				boolean enable = false;
				// Example: pair 1 enables import and browse and dims export and share to half
				// alpha; pair 3 enables all.
				if (i < 2) enable = ((pair&1) != 0);
				else enable = ((pair&2) != 0);
				
				v.setEnabled(enable);
				v.setAlpha(enable ? 1 : .5f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void browseFile() {
		try {
			// The system document picker used here needs API 19 or later.
			if (Build.VERSION.SDK_INT >= 19) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/xml");
				
				// The context must be an EditableSubActivity; otherwise the cast throws and the
				// exception is swallowed.
				final EditableSubActivity ma = (EditableSubActivity)getContext();
				ma.requestStream(intent, 16434, new MIDISubActivity.StreamCallback() {

					@Override
					public void onDataReady(int mode, String file, InputStream in) {
						try {
							File sdcard = getContext().getExternalFilesDir(null);
							File p = new File(sdcard, "presets/" + presetFolder);
							// Creates the folder when this is the first preset stored.
							p.mkdirs();
							File f = new File(p, file);
							
							FileOutputStream out = new FileOutputStream(f);
							byte[] buf = new byte[1024];
							int len = 0;
							// A read exception ends the copy and discards the partial file.
							while (len != -1) {
								try {
									len = in.read(buf);
									if (len > 0) out.write(buf, 0, len);
								} catch (Exception e) {
									out.close();
									in.close();
									f.delete();
									return;
								}
							}

							out.close();
							in.close();
							// A copy that fails to import is deleted, so the folder keeps only
							// presets that loaded; on success the activity clears the pad state.
							if (!importPreset(f.getName())) f.delete();
							else ma.clearPadState(target);
							
						} catch (Exception e) {}
					}
				});
			} else
				Toast.makeText(getContext(), "Not supported on your OS version", Toast.LENGTH_LONG).show();
		}
		catch (Exception e){}
	}

	/**
	 * importNode deep-copies the node into a new namespace-aware document, leaving the target's
	 * own tree in place.
	 */
	private org.w3c.dom.Document wrapInDocument(org.w3c.dom.Node n) throws ParserConfigurationException {	
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(true);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

		// Create XML dom tree to hold the configuration
		org.w3c.dom.Document doc = dBuilder.newDocument();
		doc.appendChild(doc.importNode(n, true));
		return doc;
	}

	/**
	 * A path starting with "http" is fetched as a URL; anything else is a file name inside the
	 * preset folder. Returns true once loadPad has run.
	 */
	public boolean importPreset(final String path) {
		try {
			if (target == null) target = ((EditableSubActivity)getContext()).getPadForEdit(index);

			org.w3c.dom.Element old = target.getXMLNode();
			int midiID = -1;
			// Stays -1 when the id attribute is missing or not numeric.
			try {midiID = Integer.parseInt(old.getAttribute("id"));}catch (NumberFormatException nfe) {}
			
			org.w3c.dom.Document doc = old.getOwnerDocument();
			org.w3c.dom.Node parent = old.getParentNode();
			
			// Parsing happens before the old node is detached, so a parse error leaves the DOM
			// unchanged.
			Document d = (path.startsWith("http")) ? MidiMapIO.parseUrl(path) : MidiMapIO.parseFile(new File(getContext().getExternalFilesDir(null) + "/presets/" + presetFolder + "/" + path));
			
			// The old node is detached after parsing. Every path that returns false must reattach
			// it.
			parent.removeChild(old);
			org.w3c.dom.Element xml = (org.w3c.dom.Element) d.getDocumentElement();
			
			try {
				// Roots named overlay or sliders are renamed to controller so they compare equal
				// to a controller node.
				if (xml.getNodeName().equalsIgnoreCase("overlay") || xml.getNodeName().equalsIgnoreCase("sliders"))
					d.renameNode(xml, null, "controller");
			} catch (Exception e) {}
			
			DeviceUtils.logIfVerbose(3, "importing " + path + " " + old.getNodeName() + " " + xml.getNodeName());
			
			// Example: an old launchpad receiving a notelayout file goes here, and findCommonChild
			// returns "pad".
			if (!xml.getNodeName().equalsIgnoreCase(old.getNodeName())) { // fix controller/control hierarchy mismatches
				String replaceChildLevel = findCommonChild(old.getNodeName(), xml.getNodeName());
				if (replaceChildLevel != null) {
					// The replacement element takes the old node's name and id and is created
					// under the same parent.
					org.w3c.dom.Element xj = MidiMapIO.createChildWithId(parent, old.getNodeName(), midiID);
					NamedNodeMap nnm = xml.getAttributes();
					for (int i = 0; i < nnm.getLength(); i++) {
						Attr a = (Attr)nnm.item(i);
						// Every other root attribute of the imported file is copied over.
						if (!a.getNodeName().equalsIgnoreCase("id")) xj.setAttribute(a.getNodeName(), a.getNodeValue());
					}
					
					int oldNum = old.getElementsByTagName(replaceChildLevel).getLength();
					NodeList nodes = xml.getElementsByTagName(replaceChildLevel);
					int newNum = nodes.getLength();
					DeviceUtils.logIfVerbose(3, "common child name: " + replaceChildLevel + ", " + oldNum + "/" + newNum);
					// Copies the first min(old, new) pads, then fills missing positions with blank
					// pads numbered by position. With 64 old and 16 new pads, 16 are copied and
					// pads 16–63 are created; extra imported pads are dropped.
					if (replaceChildLevel.equalsIgnoreCase("pad")) {
						for (int i = 0; i < Math.min(oldNum, newNum); i++) 
							xj.appendChild(doc.importNode(nodes.item(i), true));
						for (int i = newNum; i < oldNum; i++) 
							MidiMapIO.createChildWithId((Node) xj, replaceChildLevel, i);
					}
					else {
						// Only direct children of the imported root are copied, not nested
						// matches.
						for (int i = 0; i < newNum; i++) {
							if (nodes.item(i).getParentNode().equals(xml))
								xj.appendChild(doc.importNode(nodes.item(i), true));
						}
					}
					target.loadPad(xj, true);
					return true;
				}
				else {
					Toast.makeText(getContext(), "Preset not compatible in this context!", Toast.LENGTH_LONG).show();					
					// Reattached as the parent's last child, so the node keeps its content but may
					// change position.
					parent.appendChild(old);
					return false;
				}
			}
			else {
				// Names match: a deep copy of the imported root is appended to the parent as the
				// new node.
				org.w3c.dom.Node n = parent.appendChild(doc.importNode((org.w3c.dom.Element) xml, true));
				target.loadPad((Element)n, true);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getContext(), "Failed to load " + path + "\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * launchpad and notelayout are interchangeable through their pad children; controller pairs
	 * with controller through control; any other pair is incompatible.
	 */
	private String findCommonChild(String oldName, String newName) {
		if ((oldName.equalsIgnoreCase("launchpad") || oldName.equalsIgnoreCase("notelayout")) && (newName.equalsIgnoreCase("launchpad") || newName.equalsIgnoreCase("notelayout")))
			return "pad";

		if (oldName.equalsIgnoreCase("controller") && newName.equalsIgnoreCase("controller"))
			return "control";
		
		return null;
	}
}
