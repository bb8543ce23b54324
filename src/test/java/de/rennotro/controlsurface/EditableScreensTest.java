package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.cs.MidiMapIO;

/** The editable sub-screens (XY pads, Keyboard in MPE mode, pad editor presets, Workshop) started over a running phone surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditableScreensTest extends ScreensOverSurface {
    public EditableScreensTest() { super(46600); }

    /** Draws the view first (its widget lays itself out on the first frame), then touches it through the screen's own dispatch. */
    static void touch(Activity a, View v, int action, float xf, float yf) {
        if (action == MotionEvent.ACTION_DOWN) draw(v);
        ScreensOverSurface.touch(a, v, action, xf, yf);
    }

    /** In edit mode, touches a launch pad to open the pad editor on it, sets its note on the MIDI tab and presses OK; returns the pad's index. */
    private int editPad(XYPadActivity xy, LaunchPad lp, int note) {
        touch(xy, lp, MotionEvent.ACTION_DOWN, 0.3f, 0.3f);
        touch(xy, lp, MotionEvent.ACTION_UP, 0.3f, 0.3f);
        Spinner data1 = (Spinner) xy.padEditor.findViewById(ViewIds.pe_sp_done);
        data1.setSelection(note);
        data1.getOnItemSelectedListener().onItemSelected(data1, data1.getSelectedView(), note, note);
        ((AlertDialog) xy.dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        return xy.padEditor.getTarget() >> 8;
    }

    /** Reopens the editor on the pad and presses a button of its preset panel; returns the dialog that opens. */
    private AlertDialog presetDialog(XYPadActivity xy, LaunchPad lp, int button) {
        touch(xy, lp, MotionEvent.ACTION_DOWN, 0.3f, 0.3f);
        touch(xy, lp, MotionEvent.ACTION_UP, 0.3f, 0.3f);
        xy.padEditor.findViewById(ViewIds.lp_preset_io).findViewById(button).performClick();
        idle(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A touch at the screen's corner opens the floating bar; then its menu button is touched (in edit mode it leaves edit mode). */
    private void floatingBarMenu(XYPadActivity xy) {
        View top = xy.findViewById(ViewIds.top);
        touch(xy, top, MotionEvent.ACTION_DOWN, 0.999f, 0.999f);
        touch(xy, top, MotionEvent.ACTION_UP, 0.999f, 0.999f);
        View menu = xy.activePopup.getContentView().findViewById(ViewIds.msa_context);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis(); // on the bar's own window
            MotionEvent e = MotionEvent.obtain(t, t, action, menu.getWidth() / 2f, menu.getHeight() / 2f, 0);
            menu.dispatchTouchEvent(e);
            e.recycle();
            idle(100);
        }
    }

    /** The floating bar's menu, then its Edit entry. */
    private void editEntryOfTheFloatingBarMenu(XYPadActivity xy) {
        floatingBarMenu(xy);
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("edit").performClick();
        idle(100);
    }

    /**
     * The Workshop over the surface; a double tap on its background between the controls, the Edit entry of the menu it
     * opens, then a touch on its first button (control 8) opens the pad editor on it.
     */
    private WorkshopActivity editorOnTheFirstWorkshopButton() throws Exception {
        WorkshopActivity ws = overSurface(WorkshopActivity.class, ChannelStrip::openWorkshop);
        MultiSlider screen = (MultiSlider) ws.findViewById(ViewIds.wb_multislider);
        List<Rect> controls = new ArrayList<>();
        for (int i = 0; i < screen.getSliderCount(); i++) {
            View c = screen.getComponent(i);
            int[] at = new int[2];
            c.getLocationOnScreen(at);
            controls.add(new Rect(at[0], at[1], at[0] + c.getWidth(), at[1] + c.getHeight()));
        }
        float[] free = null; // the first point of the background between the controls
        for (int y = 20; y < screen.getHeight() && free == null; y += 20)
            for (int x = 40; x < screen.getWidth() - 40 && free == null; x += 20) {
                boolean inControl = false;
                for (Rect r : controls) inControl |= r.contains(x, y);
                if (!inControl) free = new float[] {x / (float) screen.getWidth(), y / (float) screen.getHeight()};
            }
        doubleTap(ws, screen, free[0], free[1]);
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("edit").performClick();
        idle(100);
        View button = screen.getComponent(8);
        touch(ws, button, MotionEvent.ACTION_DOWN);
        touch(ws, button, MotionEvent.ACTION_UP);
        return ws;
    }

    @Test
    public void padEditedByTouchIsSentSavedAsPresetReadBackAndShared() throws Exception {
        XYPadActivity xy = overSurface(XYPadActivity.class, ChannelStrip::openXyPad);
        LaunchPad lp = (LaunchPad) xy.findViewById(ViewIds.launchpad_left);
        editEntryOfTheFloatingBarMenu(xy);
        int pad = editPad(xy, lp, 0x30);
        AlertDialog save = presetDialog(xy, lp, ViewIds.preset_export);
        ((EditText) ((ViewGroup) shadowOf(save).getView()).getChildAt(0)).setText("edited");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(new File(app.getExternalFilesDir(null), "presets/lp/edited.xml").exists());
        editPad(xy, lp, 0x31);
        AlertDialog load = presetDialog(xy, lp, ViewIds.preset_import);
        load.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("0x90,0x30,0x7F", MidiMapIO.findChildById(lp.getXMLNode(), "pad", pad).getAttribute("midi"));
        presetDialog(xy, lp, ViewIds.preset_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        ((AlertDialog) xy.dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        floatingBarMenu(xy); // leaves edit mode: the pad plays again
        drain(ctl);
        touch(xy, lp, MotionEvent.ACTION_DOWN, 0.3f, 0.3f);
        touch(xy, lp, MotionEvent.ACTION_UP, 0.3f, 0.3f);
        List<byte[]> c = drain(ctl);
        assertTrue("controller port got " + hex(c), contains(c, 0x90, 0x30));
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-xxhdpi") // a 2400x1080 px phone: the pad's edge pixel maps past 0.995, as on real screens
    public void xyPadDraggedToItsRightAndTopEdgesSendsBothControllersAtMaximum() throws Exception {
        XYPadActivity xy = overSurface(XYPadActivity.class, ChannelStrip::openXyPad);
        // default layout 1: launch pad left, XY pad right (xy_ctrl3/xy_ctrl4 = CC 71/74, channel 1);
        // the screen's corner opens the floating bar, so the drag keeps to the edges
        View pad = xy.findViewById(ViewIds.pad_right);
        touch(xy, pad, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(xy, pad, MotionEvent.ACTION_MOVE, 0.999f, 0.5f);
        touch(xy, pad, MotionEvent.ACTION_MOVE, 0.5f, 0.001f);
        List<byte[]> c = drain(ctl);
        touch(xy, pad, MotionEvent.ACTION_UP, 0.5f, 0.001f);
        assertTrue("controller port got " + hex(c), contains(c, 0xB0, 71, 0x7F));
        assertTrue("controller port got " + hex(c), contains(c, 0xB0, 74, 0x7F));
    }

    @Test
    public void mpeNoteGoesOutOnItsOwnMemberChannel() throws Exception {
        // channel 16 in the keyboard's channel list is MPE (free edition: allowed until its timeout)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("kb_midi_channel_0", 16).commit();
        KeyboardActivity kb = overSurface(KeyboardActivity.class, ChannelStrip::openKeyboard);
        View keys = kb.findViewById(R.id.keyboard);
        touch(kb, keys, MotionEvent.ACTION_DOWN, 0.5f, 0.8f);
        List<byte[]> c = drain(ctl);
        boolean member = false, master = false;
        for (byte[] m : c) { member |= (m[0] & 0xFF) == 0x91 && m.length == 3 && m[2] > 0; master |= (m[0] & 0xFF) == 0x90; }
        assertTrue("controller port got " + hex(c), member && !master);
    }

    @Test
    public void mpeKeyPressedFullyWithTheWholeFingerGivesFullPressure() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("kb_midi_channel_0", 16).commit();
        KeyboardActivity kb = overSurface(KeyboardActivity.class, ChannelStrip::openKeyboard);
        View keys = kb.findViewById(R.id.keyboard);
        draw(keys);
        // a light, small touch, then the same finger pressed fully and flat
        ScreensOverSurface.touch(kb, keys, MotionEvent.ACTION_DOWN, 0.5f, 0.8f, 0.2f, 0.1f);
        ScreensOverSurface.touch(kb, keys, MotionEvent.ACTION_MOVE, 0.5f, 0.8f, 1f, 1f);
        List<byte[]> c = drain(ctl);
        int pressure = -1;
        for (byte[] m : c) if ((m[0] & 0xF0) == 0xA0 || (m[0] & 0xF0) == 0xD0) pressure = m[m.length - 1];
        assertEquals("controller port got " + hex(c), 127, pressure);
    }

    @Test
    public void workshopOpensWithTheControlsOfItsDefaultScreen() throws Exception {
        WorkshopActivity ws = overSurface(WorkshopActivity.class, ChannelStrip::openWorkshop);
        MultiSlider screen = (MultiSlider) ws.findViewById(ViewIds.wb_multislider);
        // the default map's empty <workshop/> gets the built-in first screen (workshop/controller)
        assertTrue(screen.isShown());
        assertEquals("workshop", screen.getXMLNode().getParentNode().getNodeName());
        assertTrue("controls " + screen.getSliderCount(), screen.getSliderCount() > 0);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi")
    public void workshopControlEditedAfterADoubleTapOnTheBackgroundIsKeptInTheMap() throws Exception {
        WorkshopActivity ws = editorOnTheFirstWorkshopButton();
        MultiSlider screen = (MultiSlider) ws.findViewById(ViewIds.wb_multislider);
        Spinner data1 = (Spinner) ws.padEditor.findViewById(ViewIds.pe_sp_done);
        data1.setSelection(0x40);
        data1.getOnItemSelectedListener().onItemSelected(data1, data1.getSelectedView(), 0x40, 0x40);
        ((AlertDialog) ws.dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(screen.getPadNode(8).getAttribute("midi"), screen.getPadNode(8).getAttribute("midi").contains("0x40"));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi")
    public void workshopFaderWithASevenByteRpnSendsItUpToItsMaximum() throws Exception {
        WorkshopActivity ws = overSurface(WorkshopActivity.class, ChannelStrip::openWorkshop);
        MultiSlider screen = (MultiSlider) ws.findViewById(ViewIds.wb_multislider);
        // RPN 0 with no LSB data entry, as a map written in the XML editor may give it
        screen.getPadNode(0).setAttribute("midi", "0xB0,0x65,0x00,0x64,0x00,0x06,0x7F");
        ws.reloadPad(screen.getPadID(), false);
        idle(200);
        View fader = screen.getComponent(0); // its thumb starts at 0.8
        drain(ctl);
        touch(ws, fader, MotionEvent.ACTION_DOWN, 0.5f, 0.21f);
        touch(ws, fader, MotionEvent.ACTION_MOVE, 0.5f, 0.1f);
        touch(ws, fader, MotionEvent.ACTION_MOVE, 0.5f, 0f);
        touch(ws, fader, MotionEvent.ACTION_UP, 0.5f, 0f);
        List<byte[]> c = drain(ctl);
        assertTrue("controller port got " + hex(c), contains(c, 0xB0, 0x65, 0x00, 0x64, 0x00, 0x06, 0x7F));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi")
    public void workshopDisplayControlTakesAFullLengthLcdUpdate() throws Exception {
        WorkshopActivity ws = overSurface(WorkshopActivity.class, ChannelStrip::openWorkshop);
        MultiSlider screen = (MultiSlider) ws.findViewById(ViewIds.wb_multislider);
        screen.getPadNode(0).setAttribute("midi", "0xFF,0x16,0x01"); // the LCD's second column
        ws.reloadPad(screen.getPadID(), false);
        idle(200);
        String text = "";
        for (int i = 0; i < 16; i++) text += "Track" + (char) ('A' + i) + " ";
        int[] lcd = new int[7 + 112 + 1]; // a Mackie display update of both lines from the first position
        int[] head = {0xF0, 0x00, 0x00, 0x66, 0x14, 0x12, 0x00};
        System.arraycopy(head, 0, lcd, 0, 7);
        for (int i = 0; i < 112; i++) lcd[7 + i] = text.charAt(i);
        lcd[119] = 0xF7;
        send(ctl, CTL_LOCAL, lcd);
        idle(200);
        assertEquals(text.substring(0, 56), new String(ws.labelBuffers[1][0]));
        assertEquals(text.substring(56), new String(ws.labelBuffers[1][1]));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-xhdpi")
    public void workshopButtonTurnedIntoADrumpadGetsNoVelocityCode() throws Exception {
        WorkshopActivity ws = editorOnTheFirstWorkshopButton();
        MultiSlider screen = (MultiSlider) ws.findViewById(ViewIds.wb_multislider);
        ws.padEditor.findViewById(ViewIds.pe_tab_0).performClick(); // the control types
        idle(100);
        ListView types = (ListView) ws.padEditor.findViewById(R.id.controllist);
        int drumpad = 6;
        assertEquals("Drumpad", types.getItemAtPosition(drumpad));
        types.performItemClick(types.getChildAt(drumpad), drumpad, drumpad);
        ((AlertDialog) ws.dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Element pad = screen.getPadNode(8);
        assertEquals("drumpad", pad.getAttribute("type").toLowerCase());
        assertFalse(pad.getAttribute("vc"), pad.hasAttribute("vc")); // velocity code "None"
    }
}
