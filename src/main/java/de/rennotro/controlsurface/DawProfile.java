/*
 * Base class for one DAW's control-surface profile: holds the master-section button labels, colour
 * groups and lockable buttons, and supplies default answers for the many hooks the surfaces call.
 * create picks a subclass by DAW index and then runs loadProfiles, which reads a matching XML file
 * from the app's external "daw_profiles" folder into controlLabels, controlGroups and lockableIds;
 * saveProfile writes those same tables back out in the same flat order. controlIds, controlLabels,
 * controlGroups and channelThresholds share one ordering, so they must change together.
 * surfaceMode decides whether output goes through controlSurface (mode 0) or through midiOutput
 * and midiSubActivity. Many hooks return false, do nothing or throw, and the aliases near the end
 * forward other names to them.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import de.rennotro.cs.DrawableIds;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.device.DawcDevice;
import de.rennotro.cs.MidiMapIO;
import de.rennotro.cs.ProToolsSurface;

import de.rennotro.android.widget.TitledButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.CharBuffer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DawProfile {
	
	/**
	 * The position in this array matches the dawId cases in create, e.g. index 3 "ProTools" gives
	 * ProToolsSurface and index 14 "Cubase 7.5+" gives CubaseProfile; ids from 17 upward have no
	 * entry here and become a GenericProfile.
	 */
	public static String[] dawNames =  new String[] {"Cubase", "Live", "Logic", "ProTools", "Cakewalk", "FL Studio", "Reason", "Reaper", "StudioOne", "Samplitude", "SAWStudio", "Dig.Perf.", "Acid", "Tracktion", "Cubase 7.5+", "Bitwig", "Mixbus"};
    /**
     * Flat order of the 62 master-section controls. Positions 0–50 follow the eight rows of
     * controlLabels (4+6+8+4+8+7+7+7 = 51), 51–56 are the transport keys, 57–60 the four
     * navigation keys and 61 zoom. The profile XML files store these positions as control ids.
     */
    protected static final int[] controlIds = new int[] {	ViewIds.csf_smpte_beats, ViewIds.csf_name_value, ViewIds.csf_flip, ViewIds.csf_global, 
                                                    ViewIds.csf_track, ViewIds.csf_send, ViewIds.csf_pan, ViewIds.csf_plugin, ViewIds.csf_eq, ViewIds.csf_instr,  
                                                    ViewIds.csf_f1, ViewIds.csf_f2, ViewIds.csf_f3, ViewIds.csf_f4, ViewIds.csf_f5, ViewIds.csf_f6, ViewIds.csf_f7, ViewIds.csf_f8, 
                            						ViewIds.csf_b_down, ViewIds.csf_b_up, ViewIds.csf_p_down, ViewIds.csf_p_up, 
                            						ViewIds.csf_g1, ViewIds.csf_g2, ViewIds.csf_g3, ViewIds.csf_g4, ViewIds.csf_g5, ViewIds.csf_g6, ViewIds.csf_g7, ViewIds.csf_g8,
                            						ViewIds.csf_shift, ViewIds.csf_option, ViewIds.csf_read, ViewIds.csf_write, ViewIds.csf_trim, ViewIds.csf_save, ViewIds.csf_undo,
                            						ViewIds.csf_control, ViewIds.csf_alt, ViewIds.csf_touch, ViewIds.csf_latch, ViewIds.csf_group, ViewIds.csf_cancel, ViewIds.csf_enter,
                            						ViewIds.csf_marker, ViewIds.csf_nudge, ViewIds.csf_cycle, ViewIds.csf_drop, ViewIds.csf_replace, ViewIds.csf_click, ViewIds.csf_solo,
                                                 	ViewIds.csf_rew, ViewIds.csf_ffwd, ViewIds.csf_stop, ViewIds.csf_play, ViewIds.csf_rec, ViewIds.csf_scrub, 
                            						ViewIds.csf_nav_left, ViewIds.csf_nav_right,ViewIds.csf_nav_up, ViewIds.csf_nav_down, 
                                                    ViewIds.csf_zoom};

    /**
     * Holds 62 entries, the same count as controlIds; indexOfButton returns a position in this
     * array.
     */
    protected static final int[] buttonIds = new int[] {402, 401, 317, 400, 
            200, 201, 202, 203, 204, 205, 403, 404, 405, 406, 
            407, 408, 409, 410, 
            312, 313, 310, 311,
            411, 412, 413, 414,
            415, 416, 417, 418,
            419, 420, 423, 424, 425, 429, 430,
            421, 422, 426, 427, 428, 431, 432,
            506, 507, 505, 508, 509, 510, 511,
            500, 501, 502, 503, 504, 512, 300, 301, 302, 303, 304};

    /**
     * Always 62, the length of buttonIds.
     */
    protected static final int buttonIdCount = buttonIds.length;

    /** Function key maps hold an index into controlIds; larger values are view ids from older maps. */
    static final int LAST_FUNCTION = controlIds.length - 1;
	
    protected boolean initialized;
	protected boolean modified;
	protected boolean enabledFlag;
    /**
     * DAW index compared against fixed numbers below, e.g. 3 shortens the timecode to 10
     * characters and 13 lowers getMaxSteps to 50.
     */
    protected int dawType;
    /**
     * Raw first channel; getBank rounds it down to a multiple of four.
     */
    protected int channelBase;
    protected int channelOffset;
    protected int headerOffset;
    /**
     * 0 routes output to controlSurface, 1 makes sendPageInit style a midiSubActivity button, and
     * 8 makes the lockable buttons lockable in setSurfaceMode.
     */
    protected int surfaceMode;
    protected int lastTouched;
    protected int pageIndex;
    protected int lastIndex;
    /**
     * Bit field read one bit at a time by getTransportFlag.
     */
    protected int transportFlags;
    protected String lastLabel;
    protected String lastPrefix;

    protected int[] channelValues = new int[8];
	/**
	 * The same six values as positions 4–9 of buttonIds, the track/send/pan/plugin/EQ/instrument
	 * row.
	 */
	protected int[] pageCodes = {200, 201, 202, 203, 204, 205};
	/**
	 * Default page views; the two-argument constructor replaces the array with the one
	 * controlSurface supplies.
	 */
	protected int[] pageViewIds =  new int[] {ViewIds.page_pan, ViewIds.page_eq, ViewIds.page_send, ViewIds.page_plugin, ViewIds.page_instr, ViewIds.page_track};
    protected int[] slotIds;
    protected int[] keyCodes;
    protected int[] channelIds;
    protected int[] pageIds;
    protected String[] labelTexts = new String[8];
    protected String[] columnLabels = new String[8];
    /**
     * Eight rows of button titles, 51 in all, in controlIds order. "L_", "_R", "U_" and "_D" are
     * turned into arrow glyphs by replaceArrows. loadProfiles overwrites entries and saveProfile
     * writes every entry out.
     */
    protected String[][] controlLabels = new String[][]{{"SMPTE", "Name", "Flip", "Global"}, {"Track", "Send", "Pan", "Plugin", "EQ", "Instr" },
            							   { "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8" }, {"L_ Page", "Page _R", "L_ Bank ", " Bank _R" }, 
            							   {"MIDI", "Inputs", "Audio", "Instr", "Aux", "Busses", "Outputs", "User"},
            							   {"Shift", "Option", "Read", "Write", "Trim", "Save", "Undo"},
            							   {"Ctrl", "Alt", "Touch", "Latch", "Group", "Cancel", "Enter"}, 
            							   {"Marker", "Nudge", "Cycle", "Drop", "Replace", "Click", "Solo"}};
    /**
     * Same shape as controlLabels: one group value per button. loadProfiles clamps loaded values
     * to 0–2.
     */
    protected int[][] controlGroups = new int[][]{{0,0,1,1}, {0,0,0,0,0,0}, {2,2,2,2,2,2,2,2}, {0,0,0,0},
    									 {2,2,2,2,2,2,2,2}, {1,1,2,2,2,1,1}, {1,1,2,2,0,1,1}, {2,2,0,1,1,0,0}};
    /**
     * Running end index of each controlLabels row (4, 4+6, 10+8 and so on). loadProfiles finds the
     * first threshold above a flat id: for id 20 the first is 22 at row 3, so the entry is [3][20
     * − 18] = [3][2].
     */
    protected int[] channelThresholds = new int[]{4, 10, 18, 22, 30, 37, 44, 51};
    /**
     * getControlNames adds one name per channel per entry here: 8 × 5 = 40 names.
     */
    protected final String[] channelStripNames = new String[] {"Arm", "Solo", "Mute", "Edit", "V-Pot Press"};
    /**
     * Eleven strings with the marker at positions 0 to 10.
     */
    protected String[] meterBars = new String[] {"|----------", "-|---------", "--|--------", "---|-------", "----|------", "-----|-----", "------|----", "-------|---", "--------|--", "---------|-", "----------|"};
    /**
     * -1 means no control has focus; setActive(false) puts it back to -1.
     */
    protected int focusedControl = -1;
    protected int selectedIndex = -1;
    protected String profileName = "DAW";
    protected String panLabel = "Pan", placeholderName = "XX";
    protected String[] controlNames;
    /**
     * Scratch list filled while parsing; it is emptied once copied into lockableIds, so later
     * loads start from nothing.
     */
    protected Vector<Integer> lockableList;
    protected long lastUpdateTime;
    /**
     * View ids (taken from controlIds) of the buttons whose profile entry has lockable="true";
     * null until a profile lists one.
     */
    protected int[] lockableIds;
    protected DawcDevice midiOutput;
    protected MIDISubActivity midiSubActivity;
    protected ControlSurface controlSurface;
    protected MessageHandler handler;
    protected boolean active, pendingSave, paused, ready;
    protected boolean flipped;
	
	/**
	 * Leaves controlSurface null, so loadProfiles returns at once, because a null reference is
	 * never an instance of TabletView.
	 */
	protected DawProfile(){}

	/**
	 * surface must be non-null, because its page view ids are read straight away.
	 */
	protected DawProfile(DawcDevice midiOut, ControlSurface surface) {
		midiOutput = midiOut;
		controlSurface = surface;
		pageViewIds = controlSurface.getPageViewIds();
	}
	
	/**
	 * Maps ids 0–16 to the profile class named at the same position in dawNames. Any other id,
	 * negative ones included, yields a GenericProfile with index dawId − 17 (e.g. 19 gives 2) and
	 * returns before loadProfiles.
	 */
	static DawProfile create(int dawId, DawcDevice midiOut, ControlSurface argo) {
		DawProfile dawProfile = null;

        switch (dawId) {
            case 0:
                dawProfile = new CubaseSurface(midiOut, argo);
                break;
            case 14:
                dawProfile = new CubaseProfile(midiOut, argo);
                break;
            case 1:
                dawProfile = new LiveSurfacePage(midiOut, argo);
                break;
            case 2:
                dawProfile = new LogicSurface(midiOut, argo);
                break;
            case 3:
                dawProfile = new ProToolsSurface(midiOut, argo);
                break;
            case 4:
                dawProfile = new CakewalkSurface(midiOut, argo);
                break;
            case 5:
                dawProfile = new FlStudioSurface(midiOut, argo);
                break;
            case 6:
                dawProfile = new ReasonSurface(midiOut, argo);
                break;
            case 7:
                dawProfile = new ReaperSurface(midiOut, argo);
                break;
            case 8:
                dawProfile = new StudioOneSurface(midiOut, argo);
                break;
            case 9:
                dawProfile = new SamplitudeSurface(midiOut, argo);
                break;
            case 10:
                dawProfile = new SawStudioSurface(midiOut, argo);
                break;
            case 11:
                dawProfile = new DigitalPerformerHandler(midiOut, argo);
                break;
            case 12:
                dawProfile = new AcidSurface(midiOut, argo);
                break;
            case 13:
                dawProfile = new TracktionSurface(midiOut, argo);
                break;
            case 15:
                dawProfile = new BitwigSurface(midiOut, argo);
                break;
            case 16:
                dawProfile = new MixbusSurface(midiOut, argo);
                break;

            default:
                // generic profiles do not load stored customizations
                return new GenericProfile(midiOut, argo, (dawId - 17));
        }

        // Runs only after the subclass constructor has finished, so the file lookup uses whatever
        // profileName the subclass holds at that point.
        dawProfile.loadProfiles();

		return dawProfile;
	}

	/**
	 * Linear search. Returns Integer.MAX_VALUE rather than -1 when the id is absent. Setting i to
	 * the length ends the loop at the first match.
	 */
	protected static int indexOfControlId(int id) {
		int index = Integer.MAX_VALUE;

		for (int i=0; i<controlIds.length; i++) {
			if (controlIds[i] == id) {
				index = i;
				i = controlIds.length;
			}
		}
		return index;
	}

	static boolean isSpecialType(int dawId) {
		// True for 2 and 16, the "Logic" and "Mixbus" positions of dawNames.
		return dawId == 2 || dawId == 16;
	}

	void setActive(boolean b) {
		active = b;
		if (!active) focusedControl = -1;
	}

	/**
	 * midiSubActivity is stored before sendPageInit, because mode 1 styles a button through it;
	 * any failure while sending is swallowed.
	 */
	void attach(MIDISubActivity midiSubActivity) {
		this.midiSubActivity = midiSubActivity;
		try {
			sendPageInit(surfaceMode);
		} catch (Exception e) {}
	}

	protected void setChannelBase(int i) {
		channelBase = i;
	}
	
	protected String getProfileName() {
		return profileName;
	}

	/** getProfileName (with the profiles' overrides) for the setup screen outside this package. */
	public String getPublicProfileName() { return getProfileName(); }

	protected String getUnitSuffix(int i) {
		return "";
	}

    /**
     * The 62 base names are built once on the first call and cached, so later label changes are
     * not reflected. i == 0 returns the cached array itself. Any other value appends 40 channel
     * names ("Ch.1 Arm" … "Ch.8 V-Pot Press"), plus four "Sel.Ch." names when bit 2 is set. For i
     * = 3 the array holds 62 + 44 = 106 entries.
     */
    protected String[] getControlNames(int i) {
        if (controlNames == null) {
            controlNames = new String[controlIds.length];
            for(int x=0; x<controlIds.length; x++) {
                controlNames[x] = getControlName(controlIds[x]);
            }
        }
        if (i==0) return controlNames;
        else {
            boolean expert = (i&2) != 0;
            String[] allNames = new String[controlNames.length+(expert?44:40)];
            System.arraycopy(controlNames, 0, allNames, 0, controlNames.length);
            // Reuses i as the write position, starting just after the copied base names.
            i = controlNames.length;
            for(int x=0; x<8; x++) {
                for(int y=0; y<channelStripNames.length; y++) {
                    allNames[i++] = "Ch." +(x+1)+ " " + channelStripNames[y];
                }
            }
            if (expert) {
                allNames[i++] = "Sel.Ch.Arm";
                allNames[i++] = "Sel.Ch.Solo";
                allNames[i++] = "Sel.Ch.Mute";
                allNames[i++] = "Sel.Ch.VSel";
            }
            return allNames;
        }
    }

    int getBank() {
		// Integer division rounds toward zero, so 13 gives 12 and 3 gives 0; -3 also gives 0.
		return (channelBase/4)*4;
	}
	
	/**
	 * Positions 0–50 of controlIds map to row and column of controlLabels (via getLabel, so custom
	 * titles show). Positions 51–61 get fixed English names, with arrow markers expanded for the
	 * navigation keys. Any other id gives null.
	 */
	protected String getControlName(int id) {
		String controlName;
		
		if (id == controlIds[0]) controlName = getLabel(0, 0);
		else if (id == controlIds[1]) controlName = getLabel(0, 1);
		else if (id == controlIds[2]) controlName = getLabel(0, 2);
		else if (id == controlIds[3]) controlName = getLabel(0, 3); 
		
		else if (id == controlIds[4]) controlName = getLabel(1, 0);
		else if (id == controlIds[5]) controlName = getLabel(1, 1);
		else if (id == controlIds[6]) controlName = getLabel(1, 2);
		else if (id == controlIds[7]) controlName = getLabel(1, 3);
		else if (id == controlIds[8]) controlName = getLabel(1, 4);
		else if (id == controlIds[9]) controlName = getLabel(1, 5);
		
		else if (id == controlIds[10]) controlName = getLabel(2, 0);
		else if (id == controlIds[11]) controlName = getLabel(2, 1);
		else if (id == controlIds[12]) controlName = getLabel(2, 2);
		else if (id == controlIds[13]) controlName = getLabel(2, 3);
		else if (id == controlIds[14]) controlName = getLabel(2, 4);
		else if (id == controlIds[15]) controlName = getLabel(2, 5);
		else if (id == controlIds[16]) controlName = getLabel(2, 6);
		else if (id == controlIds[17]) controlName = getLabel(2, 7);
		
		else if (id == controlIds[18]) controlName = getLabel(3, 0);
		else if (id == controlIds[19]) controlName = getLabel(3, 1);
		else if (id == controlIds[20]) controlName = getLabel(3, 2);
		else if (id == controlIds[21]) controlName = getLabel(3, 3);
		
		else if (id == controlIds[22]) controlName = getLabel(4, 0);
		else if (id == controlIds[23]) controlName = getLabel(4, 1);
		else if (id == controlIds[24]) controlName = getLabel(4, 2);
		else if (id == controlIds[25]) controlName = getLabel(4, 3);
		else if (id == controlIds[26]) controlName = getLabel(4, 4);
		else if (id == controlIds[27]) controlName = getLabel(4, 5);
		else if (id == controlIds[28]) controlName = getLabel(4, 6);
		else if (id == controlIds[29]) controlName = getLabel(4, 7);

		else if (id == controlIds[30]) controlName = getLabel(5, 0);
		else if (id == controlIds[31]) controlName = getLabel(5, 1);
		else if (id == controlIds[32]) controlName = getLabel(5, 2);
		else if (id == controlIds[33]) controlName = getLabel(5, 3);
		else if (id == controlIds[34]) controlName = getLabel(5, 4);
		else if (id == controlIds[35]) controlName = getLabel(5, 5);
		else if (id == controlIds[36]) controlName = getLabel(5, 6);
		
		else if (id == controlIds[37]) controlName = getLabel(6, 0);
		else if (id == controlIds[38]) controlName = getLabel(6, 1);
		else if (id == controlIds[39]) controlName = getLabel(6, 2);
		else if (id == controlIds[40]) controlName = getLabel(6, 3);
		else if (id == controlIds[41]) controlName = getLabel(6, 4);
		else if (id == controlIds[42]) controlName = getLabel(6, 5);
		else if (id == controlIds[43]) controlName = getLabel(6, 6);
		
		else if (id == controlIds[44]) controlName = getLabel(7, 0);
		else if (id == controlIds[45]) controlName = getLabel(7, 1);
		else if (id == controlIds[46]) controlName = getLabel(7, 2);
		else if (id == controlIds[47]) controlName = getLabel(7, 3);
		else if (id == controlIds[48]) controlName = getLabel(7, 4);
		else if (id == controlIds[49]) controlName = getLabel(7, 5);
		else if (id == controlIds[50]) controlName = getLabel(7, 6);
		
		else if (id == controlIds[51]) controlName = "Rewind";
		else if (id == controlIds[52]) controlName = "Fast Fwd";
		else if (id == controlIds[53]) controlName = "Stop";
		else if (id == controlIds[54]) controlName = "Play";
		else if (id == controlIds[55]) controlName = "Record";
		else if (id == controlIds[56]) controlName = "Scrub";
		else if (id == controlIds[61]) controlName = "Zoom";
		
		else if (id == controlIds[57]) controlName = replaceArrows("L_ Nav");
		else if (id == controlIds[58]) controlName = replaceArrows("Nav _R");
		else if (id == controlIds[59]) controlName = replaceArrows("U_ Nav");
		else if (id == controlIds[60]) controlName = replaceArrows("Nav _D");


		else controlName = null;		
		
		return controlName;
	}
	
	/**
	 * Only a TabletView surface loads customizations. The first file whose name, without its last
	 * extension, equals profileName ignoring case is parsed. Each "control" element under
	 * master_section updates the label, group and lock flag at its flat id.
	 */
	protected void loadProfiles() {
		if (!(controlSurface instanceof TabletView)) return;

        SAXParseException spe;
        FileNotFoundException fnfe;
        Exception e;
        String name = "";

		try {
			File extDir = controlSurface.getExternalFilesDir(null);
			File folder = new File(extDir, "daw_profiles");
			
			// When the folder is missing and external storage is available, the bundled assets are
			// copied first; the folder is rebuilt from the same path after the copy.
			if (!folder.exists() && extDir != null) {
				try {
			    	controlSurface.copyAssets(null);
                	folder = new File(extDir, "daw_profiles");
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}
			
			File f;
			String[] profiles = folder.list();
			// If list() returns null (no such directory) this throws, and the general catch below
			// only prints the trace.
			if (profiles.length > 0) {
				Element de;
				for(int x=0; x<profiles.length; x++) {
                    // Strips from the last dot: "Cubase.xml" gives "Cubase" and "my.cubase.xml"
                    // gives "my.cubase"; a name with no dot is kept whole.
                    name = profiles[x].substring(0, (profiles[x].indexOf(".") < 0 ? profiles[x].length() : profiles[x].lastIndexOf(".")));
                    if (name.equalsIgnoreCase(profileName)) {
                        f = new File(folder.getAbsolutePath() + "/" + profiles[x]);
                        Document doc = MidiMapIO.parseFileChecked(f);
                        Element root = doc.getDocumentElement();
                        Element sectionElement = MidiMapIO.findChildById(root, "master_section", -1);
                        NodeList nl = sectionElement.getElementsByTagName("control");
                        for (int b = 0; b < nl.getLength(); b++) {
                            de = (Element) nl.item(b);
                            // An id of 51 or more matches no threshold, so group stays -1 and the
                            // next array access throws; the general catch then stops the load,
                            // keeping the entries already applied.
                            int id = Integer.parseInt(de.getAttribute("id"));
                            int group = -1, index = 0;
                            for (int y = 0; y < channelThresholds.length; y++) {
                                if (id < channelThresholds[y]) {
                                    group = y;
                                    index = id - (y == 0 ? 0 : channelThresholds[y - 1]);
                                    // Setting y past the end stops at the first threshold larger
                                    // than id.
                                    y = channelThresholds.length;
                                }
                            }

                            // A missing or empty title becomes five spaces, which keeps the button
                            // from showing an empty label.
                            controlLabels[group][index] = de.hasAttribute("title") && de.getAttribute("title").length() != 0 ? de.getAttribute("title") : "     ";
                            // A missing group attribute gives 0; any other value is clamped, e.g.
                            // 5 becomes 2 and -1 becomes 0; a non-numeric one throws.
                            controlGroups[group][index] = !de.hasAttribute("group") ? 0 : Math.max(0, Math.min(2, Integer.parseInt(de.getAttribute("group"))));
                            if (de.hasAttribute("lockable") && de.getAttribute("lockable").equalsIgnoreCase("true")) {
                                if (lockableList == null) lockableList = new Vector<Integer>();
                                lockableList.add(new Integer(controlIds[id]));
                            }
                        }
                        // Only the first matching file is used.
                        break;
                    }
				}
			}
			// lockableIds is replaced only when at least one lockable control was found; otherwise
			// any earlier array stays.
			if (lockableList != null && lockableList.size() > 0) {
				lockableIds = new int[lockableList.size()];
				for(int x=0; x<lockableList.size(); x++) 
					lockableIds[x] = lockableList.get(x).intValue();
				lockableList.removeAllElements();
			}
    	} catch (SAXParseException sax) {
            spe = sax;
            String spString = spe.toString().substring(spe.toString().indexOf(":") + 2);
            if (spString.indexOf("in java") != -1) {
                spString = spString.substring(0, spString.indexOf("in java"));
            }
            DeviceUtils.showConfigurableDialog(controlSurface, "Invalid XML!", spString, new EditorLauncher(controlSurface, spString), "Show XML", "Cancel");
        } catch(FileNotFoundException fnf) {
            fnfe = fnf;
            String message = fnfe.toString().substring(fnfe.toString().indexOf(":") + 2);
            if (Build.VERSION.SDK_INT >= 23) {
                if (name.indexOf(".xml") < 0) name += ".xml";
                DeviceUtils.showMessageDialog(controlSurface, "Can not access " + name +"!", "The file may be missing, the SD might be mounted PC-side or some unexpected permissions problem occurred. Unable to store DAW customizations!");

            } else {
                DeviceUtils.showMessageDialog(controlSurface, "File not found!", message);
            }
        } catch (Exception e2) {
            e = e2;
            e.printStackTrace();
        }
	}

	/**
	 * Clears the lock on every lockable button except the one with view id; views that are missing
	 * or not TitledButtons are skipped silently.
	 */
	protected void updateLocks(int id) {
		if (lockableIds == null) return;
		for(int x=0; x<lockableIds.length; x++) {
			if (lockableIds[x] != id) {
				try {
					((TitledButton)controlSurface.findViewById(lockableIds[x])).resetLock();
				} catch (Exception npe) {}
			}
		}
	}

	void setSurfaceMode(int mode) {
		surfaceMode = mode;
		
		// Mode 8 switches locking on for each lockable button; no other mode switches it off again
		// here.
		if (surfaceMode == 8 && lockableIds != null) {
			for(int x=0; x<lockableIds.length; x++) {
				((TitledButton)controlSurface.findViewById(lockableIds[x])).setLockable(true);
			}
		}
	}
	
	/**
	 * Mode 0 shows the first drawable of five page buttons on the local surface; mode 1 styles one
	 * transport button through midiSubActivity. Other modes send nothing, and exceptions (e.g.
	 * midiSubActivity still null) are swallowed.
	 */
	protected void sendPageInit(int mode) {
		switch(mode) {
			case 0:
				try {
					controlSurface.handleKey(ViewIds.page_eq, DrawableIds.eq_0, -1);
					controlSurface.handleKey(ViewIds.page_plugin, DrawableIds.plugin_0, -1);
					controlSurface.handleKey(ViewIds.page_send, DrawableIds.send_0, -1);
					controlSurface.handleKey(ViewIds.page_instr, DrawableIds.instr_0, -1);
					controlSurface.handleKey(ViewIds.page_track, DrawableIds.track_0, -1);
				} catch(Exception ne) {}
			break;
			
			case 1:
				try { 
					midiSubActivity.styleButton(ViewIds.tp_bta, DrawableIds.t_edit, -1);
				} catch(Exception ne) {}
			break;
		}
	}

	/**
	 * Same row and column scheme as getControlName, but keyed by the view id constants. Transport,
	 * navigation, zoom and unknown ids give group 0.
	 */
	protected int getControlGroupFor(int id) {
		int carrier = 0;
		if (id == ViewIds.csf_smpte_beats) carrier = getGroup(0, 0);
		else if (id == ViewIds.csf_name_value) carrier = getGroup(0, 1);
		else if (id == ViewIds.csf_flip) carrier = getGroup(0, 2);
		else if (id == ViewIds.csf_global) carrier = getGroup(0, 3); 
		
		else if (id == ViewIds.csf_track) carrier = getGroup(1, 0);
		else if (id == ViewIds.csf_send) carrier = getGroup(1, 1);
		else if (id == ViewIds.csf_pan) carrier = getGroup(1, 2);
		else if (id == ViewIds.csf_plugin) carrier = getGroup(1, 3);
		else if (id == ViewIds.csf_eq) carrier = getGroup(1, 4);
		else if (id == ViewIds.csf_instr) carrier = getGroup(1, 5);
		
		else if (id == ViewIds.csf_f1) carrier = getGroup(2, 0);
		else if (id == ViewIds.csf_f2) carrier = getGroup(2, 1);
		else if (id == ViewIds.csf_f3) carrier = getGroup(2, 2);
		else if (id == ViewIds.csf_f4) carrier = getGroup(2, 3);
		else if (id == ViewIds.csf_f5) carrier = getGroup(2, 4);
		else if (id == ViewIds.csf_f6) carrier = getGroup(2, 5);
		else if (id == ViewIds.csf_f7) carrier = getGroup(2, 6);
		else if (id == ViewIds.csf_f8) carrier = getGroup(2, 7);
		
		else if (id == ViewIds.csf_b_down) carrier = getGroup(3, 0);
		else if (id == ViewIds.csf_b_up) carrier = getGroup(3, 1);
		else if (id == ViewIds.csf_p_down) carrier = getGroup(3, 2);
		else if (id == ViewIds.csf_p_up) carrier = getGroup(3, 3);
		
		else if (id == ViewIds.csf_g1) carrier = getGroup(4, 0);
		else if (id == ViewIds.csf_g2) carrier = getGroup(4, 1);
		else if (id == ViewIds.csf_g3) carrier = getGroup(4, 2);
		else if (id == ViewIds.csf_g4) carrier = getGroup(4, 3);
		else if (id == ViewIds.csf_g5) carrier = getGroup(4, 4);
		else if (id == ViewIds.csf_g6) carrier = getGroup(4, 5);
		else if (id == ViewIds.csf_g7) carrier = getGroup(4, 6);
		else if (id == ViewIds.csf_g8) carrier = getGroup(4, 7);

		else if (id == ViewIds.csf_shift) carrier = getGroup(5, 0);
		else if (id == ViewIds.csf_option) carrier = getGroup(5, 1);
		else if (id == ViewIds.csf_read) carrier = getGroup(5, 2);
		else if (id == ViewIds.csf_write) carrier = getGroup(5, 3);
		else if (id == ViewIds.csf_trim) carrier = getGroup(5, 4);
		else if (id == ViewIds.csf_save) carrier = getGroup(5, 5);
		else if (id == ViewIds.csf_undo) carrier = getGroup(5, 6);
		
		else if (id == ViewIds.csf_control) carrier = getGroup(6, 0);
		else if (id == ViewIds.csf_alt) carrier = getGroup(6, 1);
		else if (id == ViewIds.csf_touch) carrier = getGroup(6, 2);
		else if (id == ViewIds.csf_latch) carrier = getGroup(6, 3);
		else if (id == ViewIds.csf_group) carrier = getGroup(6, 4);
		else if (id == ViewIds.csf_cancel) carrier = getGroup(6, 5);
		else if (id == ViewIds.csf_enter) carrier = getGroup(6, 6);
		
		else if (id == ViewIds.csf_marker) carrier = getGroup(7, 0);
		else if (id == ViewIds.csf_nudge) carrier = getGroup(7, 1);
		else if (id == ViewIds.csf_cycle) carrier = getGroup(7, 2);
		else if (id == ViewIds.csf_drop) carrier = getGroup(7, 3);
		else if (id == ViewIds.csf_replace) carrier = getGroup(7, 4);
		else if (id == ViewIds.csf_click) carrier = getGroup(7, 5);
		else if (id == ViewIds.csf_solo) carrier = getGroup(7, 6);

		return carrier;
	}

	// each transport flag is a single bit in transportFlags
	protected int getTransportFlag(int id) {
		// Each line masks one bit and shifts it down, so the result is 0 or 1; e.g. transportFlags
		// 6 gives tp_in 0, tp_out 1 and tp_bta 1. Other ids give -1.
		if (id == ViewIds.tp_in) return transportFlags & 1;
		if (id == ViewIds.tp_out) return (transportFlags & 2) >> 1;
		if (id == ViewIds.tp_bta) return (transportFlags & 4) >> 2;
		return -1;
	}

	protected int getGroup(int i, int j) {
		return controlGroups[i][j];
	}

	protected String getDisplayName() {
		return profileName;
	}

	protected String[] getLabels() {
		return getLabelsFor(false);
	}
	
	protected String[] getLabelsFor(boolean extended) {
		// Extended passes 1, which lacks bit 2, so the extended list has 62 + 40 = 102 names
		// without the four selected-channel entries.
		String[] values = getControlNames(extended ? 1 : 0);
		
		return values;
	}
	
	protected void setModified(int id) {
		modified = true;
	}
	
	String formatTime(CharBuffer text, int flags) {
		// Treats flags as the end index of the range, starting at 0.
		return formatTimeRange(text, 0, flags);
	}
	
	int getMaxValue(int id, int s) {
		return 255;
	}
	
	protected boolean handleValue(int id, int value, int s) {
		return false;
	}

	protected int indexOfButton(int id) {
		int index = -1;
		
		for(int x=0; x<buttonIds.length; x++) {
			if (buttonIds[x] == id) {
				index = x;
				x = buttonIds.length;
			}
		}
		return index;
	}
	
	String formatTimeRange(CharBuffer text, int offset, int flags) {
		// flags is the end index. Shorter spans than the full timecode width (10 for dawType 3,
		// else 13) are cut out, e.g. offset 0 and flags 8 give the first 8 characters; wider ones
		// return the whole text. A range outside the buffer returns the fixed zero timecode.
		int ccount = flags - offset;
		try {
			if (ccount < (dawType == 3 ? 10 : 13)) 
				return text.toString().subSequence(offset, flags).toString();
			else return text.toString(); 
		} catch(Exception e) {
			return "000.00.00.000";
		}
	}

	protected void sendButton(int x, boolean on) {
		// Mode 0 keeps the state on the local surface. Other modes send two channel-state
		// messages, with 32 for on and 8 for off; send failures are ignored. lastTouched is
		// cleared in both cases.
		if (surfaceMode == 0) {
			controlSurface.setSessionFlag(x, on);
		} else {
			try {
				midiOutput.setChannelState(x, on ? 32 : 8, 1);
				midiOutput.setChannelState(x, !on ? 8 : 32, 0);
			} catch(Exception e){}
		}
		lastTouched = -1;
	}
	
	protected boolean isLoaded() {
		return true;
	}
	
	protected String getLabel(int i, int j) {
		return replaceArrows(controlLabels[i][j]);
	}

	protected String replaceArrows(String s) {
		// Replaces the four markers with ◀ ▶ ▲ ▼. From API 23 each arrow is followed by U+FE0E,
		// the variation selector that asks for text rather than emoji presentation.
		return Build.VERSION.SDK_INT < 23 ? s.replace("L_", "\u25c0").replace("_R", "\u25b6").replace("U_", "\u25b2").replace("_D", "\u25bc") : s.replace("L_", "\u25c0\ufe0e").replace("_R", "\u25b6\ufe0e").replace("U_", "\u25b2\ufe0e").replace("_D", "\u25bc\ufe0e");
	}

	protected int getTimeDigits() {
		// Same 10 or 13 width used by formatTimeRange and getLabelCount.
		return getDawType() == 3 ? 10 : 13;
	}

	/** BigTime's bounds for the shown timecode range: 1 the full length, 0 the fewest characters. */
	protected int getTimecodeLimit(int which) {
		return which == 1 ? getTimeDigits() : 5;
	}
	
	boolean setFocus(int i) {
		// Records the focus but always reports the request as not handled.
		focusedControl = i;
		return false;
	}
	
    protected boolean handleSysex(int[] intBuffer, boolean scaled, boolean showLabel) {
        // Codes 435 and 436 choose plugin select mode 0 or 1 when the second value is positive;
        // either code counts as handled even when that value is 0 or less.
        switch(intBuffer[0]) {
            case 435:
                if (intBuffer[1] > 0) ObjectTunnel.pluginSelectMode = 0;
                return true;

            case 436:
                if (intBuffer[1] > 0) ObjectTunnel.pluginSelectMode = 1;
                return true;
        }
        return false;
    }
	
	protected void onMessage(Message msg) {}
	
	/**
	 * Forwards each message to onMessage so subclasses need only override that method; this class
	 * does not create the handler field itself.
	 */
	protected class MessageHandler extends Handler {
		MessageHandler() {}

		@Override
		public void handleMessage(Message msg) {
			onMessage(msg);
		}
	}
	
	protected void onInit(){}
	
	protected void onResume(){}
	
	protected int getMaxSteps() {
		// A 10-fold smaller step range for dawType 13.
		return dawType == 13 ? 50 : 500;
	}
	
	protected int getBeatsFactor(){
		return 1;
	}
	
	protected float getScale() {
		return 0.8f;
	}
	
	protected Context getContext() {
		try {
			// Mode 0 asks the surface for its host context, other modes ask midiSubActivity; null
			// when that object is absent or the call fails.
			return surfaceMode == 0 ? controlSurface.getHostContext() : midiSubActivity.getContext2();
		} catch(Exception e) {}
		return null;
	}
	
	protected int getSelectedIndex() {
		return selectedIndex;
	}

	protected int getLabelCount(int track) {
		// Track 0 gives the five channel-strip names; any other value gives the timecode width.
		return track == 0 ? channelStripNames.length : getDawType() == 3 ? 10 : 13;
	}

	protected boolean supportsFaders() {
		// dawType 0, 1, 10, 14, 16 and values above 17 are not in this list.
		return dawType == 2 || dawType == 4 || dawType == 5 || dawType == 7 || dawType == 6 || dawType == 9 || dawType == 11 || dawType == 12 || dawType == 3 || dawType == 8 || dawType == 13 || dawType == 15 || dawType == 17;
	}
	
	protected int getDawType() {
		return dawType;
	}

    protected int getDefaultIndex() {
		return -1;
	}
	
	protected boolean handleButtonEvent(int i, int i1, boolean b, boolean b1) {
		// Throws a NullPointerException unless a subclass overrides it; handleControl and
		// handleButton below lead here.
		throw null;
	}
	
	protected void onSelect(int index) {
		
	}
	
	protected void onStateChange(int i, boolean selected) {
		
	}
	

	public int getBeatsOffset() {
		return 0;
	}

	boolean isBusy() {
		return false;
	}
	
	protected boolean startSync() {
        // Throws a NullPointerException unless a subclass overrides it.
        throw null;
	}

	protected boolean handleTextRow(int type, boolean[] states, String text) {
		return false;
	}

	protected boolean isEnabledKey(int code) {
		return false;
	}

	protected boolean handleSwitch(int index, boolean on, int code) {
		return false;
	}

	protected boolean handleFlag(boolean enabled, int code) {
		return false;
	}

	protected boolean finishChannelEQ(int channel, int deviceHash) {
		return false;
	}

	protected boolean handleIdle(int[] values) {
		return false;
	}

	protected boolean handleSelect(int[] values, boolean scaled, boolean showLabel) {
		// Throws a NullPointerException unless overridden; handlePageState leads here.
		throw null;
	}

	protected boolean handleTextInput(int index, String text) {
		return false;
	}

	protected boolean handleUpdate(int[] values) {
	    return false;
	}

	boolean handleDisplay(int[] values, boolean scaled, boolean showLabel) {
		return false;
	}

	protected boolean handleRange(int i, int j, int group) {
		throw null;
	}

	protected boolean canHandleEvent(int s0, int s1) {
		throw null;
	}

	protected boolean isAllowed(int s0, int s1) {
		return false;
	}

	protected boolean handleNames(String[] labels, int s) {
		return false;
	}

	protected boolean handleText(int index, String label) {
		return false;
	}

	boolean isModifierKey(int keyCode) {
		// Accepts the single-bit values 1, 4, 8, 32, 64, 128 and 512; 2, 16 and 256 are not
		// modifiers.
		return keyCode == 1 || keyCode == 4 || keyCode == 8 || keyCode == 32 ||
		keyCode == 64 || keyCode == 128 || keyCode == 512;
	}

	boolean isActive() {
		return active;
	}

	protected CharSequence[] getMenuItems(){return null;}
	
	protected Boolean checkFeature(String key, int level) {
		// Outside the free build every feature is allowed. Otherwise modes 0 and 8 ask the surface
		// and other modes ask midiSubActivity, and any failure, such as a missing activity, denies
		// the feature.
		if (!ObjectTunnel.isFree) return true;
		try {
			return surfaceMode == 0 || surfaceMode == 8 ? controlSurface.checkFreeVersion(key, level) : midiSubActivity.allowFeature(key, level);
		} catch(Exception e) {
			return false;
		}
	}

	protected boolean supportsPage(int pageId) {
		return false;
	}

	/**
	 * Runs entry i of the list getMenuItems returns. Profiles without such a list do nothing.
	 */
	protected boolean runSaveOption(int index) {
		return false;
	}

	/**
	 * The surfaces ask for single feature bits (1, 8, 16, 128, 256, 512). A profile reports none
	 * unless it overrides this.
	 */
	protected boolean hasFeature(int feature) {
		return false;
	}

	void setFlipped(boolean b) {
		flipped = b;
	}

	/**
	 * Only GenericProfile has an index among the daw_profiles files.
	 */
	public int getProfileIndex() {
		return 0;
	}

	protected boolean isReady(){
		return true;
	}


	protected boolean handleToggle(int index, boolean on, int index2) {
		return false;
	}

	/**
	 * Writes every controlLabels entry as a "control" element numbered 0–50 in row order, the same
	 * flat ids loadProfiles reads back through channelThresholds. A button's entry is marked
	 * lockable when its view id is in lockableIds.
	 */
	public void saveProfile(String label) 
				throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException, ParserConfigurationException, SAXException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><touchdaw_daw_profile><master_section></master_section></touchdaw_daw_profile>";

        Document doc = MidiMapIO.parseString(xml);
		Element rootNode = doc.getDocumentElement();
		Element sectionElement = MidiMapIO.findChildById(rootNode, "master_section", -1);
		int index = 0;
		for(int x=0; x<controlLabels.length; x++) {
			for (int y=0; y<controlLabels[x].length; y++) {
				Element node = MidiMapIO.createChildWithId(sectionElement, "control", index);
				node.setAttribute("title", controlLabels[x][y]);
				node.setAttribute("group", String.valueOf(controlGroups[x][y]));
				if (lockableIds != null && lockableIds.length > 0) {
					for(int g=0; g<lockableIds.length; g++) {
						if (lockableIds[g] == controlIds[index]) node.setAttribute("lockable", "true");
					}
				}
				index++;
			}
		}
		// The last argument is true when the clock's milliseconds end in 0, 1 or 2, i.e. on
		// roughly three saves in ten.
		MidiMapIO.exportDocumentWithNotice(controlSurface, doc, label, System.currentTimeMillis()%10 > 2 ? false : true);
	}

    protected boolean handleEvent(int event, int value) {
        return false;
    }

    protected void setMidiOutput(DawcDevice midiOut) {
        midiOutput = midiOut;
    }

    boolean handleIgnored(int[] realEvent, boolean on, boolean b1) {
        return false;
    }

    protected boolean acceptsMessage(int[] table, boolean scaled, boolean showLabel) {
        return true;
    }

    // The surfaces name some of the hooks above differently; these lead to them.
    static final int[] ctrln = controlIds, futn = buttonIds;
    /** Flat index of the first channel strip control, after the named controls. */
    static final int MIDI_CMD_BASE = controlIds.length;
    String formatTimecode(CharBuffer text, int flags) { return formatTime(text, flags); }
    boolean handleControl(int id, int value, boolean b, boolean b1) { return handleButtonEvent(id, value, b, b1); }
    boolean handleButton(int id, int value, boolean b, boolean b1) { return handleButtonEvent(id, value, b, b1); }
    boolean handleChannelState(int[] state, boolean b, boolean b1) { return acceptsMessage(state, b, b1); }
    boolean handleOtherChannelState(int[] state, boolean b, boolean b1) { return handleIgnored(state, b, b1); }
    boolean handleTransport(int[] state, boolean b, boolean b1) { return handleDisplay(state, b, b1); }
    boolean handlePageState(int[] state, boolean b, boolean b1) { return handleSelect(state, b, b1); }
    boolean handleFunctionKey(int[] state, boolean b, boolean b1) { return handleSysex(state, b, b1); }
    boolean handleChannelLabels(String[] labels, int s) { return handleNames(labels, s); }
    public String[] getActionLabels(boolean extended) { return getLabelsFor(extended); }
    public int getDawId() { return getDawType(); }
    /**
     * All five of these, like getDawId, return dawType.
     */
    int getLayoutId() { return getDawType(); }
    int getProtocol() { return getDawType(); }
    int getModel() { return getDawType(); }
    int getMode() { return getDawType(); }
    int getLayoutPrefix() { return getDawType(); }
    int getLayoutSuffix() { return getProfileIndex(); }
    int getEncoderBank() { return getBank(); }
    boolean hasFlag(int feature) { return hasFeature(feature); }
    /**
     * Leads to getActiveValue, which defaults to 1.
     */
    int getModeKey() { return getActiveValue(); }
    boolean isAssignHidden() { return overridesAssignmentDisplay(); }
    /**
     * Sets flipped; nothing else is enabled.
     */
    void setFeatureEnabled(boolean b) { setFlipped(b); }

    // Hooks the surfaces offer a profile first; none of them is taken unless a profile overrides it.
    protected long lastRequestTime;
    /** The mode button shows iconIds[selected] in accent colour colorIndices[selected]. */
    protected int[] iconIds, colorIndices;
    /**
     * Index into iconIds and colorIndices for the mode button.
     */
    protected int selected;

    /** A page counts as the current one when its state equals this value. */
    protected int getActiveValue() { return 1; }
    protected boolean overridesAssignmentDisplay() { return false; }
    protected boolean needsChannelConfirm() { return false; }
    protected int getChannelConfirmDelay() { return 0; }
    /** The channel to select after a confirmed change, or -1 for the reported one. */
    protected int getPendingChannel() { return -1; }
    protected void onChannelSelected(int channel) {}
    /** Negative when encoders above the eighth are not shown. */
    protected int getExtraEncoderCount() { return 0; }
    protected boolean tracksOtherChannels() { return false; }
    protected boolean isFlipOnInit() { return false; }
    protected boolean handleFlip(int channel) { return false; }
    protected boolean handleEncoderValue(int id, int value) { return false; }
    protected boolean onEncoderChange(int id, int value) { return false; }
    /**
     * Overload distinct from the four-argument handleButton above, which leads to
     * handleButtonEvent.
     */
    protected boolean handleButton(int channel, boolean modifier, int flags) { return false; }
    protected boolean handleTrackStep(int direction, int value) { return false; }
    protected boolean handleBankStep(int direction, int value) { return false; }
    protected boolean handleBankScroll(int direction, int value) { return false; }
    protected boolean handleScroll(int offset, int value) { return false; }
    protected boolean handleWheel(int direction, int value) { return false; }
    protected boolean moveFocus(int direction, int value) { return false; }
    protected boolean shiftBank(int step, int value) { return false; }
    protected boolean jog(int direction, int value) { return false; }
    protected void handleNavTouch(boolean reset, int cursorState) {}
    protected void onJogTouch(boolean touched, int flags) {}
    protected void setTouchState(boolean touched, int flags) {}
    protected void onShiftScrub() {}
    protected void markTouched(int id) {}
    protected void setModifiers(int shift, boolean alt) {}
    protected void notifyActivityChange(int state) {}
    protected void setDisplayText(int row, String text) {}
    protected void showText(int row, String label, String text) {}
    protected void reset() {}
    /** Asks the DAW for its state again; the surfaces repeat this at most every 10 s. */
    protected void requestState(int what) { lastRequestTime = System.currentTimeMillis(); }
    /** Transport buttons the DAW offers, one bit each; all by default. */
    protected int getFlags(int which, int s) { return 0xff; }
    protected int getFaderMode() { return 0; }
    protected int getFaderFlag() { return 0; }
    protected boolean isFaderFlagOn() { return false; }
}
