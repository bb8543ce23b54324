/*
 * Tests the settings screens, the connection assistant, the XML editor and the key mapper, all
 * opened from a running ChannelStrip with the base class's loopback sockets playing the DAW and
 * the synth. Every test goes through openSettings(). That method captures the intent the surface
 * starts for a result, and launch() checks the intent's target class before starting it. Pages are
 * navigated by clicking preferences and reading the fragment in the settings container. Dialogs
 * are driven through the latest AlertDialog. Outcomes are checked as result intents, files under
 * the external files dir, toasts, preferences and the MIDI bytes the test sockets receive.
 */
package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.rennotro.nmj.MidiSupport;

/** Settings, connection assistant, XML editor and key mapper, opened over the running phone surface. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends ScreensOverSurface {
    // DAW session (channel 2) and controller session (channel 3) from 46700 on; multicast out/in pair (channels 0/1)
    static final int MC_OUT = 46704, MC_IN = 46705;

    /**
     * Kept so that the connection test can stop the surface and later restart and resume it.
     */
    private ActivityController<ChannelStrip> running;
    private ChannelStrip surface;

    /**
     * Takes ports 46700 to 46703 for the DAW and controller sessions; MC_OUT 46704 and MC_IN 46705
     * follow directly.
     */
    public SettingsJobsTest() { super(46700); }

    @Before
    public void launchSurface() throws Exception {
        // JUnit runs the base setUp first, and its openLoopback calls MidiSupport.reset(). Setting
        // the multicast ports here means they survive that reset.
        MidiSupport.setPort(0, MC_OUT);
        MidiSupport.setPort(1, MC_IN);
        // Registered in started so that the base tearDown pauses, stops and destroys the surface.
        running = Robolectric.buildActivity(ChannelStrip.class).setup();
        started.add(running);
        surface = running.get();
        idle(300);
        // This is the same handshake overSurface does: a sysex from the DAW socket and active
        // sensing from the controller socket, so both sessions have a peer to answer.
        send(daw, DAW_LOCAL, 0xF0, 0x00, 0x00, 0x66, 0x14, 0x00, 0xF7);
        send(ctl, CTL_LOCAL, 0xFE);
        idle(300);
        // Discards whatever the surface sent the DAW during startup, so later byte checks see only
        // what the test causes.
        drain(daw);
    }

    /** The screen the test expects, started from the intent the app gave. */
    @Override
    <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Fails at once if the app started a different screen than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return super.launch(type, intent);
    }

    /** Setup from the surface (its menu's "setup" target). */
    private SettingsActivity openSettings() {
        surface.openSettings();
        // openSettings starts for a result, so the intent is taken from the for-result queue.
        return launch(SettingsActivity.class, shadowOf(surface).getNextStartedActivityForResult().intent);
    }

    private static PreferenceFragmentCompat page(SettingsActivity s) {
        // The fragment currently in the settings container is the shown page, whichever page
        // navigation has reached.
        return (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(ViewIds.settings);
    }

    /** Clicks a preference of the shown page and returns the page it opens. */
    private static PreferenceFragmentCompat open(SettingsActivity s, String key) {
        page(s).findPreference(key).performClick();
        // The idle lets the fragment transaction run, so page() returns the newly opened page.
        idle(50);
        return page(s);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int button) {
        // The 50 ms idle lets any follow-up dialog open before the next dialog() call.
        d.getButton(button).performClick();
        idle(50);
    }

    private static <V extends View> V find(View v, Class<V> type) {
        // Searches depth-first in pre-order and returns the first match, or null if none is found.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            V f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /** Opens every page a page links to (and theirs), checking each shows its preferences; returns how many. */
    private static int walk(SettingsActivity s, PreferenceGroup g) {
        int n = 0;
        FragmentManager fm = s.getSupportFragmentManager();
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            // A nested group such as a category is walked in place and adds only the pages it
            // links to.
            if (p instanceof PreferenceGroup) n += walk(s, (PreferenceGroup) p);
            if (p.getFragment() == null) continue;
            p.performClick();
            idle(50);
            PreferenceFragmentCompat shown = page(s);
            assertEquals(p.getFragment(), shown.getClass().getName());
            assertTrue(p.getFragment(), shown.getPreferenceScreen().getPreferenceCount() > 0);
            // Counts this page, plus every page reachable below it. For example, a page that links
            // to two leaf pages adds 3.
            n += 1 + walk(s, shown.getPreferenceScreen());
            // Returns to the parent page so that the next preference in g is clicked on the page
            // that shows it.
            fm.popBackStackImmediate();
        }
        return n;
    }

    @Test
    public void settingsRootAndEveryPageOpen() {
        SettingsActivity s = openSettings();
        assertTrue(page(s) instanceof SettingsActivity.SettingsFragment);
        // MIDI ports (+ advanced), DAW controller (+ faders, encoders), MIDI utilities (+ six pages, XY + assignments)
        assertEquals(13, walk(s, page(s).getPreferenceScreen()));
        page(s).findPreference("about").performClick();
        assertTrue(dialog().isShowing());
        open(s, "midiutilities");
        // The gamepad map preference starts GamepadMapper with a plain startActivity.
        open(s, "mu_xml_maps").findPreference("gamepadmap").performClick();
        GamepadMapper gm = launch(GamepadMapper.class, shadowOf(s).getNextStartedActivity());
        assertTrue(((ViewGroup) gm.findViewById(ViewIds.gamepad)).getChildCount() > 0);
    }

    @Test
    public void connectionAssistantMovesTheDawPort() throws Exception {
        // The socket at MC_OUT plays the DAW on the multicast pair. The test sends to MC_IN and
        // reads the surface's replies here, and try-with-resources closes the socket.
        try (DatagramSocket mc = new DatagramSocket(MC_OUT, InetAddress.getLoopbackAddress())) {
            mc.setSoTimeout(300);
            // The surface is stopped while the settings screen is in front and is resumed only
            // after it receives the result.
            running.pause().stop();
            SettingsActivity s = openSettings();
            open(s, "midiports").findPreference("daw_MIDI_config_assist").performClick();
            idle(50);
            press(dialog(), DialogInterface.BUTTON_POSITIVE); // transport: WiFi
            AlertDialog channels = dialog();
            ListView items = channels.getListView();
            shadowOf(items).performItemClick(0); // Multicast
            press(channels, DialogInterface.BUTTON_POSITIVE);
            // a machine with more than one network is asked which one; the first is taken
            if ("Multiple Networks Available".equals(String.valueOf(shadowOf(dialog()).getTitle()))) press(dialog(), DialogInterface.BUTTON_POSITIVE);
            press(dialog(), DialogInterface.BUTTON_POSITIVE); // separate in/out ports, as set
            Intent result = shadowOf(s).getResultIntent();
            // The result moves MIDI in to channel 1 and MIDI out to channel 0, which are the
            // channels whose ports were set to MC_IN and MC_OUT.
            assertEquals(1, result.getIntExtra("MIDI_IN", -1));
            assertEquals(0, result.getIntExtra("MIDI_OUT", -1));

            // The result is delivered by calling onActivityResult directly, with the result code
            // the settings screen set.
            surface.onActivityResult(1638, shadowOf(s).getResultCode(), result);
            running.restart().resume();
            idle(300);
            // the DAW asks for the Mackie device on the multicast pair; the surface answers there
            send(mc, MC_IN, 0xF0, 0x00, 0x00, 0x66, 0x14, 0x00, 0xF7);
            idle(300);
            List<byte[]> got = drain(mc);
            // The reply is checked only up to its first six bytes.
            assertTrue("multicast port got " + hex(got), contains(got, 0xF0, 0x00, 0x00, 0x66, 0x14, 0x01));
        }
    }

    @Test
    public void mapSavedUnderNewNameIsWrittenButFreeEditionKeepsDefault() throws Exception {
        SettingsActivity s = openSettings();
        open(s, "midiutilities");
        ListPreference maps = open(s, "mu_xml_maps").findPreference("midi_map");
        // Choosing "Edit selected" is refused as a value change; it starts the XML editor instead.
        assertFalse(maps.callChangeListener("Edit selected"));
        XMLEditor ed = launch(XMLEditor.class, shadowOf(s).getNextStartedActivity());
        assertTrue(ed.editor.getText().toString().contains("<"));
        // The appended comment makes the saved text differ from the loaded map.
        ed.editor.append("<!-- b -->\n");
        shadowOf(ed).clickMenuItem(ViewIds.xm_save_as);
        AlertDialog d = dialog();
        find(shadowOf(d).getView(), EditText.class).setText("b");
        press(d, DialogInterface.BUTTON_POSITIVE);

        File b = new File(app.getExternalFilesDir(null), "midi_maps/b.xml");
        // The file must hold exactly the editor's text.
        assertEquals(ed.editor.getText().toString(), new String(Files.readAllBytes(b.toPath())));
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
        assertEquals("Free version only loads default.xml", ShadowToast.getTextOfLatestToast());
        assertEquals("default.xml", PreferenceManager.getDefaultSharedPreferences(app).getString("midi_map", "default.xml"));
        // the maps list offers the new map; the free edition refuses to load it
        s.getSupportFragmentManager().popBackStackImmediate();
        maps = open(s, "mu_xml_maps").findPreference("midi_map");
        assertTrue(Arrays.asList(maps.getEntryValues()).contains("b.xml"));
        // The listener refuses the new map, and the stored value stays default.xml.
        assertFalse(maps.callChangeListener("b.xml"));
        assertEquals("default.xml", maps.getValue());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi") // a tablet: the DAW list ends with "Edit selected"
    public void dawProfileEditIsSavedInPlaceByCtrlS() throws Exception {
        SettingsActivity s = openSettings();
        ListPreference daws = open(s, "dawcontroller").findPreference("sequencer");
        // The last entry index selects "Edit selected", which opens the current profile in the
        // editor.
        assertFalse(daws.callChangeListener(String.valueOf(daws.getEntries().length - 1))); // "Edit selected"
        XMLEditor ed = launch(XMLEditor.class, shadowOf(s).getNextStartedActivity());
        ed.editor.append("<!-- b -->\n");
        // Ctrl+S is delivered as a key-up event; the profile is saved under the editor's fileName
        // in daw_profiles.
        ed.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S, 0, KeyEvent.META_CTRL_ON));
        File profile = new File(app.getExternalFilesDir(null), "daw_profiles/" + ed.fileName);
        assertEquals(ed.editor.getText().toString(), new String(Files.readAllBytes(profile.toPath())));
    }

    @Test
    public void keyMappedToPlaySendsPlay() throws Exception {
        SettingsActivity s = openSettings();
        open(s, "midiutilities");
        open(s, "mu_xml_maps").findPreference("keymap").performClick();
        KeyboardMapper km = launch(KeyboardMapper.class, shadowOf(s).getNextStartedActivity());
        // A key down in the mapper opens the assignment dialog for P.
        km.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P));
        AlertDialog d = dialog();
        Spinner commands = find(shadowOf(d).getView(), Spinner.class);
        int play = Arrays.asList(km.commands).indexOf("Play");
        commands.setSelection(play);
        // The selection listener is called by hand with the Play index, so the dialog records the
        // choice without relying on the spinner to fire it.
        commands.getOnItemSelectedListener().onItemSelected(commands, null, play, play);
        press(d, DialogInterface.BUTTON_POSITIVE);
        km.findViewById(ViewIds.keys_active).performClick();
        // The save menu item must finish the mapper before the surface is tested.
        shadowOf(km).clickMenuItem(ViewIds.xm_sac);
        assertTrue(km.isFinishing());
        drain(daw);

        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P));
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_P));
        List<byte[]> got = drain(daw);
        // The P press must reach the DAW as note 0x5E at velocity 127, and the release as the same
        // note at velocity 0.
        assertTrue("DAW got " + hex(got), contains(got, 0x90, 0x5E, 0x7F));
        assertTrue("DAW got " + hex(got), contains(got, 0x90, 0x5E, 0x00));
    }
}
