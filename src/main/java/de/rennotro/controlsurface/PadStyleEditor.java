/*
 * Edits the style of one layout element held as a DOM Element. It offers three color buttons,
 * layout parameter fields for non-LaunchPad elements, and velocity-code spinners for LaunchPad
 * pads. bind loads the attributes into the views, and color buttons are changed through a picker
 * or reset by long press. getDefaultType writes the views back into the element (and, for
 * LaunchPad, its parent) and returns a status code that is 0 when nothing changed. Defaults from
 * defaultColors decide when a color attribute is removed rather than written.
 */
package de.rennotro.controlsurface;

import de.rennotro.cs.MidiMapIO;
import de.rennotro.cs.DrawableIds;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.rennotro.android.widget.ColorPickerDialog;
import de.rennotro.android.widget.ColorWheel;
import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.PadStore;

import org.w3c.dom.Element;

class PadStyleEditor extends PadBuilder {
    /**
     * Parallel arrays indexed alike. For parameter c, paramViewIds holds the row that is shown or
     * hidden, paramSpinnerIds the input (a Spinner for 0 and 1, an EditText for 2 to 6), and
     * paramNames the attribute name. padColorIds follows the order of values in a color attribute
     * and in defaultColors.
     */
    final String[] paramNames;
    final int[] padColorIds, paramViewIds, paramSpinnerIds;

    /**
     * Set through setCustomColors; when non-null, defaultColors returns it for LaunchPad and
     * drumpad elements in place of the built-in pad colors.
     */
    private int[] customColors;

    PadStyleEditor(int i, ViewGroup m, boolean isLaunchPad){
        super(i, m, isLaunchPad);
        padColorIds = new int[]{ViewIds.col_pad_bg, ViewIds.col_pad_txt, ViewIds.col_pad_hit};
        paramViewIds = new int[]{ViewIds.pe_rotation, ViewIds.pe_orientation, ViewIds.pe_width, ViewIds.pe_height, ViewIds.pe_weight, ViewIds.pe_margin, ViewIds.pe_padding};
        paramSpinnerIds = new int[]{ViewIds.pe_rotation_sp, ViewIds.pe_orientation_sp, ViewIds.pe_width_et, ViewIds.pe_height_et, ViewIds.pe_weight_et, ViewIds.pe_margin_et, ViewIds.pe_padding_et};
        paramNames = new String[]{"rotation", "orientation", "width", "height", "weight", "margin", "padding"};

        for(int c = 0; c < padColorIds.length; c++){
            final View colBtn =  rootView.findViewById(padColorIds[c]);
            // Opens a color picker seeded with the button's current background, which must be a
            // ColorDrawable. Only user changes are applied, and each one clears the "(Gl.)" marker
            // from all three buttons, which re-enables their long-press reset.
            colBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(final View v) {
                    final int id = v.getId();
                    int currentColor = ((ColorDrawable) v.getBackground()).getColor();
                    ColorPickerDialog cpDialog = (ColorPickerDialog) new ColorPickerDialog(rootView.getContext(), StyleIds.ColorWheelDialog);
                    cpDialog.setContentView(LayoutIds.colorwheel_dialog);
                    cpDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    cpDialog.setCancelable(false);
                    cpDialog.setupColorWheel(new ColorWheel.OnColorChangedListener() {
                        @Override
                        public void onColorChanged(int color, boolean fromUser) {
                            if(!fromUser) return;

                            rootView.findViewById(id).setBackgroundColor(color);
                            int[] ids = new int[]{ViewIds.col_pad_bg, ViewIds.col_pad_txt, ViewIds.col_pad_hit};
                            for(int c = 0; c < ids.length; c++) {
                                Button btn = (Button) rootView.findViewById(ids[c]);
                                btn.setText("");
                            }
                        }
                    }, currentColor);
                    cpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Sets the editor back to full opacity when the picker closes, whether
                            // or not a color was chosen.
                            editor.setAlpha(1.0f);
                        }
                    });
                    cpDialog.show();
                }
            });
            colBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A button showing text (the "(Gl.)" marker) consumes the long press without
                    // changing anything.
                    if (((Button)view).getText().length() > 0) return true;

                    // For a LaunchPad whose parent has a color attribute, a long press loads the
                    // parent's three values into every button and marks them. Otherwise only the
                    // pressed button returns to its default.
                    boolean gLaunchPadFlashing = padWidget instanceof LaunchPad && ((Element)element.getParentNode()).hasAttribute("color");
                    int id = view.getId();
                    int[] colIds = {ViewIds.col_pad_bg, ViewIds.col_pad_txt, ViewIds.col_pad_hit};

                    if(gLaunchPadFlashing){
                        String[] cValues = ((Element)element.getParentNode()).getAttribute("color").split(",");
                        for(int c=0; c<colIds.length; c++) {
                            // Parsing starts after the first 'x', so "0xff551800" reads ff551800
                            // as hex. Without an 'x', indexOf gives -1 and the whole value is read
                            // as hex. Narrowing the long to int turns alpha ff into a negative
                            // ARGB int.
                            rootView.findViewById(colIds[c]).setBackgroundColor((int) Long.parseLong(cValues[c].substring(cValues[c].indexOf("x")+1), 16));
                            ((Button)rootView.findViewById(colIds[c])).setText("(Gl.)");
                        }
                    } else resetColor(id);

                    return true;
                }
            });
        }


        // Below API 21 the pe_ata checkbox gets an older drawable; any failure is ignored.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                CheckBox cb = (CheckBox) rootView.findViewById(ViewIds.pe_ata);
                cb.setButtonDrawable(DrawableIds.oldcheckbox);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fills the layout parameter inputs from the element's attributes, shows or hides rows 0, 1
     * and 6, and schedules a scroll to the first row holding a stored or non-default value.
     */
    private void populateFields(){
        Element grid = element;
        boolean isGroup = grid.getAttribute("type").equalsIgnoreCase("group"), isNoControl = !grid.getNodeName().equalsIgnoreCase("control");
        View scrollTo = null;

        // priv marks rows to hide, and noscroll marks rows to leave unfilled. For a plain control,
        // rows 0, 1 and 6 are hidden and only rows 2 to 5 are filled. A group control shows and
        // fills rows 1 and 6 but hides row 0. Any element that is not a control shows and fills
        // all seven.
        for(int c=0; c<paramViewIds.length; c++) {
            //Show/hide relevant fields...
            boolean priv = !(isNoControl || (c>0 && isGroup)),
                    noscroll = !((isGroup || isNoControl) && (c != 0 || isNoControl));

            //the middle fields keep their visibility and are always filled
            if (c > 1 && c != paramViewIds.length-1) noscroll = false;
            else rootView.findViewById(paramViewIds[c]).setVisibility(priv ? View.GONE : View.VISIBLE);

            //fill spinners or EditTexts with previous values...
            if(!noscroll){
                // Indexes above 1 are EditTexts. A missing attribute empties the field, and the
                // first field with a stored value becomes the scroll target.
                if (c>1 || c == paramViewIds.length-1) { //EditText
                    EditText edtTxt = (EditText) rootView.findViewById(paramSpinnerIds[c]);
                    if (grid.hasAttribute(paramNames[c])) {
                        edtTxt.setText(grid.getAttribute(paramNames[c]));
                        if(scrollTo == null) scrollTo = rootView.findViewById(paramViewIds[c]);
                    } else {
                        edtTxt.setText("");
                    }
                } else {
                    Spinner sp = (Spinner) rootView.findViewById(paramSpinnerIds[c]);
                    try {
                        // A missing attribute reads as an empty string, so parseInt throws and the
                        // spinner falls back to its default: position 2, or 0 for orientation on a
                        // non-control element. Only a non-default stored value sets the scroll
                        // target.
                        int value = Integer.parseInt(grid.getAttribute(paramNames[c]));
                        sp.setSelection(value);
                        if (((c == 0 && value == 2) || (c == 1 && value == (isNoControl ? 0 : 2))) != true){
                            if(scrollTo == null) scrollTo = rootView.findViewById(paramViewIds[c]);
                        }
                    } catch (NumberFormatException e) {
                        sp.setSelection(c != 0 && isNoControl ? 0 : 2);
                    }
                }
            }
        }

        if(scrollTo != null){
            final View target = scrollTo;
            Runnable scroller = new Runnable() {
                @Override
                public void run() {
                    try {
                        ((ScrollView) rootView.findViewById(ViewIds.pe_layout)).smoothScrollTo(0, target.getTop());
                    } catch (Exception e) {
                    }
                }
            };
            // Delayed 100 ms so the rows can be laid out before target.getTop is read. Failures
            // such as a missing ScrollView are ignored.
            rootView.postDelayed(scroller, 100);
        }
    }

    /**
     * Writes the visible parameter inputs back as attributes and returns true if any attribute was
     * set or removed. Empty text and default spinner positions remove the attribute instead of
     * storing it.
     */
    private boolean saveFields(){
        boolean status_changed = false;

        Element grid = element;
        boolean isGroup = grid.getAttribute("type").equalsIgnoreCase("group"), isNoControl = !grid.getNodeName().equalsIgnoreCase("control");
        // Non-control elements are treated as groups so rows 1 and 6 get saved. Row 0 is saved
        // only for non-control elements.
        if(isNoControl) isGroup = true;

        for(int c=0; c<paramViewIds.length; c++) {
            //skip fields that don't apply to this element
            if (c==0 && !isNoControl) continue;
            if (!(c > 1 && c != paramViewIds.length-1) && !isGroup) continue;

            String value = null;
            if (c>1 || c == paramViewIds.length-1) { //EditText
                EditText edtT = (EditText) rootView.findViewById(paramSpinnerIds[c]);
                // Hidden inputs are skipped, so their attributes stay as they were.
                if(edtT.getVisibility() == View.GONE) continue;
                if(edtT.getText() != null) value = edtT.getText().toString().trim();
            }  else { //Spinner
                Spinner sp = (Spinner) rootView.findViewById(paramSpinnerIds[c]);
                if((c == 0 && !isNoControl) || sp.getVisibility() == View.GONE) continue;
                value = String.valueOf(sp.getSelectedItemPosition());
                // A default position maps to null, so rotation at position 2 removes a stored
                // rotation attribute.
                if(value.equals(c != 0 && isNoControl ? "0" : "2")) value = null;
            }

            // An unchanged value moves to the next index without counting as a change.
            if(value != null  && value.length() != 0){
                if(!grid.hasAttribute(paramNames[c]) || !grid.getAttribute(paramNames[c]).equals(value)) {
                    grid.setAttribute(paramNames[c], value);
                    if(isVisible) System.out.println("set layout att.: " + paramNames[c] + ": " + value);
                } else continue;
            } else if (grid.hasAttribute(paramNames[c])) {
                grid.removeAttribute(paramNames[c]);
                if(isVisible) System.out.println("remove layout att.: " + paramNames[c]);
            } else continue;

            status_changed = true;
        }

        return status_changed;
    }

    /**
     * Returns {background, foreground, second foreground} ARGB defaults, chosen by substrings of
     * the type, where 0 is fully transparent. Checks run in order, so a type containing both
     * "button" and "led" gets button colors, and "transport_button" is tested before "button".
     */
    private int[] defaultColors(String type){
        if(type == null) return  new int[]{0, 0, 0};

        if(isLaunchPad || type.indexOf("drumpad") != -1) return customColors == null ? new int[]{0xff474747, 0xff1f1f1f, 0xff551800} : customColors;

        if(type.indexOf("encoder") != -1 || type.indexOf("rotary") != -1) return new int[]{0, 0xff991111, 0xffcccccc};
        else if(type.indexOf("transport_button") != -1) return new int[]{0, 0, 0};
        else if(type.indexOf("button") != -1 || type.indexOf("label") != -1) return new int[]{0, 0xffcccccc, 0};
        else if(type.indexOf("led") != -1) return new int[]{0xff444444, 0xff991111, 0x44000000};
        else if(type.indexOf("lcd") != -1) return new int[]{0xff572901, 0xffc78f00, 0};
        else if(type.indexOf("scrubwheel") != -1) return new int[]{0, 0xffc78f00, 0};
        else if(type.indexOf("small_fader") != -1) return new int[]{0xff2a2a2a, 0, 0};
        else if(type.indexOf("xypad") != -1) return new int[]{0, 0xffc78f00, 0xff880808};
        else if(type.indexOf("meter") != -1) return new int[]{0xff2a0a00, 0xffa76f00, 0xff880808};
        else {
            return new int[]{0, 0, 0};
        }
    }

    void setCustomColors(int[] cols){
        customColors = cols;
    }

    /**
     * Reads hex with or without a lowercase "0x" prefix, so "ffcccccc" and "0xffcccccc" both give
     * 0xffcccccc as a negative int. Unparsable input yields 0.
     */
    int parseColor(String colString){
        try {
            if (colString.startsWith("0x")) return (int) Long.parseLong(colString.substring(2), 16);
            else return (int) Long.parseLong(colString, 16);
        } catch(NumberFormatException e){
            return 0;
        }
    }

    @Override
    void bind(Element tg, int i, PadStore padStore) {
        super.bind(tg, i, padStore);

        rootView.findViewById(ViewIds.pe_l_velcode).setVisibility(isLaunchPad ? View.VISIBLE : View.GONE);
        rootView.findViewById(ViewIds.pe_l_ata).setVisibility(isLaunchPad ? View.VISIBLE : View.GONE);
        rootView.findViewById(ViewIds.pe_layout).setVisibility(isLaunchPad ? View.GONE : View.VISIBLE);
        
        ((TextView)rootView.findViewById(ViewIds.col_pad_bgl)).setText(isLaunchPad ? "Pad" : "Background");
        // A negative index shows only the background color. The other two rows become INVISIBLE,
        // so they keep their space in the layout.
        rootView.findViewById(ViewIds.col_pad_hitl).setVisibility(index < 0 ? View.INVISIBLE : View.VISIBLE);
        ((View)rootView.findViewById(ViewIds.col_pad_hit).getParent()).setVisibility(index < 0 ? View.INVISIBLE : View.VISIBLE);
        rootView.findViewById(ViewIds.col_pad_txtl).setVisibility(index < 0 ? View.INVISIBLE : View.VISIBLE);
        ((View)rootView.findViewById(ViewIds.col_pad_txt).getParent()).setVisibility(index >= 0 ? View.VISIBLE : View.INVISIBLE);
        if(index >=0 ) ((TextView)rootView.findViewById(ViewIds.col_pad_txtl)).setText(isLaunchPad ? "Text" : "Foreground");
        if(index >=0 ) ((TextView)rootView.findViewById(ViewIds.col_pad_hitl)).setText(isLaunchPad ? "Hit" : "Foreground 2");

        String[] cValues = null;
        boolean globalColor = false;
        // The element's own colors win. A LaunchPad pad without any inherits its parent's, and its
        // buttons get the "(Gl.)" marker.
        if(element.hasAttribute("color")) cValues = element.getAttribute("color").split(",");
        else if(isLaunchPad && ((Element)element.getParentNode()).hasAttribute("color")){
            cValues = ((Element)element.getParentNode()).getAttribute("color").split(",");
            globalColor = true;
        }

        int[] defaultColors = defaultColors(element.getAttribute("type"));

        if(cValues != null && cValues.length > 0) {
            for (int c = 0; c < Math.min(cValues.length, padColorIds.length); c++) {
                View colorView = rootView.findViewById(padColorIds[c]);
                try {
                    // Values containing "0x" are read as hex after the first 'x'; other values are
                    // read as decimal, so "0" gives 0. A value that fails to parse leaves that
                    // button unchanged.
                    colorView.setBackgroundColor(c < cValues.length ? (int) (cValues[c].indexOf("0x") != -1 ? Long.parseLong(cValues[c].substring(cValues[c].indexOf("x")+1), 16) : Long.parseLong(cValues[c])) : defaultColors[c]);
                    ((Button)colorView).setText(globalColor ? "(Gl.)" : "");
                } catch (Exception e) {
                }
            }
        } else {
            // Without any color attribute, all three buttons show the type's defaults and lose any
            // marker.
            for(int c=0;  c<3; c++) {
                rootView.findViewById(padColorIds[c]).setBackgroundColor(defaultColors[c]);
                ((Button)rootView.findViewById(padColorIds[c])).setText("");
            }
        }

        if(!isLaunchPad) populateFields();
        else {
            try {
                // Set velocity code spinners
                int vc = MidiMapIO.getIntAttributeWithFallback(element, "vc", "colorcode", -1);
                int gvc = MidiMapIO.getIntAttributeWithFallback(((Element)element.getParentNode()), "vc", "colorcode", -1);
                boolean useGvc = false;

                if (gvc != -1 && vc == -1) useGvc = true;

                ViewGroup parent = (ViewGroup) rootView.getParent();
                // The pad spinner comes from rootView and the global one from rootView's parent.
                // An adapter is rebuilt only when its first item lacks the expected leading label.
                // With vc -1 and gvc 3, the pad list starts with "(Global)" at position 0, and the
                // global spinner shows position 4.
                for (Spinner sp : new Spinner[]{(Spinner) rootView.findViewById(ViewIds.col_vel_code), (Spinner) parent.findViewById(ViewIds.global_vel_code)}) {
                    if (sp.getAdapter().getItem(0).toString().indexOf(sp.getId() == ViewIds.col_vel_code && useGvc ? "(Global)" : "None") < 0) {
                        String[] dropOpt = ((LaunchPad) padWidget).getColorCodeNames(sp.getId() == ViewIds.col_vel_code && useGvc ? "(Global)" : "None");
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_spinner_item, dropOpt);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sp.setAdapter(adapter);
                    }

                    if (sp.getId() == ViewIds.col_vel_code) sp.setSelection(vc + 1);
                    else sp.setSelection((gvc + 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores one color button to the type default picked by its id and clears its marker; a
     * missing view is ignored.
     */
    void resetColor(int id){
        View colBtn = rootView.findViewById(id);
        if(colBtn == null) return;

        int[] defaultColors = defaultColors(element.getAttribute("type"));
        if(id == ViewIds.col_pad_bg) colBtn.setBackgroundColor(defaultColors[0]);
        else if(id == ViewIds.col_pad_txt) colBtn.setBackgroundColor(defaultColors[1]);
        else if(id == ViewIds.col_pad_hit) colBtn.setBackgroundColor(defaultColors[2]);
        ((Button)colBtn).setText("");
    }

    @Override
    int getDefaultType() {

        int[] cDef = defaultColors(element.getAttribute("type"));
        // With a negative index only the background is compared, against 0.
        if(index < 0) cDef = new int[]{0, 0, 0};
        boolean isDefElement = true;
        for(int c=0; c<(index < 0 ? 1 : 3); c++) {
            if (((ColorDrawable) rootView.findViewById(padColorIds[c]).getBackground()).getColor() != cDef[c])
                isDefElement = false;
        }

        int vc = ((Spinner)rootView.findViewById(ViewIds.col_vel_code)).getSelectedItemPosition();


        int status_changed = 0;
        StringBuffer color = new StringBuffer();

        if (isDefElement){
            if(element.hasAttribute("color")){
                element.removeAttribute("color");
                status_changed = 1;
            }
        } else {
            // Nonzero colors become "0x" plus eight hex digits, and zero becomes "0". Values are
            // comma separated when index is not negative, as in "0xff474747,0,0xff551800"; a
            // negative index yields only the background value.
            for (int c = 0; c < (index < 0 ? 1 : 3); c++) {
                int col = ((ColorDrawable) rootView.findViewById(padColorIds[c]).getBackground()).getColor();
                if (col != 0) color.append(String.format("0x%08x", col));
                else color.append("0");
                if (index >= 0 && c<2) color.append(",");
            }
        }

        // When pe_ata is checked, the velocity code (spinner position minus one, with position 0
        // removing it) moves to the parent. Non-default colors also move there, and the pad's own
        // color and vc are dropped. When it is unchecked, the pad's own vc and color are written
        // or removed. The checkbox is cleared after every call.
        if(isLaunchPad) {
            CheckBox ata = (CheckBox) rootView.findViewById(ViewIds.pe_ata);
            if (ata.isChecked()) {
                if (vc == 0) ((Element)element.getParentNode()).removeAttribute("vc");
                else {
                    ((Element)element.getParentNode()).setAttribute("vc", String.valueOf(vc - 1));
                    ((Spinner)editor.findViewById(ViewIds.global_vel_code)).setSelection(vc);
                }

                if (!isDefElement) {
                    ((Element)element.getParentNode()).setAttribute("color", color.toString());
                    element.removeAttribute("color");
                    element.removeAttribute("vc");
                    editor.loadColorSwatches();
                }
                status_changed = 2;

            } else {
                if (vc == 0 && element.hasAttribute("vc")) {
                    element.removeAttribute("vc");
                    status_changed = 30;

                } else if (vc > 0 && (!element.hasAttribute("vc") || !element.getAttribute("vc").equalsIgnoreCase(String.valueOf(vc - 1)))) {
                    element.setAttribute("vc", String.valueOf(vc - 1));
                    status_changed = 31;
                }

                if (!isDefElement) {
                    if (!element.hasAttribute("color") || !element.getAttribute("color").equalsIgnoreCase(color.toString())) {
                        element.setAttribute("color", color.toString());
                        status_changed = 32;
                    }
                } else {
                    if (element.hasAttribute("color")) {
                        element.removeAttribute("color");
                        status_changed = 33;
                    }
                }

            }

            ata.setChecked(false);
        } else {
            if (!isDefElement && (!element.hasAttribute("color") || !element.getAttribute("color").equalsIgnoreCase(color.toString()))){
                boolean sameAsParent = false;

                if(element.hasAttribute("color")) {
                    sameAsParent = true;
                    String[] cc1 = element.getAttribute("color").split(","), cc2 = color.toString().split(",");
                    // Values at the same position must match ignoring case. Where one string is
                    // shorter, each extra value of the longer one must be "0" or parse to the
                    // default. For a button type, a stored "0xff000000" and a new
                    // "0xff000000,0xffcccccc,0" count as equal, so nothing is written.
                    for (int c = 0; c<3; c++){
                        if (c<cc1.length && c<cc2.length && !cc1[c].equalsIgnoreCase(cc2[c]) ||
                                (c>=cc1.length && c<cc2.length && !cc2[c].equals("0") && parseColor(cc2[c]) != cDef[c]) ||
                                (c<cc1.length && c>=cc2.length && !cc1[c].equals("0") && parseColor(cc1[c]) != cDef[c])){
                            sameAsParent = false;
                        }
                    }
                }

                if(!sameAsParent){
                    if(isVisible) {
                        String msg = "Color change " + element.getAttribute("color") + " -> " + color.toString();
                        DeviceUtils.logMessage(msg);
                    }
                    element.setAttribute("color", color.toString());
                    status_changed = 4;
                }
            }
        }

        //save parameters
        if(!isLaunchPad && saveFields()) status_changed = 5;

        // A pending isSelected is reported as 6, overriding earlier codes, and then cleared.
        if(this.isSelected){
            status_changed = 6;
            this.isSelected = false;
        }

        if(isVisible && status_changed > 0) {
            DeviceUtils.logIfVerbose(-1, "Style changed at " + status_changed);
        }

        return status_changed;
    }
}
