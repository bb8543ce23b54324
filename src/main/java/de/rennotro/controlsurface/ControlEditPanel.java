/*
 * Edits the type and option flags of one control element in an XML control-surface layout, adding
 * to the shared pad editing of PadBuilder. bind checks the element's type in a list and sets the
 * option widgets from its mode attribute, or from default flags when that attribute is absent.
 * Each list click reruns updateFieldsForType with -1, so only row visibility changes.
 * getDefaultType later reads the widgets back and rewrites the element's type, mode, pr, vc and
 * grp attributes. It can also remove the element or insert or append new controls with default
 * MIDI bytes, and it returns a code naming the last change made. ControlTypeAdapter draws the type
 * list with one icon per entry.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.rennotro.android.widget.music.DrumPad;
import de.rennotro.android.widget.music.PadStore;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Works on the inherited rootView widgets and the inherited element field. getDefaultType may
 * point element at a newly created control, so any later edits go to that control.
 */
public class ControlEditPanel extends PadBuilder{
    /**
     * Single-choice list of control type names whose checked position is the panel's current type.
     * With nothing checked, getCheckedItemPosition gives -1 and getItem throws, which
     * applySelectedType turns into Fader.
     */
    private ListView controlList;

    ControlEditPanel(int version, ViewGroup parent, boolean editable) {
        super(version, parent, editable);

        controlList = (ListView) rootView.findViewById(R.id.controllist);

        // A click passes -1 as flags, so updateFieldsForType only reshows rows for the new type
        // and leaves checkbox and radio values as they are.
        controlList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        controlList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try{
                    applySelectedType(-1);
                } catch(Exception ex) {
                }
            }
        });

        // Entries come from the ms_types array. getDefaultType turns an entry into a type
        // attribute by lower-casing it and replacing spaces with underscores, and selectTypeInList
        // matches the other way, ignoring case.
        String[] names = rootView.getResources().getStringArray(R.array.ms_types);
        ControlTypeAdapter adapter = new ControlTypeAdapter(rootView.getContext(), R.layout.controllistitem, Arrays.asList(names));
        controlList.setAdapter(adapter);

        CheckBox ins = rootView.findViewById(R.id.ms_ins);
        // Insert and append exclude each other: checking one first unchecks the other. The other
        // box's listener runs after its state has changed, so it sees this box checked and does
        // not hide the rows that are shown next.
        ins.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    try {
                        ((CheckBox)rootView.findViewById(R.id.ms_append)).setChecked(false);
                        // The group-content radios matter only for entries beginning with Group,
                        // since only those create child controls. If no entry is checked, getItem
                        // throws and add_cnt stays hidden as well.
                        if (controlList.getAdapter().getItem(controlList.getCheckedItemPosition()).toString().startsWith("Group"))
                            rootView.findViewById(R.id.grp_ct).setVisibility(View.VISIBLE);

                        rootView.findViewById(R.id.add_cnt).setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Rows are hidden only when neither box is checked, which keeps them visible
                    // while one box is swapped for the other.
                    if (!((CheckBox)rootView.findViewById(R.id.ms_append)).isChecked()) {
                        rootView.findViewById(R.id.grp_ct).setVisibility(View.GONE);
                        rootView.findViewById(R.id.add_cnt).setVisibility(View.GONE);
                    }
                }
            }
        });

        CheckBox app = rootView.findViewById(R.id.ms_append);
        // Mirrors the insert listener with the two boxes' roles exchanged.
        app.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    try {
                        ((CheckBox)rootView.findViewById(R.id.ms_ins)).setChecked(false);
                        if (controlList.getAdapter().getItem(controlList.getCheckedItemPosition()).toString().startsWith("Group"))
                            rootView.findViewById(R.id.grp_ct).setVisibility(View.VISIBLE);

                        rootView.findViewById(R.id.add_cnt).setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                    }
                } else {
                    if (!((CheckBox)rootView.findViewById(R.id.ms_ins)).isChecked()) {
                        rootView.findViewById(R.id.grp_ct).setVisibility(View.GONE);
                        rootView.findViewById(R.id.add_cnt).setVisibility(View.GONE);
                    }
                }
            }
        });

        // Before API level 21, every checkbox and radio button here gets the oldcheckbox or
        // oldradiobutton drawable instead of the theme's default.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                ((CheckBox) rootView.findViewById(R.id.ms_inv)).setButtonDrawable(R.drawable.oldcheckbox);
                ((CheckBox) rootView.findViewById(R.id.ms_centered)).setButtonDrawable(R.drawable.oldcheckbox);
                ((CheckBox) rootView.findViewById(R.id.ms_touchable)).setButtonDrawable(R.drawable.oldcheckbox);
                ((CheckBox) rootView.findViewById(R.id.ms_ins)).setButtonDrawable(R.drawable.oldcheckbox);
                ((CheckBox) rootView.findViewById(R.id.ms_append)).setButtonDrawable(R.drawable.oldcheckbox);
                ((CheckBox) rootView.findViewById(R.id.ms_step)).setButtonDrawable(R.drawable.oldcheckbox);
                ((CheckBox) rootView.findViewById(R.id.ms_aj)).setButtonDrawable(R.drawable.oldcheckbox);
                ((CheckBox) rootView.findViewById(R.id.ms_black)).setButtonDrawable(R.drawable.oldcheckbox);

                ((RadioButton) rootView.findViewById(R.id.radio_mom)).setButtonDrawable(R.drawable.oldradiobutton);
                ((RadioButton) rootView.findViewById(R.id.radio_tog)).setButtonDrawable(R.drawable.oldradiobutton);
                ((RadioButton) rootView.findViewById(R.id.radio_sin)).setButtonDrawable(R.drawable.oldradiobutton);

                ((RadioButton) rootView.findViewById(R.id.radio_gcr)).setButtonDrawable(R.drawable.oldradiobutton);
                ((RadioButton) rootView.findViewById(R.id.radio_gcb)).setButtonDrawable(R.drawable.oldradiobutton);
                ((RadioButton) rootView.findViewById(R.id.radio_gcf)).setButtonDrawable(R.drawable.oldradiobutton);
            } catch(Exception ex) {}
        }
    }

    /**
     * Reads the checked entry, or Fader if that lookup fails, and updates the option rows for it.
     * It always hides the group-content radios, which only the insert and append boxes show again.
     * setFlags is a mode bit set, or -1 to keep the current widget values.
     */
    private void applySelectedType(int setFlags) {
        try {
            String type = "Fader";
            try {
                type = (String) controlList.getAdapter().getItem(controlList.getCheckedItemPosition());
            } catch(Exception ex) {}
            updateFieldsForType(type, setFlags);
            rootView.findViewById(R.id.grp_ct).setVisibility(View.GONE);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pitchwheels and XY pads default to 0x06, which in the non-encoder layout of
     * updateModeAttribute is ms_aj (0x02) plus ms_centered (0x04). Every other type defaults to 0.
     * The match is exact and case-sensitive.
     */
    private int defaultModeFlagsFor(String type) {
        switch (type) {
            case "pitchwheel":
            case "xypad":
                return 0x06;
            default:
                return 0;
        }
    }

    /**
     * Checks the first entry whose text, with spaces turned into underscores, equals t ignoring
     * case; for example, Small Fader matches small_fader. If nothing matches, the previous check
     * stays.
     */
    private void selectTypeInList(String t) {
        ControlTypeAdapter adapter = (ControlTypeAdapter) controlList.getAdapter();
        String comp;
        for(int k=0; k<adapter.getCount(); k++) {
            comp = adapter.getItem(k).toString().replace(" ", "_");
            if (comp.equalsIgnoreCase(t)) {
                controlList.setItemChecked(k, true);
                controlList.setSelection(k);
                break;
            }
        }

        // Both add rows are hidden here whatever state the insert and append boxes are in.
        rootView.findViewById(R.id.grp_ct).setVisibility(View.GONE);
        rootView.findViewById(R.id.add_cnt).setVisibility(View.GONE);
    }

    @Override
    void bind(Element controlEl, int type, PadStore ps) {
        // The shared binding runs first. For launch pads, nothing else is done here.
        super.bind(controlEl, type, ps);

        if (this.isLaunchPad)
            return;

        String t = element.getAttribute("type");
        selectTypeInList(t);

        try {
            // Flags come from the mode attribute if it is present, else from the edited control's
            // default flags, else from defaultModeFlagsFor. For example, an xypad with neither
            // gets 0x06. A mode that does not parse as an integer lands in the catch, which hides
            // every option row.
            int modeFlags = editor.getEditedControl()!=null ? editor.getEditedControl().getDefaultModeFlags() : defaultModeFlagsFor(t);
            if (element.hasAttribute("mode"))
                modeFlags = Integer.parseInt(element.getAttribute("mode"));

            applySelectedType(modeFlags);
        } catch(Exception ex) {
            hideAllOptions();
        }
    }

    /**
     * Shows the option rows that fit type and, unless setFlags is -1, sets the widgets from its
     * bits. The bits mean different things per type, as laid out in updateModeAttribute, which
     * writes them back.
     */
    private void updateFieldsForType(String type, int setFlags) {
        try {
            if (!this.isLaunchPad) {
                boolean isButton = isButtonType(type);
                boolean isPlainButton = isPlainButton(type);
                boolean isPad = isDrumpad(type);
                boolean showPadVeloCodes = isDrumpadKind(type);
                boolean isXYPad = isXypad(type);

                setRowVisible(R.id.pe_buttonmodes, isButton || isPlainButton, View.GONE);
                setRowVisible(R.id.pmode, isButton, View.GONE);
                // Button mode is the low two bits: 0 selects radio_mom, 1 selects radio_tog, and 2
                // or 3 selects radio_sin. For example, 0x0B has low bits 3, so radio_sin.
                if (setFlags != -1) {
                    ((RadioGroup)rootView.findViewById(R.id.pmode)).check((setFlags & 0x03) == 0x00 ? R.id.radio_mom : (setFlags & 0x03) == 0x01 ? R.id.radio_tog : R.id.radio_sin);
                }

                setRowVisible(R.id.pe_eg, isPlainButton, View.GONE);
                // The spinner position equals the grp attribute value, or 0 if it is absent.
                // getDefaultType stores it back the same way.
                if (isPlainButton) {
                    ((Spinner) rootView.findViewById(R.id.pe_sp_grp)).setSelection(this.getIntAttribute("grp", 0));
                }

                setRowVisible(R.id.pe_velocity, isPad, View.GONE);
                // Drumpad velocity uses bits 3 to 5, so 0x0B gives (0x0B >> 3) & 7 = 1. This line
                // also runs when setFlags is -1, which gives position 7.
                if (isPad) {
                    ((Spinner) rootView.findViewById(R.id.pe_sp_velocity)).setSelection((setFlags >> 3) & 0x07);
                }

                // The adapter is rebuilt on each call. A stored vc of n selects position n+1
                // because position 0 is the None entry; for example, vc 3 selects position 4.
                if (showPadVeloCodes) {
                    try {
                        String[] names = DrumPad.getColorNames("None");
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_spinner_item, names);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        Spinner velos = rootView.findViewById(R.id.pe_sp_velcode);
                        velos.setAdapter(adapter);
                        if (element.hasAttribute("vc"))
                            velos.setSelection(Integer.parseInt(element.getAttribute("vc"))+1);
                    } catch(Exception ex) {
                    }
                }

                setRowVisible(R.id.pe_zsrc, isXYPad, View.GONE);
                // The XY pad z source shares bits 3 to 5 with drumpad velocity. The two types
                // never show both rows together, so the bits do not clash.
                if (isXYPad) {
                    ((Spinner) rootView.findViewById(R.id.pe_sp_zsrc)).setSelection((setFlags >> 3) & 0x07);
                }

                // The scrub range spinner mirrors the pr attribute and is written back by
                // updateScrubRange.
                boolean isScrub = type.equalsIgnoreCase("scrubwheel");
                setRowVisible(R.id.pe_scrub, isScrub, View.GONE);
                if (isScrub) {
                    ((Spinner) rootView.findViewById(R.id.pe_sp_scrubrange)).setSelection(this.getIntAttribute("pr", 0));
                }
            }

            // These rows are set for launch pads too. When flags are given, each box is checked
            // only if it is shown and its bit is set, so hidden boxes end up unchecked.
            boolean flagShow = isContinuousControl(type);
            setRowVisible(R.id.ms_inv, flagShow, View.GONE);
            if (setFlags != -1)
                ((CheckBox)rootView.findViewById(R.id.ms_inv)).setChecked(flagShow & ((setFlags & 0x01) != 0x0));

            flagShow = isPitchOrFader(type);
            setRowVisible(R.id.ms_aj, flagShow, View.GONE);
            if (setFlags != -1)
                ((CheckBox)rootView.findViewById(R.id.ms_aj)).setChecked(flagShow & ((setFlags & 0x02) != 0x0));

            // The ms_centered box is also hidden for wheel types that sit anywhere inside a group
            // element.
            flagShow = isContinuousType(type);
            if (flagShow && isWheelType(type))
                if (countGroupAncestors(this.element)!=0)
                    flagShow = false;
            setRowVisible(R.id.ms_centered, flagShow, View.GONE);
            if (setFlags != -1)
                ((CheckBox)rootView.findViewById(R.id.ms_centered)).setChecked(flagShow & ((setFlags & 0x04) != 0x0));

            // The ms_eia spinner position comes from 0x02 (position 1), else 0x10 (position 2),
            // else 0. If both bits are set, 0x02 wins; for example, 0x12 gives position 1.
            flagShow = isEncoder(type);
            setRowVisible(R.id.ms_eia, flagShow, View.GONE);
            if (setFlags != -1) {
                Spinner s = ((Spinner) rootView.findViewById(R.id.ms_eia));
                if ((setFlags & 0x02)!=0x0) 
                    s.setSelection(1);
                else if ((setFlags & 0x10)!=0x0) 
                    s.setSelection(2);
                else 
                    s.setSelection(0);
            }

            // Drawbars show both ms_step (0x10) and ms_black (0x20) under the same condition.
            flagShow = isDrawbar(type);
            setRowVisible(R.id.ms_step, flagShow, View.GONE);
            if (setFlags != -1)
                ((CheckBox)rootView.findViewById(R.id.ms_step)).setChecked(flagShow && (setFlags & 0x10)!=0x0);

            setRowVisible(R.id.ms_black, flagShow, View.GONE);
            if (setFlags != -1)
                ((CheckBox)rootView.findViewById(R.id.ms_black)).setChecked(flagShow && (setFlags & 0x20)!=0x0);

            // ms_touchable reads bit 0x04, the same bit as ms_centered, so one stored bit checks
            // whichever of the two is shown.
            flagShow = isLabelOrLed(type);
            setRowVisible(R.id.ms_touchable, flagShow, View.GONE);
            if (setFlags != -1)
                ((CheckBox)rootView.findViewById(R.id.ms_touchable)).setChecked(flagShow && (setFlags & 0x04)!=0x0);

            flagShow = isNotNone(type);
            // ms_new is passed View.INVISIBLE rather than View.GONE as its hidden state.
            setRowVisible(R.id.ms_new, flagShow, View.INVISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the panel to the element and returns a change code. The codes are: 0 none, 1
     * removed, 2 inserted or appended, 3 type changed, 4 mode changed, 5 grp removed, 6 grp set, 7
     * pr changed, 8 vc changed. Later steps overwrite earlier codes, so a type change followed by
     * a new vc returns 8 unless grp also changes. Launch pads always get 0.
     */
    @Override
    int getDefaultType() {
        if (this.isLaunchPad)
            return 0;

        // Needs a checked list entry, because getItem fails for position -1. The lowered text must
        // match how selectTypeInList finds entries again.
        String type = controlList.getAdapter().getItem(controlList.getCheckedItemPosition()).toString();
        type = type.toLowerCase();
        // type attributes use underscores where the list entries have spaces
        type = type.replace(" ", "_");

        String typeB4 = element.getAttribute("type");
        // The change test ignores case, so Fader against an existing fader attribute counts as
        // unchanged.
        boolean changed = !type.equalsIgnoreCase(typeB4);

        int hasChanged = 0;

        // Entries starting with none detach the element, and the former parent is passed to
        // refreshMultiSlider.
        if (type.startsWith("none" )) {
            Node pa = element.getParentNode();
            pa.removeChild(element);
            editor.refreshMultiSlider((Element) pa);
            hasChanged = 1;
        } else if (((CheckBox)rootView.findViewById(R.id.ms_ins)).isChecked() || ((CheckBox)rootView.findViewById(R.id.ms_append)).isChecked()) {

            // Group entries fill each new element with children from createMidiControls instead of
            // giving it its own MIDI bytes and mode. count is 1 shifted by the spinner position;
            // for example, position 2 adds 4 controls.
            boolean groupAdd = (type.indexOf("group") != -1);
            int count = 1 << ((Spinner) rootView.findViewById(R.id.add_cnt)).getSelectedItemPosition();

            boolean appending = ((CheckBox)rootView.findViewById(R.id.ms_append)).isChecked();

            for (int k = 0; k < count; k++) {
                // Each insert goes in front of the one made just before it, so the numbers run
                // backwards to read upward in document order. With count 4, k=0 gets num 3 right
                // before the original, k=1 gets num 2 before that, and so on, giving 0,1,2,3 then
                // the original.
                if (!appending) {
                    Element newEl = MidiMapIO.createElement(element.getParentNode().getOwnerDocument(), "control");
                    newEl = (Element) element.getParentNode().insertBefore(newEl, element);
                    element = newEl;
                } else {
                    // When appending, each new child is made under the same parent and takes num
                    // k, so numbers rise in the order of creation.
                    element = MidiMapIO.createChildWithId(element.getParentNode(), "control", -1);
                }

                element.setAttribute("type", type);

                if (!groupAdd) {
                    buildMidiBytes(type, appending ? k : (count - 1) - k, element);
                    updateModeAttribute(element, type);
                }
                else
                    createMidiControls(element, 0, type);
            }

            // The display is refreshed once, with the last created element. The used box is then
            // unchecked and the group content reset to radio_gcb, so the next add starts from
            // buttons.
            editor.refreshMultiSlider(element);

            ((CheckBox)rootView.findViewById(appending ? R.id.ms_append : R.id.ms_ins)).setChecked(false);
            ((RadioButton)rootView.findViewById(R.id.radio_gcb)).setChecked(true);
            hasChanged = 2;
        } else {
            // change the type of the edited control in place
            if (changed) {
                // Edits the control in place, only when the chosen type differs from the stored
                // one.
                if (type.indexOf("group")<0) {
                    // Types containing none or a dash remove the element and return 1 at once,
                    // skipping the pr, vc and grp steps below.
                    if (type.indexOf("none")!=-1 || type.indexOf("-")!=-1) {
                        element.getParentNode().removeChild(element);
                        return 1;
                    } else {
                        // When a group becomes a plain control, all of its child nodes are removed
                        // first.
                        if (typeB4.equalsIgnoreCase("group"))
                            while (element.hasChildNodes())
                                element.removeChild(element.getFirstChild());

                        hasChanged = 3;
                        element.setAttribute("type", type);
                        updateModeAttribute(element, type);
                    }
                } else {
                    // Any group entry is stored as plain type group, gets children from
                    // createMidiControls, and loses its own midi attribute.
                    hasChanged = 3;
                    element.setAttribute("type", "group");
                    createMidiControls(element, 0, type);
                    element.removeAttribute("midi");
                }
            } else if (updateModeAttribute(element, type))
                hasChanged = 4;
        }

        // Runs only while the scrub row is visible, that is, for scrubwheels.
        if (updateScrubRange(element))
            hasChanged = 7;

        if (isDrumpadKind(type)) {
            int vc = ((Spinner)rootView.findViewById(R.id.pe_sp_velcode)).getSelectedItemPosition();

            // Spinner position 0 is "None" and means no "vc" attribute, as does no position (-1)
            // when no velocity codes are loaded. Any other position p is stored as p-1.
            if (vc<=0) {
                if (element.hasAttribute("vc")) {
                    element.removeAttribute("vc");
                    hasChanged= 8;
                }
            } else if (!element.hasAttribute("vc") || !element.getAttribute("vc").equals(String.valueOf(vc-1))) {
                element.setAttribute("vc", String.valueOf(vc-1));
                hasChanged = 8;
            }
        }

        // Position 0 means no grp attribute; any other position is stored as it is, so position 2
        // becomes grp="2".
        if (isPlainButton(type)) {
            int grp = ((Spinner)rootView.findViewById(R.id.pe_sp_grp)).getSelectedItemPosition();
            if (grp==0) {
                if (element.hasAttribute("grp")) {
                    element.removeAttribute("grp");
                    hasChanged = 5;
                }
            } else if (!element.hasAttribute("grp") || !element.getAttribute("grp").equals(String.valueOf(grp))) {
                element.setAttribute("grp", String.valueOf(grp));
                hasChanged = 6;
            }
        }
        // Logs only while the panel is visible and something changed.
        if (isVisible && hasChanged>0)
            System.out.println("Control, changed at "+hasChanged);

        return hasChanged;
    }

    /**
     * Used by bind when the flags cannot be read. It hides every option row and passes true for
     * ms_new.
     */
    private void hideAllOptions() {
        try {
            setRowVisible(R.id.pe_buttonmodes, false, View.GONE);
            setRowVisible(R.id.ms_inv, false, View.GONE);
            setRowVisible(R.id.ms_aj, false, View.GONE);
            setRowVisible(R.id.ms_centered, false, View.GONE);
            setRowVisible(R.id.ms_touchable, false, View.GONE);
            setRowVisible(R.id.ms_eia, false, View.GONE);
            setRowVisible(R.id.ms_step, false, View.GONE);
            setRowVisible(R.id.ms_black, false, View.GONE);
            setRowVisible(R.id.pe_scrub, false, View.GONE);
            setRowVisible(R.id.pe_velocity, false, View.GONE);
            setRowVisible(R.id.pe_zsrc, false, View.GONE);
            setRowVisible(R.id.ms_new, true, View.INVISIBLE);
        } catch(Exception ex) {}
    }

    /**
     * Builds mode flags only from widgets that are visible, so options hidden for this type add
     * nothing. Returns true only if the mode attribute was written or removed.
     */
    private boolean updateModeAttribute(Element e, String type) {
        int setFlags;
        if (isButtonType(type)) {
            // Buttons: radio_mom 0, radio_tog 1, otherwise 2. Drumpads also add the velocity
            // position shifted left by 3; for example, radio_tog with position 2 gives 0x01 | 0x10
            // = 0x11.
            setFlags = (((RadioGroup)rootView.findViewById(R.id.pmode)).getCheckedRadioButtonId() == R.id.radio_mom) ? 0x0 : (((RadioGroup)rootView.findViewById(R.id.pmode)).getCheckedRadioButtonId() == R.id.radio_tog ? 0x01 : 0x02);
            if (isDrumpad(type)) {
                int vd = ((Spinner)rootView.findViewById(R.id.pe_sp_velocity)).getSelectedItemPosition();
                setFlags |= vd << 3;
            }
        } else if (isEncoder(type)) {
            // Encoders: ms_inv 0x01, ms_centered 0x04, and ms_eia position 1 sets 0x02 while
            // position 2 sets 0x10. For example, inverted with position 2 gives 0x11.
            setFlags = (rootView.findViewById(R.id.ms_inv).getVisibility()==View.VISIBLE && ((CheckBox)rootView.findViewById(R.id.ms_inv)).isChecked()) ? 0x01 : 0x0;
            setFlags = (rootView.findViewById(R.id.ms_centered).getVisibility()==View.VISIBLE && ((CheckBox)rootView.findViewById(R.id.ms_centered)).isChecked()) ? setFlags | 0x04 : setFlags;
            Spinner s = ((Spinner) rootView.findViewById(R.id.ms_eia));
            setFlags = (s.getVisibility()==View.VISIBLE && s.getSelectedItemPosition()==0x1) ? setFlags | 0x02 : setFlags;
            setFlags = (s.getVisibility()==View.VISIBLE && s.getSelectedItemPosition()==0x2) ? setFlags | 0x10 : setFlags;
        } else {
            // Other types: inv 0x01, aj 0x02, centered 0x04, step 0x10, black 0x20, touchable
            // 0x04. Centered and touchable are ORed into the same bit.
            setFlags = (rootView.findViewById(R.id.ms_inv).getVisibility()==View.VISIBLE && ((CheckBox)rootView.findViewById(R.id.ms_inv)).isChecked()) ? 0x01 : 0x0;
            setFlags = (rootView.findViewById(R.id.ms_aj).getVisibility()==View.VISIBLE && ((CheckBox)rootView.findViewById(R.id.ms_aj)).isChecked()) ? setFlags | 0x02 : setFlags;
            setFlags = (rootView.findViewById(R.id.ms_step).getVisibility()==View.VISIBLE && ((CheckBox)rootView.findViewById(R.id.ms_step)).isChecked()) ? setFlags | 0x10 : setFlags;
            setFlags = (rootView.findViewById(R.id.ms_centered).getVisibility()==View.VISIBLE && ((CheckBox)rootView.findViewById(R.id.ms_centered)).isChecked()) ? setFlags | 0x04 : setFlags;
            setFlags = (rootView.findViewById(R.id.ms_black).getVisibility()==View.VISIBLE && ((CheckBox)rootView.findViewById(R.id.ms_black)).isChecked()) ? setFlags | 0x20 : setFlags;
            setFlags = (rootView.findViewById(R.id.ms_touchable).getVisibility()==View.VISIBLE && ((CheckBox)rootView.findViewById(R.id.ms_touchable)).isChecked()) ? setFlags | 0x04 : setFlags;
            // The z source position goes into bits 3 to 5. For example, position 1 with aj and
            // centered gives 0x08 | 0x06 = 0x0E.
            if (isXypad(type)) {
                int zz = ((Spinner)rootView.findViewById(R.id.pe_sp_zsrc)).getSelectedItemPosition();
                setFlags |= zz << 3;
            }
        }

        // mode is stored only when the flags differ from the default. An xypad with exactly 0x06
        // loses any mode attribute, while 0x0E writes mode="14" unless it is already present.
        int defaultFlags = editor.getEditedControl()!=null ? editor.getEditedControl().getDefaultModeFlags() : defaultModeFlagsFor(type);

        if (setFlags!=defaultFlags) {
            if (!e.hasAttribute("mode") || !e.getAttribute("mode").equals(String.valueOf(setFlags))) {
                e.setAttribute("mode", String.valueOf(setFlags));
                return true;
            }
        } else if (e.hasAttribute("mode")) {
            e.removeAttribute("mode");
            return true;
        }

        return false;
    }

    private boolean updateScrubRange(Element e) {
        // Skipped unless the scrub row is showing, so other types keep whatever pr they have.
        if (rootView.findViewById(R.id.pe_scrub).getVisibility() != View.VISIBLE)
            return false;

        int selected = ((Spinner) rootView.findViewById(R.id.pe_sp_scrubrange)).getSelectedItemPosition();

        // Position 0 removes pr. Another position is stored if it differs from the current value,
        // which defaults to 0. For example, position 3 with no pr writes pr="3", and position 0
        // with no pr changes nothing.
        if (selected == 0 && element.hasAttribute("pr")) {
            e.removeAttribute("pr");
            return true;
        } else if (selected != this.getIntAttribute("pr", 0)) {
            e.setAttribute("pr", String.valueOf(selected));
            return true;
        }

        return false;
    }

//////// "GROUP OF ..." MIDI MAPPER FUNCTIONS ///////////////
    /*
	Fills a group with child controls, depending on the selected group content:
	- encoders: "0xB0,0x..,0x00"
	- small faders: "0xB0,0x..,0x7F"
	- buttons: "0x90,0x..,0x7F"
	*/
    private void createMidiControls(Element e, int num, String type) {
        String bytes;
        // The checked grp_ct radio chooses the child kind and count. Buttons get 8 when editable
        // or 6 otherwise, reduced by the nesting depth once that exceeds 1. Small faders get 2,
        // and anything else gets encoders, 4 or 5 when editable. For example, editable buttons
        // three groups deep get 8 - 3 = 5.
        int mode = ((RadioGroup)rootView.findViewById(R.id.grp_ct)).getCheckedRadioButtonId();
        int iter = 4;
        String ctType;
        if (isEditable)
            iter++;
        if (mode == R.id.radio_gcb) {
            ctType = "button";
            bytes = "0x90,0x%02x,0x7F";
            int depth = countGroupAncestors(e);
            if (isEditable)
                iter = 8;
            else
                iter = 6;
            if (depth>1)
                iter-=depth;
        } else if (mode == R.id.radio_gcf) {
            ctType = "small_fader";
            bytes = "0xB0,0x%02x,0x7F";
            iter = 2;
        } else {
            ctType = "encoder";
            bytes = "0xB0,0x%02x,0x00";
        }

        Element eg;
        // Children are added under e after any it already has. The second byte is 4*num+k in two
        // lower-case hex digits, so k=10 with num 0 gives 0x0a. Button children are titled 1 up to
        // the count.
        for (int k = 0; k < iter; k++) {
            eg = MidiMapIO.createChildWithId((Node) e, "control", -1);
            eg.setAttribute("type", ctType);
            eg.setAttribute("midi", String.format(bytes, 4*num+k));
            if (ctType .equalsIgnoreCase("button"))
                eg.setAttribute("title", String.valueOf(k+1));
        }
    }

    /**
     * Counts ancestors whose type is group, ignoring case. The walk ends when a parent that is not
     * an Element, such as the owning Document, makes the cast throw, and the count so far is
     * returned. A detached chain ends at null instead.
     */
    private int countGroupAncestors(Element e) {
        int hits = 0;
        try{
            while (e.getParentNode() != null) {
                e = (Element) e.getParentNode();
                if (e.hasAttribute("type") && e.getAttribute("type").equalsIgnoreCase("group"))
                    hits++;

            }
        } catch(ClassCastException ex){}
        return hits;
    }

    /* Default MIDI mapping for a new control of the given type and index */
    private byte[] buildMidiBytes(String type, int num, Element e) {
        byte[] bytes = null;
        // The order of tests matters: any type containing fader, small_fader included, gets
        // control change 7+num first. For example, num 2 gives bytes 0xB0, 9, 0x7F. The byte casts
        // keep only the low 8 bits of each sum.
        if (type.indexOf("fader") != -1)
            bytes = new byte[] {(byte)0xb0, (byte)(7+num), 0x7f};
        else if (isWheelType(type))
            bytes = new byte[] {(byte)0xb0, (byte)(32+num), 0x7f};
        else if (type.indexOf("drawbar") != -1)
            bytes = new byte[] {(byte)0xb0, (byte)(18+num), 0x7f};
        else if (type.indexOf("pitch") != -1)
            bytes = new byte[] {(byte)(0xe0 | Math.min(15, num)), 0x7f, 0x7f};
        else if (type.indexOf("button") != -1 || type.indexOf("drumpad") != -1 || (type.length() == 0 && e!= null && e.getNodeName().equalsIgnoreCase("pad")))
            bytes = new byte[] {(byte)0x90, (byte)(36+num), 0x7f};
        else if (type.indexOf("xypad") != -1) {
            // XY pads use two controllers, 0x4A in midi and 0x4B in midi_1, on channel num capped
            // at 15.
            if (e!= null)
                e.setAttribute("midi_1", String.format("0xB%x,0x4B,0x7f", Math.min(15, num)));
            bytes = new byte[] {(byte)(0xb0 | Math.min(15, num)), 0x4A, 0x7f};
        } else if (type.indexOf("lcd") != -1) {
            // The third byte packs num%8 in the low nibble and num/8 in the high nibble; for
            // example, num 10 gives 2 | 1<<4 = 0x12.
            bytes = new byte[3];
            bytes[0] = (byte)0xff; bytes[1] = (byte)0x14;
            bytes[2] = (byte)(num%8 | (num/8)<<4);
        }

        // midi is written only when an element was given and the type matched one of the cases.
        // Otherwise bytes is null and the attribute is left as it was.
        if (e!= null && bytes != null)
            e.setAttribute("midi", DeviceUtils.toHexString(bytes, ",", true));

        return bytes;
    }

    /**
     * ArrayAdapter gets 0 as its item layout because getView inflates layoutResourceId itself.
     * Rows are recycled through a ViewHolder kept in each view's tag.
     */
    public static class ControlTypeAdapter extends ArrayAdapter<String> {
        private int layoutResourceId;

        public ControlTypeAdapter(Context context, int layoutResourceId, List<String> items) {
            super(context, 0, items);
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            String item = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);

                holder= new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.cl_icon);
                holder.label = (TextView) convertView.findViewById(R.id.cl_large);
                TextView holderB = (TextView) convertView.findViewById(R.id.cl_small);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // A null item returns the row unchanged, so a recycled row keeps its earlier label and
            // icon.
            if (item == null)
                return convertView;

            holder.label.setText(item);
            // An exact, case-sensitive label match picks an index, and the second switch maps that
            // index to a drawable. Labels with no match keep -1 and fall to the default code icon.
            int iconIndex = -1;
            switch (item) {
                case "None (Remove)":
                    iconIndex = 20;
                    break;
                case "Clear (Remove Overlay)":
                    iconIndex = 19;
                    break;
                case "Group":
                    iconIndex = 18;
                    break;
                case "Space":
                    iconIndex = 17;
                    break;
                case "Label":
                    iconIndex = 16;
                    break;
                case "XYPad":
                    iconIndex = 15;
                    break;
                case "Meter":
                    iconIndex = 14;
                    break;
                case "Drawbar":
                    iconIndex = 13;
                    break;
                case "LCD":
                    iconIndex = 12;
                    break;
                case "Timecode":
                    iconIndex = 11;
                    break;
                case "Pitchwheel":
                    iconIndex = 10;
                    break;
                case "Small Fader":
                    iconIndex = 9;
                    break;
                case "Fader":
                    iconIndex = 8;
                    break;
                case "LED":
                    iconIndex = 7;
                    break;
                case "Scrubwheel":
                    iconIndex = 6;
                    break;
                case "Jogwheel":
                    iconIndex = 5;
                    break;
                case "Encoder":
                    iconIndex = 4;
                    break;
                case "Navigation":
                    iconIndex = 3;
                    break;
                case "Drumpad":
                    iconIndex = 2;
                    break;
                case "Button":
                    iconIndex = 0;
                    break;
                case "Transport Button":
                    iconIndex = 1;
                    break;
                case "DJ Controls":
                    iconIndex = 23;
                    break;
                case "Totalmix Control":
                    iconIndex = 22;
                    break;
                case "D5 (Plugin Controller)":
                    iconIndex = 21;
                    break;
                case "DAW Channel Strip":
                    iconIndex = 24;
                    break;
                case "Large DAW Transport":
                    iconIndex = 25;
                    break;
                case "Large MCU Display":
                    iconIndex = 26;
                    break;
                case "Introduction":
                    iconIndex = 27;
                    break;
                case "MIDI Volume Mixer":
                    iconIndex = 28;
                    break;
                case "Sound / FX Controls":
                    iconIndex = 29;
                    break;
                case "NRPN Mixer":
                    iconIndex = 30;
                    break;
                case "Drawbars (1st Bank)":
                    iconIndex = 31;
                    break;
                case "Drawbars (2nd Bank)":
                    iconIndex = 32;
                    break;
                case "Drawbars (2 Banks)":
                    iconIndex = 33;
                    break;
                case "Lots Of Pots":
                    iconIndex = 34;
                    break;
                case "Encoders":
                    iconIndex = 35;
                    break;
                case "Keyboard Controls":
                    iconIndex = 36;
                    break;
                case "Quad-XY":
                    iconIndex = 37;
                    break;
                case "DAW Mixer":
                    iconIndex = 38;
                    break;
                case "DAW Mixer + Master":
                    iconIndex = 39;
                    break;
            }
            // Several indices share a drawable: 19 and 20, 28 to 30, 31 to 33, and 34 with 35.
            switch (iconIndex) {
                case 0:
                    holder.icon.setImageResource(R.drawable.cl_button);
                    break;
                case 1:
                    holder.icon.setImageResource(R.drawable.cl_transport_button);
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.cl_drumpad);
                    break;
                case 3:
                    holder.icon.setImageResource(R.drawable.cl_navigation);
                    break;
                case 4:
                    holder.icon.setImageResource(R.drawable.cl_encoder);
                    break;
                case 5:
                    holder.icon.setImageResource(R.drawable.cl_jogwheel);
                    break;
                case 6:
                    holder.icon.setImageResource(R.drawable.cl_scrubwheel);
                    break;
                case 7:
                    holder.icon.setImageResource(R.drawable.cl_led);
                    break;
                case 8:
                    holder.icon.setImageResource(R.drawable.cl_fader);
                    break;
                case 9:
                    holder.icon.setImageResource(R.drawable.cl_small_fader);
                    break;
                case 10:
                    holder.icon.setImageResource(R.drawable.cl_pitchwheel);
                    break;
                case 11:
                    holder.icon.setImageResource(R.drawable.ic_time);
                    break;
                case 12:
                    holder.icon.setImageResource(R.drawable.cl_lcd);
                    break;
                case 13:
                    holder.icon.setImageResource(R.drawable.cl_drawbar);
                    break;
                case 14:
                    holder.icon.setImageResource(R.drawable.cl_meter);
                    break;
                case 15:
                    holder.icon.setImageResource(R.drawable.cl_xypad);
                    break;
                case 16:
                    holder.icon.setImageResource(R.drawable.ic_baseline_text_fields_24);
                    break;
                case 17:
                    holder.icon.setImageResource(R.drawable.ic_baseline_space_bar_24);
                    break;
                case 18:
                    holder.icon.setImageResource(R.drawable.ic_baseline_list_alt_24);
                    break;
                case 19:
                case 20:
                    holder.icon.setImageResource(R.drawable.ic_baseline_delete_24);
                    break;
                case 21:
                    holder.icon.setImageResource(R.drawable.pl_d5);
                    break;
                case 22:
                    holder.icon.setImageResource(R.drawable.pl_tmc);
                    break;
                case 23:
                    holder.icon.setImageResource(R.drawable.pl_rmx);
                    break;
                case 24:
                    holder.icon.setImageResource(R.drawable.pl_chs);
                    break;
                case 25:
                    holder.icon.setImageResource(R.drawable.pl_ldt);
                    break;
                case 26:
                    holder.icon.setImageResource(R.drawable.pl_mcud);
                    break;
                case 27:
                    holder.icon.setImageResource(R.drawable.pl_intro);
                    break;
                case 28:
                case 29:
                case 30:
                    holder.icon.setImageResource(R.drawable.pl_nrpn);
                    break;
                case 31:
                case 32:
                case 33:
                    holder.icon.setImageResource(R.drawable.pl_dbs);
                    break;
                case 34:
                case 35:
                    holder.icon.setImageResource(R.drawable.pl_pots);
                    break;
                case 36:
                    holder.icon.setImageResource(R.drawable.pl_kbc);
                    break;
                case 37:
                    holder.icon.setImageResource(R.drawable.pl_qxy);
                    break;
                case 38:
                    holder.icon.setImageResource(R.drawable.pl_daw);
                    break;
                case 39:
                    holder.icon.setImageResource(R.drawable.pl_dawm);
                    break;
                default:
                    holder.icon.setImageResource(R.drawable.ic_baseline_code_24);
            }
            return convertView;
        }

        /**
         * Holds the icon and label views, found once when the row is inflated and reused for every
         * item the row shows later.
         */
        static class ViewHolder {
            ImageView icon;
            TextView label;
        }
    }
}
