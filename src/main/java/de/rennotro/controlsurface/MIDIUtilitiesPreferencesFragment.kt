/*
 * Holds the MIDI utilities settings screens: the outer fragment inflates the top-level preference
 * XML, and each nested PreferenceFragmentCompat inflates its own sub-screen. Most sub-screens
 * inflate their XML, read stored values from SharedPreferences to set which dependent preferences
 * are enabled, then install change listeners that recompute those states from the incoming value,
 * since a change listener runs before the new value is stored. The XY mapping screen also fills
 * its scale lists from the selected MIDI map file. The XML maps screen lists the files in
 * midi_maps and rebuilds that list in onResume after the editor was opened. The change listeners
 * that launch another activity return false, so the sentinel entry that triggered them is not
 * saved.
 */
package de.rennotro.controlsurface


import de.rennotro.cs.MidiMapIO
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference

import java.io.File

import org.w3c.dom.Element
import org.w3c.dom.NodeList

class MIDIUtilitiesPreferencesFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_midiutilities, rootKey)
    }

    /**
     * Keyboard-specific preferences. Binds list summaries and adjusts the enabled state of the
     * velocity and resize options.
     */
    class KeyboardPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_keyboard, rootKey)
            bindListSummary("kb_two_oct")
            bindListSummary("kb_wipe_dir")
            bindListSummary("kb_snap_0")
            findPreference<Preference>("kb_tps")?.let {
                val prefs = it.sharedPreferences!!
                // kb_tps is enabled only when at least one of the two stored kb_vel values is 2; a
                // missing key reads as 1, so on a fresh install it stays disabled.
                it.isEnabled = prefs.getInt("kb_vel_0", 1) == 2 || prefs.getInt("kb_vel_1", 1) == 2
            }
            findPreference<Preference>("kb_cc_resize")?.let {
                // Resizing is offered only when isLargeScreen reports false for this context.
                it.isEnabled = !isLargeScreen(context!!)
            }
        }
    }

    /**
     * XY pad preferences. Enables/disables controls based on the selected layout.
     */
    class XYPreferencesFragment : PreferenceFragmentCompat() {
        /**
         * Layouts 0 to 3 are handled explicitly. For example, with xyLayout 3 and xy_sensor2 at
         * "1", xy_pads is disabled while xy_xy and the three sensor options are enabled; with
         * xyLayout 2, all of these except xy_pads are disabled.
         */
        private fun updateXyVisibility(xyLayout: Int) {
            findPreference<Preference>("xy_pads")?.isEnabled = xyLayout == 1 || xyLayout == 2
            findPreference<Preference>("xy_xy")?.isEnabled = xyLayout <= 1 || xyLayout == 3
            // The list value is stored as a string, so it is parsed; a non-numeric value would
            // throw here.
            val sw2val = PreferenceManager.getDefaultSharedPreferences(context!!).getString("xy_sensor2", "0")!!.toInt()
            findPreference<Preference>("swap_sensor_xy")?.isEnabled =
                sw2val > 0 && (xyLayout <= 1 || xyLayout == 3)
            findPreference<Preference>("xy_tsto")?.isEnabled =
                sw2val > 0 && (xyLayout <= 1 || xyLayout == 3)
            findPreference<Preference>("xy_ops")?.isEnabled =
                sw2val > 0 && (xyLayout <= 1 || xyLayout == 3)
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_xy, rootKey)
            // The initial state comes from stored values, and the listeners below keep it current
            // afterwards.
            updateXyVisibility(
                PreferenceManager.getDefaultSharedPreferences(context!!)
                    .getString("kb_xylayout", "1")!!.toInt()
            )
            findPreference<Preference>("kb_xylayout")?.let {
                it.setOnPreferenceChangeListener { _, newValue ->
                    updateXyVisibility(newValue.toString().toInt())
                    true
                }
            }
            findPreference<Preference>("xy_sensor2")?.let {
                // Unlike updateXyVisibility, this listener ignores the layout and enables the
                // three sensor options whenever the new sensor value is above 0.
                it.setOnPreferenceChangeListener { _, v ->
                    val enabled = v.toString().toInt() > 0
                    findPreference<Preference>("swap_sensor_xy")?.isEnabled = enabled
                    findPreference<Preference>("xy_tsto")?.isEnabled = enabled
                    findPreference<Preference>("xy_ops")?.isEnabled = enabled
                    true
                }
            }
            findPreference<Preference>("xy_resize")?.let {
                it.setOnPreferenceClickListener {
                    (activity!! as SettingsActivity).setResultExtra(16, "XY_RESIZE", null, 1)
                    activity!!.finish()
                    false
                }
            }
        }
    }

    /**
     * XY preferences whose enabled state follows the selected layout and pad layouts.
     */
    class XYMAPreferencesFragment : PreferenceFragmentCompat() {
        /**
         * Everything is derived from the stored kb_xylayout, so it must run after inflation and is
         * only called once, from onCreatePreferences.
         */
        private fun updateMapVisibility() {
            val xyLayout = PreferenceManager.getDefaultSharedPreferences(context!!)
                .getString("kb_xylayout", "1")!!.toInt()
            findPreference<Preference>("xy_midi_tl")?.isEnabled = xyLayout < 3
            // For layouts 3 and above, the preferences in this block keep the enabled state they
            // were inflated with.
            if (xyLayout < 3) {
                findPreference<Preference>("xy_ctrl1")?.isEnabled = xyLayout == 0
                findPreference<Preference>("xy_ctrl2")?.isEnabled = xyLayout == 0
                findPreference<Preference>("xy_snap_0")?.isEnabled = xyLayout == 0
                findPreference<Preference>("xy_snapaxes_0")?.let {
                    val snap0val =
                        it.sharedPreferences!!.getString("xy_snap_0", "0")!!.toInt()
                    it.isEnabled = xyLayout == 0 && snap0val > 0
                }
                findPreference<Preference>("xy1_inversion")?.isEnabled = xyLayout == 0
                findPreference<Preference>("lp1_padlayout")?.isEnabled =
                    xyLayout == 1 || xyLayout == 2
                findPreference<Preference>("lp1_basenote")?.let {
                    val lp1val =
                        it.sharedPreferences!!.getString("lp1_padlayout", "0")!!.toInt()
                    // Pad layout 4 disables the base note. Note that lp1_scale below is also keyed
                    // on lp1_padlayout: scales apply only to pad layout 5.
                    it.isEnabled = lp1val != 4 && (xyLayout == 1 || xyLayout == 2)
                }
                findPreference<Preference>("lp1_scale")?.let {
                    val scale_id =
                        it.sharedPreferences!!.getString("lp1_padlayout", "0")!!.toInt()
                    it.isEnabled = scale_id == 5 && (xyLayout == 1 || xyLayout == 2)
                }
            }
            // From here on, layout 2 turns off the right-hand XY controls and turns on the lp2 pad
            // settings instead.
            findPreference<Preference>("xy_ctrl3")?.isEnabled = xyLayout != 2
            findPreference<Preference>("xy_ctrl4")?.isEnabled = xyLayout != 2
            findPreference<Preference>("xy_ctrl5")?.isEnabled = xyLayout != 2
            findPreference<Preference>("xy_snap_1")?.isEnabled = xyLayout <= 1 || xyLayout == 3
            findPreference<Preference>("xy_zsrc_1")?.isEnabled = xyLayout <= 1 || xyLayout == 3
            findPreference<Preference>("xy_snapaxes_1")?.let {
                val snap1val =
                    it.sharedPreferences!!.getString("xy_snap_1", "0")!!.toInt()
                it.isEnabled = (xyLayout <= 1 || xyLayout == 3) && snap1val > 0
            }
            findPreference<Preference>("xy2_inversion")?.isEnabled = xyLayout <= 1 || xyLayout == 3
            findPreference<Preference>("lp2_padlayout")?.isEnabled = xyLayout == 2
            findPreference<Preference>("lp2_basenote")?.let {
                val lp2val =
                    it.sharedPreferences!!.getString("lp2_padlayout", "0")!!.toInt()
                it.isEnabled = lp2val != 4 && xyLayout == 2
            }
            findPreference<Preference>("lp2_scale")?.let {
                val scale_id =
                    it.sharedPreferences!!.getString("lp2_padlayout", "0")!!.toInt()
                it.isEnabled = scale_id == 5 && xyLayout == 2
            }
            findPreference<Preference>("xy_global")?.isEnabled = xyLayout == 1 || xyLayout == 2
            // Channel and velocity options matter only for the pad layouts 1 and 2. Layout 4
            // explicitly disables the right channel, and layouts 0 and 3 leave both channels as
            // inflated.
            if (xyLayout == 1 || xyLayout == 2) {
                val w3val =
                    PreferenceManager.getDefaultSharedPreferences(context!!)
                        .getString("xy_velocity", "0")!!.toInt()
                findPreference<Preference>("xy_tps")?.isEnabled = w3val == 2
                val id1val =
                    PreferenceManager.getDefaultSharedPreferences(context!!)
                        .getString("lp1_padlayout", "0")!!.toInt()
                findPreference<Preference>("xy_midi_channel")?.isEnabled = id1val != 4
                val id2val =
                    PreferenceManager.getDefaultSharedPreferences(context!!)
                        .getString("lp2_padlayout", "0")!!.toInt()
                // On layout 1 the right channel is always enabled; on layout 2 it is enabled
                // unless the right pad layout is 4.
                findPreference<Preference>("xy_midi_channel_r")?.isEnabled =
                    xyLayout == 1 || id2val != 4
            } else if (xyLayout == 4) {
                findPreference<Preference>("xy_midi_channel_r")?.isEnabled = false
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_xy_ma, rootKey)
            updateMapVisibility()

            findPreference<Preference>("xy_velocity")?.let {
                // Only xy_tps is updated here, regardless of the current layout.
                it.setOnPreferenceChangeListener { _, newValue ->
                    findPreference<Preference>("xy_tps")?.isEnabled = newValue.toString().toInt() == 2
                    true
                }
            }
            bindListSummary("xy_snap_0")
            bindListSummary("xy_snapaxes_0")
            bindListSummary("xy_snap_1")
            bindListSummary("xy_snapaxes_1")
            // Entries are replaced at runtime, while entryValues stay as inflated from XML.
            findPreference<ListPreference>("lp1_scale")?.let { lp1Scale ->
                lp1Scale.entries = buildScaleEntries(lp1Scale.sharedPreferences!!)
            }
            findPreference<ListPreference>("lp2_scale")?.let { lp2Scale ->
                lp2Scale.entries = buildScaleEntries(lp2Scale.sharedPreferences!!)
            }

            findPreference<Preference>("lp1_padlayout")?.let {
                it.setOnPreferenceChangeListener { p, newValue ->
                    try {
                        val id1 = Integer.valueOf(newValue.toString())
                        // Pad layouts 0 and 5 reset the left base note to entry 36, and all others
                        // reset it to entry 0. This persists immediately, so the read of
                        // lp1_basenote further down sees the new value.
                        findPreference<ListPreference>("lp1_basenote")?.setValueIndex(if (id1 == 0 || id1 == 5) 36 else 0)
                        val xyLayout = PreferenceManager.getDefaultSharedPreferences(context!!)
                            .getString("kb_xylayout", "1")!!.toInt()
                        if (xyLayout == 2) {
                            val chLeft = findPreference<ListPreference>("xy_midi_channel")
                            val chRight = findPreference<ListPreference>("xy_midi_channel_r")
                            // Mirroring happens only in layout 2, and only when both channel lists
                            // currently hold the same value string.
                            if (chLeft != null && chRight != null && chLeft.value == chRight.value) {
                                // Both sides share a channel, so the right pad layout follows the left one
                                findPreference<ListPreference>("lp2_padlayout")?.setValueIndex(id1)
                                val id1base = p.sharedPreferences!!.getString("lp1_basenote", "36")!!.toInt()
                                val nums = p.sharedPreferences!!.getString("lp_numpads", "1")!!.toInt()
                                // Offsets are indexed by lp_numpads, so only 0 to 4 are valid;
                                // anything else throws and is swallowed by the catch below,
                                // skipping the remaining updates. Example: pad layout 0, stored
                                // base 36, numpads 1 gives 36 + 16 = 52 as the right base note
                                // index.
                                val respaced = intArrayOf(9, 16, 36, 64, 64)
                                val scalic = intArrayOf(12, 24, 36, 60, 60)
                                val id2 = if (id1 == 0) {
                                    id1base + respaced[nums]
                                } else if (id1 == 5) {
                                    id1base + scalic[nums]
                                } else {
                                    0
                                }
                                // Any pad layout other than 0 or 5 sets the right base note to
                                // entry 0.
                                findPreference<ListPreference>("lp2_basenote")?.setValueIndex(id2)
                                findPreference<ListPreference>("lp2_scale")?.let { lp2scale ->
                                    lp2scale.isEnabled = id1 == 5
                                    if (id1 == 5) {
                                        // The stored lp1_scale value is reused as an index into
                                        // lp2_scale, so the left and right scale lists must share
                                        // the same ordering.
                                        lp2scale.setValueIndex(p.sharedPreferences!!.getString("lp1_scale", "0")!!.toInt())
                                    }
                                }
                            }
                        }
                        // These use the new value id1 rather than the stored one, which still
                        // holds the previous choice while the listener runs.
                        findPreference<Preference>("xy_midi_channel")?.isEnabled = id1 != 4
                        findPreference<Preference>("lp1_basenote")?.isEnabled = id1 != 4
                        findPreference<Preference>("lp1_scale")?.isEnabled = id1 == 5
                    } catch (ne: Exception) {
                        ne.printStackTrace()
                    }
                    true
                }
            }

            findPreference<Preference>("lp2_padlayout")?.let {
                it.setOnPreferenceChangeListener { _, newValue ->
                    try {
                        val id2 = Integer.valueOf(newValue.toString())
                        findPreference<Preference>("xy_midi_channel_r")?.isEnabled = id2 != 4
                        findPreference<Preference>("lp2_basenote")?.isEnabled = id2 != 4
                        findPreference<Preference>("lp2_scale")?.isEnabled = id2 == 5
                    } catch (ne: Exception) {
                        ne.printStackTrace()
                    }
                    true
                }
            }

            findPreference<Preference>("xy_snap_0")?.let {
                it.setOnPreferenceChangeListener { _, newValue ->
                    try {
                        // A snap mode above 0 enables the matching axis choice; a non-numeric
                        // value only prints a trace, and the change is still accepted.
                        val id = Integer.valueOf(newValue.toString())
                        findPreference<Preference>("xy_snapaxes_0")?.isEnabled = id > 0
                    } catch (ne: Exception) { ne.printStackTrace() }
                    true
                }
            }

            findPreference<Preference>("xy_snap_1")?.let {
                it.setOnPreferenceChangeListener { _, newValue ->
                    try {
                        val id = Integer.valueOf(newValue.toString())
                        findPreference<Preference>("xy_snapaxes_1")?.isEnabled = id > 0
                    } catch (ne: Exception) { ne.printStackTrace() }
                    true
                }
            }
        }

        /** Preset scale names followed by the user scales defined in the selected MIDI map. */
        fun buildScaleEntries(prefs: SharedPreferences): Array<String?> {
            // Starts from the preset count and grows by the number of user scales if the map
            // parses. With P presets and 2 user scales, the array has P + 2 slots, and the user
            // names sit at P and P + 1.
            var preset_len = ScaleTables.presetScales.size
            var list: NodeList? = null
            try {
                // The map file name comes from the midi_map preference, defaulting to default.xml,
                // inside the app's external files directory.
                val f = File(
                    context!!.getExternalFilesDir(null),
                    "midi_maps/" + prefs.getString("midi_map", "default.xml")!!
                )
                list = MidiMapIO.getNestedElements(MidiMapIO.parseFile(f), "userscales", "scale")
                // If parsing throws, list stays null and only the presets are returned.
                if (list != null) preset_len += list.length
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val entries = arrayOfNulls<String>(preset_len)
            System.arraycopy(ScaleTables.presetScales, 0, entries, 0, ScaleTables.presetScales.size)
            if (list != null) {
                val len = list.length
                for (i in 0 until len) {
                    val j = ScaleTables.presetScales.size + i
                    // Every % in a user scale name becomes _.
                    entries[j] = (list.item(i) as Element).getAttribute("name").replace("%", "_")
                }
            }
            return entries
        }
    }

    class MixerPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                // An inflation failure is only printed; the lookups below then run against
                // whatever was inflated.
                setPreferencesFromResource(R.xml.pref_mixer, rootKey)
            } catch (ie: Exception) {
                println(ie)
            }
            findPreference<SwitchPreference>("mixer_sfk")?.let {
                it.isEnabled = !isLargeScreen(it.context)
            }
            findPreference<ListPreference>("mixer_overscroll")?.let {
                it.isEnabled = !isLargeScreen(it.context)
            }
        }
    }

    class BigtimePreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_bt, rootKey)

            // Any exception from updateFontPreference is ignored, and the screen keeps its
            // inflated font list.
            try {
                (activity!! as SettingsActivity).updateFontPreference(
                    "bt_tc_font",
                    "/Android/data/de.rennotro.${appId}/files/fonts",
                    arrayOf("Default", "Monospace"),
                    "Import Font (.otf, .ttf)",
                    null
                )
            } catch (e: Exception) {

            }

            findPreference<ListPreference>("bt_tc_font")?.let {
                try {
                    // The summary shows the raw stored value and is kept in sync by the listener
                    // below.
                    it.summary = it.value.toString()
                    it.onPreferenceChangeListener = BigtimeFontChangeListener(it, this)
                } catch (e: Exception) {

                }
            }
        }

        class BigtimeFontChangeListener(private val preference: ListPreference, private val fragment: BigtimePreferencesFragment) :
            Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                try {
                    val newLabel = newValue.toString()
                    // The label compared here must match the import entry passed to
                    // updateFontPreference above, ignoring case. Below KitKat it is treated like
                    // any other value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && newLabel.equals("Import Font (.otf, .ttf)", true)) {
                        val perm = Intent(Intent.ACTION_OPEN_DOCUMENT)
                        perm.addCategory(Intent.CATEGORY_OPENABLE)
                        perm.type = "*/*"
                        perm.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                            "application/x-font-otf",
                            "application/x-font-ttf",
                            "application/font-sfnt",
                            "application/font-woff",
                            "application/x-font-truetype",
                            "application/x-font-opentype"
                        ))
                        // The picked document returns to the activity's onActivityResult with this
                        // request code, not to this fragment.
                        fragment.activity!!.startActivityForResult(perm, 16432)
                        // Returning false keeps the import label from being stored as the selected
                        // font.
                        return false
                    } else {
                        this.preference.summary = newLabel
                    }
                    return true
                } catch (e: Exception) {
                    // Any exception still lets the change be stored.
                    return true
                }
            }
        }
    }

    class MMCPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_mmc, rootKey)
        }
    }

    class XMLMapsPreferencesFragment : PreferenceFragmentCompat() {
        /**
         * Set by XMLMapChangeListener just before it opens the editor, and cleared on the next
         * resume.
         */
        private var reloadPending = false

        // Rebuilds the map list when coming back from the XML editor
        override fun onResume() {
            super.onResume()
            // Without this guard, every resume would rebuild the list, including the first one
            // after creation.
            if (!reloadPending) return
            reloadPending = false
            val midiMap = findPreference<ListPreference>("midi_map") ?: return
            try {
                val fics = File(context!!.getExternalFilesDir(null), "midi_maps")
                // If the directory cannot be listed, the previous entries are kept.
                val fs = fics.list() ?: return
                // One extra slot holds the "Edit selected" entry, which must stay last and must
                // match the string checked in XMLMapChangeListener.
                val xmlNames = arrayOfNulls<String>(fs.size + 1)
                System.arraycopy(fics.list()!!, 0, xmlNames, 0, xmlNames.size - 1)
                xmlNames[xmlNames.size - 1] = "Edit selected"
                midiMap.entries = xmlNames
                midiMap.entryValues = xmlNames
                if (midiMap.sharedPreferences!!.contains("midi_map")) {
                    var mText = midiMap.sharedPreferences!!.getString("midi_map", "default")
                    // A stored name without the extension gets .xml appended before the
                    // case-insensitive match. If no file matches, the current value is left as it
                    // is.
                    if (!mText!!.lowercase().contains(".xml")) {
                        mText += ".xml"
                    }
                    for (i in 0 until midiMap.entryValues.size) {
                        if (midiMap.entryValues[i].toString().equals(mText, true)) {
                            midiMap.setValueIndex(i)
                            break
                        }
                    }
                } else {
                    midiMap.setValueIndex(0)
                }
                var summ = midiMap.summary.toString()
                // Keeps the summary up to and including ": ". For example, "Map: old" becomes
                // "Map: ", and a summary ending in ":" is kept whole. The map name without .xml is
                // then appended.
                val start = if (summ.lastIndexOf(":") == summ.length - 1) summ.length else summ.lastIndexOf(":") + 2
                summ = summ.substring(0, start)
                if (summ.contains("%")) summ = summ.replace("%", "_")
                var str = midiMap.value.toString()
                if (str.contains(".xml")) {
                    str = str.substring(0, str.indexOf(".xml"))
                }
                if (str.contains("%")) {
                    str = str.replace("%", "_")
                }
                midiMap.summary = "$summ$str"
            } catch (ne: Exception) {
                return
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.pref_xml_maps, rootKey)
            } catch (ie: Exception) {
                return
            }
            // Each of these preferences opens the named activity when clicked.
            bindClickToActivity("keymap", "de.rennotro.controlsurface.KeyboardMapper")
            bindClickToActivity("gamepadmap", "de.rennotro.controlsurface.GamepadMapper")

            findPreference<ListPreference>("midi_map")?.let {
                try {
                    val fics = File(context!!.getExternalFilesDir(null), "midi_maps")
                    // This return leaves onCreatePreferences entirely, so without a listable
                    // directory the list keeps its XML entries and gets no change listener.
                    val fs = fics.list() ?: return

                    val xmlNames = arrayOfNulls<String>(fs.size + 1)
                    System.arraycopy(fs, 0, xmlNames, 0, xmlNames.size - 1)
                    xmlNames[xmlNames.size - 1] = "Edit selected"
                    it.entries = xmlNames
                    it.entryValues = xmlNames
                    if (it.sharedPreferences!!.contains("midi_map")) {
                        var mText = it.sharedPreferences!!.getString("midi_map", "default")
                        if (!mText!!.lowercase().contains(".xml")) {
                            mText += ".xml"
                        }

                        for (i in 0 until it.entryValues.size) {
                            if (it.entryValues[i].toString().equals(mText, true)) {
                                it.setValueIndex(i)
                                break
                            }
                        }
                    } else {
                        it.setValueIndex(0)
                    }

                    // The prefix computed here is passed to the listener, so later summaries reuse
                    // the same label.
                    val summ = it.summary.toString()
                    val start = if (summ.lastIndexOf(":") == summ.length - 1) summ.length else summ.lastIndexOf(":") + 2
                    var summ2 = summ.substring(0, start)
                    if (summ2.contains("%")) {
                        summ2 = summ2.replace("%", "_")
                    }

                    var str = it.value.toString()
                    if (str.contains(".xml")) {
                        str = str.substring(0, str.indexOf(".xml"))
                    }
                    if (str.contains("%")) {
                        str = str.replace("%", "_")
                    }
                    it.summary = "$summ2$str"

                    it.onPreferenceChangeListener = XMLMapChangeListener(it, summ2, this)
                } catch (ne: Exception) {

                }
            }
        }

        /**
         * Called by the listener before it starts the editor, so onResume knows to rebuild the
         * list.
         */
        fun setReloadPending(value: Boolean) {
            reloadPending = value
        }

        class XMLMapChangeListener(private val preference: ListPreference, private val prefix: String, private val fragment: XMLMapsPreferencesFragment) :
            Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                // In the free edition, this listener never lets the framework store the new value;
                // only the explicit assignment below writes default.xml.
                var allow = !ObjectTunnel.isFree
                try {
                    var str = newValue.toString()
                    if (str.equals("Edit selected", true)) {
                        fragment.setReloadPending(true)
                        fragment.context!!.startActivity(Intent(fragment.context!!, XMLEditor::class.java))
                        // Returning false keeps "Edit selected" from being stored as the map name.
                        allow = false
                    } else {
                        var load = "default.xml"
                        // Choosing default.xml in the free edition takes the else branch, so the
                        // summary still shows it.
                        if (ObjectTunnel.isFree && !str.equals("default.xml", true)) {
                            // The free edition falls back to default.xml.
                            this.preference.value = "default.xml"
                            Toast.makeText(fragment.context!!, "Free version only loads default.xml", Toast.LENGTH_LONG).show()
                        } else {
                            load = str
                        }

                        if (load.contains(".xml")) {
                            load = load.substring(0, load.indexOf(".xml"))
                        }

                        // The summary shows the map name without .xml; unlike the initial summary,
                        // % is not replaced here.
                        this.preference.summary = prefix + load
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return allow
            }
        }
    }
}
