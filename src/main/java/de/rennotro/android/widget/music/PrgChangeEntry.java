/*
 * Provides a touch panel for picking MIDI bank and program values, a launch pad and a sysex
 * library, shown as three pages. Multitouch events arrive through accept, which forwards them to
 * the launch pad, the sysex list, the page selector or a label key. For label keys, handleKey
 * turns presses and releases into value changes or actions. Bank MSB, bank LSB and program number
 * live both as fields and as display text, with -1 shown as "---", and reach a PbcListener
 * according to bankMode. getCurrent and setLast pack and unpack these values, the bank mode and
 * the hex flag into one int, while label lookup and the restored page exist only after the work
 * posted from the first layout has run.
 */
package de.rennotro.android.widget.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.rennotro.android.widget.MultitouchContainer;
import de.rennotro.android.widget.TextDisplay;
import de.rennotro.android.widget.music.sysex.SysexLibrarian;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.cs.DrawableIds;
import de.rennotro.controlsurface.MIDISubActivity;
import de.rennotro.controlsurface.ObjectTunnel;
import de.rennotro.controlsurface.ViewIds;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class PrgChangeEntry extends MultitouchContainer {

    /**
     * Stage of digit entry; below 3 the typed digits form a value up to 127, at 3 the hundreds
     * digit is kept while the others shift.
     */
    private int entryStage = 0;
    /**
     * Starts at 1, so the bank/program page is the default until setPage restores the saved page.
     */
    private int page = 1;

    /**
     * Values are in 0..127, with -1 meaning unset; the displays show -1 as "---" and the packed
     * int from getCurrent carries it as 255.
     */
    private int bankMsb = -1;
    private int bankLsb = -1;
    private int programNumber = -1;

    private TextView valueDisplay;
    private PbcListener pbcListener;

    /**
     * Hundreds, tens and units of a typed number, shifted left as each digit key is pressed.
     */
    private int[] digits = { 0, 0, 0 };

    /**
     * Every TextView below this container, gathered once after the first layout; accept and
     * findLabel walk it, and it is null until then.
     */
    private ArrayList<View> textViews;
    private SysexLibrarian sysexLibrarian;

    /**
     * When set, the three displays show and parse values as "0x" plus hex digits.
     */
    private boolean hexMode;
    /**
     * 0, 1 or 2: 0 sends nothing while stepping, 1 sends only the field that changed, 2 resends
     * every set field after each step; it is stored in bits 24 and 25 of the packed value.
     */
    private int bankMode;
    /**
     * Set from the device layout code on first layout; when true, text shrinks and the launch pad
     * uses a 4 by 6 grid.
     */
    private boolean compact;
    /**
     * Once set by disable, blocks Send, sysex sending and bank-mode changes, and is re-applied
     * after the first layout.
     */
    private boolean disabled;
    private boolean layoutDone;

    /**
     * Drives auto-repeat of the step keys while they are held.
     */
    private RepeatHandler repeater;

    public PrgChangeEntry(Context context) {
        this(context, null);
    }

    public PrgChangeEntry(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the repeat handler is created here; child views are looked up later, once layout has
     * run.
     */
    public PrgChangeEntry(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        try {
            repeater = new RepeatHandler();
        } catch(Exception e) {}

        String[] words = {"Program Change Number", "Bank Change MSB", "Bank Change LSB", "MIDI Channel"};

    }

    /**
     * Shows the panel for the given page and hides the other two; in non-compact portrait it also
     * switches the labels belonging to each page.
     */
    private void setPage(int page) {
        this.page = page;
        findViewById(ViewIds.pc_lp).setVisibility( this.page == 0 ? VISIBLE : GONE);
        findViewById(ViewIds.pc_bpc).setVisibility(this.page == 1 ? VISIBLE : GONE);
        findViewById(ViewIds.pc_sysex).setVisibility(this.page == 2 ? VISIBLE : GONE);
        if(!compact && portrait) {
            findViewById(ViewIds.pc_label0).setVisibility(this.page == 1 ? VISIBLE : this.page == 2 ? GONE : INVISIBLE);
            findViewById(ViewIds.pc_label1).setVisibility(this.page == 1 ? VISIBLE : GONE);
            findViewById(ViewIds.pc_label_syx).setVisibility(this.page == 2 ? VISIBLE : GONE);
        }

        // Each child of the page selector is a dot for one page index, drawn filled for the
        // current page and hollow otherwise, so the child order must match the page numbers.
        ViewGroup cont = (ViewGroup)findViewById(ViewIds.pc_page);
        for(int i = 0;i < cont.getChildCount();i++) {
            ((TextView)cont.getChildAt(i)).setText(this.page == i ? "\uf111" : "\uf10c");
        }


        // The page is remembered per orientation, under pc_page_p or pc_page_l, and read back by
        // the layout code.
        saveInt("pc_page_" + (portrait ? "p" : "l"), page);


        // Switching pages resets any sysex reception in progress; before the first layout the
        // librarian may still be null, which the catch absorbs.
        try {sysexLibrarian.resetReceive(); } catch(Exception e) {}
    }

    /**
     * Packs the three displays into one int from their text, not from the fields: MSB in bits
     * 16-23, LSB in 8-15, program in 0-7, bank mode from bit 24 and the hex flag at bit 26. For
     * example MSB 0, LSB 5, program 10, bank mode 1 and hex off give 16777216 + 1280 + 10 =
     * 16778506.
     */
    public int getCurrent() {
        int bank = 0;

        for(int i = 0;i < 3;i++) {
            try {
                String val = ((TextView)findViewById(i == 0 ? ViewIds.bpc_msbdisplay : i == 1 ? ViewIds.bpc_lsbdisplay : ViewIds.bpc_pdisplay)).getText().toString();

                // "---" becomes 255 so setLast can recognise an unset field; a display that fails
                // to parse leaves its byte at 0.
                int num = val.equals("---") ? 255 : (hexMode && val.startsWith("0x")) ? Integer.parseInt(val.substring(2), 16) : Integer.parseInt(val);

                bank |= num << ((2 - i) * 8);
            } catch(Exception e) {e.printStackTrace();}
        }

        bank |= bankMode << 24;

        if(hexMode)
            bank |= 1 << 26;

        return bank;
    }

    // returns 0 (launch pad), 1 (bank / program change) or 2 (sysex)
    public int getPage() {
        return page;
    }

    /**
     * Returns the row selected in the sysex library, or -1 when the library view cannot be found
     * or cast.
     */
    public int getSysexRow() {
        try {
            return ((SysexLibrarian)findViewById(ViewIds.pc_sysexlib)).getSelectedRow();
        } catch(Exception e) {
            return -1;
        }
    }

    /**
     * On the first layout that reports a change, works out the device class and schedules a
     * one-time restyling of this panel.
     */
    @Override
    public void onLayout(boolean change, int l, int t, int r, int b) {
        super.onLayout(change, l, t, r, b);

        if (change && !layoutDone) {

            try {
                final Typeface tpOrg = ObjectTunnel.getTypeface(getContext(), 0);

                final Typeface tfIcons = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");

                final float sF = getContext().getResources().getDisplayMetrics().density;

                final int lC = DeviceUtils.computeLayoutCode(((WindowManager) ((Activity) getContext()).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), sF);

                // compact holds when the layout code is positive and its 0x20 bit is clear.
                compact = lC > 0 && (lC & 0x20) == 0;


                // The rest runs from the message queue after this layout pass returns, when the
                // child views are in place.
                post(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            LaunchPad pad = (LaunchPad) findViewById(ViewIds.pc_lp);
                            // The pad is 8 by 3 in non-compact portrait and 4 by 6 otherwise.
                            pad.setGridSize(portrait && !compact ? 8 : 4, portrait && !compact ? 3 : 6);
                            pad.setPadLayout(4);

                            // Collects all TextViews under this container once; touch handling,
                            // findLabel and disable all search this list.
                            textViews = DeviceUtils.findChildViews((ViewGroup) PrgChangeEntry.this, "android.widget.TextView");

                            float scF = 1f;

                            for (View view : textViews) {
                                TextView tv = (TextView) view;
                                try {
                                    String txt = tv.getText().toString().trim();
                                    // labels starting with an icon font glyph use the icon typeface
                                    if (txt.length() > 0 && (txt.getBytes()[0] & 0x000000FF) == 0xef)
                                        tv.setTypeface(tfIcons);
                                    else
                                        tv.setTypeface(tpOrg);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // Scales text by the shorter screen side in dp: under 600 gives
                                // 0.55, under 720 gives 0.8, otherwise 1. For example 1080 px at
                                // density 3 is 360 dp, so 0.55.
                                if (compact) {
                                    if (Math.min(getContext().getResources().getDisplayMetrics().heightPixels, getContext().getResources().getDisplayMetrics().widthPixels) / sF < 600)
                                        scF = 0.55f;
                                    else if (Math.min(getContext().getResources().getDisplayMetrics().heightPixels, getContext().getResources().getDisplayMetrics().widthPixels) / sF < 720)
                                        scF = 0.8f;


                                    // Page dots get 16, the sysex label 20, and every other label
                                    // 20 in portrait or 23 in landscape, each times the scale.
                                    if (((ViewGroup)tv.getParent()).getId() == ViewIds.pc_page)
                                        tv.setTextSize(16*scF);
                                    else if (tv.getId() == ViewIds.pc_label_syx)
                                        tv.setTextSize(20*scF);
                                    else {
                                        tv.setTextSize((portrait ? 20 : 23)*scF);

                                        // When shrunk, labels holding the glyph of the step-up
                                        // keys get a 2 dp bottom margin and those holding the
                                        // step-down glyph a 2 dp top margin, spacing each pair
                                        // apart.
                                        if (scF < 1 &&  tv.getText().toString().indexOf("\uf0d8") != -1)
                                            ((LinearLayout.LayoutParams) tv.getLayoutParams()).setMargins(0, 0, 0, (int) (sF * 2));
                                        if (scF < 1 &&  tv.getText().toString().indexOf("\uf0d7") != -1)
                                            ((LinearLayout.LayoutParams) tv.getLayoutParams()).setMargins(0, (int) (sF * 2), 0, 0);
                                    }

                                }
                            }

                            // Compact landscape gets 12 dp gaps around the upper and lower button
                            // rows and below the page selector.
                            if (compact) {
                                if (!portrait) {
                                    ((LinearLayout.LayoutParams) findViewById(ViewIds.pc_bpc_land_upper).getLayoutParams()).setMargins(0, 0, 0, (int) (sF * 12));
                                    ((LinearLayout.LayoutParams) findViewById(ViewIds.pc_bpc_land_lower).getLayoutParams()).setMargins(0, (int) (sF * 12), 0, 0);
                                    ((LinearLayout.LayoutParams) findViewById(ViewIds.pc_page).getLayoutParams()).setMargins(0, 0, 0, (int) (sF * 12));
                                }


                                // Any shrunk portrait layout uses 0.55 for the three value
                                // displays, so the 0.8 step reaches them only in landscape: 28
                                // becomes 15.4 or 22.4.
                                if (scF < 1 && portrait) scF = 0.55f;
                                ((TextDisplay) findViewById(ViewIds.bpc_msbdisplay)).setTextSize(28 * scF);
                                ((TextDisplay) findViewById(ViewIds.bpc_lsbdisplay)).setTextSize(28 * scF);
                                ((TextDisplay) findViewById(ViewIds.bpc_pdisplay)).setTextSize(28 * scF);
                            }

                            // Restores the page saved for this orientation, defaulting to 1;
                            // setPage then saves it again.
                            setPage(getPreferenceInt("pc_page_" + (portrait ? "p" : "l"), 1));


                            // disable dims labels through textViews, which is filled only here, so
                            // a disable that came earlier is applied again once the list exists.
                            layoutDone = true;

                            if (disabled)
                                disable();


                        }  catch(Exception e) {e.printStackTrace();}
                    }
                });

                // Assigned right away rather than in the posted work, so the librarian reference
                // exists before the runnable runs.
                sysexLibrarian = (SysexLibrarian)findViewById(ViewIds.pc_sysexlib);

            } catch(Exception e) {}
        }
    }

    /**
     * Restores state from a value packed as by getCurrent: each byte goes to its display and
     * field, with 255 meaning unset. For example, with the hex bit set, MSB 0, LSB 255 and program
     * 10, the LSB display reads "---" and bankLsb becomes -1. MSB and program are shown with "0x"
     * and a leading 0, since both are under 16.
     */
    public void setLast(int patchVal) {

        // hexMode is set before the loop so the displays use the stored format.
        hexMode = (((patchVal >> 26) & 0x01) != 0);

        for(int i = 0; i < 3;i++) {
            int val = (patchVal >> ((2 - i) * 8)) & 0xff;
            try {
                ((TextView)findViewById(i == 0 ? ViewIds.bpc_msbdisplay : i == 1 ? ViewIds.bpc_lsbdisplay : ViewIds.bpc_pdisplay))
                        .setText(val == 255 ? "---" : hexMode ? "0x" + (val < 16 ? "0" : "")+ DeviceUtils.toShortHex(val).toUpperCase() : String.valueOf(val));
                if (i == 0)
                    bankMsb = val == 255 ? -1 : val;
                else if(i == 1)
                    bankLsb = val == 255 ? -1 : val;
                else if(i == 2)
                    programNumber = val == 255 ? -1 : val;
            }catch(Exception e) {e.printStackTrace();}
        }

        // Two bits for bank mode, matching the range 0..2 that the bank-mode key cycles through.
        bankMode = ((patchVal >> 24) & 0x03);

        // The bank-mode label is dimmest for mode 0 and brighter for modes 1 and 2, the same
        // colours the bank-mode key sets.
        try {((TextView) findViewById(ViewIds.pc_sos)).setTextColor(bankMode > 0 ? bankMode == 1 ? 0xff555555 : 0xff777777: 0xff333333);} catch(Exception e) {}
    }

    public void setPBCListener(PbcListener pbcListener) {
        this.pbcListener = pbcListener;
    }

    public void setSysexRow(int row) {
        try {
            ((SysexLibrarian)findViewById(ViewIds.pc_sysexlib)).setSelectedRow(row);
        } catch(Exception e) {}
    }

    /**
     * Joins the three digits as a decimal number, e.g. 1, 2, 7 gives 127.
     */
    private int digitsValue() {
        return digits[0]*100 + digits[1]*10 + digits[2];
    }

    /**
     * Flips hex mode and rewrites all three displays from the fields, not from the text, so each
     * field must already match its display.
     */
    public void toggleHexMode() {
        hexMode = !hexMode;
        try {
            ((TextView) findViewById(ViewIds.bpc_pdisplay)).setText(programNumber < 0 ? "---" : hexMode ? "0x" + (programNumber < 16 ? "0" : "")+ DeviceUtils.toShortHex(programNumber).toUpperCase() : String.valueOf(programNumber));
            ((TextView)findViewById(ViewIds.bpc_msbdisplay)).setText(bankMsb < 0 ? "---" : hexMode ? "0x" + (bankMsb < 16 ? "0" : "")+ DeviceUtils.toShortHex(bankMsb).toUpperCase() : String.valueOf(bankMsb));
            ((TextView)findViewById(ViewIds.bpc_lsbdisplay)).setText( bankLsb < 0 ? "---" : hexMode ? "0x" + (bankLsb < 16 ? "0" : "") +  DeviceUtils.toShortHex(bankLsb).toUpperCase() : String.valueOf(bankLsb));
        } catch(Exception e) {}

    }

    /**
     * Routes one pointer of a multitouch event: the launch pad and sysex list take it first when
     * shown and hit. Otherwise presses go to the page selector or a label key, and releases go to
     * the label that pointer pressed. Returns whether the event was used; any exception yields
     * false.
     */
    @Override
    public boolean accept(MotionEvent event, int pointerIndex) {

        try {
                int action = event.getAction();

            int pointerId = event.getPointerId(pointerIndex);
            action = action & MotionEvent.ACTION_MASK;


            // Moves go only to the pad or the list; label keys ignore them, so sliding off a key
            // keeps it held until release.
            if (action == MotionEvent.ACTION_MOVE) {

                LaunchPad pad = (LaunchPad) findViewById(ViewIds.pc_lp);
                if (pad.isShown() && hitTest(pad, 1, event, pointerIndex)) {
                    return pad.accept(event, pointerIndex);
                } else {
                    ListView lv = (ListView) findViewById(ViewIds.syx_list);
                    if (lv.isShown() && hitTest(lv, -1, event, pointerIndex)) {
                        MotionEvent ev = MotionEvent.obtain(event);
                        // The copy is shifted only vertically, by the location's y.
                        ev.offsetLocation(0, -location[1]);
                        return lv.onTouchEvent(ev);
                    } else
                        return false;
                }
            } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {

                // Releases go to the pad or list if hit, else to the label pressed by the same
                // pointer.
                LaunchPad pad = (LaunchPad) findViewById(ViewIds.pc_lp);
                if (pad.isShown() && hitTest(pad, 1, event, pointerIndex)) {
                    return pad.accept(event, pointerIndex);
                } else {
                    ListView lv = (ListView) findViewById(ViewIds.syx_list);
                    if (lv.isShown() && hitTest(lv, -1, event, pointerIndex)) {
                        lv.getLocationOnScreen(location);
                        MotionEvent evL = MotionEvent.obtain(event);
                        evL.offsetLocation(-location[0], -location[1]);
                        // onTouchDelete gets 0 for a release and 1 for a press, each time with
                        // coordinates made local to the list.
                        sysexLibrarian.onTouchDelete(evL, 0);
                        return lv.onTouchEvent(evL);
                    }


                    for (View view : textViews) {

                        // A label's tag holds the id of the pointer that pressed it, or -1 when
                        // free. The release goes to whichever label that pointer claimed, even if
                        // the finger has left it, and then frees the tag.
                        if (((Integer) parseTagId(view)) == pointerId) {
                            if (handleKey((TextView) view, 0)) {
                                view.setTag(-1);
                                return true;
                            }
                        }

                    }
                    return false;
                }

            } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {

                LaunchPad pad = (LaunchPad) findViewById(ViewIds.pc_lp);
                if (pad.isShown() && hitTest(pad, 1, event, pointerIndex)) {
                    return pad.accept(event, pointerIndex);
                } else {
                    ListView lv = (ListView) findViewById(ViewIds.syx_list);
                    if (lv.isShown() && hitTest(lv, -1, event, pointerIndex)) {
                        lv.getLocationOnScreen(location);
                        MotionEvent evL = MotionEvent.obtain(event);
                        evL.offsetLocation(-location[0], -location[1]);
                        sysexLibrarian.onTouchDelete(evL, 1);
                        return lv.onTouchEvent(evL);
                    }


                    View holder = findViewById(ViewIds.pc_page);
                    int pIdx = event.findPointerIndex(pointerId);

                    // The page selector is split in thirds: with a 300 px holder, a touch 50 px in
                    // selects page 0, 150 px selects page 1 and 250 px selects page 2.
                    if (hitTest(holder, 1, event, pointerIndex)) {
                        int np = 0;
                        if ((event.getX(pIdx) - location[0]) < holder.getWidth() / 3) {
                            np = 0;
                        } else if ((event.getX(pIdx) - location[0]) > holder.getWidth() * 0.66f) {
                            np = 2;
                        } else np = 1;

                        try {
                            setPage(np);
                        } catch (Exception e) {

                        }


                        return true;
                    }

                    for (View view : textViews) {

                        view.getLocationOnScreen(location);

                        if (event.getX(pIdx) > location[0] && event.getX(pIdx) < location[0] + view.getWidth()
                                && event.getY(pIdx) > location[1] && event.getY(pIdx) < location[1] + view.getHeight()) {

                            // A label already held by another pointer is skipped, so a second
                            // finger cannot press it again.
                            if (((Integer) parseTagId(view)) != -1) continue;

                            // The tag is claimed only when handleKey accepts the press; unknown
                            // labels return false and stay free.
                            if (handleKey((TextView) view, 1)) {
                                view.setTag(pointerId);
                                return true;
                            }
                        }
                    }
                    return false;
                }
            } else
                return false;
        } catch(Exception e) {e.printStackTrace();}
        return false;
    }

    /**
     * Returns the first collected label whose text equals txt ignoring case, or null when none
     * does.
     */
    private TextView findLabel(String txt) {
        for(View view : textViews) {
            TextView tv = (TextView) view;
            if(tv.getText().toString().equalsIgnoreCase(txt)) return tv;
        }
        return null;
    }

    //0-up, 1-down
    private boolean handleKey(TextView view, int updown) {

            // Acts on a label press (updown 1) or release (0), chosen by the label's text. Returns
            // true when the label counts as a key, so accept claims or frees it; hidden labels are
            // freed and rejected.
            try {
                if (!view.isShown()) {
                    view.setTag(-1);
                    return false;
                }


                String txt = view.getText().toString();


                // Program labels toggle hex mode on press only in non-compact portrait; elsewhere
                // they are accepted but do nothing.
                if(txt.startsWith("Program")) {
                    if(!compact && portrait && updown == 1) {
                        toggleHexMode();
                    }
                    return true;
                }

                // The bank labels and the vertically lettered labels toggle hex mode on each
                // press.
                if(txt.startsWith("MSB") || txt.startsWith("Bank") || txt.startsWith("P\nr\n") || txt.startsWith("B\na\n")) {
                    if(updown == 1) toggleHexMode();
                    return true;
                }


                // Page-dot glyphs are accepted with no action, except on the record key, which
                // shows the same glyphs and falls through to the recording toggle.
                if ((txt.indexOf("\uf10c") != -1 && view.getId() != ViewIds.syx_record) || (txt.indexOf("\uf111") != -1 && view.getId() != ViewIds.syx_record))
                    return true;

                // Keys holding these glyphs are not repeat keys and keep their background on press
                // and release.
                boolean repeat = txt.indexOf("\uf0ad") < 0 && txt.indexOf("\uf0e7") < 0 && txt.indexOf("\uf001") < 0 && txt.indexOf("\uf149") < 0;

                if (updown != 1) {

                    try {repeater.removeMessages(888); } catch(Exception e) {}

                    if (repeat)
                        view.setBackgroundResource(DrawableIds.layout_border_bright);

                    if (txt.equals("\uf001 ")) pbcListener.onValueChanged(4, 0);
                    if (txt.equals(" \uf001")) pbcListener.onValueChanged(5, 0);

                    return true;
                }



                if(repeat)
                    view.setBackgroundResource(DrawableIds.layout_border_pressed);

                // Numeric labels are digit keys; any other text throws NumberFormatException and
                // is matched as a named key below.
                int key = -1;
                try {
                    key = Integer.parseInt(txt);
                    // Below stage 3 all three digits shift left; at stage 3 only the tens and
                    // units shift, and the hundreds stays.
                    int sInp = entryStage < 3 ? 0 : 1;
                    for (int d = sInp; d < 2; d++)
                        digits[d] = digits[d + 1];

                    digits[2] = key;

                    // For example, digits 0, 1, 2 and then key 9 give 1, 2, 9, which is 129 and
                    // over 127, so the hundreds is cleared to give 29.
                    if (entryStage < 3 && digitsValue() > 127) digits[0] = 0;
                    if (entryStage == 3 && digitsValue() > 16) digits[1] = 1;

                    valueDisplay.setText(String.valueOf(digitsValue()));
                    return true;
                } catch (NumberFormatException e) {

                    // Maps each key label, spaces included, to a key code; the padding tells apart
                    // the step pairs for MSB, LSB and program. Unmatched text leaves key at -1 and
                    // ends in default.
                    switch (txt) {
                        case "\uf0e7":
                            key = 0;
                            break;
                        case "\uf090":
                            key = 1;
                            break;
                        case " \uf0d8 ":
                            key = 2;
                            break;
                        case " \uf0d7 ":
                            key = 3;
                            break;
                        case "  \uf0d8  ":
                            key = 4;
                            break;
                        case "  \uf0d7  ":
                            key = 5;
                            break;
                        case "   \uf0d8   ":
                            key = 6;
                            break;
                        case "   \uf0d7   ":
                            key = 7;
                            break;
                        case " Send ":
                            key = 8;
                            break;
                        case "\uf111":
                            key = 9;
                            break;
                        case "\uf10c":
                            key = 10;
                            break;
                        case "\uf04b":
                            key = 11;
                            break;
                        case "\uf001 ":
                            key = 12;
                            break;
                        case " \uf001":
                            key = 13;
                            break;
                        case "\uf149":
                            key = 14;
                            break;
                    }

                    switch (key) {
                        case 7:
                        case 6:
                        case 5:
                        case 4:
                        case 3:
                        case 2:

                            // Even codes step up and odd codes step down: 2 and 3 for MSB, 4 and 5
                            // for LSB, 6 and 7 for program.
                            int step = key == 3 || key == 5 || key == 7 ? -1 : 1;

                            String stxt;
                            int cVal = 0;

                            if (key == 7 || key == 6) {
                                stxt = ((TextView) findViewById(ViewIds.bpc_pdisplay)).getText().toString();
                                if (hexMode && stxt.startsWith("0x")) {
                                    programNumber = Integer.parseInt(stxt.substring(2), 16);
                                } else
                                    programNumber = stxt.equals("---") ? -1 : Integer.parseInt(stxt);

                                // The field is first re-read from its display and then stepped
                                // within -1..127 through wrapIndex, where -1 shows as "---".
                                cVal = DeviceUtils.wrapIndex(programNumber + step, -1, 127, true);
                                ((TextView) findViewById(ViewIds.bpc_pdisplay)).setText(cVal < 0 ? "---" : hexMode ? "0x" + (cVal < 16 ? "0" : "")+ DeviceUtils.toShortHex(cVal).toUpperCase() : String.valueOf(cVal));
                                // Arms auto-repeat for this display; it keeps firing until the
                                // release path removes the messages.
                                repeater.scheduleRepeat(ViewIds.bpc_pdisplay, step);
                                programNumber = cVal;
                                // Landing on "---" stops here, so nothing is sent for an unset
                                // field.
                                if (programNumber < 0) break;
                            } else if (key == 5 || key == 4) {
                                stxt = ((TextView) findViewById(ViewIds.bpc_lsbdisplay)).getText().toString();
                                if (hexMode && stxt.startsWith("0x")) {
                                    bankLsb = Integer.parseInt(stxt.substring(2), 16);
                                } else
                                    bankLsb = stxt.equals("---") ? -1 : Integer.parseInt(stxt);

                                cVal = DeviceUtils.wrapIndex(bankLsb + step, -1, 127, true);
                                ((TextView) findViewById(ViewIds.bpc_lsbdisplay)).setText(cVal < 0 ? "---" : hexMode ? "0x" + (cVal < 16 ? "0" : "")+ DeviceUtils.toShortHex(cVal).toUpperCase() : String.valueOf(cVal));
                                repeater.scheduleRepeat(ViewIds.bpc_lsbdisplay, step);
                                bankLsb = cVal;
                                if (bankLsb < 0) break;
                            } else {
                                stxt = ((TextView) findViewById(ViewIds.bpc_msbdisplay)).getText().toString();
                                if (hexMode && stxt.startsWith("0x")) {
                                    bankMsb = Integer.parseInt(stxt.substring(2), 16);
                                } else bankMsb = stxt.equals("---") ? -1 : Integer.parseInt(stxt);
                                cVal = DeviceUtils.wrapIndex(bankMsb + step, -1, 127, true);
                                ((TextView) findViewById(ViewIds.bpc_msbdisplay)).setText(cVal < 0 ? "---" : hexMode ? "0x" + (cVal < 16 ? "0" : "")+ DeviceUtils.toShortHex(cVal).toUpperCase() : String.valueOf(cVal));
                                repeater.scheduleRepeat(ViewIds.bpc_msbdisplay, step);
                                bankMsb = cVal;
                                if (bankMsb < 0) break;
                            }
                            // In mode 1 only the changed field goes out, as tag 0 for program, 1
                            // for MSB or 2 for LSB. In mode 2 every set field is resent, bank
                            // before program. Mode 0 sends nothing until Send.
                            if (bankMode == 1) {
                                pbcListener.onValueChanged(key == 6 || key == 7 ? 0 : key == 4 || key == 5 ? 2 : 1, cVal);
                            } else if (bankMode == 2) {
                                if (bankMsb >= 0) pbcListener.onValueChanged(1, bankMsb);
                                if (bankLsb >= 0) pbcListener.onValueChanged(2, bankLsb);
                                if (programNumber >= 0) pbcListener.onValueChanged(0, programNumber);
                            }
                            break;

                        case 8:

                            // Send reads the display text, as hex while hex mode is on. A "---"
                            // display fails to parse, and that field is then not sent.
                            if (disabled || pbcListener == null) return true;

                            try {
                                int val = parseDisplay(ViewIds.bpc_msbdisplay);
                                if (val != -1) pbcListener.onValueChanged(1, val);
                            } catch (NumberFormatException ex) {
                            }
                            try {
                                int val = parseDisplay(ViewIds.bpc_lsbdisplay);
                                if (val != -1) pbcListener.onValueChanged(2, val);
                            } catch (NumberFormatException ex) {
                            }
                            try {
                                int val = parseDisplay(ViewIds.bpc_pdisplay);
                                if (val != -1) pbcListener.onValueChanged(0, val);
                            } catch (NumberFormatException ex) {
                            }
                            break;

                        case 12:
                            pbcListener.onValueChanged(4, 1);
                            break;
                        case 13:
                            pbcListener.onValueChanged(5, 1);
                            break;
                        // Only the record key reaches here, since other dot labels were accepted
                        // earlier without action.
                        case 9:
                        case 10:
                            ((SysexLibrarian) findViewById(ViewIds.pc_sysexlib)).toggleRecording();

                            break;
                        // Opens the system document picker; the chosen file's stream comes back
                        // through the activity's stream callback into importSysex with the memory
                        // check enabled.
                        case 1:
                        case 0:


                            final MIDISubActivity activity = (MIDISubActivity) getContext();
                            activity.setStreamCallback(new MIDISubActivity.StreamCallback() {
                                @Override
                                public void onDataReady(int i, String name, InputStream ins) {
                                    importSysex(name, ins, false);
                                }
                            });

                            // Any file type is offered; the content is checked only after reading.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("*/*");


                            try {
                                sysexLibrarian.resetReceive();
                            } catch (Exception ex) {
                            }

                            activity.startActivityForResult(intent, 16433);


                            break;
                        case 11:

                            // Sends the selected sysex entry unless disabled, after resetting any
                            // reception.
                            if (disabled) return true;

                            try {
                                sysexLibrarian.resetReceive();
                            } catch (Exception ex) {
                            }
                            ((SysexLibrarian) findViewById(ViewIds.pc_sysexlib)).sendSelected();

                            break;
                        case 14:

                            if (disabled) return true;

                            // Cycles bank mode 0, 1, 2 on each press and recolours this label to
                            // match.
                            bankMode = DeviceUtils.wrapIndex(bankMode + 1, 0, 2, true);
                            ((TextView) view).setTextColor(bankMode > 0 ? bankMode == 1 ? 0xff555555 : 0xff777777 : 0xff333333);
                            break;
                        // Unknown labels are not claimed, so accept leaves their tag free.
                        default:
                            return false;

                    }
                }
            } catch(Exception e) {e.printStackTrace();}

        return true;
    }

    /**
     * Parses a display as hex in hex mode, else decimal; "---" throws NumberFormatException, which
     * callers use to skip that field.
     */
    private int parseDisplay(int viewId) {
        String txt = ((TextView) findViewById(viewId)).getText().toString();
        return hexMode && txt.startsWith("0x") ? Integer.parseInt(txt.substring(2), 16) : Integer.parseInt(txt);
    }

    /**
     * Reads a picked file fully into memory and stores it in the sysex library under its name, but
     * only when it begins with 0xF0 and ends with 0xF7, the MIDI SysEx start and end bytes. Any
     * failure is dropped silently.
     */
    private void importSysex(final String name, final InputStream sx, boolean skipMemCheck) {

        try {
            // Uses available() as the size estimate. The warning appears when that is more than 1/20
            // of free heap; confirming it re-runs the import without the check.
            final int avail = sx.available();

            if (!skipMemCheck && avail > Runtime.getRuntime().freeMemory()/20) {

                new AlertDialog.Builder(getContext())
                        .setTitle("Memory Warning")
                        .setMessage("The amount of data to be imported may exceed available memory. This might crash the app!")
                        .setCancelable(false)
                        .setPositiveButton("Nevermind", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                importSysex(name, sx, true);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();

                return;
            }



            // Starts at the estimated size, at least 32 bytes, and grows as more data arrives.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(avail, 32));
            byte[] chunk = new byte[8192];
            int step = 1;
            // Reads until the stream ends, since available() may report fewer bytes than the
            // full size.
            while(step != -1) {
                step = sx.read(chunk, 0, chunk.length);
                if(step > 0) out.write(chunk, 0, step);
            }
            byte[] syx = out.toByteArray();

            // An empty file has no byte 0, so this index throws and the catch ends the import
            // without saving.
            int b = syx[0] & 0x000000FF;
            int b2 = syx[syx.length - 1] & 0x000000FF;

            if (b == 0xf0 && b2 == 0xf7) {
                ((SysexLibrarian) findViewById(ViewIds.pc_sysexlib)).saveEntry(name, syx);
            }
        } catch(Exception e) {}
    }






    /**
     * Puts the panel in a reduced state: bank mode returns to 0, pad -2 is removed, the Send and
     * bank-mode labels are dimmed and sysex sending is locked. Each step has its own catch, so a
     * missing view skips only that step.
     */
    public void disable() {
        try {disabled = true; bankMode = 0;} catch(Exception e) {}

        try { ((LaunchPad)findViewById(ViewIds.pc_lp)).removePad(-2); } catch(Exception e) {}

        try {findLabel(" Send ").setTextColor(0xff333333);  } catch(Exception e) {}
        try {findLabel("\uf149").setTextColor(0xff333333);  } catch(Exception e) {}


        try { ((SysexLibrarian) findViewById(ViewIds.pc_sysexlib)).lockSending(); } catch(Exception e) {}

    }


    /** Demo limit reached: the program changer is disabled. */
    public void reset() { disable(); }

    /**
     * Loads the launch pad layout from an XML element through the pad's loadFromXml and returns
     * its byte arrays as given.
     */
    public byte[][] loadLayout(Element element, ParameterListener listener) {
        return ((LaunchPad)findViewById(ViewIds.pc_lp)).loadFromXml(1, element, listener);
    }


    /**
     * Auto-repeat for held step keys: each message steps one display, updates the matching field,
     * reports per bank mode and posts itself again with a shorter delay.
     */
    private class RepeatHandler extends Handler {

        /**
         * Same value as the literal 888 that handleKey uses to cancel repeats, so the two must
         * stay equal.
         */
        private static final int MSG = 888;
        /**
         * Milliseconds until the next step; reset to 200 on each new press.
         */
        private int delay;

        @Override
        public void handleMessage(Message msg) {
            if(msg.what != MSG) return;


            try {

                int tvId = msg.getData().getInt("tvId");

                String txt = ((TextView) findViewById(tvId)).getText().toString();
                // Reads the display, steps it by dir (+1 or -1) within -1..127 and writes it back
                // in the current format.
                int stepped = DeviceUtils.wrapIndex((hexMode && txt.startsWith("0x") ? Integer.parseInt(txt.substring(2), 16) : (txt.equals("---") ?  -1 : Integer.parseInt(txt))) + msg.getData().getInt("dir"), -1, 127, true);
                ((TextView) findViewById(tvId)).setText(stepped < 0 ? "---" : hexMode ? "0x" + (stepped < 16 ? "0" : "")+ DeviceUtils.toShortHex(stepped).toUpperCase(): String.valueOf(stepped));


                // Copies the message with its data, so the same display and direction repeat.
                Message repeat = Message.obtain(msg);

                // speed up the auto repeat while the key is held
                if (delay > 20) delay -= 20;

                if(tvId == ViewIds.bpc_pdisplay) programNumber = stepped;
                else if(tvId == ViewIds.bpc_msbdisplay) bankMsb = stepped;
                else if(tvId == ViewIds.bpc_lsbdisplay) bankLsb = stepped;

                // The delay drops by 20 per step down to 20: 180, 160 and so on, reaching 20 ms
                // after nine steps.
                sendMessageDelayed(repeat, delay);

                // Reposting comes first, so holding past "---" keeps cycling, and only the unset
                // step skips sending.
                if (stepped < 0) return;

                // Reports exactly as a single press does in handleKey, so held and tapped steps
                // send the same sequence.
                if (bankMode == 1) {
                    pbcListener.onValueChanged(tvId == ViewIds.bpc_pdisplay ? 0 : tvId == ViewIds.bpc_msbdisplay ? 1 : 2, stepped);
                } else if (bankMode == 2) {
                    if (bankMsb >= 0) pbcListener.onValueChanged(1, bankMsb);
                    if (bankLsb >= 0) pbcListener.onValueChanged(2, bankLsb);
                    if (programNumber >= 0) pbcListener.onValueChanged(0, programNumber);
                }

            } catch(Exception e) {}

        }

        /**
         * Starts a repeat for one display and direction, dropping any pending one so only one key
         * repeats at a time.
         */
        void scheduleRepeat(int tvId, int dir) {
            Message msg = Message.obtain();
            Bundle bndl = new Bundle();
            bndl.putInt("tvId", tvId );
            bndl.putInt("dir", dir);
            msg.setData(bndl);
            msg.what = MSG;
            delay = 200;
            removeMessages(MSG);
            sendMessageDelayed(msg, delay);
        }
    }


    public interface PbcListener {
        void onValueChanged(int tag, int value);
    }

}
