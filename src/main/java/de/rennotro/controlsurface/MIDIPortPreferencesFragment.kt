/*
 * Shows and edits the MIDI port settings for two port groups: a DAW group stored under
 * "MIDI_in"/"MIDI_out" and a second group stored under "C_MIDI_in"/"C_MIDI_out".
 * onCreatePreferences loads the layout, fills both assist preferences' summaries through
 * refreshSessionSummary and gives them one shared click listener. That listener opens
 * ConnectionWizard, whose callbacks save the chosen port IDs, report them to SettingsActivity as
 * result extras and rebuild the summary. buildSummary adds session and link details to a port
 * name, and the nested advanced fragment shows the chosen remote-flags entry and passes changes on
 * to ObjectTunnel.
 */
package de.rennotro.controlsurface

import android.os.Bundle
import android.util.Log
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import de.rennotro.nmj.MidiSupport

/**
 * A preference fragment that displays the MIDI port preferences
 */
class MIDIPortPreferencesFragment : PreferenceFragmentCompat() {

    /**
     * Adds a bracketed second line to the port name, chosen by whether the port has a remote host,
     * by its mode and by its interface name. Example: a local port in mode 1 on interface
     * "p2p-wlan0-0" gives name + "\n[ Local RTP Session, P2P ]". Any mode other than 1 is labelled
     * "WS". An exception during the lookups is swallowed, but the closing " ]" is still added.
     */
    private fun buildSummary(ID: Int): String {
        var s = MidiSupport.getName(ID) // device desc
        val remote = MidiSupport.getRemoteHost(ID)
        try {
            if (remote == null) {
                s += "\n[ Local " + (if (MidiSupport.getMode(ID) == 1) "RTP" else "WS") + " Session"
                val ifc = DeviceUtils.getInterfaceName(MidiSupport.getInterface(ID))
                when {
                    ifc.indexOf("p2p-") != -1 -> s += ", P2P"
                    // The branches are tried in order and the first match wins. "usb" counts only
                    // at the start of the name, while "rndis" may appear anywhere. An interface
                    // that matches nothing adds no link label.
                    ifc.indexOf("usb") == 0 || ifc.indexOf("rndis") != -1 -> s += ", USB"
                    ifc.indexOf("bt-pan") != -1 || ifc.indexOf("bnep") != -1 -> s += ", BT-pan"
                }
            } else {
                // Same as the local branch except for the "Remote" label.
                s += "\n[ Remote " + (if (MidiSupport.getMode(ID) == 1) "RTP" else "WS") + " Session"
                val ifc = DeviceUtils.getInterfaceName(MidiSupport.getInterface(ID))
                when {
                    ifc.indexOf("p2p-") != -1 -> s += ", P2P"
                    ifc.indexOf("usb") == 0 || ifc.indexOf("rndis") != -1 -> s += ", USB"
                    ifc.indexOf("bt-pan") != -1 || ifc.indexOf("bnep") != -1 -> s += ", BT-pan"
                }
            }
        } catch (_: Exception) {
        }
        return "$s ]"
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        setPreferencesFromResource(R.xml.pref_midiports, rootKey)

        // One listener serves both preferences. The group is taken from the key:
        // "daw_MIDI_config_assist" contains "daw" and "cc_MIDI_config_assist" does not.
        val c_preference_click_listener = Preference.OnPreferenceClickListener { pref ->
        try {
            var is_daw = pref.key!!.indexOf("daw") >= 0

            // This editor is captured by the wizard callback below, and its writes are only
            // committed at the end of applyConnection.
            val editor = pref.sharedPreferences?.edit() ?: throw NullPointerException()

            val activity = getActivity()
            if (activity != null) {
            // The wizard gets the group index (0 for DAW, 1 otherwise) and the current in and out
            // IDs of both groups, with defaults "2" and "3". A stored value that is not numeric
            // throws while these arrays are built; the exception is caught below and no options
            // are shown.
            ConnectionWizard.getInstance(activity.applicationContext, object : ConnectionWizard.RefreshListener {
                override fun reset() {}
                override fun applyConnection(avail: Int, con_tag: Int, ID_in: Int, ID_out: Int, ifc: Int) {
                try {

                    // A negative connection tag closes the settings activity without storing
                    // anything.
                    if (con_tag < 0) {
                        val act = getActivity()
                        act?.finish()
                        return
                    }

                    DeviceUtils.logIfVerbose(Log.VERBOSE, "setup chosen " + ID_in + " " + ID_out + " ifc " + ifc + " avail " + avail + " con " + con_tag)

                    // Negative port IDs stop here, before any preference or result extra is
                    // written.
                    if (ID_in < 0 || ID_out < 0) return

                    // Tag 0 writes the DAW keys and tag 1 writes the C_ keys. Any other tag writes
                    // neither pair, but still reports the interface and connectivity and commits.
                    if (con_tag == 0) {
                        editor.putString("MIDI_in", Integer.toString(ID_in))
                        editor.putString("MIDI_out", Integer.toString(ID_out))
                        val act = getActivity() ?: throw NullPointerException()
                        (act as de.rennotro.controlsurface.SettingsActivity).setResultExtra(1, "MIDI_IN", null, ID_in)
                        val act2 = getActivity() ?: throw NullPointerException()
                        (act2 as de.rennotro.controlsurface.SettingsActivity).setResultExtra(-1, "MIDI_OUT", null, ID_out)
                    } else if (con_tag == 1) {
                        editor.putString("C_MIDI_in", Integer.toString(ID_in))
                        editor.putString("C_MIDI_out", Integer.toString(ID_out))
                        val act = getActivity() ?: throw NullPointerException()
                        (act as de.rennotro.controlsurface.SettingsActivity).setResultExtra(2, "C_MIDI_IN", null, ID_in)
                        val act2 = getActivity() ?: throw NullPointerException()
                        (act2 as de.rennotro.controlsurface.SettingsActivity).setResultExtra(-1, "C_MIDI_OUT", null, ID_out)
                    }
                    // The interface is reported only when it is positive.
                    if (ifc > 0) {
                        val act = getActivity() ?: throw NullPointerException()
                        (act as de.rennotro.controlsurface.SettingsActivity).setResultExtra(-1, "IFC", null, ifc)
                    }

                    // If the activity is missing here, the exception skips the commit below, so
                    // the chosen ports are not saved.
                    val act = getActivity()
                    if (act != null) {
                    (act as de.rennotro.controlsurface.SettingsActivity).setResultExtra(-1, "CONNECTIVITY", null, avail)
                    } else {
                        throw NullPointerException()
                    }
                    editor.commit()

                    // ports flagged with 0x10000 show the stored mmw_ name
                    if ((ID_in and 0x10000) != 0 || (ID_out and 0x10000) != 0) {
                        // The key depends on the group: mmw_daw for DAW and mmw_midi otherwise,
                        // matching refreshSessionSummary.
                        val key = if (is_daw) "mmw_daw" else "mmw_midi"
                        pref.summary = pref.sharedPreferences!!.getString(key, "Unknown")
                        return
                    }
                    // The summary starts as the in-port name. Names containing "ulticast" show the
                    // in and out names on two lines. Ports in mode 1 or 6 get the buildSummary
                    // form, and all others keep the plain name.
                    pref.summary = MidiSupport.getName(ID_in)
                    if (pref.summary.toString().indexOf("ulticast") != -1) {
                        pref.summary = MidiSupport.getName(ID_in) + "\n" + MidiSupport.getName(ID_out)
                        return
                    } else if (MidiSupport.getMode(ID_in) == 1 || MidiSupport.getMode(ID_in) == 6) {
                        pref.summary = buildSummary(ID_in)
                        return
                    }

                    } catch (ex: Exception) {
                    }
                }

                // State 0 closes the group's ports (0 for DAW, 1 otherwise); any other state
                // derives an in/out pair from the port's direction. Example with port 5: direction
                // 0 gives in 5, out 4; direction 1 gives in 6, out 5; any other direction gives 5
                // for both.
                override fun setChannelMode(port: Int, state: Int) {
                    if (state == 0) {
                        ObjectTunnel.getInstance().midiService.closePortGroup(if (is_daw) 0 else 1)
                    } else {
                        try {
                            var ID_in = port
                            val ID_out: Int
                            if (MidiSupport.getDirection(port) == 0) ID_out = port - 1
                            else if (MidiSupport.getDirection(port) == 1) {
                                ID_out = port
                                ID_in++
                            } else ID_out = port
                            // DAW passes the pair in the first two slots; the other group passes
                            // them in the last two slots, with out before in.
                            if (is_daw)
                                ObjectTunnel.getInstance().midiService.changePorts(ID_in, ID_out, -1, -1, ObjectTunnel.getInstance().midiListener)
                            else
                                ObjectTunnel.getInstance().midiService.changePorts(-1, -1, ID_out, ID_in, ObjectTunnel.getInstance().midiListener)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }).showConnectivityOptions(context ?: throw NullPointerException(), if (is_daw) 0 else 1, -1,
                intArrayOf(pref.sharedPreferences?.getString("MIDI_in", "2")?.toInt() ?: throw NullPointerException(), pref.sharedPreferences?.getString("C_MIDI_in", "3")?.toInt() ?: throw NullPointerException()),
                intArrayOf(pref.sharedPreferences?.getString("MIDI_out", "2")?.toInt() ?: throw NullPointerException(), pref.sharedPreferences?.getString("C_MIDI_out", "3")?.toInt() ?: throw NullPointerException()),
                ObjectTunnel.getInstance().portManager )
            } else {
                throw NullPointerException()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Returns true even when opening the wizard failed.
        true

        }

        // Because the summary refresh has its own catch, a failure there does not stop the click
        // listener from being attached.
        fun setupPreference(preference: Preference?, isDaw: Boolean) {
            preference?.let {
                try {
                    refreshSessionSummary(if (isDaw) 0 else 1, it)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                it.onPreferenceClickListener = c_preference_click_listener
            }
        }

        // A preference missing from the layout is simply skipped.
        findPreference<Preference>("daw_MIDI_config_assist")?.let { pref ->
            setupPreference(pref, true)
        }
        findPreference<Preference>("cc_MIDI_config_assist")?.let { pref ->
            setupPreference(pref, false)
        }
    }

    /**
     * Index 1 reads the C_ keys with default "3", and any other index reads the plain keys with
     * default "2". The summary follows the same rules as the wizard callback. Any exception leaves
     * the summary as it was last set.
     */
    private fun refreshSessionSummary(idx: Int, preference: Preference) {
        val key_in = if (idx == 1) "C_MIDI_in" else "MIDI_in"
        val key_out = if (idx == 1) "C_MIDI_out" else "MIDI_out"
        val def = if (idx == 1) "3" else "2"
        try {
            var id = preference.sharedPreferences?.getString(key_in, def)?.toInt() ?: throw NullPointerException()
            // Ports with the 0x10000 flag skip the name lookup and show the stored mmw_ name
            // instead.
            if ((id and 0x10000) == 0) {
                preference.summary = MidiSupport.getName(id)
                if (preference.summary.toString().indexOf("ulticast") == -1) {
                    if (MidiSupport.getMode(id) == 1 || MidiSupport.getMode(id) == 6) {
                        val summary = buildSummary(id)
                        preference.summary = summary
                    }
                } else {
                    preference.summary = MidiSupport.getName(id) + "\n" + MidiSupport.getName(preference.sharedPreferences?.getString(key_out, def)?.toInt() ?: throw NullPointerException())
                    return
                }
            } else {
                val key = if (idx == 1) "mmw_midi" else "mmw_daw"
                preference.summary = preference.sharedPreferences!!.getString(key, "Unknown")
                return
            }
        } catch (_: Exception) {
        }
    }

    /**
     * A preference fragment that displays advanced MIDI preferences
     */
    class MIDIAdvancedPreferencesFragment : PreferenceFragmentCompat() {

        /**
         * Loads the advanced MIDI settings and, if the remote-flags list is present, shows its
         * current choice and attaches the change listener.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

            setPreferencesFromResource(R.xml.pref_midi_advanced, rootKey)

            val cFlgsPref = findPreference<ListPreference>("rtp_remote_flags")

            if(cFlgsPref != null) {
                // The stored value is parsed as an index into the list entries. Example: "2"
                // appends "\n" plus entries[2], while 0 or below appends "-".
                val set_idx = Integer.parseInt(cFlgsPref.value.toString())
                if(set_idx > 0)
                    cFlgsPref.appendSummaryValue("\n"+cFlgsPref.entries[set_idx])
                else
                    cFlgsPref.appendSummaryValue("-")

                cFlgsPref.onPreferenceChangeListener = RtpFlagsChangeListener(cFlgsPref)
            }
        }

        /**
         * Runs in order: update the summary, commit the new value, then call applyRemoteFlags(-1,
         * -1, -1).
         */
        private class RtpFlagsChangeListener(private val listPreference: ListPreference) : Preference.OnPreferenceChangeListener{
            override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {

                try {
                    val set_idx = Integer.parseInt(newValue.toString())
                    if(set_idx > 0)
                        (preference as ListPreference).appendSummaryValue("\n"+preference.entries[set_idx])
                    else
                        preference.appendSummaryValue("-")

                    val editor = listPreference.sharedPreferences!!.edit()
                    editor.putString("rtp_remote_flags", newValue.toString())
                    editor.commit()

                    ObjectTunnel.getInstance().applyRemoteFlags(-1, -1, -1)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The change is accepted even if a step above threw and only printed its stack
                // trace.
                return true
            }
        }

    }
}
