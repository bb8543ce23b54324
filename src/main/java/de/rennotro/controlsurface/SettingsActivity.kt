/*
 * Hosts the settings screen: onCreate picks a starting fragment from the "page" intent extra
 * through createFragment, and onPreferenceStartFragment pushes nested screens onto the back stack,
 * naming each entry with its preference title. The action bar title follows that stack through
 * dispatchKeyEvent, onSupportNavigateUp and the back-stack listener, and it is kept across
 * recreation through the saved state. Preference clicks report to the caller through
 * setResultExtra, which gathers flag bits in pendingIndex and keyed values in sharedBundle and
 * sets the activity result again on every call. onActivityResult copies a picked font into the
 * app's fonts folder, then rebuilds the font list through updateFontPreference, which reads
 * currentFragment.
 */
package de.rennotro.controlsurface

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.util.Linkify
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.regex.Pattern

/**
 * Settings activity
 *
 */
class SettingsActivity : AppCompatActivity(), OnPreferenceStartFragmentCallback {

    /**
     * Holds the fragment most recently pushed by onPreferenceStartFragment, the only place it is
     * assigned; being lateinit, reading it before that assignment throws.
     */
    lateinit var currentFragment: Fragment

    /**
     * Root preference screen: it loads PrefIds.root and attaches click listeners to the "about"
     * and "exit" entries, and to "get_full" only when ObjectTunnel.isFree is set.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(bundle: Bundle?, s: String?) {

            // Load the preferences from an XML resource
            setPreferencesFromResource(PrefIds.root, s)

            // click listener for about
            var prefTmp = findPreference<Preference>("about")
            if (prefTmp != null) {
                prefTmp.setOnPreferenceClickListener {

                    try {
                        // Keeps "0.1" when the package lookup throws NameNotFoundException. The
                        // free build reads one fixed package's versionName; otherwise the package
                        // is chosen by whether the launching intent's string form contains the
                        // "tdawb" substring.
                        var tdVersion: String? = "0.1"
                        try {
                            tdVersion = if (ObjectTunnel.isFree) this@SettingsFragment.context!!.packageManager.getPackageInfo(
                                "de.rennotro.tdf",
                                0
                            ).versionName
                            else
                                if (activity!!.intent.toString().indexOf("tdawb") != -1)
                                    this@SettingsFragment.context!!.packageManager.getPackageInfo("de.rennotro.tdawb", 0).versionName
                                else
                                    this@SettingsFragment.context!!.packageManager.getPackageInfo("de.rennotro.tdaw", 0).versionName

                        } catch (e: PackageManager.NameNotFoundException) {
                        }
                        // The dialog text is built in order: fixed credits, then the bundled
                        // privacy text, then the license notes.
                        val bld = AlertDialog.Builder(context!!)
                        bld.setTitle("TouchDAW $tdVersion")
                        val msg = StringBuffer()
                        msg.append("©").append(" 2011-21 ").append("J.Doe, Example City")
                            .append("\n\n")
                            .append("Concept & code: ").append("jd").append("\n")
                            .append("Graphics: ").append("artist.example, jd").append("\n\n")
                            .append("Manual, quickstart guide and help").append(":").append("\n\n")
                            .append("www.vendor.example/touchdaw").append("\n")
                            .append("\n")
                            .append("\n")
                        // Each line of the privacy asset is appended with its own newline. An
                        // IllegalStateException is skipped silently and other exceptions are
                        // printed; in both cases the dialog is still built with whatever text was
                        // gathered.
                        var br: BufferedReader? = null
                        try {
                            br = BufferedReader(
                                InputStreamReader(
                                    this@SettingsFragment.context!!.assets.open("privacy.txt")
                                )
                            )
                            var line: String?
                            while (br.readLine().also { line = it } != null) {
                                msg.append(line)
                                msg.append('\n')
                            }
                        } catch (ise: IllegalStateException) {
                            // context gone
                        } catch (ise: Exception) {
                            ise.printStackTrace()
                        } finally {
                            br!!.close()
                        }
                        msg.append("\n").append("Licenses").append("\n").append("\n")
                            .append(
                                "Some icons courtesy of Android Studio, used under Apache 2.0 license: www.apache.org/licenses/LICENSE-2.0" +
                                        "\n\n" +
                                        "Font-Awesome 4.7 icons used under SIL Open Font license: scripts.sil.org/OFL" +
                                        "\n\n"
                            )
                        bld.setMessage(msg.toString())
                        bld.setPositiveButton("OK", null)
                        // show() comes before the Linkify calls because the message TextView is
                        // looked up on the dialog that is already displayed.
                        val alert = bld.show()
                        var pattern = Pattern.compile("www.vendor.example/touchdaw")
                        var view = alert.findViewById<TextView>(android.R.id.message)
                        Linkify.addLinks(view!!, pattern, "https://")
                        pattern = Pattern.compile("www.apache.org/licenses/LICENSE-2.0")
                        view = alert.findViewById(android.R.id.message)
                        Linkify.addLinks(view!!, pattern, "https://")
                        pattern = Pattern.compile("scripts.sil.org/OFL")
                        view = alert.findViewById(android.R.id.message)
                        Linkify.addLinks(view!!, pattern, "https://")

                        true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The click counts as handled whether or not the dialog could be built.
                    true
                }
            }

            // click listener for exit
            prefTmp = findPreference("exit")
            if (prefTmp != null) {
                prefTmp.setOnPreferenceClickListener {
                    try {
                        // Worked call: flag 16 is ORed into pendingIndex, and selection -2 with no
                        // text stores the boolean true under "exit". The result is set before
                        // finish() so the caller receives it.
                        val sa = activity as SettingsActivity?
                        sa!!.setResultExtra(16, "exit", null, -2)
                        activity!!.finish()
                        true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    true
                }
            }

            // click listener for get full version
            if (!ObjectTunnel.isFree) return
            prefTmp = findPreference("get_full")
            if (prefTmp != null) {
                prefTmp.isVisible = true
                prefTmp.setOnPreferenceClickListener {
                    try {
                        // Opens the store page through a market: URI. If startActivity throws, for
                        // example because no app handles the URI, the shutdown and finish are
                        // skipped and the exception is printed.
                        val goToMarket = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=de.rennotro.tdaw")
                        )
                        startActivity(goToMarket)
                        ObjectTunnel.getInstance().shutdown()
                        activity!!.finish()
                        return@setOnPreferenceClickListener false
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    false
                }
            }
        }
    }

    /**
     * Creates the fragment class named by the preference through the fragment factory and passes
     * it the preference extras. It names the back-stack entry after the preference title, and
     * dispatchKeyEvent and onSupportNavigateUp later read that name back as the screen title.
     */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        doNothing(pref.key)
        val args = pref.extras
        val fragment = this.supportFragmentManager.fragmentFactory.instantiate(
            classLoader,
            pref.fragment
        )
        fragment.arguments = args
        fragment.setTargetFragment(caller, 0)
        // Replace the existing Fragment with the new Fragment
        currentFragment = fragment
        supportFragmentManager.beginTransaction()
            .replace(ViewIds.settings, currentFragment)
            .addToBackStack(pref.title.toString())
            .commit()
        title = pref.title
        return true
    }

    /**
     * Page 4 gives the keyboard screen and page 5 the XY screen, and each sets its own title. Any
     * other value, including the default 0 used when no extra is given, gives the root screen and
     * leaves the title unchanged.
     */
    fun createFragment(page: Int): Fragment {
        return when (page) {
            4 -> {
                title = "Keyboard"
                MIDIUtilitiesPreferencesFragment.KeyboardPreferencesFragment()
            }
            5 -> {
                title = "XY-Controllers / Launchpads"
                MIDIUtilitiesPreferencesFragment.XYPreferencesFragment()
            }
            else -> {
                SettingsFragment()
            }
        }
    }

    /**
     * The back key arrives here before the stack is popped, so the title is taken from the entry
     * just below the top. Example: with 3 entries, entry is 2, so index 1 gives the title. With 1
     * entry nothing changes here, and the back-stack listener restores the default title once the
     * count reaches 0.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            val entry = supportFragmentManager.backStackEntryCount - 1
            if (entry >= 1) {
                val prev = supportFragmentManager.getBackStackEntryAt(entry - 1)
                if (prev.name != null) title = prev.name
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onSupportNavigateUp(): Boolean {
        // After the immediate pop, the new top entry's name becomes the title. When there was
        // nothing to pop, the activity finishes instead.
        if (supportFragmentManager.popBackStackImmediate()) {
            val entry = supportFragmentManager.backStackEntryCount - 1
            if (entry >= 0) {
                val top = supportFragmentManager.getBackStackEntryAt(entry)
                title = top.name
            }
            return true
        }
        val hess = super.onSupportNavigateUp()
        finish()
        return hess
    }

    /**
     * A cancelled result is only logged. Request code 16432 with data is handled as a font import;
     * any other result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // See which child activity is calling us back.
        if (resultCode == RESULT_CANCELED) {
            DeviceUtils.logIfVerbose(1, "CANCELLED")
        } else if (requestCode == 16432 && data != null) {
            try {
                // A result without a URI throws here, and the outer catch abandons the import.
                val selectedImage = data.data ?: throw NullPointerException()
                var displayName = ""
                val c: Cursor?
                val cr = contentResolver
                // The display name comes from the content provider. If the query or the read
                // fails, displayName stays empty and later becomes "unnamed.font".
                c = cr.query(selectedImage, null, null, null, null, null)
                try {
                    c!!.moveToFirst()
                    val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    displayName = c.getString(nameIndex)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    c!!.close()
                }
                // Keeps only the last path segment, so "a/b.ttf" becomes "b.ttf". An empty name,
                // "." or ".." is then replaced with "unnamed.font".
                if (displayName != null) displayName = File(displayName).name
                if (displayName != null && (displayName.length == 0 || displayName == "." || displayName == "..")) displayName = "unnamed.font"
                val ins = contentResolver.openInputStream(selectedImage)
                var d = File(getExternalFilesDir(null), "fonts")
                d.mkdirs()
                val fontDir = d
                d = File(d, displayName)
                // Compares canonical paths so that the target file must sit directly inside the
                // fonts folder. When it does not, the input is closed and the throw reaches the
                // outer catch, so nothing is written.
                if (!d.canonicalPath.startsWith(fontDir.canonicalPath + File.separator)) {
                    ins?.close()
                    throw IllegalArgumentException("Invalid font file name")
                }
                // Copies in 1024-byte chunks. Only the first size bytes of each read are written,
                // so the zero fill has no effect on the output.
                val yinput = FileOutputStream(d)
                val buffer = ByteArray(1024)
                var size = 0
                for (b in 0..1023) buffer[b] = 0
                // read() returns -1 at end of stream, which ends the loop; a zero-length read
                // writes nothing and loops again. A read that throws closes both streams and ends
                // the import.
                while (size != -1) {
                    try {
                        size = ins!!.read(buffer)
                        if (size > 0) yinput.write(buffer, 0, size)
                    } catch (ioe: Exception) {
                        yinput.close()
                        ins?.close()
                        throw ioe
                    }
                }
                // The streams are closed before the list is rebuilt, so the new file is complete
                // when the fonts folder is listed.
                yinput.close()
                ins!!.close()
                // Only the last segment of the path, "fonts", is used by updateFontPreference, and
                // the imported name is passed as the value to select. appId is set in onCreate.
                updateFontPreference(
                    "bt_tc_font",
                    "/Android/data/de.rennotro." + appId + "/files/fonts",
                    arrayOf("Default", "Monospace"),
                    "Import Font (.otf, .ttf)",
                    displayName
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature must be requested before setContentView, which follows further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                window.navigationBarColor = Color.BLACK
            } catch (e: Exception) {
            }
        }
        setContentView(LayoutIds.settings)
        var sel = 0
        try {
            val i = intent
            val b = i.extras
            // When the extra is missing or reading it fails, sel stays 0 and the root screen is
            // shown.
            if (b != null) sel = b.getInt("page")
        } catch (e: Exception) {
        }
        // The first fragment is only added on a fresh start. On recreation the fragment manager
        // restores the fragments itself, and only the title is read back from the saved state.
        if (savedInstanceState == null) supportFragmentManager
            .beginTransaction()
            .replace(ViewIds.settings, createFragment(sel))
            .commit() else title = savedInstanceState.getCharSequence("settingsActivityTitle")
        // When the stack empties, the default activity title comes back.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                setTitle(StringIds.title_activity_settings)
            }
        }
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        // Each creation starts with no flags and no values for setResultExtra to report.
        pendingIndex = 0
        sharedBundle.clear()
        appId = this.packageName
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the current title under the key that onCreate reads on recreation.
        outState.putCharSequence("settingsActivityTitle", title)
    }

    /**
     * A positive flag is ORed into pendingIndex, so flags 16 and then 4 give 20. With a tag, text
     * is stored as a string; otherwise a selection of 0 or more is stored as an int; otherwise a
     * boolean is stored that is true only for -2. The result code is always pendingIndex, and the
     * gathered values are attached when there are any.
     */
    fun setResultExtra(
        flag: Int,
        tag: String?,
        text: String?,
        selection: Int
    ) {
        if (flag > 0) pendingIndex = flag or pendingIndex
        if (tag != null) {
            if (text != null) sharedBundle.putString(tag, text) else if (selection >= 0) sharedBundle
                .putInt(tag, selection) else sharedBundle
                .putBoolean(tag, selection == -2)
        }
        if (!sharedBundle.keySet()
                .isEmpty()
        ) {
            val callbackIntent = Intent()
            callbackIntent.putExtras(sharedBundle)
            setResult(pendingIndex, callbackIntent)
        } else setResult(pendingIndex)
    }

    /**
     * Builds the list as the defaults, then the files in the fonts folder, then, on KitKat or
     * newer, the import entry. Example: 2 defaults and 3 files give len 5 plus 1, so the array
     * holds Default, Monospace, three file names and the import label.
     */
    @Suppress("UNCHECKED_CAST")
    fun updateFontPreference(
        pName: String,
        filePath: String,
        defaults: Array<String>,
        addOn: String,
        s: String?
    ) {
        val font = (currentFragment as PreferenceFragmentCompat).preferenceManager.findPreference<ListPreference>("bt_tc_font")
        if (font != null) {
            try {
                val context = currentFragment.context ?: throw NullPointerException()
                val base = context.getExternalFilesDir(null)
                // Only the text after the last slash is used, and it is resolved under the
                // context's external files folder.
                val slash = filePath.substring(filePath.lastIndexOf("/") + 1)
                val fonts = File(base, slash)
                val len =
                    (if (fonts.list() != null) fonts.list()?.size ?: throw NullPointerException() else 0) + defaults.size
                val all = arrayOfNulls<String>(len + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 1 else 0)
                var i = 0
                while (i < all.size) {
                    all[i] = null
                    ++i
                }
                System.arraycopy(defaults, 0, all, 0, defaults.size)
                val list = fonts.list()
                if (list != null) {
                    System.arraycopy(list, 0, all, 2, list.size)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) all[all.size - 1] =
                    addOn
                // Entries and entry values are the same array, so each stored value is the label
                // itself.
                font.entries = all as Array<CharSequence?>
                font.entryValues = all
                // When no value has been stored yet, the first default is selected and s is not
                // saved.
                if (!font.sharedPreferences.contains(pName)) {
                    font.setValueIndex(0)
                    return
                }
                if (s != null) {
                    try {
                        val editor = font.sharedPreferences.edit()
                        editor.putString(pName, s)
                        // commit() writes synchronously, so the getString below reads the new
                        // value.
                        editor.commit()
                        font.value = s
                    } catch (e: Exception) {
                        // do nothing
                    }
                }
                // Selects the first entry that matches the stored value, ignoring case. When none
                // matches, the selection is left as it was.
                val pref = font.sharedPreferences.getString(pName, defaults[0])
                val count = font.entries.size
                for (b in 0 until count) {
                    if (font.entries[b].toString().equals(pref, ignoreCase = true)) {
                        font.setValueIndex(b)
                        return
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
