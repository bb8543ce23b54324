/*
 * Edits one pad or control of a LaunchPad or MultiSlider through a tabbed overlay whose panels are
 * PadBuilder sections, writing changes back into the DOM Element behind that pad. showPad is the
 * entry point: it records the target, resolves currentNode, binds the sections to it and picks a
 * tab, while selectTab and showMenu switch between tab panels and the copy/paste/clear menu.
 * commitEdits reads the panels back: it either applies a chosen preset or decides from the
 * sections and spinners whether parent-level attributes changed, then reports to the
 * EditorListener. The fields control, currentNode, target, padIndex and sysexBytes are shared
 * state set by showPad and read by every listener, so showPad has to run before commitEdits or any
 * menu action.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import de.rennotro.cs.DrawableIds;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.rennotro.android.widget.ColorPickerDialog;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.MultitouchContainer;
import de.rennotro.android.widget.PresetIO;
import de.rennotro.android.widget.music.DrumPad;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.LCD;
import de.rennotro.android.widget.music.Label;
import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.PadStore;
import de.rennotro.android.widget.music.Timecode;
import de.rennotro.android.widget.music.XYPad;
import de.rennotro.android.widget.music.sysex.SysexDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Overlay that holds the edit panel (tabs, preset controls) for MultiSlider- and LaunchPad-controls.
 */
public class PadEditor extends LinearLayout {
	
	/**
	 * Tab indices; they double as positions in TAB_IDS, in sections and in the panel id lists of
	 * getTabPanel and selectTab.
	 */
	public static final int TAB_CONTROLS = 0, TAB_MIDI = 1, TAB_TEXT = 2, TAB_COLORS = 3, TAB_GLOBAL = 4, TAB_PRESETS = 5;
	
	/**
	 * View ids of the tab headers, in the same order as the TAB_* constants, so TAB_IDS[TAB_MIDI]
	 * is the MIDI header.
	 */
	public static final int[] TAB_IDS = {ViewIds.pe_tab_0, ViewIds.pe_tab_1, ViewIds.pe_tab_2, ViewIds.pe_tab_3, ViewIds.pe_tab_4, ViewIds.pe_tab_5};

	/**
	 * One PadBuilder per tab, created lazily by whichever of onLayout or showPad runs first; both
	 * check for null so they are built only once.
	 */
	private PadBuilder[] sections;
	/**
	 * The tab actually shown after selectTab has redirected disallowed choices; it is also stored
	 * in the activity prefs as "pe_tab".
	 */
	private int selectedTab = 0;

	/**
	 * Last LaunchPad shown; kept apart from control because pad navigation and clearTarget still
	 * reach it directly.
	 */
	private LaunchPad launchPad;
	/**
	 * Last MultiSlider shown; used by navigation, group editing, refreshMultiSlider and
	 * clearTarget.
	 */
	private MultiSlider multiSlider;
	/**
	 * Set only by showPad; commitEdits and the is*Control checks branch on whether it is a
	 * LaunchPad or a MultiSlider.
	 */
	private PadStore control;	//current controller
	private PresetIO presetIO;
	/**
	 * The pad's element. Its parent element carries the attributes shared by all pads ("color",
	 * "vc", "grp", "fc").
	 */
	private Element currentNode;
	
	private ColorPickerDialog dialog;
	/**
	 * Worked example: pad type 2 with pad id 5 gives 2 | (5 << 8) = 0x502, and readers recover the
	 * type with target & 0x3 = 2.
	 */
	private int target;	//low bits: pad type, bits 8 and up: pad index
	private boolean editPending;
	/**
	 * MIDI bytes handed to showPad and returned by commitEdits; paste re-parses them, clear resets
	 * them, and a selected group replaces them with {0x2}.
	 */
	private byte[] sysexBytes;
	/**
	 * Set when an EmuList item is picked; commitEdits then counts it as a global change and resets
	 * it.
	 */
	private boolean dirty;
	/**
	 * Pad id with the 0x1000 flag masked off; the prev/next buttons step and wrap it.
	 */
	private int padIndex;
	private EditableSubActivity activity;
	private Context context;
	/**
	 * 3 for a KeyboardActivity host, 6 for a WorkshopActivity, 4 for any other host; pad-type
	 * limits, XY-overlay labels and XML editor paths branch on it.
	 */
	private int hostKind;
	
	/**
	 * May be null; every call site checks it first.
	 */
	EditorListener editorListener;
	private boolean isTablet;
	/**
	 * Callbacks for the host. In onValueChanged, commitEdits passes operation 1 after a global
	 * change and -1 otherwise, and navigation passes -1.
	 */
	public static interface EditorListener {
		public void onValueChanged(int target, int index, int operation);
		public void onTabClicked(int tab);
		public default void onTargetChanged(int type) {}
		public void onDoubleClick(int button);
		public void onPositionChanged(int dialogPos, int tab);
	}
	
	//data transfer 
	private Element clipboardNode;
	/**
	 * Fallback pad colors, restored on the pad color buttons by the long-click on the global
	 * swatches; showPad overwrites them when it gets a colors array.
	 */
	private int bgColor = 0xff474747, textColor = 0xff1f1f1f, hitColor = 0xff551800;
	/**
	 * Stays -1 until the first showPad derives it from the pad type; afterwards the position
	 * button cycles it through 0, 1 and 2.
	 */
	private int dialogPos = -1;
	
	/**
	 * Indexed by dialogPos, so it needs exactly three entries.
	 */
	private String[] dialogPosLabels = new String[] {"\u2633\ufe0e", "\u2636\ufe0e", "\u2635\ufe0e"};
	private boolean legacyLayout;
	
	
	@SuppressWarnings("deprecation")
	public PadEditor(Context context){
		this(context, null, 0);
	}
	
	@SuppressWarnings("deprecation")
	public PadEditor(Context context, AttributeSet attr){
		this(context, attr, 0);
	}
	
	/**
	 * The context must be an EditableSubActivity or the cast throws; other code also casts it to
	 * MIDISubActivity and Activity.
	 */
	@SuppressWarnings("deprecation")
	public PadEditor(Context context, AttributeSet attr, int style){
		super(context, attr, style);
		
		this.context = context;
		activity = (EditableSubActivity)this.context;
		// Keyboard hosts get 3 and workshop hosts get 6; any other host gets 4.
		hostKind = activity instanceof KeyboardActivity ? 3 : activity instanceof WorkshopActivity ? 6 : 4;
		isTablet = ObjectTunnel.getMainView() instanceof TabletView;
		ObjectTunnel.register(context, 3);
		
		// Below API 21 all three position labels are the same plain text, and the button is dimmed
		// instead of restyled in the delayed layout step.
		legacyLayout = Build.VERSION.SDK_INT < 21;
		if (legacyLayout) dialogPosLabels = new String[] {"<|>", "<|>", "<|>"};
	}
	
    /**
     * Listeners are wired only on layouts where the size or position changed, and each such pass
     * replaces the previous listeners; sections are built on the first pass only.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    	try {
    		super.onLayout(changed, l, t, r, b);
    		if (!changed) return;
    		
    		final Resources res = getContext().getResources();
    		final View dlgPos = findViewById(ViewIds.pe_dlg_pos);

    		findViewById(ViewIds.pe_pid).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				PadEditor.this.openXmlEditor();
    			}
    		});

    		// init is true only on the first pass, so sections are created and attached once while
    		// click listeners are set again.
    		boolean init = sections == null;
    		if (init) sections = new PadBuilder[TAB_IDS.length];
    		for (int i=0; i<TAB_IDS.length; i++) {
    			if (init) {
    				sections[i] = PadBuilder.create(TAB_IDS[i], getTabPanel(i), isTablet);
    				sections[i].attach(activity, this);
    			}
        		// Finds the clicked header's index, selects it for the current pad type, and then
        		// resets the preset pickers when leaving the preset tab. Without the reset
        		// commitEdits would still see a checked preset or a spinner position above 0 and
        		// apply that preset instead of the pad edits.
        		findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
        			@SuppressWarnings("deprecation")
					@Override
        			public void onClick(View v) {
        				for (int j=0; j<TAB_IDS.length; j++) {
        					if (v.getId() == TAB_IDS[j]) 
        						try {
        							selectTab(j, target & 0x3);
        							if (editorListener != null) editorListener.onTabClicked(j);
        							if ((control instanceof MultiSlider && j != TAB_PRESETS)) {
        								((ListView)findViewById(ViewIds.presetlist)).setItemChecked(-1, true);
        							} else if (control instanceof LaunchPad && j != TAB_GLOBAL) {
        								((Spinner)findViewById(ViewIds.lp_presets)).setSelection(0);
        							} 
        						} catch (Exception ex) { }
        				}
        			}
        		});
        		
        		// Only the first three headers (controls, MIDI, text) get a long-click, which
        		// opens the copy/paste/clear menu for whichever tab is currently selected, not
        		// necessarily the one pressed.
        		if (i < TAB_COLORS) findViewById(TAB_IDS[i]).setOnLongClickListener(new View.OnLongClickListener () {
            			@Override
            			public boolean onLongClick(View v) {
            				showMenu(false);
            				return true;
            			}
            		});
    		}
    		
    		findViewById(ViewIds.global_colors).setOnClickListener(new View.OnClickListener () {
    			@Override
    			public void onClick(View v) {
    				Toast.makeText(PadEditor.this.getContext(), "Select a pad, set its colors and submit with the 'Apply to all' box checked to set global colors. Longclick here to clear.", Toast.LENGTH_LONG).show();
    			}
    		});    		
    		
    		// Setting all three swatches to 0 makes their sum 0, which commitEdits reads as
    		// "remove the parent's color attribute". Pad color buttons fall back to the stored
    		// defaults only if the pad has no own "color".
    		findViewById(ViewIds.global_colors).setOnLongClickListener(new View.OnLongClickListener() {
    			@Override
    			public boolean onLongClick(View v) {
    				ViewGroup global = (ViewGroup)v;
    				for (int i=0; i<3; i++) global.getChildAt(i).setBackgroundColor(0x0);
    				int[] vIds = {ViewIds.col_pad_bg, ViewIds.col_pad_txt, ViewIds.col_pad_hit};
    				for (int i=0; i<vIds.length; i++) {
        					if (!currentNode.hasAttribute("color")) findViewById(vIds[i]).setBackgroundColor(i == 0 ? bgColor : i == 1 ? textColor : hitColor);
        					((Button)findViewById(vIds[i])).setText(i == 1 ? "-" : "");
    				}
    				return true;
    			}
    		});
			
    		findViewById(ViewIds.pe_menu).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				toggleMenu();
    			}
    		});
    		
    		((Spinner)findViewById(ViewIds.lp_presets)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			// Position 0 means no preset. Positions 10 and 11 show the scale picker and preset
    			// the base note to index 36, and positions 6 and up show the base note picker;
    			// applyLaunchPadPreset reads the same ranges. The channel picker is hidden on
    			// keyboard hosts.
    			@Override
    			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    				try {
    					boolean vis = pos > 0 && hostKind != 3;
    					findViewById(ViewIds.lp_presets_ch).setVisibility(vis ? View.VISIBLE : View.GONE);
    					findViewById(ViewIds.lp_presets_ch_label).setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
						((Spinner)findViewById(ViewIds.lp_presets_ch)).setSelection(pos == 4 ? 9 : 0);	// preset 4 defaults to midi ch 10
						boolean scale = pos == 10 || pos == 11;
						boolean base = pos >= 6;
    	    			findViewById(ViewIds.lp_preset_scale).setVisibility(scale ? View.VISIBLE : View.GONE);
    	    			findViewById(ViewIds.lp_presets_scale_label).setVisibility(scale ? View.VISIBLE : View.INVISIBLE);
    					Spinner basenote = ((Spinner)findViewById(ViewIds.lp_preset_basenote));
    					basenote.setVisibility(base ? View.VISIBLE : View.GONE);
    					if (scale) basenote.setSelection(36);
    	    			
    				} catch (Exception e) { 
    				}
    			}
    			@Override
    			public void onNothingSelected(AdapterView<?> parent) {
    			}
    		});
    		
    		if (hostKind == 3) {
    			findViewById(ViewIds.pe_glfc_label).setVisibility(View.VISIBLE);
    			((Spinner)findViewById(ViewIds.pe_glfc)).setVisibility(View.VISIBLE);
    		}
    		
    		// Cycles 0, 1, 2, 0 and tells the listener, with -1 passed as the tab.
    		dlgPos.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dialogPos++;
    				if (dialogPos > 2) dialogPos = 0;
    				if (editorListener != null) editorListener.onPositionChanged(dialogPos, -1);
    				((TextView)v).setText(dialogPosLabels[dialogPos]);
    			}
    		});
    		
			// Scale names come from the hosting MIDISubActivity, so the cast fails for any other
			// host.
			Spinner scales = ((Spinner)findViewById(ViewIds.lp_preset_scale));
			ArrayAdapter<CharSequence> scaleAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, ((MIDISubActivity)context).loadScaleNames());
        	scaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        	scales.setAdapter(scaleAdapter);
        	
        	// Deferred by 20 ms so it runs after this layout pass; it applies the icon font, then
        	// restyles the position button depending on orientation and API level.
        	this.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
						((TextView)findViewById(ViewIds.syx_imp_lib)).setTypeface(typeface);
						((TextView)findViewById(ViewIds.syx_imp_file)).setTypeface(typeface);
						((TextView)findViewById(ViewIds.pe_menu)).setTypeface(typeface);
						
					} catch (Exception ex) {
					}
					
		    		try {
						// Landscape on API 21+: the button is rotated 270 degrees and padded by 7
						// dp and 4 dp. Landscape on older APIs: only dimmed. Portrait on older
						// APIs: rotated and dimmed.
						if (res.getDisplayMetrics().widthPixels > res.getDisplayMetrics().heightPixels) {
							if (!legacyLayout) {
				    			dlgPos.setRotation(270);
				    			((Button)dlgPos).setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
				    			dlgPos.setPadding((int)(7*res.getDisplayMetrics().density), 0, 0, (int)(4*res.getDisplayMetrics().density));
							} else {
								dlgPos.setAlpha(0.5f);
							} 
		    			} else if (legacyLayout)  {
			    			dlgPos.setRotation(270);
			    			dlgPos.setAlpha(0.5f);
		    			}
		    		} catch (Exception ex2) {}						
				}
        	}, 20);
    		
 		} catch (IndexOutOfBoundsException ex) {  //probably xml read error
    		ex.printStackTrace();
    		String name = ex.getClass().getName();
    		Toast.makeText(getContext(), "Error in xml:\n"+name.substring(name.lastIndexOf(".")+1)+"\n"+ex.getMessage()+"\nPlease check in text editor", Toast.LENGTH_LONG).show();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
    public void setEditorListener(EditorListener listener) {
        editorListener = listener;
    }
    
    public int getSelectedTab() {
    	return selectedTab;
    }
    
    /**
     * 1 for a LaunchPad, when nothing is bound, or when the MultiSlider has no edited component;
     * otherwise the edited component's stream count.
     */
    int getStreamCount() {
    	int count = 1;
    	if (control != null && !(control instanceof LaunchPad)) {
    		MultitouchComponent edited = ((MultiSlider)control).getEditedControl();
    		if (edited != null) count = edited.getNumStreams();
    	}
    	return count;
    }
    
    /**
     * Returns null for single-stream controls, so callers only get names when there is more than
     * one stream.
     */
    String[] getStreamNames() {
    	if (getStreamCount() <= 1) return null;
    	return getEditedControl().getStreamNames();
    }
    
    int getTarget() {
    	return target;
    }
    
	/**
	 * Maps a tab index to its content panel in TAB_* order; indexes outside 0 to 5 yield null.
	 */
	private LinearLayout getTabPanel(int index) {
		switch (index) {
		case 0: return (LinearLayout)findViewById(ViewIds.pec_controls);
		case 1: return (LinearLayout)findViewById(ViewIds.pec_midi);
		case 2: return (LinearLayout)findViewById(ViewIds.pec_text);
		case 3: return (LinearLayout)findViewById(ViewIds.pec_colors);
		case 4: return (LinearLayout)findViewById(ViewIds.pec_global);
		case 5: return (LinearLayout)findViewById(ViewIds.pec_presets);
		default: return null;
		}
	}
	

	@SuppressWarnings("deprecation")
	private void showMenu(boolean showMenu) {
		try {
			switch (selectedTab) {
			case TAB_CONTROLS: return;
			case TAB_MIDI:
				findViewById(ViewIds.pec_midi).setVisibility(showMenu ? View.VISIBLE : View.GONE);
				break;
			case TAB_TEXT:
				findViewById(ViewIds.pec_text).setVisibility(showMenu ? View.VISIBLE : View.GONE);
				break;
			case TAB_COLORS:	
				findViewById(ViewIds.pec_colors).setVisibility(showMenu ? View.VISIBLE : View.GONE);
				break;
			}
			findViewById(ViewIds.pe_menuentries).setVisibility(showMenu ? View.GONE : View.VISIBLE);
			if (showMenu) return;
		
			findViewById(ViewIds.pe_menu_copy).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Copy stores a reference to the node, not a clone, so later edits to that pad
					// also change what a paste will apply.
					PadEditor.this.clipboardNode = currentNode;
					PadEditor.this.showMenu(true);
				}
			});
			
			findViewById(ViewIds.pe_menu_paste).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pastes only the attribute group of the selected tab. For MIDI this covers
					// "midi" (re-parsed into sysexBytes), "midi_1" to "midi_8", "mode" and "grp".
					// Each section is then flagged as selected and showPad rebinds the panels to
					// the changed node.
					if (clipboardNode == null || !hasClipboardData(clipboardNode)) return;
						try {
							if (selectedTab == TAB_MIDI) { 
								if (clipboardNode.hasAttribute("midi")) {
									currentNode.setAttribute("midi", clipboardNode.getAttribute("midi"));
									PadEditor.this.sysexBytes = DeviceUtils.parseBytes(currentNode.getAttribute("midi"));
								}
								for (int i=1; i<9; i++) {
									if (clipboardNode.hasAttribute("midi_"+i)) currentNode.setAttribute("midi_"+i, clipboardNode.getAttribute("midi_"+i));
								}
								if (clipboardNode.hasAttribute("mode")) currentNode.setAttribute("mode", clipboardNode.getAttribute("mode"));
								if (clipboardNode.hasAttribute("grp")) currentNode.setAttribute("grp", clipboardNode.getAttribute("grp"));
								sections[TAB_MIDI].isSelected = true;
							
							} else if (selectedTab == TAB_TEXT) { 
								if (clipboardNode.hasAttribute("title")) currentNode.setAttribute("title", clipboardNode.getAttribute("title"));
								if (clipboardNode.hasAttribute("tf")) currentNode.setAttribute("tf", clipboardNode.getAttribute("tf"));
								sections[TAB_TEXT].isSelected = true;
							
							} else if (selectedTab == TAB_COLORS) {
									
								// Same attribute list that hasClipboardData checks for the colors
								// tab, so paste is only enabled when something in this list
								// exists.
								String[] attributes = new String[]{"color", "vc", "width", "height", "weight", "margin", "orientation", "padding"};
									for (String at : attributes) {
										if (clipboardNode.hasAttribute(at))	
											currentNode.setAttribute(at, clipboardNode.getAttribute(at));
									}
								sections[TAB_COLORS].isSelected = true;
							}
							
							PadEditor.this.showMenu(true);
							PadEditor.this.showPad(target & 0x3, getControlFor(target & 0x3), padIndex, sysexBytes, selectedTab, null);
								
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			});
			
			// Clear on the colors tab removes only "color" and "vc", leaving the layout attributes
			// that copy and paste handle. Clearing MIDI resets sysexBytes to
			// ScaleTables.defaultMidi.
			findViewById(ViewIds.pe_menu_clear).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (selectedTab == TAB_MIDI) { 
							currentNode.removeAttribute("midi");
							currentNode.removeAttribute("mode");
							currentNode.removeAttribute("grp");
							PadEditor.this.sysexBytes = ScaleTables.defaultMidi;
							sections[TAB_MIDI].isSelected = true;
						
						} else if (selectedTab == TAB_TEXT) { 
							currentNode.removeAttribute("title");
							currentNode.removeAttribute("tf");
							sections[TAB_TEXT].isSelected = true;
						
						} else if (selectedTab == TAB_COLORS) {
							currentNode.removeAttribute("color");
							currentNode.removeAttribute("vc");
							sections[TAB_COLORS].isSelected = true;
						}
						PadEditor.this.showMenu(true);
						PadEditor.this.showPad(target & 0x3, getControlFor(target & 0x3), padIndex, sysexBytes, selectedTab, null);
					
					} catch (Exception e) {
						
					}
				}
			});
						
			updateMenuState();
			
			((EmuList)findViewById(ViewIds.emu)).bind(currentNode, new EmuList.SelectionListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onItemSelected(Element node, boolean isEdit) {
					// if EmuList Options: go to xml editor
					if (!isEdit) PadEditor.this.dirty = true;
					else {
						Intent xmlIntent = new Intent(getContext(), XMLEditor.class);
						if (node.getParentNode().getParentNode().getNodeName().equalsIgnoreCase("touchdaw_midi_map")) {
							xmlIntent.putExtra("pn", new String[] {"emulation", "-1"});
						} else {
							xmlIntent.putExtra("pn", hostKind == 4 ? 
								new String[] {"xy-pads", "-1", control.getXMLNode().getParentNode().getNodeName(), ((Element)control.getXMLNode().getParentNode()).getAttribute("id"), control.getXMLNode().getNodeName(),  control.getXMLNode().getAttribute("id"), "emulation", "-1"} :
								new String[] {control.getXMLNode().getParentNode().getNodeName(), ((Element)control.getXMLNode().getParentNode()).getAttribute("id"), control.getXMLNode().getNodeName(),  control.getXMLNode().getAttribute("id"), "emulation", "-1"});
						}
						((Activity)getContext()).startActivityForResult(xmlIntent, 16448);
					}
				}
			});
						
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void toggleMenu() {
		// If the menu entries are visible this hides them (showMenu(true)); otherwise it opens the
		// menu.
		showMenu(findViewById(ViewIds.pe_menuentries).getVisibility() != View.GONE ? true : false);
	}
	
	@SuppressWarnings("deprecation")
	private void updateMenuState() {
		findViewById(ViewIds.pe_menu_copy).setEnabled(hasClipboardData(currentNode));
		((Button)findViewById(ViewIds.pe_menu_copy)).setTextColor(hasClipboardData(currentNode) ? 0xFFCCCCCC : 0xFF666666);
		findViewById(ViewIds.pe_menu_clear).setEnabled(hasClipboardData(currentNode));
		((Button)findViewById(ViewIds.pe_menu_clear)).setTextColor(hasClipboardData(currentNode) ? 0xFFCCCCCC : 0xFF666666);
		findViewById(ViewIds.pe_menu_paste).setEnabled(hasClipboardData(clipboardNode));
		((Button)findViewById(ViewIds.pe_menu_paste)).setTextColor(hasClipboardData(clipboardNode) ? 0xFFCCCCCC : 0xFF666666);
	}
	
	/**
	 * Passes the XML editor two arrays: "pn", the parent and control names with their ids
	 * (prefixed with "xy-pads", "-1" on host kind 4), and "search", the node name followed by one
	 * name="value" string per attribute.
	 */
	private void openXmlEditor() {
		try {
			Intent xmlIntent = new Intent(getContext(), XMLEditor.class);
			String[] pn = hostKind == 4 ?
				(new String[] {"xy-pads", "-1", control.getXMLNode().getParentNode().getNodeName(), ((Element)control.getXMLNode().getParentNode()).getAttribute("id"), control.getXMLNode().getNodeName(),  control.getXMLNode().getAttribute("id")}) :
				(new String[] {control.getXMLNode().getParentNode().getNodeName(), ((Element)control.getXMLNode().getParentNode()).getAttribute("id"), control.getXMLNode().getNodeName(),  control.getXMLNode().getAttribute("id")});

			NamedNodeMap atts = currentNode.getAttributes();
			String[] html = new String[atts.getLength()+1];
			html[0] = currentNode.getNodeName();
			for (int i=0; i<atts.getLength(); i++) {
				Attr att = (Attr)atts.item(i);
				// Values are lowercased and stripped of spaces before being HTML-encoded, and
				// newlines become "&#10;" so that each entry stays on one line.
				String attStr = att.getNodeValue().toLowerCase().replace(" ", "");
				html[i+1] = att.getNodeName() + "=\"" + TextUtils.htmlEncode(attStr) + "\"";
    			if (html[i+1].indexOf("\n") != -1) html[i+1] = html[i+1].replace("\n", "&#10;");
			}
			xmlIntent.putExtra("pn", pn);
			xmlIntent.putExtra("search", html);
			((Activity)getContext()).startActivityForResult(xmlIntent, 16448);
			
			// Closes the menu once the editor has been started.
			showMenu(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a pad type to the control that holds it. On keyboard hosts types 0 to 2 are LaunchPad
	 * and 3 is MultiSlider; elsewhere 0 and 1 are LaunchPad and 2 and 3 are MultiSlider.
	 */
	private PadStore getControlFor(int section) {
		if (activity instanceof KeyboardActivity) return section > 2 ? multiSlider : launchPad;
		return section > 1 ? multiSlider : launchPad;
	}
	
	/**
	 * Checks for the selected tab's attribute group only, so on the controls, global and preset
	 * tabs it is always false.
	 */
	private boolean hasClipboardData(Element node) {
		if (node == null) return false;
		if (selectedTab == TAB_MIDI) {
			return node.hasAttribute("midi");

		} else if (selectedTab == TAB_TEXT) {
			return node.hasAttribute("title");

		} else if (selectedTab == TAB_COLORS) {
			String[] attributes = new String[]{"color", "vc", "width", "height", "weight", "margin", "orientation", "padding"};
			for (String at : attributes) {
				if (node.hasAttribute(at)) return true;
			}
		}
		return false;
	}
	
    /**
     * Reads the parent's "color" as three comma-separated entries, each either "0x" hex or
     * decimal, and an empty entry gives 0. Example: "0xff474747" is parsed as ff474747 through a
     * long and cast to the int 0xff474747. Any parse error leaves the remaining swatches
     * unchanged.
     */
    void loadColorSwatches() {
    	try {
			ViewGroup cSwatches = (ViewGroup)findViewById(ViewIds.global_colors);
			
			boolean globals = ((Element)currentNode.getParentNode()).hasAttribute("color");
			if (globals) {
		    	String[] temp = ((Element)currentNode.getParentNode()).getAttribute("color").split(",");
		    	for (int i=0; i<3; i++) {
		    		if (temp[i].startsWith("0x")) 
		    			cSwatches.getChildAt(i).setBackgroundColor((int)Long.parseLong(temp[i].substring(temp[i].indexOf("x")+1), 16));
		    		else
		    			cSwatches.getChildAt(i).setBackgroundColor(temp[i].length() > 0 ? (int)Long.parseLong(temp[i]) : 0);
		    	}
			}
			((TextView)cSwatches.getChildAt(1)).setText(globals ? "" : "-");
    	} catch (Exception e) {}
    }
	
    /**
     * Routes streams that the activity delivers into the free-entry field as spaced hex and shows
     * the byte count in the title. The file button starts a document picker through the activity,
     * and the library button picks a stored entry.
     */
    void setupSysexImport() {
    	final MIDISubActivity activityRef = (MIDISubActivity)getContext();
		activityRef.setStreamCallback(new MIDISubActivity.StreamCallback() {
			@Override
			public void onDataReady(int streamId, String streamPath, InputStream stream) {
				try { 
					// The stream is read in chunks until it ends.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int read;
					while ((read = stream.read(buf)) != -1) {
						out.write(buf, 0, read);
					}
					byte[] inData = out.toByteArray();
					((EditText)findViewById(ViewIds.pe_midi_freeentry)).setText(DeviceUtils.toHexString(inData, " ", false));
					((TextView)findViewById(ViewIds.pe_syxtitle)).setText("Sysex, "+inData.length+" bytes");
					if (editorListener != null) editorListener.onPositionChanged(-1, -1);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		findViewById(ViewIds.syx_imp_file).setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					activityRef.startActivityForResult(intent, 16433);
					
				} catch (Exception e) { }
			  }
		});
		
		findViewById(ViewIds.syx_imp_lib).setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				try {
					// The dialog lists the cursor's "name" column. On a pick it scans the cursor
					// for the row whose "_id" equals the adapter's item id and loads that row's
					// "data" blob.
					final Cursor cursor = SysexDatabase.getInstance(getContext()).queryAll();
					new AlertDialog.Builder(getContext())
							.setTitle("Import From Library")
							.setSingleChoiceItems(cursor, -1, "name", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										long id = ((AlertDialog)dialog).getListView().getAdapter().getItemId(which);
										cursor.moveToFirst();
										do {
											if (cursor.getInt(cursor.getColumnIndexOrThrow("_id")) == id) {
												int idx = cursor.getColumnIndexOrThrow("data");
												byte[] data = cursor.getBlob(idx);
												((EditText)findViewById(ViewIds.pe_midi_freeentry)).setText(DeviceUtils.toHexString(data, " ", false));
												((TextView)findViewById(ViewIds.pe_syxtitle)).setText("Sysex, "+data.length+" bytes");
												break;
											}
										} while (cursor.moveToNext());
										
										dialog.dismiss();
										
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
					}).show();
					
				} catch (Exception e) { }
			  }
		});
    }
    	
	/**
	 * Assigns a Control to the node to be edited by the editor. Creates a PadBuilder for each editor tab if none exist yet.
	 * @param idx		Pad type of the target
	 * @param c			The control holding the pad to be edited
	 * @param padId		Identifier of control to be edited
	 * @param midi		Midi data of the pad
	 * @param lastTab	The tab to select (TAB_CONTROLS ... TAB_PRESETS)
	 * @param colors	Custom colors, may be null
	 */
	void showPad (int idx, PadStore c, int padId, byte[] midi, int lastTab, int[] colors) {

		// Switching to a different pad type first drops edit mode on the previous control so its
		// highlight does not linger.
		if (control != null && (target & 0x3) != idx) control.setEditMode(-1);	//deselect formerly selected pad
		
		//create section builders
		boolean mSlider = c instanceof MultiSlider;
		// Same lazy creation as in onLayout, for the case where showPad runs before the first
		// layout.
		if (sections == null) {
			sections = new PadBuilder[TAB_IDS.length];
			for (int i=0; i<TAB_IDS.length; i++) {
				sections[i] = PadBuilder.create(TAB_IDS[i], getTabPanel(i), isTablet);
				sections[i].attach(activity, this);
			}
		}
		
		// With no group selected, any container edit mode left on the MultiSlider is cleared.
		if (mSlider && ((MultiSlider) c).getSelectedGroup() == null) ((MultiSlider) c).clearContainerEditMode();
		if (padId >= 0) {
			// On host kind 4 the 0x1000 bit asks for pending edits to be committed first. Example:
			// 0x1005 commits, then masks to pad 5.
			if (hostKind == 4 && (padId & 0x1000) != 0) try {
				commitEdits();
			} catch (Exception e) { }
			padId = padId & 0xfff;
			target = idx | (padId << 8);	//target becomes pointer to last Pad edited !

			if (mSlider) currentNode = ((MultiSlider)c).getPadNode(padId);
			else currentNode = MidiMapIO.getOrCreateChild(c.getXMLNode(), c.getNodeName(), padId, true);

		} else {
			target = idx;
		}
		control = c;
		sysexBytes = midi;
		
		boolean launchPadMode = c instanceof LaunchPad;
		// Clearing all highlights with -1 before marking padId leaves exactly one pad marked.
		if (launchPadMode) {
			launchPad = (LaunchPad)c;
			launchPad.setPadValue(-1, (byte)0);
			launchPad.setPadValue(padId, (byte)1);
		
		} else if (mSlider) {
			multiSlider = (MultiSlider)c;
			// When the selection cycle root is the component at padId, the group's node is edited
			// instead of the pad; a different root only moves the highlight.
			if (multiSlider.getSelectedGroup() != null) {
				MultitouchComponent localRoot = multiSlider.getSelectionCycleRoot();
				if (localRoot != null && localRoot.equals(multiSlider.getComponent(padId))){
					currentNode = multiSlider.getSelectedGroup().getNode();
				} else if (localRoot != null && !localRoot.equals(multiSlider.getComponent(padId))) {
					multiSlider.setPadValue(-1, (byte)0);
					multiSlider.setPadValue(padId, (byte)1);
				}
			} else {
				multiSlider.setPadValue(-1, (byte)0);
				multiSlider.setPadValue(padId, (byte)1);
			}
		
		} else {
			XYPad xyPad = (XYPad)c;
		}

		control.setEditMode(5);
		// With no pad (padId < 0) the loop exits at once and the sections keep their previous
		// binding. Colors go to style editors before bind, and a failing bind is skipped so the
		// other sections are still bound.
		for (PadBuilder section : sections) {
			if (padId < 0) break;
			if (section != null && section instanceof PadStyleEditor) ((PadStyleEditor)section).setCustomColors(colors);
			try {
				section.bind(currentNode, padId, c);
			} catch (Exception e) {
			}
		}
		

		// A MultiSlider shows the controls and preset tabs and hides global; a LaunchPad does the
		// opposite.
		try {
			findViewById(TAB_IDS[TAB_GLOBAL]).setVisibility(mSlider ? View.GONE : View.VISIBLE);
			findViewById(TAB_IDS[TAB_CONTROLS]).setVisibility(mSlider ? View.VISIBLE : View.GONE);
			findViewById(TAB_IDS[TAB_PRESETS]).setVisibility(mSlider ? View.VISIBLE : View.GONE);
			findViewById(TAB_IDS[TAB_MIDI]).setEnabled(true);
			findViewById(TAB_IDS[TAB_TEXT]).setEnabled(true);
			findViewById(TAB_IDS[TAB_COLORS]).setEnabled(true);
			findViewById(TAB_IDS[TAB_CONTROLS]).setEnabled(mSlider);
		} catch (Exception e) { 
			e.printStackTrace();
		}
		if (colors != null) {
			this.bgColor = colors[0];
			this.textColor = colors[1];
			this.hitColor = colors[2];
		}

		//show target
		PadEditor.this.padIndex = padId;
		// Set only on the first call. Outside keyboard hosts it is idx % 2, so type 3 gives 1. On
		// keyboard hosts types 1 and 3 give 0, type 2 gives 1, and anything else gives 2.
		if (dialogPos < 0) {
			dialogPos = idx%2;
			if (hostKind == 3) dialogPos = idx == 1 ? 0 : idx == 2 ? 1 : idx == 3 ? 0 : 2;
			((TextView)findViewById(ViewIds.pe_dlg_pos)).setText(dialogPosLabels[dialogPos]);
		}
		// Title examples: LaunchPad type 1, pad 12 shows "Pad 1 | 12". A MultiSlider shows its
		// capitalized type plus the "id" attribute, or the indexOf2 position when there is no id.
		String padStr = "";
		if (hostKind == 4 && (padId < 0 || padId == 255)) padStr = "XY Overlay";
        else if (!mSlider) padStr = "Pad " + idx + " | " + (padId&0xFF);
        else {
        	try {
        		padStr = currentNode.getAttribute("type");
        		padStr = DeviceUtils.capitalize(padStr);
        		padStr = currentNode.hasAttribute("id") ? padStr +" #"+ currentNode.getAttribute("id") : padStr + " #" + (multiSlider.indexOf2(getEditedControl()));
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
		((TextView)findViewById(ViewIds.pe_pid)).setText(padStr);
		
		//padIndex navigation
		View.OnClickListener navListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int change = v.getId() == ViewIds.pe_prev ? -1 : 1;
					int oldValue = padIndex;
					Element n = null;
					int pType = target & 0x3;
					int padTypeLimit = hostKind == 3 ? 3 : 2;
					if (pType < padTypeLimit) {
						padIndex += change;
						if (padIndex < 0) padIndex = launchPad.getNumPads()-1;
						else if (padIndex > launchPad.getNumPads()-1) padIndex = 0;
						commitEdits();
						n = MidiMapIO.findChildById(launchPad.getXMLNode(), "pad", padIndex);
						try {
							String[] temp = n.getAttribute("color").split(",");
							int[] padColors = new int[3];
							for (int i=0; i<temp.length; i++) {
								padColors[i] = Integer.parseInt(temp[i].substring(temp[i].indexOf("x")+1));
							}
						} catch (Exception ex) {}
						
					} else if (multiSlider != null) {
						MultitouchComponent toEdit = multiSlider.getComponent(padIndex);
						if (toEdit.getNumStreams() <= 1) padIndex += change;
						else if (change > 0) padIndex = multiSlider.indexOf2(toEdit)+toEdit.getNumStreams();
						else padIndex = multiSlider.indexOf2(toEdit)-1;
						if (padIndex < 0) padIndex = multiSlider.getSliderCount()-1;
						else if (padIndex > multiSlider.getSliderCount()-1) padIndex = 0;
						commitEdits();
						n = multiSlider.getPadNode(padIndex);
						oldValue = padIndex;
					}
					byte[] midi = null;
					// If the node or its "midi" is missing, midi stays null and showPad gets null
					// bytes.
					try {midi = DeviceUtils.parseBytes(n.getAttribute("midi"));} catch (Exception ex) { }
					
					c.setPadValue(-1, (byte)0);
					c.setPadValue(oldValue, (byte)1);
					// Re-entering showPad rebinds all sections and keeps the current tab.
					showPad(target & 0x3, c, padIndex, midi, selectedTab, null);
					if (editorListener != null) editorListener.onValueChanged(target & 0x3, padIndex, -1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		try {findViewById(ViewIds.pe_prev).setOnClickListener(navListener);} catch (Exception e) { }
		try {findViewById(ViewIds.pe_next).setOnClickListener(navListener);} catch (Exception e) { }

		// LaunchPad mode fills the global group picker from the parent's "grp" (0 when absent),
		// loads the swatches, and sets up preset I/O without a list.
		if (launchPadMode) {
			try {
				int group = 0;
				if (((Element)currentNode.getParentNode()).hasAttribute("grp")) group = Integer.parseInt(((Element)currentNode.getParentNode()).getAttribute("grp"));
				((Spinner)findViewById(ViewIds.pe_glexgrp)).setSelection(group);
			} catch (Exception e) {}
			
			loadColorSwatches();
			presetIO = (PresetIO)findViewById(ViewIds.lp_preset_io);
			presetIO.setup(c, idx, null);
			
		} else {
			// Without a node the type counts as "button", which every tab allows.
			String type = currentNode != null ? currentNode.getAttribute("type") : "button";
			findViewById(TAB_IDS[TAB_CONTROLS]).setEnabled(padId >= 0);
			findViewById(TAB_IDS[TAB_MIDI]).setEnabled(padId >= 0 && selectTabAllowed(type, TAB_MIDI));
			findViewById(TAB_IDS[TAB_TEXT]).setEnabled(padId >= 0 && selectTabAllowed(type, TAB_TEXT));
			findViewById(TAB_IDS[TAB_COLORS]).setEnabled(padId >= 0);
			// No pad, or pad 255, shows only the preset tab and returns early, so lastTab and the
			// keyboard "fc" setup are skipped.
			if (padId < 0 || padId == 255) {
				findViewById(TAB_IDS[TAB_PRESETS]).setEnabled(true);
				selectTab(TAB_PRESETS, idx);
				presetIO = (PresetIO)findViewById(ViewIds.preset_io);
				presetIO.setup(c, idx, (ListView)findViewById(ViewIds.presetlist));
				presetIO.setButtonsEnabled(1);
				return;
				
			} else {
				presetIO = (PresetIO)findViewById(ViewIds.preset_io);
				presetIO.setup(c, idx, (ListView)findViewById(ViewIds.presetlist));
				presetIO.setButtonsEnabled(3);

				// Without a node the method stops here, before tab selection.
				if (currentNode == null) {
					System.out.println("no node "+idx+" "+padId);
					return;
				}
				
				if (currentNode.getAttribute("type").equalsIgnoreCase("group")) {
					editGroup(multiSlider.getSelectedGroup(), currentNode, idx);
					
				} else {
					setMenuEnabled(true);
				}
			}
		}

		// The picker index is the "fc" attribute plus 1, with 0 when the attribute is absent or
		// unreadable; commitEdits reverses this. Example: "fc"="2" selects index 3.
		if (hostKind == 3) {
			int value = 0;
			if (((Element)currentNode.getParentNode()).hasAttribute("fc")) try {
				value = MidiMapIO.getIntAttribute((Element)currentNode.getParentNode(), "fc")+1;
			} catch (Exception e) {}
			((Spinner)findViewById(ViewIds.pe_glfc)).setSelection(value);
		}
		
		// selectTab may still redirect lastTab if it is not allowed for this pad type or node
		// type.
		selectTab(lastTab, idx);
	}

	/**
	 * Null for a LaunchPad or when nothing is bound; otherwise the MultiSlider's edited component.
	 */
	MultitouchComponent getEditedControl() {
		return control == null || control instanceof LaunchPad ? null : ((MultiSlider)control).getEditedControl();
	}
	
	//c = multitouch root
	void editGroup(MultitouchContainer c, Element n, int idx) {
		try {
			boolean isControl = n.getNodeName().equalsIgnoreCase("control");
			setTabEnabled(TAB_IDS[TAB_MIDI], false);
			setTabEnabled(TAB_IDS[TAB_TEXT], false);
			setTabEnabled(TAB_IDS[TAB_COLORS], true); 
			setTabEnabled(TAB_IDS[TAB_CONTROLS], isControl);
			if (selectedTab != TAB_COLORS) selectTab(TAB_COLORS, idx);
			
			this.currentNode = n;
			if (isControl) sections[TAB_CONTROLS].bind(currentNode, -1, control);
			sections[TAB_COLORS].bind(currentNode, -1, control);
			((TextView)findViewById(ViewIds.pe_pid)).setText(isControl ? "Group" : "Controller");
			setMenuEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void refreshMultiSlider(Element node) {
		multiSlider.refresh();
	}
	
	/**
	 * Uses the same grey shades selectTab uses for enabled and disabled headers.
	 */
	private void setTabEnabled(int tabId, boolean enable) {
		findViewById(tabId).setEnabled(enable);
		((TextView)findViewById(tabId)).setTextColor(enable ? 0xFF666666 : 0xFF333333);
	}

	/**
	 * Hides the menu first. Controls or preset tabs on a LaunchPad pad type, or the global tab on
	 * a MultiSlider type, fall back to MIDI; a tab that the node type forbids falls back to
	 * colors. Example: on a keyboard host, pad type 2 is below 3, so choosing controls ends on
	 * MIDI.
	 */
	private void selectTab(int tab, int padType) {
		try {
			showMenu(true);
			if (((tab == TAB_CONTROLS || tab > TAB_GLOBAL) && padType < (hostKind == 3 ? 3 : 2)) || (tab == TAB_GLOBAL && padType > (hostKind == 3 ? 2 : 1))) tab = TAB_MIDI;
			if (currentNode != null && !selectTabAllowed(currentNode.getAttribute("type"), tab)) tab = TAB_COLORS;
			
			int[] panelIds = {ViewIds.pec_controls, ViewIds.pec_midi, ViewIds.pec_text, ViewIds.pec_colors, ViewIds.pec_global, ViewIds.pec_presets};
			for (int i : new int[] {TAB_MIDI, TAB_TEXT, TAB_COLORS, TAB_GLOBAL, TAB_CONTROLS, TAB_PRESETS}) {
				findViewById(panelIds[i]).setVisibility(tab == i ? View.VISIBLE : View.GONE);
				TextView tabView = (TextView)findViewById(TAB_IDS[i]);
				tabView.setBackgroundResource(tab == i ? DrawableIds.tab_bg_sel : DrawableIds.tab_bg);
				tabView.setTextColor(tab == i ? 0xFFEEEEEE : tabView.isEnabled() ? 0xFF666666 : 0xFF333333);
			}
			try {
				findViewById(ViewIds.pe_pid).setVisibility(tab == TAB_PRESETS ? View.INVISIBLE : View.VISIBLE);
				findViewById(ViewIds.pe_menu).setVisibility(tab == TAB_PRESETS ? View.INVISIBLE : View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			findViewById(ViewIds.pe_prev).setVisibility(tab != TAB_PRESETS ? View.VISIBLE : View.INVISIBLE);
			findViewById(ViewIds.pe_next).setVisibility(tab == TAB_PRESETS ? View.INVISIBLE : View.VISIBLE);
			selectedTab = tab;
			((TextView)findViewById(ViewIds.pe_menu)).setTextColor(tab < TAB_GLOBAL && tab != TAB_CONTROLS ? 0xFFC0C0C0 : 0xFF303030);
			activity.putPref("pe_tab", selectedTab);
		} catch (Exception e) {}
	}
	
	/**
	 * Types compare case-insensitively; "group" and "space" allow neither MIDI nor text, and
	 * "scrubwheel" or "jogwheel" allow no text. A missing type attribute arrives as "" and allows
	 * every tab.
	 */
	private boolean selectTabAllowed(String type, int tabIdx) {
		if (type.equalsIgnoreCase("group") && (tabIdx == TAB_MIDI || tabIdx == TAB_TEXT)) return false;
		else if (type.equalsIgnoreCase("space") && (tabIdx == TAB_MIDI || tabIdx == TAB_TEXT)) return false;
		else if ((type.equalsIgnoreCase("scrubwheel") || type.equalsIgnoreCase("jogwheel")) && tabIdx == TAB_TEXT) return false;
		return true;
	}

	/**
	 * Presets 10 and up take both scale and base note from the pickers, 6 to 9 only the base note,
	 * and lower presets use 0 for both; the grid sizes are read from the LaunchPad.
	 */
	private void applyLaunchPadPreset(int padType, int preset, int channel) {
		try {
			int gridSize0 = launchPad.getGridSize(0);
			int gridSize1 = launchPad.getGridSize(1);
			int baseNote;
			int scale;
			if (preset >= 10) {
				scale = ((Spinner)findViewById(ViewIds.lp_preset_scale)).getSelectedItemPosition();
				baseNote = ((Spinner)findViewById(ViewIds.lp_preset_basenote)).getSelectedItemPosition();
			} else if (preset >= 6) {
				baseNote = ((Spinner)findViewById(ViewIds.lp_preset_basenote)).getSelectedItemPosition();
				scale = 0;
			} else {
				scale = 0;
				baseNote = 0;
			}
			activity.buildLaunchPadLayout(launchPad.getXMLNode(), gridSize0, gridSize1, preset, channel, scale, baseNote);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks whether value is a PresetIO generated preset name
	 */
	boolean isPresetName(String value) {
		if (value == null || value.length() == 0) return true;
		
		try { 
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException ne) {
			if (value.length() > 0 && value.length() <= 3) try {
				 Integer.parseInt(value.substring(value.length()-1));
				return true;
			} catch (NumberFormatException ne3) {}

			if (value.indexOf("(") != -1) {
				try{
					Integer.parseInt(value.substring(0, value.indexOf("(")).trim());
					return true;
				} catch (NumberFormatException ne2) { //MCU
					return value.startsWith("(MCU");
				}
			}
			return value.startsWith("Prg.") || value.startsWith("Bank ") || 
				   value.startsWith("Ch.") || value.startsWith("Org.") ||
				   value.startsWith("Off");
		}
	}

	/**
	 * LaunchPad pads are always editable. For a multi-stream component the component itself
	 * decides per stream; a single-stream component qualifies only as a Button, Label, DrumPad or
	 * NavCross.
	 */
	boolean isStreamEditable(int idx) {
		if (control == null) return false;
		if (control instanceof LaunchPad) return true;
		
		MultitouchComponent c = ((MultiSlider)control).getEditedControl();
		if (c == null) return false;
		if (c.getNumStreams() > 1) return c.isStreamSupported(idx);
		return c instanceof de.rennotro.android.widget.Button || c instanceof Label || c instanceof DrumPad || c instanceof NavCross;
	}
	
	/**
	 * @return True if the view has an editable control to select (i.e. if Button)
	 */
	boolean hasEditableControl() {
		if (control == null) return false;
		if (control instanceof LaunchPad) return true;
		
		MultitouchComponent c = ((MultiSlider)control).getEditedControl();
		return c instanceof de.rennotro.android.widget.Button || c instanceof DrumPad;
	}

	/**
	 * This and the following checks return false for a LaunchPad or with nothing bound; otherwise
	 * they test the edited component's type.
	 */
	boolean isLcdControl() {
		if (control == null || control instanceof LaunchPad) return false;
		return ((MultiSlider)control).getEditedControl() instanceof LCD;
	}

	boolean isLevelMeterControl() {
		if (control == null || control instanceof LaunchPad) return false;
		return ((MultiSlider)control).getEditedControl() instanceof LevelMeter;
	}

	boolean isEncoderControl() {
		if (control == null || control instanceof LaunchPad) return false;
		return ((MultiSlider)control).getEditedControl() instanceof Encoder;
	}

	boolean isTimecodeControl() {
		if (control == null || control instanceof LaunchPad) return false;
		return ((MultiSlider)control).getEditedControl() instanceof Timecode;
	}
	
	/**
	 * Removes the editor from its parent, optionally resetting the pad highlights first.
	 * 
	 * @param dismissFirst
	 */
	void clearTarget(boolean dismissFirst) {
		try { dialog.dismiss();} catch (Exception e) { }
		if (dismissFirst) {
			try {launchPad.setPadValue(-1, (byte)0);} catch (Exception e) { }
			try {multiSlider.setPadValue(-1, (byte)0);} catch (Exception e) { }
		}

		if (editPending) {
			try {multiSlider.setEditMode(-1);} catch (Exception e) { }
			editPending = false;
		}
		
		try {
			((ViewGroup)this.getParent()).removeView(this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other overload this only resets target to pad type 0, pad 0; the view stays
	 * attached.
	 */
	void clearTarget() { this.target = 0; }
	
	boolean isEditableNow() { return isStreamEditable(0); }
	
	/**
	 * Uses the same colors as the menu tint in selectTab.
	 */
	private void setMenuEnabled(boolean enable) {
		TextView menu = (TextView)findViewById(ViewIds.pe_menu);
		menu.setTextColor(enable ? 0xFFC0C0C0 : 0xFF303030);
		menu.setEnabled(enable);
	}
	
	public void refreshPresetIO() {
		presetIO.refreshList();
	}
	
    /**
     * True only for exactly three bytes starting 0xFF, 0x20. The no-change marker 0xFF 0xFF 0xFF
     * from commitEdits fails because its second byte differs.
     */
    boolean isSysexPing(byte[] data) {
    	return data != null && data.length == 3 && (data[0]&0xFF) == 0xFF && (data[1] == 0x20);
    }

	/**
	 * Called after editing has taken place. Sets node attributes for the edited items.
	 * 
	 * @return  			{1} when a preset was applied, 0xff 0xff 0xff (not a valid sysex message) when nothing changed, else the current MIDI bytes.
	 */
	public byte[] commitEdits() {
		
		try {
			boolean lpMode = control instanceof LaunchPad;
			boolean msliderMode = control instanceof MultiSlider;
			
			if (lpMode && findViewById(ViewIds.lp_presets).isShown() && ((Spinner)findViewById(ViewIds.lp_presets)).getSelectedItemPosition() > 0) {
				applyLaunchPadPreset(target & 0x1, ((Spinner)findViewById(ViewIds.lp_presets)).getSelectedItemPosition(), ((Spinner)findViewById(ViewIds.lp_presets_ch)).getSelectedItemPosition());
				selectedTab = TAB_MIDI;
				activity.putPref("pe_tab", selectedTab);
				return new byte[] {0x1};
				
			} else if (msliderMode && findViewById(ViewIds.presetlist).isShown() && ((ListView)findViewById(ViewIds.presetlist)).getCheckedItemPosition() >= 0) {
				clearAttributes(control.getXMLNode());
				ObjectTunnel.presetCache[activity.mapPadIndex(target&0x3)] =  null; //preset changed
				ListView list = (ListView)findViewById(ViewIds.presetlist);
				String name = list.getAdapter().getItem(list.getCheckedItemPosition()).toString();
				if (name.toLowerCase().endsWith(".xml")) {
					presetIO.importPreset(name);
					refreshPresetIO();
				} else {
					activity.loadPreset(target & 0x3, list.getCheckedItemPosition(), ((Spinner)findViewById(ViewIds.ms_presets_ch)).getSelectedItemPosition());
				}
				selectedTab = TAB_MIDI;
				activity.putPref("pe_tab", selectedTab);
				return new byte[] {0x1};
			}

			// Without a pad node there is nothing to write, so the no-change marker is returned.
			if (currentNode == null) return new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFF};			
			
			boolean changeGlobal = false;
			// Skips tabs that do not apply to the mode (controls and presets for LaunchPad, global
			// for MultiSlider); any section reporting a default type above 0 marks a global
			// change.
			for (int i=sections.length-1; i>=0; i--) {
				if ((lpMode && (i == TAB_CONTROLS || i == TAB_PRESETS)) || (msliderMode && i == TAB_GLOBAL)) continue;
				
				try {
					if (sections[i].getDefaultType() > 0) changeGlobal = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (dirty) {
				changeGlobal = true;
				dirty = false;
			}
			
			// The "vc" picker index 0 removes the attribute, otherwise it stores index - 1. Swatch
			// colors are not written here; an all-zero sum only removes the parent's "color".
			// Group 0 removes "grp".
			if (lpMode) {
				int vcode = ((Spinner)findViewById(ViewIds.global_vel_code)).getSelectedItemPosition();
				if (vcode > 0) {
					((Element)currentNode.getParentNode()).setAttribute("vc", String.valueOf(vcode-1));
				} else {
					((Element)currentNode.getParentNode()).removeAttribute("vc");
				}
				
				ViewGroup cSwatches = (ViewGroup)findViewById(ViewIds.global_colors);
				int[] cVals = new int[3];
				int cSum = 0;
				for (int i=0; i<3; i++) {
					cVals[i] = ((ColorDrawable)(cSwatches.getChildAt(i).getBackground())).getColor();
					cSum += cVals[i];
				}
				if (cSum == 0) ((Element)currentNode.getParentNode()).removeAttribute("color"); 
				
				int group = ((Spinner)findViewById(ViewIds.pe_glexgrp)).getSelectedItemPosition();
				if (group == 0) ((Element)currentNode.getParentNode()).removeAttribute("grp");
				else ((Element)currentNode.getParentNode()).setAttribute("grp", String.valueOf(group));
			
			} else {
				// A selected group replaces the returned bytes with {0x2}.
				if (((MultiSlider)control).getSelectedGroup() != null) {
					sysexBytes = new byte[] {0x2};
				}
			}
			

			if (hostKind == 3) {
				int fc = ((Spinner)findViewById(ViewIds.pe_glfc)).getSelectedItemPosition();
				Element pNode = ((Element)currentNode.getParentNode());
				if (fc == 0) {
					if (pNode.hasAttribute("fc")) {
						pNode.removeAttribute("fc");
						changeGlobal = true;
					}
				} else if (!pNode.hasAttribute("fc") || !pNode.getAttribute("fc").equals(String.valueOf(fc-1))) {
					pNode.setAttribute("fc", String.valueOf(fc-1));
					changeGlobal = true;
				}
			}

			// A MultiSlider with no global change returns the no-change marker without notifying;
			// a LaunchPad always notifies and returns sysexBytes, as does any path that throws.
			if (!changeGlobal && !lpMode) return new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFF};
			if (editorListener != null) editorListener.onValueChanged(target & 0x3, padIndex, changeGlobal ? 1 : -1);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sysexBytes;
	}
	
	/**
	 * Detaches the node from its parent; a null node or missing parent is ignored, and currentNode
	 * still points at the detached element.
	 */
	public void removeNode() {
		try {
			currentNode.getParentNode().removeChild(currentNode);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Always removes item 0 because the attribute map is live and shrinks after each removal;
	 * advancing an index would skip every other attribute.
	 */
	void clearAttributes(Node n) {
		while (n.getAttributes().getLength() > 0) {
			Node att = n.getAttributes().item(0);
			n.getAttributes().removeNamedItem(att.getNodeName());
		}
	}
}
