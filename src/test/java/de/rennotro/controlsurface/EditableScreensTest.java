package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.cs.MidiMapIO;

/** The editable sub-screens (XY pads, Keyboard in MPE mode, pad editor presets, Workshop) started over a running phone surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditableScreensTest extends ScreensOverSurface {
    public EditableScreensTest() { super(46600); }

    /** Draws the view once (its widget lays itself out on the first frame), then touches it at fractions of its size through the screen's own dispatch. */
    static void touch(Activity a, View v, int action, float xf, float yf) {
        if (action == MotionEvent.ACTION_DOWN) v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + v.getWidth() * xf, at[1] + v.getHeight() * yf, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
        idle(100);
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

    @Test
    public void padEditedAndSavedAsPresetIsReadBackByPresetIO() throws Exception {
        XYPadActivity xy = overSurface(XYPadActivity.class, ChannelStrip::openXyPad);
        LaunchPad lp = (LaunchPad) xy.findViewById(ViewIds.launchpad_left);
        xy.toggleEditMode(-1); // the menu's edit entry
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
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-xxhdpi") // a 2400x1080 px phone: the pad's edge pixel maps past 0.995, as on real screens
    public void xyPadDraggedToItsCornerSendsBothControllersAtMaximum() throws Exception {
        XYPadActivity xy = overSurface(XYPadActivity.class, ChannelStrip::openXyPad);
        // default layout 1: launch pad left, XY pad right (xy_ctrl3/xy_ctrl4 = CC 71/74, channel 1)
        View pad = xy.findViewById(ViewIds.pad_right);
        touch(xy, pad, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(xy, pad, MotionEvent.ACTION_MOVE, 0.999f, 0.001f);
        List<byte[]> c = drain(ctl);
        touch(xy, pad, MotionEvent.ACTION_UP, 0.999f, 0.001f);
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
    public void workshopOpensWithTheControlsOfItsDefaultScreen() throws Exception {
        WorkshopActivity ws = overSurface(WorkshopActivity.class, ChannelStrip::openWorkshop);
        MultiSlider screen = (MultiSlider) ws.findViewById(ViewIds.wb_multislider);
        // the default map's empty <workshop/> gets the built-in first screen (workshop/controller)
        assertTrue(screen.isShown());
        assertEquals("workshop", screen.getXMLNode().getParentNode().getNodeName());
        assertTrue("controls " + screen.getSliderCount(), screen.getSliderCount() > 0);
    }
}

