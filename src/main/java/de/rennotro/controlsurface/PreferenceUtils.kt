/*
 * Top-level helpers for an AndroidX preference screen: they decide whether the layout counts as
 * large from display data and stored flags, show a list preference's summary as "prefix: selected
 * entry", and open an activity named by a class string when a preference is clicked.
 * bindListSummary reads the prefix once, through getSummaryPrefix, from the summary the preference
 * has at bind time. After that, formatListValue rebuilds the text each time the summary is
 * requested.
 */
package de.rennotro.controlsurface

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

var appId: String = "de.rennotro.tdaw"

/**
 * A positive control-key layout code with bit 0x20 set uses "ptl" (default false). Without that
 * bit, the negated "ppl" decides. Any other positive code counts as large; zero or negative does
 * not.
 */
fun isLargeScreen(ctx: Context): Boolean {
    val dens = ctx.resources.displayMetrics.density
    val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val layoutcode = DeviceUtils.computeLayoutCode(wm.defaultDisplay, dens)
    return if (layoutcode > 0 && DeviceUtils.isControlKey(layoutcode)) {
        if ((layoutcode and 0x20) != 0)
            PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("ptl", false)
        else
            !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("ppl", false)
    } else layoutcode > 0
}

fun formatListValue(p: ListPreference, base: String): String {
    var effBase = base
    // The value is first read as an index into entries. A non-numeric value falls back to a
    // case-insensitive match on entryValues. A number outside the entries range falls back to a
    // numeric match on entryValues. If nothing matches, the result is "".
    var selValue = try {
        p.entries[Integer.parseInt(p.value)].toString()
    } catch (e: NumberFormatException) {
        var tmp = ""
        for (i in p.entries.indices) try {
            if (p.entryValues[i].toString().equals(p.value.toString(), ignoreCase = true))
                tmp = p.entries[i].toString()
        } catch (ignored: Exception) {
        }

        tmp
    } catch (ie: IndexOutOfBoundsException) {     //str int values <-> array int values
        var tmp = ""
        for (i in p.entries.indices) try {
            if (Integer.parseInt(p.entryValues[i].toString()) == Integer.parseInt(p.value))
                tmp = p.entries[i].toString()
        } catch (ignored: Exception) {
        }

        tmp
    }

    // Each % becomes _, so "50%" shows as "50_".
    if (selValue.indexOf("%") != -1)
        selValue = selValue.replace("%", "_")

    if (effBase.isEmpty()) return selValue

    // A prefix longer than 24 characters puts the value on its own line after the colon.
    if (effBase.length > 24) effBase += ":\n"
    else effBase += ": "

    return effBase + selValue
}

fun PreferenceFragmentCompat.bindListSummary(key: String) {
    val p = findPreference<ListPreference>(key)
    if (p == null) return

    val sumPre = getSummaryPrefix(p)

    // Any exception while formatting leaves an empty summary.
    p.setSummaryProvider(Preference.SummaryProvider<ListPreference> { preference ->
        try {
            return@SummaryProvider formatListValue(preference, sumPre)
        } catch (e: Exception) {
        }
        ""
    })
}

/**
 * "Mode: Fast" gives "Mode", and "Mode" is returned whole. The test looks for ": " but the cut is
 * at the first ":", so "a:b: c" gives "a".
 */
fun getSummaryPrefix(p: Preference): String {
    try {
        if (p.summary == null) return ""
        if (p.summary.toString().indexOf(": ") < 0) return p.summary.toString()
        return p.summary.toString().substring(0, p.summary.toString().indexOf(":"))
    } catch (e: Exception) {
        return ""
    }

}

/**
 * Text after the first colon is replaced, so "Mode: Fast" with "Slow" becomes "Mode: Slow".
 * Exceptions are silently ignored.
 */
fun Preference.appendSummaryValue(toAdd: String) {
    try {
        if (summary.toString().indexOf(": ") < 0)
            summary = (summary.toString() + ": " + toAdd.replace("%", "_"))
        else
            summary = (summary.toString().substring(0, summary.toString().indexOf(":") + 1) + " " + toAdd.replace("%", "_"))
    } catch (e: Exception) {
    }

}

fun PreferenceFragmentCompat.bindClickToActivity(key: String, cn: String) {
    val pref = findPreference<Preference>(key)
    if (pref == null) return

    // The listener returns false after starting the activity. It returns true only after a failed
    // class lookup or start, once the stack trace is printed.
    pref.setOnPreferenceClickListener(Preference.OnPreferenceClickListener { preference ->
        try {
            val ctx = pref.context!!
            val act = pref.context!!
            val intent = Intent(act, Class.forName(cn))
            ctx.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            return@OnPreferenceClickListener true
        }
        false
    })
}

var pendingIndex = 0
var pendingCount = 0

val sharedBundle = Bundle()

fun doNothing(noopparam: String?) {}
