package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.AlertDialog;
import android.content.Intent;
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
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.cs.MidiMapIO;
import de.rennotro.nmj.MidiSupport;
import org.w3c.dom.Element;

/** The editable sub-screens (XY pads, Keyboard in MPE mode, pad editor presets, Workshop) started over a running phone surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditableScreensTest {
    // DAW port = channel 2, controller port = channel 3; the test's sockets play the DAW and the synth.
    static final int DAW_PEER = 46600, DAW_LOCAL = 46601, CTL_PEER = 46602, CTL_LOCAL = 46603;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ServiceController<MIDIService> service;
    private DatagramSocket daw, ctl;

    @Before
    public void setUp() throws Exception {
        MidiSupport.reset();
        MidiSupport.setHost(2, "127.0.0.1");
        MidiSupport.setPort(2, DAW_PEER);
        MidiSupport.setLocalPort(2, DAW_LOCAL);
        MidiSupport.setHost(3, "127.0.0.1");
        MidiSupport.setPort(3, CTL_PEER);
        MidiSupport.setLocalPort(3, CTL_LOCAL);
        daw = new DatagramSocket(DAW_PEER, InetAddress.getLoopbackAddress());
        ctl = new DatagramSocket(CTL_PEER, InetAddress.getLoopbackAddress());
        daw.setSoTimeout(300);
        ctl.setSoTimeout(300);
        service = Robolectric.buildService(MIDIService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MIDIService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) try { c.pause().stop().destroy(); } catch (Exception e) {}
        try { service.destroy(); } catch (Exception e) {}
        MidiSupport.reset();
        daw.close();
        ctl.close();
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        SubScreensTest.idle(500);
        return c.get();
    }

    /** The phone surface first, then it opens the screen, which is launched from the surface's started intent. */
    private <T extends Activity> T overSurface(Class<T> type, Consumer<ChannelStrip> open) throws Exception {
        ChannelStrip surface = launch(ChannelStrip.class, null);
        SubScreensTest.send(daw, DAW_LOCAL, 0xF0, 0x00, 0x00, 0x66, 0x14, 0x00, 0xF7);
        SubScreensTest.send(ctl, CTL_LOCAL, 0xFE);
        SubScreensTest.idle(300);
        open.accept(surface);
        Intent next = shadowOf(surface).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T a = launch(type, next);
        SubScreensTest.drain(daw);
        SubScreensTest.drain(ctl);
        return a;
    }

    /** Draws the view once (its widget lays itself out on the first frame), then touches it at fractions of its size through the screen's own dispatch. */
    static void touch(Activity a, View v, int action, float xf, float yf) {
        if (action == MotionEvent.ACTION_DOWN) v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + v.getWidth() * xf, at[1] + v.getHeight() * yf, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
        SubScreensTest.idle(100);
    }

    /** In edit mode, touches a launch pad to open the pad editor on it, sets its note on the MIDI tab and presses OK; returns the pad's index. */
    private int editPad(XYPadActivity xy, LaunchPad lp, int note) {
        touch(xy, lp, MotionEvent.ACTION_DOWN, 0.3f, 0.3f);
        touch(xy, lp, MotionEvent.ACTION_UP, 0.3f, 0.3f);
        Spinner data1 = (Spinner) xy.padEditor.findViewById(ViewIds.pe_sp_done);
        data1.setSelection(note);
        data1.getOnItemSelectedListener().onItemSelected(data1, data1.getSelectedView(), note, note);
        ((AlertDialog) xy.dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SubScreensTest.idle(100);
        return xy.padEditor.getTarget() >> 8;
    }

    /** Reopens the editor on the pad and presses a button of its preset panel; returns the dialog that opens. */
    private AlertDialog presetDialog(XYPadActivity xy, LaunchPad lp, int button) {
        touch(xy, lp, MotionEvent.ACTION_DOWN, 0.3f, 0.3f);
        touch(xy, lp, MotionEvent.ACTION_UP, 0.3f, 0.3f);
        xy.padEditor.findViewById(ViewIds.lp_preset_io).findViewById(button).performClick();
        SubScreensTest.idle(100);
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
        SubScreensTest.idle(100);
        assertTrue(new File(app.getExternalFilesDir(null), "presets/lp/edited.xml").exists());
        editPad(xy, lp, 0x31);
        AlertDialog load = presetDialog(xy, lp, ViewIds.preset_import);
        load.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SubScreensTest.idle(100);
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
        List<byte[]> c = SubScreensTest.drain(ctl);
        touch(xy, pad, MotionEvent.ACTION_UP, 0.999f, 0.001f);
        assertTrue("controller port got " + SubScreensTest.hex(c), SubScreensTest.contains(c, 0xB0, 71, 0x7F));
        assertTrue("controller port got " + SubScreensTest.hex(c), SubScreensTest.contains(c, 0xB0, 74, 0x7F));
    }

    @Test
    public void mpeNoteGoesOutOnItsOwnMemberChannel() throws Exception {
        // channel 16 in the keyboard's channel list is MPE (free edition: allowed until its timeout)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("kb_midi_channel_0", 16).commit();
        KeyboardActivity kb = overSurface(KeyboardActivity.class, ChannelStrip::openKeyboard);
        View keys = kb.findViewById(R.id.keyboard);
        touch(kb, keys, MotionEvent.ACTION_DOWN, 0.5f, 0.8f);
        List<byte[]> c = SubScreensTest.drain(ctl);
        boolean member = false, master = false;
        for (byte[] m : c) { member |= (m[0] & 0xFF) == 0x91 && m.length == 3 && m[2] > 0; master |= (m[0] & 0xFF) == 0x90; }
        assertTrue("controller port got " + SubScreensTest.hex(c), member && !master);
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

