/*
 * Builds the DAW controller settings screen from XML resources and links its preferences to each
 * other. The device layout code and stored flags decide ptAvailable, and the stored "sequencer"
 * value decides which dependent switches are enabled. Changes are reported to the hosting
 * SettingsActivity through setResultExtra. When ptAvailable is true, the sequencer labels are
 * extended with file names from the app's external "daw_profiles" folder plus a trailing "Edit
 * selected" entry. Choosing that entry opens XMLEditor and records a pending index, which onResume
 * uses to rebuild the list on return. SequencerChangeListener calls back into this fragment's
 * public helpers, so ptAvailable must be computed in onCreatePreferences before it fires.
 */
package de.rennotro.controlsurface

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import java.io.File

class DAWControllerPreferencesFragment : PreferenceFragmentCompat() {

    /**
     * Computed only inside the show_pt_dialogs block, so it stays false if that preference is not
     * on the screen; read later by onResume and, through isPtAvailable, by the listener.
     */
    private var ptAvailable = false
    /**
     * A value of -1 means no editor return is pending; the listener sets it to the entry count
     * just before launching XMLEditor.
     */
    private var pendingSequencerIndex = -1
    /**
     * Count of fixed labels kept at the front of the sequencer list; profile names are appended
     * after them.
     */
    private val builtInCount = 17

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // If inflation fails, the early return leaves the screen without any of the wiring below.
        try {
            setPreferencesFromResource(R.xml.pref_dawcontroller, rootKey)
        } catch (ex: Exception) {
            return
        }

        // Show PT Dialogs
        val showPTDialogs = findPreference<SwitchPreference>("show_pt_dialogs")
        if (showPTDialogs != null) {
            val metrics = context!!.resources.displayMetrics
            val density = metrics.density
            val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            // A code of zero or less makes ptAvailable false; for a control-key code, bit 32
            // selects the stored flag, e.g. b = 33 reads "ptl" directly, while a code without bit
            // 32 uses the inverse of "ppl".
            val b = DeviceUtils.computeLayoutCode(display, density)
            ptAvailable = b > 0
            if (ptAvailable && DeviceUtils.isControlKey(b)) {
                ptAvailable = if ((b and 32) != 0) {
                    showPTDialogs.sharedPreferences!!.getBoolean("ptl", false)
                } else {
                    !showPTDialogs.sharedPreferences!!.getBoolean("ppl", false)
                }
            }
            val seq = showPTDialogs.sharedPreferences!!.getString("sequencer", "0")!!.toInt()
            // The switch stays enabled only when ptAvailable is false and the sequencer is 3 or
            // 11, e.g. seq = 3 keeps it enabled and seq = 5 disables it; the listener applies the
            // same rule.
            if (ptAvailable || (seq != 3 && seq != 11)) {
                showPTDialogs.isEnabled = false
            }
        }

        // Autobank
        val autobank = findPreference<SwitchPreference>("autobank")
        if (autobank != null) {
            val seq = autobank.sharedPreferences!!.getString("sequencer", "0")!!.toInt()
            // Autobank is usable only for a supporting sequencer with id_xt off; toggling it
            // reports "AUTOBANK".
            if (supportsAutobank(seq) && !autobank.sharedPreferences!!.getBoolean("id_xt", false)) {
                autobank.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                    (getActivity()!! as SettingsActivity).setResultExtra(16, "AUTOBANK", null, 1)
                    true
                }
            } else {
                // Otherwise a stored true is written back as false synchronously with commit, and
                // the switch is then disabled.
                if (autobank.isChecked) {
                    try {
                        autobank.sharedPreferences!!.edit().putBoolean("autobank", false).commit()
                    } catch (ex: Exception) { }
                }
                autobank.isEnabled = false
            }
        }

        // Sequencer selection
        val seqPref = findPreference<ListPreference>("sequencer")
        if (seqPref != null) {
            try {
                val oldSeq = seqPref.value.toInt()
                var oldIdx = 0
                for (n in 0 until seqPref.entryValues.size) {
                    if (seqPref.entryValues[n].toString().toInt() == oldSeq) {
                        oldIdx = n
                        break
                    }
                }
                // Only the labels are replaced below; entryValues keeps its resource contents.
                val twoEntries = seqPref.entries.copyOfRange(0, builtInCount)
                if (ptAvailable) {
                    try {
                        // If the folder is missing, list() returns null and the !! throws; the
                        // inner catch then leaves the resource labels untouched, and the same
                        // happens when the folder is empty.
                        val ppld = File(context!!.getExternalFilesDir(null), "daw_profiles").list()!!
                        if (ppld.isNotEmpty()) {
                            // Files whose base name matches a built-in DAW name, ignoring case,
                            // are counted so the array holds only the others plus one slot, e.g.
                            // 17 fixed labels with "A.xml" (built-in) and "B.xml" give 17 + 2 - 1
                            // + 1 = 19 slots: "B" at 17 and "Edit selected" at 18.
                            var builtIn = 0
                            for (name in ppld) {
                                // Cuts the name at its last dot, so "my.set.xml" becomes "my.set";
                                // a name without a dot is kept whole.
                                val trimmed = name.substring(0, if (name.indexOf(".") < 0) name.length else name.lastIndexOf("."))
                                if (DawProfile.dawNames.any { it.equals(trimmed, ignoreCase = true) }) builtIn++
                            }
                            val tmp = Array<CharSequence>(twoEntries.size + ppld.size - builtIn + 1) { "" }
                            for (n in twoEntries.indices) tmp[n] = twoEntries[n]
                            var idx = 0
                            for (name in ppld) {
                                val trimmed = name.substring(0, if (name.indexOf(".") < 0) name.length else name.lastIndexOf("."))
                                if (DawProfile.dawNames.none { it.equals(trimmed, ignoreCase = true) }) {
                                    tmp[twoEntries.size + idx] = trimmed
                                    idx++
                                }
                            }
                            tmp[tmp.size - 1] = "Edit selected"
                            seqPref.entries = tmp
                        }
                    } catch (ex: Exception) { }
                } else {
                    seqPref.entries = twoEntries
                }
                // Installed after the labels are set, because the listener reads entries.size to
                // recognise the edit choice.
                seqPref.onPreferenceChangeListener = SequencerChangeListener(seqPref, this)
            } catch (ex: Exception) { }
        }

        // MCU Autodetect
        val mcuAD = findPreference<Preference>("mcu_auto_detect")
        if (mcuAD != null) {
            try {
                // Enabled unless the stored sequencer string is exactly "3"; when enabled, a
                // change reports "CS_AUTODETECT".
                mcuAD.isEnabled = mcuAD.sharedPreferences!!.getString("sequencer", "14") != 3.toString()
                if (mcuAD.isEnabled) {
                    mcuAD.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
                        (getActivity()!! as SettingsActivity).setResultExtra(16, "CS_AUTODETECT", null, 1)
                        true
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // ID_XT
        val id_xt = findPreference<SwitchPreference>("id_xt")
        if (id_xt != null) {
            try {
                id_xt.isEnabled = id_xt.sharedPreferences!!.getString("sequencer", "14") != 3.toString()
                if (id_xt.isEnabled) {
                    // Turning id_xt on disables autobank; if autobank was checked, it is unchecked
                    // and "AUTOBANK" is reported along with "ID_XT".
                    id_xt.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newval ->
                        (getActivity()!! as SettingsActivity).setResultExtra(16, "ID_XT", null, 1)
                        val aB = findPreference<SwitchPreference>("autobank")
                        if (aB != null) {
                            aB.isEnabled = !(newval as Boolean)
                            if (!aB.isEnabled && aB.isChecked) {
                                aB.isChecked = false
                                (getActivity()!! as SettingsActivity).setResultExtra(16, "AUTOBANK", null, 1)
                            }
                        }
                        true
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Refresh the profile entries after returning from the XML editor
        if (pendingSequencerIndex >= 0 && ptAvailable) {
            val seqPref = findPreference<ListPreference>("sequencer")
            if (seqPref != null) {
                try {
                    // This copy holds the labels as they were before the refresh; the inner tmp
                    // below shadows it only inside the if block, so the lookup further down
                    // compares against this old copy.
                    val tmp = seqPref.entries.copyOf()
                    val ppld = File(context!!.getExternalFilesDir(null), "daw_profiles").list()!!
                    if (ppld.isNotEmpty()) {
                        var builtIn = 0
                        for (name in ppld) {
                            val trimmed = name.substring(0, if (name.indexOf(".") < 0) name.length else name.lastIndexOf("."))
                            if (DawProfile.dawNames.any { it.equals(trimmed, ignoreCase = true) }) builtIn++
                        }
                        // Uses the same sizing rule as onCreatePreferences, taking the fixed
                        // labels from the current entries.
                        val tmp = arrayOfNulls<CharSequence>(builtInCount + ppld.size - builtIn + 1)
                        for (n in 0 until builtInCount) tmp[n] = seqPref.entries[n]
                        var idx = 0
                        for (name in ppld) {
                            val trimmed = name.substring(0, if (name.indexOf(".") < 0) name.length else name.lastIndexOf("."))
                            if (DawProfile.dawNames.none { it.equals(trimmed, ignoreCase = true) }) {
                                tmp[builtInCount + idx] = trimmed
                                idx++
                            }
                        }
                        tmp[tmp.size - 1] = "Edit selected"
                        seqPref.entries = tmp
                    }
                    // An unchanged count returns early with the pending index still set, so the
                    // refresh repeats on the next resume.
                    if (pendingSequencerIndex == seqPref.entries.size) return
                    // newIdx counts the leading entries that already existed in the old copy, so
                    // it stops at the first new label, e.g. 18 when entries 0 to 17 were all
                    // present before.
                    var newIdx = 0
                    for (entry in seqPref.entries) {
                        if (tmp.none { it == entry }) break
                        newIdx++
                    }
                    // Selects the entryValue at that position, reports "SEQUENCER" with the index,
                    // and clears the pending marker.
                    seqPref.setValue(seqPref.entryValues[newIdx] as String)
                    (getActivity()!! as SettingsActivity).setResultExtra(16, "SEQUENCER", null, newIdx)
                    pendingSequencerIndex = -1
                } catch (epla: Exception) {
                    epla.printStackTrace()
                }
            }
        }
    }

    /**
     * Sequencers 7, 12, 13 and 16 lack autobank; every other value, including unknown ones,
     * supports it.
     */
    fun supportsAutobank(n: Int): Boolean {
        return !(n == 7 || n == 16 || n == 13 || n == 12)
    }

    fun setPendingSequencerIndex(index: Int) {
        pendingSequencerIndex = index
    }

    fun isPtAvailable(): Boolean {
        return ptAvailable
    }

    /**
     * Does nothing when the key is not on this screen.
     */
    fun setPreferenceEnabled(key: String, enabled: Boolean) {
        val pref = findPreference<Preference>(key)
        if (pref != null) {
            pref.isEnabled = enabled
        }
    }

    class SequencerChangeListener(
        private val seqPref: ListPreference,
        private val fragment: DAWControllerPreferencesFragment
    ) : Preference.OnPreferenceChangeListener {

        /**
         * Runs before the value is stored; returning false keeps the old value.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            val seq = newValue.toString().toInt()

            // Reapplies the enable rules from onCreatePreferences so the screen reflects the new
            // choice at once.
            fragment.setPreferenceEnabled("show_pt_dialogs",
                !fragment.isPtAvailable() && (seq == 3 || seq == 11))
            fragment.setPreferenceEnabled("mcu_auto_detect", !(seq == 3))
            fragment.setPreferenceEnabled("id_xt", !(seq == 3))
            fragment.setPreferenceEnabled("autobank", fragment.supportsAutobank(seq))

            // A parsed value equal to the last entry's index is treated as the "Edit selected"
            // choice.
            if (fragment.isPtAvailable() && seq == seqPref.entries.size - 1) {
                try {
                    val oldSeq = seqPref.value.toInt()
                    val newType = ObjectTunnel.getDaw().dawType
                    val oldProfile = if (newType == 17) {
                        (ObjectTunnel.getDaw() as GenericProfile).profileIndex
                    } else -1
                    DeviceUtils.logIfVerbose(-1, "Edit DAW profile ${seqPref.value} ${ObjectTunnel.getDaw().dawType} $oldProfile")
                    // Editing is allowed only if the loaded DAW matches the stored choice: either
                    // the stored value equals dawType, or dawType is 17 and the difference equals
                    // the profile index, e.g. stored 19, dawType 17 and profileIndex 2 pass.
                    if (!(oldSeq == newType || (newType == 17 && (oldSeq - newType) == oldProfile))) {
                        // Otherwise a dialog offers to close the settings activity, and the change
                        // is rejected.
                        AlertDialog.Builder(fragment.context!!)
                            .setTitle("TouchDAW")
                            .setMessage("The new DAW must have been loaded before its profile can be edited. ")
                            .setPositiveButton("Exit setup & load DAW") { dialog, _ ->
                                try { dialog.dismiss() } catch (ex: Exception) { }
                                try { fragment.activity!!.finish() } catch (ex: Exception) { }
                            }
                            .create().show()
                        return false
                    }
                    // The editor gets "<display name>.xml"; the entry count is recorded so
                    // onResume can detect added profiles.
                    val editXML = Intent(fragment.context!!, XMLEditor::class.java)
                    editXML.putExtra("XML", ObjectTunnel.getDaw().getDisplayName() + ".xml")
                    fragment.setPendingSequencerIndex(seqPref.entries.size)
                    fragment.context!!.startActivity(editXML)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                return false
            }

            (fragment.activity!! as SettingsActivity).setResultExtra(16, "SEQUENCER", null, seq)
            // If either preference is not on this screen, the null cast throws and the catch skips
            // the rest of this block.
            try {
                (fragment.findPreference<Preference>("mcu_auto_detect") as SwitchPreference).isChecked = (seq == 2 || seq == 16)
                val encAlt = fragment.findPreference<Preference>("enc_click_action")
                (encAlt as ListPreference).setValueIndex(if (seq == 10) 0 else 1)
            } catch (ex: Exception) { }
            try {
                val ab = fragment.findPreference<Preference>("autobank") as SwitchPreference
                ab.isEnabled = fragment.supportsAutobank(seq)
            } catch (ex: Exception) { }

            // Finds the label whose entryValue matches and shows it as the summary, e.g. value "5"
            // with values "0".."16" picks label 5; no match falls back to label 0.
            try {
                val idx = newValue.toString().toInt()
                var i: Int
                i = 0
                while (i < seqPref.entryValues.size && seqPref.entryValues[i].toString().toInt() != idx) i++
                if (i == seqPref.entryValues.size) i = 0
                seqPref.summary = seqPref.entries[i].toString()
                return true
            } catch (ex: Exception) { }
            return true
        }
    }

    class FaderPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_dawc_faders, rootKey)

            val pref = findPreference<Preference>("fader_calibrate")
            // A click reports "CALIBRATE" and closes the settings activity; returning false leaves
            // default click handling in place.
            pref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                (activity!! as SettingsActivity).setResultExtra(16, "CALIBRATE", null, 1)
                activity!!.finish()
                false
            }
        }
    }

    class EncoderPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_dawc_encoders, rootKey)

            // Enabled state depends on the display layout
            val encPlus = findPreference<ListPreference>("enc_click_action")
            if (encPlus != null) {
                val metrics = context!!.resources.displayMetrics
                val density = metrics.density
                val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay
                // Applies the same layout-code rule as ptAvailable; the action is enabled only
                // when that rule yields false.
                val b = DeviceUtils.computeLayoutCode(display, density)
                var ctkey = b > 0
                if (ctkey && DeviceUtils.isControlKey(b)) {
                    ctkey = if ((b and 32) != 0) {
                        encPlus.sharedPreferences!!.getBoolean("ptl", false)
                    } else {
                        !encPlus.sharedPreferences!!.getBoolean("ppl", false)
                    }
                }
                encPlus.isEnabled = !ctkey
            }
        }
    }
}
