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

fun isLargeScreen(ctx: Context): Boolean {
    val dens = ctx.resources.displayMetrics.density
    val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val layoutcode = ScreenLayout.compute(wm.defaultDisplay, dens)
    return if (layoutcode > 0 && ScreenLayout.isSupported(layoutcode)) {
        // With bit 0x20 set the result is the "ptl" preference, default false; otherwise it is the
        // inverse of "ppl".
        if ((layoutcode and 0x20) != 0)
            PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("ptl", false)
        else
            !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("ppl", false)
    } else layoutcode > 0
}

fun formatListValue(p: ListPreference, base: String): String {
    var effBase = base
    // The stored value is first read as an index into the entry list; a non-numeric value falls
    // back to matching it against the entry values, ignoring case.
    var selValue = try {
        p.Q()[Integer.parseInt(p.T())].toString()
    } catch (e: NumberFormatException) {
        var tmp = ""
        for (i in p.Q().indices) try {
            if (p.S()[i].toString().equals(p.T().toString(), ignoreCase = true))
                tmp = p.Q()[i].toString()
        } catch (ignored: Exception) {
        }

        tmp
    } catch (ie: IndexOutOfBoundsException) {     //str int values <-> array int values
        var tmp = ""
        for (i in p.Q().indices) try {
            if (Integer.parseInt(p.S()[i].toString()) == Integer.parseInt(p.T()))
                tmp = p.Q()[i].toString()
        } catch (ignored: Exception) {
        }

        tmp
    }

    // '%' is replaced with '_' in the shown value, which keeps it out of any later summary
    // formatting.
    if (selValue.indexOf("%") != -1)
        selValue = selValue.replace("%", "_")

    // An empty prefix gives the value alone, with no separator.
    if (effBase.isEmpty()) return selValue

    // Prefixes longer than 24 characters put the value on its own line; shorter ones keep it after
    // ": ".
    if (effBase.length > 24) effBase += ":\n"
    else effBase += ": "

    return effBase + selValue
}

fun bindListSummary(frag: PreferenceFragmentCompat, key: String) {
    val p = frag.findPreference<ListPreference>(key)
    if (p == null) return

    val sumPre = getSummaryPrefix(p)

    p.setSummaryProvider(Preference.SummaryProvider<ListPreference> { preference ->
        try {
            return@SummaryProvider formatListValue(preference, sumPre)
        } catch (e: Exception) {
        }
        ""
    })
}

fun getSummaryPrefix(p: Preference): String {
    try {
        if (p.p() == null) return ""
        if (p.p().toString().indexOf(": ") < 0) return p.p().toString()
        // Only the part before the first ':' is kept, so a summary already holding a value yields
        // its bare label.
        return p.p().toString().substring(0, p.p().toString().indexOf(":"))
    } catch (e: Exception) {
        return ""
    }

}

fun appendSummaryValue(p: Preference, toAdd: String) {
    try {
        if (p.p().toString().indexOf(": ") < 0)
            p.a(p.p().toString() + ": " + toAdd.replace("%", "_"))
        else
            p.a(p.p().toString().substring(0, p.p().toString().indexOf(":") + 1) + " " + toAdd.replace("%", "_"))
    } catch (e: Exception) {
    }

}

fun bindClickToActivity(frag: PreferenceFragmentCompat, key: String, cn: String) {
    val pref = frag.findPreference<Preference>(key)
    if (pref == null) return

    pref.setOnPreferenceClickListener(Preference.OnPreferenceClickListener { preference ->
        try {
            val ctx = pref.context!!
            val act = pref.context!!
            val intent = Intent(act, Class.forName(cn))
            ctx.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed launch returns true, and a successful one returns false.
            return@OnPreferenceClickListener true
        }
        false
    })
}

var pendingIndex = 0
var pendingCount = 0

val sharedBundle = Bundle()

fun doNothing(noopparam: String?) {}
