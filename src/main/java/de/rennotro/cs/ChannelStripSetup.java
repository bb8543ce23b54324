/*
 * Builds the app's settings screen from an XML preference resource and adapts it to the device,
 * the layout and the installed packages before the user sees it. onCreate first works out shared
 * layout state (displayFlags, wideLayout, portrait), then runs a long series of independent try
 * blocks; each finds one preference by key, removes or disables it where it does not apply, fills
 * in its summary and attaches click or change listeners. Changes the caller must act on are
 * collected in the launchExtras bundle and handed back through setResult on the launching intent,
 * while plain values go to default SharedPreferences through a lazily created editor. The font
 * import round-trips through onActivityResult, and the wear-action dialog and skin color list are
 * built on demand by helper methods.
 */
package de.rennotro.cs;

import de.rennotro.controlsurface.DeviceUtils;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.midi.MidiManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.OpenableColumns;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.rennotro.android.widget.ColorPreference;
import de.rennotro.controlsurface.ObjectTunnel;
import de.rennotro.controlsurface.GamepadMapper;
import de.rennotro.controlsurface.KeyboardMapper;
import de.rennotro.controlsurface.MidiChannelPicker;
import de.rennotro.controlsurface.XMLEditor;
import de.rennotro.cs.p2p.P2PPreference;
import de.rennotro.nmj.MidiSupport;
import de.rennotro.nmj.ChannelUnavailableException;
import de.rennotro.nmj.NMJConfigDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * PreferenceActivity configuring MIDI connections, appearance and controller behaviour.
 */
public class ChannelStripSetup extends PreferenceActivity {
	/**
	 * The activity itself, assigned in onCreate before anything else; the anonymous listeners use
	 * it to build dialogs and start activities.
	 */
	Context context;

	/**
	 * Set only in the upgrade block of a free build, from the installer package and device model;
	 * it decides which store URI the upgrade click opens.
	 */
	private boolean amazonStore;
	boolean spareFlagA, spareFlagB;
	/**
	 * Stays false when the feature query throws.
	 */
	private boolean isChromeOs;	// used to disable the doze menu item
	/**
	 * True when the screen was taller than wide at creation; together with displayFlags it picks
	 * the long titles for the two MIDI port entries.
	 */
	private boolean portrait;
	/**
	 * Chooses between the two layout variants; many blocks remove entries that only apply to the
	 * other variant, and the sequencer and PT-dialog rules depend on it.
	 */
	private boolean wideLayout;
	/**
	 * Last immersive value seen, so the change listener can compare the old and new mode.
	 */
	private int immersiveMode;
	/**
	 * Layout code from DeviceUtils; this class only tests whether it is zero or positive and
	 * whether bit 0x20 is set.
	 */
	private int displayFlags;

	private float density;
	SharedPreferences prefs;
	/**
	 * Created lazily by whichever listener writes first and then shared by all later writes.
	 */
	SharedPreferences.Editor prefsEditor;
	/**
	 * Reused and replaced for each dialog built here (about, system info, wear actions).
	 */
	AlertDialog.Builder dialogBuilder;
	/**
	 * Kept as a field so the sequencer listener can put the checkbox back after the initial setup
	 * removed it.
	 */
	private CheckBoxPreference ptDialogsPref;

	private Preference logPref, nmjPref, dawMidiAssistPref, ccMidiAssistPref, kbTpsPref, xyTpsPref;
	private ListPreference midiInPref, midiOutPref, ccMidiOutPref, ccMidiInPref;
	/**
	 * Extras of the launching intent (or an empty bundle); listeners add keys to it and return it
	 * through setResult so the caller learns what changed.
	 */
	private Bundle launchExtras;
	private String callingPackage;

	/**
	 * Selects the package-specific part of the fonts path; the launching intent can change it to
	 * "tdf" or "tdawb".
	 */
	private String appVariant = "tdaw";
	ProgressDialog progressDialog;

	/**
	 * Only forwards to the superclass; nothing on this screen is rebuilt here.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Every block below is wrapped in its own try, so a missing preference or a bad stored value
	 * only skips that block and the rest of the screen is still set up. The order matters where
	 * blocks share state: layout state is computed first, launchExtras is guaranteed non-null
	 * before listeners use it, and ptDialogsPref is assigned before the sequencer listener can
	 * fire.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			context = this;

			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			density = context.getResources().getDisplayMetrics().density;
			// Orientation is sampled once here; later rotations do not update it.
			portrait = context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels;

			// A positive code means the wide layout. If the device supports both layouts, the
			// user's stored toggle decides instead: with bit 0x20 set, "ptl" (default false) is
			// used directly; otherwise the layout is wide unless "ppl" is set.
			displayFlags = DeviceUtils.computeLayoutCode(((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), density);
			wideLayout = displayFlags > 0 ? true : false;
			if (wideLayout && (DeviceUtils.supportsBothLayouts(displayFlags))) {
				if ((displayFlags & 0x20) != 0) wideLayout = prefs.getBoolean("ptl", false);
				else wideLayout = !prefs.getBoolean("ppl", false);
			}

			// Lets the user's rotation choice govern this screen.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

			// detect chromeos
			try{
				isChromeOs = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
			}catch(Exception e){}

			// Must run before any findPreference call below, since every lookup resolves keys
			// against this hierarchy.
			addPreferencesFromResource(R.layout.setup);
			launchExtras = getIntent().getExtras();
			try{
				// The intent's string form is searched for a variant marker; "tdf" is tested
				// first, and the default stays "tdaw" when neither marker is present.
				if (getIntent().toString().indexOf("tdf") != -1) appVariant = "tdf";
				else if (getIntent().toString().indexOf("tdawb") != -1)	appVariant = "tdawb";
			}catch(Exception e){ }

			try {
				// When the activity was not started for a result, the caller is taken from the
				// intent's text: the part between "cmp=" and the first "/", so "cmp=a.b.c/.Main"
				// gives "a.b.c".
				callingPackage = getCallingPackage();
                if (callingPackage == null) {
                    callingPackage = getIntent().toString();
                    callingPackage = callingPackage.substring(callingPackage.indexOf("cmp=")+4, callingPackage.indexOf("/"));
                }
			} catch (Exception e) { }

			// Guarantees a bundle for all later putInt and putBoolean calls, which would otherwise
			// fail inside their try blocks.
			if(launchExtras == null) launchExtras = new Bundle();

			// Publishes this activity globally so code elsewhere can reach the open setup screen.
			ObjectTunnel.setupActivity = this;
		} catch (Exception ex) {
			// Only logs; setup continues with the following blocks.
			DeviceUtils.logIfVerbose(-1,  "onSetupInit: " );
			ex.printStackTrace();
		}

		nmjPref = findPreference("nmj");
		logPref = findPreference("log_enabled");
		dawMidiAssistPref = findPreference("daw_MIDI_config_assist");
		ccMidiAssistPref = findPreference("cc_MIDI_config_assist");
		midiInPref = (ListPreference)findPreference("MIDI_in");
		midiOutPref = (ListPreference)findPreference("MIDI_out");
		ccMidiOutPref = (ListPreference)findPreference("C_MIDI_out");
		ccMidiInPref = (ListPreference)findPreference("C_MIDI_in");
		// Copies the stored port indices into the result extras as ints, defaulting to 2 for port
		// 1 and 3 for port 2; a non-numeric stored value aborts the remaining copies in this
		// block.
		try{        // remember at least midi connections
			launchExtras.putInt         ("MIDI_in", Integer.parseInt(prefs.getString("MIDI_in", "2")));
			launchExtras.putInt         ("MIDI_out", Integer.parseInt(prefs.getString("MIDI_out", "2")));
			launchExtras.putInt         ("C_MIDI_in", Integer.parseInt(prefs.getString("C_MIDI_in", "3")));
			launchExtras.putInt         ("C_MIDI_out", Integer.parseInt(prefs.getString("C_MIDI_out", "3")));
		}catch(Exception e){}

		try {
			Preference pref = findPreference("bt");
			if(pref != null) {
				// Without Bluetooth, the whole category is removed; if removal fails or throws,
				// the single entry is only disabled.
				if(!ObjectTunnel.getMain().isBluetoothAvailable()) {
					try{
						Preference cat = findPreference("bt_cat");
						if(!getPreferenceScreen().removePreference(cat)) pref.setEnabled(false);
					}catch(Exception e){pref.setEnabled(false);}
				}else pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							// Does nothing when there is no adapter or it is switched off.
							// Otherwise, unless the scan mode is already 23 (the platform's
							// connectable-and-discoverable mode), it asks the system to make the
							// device discoverable for 300 seconds, then closes the setup screen
							// either way.
							BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
							if ((localBluetoothAdapter != null) && (localBluetoothAdapter.isEnabled())) {
							if (localBluetoothAdapter.getScanMode() != 23) {
								Intent enableScan = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
								enableScan.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								enableScan.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 300);
								startActivity(enableScan);
							}
							finish();
							}
						} catch(Exception ex) {}
						return true;
					}
				});
			}
		} catch(Exception e) { }

		try { // power mode prefs ----------------------------------------------------------
			// Written before the listener exists so the result carries -2 unless the user picks a
			// power mode.
			launchExtras.putInt    ("POWER_MODE", -2);
			final ListPreference pref = (ListPreference)findPreference("power_management");
			if(pref != null) {
				// Keeps the resource summary up to the last colon plus the following space, so
				// "Power: Normal" yields "Power: "; a summary ending in a colon is kept whole.
				final String summaryPrefix = pref.getSummary().toString().substring(0, pref.getSummary().toString().lastIndexOf(":") == pref.getSummary().length() - 1 ? pref.getSummary().length() : pref.getSummary().toString().lastIndexOf(":") + 2);
				String prefVal = pref.getValue().toString();
				// Replaces the stored value with its display entry; if no entry value matches, the
				// raw value is shown.
				for(int i = 0; i < pref.getEntryValues().length; i++) if(pref.getEntryValues()[i].equals(prefVal)) prefVal = pref.getEntries()[i].toString();
				pref.setSummary(summaryPrefix + prefVal);

				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pf, Object mode) {
						// The new mode must parse as an integer, and the extras are re-sent at
						// once so the caller gets it even if the user leaves with back.
						launchExtras.putInt("POWER_MODE", Integer.valueOf(mode.toString()));
						setResult(RESULT_OK, getIntent().putExtras(launchExtras));

						String newVals = mode.toString();
						for(int i = 0; i < pref.getEntryValues().length; i++) if(pref.getEntryValues()[i].equals(newVals)) newVals = pref.getEntries()[i].toString();
						pref.setSummary(summaryPrefix + newVals);
						return true;
					}
				});
			}

		}catch(Exception e) { }

		try { //doze menu item ----------------------------------------------------------
			final Preference dozeMnu = findPreference("doze");
			// Disabled below API 23 and on ChromeOS; if the key is missing the resulting exception
			// is caught and printed.
			if (android.os.Build.VERSION.SDK_INT < 23 || isChromeOs) dozeMnu.setEnabled(false);
			else {
				dozeMnu.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							Intent dozeIntent = new Intent();
							// Opens the system list of apps exempt from battery optimization.
							dozeIntent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
							context.startActivity(dozeIntent);
						}catch(Exception e){}
						return true;
					}
				});
			}
		}catch(Exception e) {e.printStackTrace();}

		try { //laf_skin --------------------------------------------------------------------
			final ListPreference pref = (ListPreference)findPreference("laf_skin");
			if(pref != null) {
				final Preference colorOptPref = findPreference("skinOptions");

				final String summaryPrefix = pref.getSummary().toString().substring(0, (pref.getSummary().toString().lastIndexOf(":") == pref.getSummary().length() - 1 ? pref.getSummary().length() : pref.getSummary().toString().lastIndexOf(":") + 2));
				String prefVal = pref.getValue().toString();
				for(int i = 0; i < pref.getEntryValues().length; i++) {
					if(pref.getEntryValues()[i].equals(prefVal)) prefVal = pref.getEntries()[i].toString();
				}
				pref.setSummary(summaryPrefix + prefVal);

				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pf, Object skin) {
						try{
							String newVals = skin.toString();
							for(int i = 0; i < pref.getEntryValues().length; i++)
								if(pref.getEntryValues()[i].equals(newVals)) newVals = pref.getEntries()[i].toString();
							pref.setSummary(summaryPrefix + newVals);

							// The color page depends on the active skin, so it is switched off
							// until the new skin has been applied.
							colorOptPref.setSummary("Contrast, Colors (Available after skin is set)");
							colorOptPref.setEnabled(false);
						} catch(Exception e) {e.printStackTrace();}
						return true;
					}
				});

				// The "skin_chosen" flag decides whether the color page is available. Without it,
				// the first click on the skin list records the flag and the color page is removed
				// for this session, so colors become editable on the next visit.
				if(prefs.contains("skin_chosen")) {
					colorOptPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							// The skin index is the position of the current value in the list, as
							// buildColorPrefs expects (0 or 1).
							try{buildColorPrefs(pref.findIndexOfValue(pref.getValue()));
							}catch(Exception e){e.printStackTrace();}
							return true;
						}
					});
				} else {
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							try{
								if(prefsEditor == null) prefsEditor = prefs.edit();
								prefsEditor.putBoolean("skin_chosen", true);
								prefsEditor.commit();
							} catch(Exception e) {}
							// Returning false lets the platform go on and open the list dialog.
							return false;
						}
					});

					// color options only become available once a skin has been chosen
					try{((PreferenceCategory)findPreference("laf_uistyle")).removePreference(colorOptPref);}
					catch(Exception e){}
				}
			}
		} catch(Exception e) { e.printStackTrace(); }

		try { //immersive modes ----------------------------------------------------------------------
			final ListPreference pref = (ListPreference)findPreference("immersive");
			// Removed below API 19; from API 28 on a device with a display cutout, a three-option
			// list replaces the resource entries, otherwise the resource entries stay.
			if (android.os.Build.VERSION.SDK_INT < 19) ((PreferenceCategory)findPreference("laf_uistyle")).removePreference(pref);
			else if (android.os.Build.VERSION.SDK_INT >= 28 && ObjectTunnel.hasCutout) {
				pref.setEntries(R.array.immersive_modes_notch28);
				pref.setEntryValues(new String[]{"0", "1", "2"});
				// The stored value is used directly as an index, which holds because the values
				// "0", "1", "2" equal their positions.
				if (!prefs.contains("immersive")) pref.setValueIndex(0);
				else pref.setValueIndex(Integer.parseInt(prefs.getString("immersive", "0")));

				immersiveMode = Integer.parseInt(pref.getValue());

				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pf, Object used) {
						try{
							final int newVal = Integer.parseInt(used.toString());
							// Warns when the old or the new mode has bit 2 set: 0 to 2 and 2 to 0
							// warn, 0 to 1 does not.
							if(((immersiveMode | newVal) & 2) != 0) Toast.makeText(context, "Changes to notch handling may require a relaunch.", Toast.LENGTH_SHORT).show();
							immersiveMode = Integer.parseInt(used.toString());
						} catch(Exception e) {}
						return true;
					}
				});
			}
		}catch(Exception e){e.printStackTrace();}

		try {		//daw_wtp -----------------------------------------------------------------------
			final ListPreference pref = (ListPreference)findPreference("daw_wtp");
			// The watch option is removed below API 18, when the wearable companion package is
			// absent, or in a free build whose feature flags have bit 0x1000 set; if removal fails
			// it is disabled.
			if(Build.VERSION.SDK_INT < 18 || !DeviceUtils.isPackageInstalled(context, "com.google.android.wearable.app") || (ObjectTunnel.isFree && (ObjectTunnel.featureFlags & 0x1000) != 0)) {
				if(!((PreferenceGroup)findPreference("laf_ia")).removePreference(pref)) pref.setEnabled(false);
			} else {
				// The stored value doubles as the entry index, and the entry goes on its own
				// summary line.
				appendSummaryValue(pref, "\n" + pref.getEntries()[Integer.valueOf(pref.getValue())].toString());

				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pf, Object mode) {
						final int modeVal = Integer.valueOf(mode.toString());
						appendSummaryValue(pref, "\n" + pref.getEntries()[modeVal].toString());

						// Values 3 and 4 open the action editor for DAW or MIDI actions; other
						// values only update the summary.
						if(modeVal > 2 && modeVal < 5)	showWearActionsDialog(modeVal);
						return true;
					}
				});
			}
		}catch(Exception e){}

		try {		//about TouchDAW -----------------------------------------------------------------------
			Preference pref = findPreference("about");
			if(pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try{
							String vString = "0.1";
							// Reads the version name of the installed build that matches the free
							// flag or the intent's variant marker; it stays "0.1" if that package
							// is not found.
							try{vString = ObjectTunnel.isFree ? getPackageManager().getPackageInfo("de.rennotro.tdf", 0).versionName : (getIntent().toString().indexOf("tdawb") != -1 ? getPackageManager().getPackageInfo("de.rennotro.tdawb", 0).versionName : getPackageManager().getPackageInfo("de.rennotro.tdaw", 0).versionName); }catch(PackageManager.NameNotFoundException nnf){}
							dialogBuilder = new AlertDialog.Builder(context);
							dialogBuilder.setTitle("TouchDAW " + vString);

							StringBuffer msg = new StringBuffer();
							msg.append("\u00A9"); 
							msg.append(" 2011-19 "); 
							msg.append("Example Studio, Example City\n\n"); 
							msg.append("Concept & code: A. Developer\n");
							msg.append("Graphics: design.example, A. Developer\n\n");
							msg.append("Manual, quickstart guide and help:\nwww.maker.example/tools/touchdaw"); 
							msg.append('\n').append('\n').append('\n');

							BufferedReader reader = null;
							try {
								// Appends the bundled privacy text asset line by line after the
								// credits.
								reader = new BufferedReader(new InputStreamReader(getAssets().open("privacy.txt")));
								String mLine;
								while ((mLine = reader.readLine()) != null) {
									msg.append(mLine).append('\n');
								}
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								reader.close();
							}
							
							dialogBuilder.setMessage(msg.toString());
							dialogBuilder.setPositiveButton("OK", null);
							AlertDialog dialp = dialogBuilder.show();

							Pattern trek = Pattern.compile("www.maker.example/tools/touchdaw");
							Linkify.addLinks((TextView)dialp.findViewById(android.R.id.message), trek, "https://");
						} catch(Exception e) {e.printStackTrace();}

						return true;
					}
				});
			}
		} catch(Exception e) {}

		try { //setup keymap -------------------------------------------------------------------------------------
			Preference pref = findPreference("keymap");
			if(pref != null)	pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				// Returns false once the mapper activity has started and true when starting it
				// threw.
				public boolean onPreferenceClick(Preference pref) {
					try{
						final Intent kbintent = new Intent(context, KeyboardMapper.class);
						startActivity(kbintent);
					} catch(Exception e) {e.printStackTrace();
						return true;
					}
					return false;
				}
			});
		} catch(Exception e) {}

		try { //setup gamepad map -------------------------------------------------------------------------------------
			Preference pref = findPreference("gamepadmap");
			if(pref != null) {
				// Removed below API 12; otherwise the click opens the gamepad mapper.
				if(Build.VERSION.SDK_INT < 12) getPreferenceScreen().removePreference(pref);
				else {
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference pref) {
							try{
								final Intent gpintent = new Intent(context, GamepadMapper.class);
								startActivity(gpintent);
							} catch(Exception e) {e.printStackTrace();
								return true;
							}
							return false;
						}
					});
				}
			}
		} catch(Exception e) {}

		try { //exit touchdaw -------------------------------------------------------------------------------------
			Preference pref = findPreference("exit");
			if(pref != null)	pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference pref) {
					try { try { ObjectTunnel.getMain().release(); } catch(Exception exD2){} } catch(Exception f2) {}
					try{
						// The "exit" flag in the result extras tells the caller to shut down once
						// this screen finishes.
						launchExtras.putBoolean 		("exit",true);
						setResult(RESULT_OK, getIntent().putExtras(launchExtras));
						try { ObjectTunnel.getMain().release(); } catch(NullPointerException exD2){}
						finish();
					} catch(Exception e) {e.printStackTrace();
					}
					return true;
				}
			});
		} catch(Exception e2) { }

		try { //get TouchDAW Full -------------------------------------------------------------------------------------
			Preference pref = findPreference("get_full");
			if(pref != null) {
				// Outside the free build the upgrade category is removed, or the entry is disabled
				// if removal fails.
				if(!ObjectTunnel.isFree) {
					try{
						final Preference catPref = findPreference("update_cat");
						if(!getPreferenceScreen().removePreference(catPref)) pref.setEnabled(false);
					}catch(Exception e){pref.setEnabled(false);}
				}else{
					String installer = "unknown";
					try {
						// An installer name containing "amazon" selects the alternative store only
						// when its shopping app is installed; any other installer that is neither
						// of the two named ones also selects it when either of that store's apps
						// is present.
						installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
						if (installer != null) {
							if (installer.toLowerCase().indexOf("amazon") != -1 && DeviceUtils.isPackageInstalled(context, "com.amazon.mShop.android")) amazonStore = true;
							else if ((installer.toLowerCase().indexOf("google") == -1) && (installer.toLowerCase().indexOf("renberel") == -1) && (DeviceUtils.isPackageInstalled(context, "com.amazon.mShop.android") || DeviceUtils.isPackageInstalled(context, "com.amazon.venezia"))) amazonStore = true;
						}
					}catch(Exception e){}
					// With no known installer, a device whose model name contains "kindle" and
					// that lacks the default store app also uses the alternative store.
					if ((installer == null || installer.equals("unknown")) && (android.os.Build.MODEL.toLowerCase().indexOf("kindle") != -1) && !DeviceUtils.isPackageInstalled(context, "com.android.vending")) {
						amazonStore = true;
					}

					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							try{
								Intent updIntent;
								if(amazonStore){
									updIntent = DeviceUtils.isPackageInstalled(context, "com.amazon.mShop.android") ? new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?asin=YOUR_ASIN")) : new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=de.rennotro.tdaw"));

								}else updIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.rennotro.tdaw"));
								startActivity(updIntent);
								// After handing off to the store, the main side is released and
								// this screen closes.
								ObjectTunnel.getMain().release();
								finish();
								return true;
							} catch(Exception e){e.printStackTrace();}
							return false;
						}
					});
					if(amazonStore) pref.setSummary("Download the unlimited version of TouchDAW from Amazon Appstore");
				}
			}
		} catch(Exception ex2) {}

		try { //laf_lay ----------------------------------------------------------------------------------------------
			PreferenceGroup laf_lay = (PreferenceGroup)findPreference("laf_lay");

			// Without both-layout support, the narrow layout drops the whole layout group and the
			// wide layout drops both toggles. With support, only the toggle matching bit 0x20
			// remains, the same bit that chose between "ptl" and "ppl" when wideLayout was
			// computed.
			if(!DeviceUtils.supportsBothLayouts(displayFlags)) {
				if(!wideLayout) ((PreferenceScreen)findPreference("laf")).removePreference(laf_lay);
				else {
					laf_lay.removePreference(findPreference("ppl"));
					laf_lay.removePreference(findPreference("ptl"));
				}
			} else {
				if((displayFlags & 0x20) != 0) laf_lay.removePreference(findPreference("ppl"));
				else laf_lay.removePreference(findPreference("ptl"));
			}
		} catch(Exception ex){}

		try { // bank switches ----------------------------------------------------------------------------------------------
			CheckBoxPreference pref = (CheckBoxPreference)findPreference("show_bank_switches");
			// Bank switch buttons only apply to the wide layout.
			if(pref != null && !wideLayout) {
				try{
					final PreferenceCategory cat = (PreferenceCategory)findPreference("laf_lay");
					if(!cat.removePreference(pref)) pref.setEnabled(false);
				}catch(Exception e){pref.setEnabled(false);}
			}
		} catch(Exception e) { }

		try { // portrait layout ----------------------------------------------------------------------------------------------
			final ListPreference pref = (ListPreference)findPreference("portrait_layout");
			// Only the wide layout offers a portrait arrangement; a change sets "ptLayoutChanged"
			// in the result extras.
			if(!wideLayout) {
				final PreferenceCategory cat = (PreferenceCategory)findPreference("laf_lay");
				if(!cat.removePreference(pref)) pref.setEnabled(false);
			} else {
				appendSummaryValue(pref, pref.getEntries()[Integer.valueOf(prefs.getString("portrait_layout", "0"))].toString());

				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pf, Object selection) {
						try {
							launchExtras.putInt("ptLayoutChanged", 1);
							setResult(RESULT_OK, getIntent().putExtras(launchExtras));
							appendSummaryValue(pref, pref.getEntries()[Integer.valueOf(selection.toString())].toString());
						}catch(Exception e) {}
						return true;
					}
				});
			}
		} catch(Exception ex){}

		try { //or_lock ----------------------------------------------------------------------------------------------
			Preference pref = findPreference("or_lock");
			// When system auto-rotate is off, the app-level orientation lock cannot take effect,
			// so it is disabled with an explanation.
			if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
				pref.setEnabled(false);
				pref.setSummary("Locked on system level");
			}
		}catch(Exception e){e.printStackTrace();}

		try { //bbai entries ----------------------------------------------------------------------------------------------
			final ListPreference bbai = (ListPreference)findPreference("bbai");
			// The stored value is the entry index; the wide layout swaps in its own entries, and
			// an index beyond them falls back to 0, so a stored 5 with four entries shows entry 0.
			final int chosenIndex = Integer.parseInt(prefs.getString("bbai", "0"));
			if(wideLayout) {
				bbai.setEntries(getResources().getStringArray(R.array.bbas));
			}
			int bbaIx = chosenIndex >= bbai.getEntries().length ? 0 : chosenIndex;
			bbai.setSummary(bbai.getEntries()[bbaIx] + ".");

			bbai.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference prefBI, Object choice) {
					try{
						// The listener ignores its argument and uses the captured list.
						prefBI = bbai;
						int newVal = Integer.parseInt(choice.toString());
						prefBI.setSummary(((ListPreference)prefBI).getEntries()[newVal] + ".");
					}catch(Exception e){}
					return true;
				}
			});
		} catch(Exception e) { e.printStackTrace();}

		try { // start screen ----------------------------------
			final ListPreference startScreenPref = (ListPreference)findPreference("startscreen");
			// Same scheme as above: wide-layout entries and an out-of-range index reset to 0 for
			// the summary only.
			final int chosenIndex = Integer.parseInt(prefs.getString("startscreen", "0"));
			if(wideLayout) {
				startScreenPref.setEntries(getResources().getStringArray(R.array.tabletscreens));
			}
			int ssIx = chosenIndex >= startScreenPref.getEntries().length ? 0 : chosenIndex;
			startScreenPref.setSummary(startScreenPref.getEntries()[ssIx]);

			startScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference prefSS, Object choice) {
					try{
						prefSS = startScreenPref;
						int newVal = Integer.parseInt(choice.toString());
						prefSS.setSummary(((ListPreference)prefSS).getEntries()[newVal]);
					}catch(Exception e){}
					return true;
				}
			});
		} catch(Exception e) { e.printStackTrace();}

		try { //remote settings
			final ListPreference rtpRemote = (ListPreference)findPreference("rtp_remote_flags");
			final int chosenIndex = Integer.parseInt(prefs.getString("rtp_remote_flags", "0"));
			// A positive index shows its entry on a new line; 0 shows "-".
			if(chosenIndex > 0) appendSummaryValue(rtpRemote, "\n" + rtpRemote.getEntries()[chosenIndex]);
			else appendSummaryValue(rtpRemote, "-");

			rtpRemote.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference prefBI, Object choice) {
					try{
						int newVal = Integer.parseInt(choice.toString());
						if(newVal > 0) appendSummaryValue(rtpRemote, "\n" + rtpRemote.getEntries()[newVal]);
						else appendSummaryValue(rtpRemote, "-");

						// The value is committed here, before updateIO(-1, -1, -1) is called, so
						// the stored flags are current when the IO update runs rather than only
						// after the listener returns.
						if(prefsEditor == null) prefsEditor = prefs.edit();

						prefsEditor.putString("rtp_remote_flags", choice.toString());
						prefsEditor.commit();
						ObjectTunnel.getMain().updateIO(-1,-1,-1);
					}catch(Exception e){}
					return true;
				}
			});
		} catch(Exception e) { e.printStackTrace();}


		try { //nmj/mhb/mnet ---------------------------------------------------------------------------------------------------------------
			// The configuration dialog opens only after the user confirms the warning; the click
			// returns false.
			nmjPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					try{
						AlertDialog.Builder warning = new AlertDialog.Builder(context);
						warning.setMessage(R.string.nmj_warning);
						warning.setTitle("Warning!");
						warning.setPositiveButton("Never mind", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface p1, int p2) {
								Intent nmjIntent = new Intent(getApplication(), NMJConfigDialog.class);
								startActivity(nmjIntent);
							}
						});
						warning.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface p1, int p2) {
							}
						});
						warning.show();
					} catch(Exception e) { }
					return false;
				}
			});
		}catch(Exception ex){}

		try {
			final Preference pref = (Preference)findPreference("mnet_cfg");
			final PreferenceGroup nmjPrefs = (PreferenceGroup)findPreference("nmjSetup");
			// The entry stays only when the helper package is installed and at least one channel
			// has mode 32, a non-null IP and a port above 0.
			if(!DeviceUtils.isPackageInstalled(context, "de.rennotro.mhb")) {
				if(!nmjPrefs.removePreference(pref)) pref.setEnabled(false);
			} else {
				int fglobSize = MidiSupport.getNumChannels(),instCount = 0;
				for(int i = 0;i < fglobSize;i++) if(MidiSupport.getMode(i) == 32 && MidiSupport.getIP(i) != null && MidiSupport.getPort(i) > 0) instCount++;
				if(instCount > 0) {
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							try{
								ArrayList<String> mnetInstances = new ArrayList<String>();
								int fglobSize = MidiSupport.getNumChannels();
								// Channels are collected again at click time as "ip:port" strings;
								// if none are left, a message is shown and the entry is removed or
								// disabled.
								for(int i = 0;i < fglobSize;i++) if(MidiSupport.getMode(i) == 32 && MidiSupport.getIP(i) != null && MidiSupport.getPort(i) > 0) mnetInstances.add(MidiSupport.getIP(i) + ':' + MidiSupport.getPort(i));
								if(mnetInstances.size() == 0) {
									new AlertDialog.Builder(context).setMessage("No more driver instances present!").setTitle("Oops").show();
									if(!nmjPrefs.removePreference(pref)) pref.setEnabled(false);
									return true;
								}
								// The helper app's own launcher intent receives the list, and
								// setup closes after starting it.
								final Intent midiPickerIntent = getPackageManager().getLaunchIntentForPackage("de.rennotro.mhb");
								midiPickerIntent.putStringArrayListExtra("mnet_ips", mnetInstances);
								startActivity(midiPickerIntent);
								finish();
							} catch(Exception e) {
								return false;
							}
							return true;
						}
					});
				} else if(!nmjPrefs.removePreference(pref)) pref.setEnabled(false);
			}

			//p2p screen 
			if (android.os.Build.VERSION.SDK_INT < 18 || (!DeviceUtils.isPackageInstalled(context, "de.rennotro.midifi") && !prefs.getBoolean("midifi_seen", false))) nmjPrefs.removePreference(findPreference("p2pscreen"));
		} catch(Exception e) {

		}

		//activate logging code, email log --------------------------------------------------------------------------------
		try{
			logPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference pref, Object selection) {
					try {
						// Unchecking offers the log file for sending when it is longer than 1000
						// bytes, then turns logging off in both components. Checking shows an
						// explanation whose Cancel button unchecks the box again.
						final boolean mode = Boolean.valueOf(selection.toString());
						if(!mode) {
							try{
								final File logFile  = new File(getExternalFilesDir(null).getAbsolutePath() + "/tdaw_log.txt");
								if(logFile.length() > 1000) {
									Intent emailIntent = new Intent();
									emailIntent.setAction(Intent.ACTION_SEND);
									// The file is shared through a FileProvider content URI whose
									// authority is the package name plus ".provider", with read
									// permission granted to the receiving app.
									emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".provider", logFile));
									emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@maker.example"});
									emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TouchDAW log");
									emailIntent.setType("message/rfc822");
									context.startActivity(Intent.createChooser(emailIntent, "Send Log"));
								} else new AlertDialog.Builder(context).setMessage("The created file seems to be too short to contain any information of value. Please try again.").setTitle("Would send log, but...").setPositiveButton("Ok", null).show();

								// Logging is switched off whether or not the file was long enough
								// to send.
								DeviceUtils.setLogLevel(0);
								MidiSupport.setDebugLevel(0);					// stop logging
								return true;
							} catch(Exception e) {
								e.printStackTrace();
							}
						} else {
							try{
								AlertDialog.Builder warning = new AlertDialog.Builder(context);
								warning.setMessage("The app will begin to log its activity on the next start. You may want to disconnect and relaunch now.\n\nOnce you disable the log option again, you will be asked for permission to email the log file.\n\nPlease add a brief description of the problem you want to demonstrate before sending.");
								warning.setTitle("Logging enabled");
								warning.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface p1, int p2) {
									}
								});
								warning.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface p1, int p2) {
										try{
											((CheckBoxPreference)logPref).setChecked(false);
										} catch(Exception e) { e.printStackTrace(); }
									}
								});
								warning.show();
							} catch(Exception e) {
							}

							return true;
						}
						return true;
					} catch(Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}

		// system info display ----------------------------------------------------------
		try{
			findPreference("sysinfo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference pref) {
					// Builds a text report of version, layout, local addresses, Android and
					// library versions, device and display, then shows it; the click returns
					// false.
					String vString = "0.1";
					try{
						vString = ObjectTunnel.isFree ? getPackageManager().getPackageInfo("de.rennotro.tdf", 0).versionName : (getIntent().toString().indexOf("tdawb") != -1 ? getPackageManager().getPackageInfo("de.rennotro.tdawb", 0).versionName : getPackageManager().getPackageInfo("de.rennotro.tdaw", 0).versionName); 
					}catch(PackageManager.NameNotFoundException nnf){}

					dialogBuilder = new AlertDialog.Builder(context);
					dialogBuilder.setTitle("System info");

					StringBuffer msg = new StringBuffer(); 
					if(ObjectTunnel.isFree) msg.append("TouchDAW free " + vString+'\n');
					else msg.append("TouchDAW " + vString+'\n');
					if(!wideLayout) msg.append("(PocketControl)\n\n");
					else msg.append('\n');
					String[] addrs;
					try{
						if((addrs = DeviceUtils.getNetworkAddresses()) == null || addrs.length == 0) msg.append("No network!\n");
						else {
							msg.append("Local addresses:\n");
							for (int i = 0; i < addrs.length; i++) {
								if (addrs[i].indexOf("192.168.43.1") != -1 && addrs[i].substring(addrs[i].lastIndexOf(".") + 1).length() == 1) msg.append(addrs[i]).append(" (Hotspot)\n");
								else if (addrs[i].indexOf("192.168.1.1") != -1 && addrs[i].substring(addrs[i].lastIndexOf(".") + 1).length() == 1) {
									try{
										WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
										if(wifi != null && !wifi.isWifiEnabled()) msg.append(addrs[i]).append(" (Hotspot)\n");
									}catch(Exception e){}
								}
								else if(Build.VERSION.SDK_INT < 23 || addrs[i].indexOf("Bluetooth") == -1) msg.append(addrs[i]+'\n');
							}
						}
						msg.append('\n');
					}catch(Exception e){}
					try{
							msg.append("Android: ");
							msg.append(Build.VERSION.RELEASE+" (Api "+Build.VERSION.SDK_INT+')'+'\n');
							if(Build.VERSION.SDK_INT >= 23) {
								try{
									// The MIDI service is looked up by name and by class; only
									// when both are null is the lack of MIDI support reported.
									if (context.getSystemService("midi") == null && context.getSystemService(MidiManager.class) == null) msg.append("No android.media.midi support!\n");
								}catch(Exception e){}
							}
							msg.append("nmj: ");
							msg.append(MidiSupport.getVersion()+'\n');
							msg.append('\n');

							String manufacturer = Build.MANUFACTURER;
							// Capitalizes the first letter of the manufacturer, so "acme" becomes
							// "Acme".
							msg.append(manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1)+' '+Build.MODEL+'\n');
							msg.append(Build.BOARD+" / "+Build.DISPLAY+'\n');
							msg.append('\n');
							try{msg.append(DeviceUtils.describeDisplay(((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), density)+'\n');}catch(Exception e){}

						dialogBuilder.setMessage(msg.toString());
						dialogBuilder.setPositiveButton("OK", null);
						dialogBuilder.show();
					} catch(Exception e){}
					return false;
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}

		try{        // sequencer preferences -----------------------------------

			final ListPreference sequencerPref = (ListPreference)findPreference("sequencer");

			// Finds the position of the current value among the entry values, staying at 0 if none
			// matches.
			int check = Integer.valueOf(sequencerPref.getValue()), seqIndex = 0;
			for(int i = 0; i < sequencerPref.getEntryValues().length; i++) {
				if(Integer.valueOf(sequencerPref.getEntryValues()[i].toString()) == check) {
					seqIndex = i;
					break;
				}
			}

			// In the wide layout, files in "daw_profiles" whose base name matches a built-in
			// profile name are counted and skipped; the rest are appended after the resource
			// entries, followed by "Edit selected". With 10 entries and 3 files, one of them built
			// in, the array has 13 slots: two custom names at 10 and 11 and "Edit selected" at 12.
			// A missing directory makes list() null, and the exception leaves the entries as they
			// were.
			if(wideLayout) { // add custom profiles from the daw_profiles directory
				try{
					File f, parent = getExternalFilesDir(null);
					f = new File(parent, "daw_profiles");
					if(f.list().length > 0) {
						int builtInCount = 0;
                        String[] fileNames = f.list();
						for(int i=0;i<fileNames.length;i++) {
							// Matching against built-in names uses the text up to the first dot,
							// while the displayed name cuts at the last dot, so "My.Daw.xml" is
							// matched as "My" and shown as "My.Daw".
							final String cleanName = fileNames[i].indexOf(".") != -1 ? fileNames[i].substring(0, fileNames[i].indexOf(".")) : fileNames[i];
							for(int j=0;j<DefaultProfiles.NAMES.length;j++) {
								if(cleanName.equalsIgnoreCase(DefaultProfiles.NAMES[j])) {
									builtInCount++;
									break;
								}
							}
						}

						String[] dawEntries = new String[sequencerPref.getEntries().length + fileNames.length - builtInCount +1];
						System.arraycopy(sequencerPref.getEntries(), 0, dawEntries, 0, sequencerPref.getEntries().length);
						for(int i = 0, j = 0; i < fileNames.length; i++) {
							final String cleanName = fileNames[i].indexOf(".") != -1 ? fileNames[i].substring(0, fileNames[i].indexOf(".")) : fileNames[i];
							boolean builtIn = false;
							for(int l=0;l<DefaultProfiles.NAMES.length;l++) {
								if(cleanName.equalsIgnoreCase(DefaultProfiles.NAMES[l])) {
									builtIn = true;
									break;
								}
							}
							if(!builtIn) {
								dawEntries[sequencerPref.getEntries().length + j] = fileNames[i].substring(0, fileNames[i].indexOf(".") < 0 ? fileNames[i].length() : fileNames[i].lastIndexOf("."));
								j++;
							}
						}
						dawEntries[dawEntries.length - 1] = "Edit selected";
						sequencerPref.setEntries(dawEntries);
					}
				}catch(Exception e) { }
			}

			// No summary is set when the current position is the last entry.
			if(seqIndex < sequencerPref.getEntries().length -1) sequencerPref.setSummary(sequencerPref.getEntries()[seqIndex].toString());

			sequencerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference pref, Object dawId) {
						// The new value is compared as a number with the last entry index; in the
						// wide layout that position means "Edit selected".
						int daw = Integer.valueOf(dawId.toString());

						if(wideLayout) {
							try{
								// Editing opens only for the DAW that is currently loaded;
								// otherwise a dialog offers to close setup. Both paths return
								// false, so the stored sequencer value does not change.
								if(daw == sequencerPref.getEntries().length - 1) {
									int seqDaw = Integer.parseInt(sequencerPref.getValue()), applicationDaw = ObjectTunnel.getDaw().getDawId();
									int midimetas =  applicationDaw == 17  ? ObjectTunnel.getDaw().getProfileIndex() : -1;

									// Editing needs the selected DAW to be the one running. For
									// DAW id 17, a sequencer value offset from 17 by the profile
									// offset also counts as loaded.
									if(seqDaw != applicationDaw && (!(applicationDaw == 17) || (seqDaw - applicationDaw != midimetas))) {
										new AlertDialog.Builder(context)
										.setTitle("TouchDAW").setMessage("The new DAW must have been loaded before its profile can be edited. ")
										.setPositiveButton("Exit setup & load DAW", new DialogInterface.OnClickListener()
										{public void onClick(DialogInterface di, int which) { try{di.dismiss();}catch(Exception e){} try{finish();}catch(Exception e){}}}).create().show();
										return false;
									} else {
										Intent i = new Intent(context, XMLEditor.class);
										// The editor gets the loaded profile's public name with
										// ".xml" appended, and setup closes.
										i.putExtra("XML", ObjectTunnel.getDaw().getPublicProfileName() + ".xml");
										context.startActivity(i);

										finish();
										return false;
									}
								}
							} catch(Exception ei) {
								return false;
							}
						}

						// The chosen DAW id goes into the result extras and is sent at once.
						launchExtras.putInt	    ("SEQUENCER", daw);
						setResult(RESULT_OK, getIntent().putExtras(launchExtras));

							// Selecting DAW 2 checks auto-detect and any other DAW clears it; DAW
							// 10 sets the encoder click action to index 0, all others to index 1.
							try{((CheckBoxPreference)findPreference("mcu_auto_detect")).setChecked(daw == 2);
							((ListPreference)findPreference("enc_click_action")).setValueIndex(daw == 10 ? 0 : 1);
							}catch(Exception e){}
							try{
								if(ptDialogsPref != null) {
									PreferenceGroup g = (PreferenceGroup)findPreference("dawSetup");
									// Same rule as the initial setup: the PT dialog option is
									// shown only for DAW 3 or 11 in the narrow layout.
									if((daw == 3 || daw == 11) && !wideLayout) g.addPreference(ptDialogsPref);
									else if(!g.removePreference(ptDialogsPref)) ptDialogsPref.setEnabled(false);
								}
								daw = Integer.valueOf(dawId.toString());
								int selIndex = 0;
								for(int i = 0; i < sequencerPref.getEntryValues().length; i++) {
									if(Integer.valueOf(sequencerPref.getEntryValues()[i].toString()) == daw) {
										selIndex = i;
										break;
									}
								}
								// The summary uses the position of the new value among the entry
								// values, falling back to the first entry.
								sequencerPref.setSummary(sequencerPref.getEntries()[selIndex].toString());
							}catch(Exception e){}

							return true;
				}
			});
		}catch(Exception e) { }

		try{ // DAW port MIDI configuration ------------------------------------------------------------------------------
			final Preference dawMidiAssist = findPreference("daw_MIDI_config_assist");
			// A negative stored input port leaves the resource summary unchanged.
			if(Integer.valueOf(prefs.getString("MIDI_in", "2")) >= 0) {
				try{
					int inChan =  Integer.valueOf(prefs.getString("MIDI_in", "2")), outChan = Integer.valueOf(prefs.getString("MIDI_out", "2"));
					// If neither stored port has bit 0x10000 set, the summary is the input channel
					// name; a name containing "ulticast" shows input and output names on two
					// lines, and modes 1 and 6 use the detailed session description. Otherwise the
					// stored "mmw_daw" text is shown, and an unavailable channel shows a warning.
					if((inChan & 0x10000) == 0 && (outChan & 0x10000) == 0) {
						dawMidiAssist.setSummary(MidiSupport.getName(inChan));
						if(dawMidiAssist.getSummary().toString().indexOf("ulticast") != -1) dawMidiAssist.setSummary(MidiSupport.getName(inChan) + '\n' + MidiSupport.getName(outChan));
						else if(MidiSupport.getMode(inChan) == 1 || MidiSupport.getMode(inChan) == 6) {
							dawMidiAssist.setSummary(describeConnection(inChan));
						}
					} else dawMidiAssist.setSummary(prefs.getString("mmw_daw", "Unknown"));
				}catch(ChannelUnavailableException notFound){dawMidiAssist.setSummary("! Channel not available !");}
			}
			// The longer title is used when displayFlags is non-zero without bit 0x20, or whenever
			// the screen was not portrait.
			if((displayFlags != 0 && (displayFlags & 0x20) == 0) || !portrait) {
				try{dawMidiAssist.setTitle("Port 1    ( App \u21C4 DAW Remote Control IO )");}
				catch(Exception e){}
			}
			dawMidiAssist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Opens the picker for port index 0, passing the stored input and output of
					// both ports and the main side's connectivity.
					try { MidiChannelPicker.create(context.getApplicationContext(), new MidiChannelPicker.ChannelChooserListener() {
							public void onChannelChosen(int availableAdapter, int selection, int inPort, int outPort, int adapterIndex) {
								try{
									// A negative selection means the picker was abandoned, and
									// setup closes.
									if(selection < 0) {finish();return;}
									DeviceUtils.logIfVerbose(2, "setup chosen " + inPort + " " + outPort + " ifc " + adapterIndex + " avail " + availableAdapter + " con " + selection);
									// Only selection 0 with both ports non-negative is applied:
									// the choice goes into the extras and prefs, the result is
									// sent, the summary is refreshed and setup closes.
									if(selection == 0 && inPort >= 0 && outPort >=0) {
										launchExtras.putInt("CONNECTION", 1);
										launchExtras.putInt("MIDI_IN",  inPort);
										launchExtras.putInt("MIDI_OUT", outPort);
										launchExtras.putInt("IFC", adapterIndex);
										launchExtras.putInt("CONNECTIVITY", availableAdapter);

										if(prefsEditor == null) prefsEditor = prefs.edit();
										prefsEditor.putString("MIDI_in", String.valueOf(inPort));
										prefsEditor.putString("MIDI_out", String.valueOf(outPort));
										prefsEditor.commit();

										setResult(RESULT_OK, getIntent().putExtras(launchExtras));

										if((inPort & 0x10000) == 0 && (outPort & 0x10000) == 0) {
											dawMidiAssist.setSummary(MidiSupport.getName(Integer.valueOf(prefs.getString("MIDI_in", "2"))));
											if(dawMidiAssist.getSummary().toString().indexOf("ulticast") != -1) dawMidiAssist.setSummary(MidiSupport.getName(Integer.valueOf(prefs.getString("MIDI_in", "2"))) + '\n' + MidiSupport.getName(Integer.valueOf(prefs.getString("MIDI_out", "2"))));
											else if(MidiSupport.getMode(inPort) == 1 || MidiSupport.getMode(inPort) == 6) dawMidiAssist.setSummary(describeConnection(inPort));
										} else dawMidiAssist.setSummary(prefs.getString("mmw_daw", "Unknown"));

										finish();
									}
								} catch(Exception e) { }
							}
							public void onChannelTest(int channel, int length) {
								// A zero length stops tester slot 0; otherwise the channel is
								// tested in the first two argument positions, while port 2 uses
								// the last two.
								if(length == 0) ObjectTunnel.getMain().channelTester.stop(0);
								else { try{ObjectTunnel.getMain().channelTester.start(channel, channel, -1, -1, ObjectTunnel.getMain().testListener);}catch(Exception e){}}
							}
							public void onDismissed() {
							}
						}).show(context, 0, -1, new int[]{Integer.valueOf(prefs.getString("MIDI_in", "2")), Integer.valueOf(prefs.getString("C_MIDI_in", "3"))}, new int[]{Integer.valueOf(prefs.getString("MIDI_out", "2")), Integer.valueOf(prefs.getString("C_MIDI_out", "3"))}, ObjectTunnel.getMain().connectivity);
					} catch(Exception e) {try{e.printStackTrace();}catch(Exception ex2){ex2.printStackTrace();}}

					return true;
				}
			});
		} catch(Exception ex) { }

		try{ // show PT dialogs --------------------------------------------------------------------------------------------
			// The PT dialog option is removed unless the narrow layout is used with stored DAW 3
			// or 11.
			ptDialogsPref = (CheckBoxPreference)findPreference("show_pt_dialogs");
				PreferenceGroup g = (PreferenceGroup)findPreference("dawSetup");
				int daw = Integer.valueOf(prefs.getString("sequencer", "0"));
				if(wideLayout || !(daw == 3 || daw == 11)) {
					if(!g.removePreference(ptDialogsPref)) ptDialogsPref.setEnabled(false);
				}
		} catch(Exception e) { e.printStackTrace();}

		try{ // enc_click_action --------------------------------------------------------------------------------------------
			final ListPreference encClickPref = (ListPreference)findPreference("enc_click_action");
			if(encClickPref != null) {
				if (wideLayout) {
					PreferenceGroup g = (PreferenceGroup)findPreference("encoders");
					if(!g.removePreference(encClickPref)) encClickPref.setEnabled(false);
				} else {
					// A stored "-1" means no explicit choice yet, so the value is derived from the
					// stored sequencer: DAW 10 gives "0", any other gives "1".
					String encClick = prefs.getString("enc_click_action", "-1");		// use sequencer setting as default, if no explicit setting has been found
					if(encClick.equals("-1")) encClickPref.setValue(Integer.valueOf(prefs.getString("sequencer", "0")) == 10 ? "0" : "1");
				}
			}
		} catch(Exception ex) { }

		try{ // velocity / touch sensitivity -----------------------------------------------------------------------------------
			final ListPreference velocityPref = (ListPreference)findPreference("enc_velocity");
			if(velocityPref != null) {
				// The stored value is used directly as the entry index for the summary.
				appendSummaryValue(velocityPref, velocityPref.getEntries()[Integer.valueOf(prefs.getString("enc_velocity", "0"))].toString());

				velocityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object selection) {
						try{
							// Re-sends the unchanged extras, which still marks the result as OK so
							// the caller reloads settings.
							setResult(RESULT_OK, getIntent().putExtras(launchExtras));
							appendSummaryValue(velocityPref, velocityPref.getEntries()[Integer.valueOf(selection.toString())].toString());
						}catch(Exception e){}
						return true;
					}
				});
			}
		} catch(Exception ex) { }

		try{ // mixer selection -----------------------------------------------------------------------------------
			final ListPreference mixselectsPref = (ListPreference)findPreference("mixer_selects");
			if(mixselectsPref != null) {
				appendSummaryValue(mixselectsPref, mixselectsPref.getEntries()[Integer.valueOf(prefs.getString("mixer_selects", "2"))].toString());

				mixselectsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object selection) {
						try{
							setResult(RESULT_OK, getIntent().putExtras(launchExtras));
							appendSummaryValue(mixselectsPref, mixselectsPref.getEntries()[Integer.valueOf(selection.toString())].toString());
						}catch(Exception e){}
						return true;
					}
				});
			}
		} catch(Exception ex) { }

		try { // fader calibration ----------------------------
			findPreference("fader_calibrate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// The "CALIBRATE" flag is returned and setup closes so the caller can start
					// calibration.
					launchExtras.putInt("CALIBRATE", 1);
					setResult(RESULT_OK, getIntent().putExtras(launchExtras));
					try{finish();	
					}catch(Exception e){}
					return false;
				}
			});
		} catch(Exception ex) { }

		try { // Daw Reset ----------------------------
			findPreference("daw_reset").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Reloads the profile in place without closing setup.
					try{ObjectTunnel.getMain().reloadDawProfile();
					}catch(Exception e){}
					return false;
				}
			});
		} catch(Exception ex) { }

		try { //cc_MIDI_Config_Assist ---------------------------------------------------------------------
			Preference ccMidiAssist = findPreference("cc_MIDI_config_assist");

			try{
				// Same summary rules as port 1, using the "C_" port keys and the stored "mmw_midi"
				// text.
				int inChan = Integer.valueOf(prefs.getString("C_MIDI_in", "3")), outChan = Integer.valueOf(prefs.getString("C_MIDI_out", "3"));
				if((inChan & 0x10000) == 0 && (outChan & 0x10000) == 0) {
					ccMidiAssist.setSummary(MidiSupport.getName(inChan));
					if(ccMidiAssist.getSummary().toString().indexOf("ulticast") != -1) ccMidiAssist.setSummary(MidiSupport.getName(inChan) + '\n' + MidiSupport.getName(outChan));
					else if(MidiSupport.getMode(inChan) == 1 || MidiSupport.getMode(inChan) == 6)	ccMidiAssist.setSummary(describeConnection(inChan));
				} else ccMidiAssist.setSummary(prefs.getString("mmw_midi", "Unknown"));
			}catch(ChannelUnavailableException notFound){ccMidiAssist.setSummary("! Channel not available !");}
			// Same title condition as port 1.
			if((displayFlags != 0 && (displayFlags & 0x20) == 0) || !portrait) {
				try{ccMidiAssist.setTitle("Port 2    ( App \u21CC VSTi, Hardware etc. )");}
				catch(Exception e){}
			}

			ccMidiAssist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					try { MidiChannelPicker.create(context.getApplicationContext(), new MidiChannelPicker.ChannelChooserListener() {
							public void onChannelChosen(int availableAdapter, int selection, int inPort, int outPort, int adapterIndex) {
								try{
									if(selection < 0) {finish();return;}

									DeviceUtils.logIfVerbose(1, "setup cc chosen, i: " + inPort + " o:" + outPort  + ' ' + selection);

									// Port 2 is applied for selection 1 when the output is
									// non-negative; a negative input is still stored.
									if(selection == 1 && outPort >=0) {
										launchExtras.putInt("CONNECTION", 2);
										launchExtras.putInt("C_MIDI_IN",  inPort);
										launchExtras.putInt("C_MIDI_OUT", outPort);
										launchExtras.putInt("IFC", adapterIndex);
										launchExtras.putInt("CONNECTIVITY", availableAdapter);

										if(prefsEditor == null) prefsEditor = prefs.edit();
										prefsEditor.putString("C_MIDI_in", String.valueOf(inPort));
										prefsEditor.putString("C_MIDI_out", String.valueOf(outPort));
										prefsEditor.commit();

										setResult(RESULT_OK, getIntent().putExtras(launchExtras));

										if((inPort & 0x10000) == 0 && (outPort & 0x10000) == 0) {
											ccMidiAssist.setSummary(MidiSupport.getName(inPort));
											if(ccMidiAssist.getSummary().toString().indexOf("ulticast") != -1) ccMidiAssist.setSummary(MidiSupport.getName(inPort) + '\n' + MidiSupport.getName(outPort));
											else if(MidiSupport.getMode(inPort) == 1 || MidiSupport.getMode(inPort) == 6)	ccMidiAssist.setSummary(describeConnection(inPort));
										} else ccMidiAssist.setSummary(prefs.getString("mmw_midi", "Unknown"));

										finish();
									}
								} catch(Exception e) { }
							}
							public void onChannelTest(int channel, int length) {
								// A zero length stops tester slot 1; otherwise the channel fills
								// the last two argument positions.
								if(length == 0) ObjectTunnel.getMain().channelTester.stop(1);
								else{
									try{ObjectTunnel.getMain().channelTester.start(-1, -1, channel, channel, ObjectTunnel.getMain().testListener);}catch(Exception e){}
								}
							}
							public void onDismissed() {
							}
						}).show(context, 1, -1, new int[]{Integer.valueOf(prefs.getString("MIDI_in", "2")), Integer.valueOf(prefs.getString("C_MIDI_in", "3"))}, new int[]{Integer.valueOf(prefs.getString("MIDI_out", "2")), Integer.valueOf(prefs.getString("C_MIDI_out", "3"))}, ObjectTunnel.getMain().connectivity);
					} catch(Exception e) {
						try{
							e.printStackTrace();
						}catch(Exception ex2){ex2.printStackTrace();}
					}

					return true;
				}
			});
		}catch(Exception u) {}

		try{ // midi map -----------------------------------------------------------------------------------------------
			// Entries and values are both the raw file names in "midi_maps" plus "Edit selected";
			// if the directory is missing, list() returns null and the block ends before anything
			// is set.
			final ListPreference midiMaps = (ListPreference)findPreference("midi_map");

			if(midiMaps != null){	
				File f, parent = getExternalFilesDir(null);
				f = new File(parent, "midi_maps");
				String[] dawEntries = new String[f.list().length+1];
				System.arraycopy(f.list(), 0, dawEntries, 0, dawEntries.length-1);
				dawEntries[dawEntries.length - 1] = "Edit selected";

				midiMaps.setEntries(dawEntries);
				midiMaps.setEntryValues(dawEntries);

				// A stored name without ".xml" gets it appended before the case-insensitive match,
				// so "default" is looked for as "default.xml"; with no match the value is left as
				// is.
				if(prefs.contains("midi_map")) {
					String chosenMap = prefs.getString("midi_map", "default");
					if(chosenMap.toLowerCase().indexOf(".xml")<0) chosenMap+=".xml";
					for(int i =0; i < midiMaps.getEntries().length; i++) {
						if(midiMaps.getEntries()[i].toString().equalsIgnoreCase(chosenMap)) {
							midiMaps.setValueIndex(i);
							break;
						}
					}
				} else midiMaps.setValueIndex(0);

				final String summaryPrefix = midiMaps.getSummary().toString().substring(0, (midiMaps.getSummary().toString().lastIndexOf(":") == midiMaps.getSummary().length() - 1 ? midiMaps.getSummary().length() : midiMaps.getSummary().toString().lastIndexOf(":") + 2));
				String prefVal = midiMaps.getValue().toString();
				// The summary drops the ".xml" suffix.
				midiMaps.setSummary(summaryPrefix + (prefVal.indexOf(".xml") != -1 ? prefVal.substring(0, prefVal.indexOf(".xml")) : prefVal));

				midiMaps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference prefMidiMap, Object choice) {
						try{
							String chosenMap = choice.toString();
							// "Edit selected" opens the editor and closes setup; returning false
							// keeps the previous map stored.
							if(chosenMap.equalsIgnoreCase("Edit selected")) {
								context.startActivity(new Intent(context, XMLEditor.class));
								finish();

								return false;
							} else	{
								setResult(RESULT_OK, getIntent().putExtras(launchExtras));
								chosenMap = (chosenMap.indexOf(".xml") != -1) ? chosenMap.substring(0, chosenMap.indexOf(".xml")) : chosenMap;
								midiMaps.setSummary(summaryPrefix + chosenMap);
							}
						} catch(Exception e) {}
						return true;
					}
				});
			}
		} catch(Exception e) { e.printStackTrace(); }

		try { // mixer_sfk -----------------------------------------------------------------------------------------------
			CheckBoxPreference pref = (CheckBoxPreference)findPreference("mixer_sfk");
			// This mixer option only applies to the narrow layout.
			if(pref != null && wideLayout) {
				final PreferenceGroup cat = (PreferenceGroup)findPreference("mixerSetup");
				if(!cat.removePreference(pref)) pref.setEnabled(false);
			}
		} catch(Exception ex) { ex.printStackTrace(); }

		// MMC --------------------------------------------------------------------------------------------- 
		try {
			ListPreference pref = (ListPreference)findPreference("sendMMC");
			// The current value is the entry index, and the change listener enables "mmcTarget"
			// only for values above 0.
			final int iSetting = Integer.valueOf(pref.getValue());
			appendSummaryValue(pref, pref.getEntries()[iSetting].toString());

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference pf, Object choice) {
					launchExtras.putInt("sendMMC", Integer.valueOf(choice.toString()));
					setResult(RESULT_OK, getIntent().putExtras(launchExtras));

					appendSummaryValue(pref, pref.getEntries()[Integer.valueOf(choice.toString())].toString());
					findPreference("mmcTarget").setEnabled(Integer.valueOf(choice.toString()) > 0);
					return true;
				}
			});
		} catch(Exception e) { }

// KEYBOARD SETUP --------------------------------------------------------------------------------------------------------------------------------

		try{ // midi channel  ---------------------------------------------------------------------------------
			final ListPreference midiChannelPref = (ListPreference)findPreference("kb_midi_channel");
			if(midiChannelPref != null) {
				// Channel value "16" switches the aftertouch list to its MPE variant, and the
				// aftertouch summary is recomputed from the stored index against the new entries.
				midiChannelPref.setSummary(midiChannelPref.getEntries()[Integer.valueOf(midiChannelPref.getValue())].toString());

				midiChannelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object mode) {
						setResult(RESULT_OK, getIntent().putExtras(launchExtras));
						try{
							midiChannelPref.setSummary(midiChannelPref.getEntries()[Integer.valueOf(mode.toString())].toString());
						}catch(Exception e){}
						try{
							ListPreference atPref = (ListPreference)findPreference("kb_at");
							if(atPref != null) {
								atPref.setEntries(mode.toString().equals("16") ? R.array.aftertouchModes_mpe : R.array.aftertouchModes);
								atPref.setSummary(atPref.getEntries()[Integer.valueOf(prefs.getString("kb_at", "0"))].toString());
							}
						}catch(Exception e){}
						return true;
					}
				});
			}
		} catch(Exception ex) {  }

		try{ // TPS toggle, velocity -----------------------------------------------------------------------------------------------------------------
			kbTpsPref = findPreference("kb_tps");
			final int initial = Integer.valueOf(prefs.getString("kb_velocity", "1"));

			// The TPS entry exists only while keyboard velocity is 2; its reference is kept so the
			// velocity listener can add it back.
			if(!(initial == 2)) ((PreferenceScreen)findPreference("kbSetup")).removePreference(kbTpsPref);
		}catch(Exception ex) { }

		try{ // TPS toggle, velocity
			final ListPreference kbVelocityPref = (ListPreference)findPreference("kb_velocity");
			if(kbVelocityPref != null) {
				kbVelocityPref.setSummary(kbVelocityPref.getEntries()[Integer.valueOf(kbVelocityPref.getValue())].toString());

				kbVelocityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object mode) {
						final int newVel = Integer.valueOf(mode.toString());
						launchExtras.putInt("VELOCITYMODE", newVel);
						setResult(RESULT_OK, getIntent().putExtras(launchExtras));

						try{
							kbVelocityPref.setSummary(kbVelocityPref.getEntries()[Integer.valueOf(mode.toString())].toString());
						}catch(Exception e){}
						try{
							if(!(newVel == 2))((PreferenceScreen)findPreference("kbSetup")).removePreference(kbTpsPref);
							else ((PreferenceScreen)findPreference("kbSetup")).addPreference(kbTpsPref);
						}catch(Exception e){e.printStackTrace();}

						return true;
					}
				});
			}
		} catch(Exception ex) {  }

		try{ // aftertouch
			final ListPreference kbAftertouchPref = (ListPreference)findPreference("kb_at");
			if(kbAftertouchPref != null) {
				// Entries are chosen from the stored keyboard channel before the summary is read,
				// so the index points into the right array.
				kbAftertouchPref.setEntries(prefs.getString("kb_midi_channel","0").equals("16") ? R.array.aftertouchModes_mpe : R.array.aftertouchModes);
				kbAftertouchPref.setSummary(kbAftertouchPref.getEntries()[Integer.valueOf(kbAftertouchPref.getValue())].toString());

				kbAftertouchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object mode) {
						try{
							kbAftertouchPref.setSummary(kbAftertouchPref.getEntries()[Integer.valueOf(mode.toString())].toString());
						}catch(Exception e){}
						return true;
					}
				});
			}
		} catch(Exception ex) {  }

		try { // keyboard wipe direction -----------------------------------------------------------------------------------------------
			final ListPreference kbWipeDir = (ListPreference)findPreference("kb_wipe_dir");
			if(kbWipeDir != null) {
				appendSummaryValue(kbWipeDir, kbWipeDir.getEntries()[Integer.valueOf(kbWipeDir.getValue())].toString());

				kbWipeDir.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object mode) {
						try{
							appendSummaryValue(kbWipeDir, kbWipeDir.getEntries()[Integer.valueOf(mode.toString())].toString());
						}catch(Exception e){}
						return true;
					}
				});
			}
		} catch(Exception ex) {  }

		// CC Assignments --------------------------------------------------------------------------------------------------------------------------------
		for(int i = 0; i < 3; i++) {
			// Covers kb_ctrl1 to kb_ctrl3; a non-numeric new value shows entry 127.
			try{ final ListPreference kbCtrlPref = (ListPreference)findPreference("kb_ctrl" + (i+1));
				if(kbCtrlPref != null) {
					kbCtrlPref.setSummary(kbCtrlPref.getEntries()[Integer.valueOf(kbCtrlPref.getValue())].toString());

					kbCtrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference pref, Object mode) {
							try{
								kbCtrlPref.setSummary(kbCtrlPref.getEntries()[Integer.valueOf(mode.toString())].toString());
							}catch(NumberFormatException e){kbCtrlPref.setSummary(kbCtrlPref.getEntries()[127]);}
							return true;
						}
					});
				}
			} catch(Exception ex) {  }
		}

		try{// pitch range -------------------------------------------------------------------------------------------
			final ListPreference kbPitchRangePref = (ListPreference)findPreference("kb_pitch_range");
			if(kbPitchRangePref != null) {
				kbPitchRangePref.setSummary(kbPitchRangePref.getEntries()[Integer.valueOf(kbPitchRangePref.getValue())].toString());

				kbPitchRangePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object mode) {
						try{
							kbPitchRangePref.setSummary(kbPitchRangePref.getEntries()[Integer.valueOf(mode.toString())].toString());
						}catch(Exception e){}
						return true;
					}
				});
			}
		} catch(Exception ex) {  }

		try{ // snap ------------------------------------------------------------------------------------------------------
			final ListPreference kbSnapPref = (ListPreference)findPreference("kb_snap_0");
			if(kbSnapPref != null) {
				// The summary index comes from the stored value with default 3.
				appendSummaryValue(kbSnapPref, kbSnapPref.getEntries()[Integer.valueOf(prefs.getString("kb_snap_0", "3"))].toString());

				kbSnapPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object mode) {
						appendSummaryValue(kbSnapPref, kbSnapPref.getEntries()[Integer.valueOf(mode.toString())].toString());
						return true;
					}
				});
			}
		} catch(Exception ex) { ex.printStackTrace(); }

// XY SETUP --------------------------------------------------------------------------------------------------------------------------------

		try{ // layout ---------------------------------------------------------------------------------------------------
			final ListPreference xylayout = (ListPreference)findPreference("kb_xylayout");
			xylayout.setSummary(xylayout.getEntries()[Integer.valueOf(xylayout.getValue())].toString());

			xylayout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference pref, Object mode) {
					try { //reset custom pad active states
						// Changing the XY layout discards saved custom pad states.
						if(prefsEditor == null) prefsEditor = prefs.edit();
						prefsEditor.remove("padStates");
						prefsEditor.commit();
					} catch(Exception e) { }

					int i = Integer.valueOf(mode.toString());
					xylayout.setSummary(xylayout.getEntries()[i].toString());
					return true;
				}
			});
		}catch(Exception ex){}

		try{// pad layout
			final ListPreference lp2layout = (ListPreference)findPreference("lp2_padlayout");
			appendSummaryValue(lp2layout, lp2layout.getEntries()[Integer.valueOf(lp2layout.getValue())].toString());

			lp2layout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference pref, Object lp2layoutMode) {
					try { //reset custom pad active states
						if(prefsEditor == null) prefsEditor = prefs.edit();
						prefsEditor.remove("padStates");
						prefsEditor.commit();
					} catch(Exception e) { }

					int i = Integer.valueOf(lp2layoutMode.toString());
					appendSummaryValue(lp2layout, lp2layout.getEntries()[i].toString());
					return true;
				}
			});

			// Changing the left pad layout also clears pad states, sets its base note index to 36
			// for layout 0 and to 0 otherwise, and mirrors the change onto the right pads when
			// both use the same MIDI channel.
			final ListPreference lp1layout = (ListPreference)findPreference("lp1_padlayout");
			appendSummaryValue(lp1layout, lp1layout.getEntries()[Integer.valueOf(lp1layout.getValue())].toString());

			lp1layout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference pref, Object lp1layoutMode) {
					try { //reset custom pad active states
						if(prefsEditor == null) prefsEditor = prefs.edit();
						prefsEditor.remove("padStates");
						prefsEditor.commit();
					} catch(Exception e) { }

					try{
						final int i = Integer.valueOf(lp1layoutMode.toString());
						final int transpose = i==0 ? 36 : 0;

						final ListPreference b1 = (ListPreference)findPreference("lp1_basenote");
						b1.setValueIndex(transpose);
						b1.setSummary(b1.getEntries()[transpose].toString());


						if (((ListPreference)findPreference("xy_midi_channel")).getValue().toString().equalsIgnoreCase(((ListPreference)findPreference("xy_midi_channel_r")).getValue().toString())) {
							lp2layout.setValueIndex(i);
							appendSummaryValue(lp2layout, lp2layout.getEntries()[Integer.valueOf(lp2layout.getValue())].toString());

							// The pad count defaults to 1 in the wide layout and 0 otherwise,
							// unless the stored value parses.
							int _mayHoldLarger = wideLayout ? 1 : 0;
							try{_mayHoldLarger = Integer.valueOf(((ListPreference)findPreference("lp_numpads")).getValue());}catch(NumberFormatException e){}

							final int[] transposeLP2 = new int[]{9,16,36,64,64};
							// For layout 0 the right base note index is the table value for the
							// pad count plus 36, so a count of 1 gives 16 + 36 = 52; other layouts
							// use 0.
							final int t0 = i==0 ? transposeLP2[_mayHoldLarger]+transpose : 0;

							final ListPreference b2 = (ListPreference)findPreference("lp2_basenote");
							b2.setValueIndex(t0);
							b2.setSummary(b1.getEntries()[t0].toString());
						}

						appendSummaryValue(lp1layout, lp1layout.getEntries()[i].toString());
					}catch(Exception ex2){}
					return true;
				}
			});
		}catch(Exception ex){}

		// CC Assignments --------------------------------------------------------------------------------------------------------------------------------
		for(int i = 0; i < 5; i++) {
			try{
				final ListPreference xyCtrlPref = (ListPreference)findPreference("xy_ctrl" + (i+1));
				if(xyCtrlPref != null) {
					xyCtrlPref.setSummary(xyCtrlPref.getEntries()[Integer.valueOf(xyCtrlPref.getValue())].toString());

					xyCtrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference pref, Object mode) {
							try{
								xyCtrlPref.setSummary(xyCtrlPref.getEntries()[Integer.valueOf(mode.toString())].toString());
							}catch(NumberFormatException e){xyCtrlPref.setSummary(xyCtrlPref.getEntries()[127]);}
							return true;
						}
					});
				}
			} catch(Exception ex) {  }
		}

		try{ // sensor source
			// Below API 18 the last source entry is dropped; swapping is enabled for any source
			// above 0, and source 7 on API 18+ appends the stored sensor name to the summary.
			final ListPreference xyinput2Pref = (ListPreference)findPreference("xy_sensor2");
			final int iSource = Integer.valueOf(xyinput2Pref.getValue());

			// remove Bluetooth option if device is too old
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				try{
					CharSequence[] oldEntries = xyinput2Pref.getEntries();
					CharSequence[] newEntries = new CharSequence[oldEntries.length-1];
					System.arraycopy(oldEntries, 0, newEntries, 0, oldEntries.length-1);
					xyinput2Pref.setEntries(newEntries);
				} catch(Exception ex2){}
			}

			final Preference xySwapPref = findPreference("swap_sensor_xy");
			xySwapPref.setEnabled(iSource > 0);

			xyinput2Pref.setSummary(xyinput2Pref.getEntries()[iSource].toString());
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && iSource == 7) appendSummaryValue(xyinput2Pref, prefs.getString("bt_sensor_name", ""));

			// Changes are handled by a separate listener that receives this activity, the source
			// list and the swap toggle.
			xyinput2Pref.setOnPreferenceChangeListener(new ChannelStripSetup$HeartRateChangeListener(this, xyinput2Pref, xySwapPref));
		}catch(Exception ex) { }

		for(int i = 1; i < 3; i++) {
			try{
				// Covers xy1_inversion and xy2_inversion; each change also re-sends the extras.
				final ListPreference xyinvert = (ListPreference)findPreference("xy" + i + "_inversion");
				if(xyinvert != null) {
					xyinvert.setSummary(xyinvert.getEntries()[Integer.valueOf(xyinvert.getValue())].toString());

					xyinvert.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference pref, Object mode) {
							setResult(RESULT_OK, getIntent().putExtras(launchExtras));
							xyinvert.setSummary(xyinvert.getEntries()[Integer.valueOf(mode.toString())].toString());
							return true;
						}
					});
				}
			} catch(Exception ex) {  }
		}

		// midi channel  ---------------------------------------------------------------------------------------------------------------------------------
		for(int i = 0; i < 2; i++) {
			try{
				// Index 0 is the left channel, 1 the right one; both compare equal in the pad
				// layout mirroring above.
				final ListPreference midiChannelPref = (ListPreference)findPreference(i==0 ? "xy_midi_channel" : "xy_midi_channel_r");
				if(midiChannelPref != null) {
					midiChannelPref.setSummary(midiChannelPref.getEntries()[Integer.valueOf(midiChannelPref.getValue())].toString());

					midiChannelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference pref, Object mode) {
							setResult(RESULT_OK, getIntent().putExtras(launchExtras));
							midiChannelPref.setSummary(midiChannelPref.getEntries()[Integer.valueOf(mode.toString())].toString());
							return true;
						}
					});
				}
			} catch(Exception ex) {  }
		}

		try{ // TPS toggle, velocity -----------------------------------------------------------------------------------------------------------------
			// As with the keyboard, the XY TPS entry is removed unless XY velocity is 2 and kept
			// for re-adding.
			xyTpsPref = findPreference("xy_tps");
			final int initial = Integer.valueOf(prefs.getString("xy_velocity", "1"));

			if(!(initial == 2)) ((PreferenceCategory)findPreference("xy_global")).removePreference(xyTpsPref);
		}catch(Exception ex) { }

		try{ // TPS toggle, velocity -----------------------------------------------------------------------------------------------------------------
			final ListPreference xyVelocityPref = (ListPreference)findPreference("xy_velocity");
			if(xyVelocityPref != null) {
				xyVelocityPref.setSummary(xyVelocityPref.getEntries()[Integer.valueOf(xyVelocityPref.getValue())].toString());

				xyVelocityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object mode) {
						final int newVel = Integer.valueOf(mode.toString());

						xyVelocityPref.setSummary(xyVelocityPref.getEntries()[newVel].toString());

						try{

							if(!(Integer.valueOf(mode.toString()) == 2)) ((PreferenceCategory)findPreference("xy_global")).removePreference(xyTpsPref);
							else ((PreferenceCategory)findPreference("xy_global")).addPreference(xyTpsPref);
						}catch(Exception e){e.printStackTrace();}

						return true;
					}
				});
			}
		} catch(Exception ex) {  }

		try{ // aftertouch ------------------------------------------------------------------------------------------------
			final ListPreference xyAftertouchPref = (ListPreference)findPreference("xy_at");
			if(xyAftertouchPref != null) {
				xyAftertouchPref.setSummary(xyAftertouchPref.getEntries()[Integer.valueOf(xyAftertouchPref.getValue())].toString());

				xyAftertouchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object mode) {
						xyAftertouchPref.setSummary(xyAftertouchPref.getEntries()[Integer.valueOf(mode.toString())].toString());
						return true;
					}
				});
			}
		} catch(Exception ex) {  }


		for(int i = 0; i < 2; i++) {
			try{
				// For each of the two pads, the snap axes option is enabled only while snap is
				// above 0, both at setup and on change.
				final ListPreference snapPref = (ListPreference)findPreference("xy_snap_" + i);
				final ListPreference snapAxesPref = (ListPreference)findPreference("xy_snapaxes_" + i);
				if(snapPref != null) {
					appendSummaryValue(snapPref, snapPref.getEntries()[Integer.valueOf(prefs.getString("xy_snap_" + i, "0"))].toString());

					snapPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference pref, Object mode) {
							appendSummaryValue(snapPref, snapPref.getEntries()[Integer.valueOf(mode.toString())].toString());
							snapAxesPref.setEnabled(Integer.valueOf(mode.toString()) > 0);
							return true;
						}
					});
				}
				if(snapAxesPref != null) {
					snapAxesPref.setEnabled(Integer.valueOf(prefs.getString("xy_snap_" + i, "0")) > 0);
					appendSummaryValue(snapAxesPref, snapAxesPref.getEntries()[Integer.valueOf(prefs.getString("xy_snapaxes_" + i, "0"))].toString());

					snapAxesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference pref, Object mode) {
							appendSummaryValue(snapAxesPref, snapAxesPref.getEntries()[Integer.valueOf(mode.toString())].toString());
							return true;
						}
					});
				}
			} catch(Exception ex) { ex.printStackTrace();}
		}

		// The two base notes, the MMC target and the pad count share one handler; any change
		// clears saved pad states.
		final String[] padKeys = {"lp1_basenote","lp2_basenote", "mmcTarget", "lp_numpads"};
		for(int i = 0; i < padKeys.length; i++){
			try{
				final ListPreference baseNote = (ListPreference)findPreference(padKeys[i]);

				if(baseNote != null){
					int check = -1;
					// A non-numeric value falls back to the last entry, except the pad count,
					// which uses 1 in the wide layout and otherwise 0 without bit 0x20 or 1 with
					// it.
					try{check = Integer.valueOf(baseNote.getValue());}catch(NumberFormatException e){check = i == 3 ? (wideLayout ? 1 : ((displayFlags & 0x20) == 0 ? 0 : 1)) : baseNote.getEntries().length-1;}

					baseNote.setSummary(baseNote.getEntries()[check].toString());

					final int index = i;
					baseNote.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference pref, Object value) {
							try{ //reset custom pad maps
								if(prefsEditor == null) prefsEditor = prefs.edit();
								prefsEditor.remove("padStates");
								prefsEditor.commit();
							} catch(Exception e) { }

							int check2 = 127;
							// A non-numeric new value shows entry 127.
							try{check2 = Integer.valueOf(value.toString());}catch(NumberFormatException e){ }

							// Choosing pad count 3 resets the left base note to index 0 and, if
							// the right one is above 1, sets it to index 64.
							if(index == 3 && check2 == 3) {		// reset base notes
								try{
									ListPreference lp1BaseNote = (ListPreference)findPreference(padKeys[0]);
									lp1BaseNote.setValueIndex(0);
									lp1BaseNote.setSummary(lp1BaseNote.getEntries()[0].toString());
									ListPreference lp2BaseNote = (ListPreference)findPreference(padKeys[1]);
									if(Integer.valueOf(lp2BaseNote.getValue()) > 1) {
										lp2BaseNote.setValueIndex(64);
										lp2BaseNote.setSummary(lp2BaseNote.getEntries()[64].toString());
									}
								}catch(Exception e){}
							}

							baseNote.setSummary(baseNote.getEntries()[check2].toString());
							return true;
						}
					});
				}
			} catch(Exception ex) { ex.printStackTrace();}
		}

		try{ // fonts
			// Only the last path segment, "fonts", is used, resolved under the app's external
			// files directory.
			setupFileListPreference("bt_tc_font", "/Android/data/de.rennotro." + appVariant + "/files/fonts", new String[]{"Default", "Monospace"}, "Import Font (.otf, .ttf)", null);
			ListPreference fontImport = (ListPreference)findPreference("bt_tc_font");
			if(fontImport != null) {
				fontImport.setSummary(fontImport.getValue().toString());
				fontImport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object choice) {
						try{
							final String val = choice.toString();
							// On API 19+ the import entry opens the document picker for font types
							// under request code 16432; returning false keeps the import label
							// from being stored, since onActivityResult stores the copied file
							// name.
							if(Build.VERSION.SDK_INT >= 19 && val.equalsIgnoreCase("Import Font (.otf, .ttf)")) {

								Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

								intent.addCategory(Intent.CATEGORY_OPENABLE);
								intent.setType("*/*"); 
								intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
									"application/x-font-otf",
									"application/x-font-ttf" ,
									"application/font-sfnt",
									"application/font-woff",
									"application/x-font-truetype",
									"application/x-font-opentype"
								});  
								((Activity)context).startActivityForResult(intent, 16432);
								return false;
							} else {
								setResult(RESULT_OK, getIntent().putExtras(launchExtras));
								fontImport.setSummary(val);
							}
						}catch(Exception e){}
						return true;
					}
				});
			}
		}catch(Exception e){ e.printStackTrace(); }

	}

	/**
	 * Lists the files of a folder under the external files directory in a list preference, after
	 * the fixed entries and, on API 19+, before a trailing import label; entries and values are
	 * identical. With two fixed entries, three files and API 21 the list has six items: Default,
	 * Monospace, the three files and the label. A name passed in optionalFileName is written to
	 * prefs first when the key already exists; the stored name is then matched case-insensitively
	 * to pick the selection, and index 0 is selected when the key was never stored.
	 */
	private void setupFileListPreference(String key, String fileDirectoryDefinition, String[] selectFilesEntries, String fileFilterLabel, String optionalFileName) {
		try {
			final ListPreference fileFilterPref = (ListPreference)findPreference(key);

			if(fileFilterPref != null) {
				File f, parent = getExternalFilesDir(null);
				f = new File(parent, fileDirectoryDefinition.substring(fileDirectoryDefinition.lastIndexOf("/")+1));
				String[] listedFiles = f.list();

				String[] entryStrings = new String[(listedFiles != null ? f.list().length : 0) + selectFilesEntries.length + (android.os.Build.VERSION.SDK_INT >= 19 && fileFilterLabel != null ? 1 : 0)];
				System.arraycopy(selectFilesEntries, 0, entryStrings, 0, selectFilesEntries.length);
				// Files are copied starting at index 2, right after the two fixed entries both
				// callers pass.
				if(f.list() != null) System.arraycopy(f.list(), 0, entryStrings, 2, f.list().length);
				if(android.os.Build.VERSION.SDK_INT >= 19 && fileFilterLabel != null) entryStrings[entryStrings.length - 1] = fileFilterLabel;
				fileFilterPref.setEntries(entryStrings);
				fileFilterPref.setEntryValues(entryStrings);

				if(prefs.contains(key)) {
					if(optionalFileName != null) {
						try{prefsEditor.putString(key, optionalFileName);
							prefsEditor.commit();
							fileFilterPref.setSummary(optionalFileName);
						}catch(Exception e){}
					}
					final String chosenFile = prefs.getString(key, selectFilesEntries[0]);
					for(int i =0; i < fileFilterPref.getEntries().length; i++) {
						if(fileFilterPref.getEntries()[i].toString().equalsIgnoreCase(chosenFile)) {
							fileFilterPref.setValueIndex(i);
							break;
						}
					}
				} else fileFilterPref.setValueIndex(0);
			}
		} catch(Exception ex) { }
	}

	/**
	 * Without ": " in the summary the value is appended after a colon; otherwise everything after
	 * the first colon is replaced. "Velocity" becomes "Velocity: Soft", and a later call turns
	 * that into "Velocity: Hard".
	 */
	final void appendSummaryValue(Preference pref, String value) {
		if(pref.getSummary().toString().indexOf(": ") < 0) pref.setSummary(pref.getSummary() + ": " + value);
		else pref.setSummary(pref.getSummary().toString().substring(0, pref.getSummary().toString().indexOf(":")+1) + " " + value);
	}


	/**
	 * Builds a five-row editor: mode 3 shows one DAW action spinner per row, mode 4 four spinners
	 * (channel, message type, data 1, data 2) per row. Selections change the split string arrays
	 * in place; OK joins them back into a comma list and commits it with "wtp_ssc", while Cancel
	 * discards them.
	 */
	private void showWearActionsDialog(final int mode) {

		try {
			dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setTitle("Assign Wear Actions (" + (mode == 3 ? "DAW)" : "MIDI)"));

			LinearLayout dlgLayout = new LinearLayout(context);
			dlgLayout.setOrientation(LinearLayout.VERTICAL);

			final String[] daw = prefs.getString("wtp_cus_daw", "0,0,0,0,0").split(",");
			final String[] midi = prefs.getString("wtp_cus_midi", "0,0,0,0,0").split(",");
			String[] strArray;

			for(int i=0; i<5; i++) {
				final int slot = i;
				LinearLayout row = new LinearLayout(context);

				TextView nLabel = new TextView(context);
				if (mode == 3) {
					nLabel.setText(" Action " + (i + 1) + ":");
					row.addView(nLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (mode == 3 ? 0.4f : 0.2f)));

					final Spinner dawActions = new Spinner(context);
					// For DAW id 3, eight "Locator n" labels are appended after the DAW's own
					// action labels.
					if(ObjectTunnel.getDaw().getDawId() != 3) strArray = ObjectTunnel.getDaw().getActionLabels(true);
					else {
						strArray = new String[ObjectTunnel.getDaw().getActionLabels(true).length+8];
						System.arraycopy(ObjectTunnel.getDaw().getActionLabels(true), 0, strArray, 0, strArray.length-8);
						for(int j=0;j<8;j++) strArray[strArray.length - 8 + j] = ("Locator " + (j + 1));
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strArray);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					dawActions.setAdapter(adapter);

					try {
						int action = Integer.parseInt(daw[i]);
						// Out-of-range or negative stored actions fall back to the first entry.
						if(action > strArray.length-1 || action < 0) action = 0;
						dawActions.setSelection(action);
					} catch(Exception e) { }

					dawActions.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
						public void onItemSelected(android.widget.AdapterView<?> parent, View view, int index, long id) {
							if (mode == 3) daw[slot] = String.valueOf(index);
							else if (mode == 4) midi[slot] = String.valueOf(index);
						}

						public void onNothingSelected(android.widget.AdapterView<?> arg0) {
						}
					});

					row.addView(dawActions, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f));
				} else if (mode == 4) {
					nLabel.setText(" " + (i + 1) + ":");
					row.addView(nLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.06f));

					final LinearLayout midiActions = new LinearLayout(context);
					ArrayAdapter<CharSequence> adapter;
					String[][] midiStrings = new String[][]{
							getResources().getStringArray(R.array.MIDIChannels),
							new String[]{
									"Note Off",
									"Note On",
									"Poly.Aftertouch",
									"Ctrl.Change",
									"Prg.Change",
									"Ch.Aftertouch",
									"Pitch",
									"Start",
									"Stop",
									"Continue"
							},
							getResources().getStringArray(R.array.noteNames),
							getResources().getStringArray(R.array.mmcAddresses)
					};

					// Each MIDI action is one int: status byte in bits 16-23 (channel in the low
					// nibble, type in the high nibble), first data byte in bits 8-15 and second in
					// bits 0-7.
					int messageData = Integer.parseInt(midi[i]);

					// A Note Off with no data gets 64 in the low byte, so 0x800000 becomes
					// 0x800040.
					if((messageData >> 20 &0xf) == 8 && (messageData&0xffff) == 0) messageData |= 64;
					for(int j = 0; j < 4; j++) {
						final int column = j;
						adapter = new ArrayAdapter<CharSequence>(this, R.layout.small_spinner, midiStrings[j]);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						final Spinner midiItem = new Spinner(context);
						midiItem.setBackgroundResource(android.R.drawable.btn_default);
						midiItem.setAdapter(adapter);

						int action = 0;
						// The channel column is read only for status bytes below 240; system
						// messages leave it at 0.
						if (j == 0 && (messageData >> 16 & 0xff) < 240) action = messageData >> 16 & 0xf;
						else if (j == 1) {
							// Type nibbles 8 to 14 map to indices 0 to 6, so 0x90 gives 1; nibble
							// 15 maps the status from 0xFA upward to index 7 onward, so 0xFA gives
							// 7.
							action = messageData >> 20 & 0xf;
							if (action == 15) action = (messageData >> 16 & 0xff) - 0xfa + 7;
							else if (action >= 8) action -= 8;
						} else if (j == 2) action = messageData >> 8 & 0x7f;
						else if (j == 3) action = messageData & 0x7f;
						try {
							if(action > midiStrings[j].length-1 || action < 0) action = 0;
							try {
								midiItem.setSelection(action);
							}catch(Exception e){}
						} catch(Exception e) { }

						midiItem.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
							public void onItemSelected(android.widget.AdapterView<?> parent, View view, int index, long id) {
								try {
									int msgData = Integer.parseInt(midi[slot]);
									if (column == 0) {
										// Keeps the type nibble and replaces the channel: channel
										// 2 turns 0x903C40 into 0x923C40.
										msgData &= 0xf0ffff;
										msgData |= index << 16;
									} else if (column == 1) {
										// Keeps both data bytes and rebuilds the whole status
										// byte, which clears the channel: index 3 gives 0xB0 in
										// bits 16-23, and index 8 gives 0xFB.
										msgData &= 0xffff;
										if (index >= 7) msgData |= ((0xfa) + (index - 7)) << 16;
										else msgData |= (8 + index)	<< 20;
										// The message length of the new status decides which data
										// spinners stay enabled, and the channel spinner is
										// disabled for the system entries from index 7 on.
										final int channels = DeviceUtils.getMidiMessageLength((msgData & 0xff0000) >> 16);
										midiActions.getChildAt(2).setEnabled(channels > 1); midiActions.getChildAt(3).setEnabled(channels > 2);
										midiActions.getChildAt(0).setEnabled(index >= 7 ? false : true);
									} else if (column == 2) {
										msgData &= 0xff00ff;
										msgData |= index << 8;
									} else if (column == 3) {
										msgData &= 0xffff00;
										msgData |= index;
									}
									midi[slot] = String.valueOf((msgData));
								} catch(Exception e){}
							}

							public void onNothingSelected(android.widget.AdapterView<?> arg0) {
							}
						});

						midiActions.addView(midiItem, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, (j == 0 || j == 3 ? 0.23f : 0.27f)));
					}
					row.addView(midiActions, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.94f));
				}

				dlgLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			}

			dialogBuilder.setView(dlgLayout);

			// Joins the five slots with commas and stores them under the key for the dialog's
			// mode.
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface p1, int p2) {
					try {
						if (prefsEditor == null) prefsEditor = prefs.edit();

						final StringBuffer actionDefs = new StringBuffer();
						for (int i = 0; i < 5; i++) {
							actionDefs.append(mode == 3 ? daw[i] : midi[i]);
							if (i < 4) actionDefs.append(',');
						}

						prefsEditor.putString(mode == 3 ? "wtp_cus_daw" : "wtp_cus_midi", actionDefs.toString());
						prefsEditor.putBoolean("wtp_ssc", true);
						prefsEditor.commit();
					} catch(Exception e) { }
				}
			});

			dialogBuilder.setNegativeButton("Cancel", null);
			dialogBuilder.show();

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the channel name plus a bracketed second line such as "[ Remote RTP Session, USB ]":
	 * Local when the channel has no IP, RTP for mode 1 and WS otherwise, followed by a transport
	 * tag from the interface name.
	 */
	private String describeConnection(int connection) {
		String x = MidiSupport.getName(connection);
		String addr = MidiSupport.getIP(connection);

		try{
			if(addr == null) {
				x += "\n[ Local " + (MidiSupport.getMode(connection) == 1 ? "RTP" : "WS") + " Session";

				String iface = DeviceUtils.getInterfaceName(MidiSupport.getInterfaceIndex(connection));
				// "p2p-" anywhere marks P2P, a name starting with "usb" or containing "rndis"
				// marks USB, and "bt-pan" or "bnep" marks BT-pan; other interfaces add no tag.
				if(iface.indexOf("p2p-") != -1) x += ", P2P";
				else if(iface.indexOf("usb") == 0 || iface.indexOf("rndis") != -1) x += ", USB";
				else if(iface.indexOf("bt-pan") != -1 || iface.indexOf("bnep") != -1) x += ", BT-pan";
			} else {
				x += "\n[ Remote " + (MidiSupport.getMode(connection) == 1 ? "RTP" : "WS") + " Session";

				String iface = DeviceUtils.getInterfaceName(MidiSupport.getInterfaceIndex(connection));
				if(iface.indexOf("p2p-") != -1) x += ", P2P";
				else if(iface.indexOf("usb") == 0 || iface.indexOf("rndis") != -1) x += ", USB";
				else if(iface.indexOf("bt-pan") != -1 || iface.indexOf("bnep") != -1) x += ", BT-pan";
			}
		}catch(Exception e){}

		return x + " ]";
	}

	/**
	 * From API 14 on, the peer-to-peer preference is released when the screen is destroyed.
	 */
	public void onDestroy() {
		super.onDestroy();
		if(android.os.Build.VERSION.SDK_INT < 14) return;
		try{
			P2PPreference p2pPref = (P2PPreference)findPreference("p2p");
			if(p2pPref != null) p2pPref.release();
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Handles only the font picker result: the chosen document is copied into the fonts directory
	 * under its display name, and the font list is rebuilt with that name selected.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if(resultCode == RESULT_CANCELED){
			DeviceUtils.logIfVerbose(1, "CANCELLED");
		} else {
			if(requestCode == 16432 && resultData != null) {
				try{
					final Uri uri = resultData.getData();

					String displayName = "";
					// The display name comes from the provider's openable columns; failures leave
					// it empty, which is replaced by "unnamed.font".
					Cursor returnCursor = getContentResolver().query(uri, null, null, null, null, null);

					try {
						returnCursor.moveToFirst();
						displayName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						returnCursor.close();
					}

					if (displayName.length() == 0) displayName = "unnamed.font";
					// keep only the last path segment so the file stays inside the fonts directory
					displayName = new File(displayName).getName();
					InputStream istr = getContentResolver().openInputStream(uri);
					File f, parent = getExternalFilesDir(null);
					f = new File(parent,"fonts");
					// Creates the fonts directory if it does not exist yet.
					f.mkdirs();
					f = new File(f, displayName);
					FileOutputStream fOs = new FileOutputStream(f);
					byte[] buffer = new byte[1024]; int len = 0;

					// Copies in 1 KB blocks until read returns -1. A read that throws closes the
					// output, deletes the partial file and ends the import.
					while (len != -1) {
						try {
							len = istr.read(buffer);
							if (len > 0) {
								fOs.write(buffer, 0, len);
							}
						} catch (Exception e) { fOs.close(); f.delete(); throw e; }
					}
					fOs.close();
					istr.close();

					// Passing the file name makes setupFileListPreference store it and select the
					// new entry.
					setupFileListPreference("bt_tc_font", "/Android/data/de.rennotro." + appVariant + "/files/fonts", new String[]{"Default", "Monospace"}, "Import Font (.otf, .ttf)", displayName);
				} catch(Exception ex){
					try{ex.printStackTrace();}
					catch(Exception f){f.printStackTrace();}
				}
			}
		}
	}

	/**
	 * Rebuilds the color options page for skin code 0 or 1. Code 0 adds a traditional-colors
	 * checkbox and three color entries keyed "cla_col_0_<id>"; code 1 adds a theme list, a
	 * contrast list and a nested color category keyed "phs_col_<theme>_<id>". Colors are stored as
	 * hex strings, and 0 or -1 means use the skin's color.
	 */
	private void buildColorPrefs(final int code) {
		try{
			final PreferenceGroup prefCat = (PreferenceGroup)findPreference("skinOptions");
			prefCat.removeAll();
			final PreferenceCategory colorCat = new PreferenceCategory(context);
			colorCat.setTitle("Colors (Touch to change. Long-click to reset)");

			int colIds[] = null, appliedCol;

			ColorPreference tmp;
			int mValue = 0;
			String prefOpt = "cla", colNames[] = null;
			if(code == 0) {
				colNames = new String[]{"Foreground", "Flip / MIDI Input", "Meters"};
				colIds = new int[]{3, 4, 14};
				CheckBoxPreference pOrth = new CheckBoxPreference(context);
				pOrth.setKey("trad_colors");
				pOrth.setTitle("Traditional Mixer Colors");
				pOrth.setSummary("Use traditional colors for Arm, Mute and Solo buttons");
				pOrth.setChecked(prefs.getBoolean(pOrth.getKey(), true));
				prefCat.addPreference(pOrth);
			}

			String[] colNamesBase = null, colNamesTouch = null;
			int[] colIdsBase = null, colIdsTouch = null;
			if (code == 1) {
				mValue = Integer.parseInt(prefs.getString("phs_theme", "0"));
				prefOpt = "phs";

				colNames = new String[]{"LCDs", "Text", "Meters", "Overload", "Buttons / Flip"};
				colIds = new int[]{5, 19, 14, 15, 9};

				colNamesBase = new String[]{"XY"};
				colIdsBase = new int[]{12};

				colIdsTouch = new int[]{20, 16, 17, 18, 6, 23, 24, 25, 12};
				colNamesTouch = new String[]{"Timecode", "Arm", "Solo", "Mute", "Edit / Group 1", "Group 2", "Group 3", "Group 4", "XY"};

				final ListPreference arrangeUI = new ListPreference(context);
				arrangeUI.setKey("phs_theme");
				arrangeUI.setTitle("Theme");
				arrangeUI.setSummary(mValue == 0 ? "Dark" : "Bright");
				arrangeUI.setEntries(new String[]{"Dark", "Bright"});
				arrangeUI.setEntryValues(new String[]{"0", "1"});
				arrangeUI.setValue(prefs.getString("phs_theme", "0"));

				// Collects every color id shown for code 1 so a theme switch can rekey them: 5 ids
				// plus the 9 touch ids in the wide layout, or plus 1 base id otherwise.
				int pBnSz = colIds.length + (wideLayout ? colIdsTouch.length : colIdsBase.length);
				final int[] uiBn = new int[pBnSz];
				System.arraycopy(colIds, 0, uiBn, 0, colIds.length);
				if (wideLayout) System.arraycopy(colIdsTouch, 0, uiBn, colIds.length, colIdsTouch.length);
				else System.arraycopy(colIdsBase, 0, uiBn, colIds.length, colIdsBase.length);

				prefCat.addPreference(arrangeUI);
				arrangeUI.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference mthis, Object lAbel) {
						arrangeUI.setSummary(lAbel.equals("0") ? "Dark" : "Bright");
						ObjectTunnel.getSkin().setTheme(lAbel.equals("0") ? 0 : 1);

						if (!prefs.contains("laf_skin")) prefsEditor.putString("laf_skin", String.valueOf(code));

						for (int i = 0; i < uiBn.length; i++) {
							try {
								// A theme change points existing color entries at the keys for the
								// new theme, so theme "1" and id 14 become "phs_col_1_14", and
								// loads that theme's stored or skin color into them.
								String newPref = "phs_col_" + lAbel.toString() + "_" + uiBn[i];
								// The hex string is parsed as a long and then cast, because opaque
								// ARGB values such as "FF202020" exceed the int range; the cast
								// yields the matching negative int.
								int cCol = (int) Long.parseLong(prefs.getString(newPref, "0"), 16);
								if (cCol == 0) cCol = ObjectTunnel.getSkin().getColor(uiBn[i]);

								int prefCount = colorCat.getPreferenceCount();
								for (int j = 0; j < prefCount; j++) {
									Preference exCol = (code == 0 ? prefCat : colorCat).getPreference(j);
									if (exCol.getKey().startsWith("phs_col_") && exCol.getKey().substring(exCol.getKey().lastIndexOf("_") + 1).equals(String.valueOf(uiBn[i]))) {
										exCol.setKey(newPref);
										((ColorPreference) exCol).setDefaultColor(ObjectTunnel.getSkin().getColor(uiBn[i], false));
										((ColorPreference) exCol).setColor(cCol);
										break;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return true;
					}
				});

				final ListPreference contrast = new ListPreference(context);
				contrast.setKey("phs_colscale");
				contrast.setTitle("Contrast");
				contrast.setEntries(R.array.contrasts);
				contrast.setEntryValues(R.array.contrastvalues);
				contrast.setValue(prefs.getString("phs_colscale", "1.0"));
				String summary = "Normal";
				try {
					// The summary shows the entry for the stored contrast value and stays "Normal"
					// if the lookup fails.
					summary = contrast.getEntries()[contrast.findIndexOfValue(contrast.getValue())].toString();
				} catch (Exception e) {
				}
				contrast.setSummary("Adjust UI contrast for low light situations and cheap washed out screens: " + summary);
				contrast.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference mthis, Object lAbel) {
						String summary = "Adjust UI contrast for low light situations and cheap washed out screens: " + contrast.getEntries()[contrast.findIndexOfValue(lAbel.toString())];
						contrast.setSummary(summary);
						return true;
					}
				});
				prefCat.addPreference(contrast);

				prefCat.addPreference(colorCat);
			}

			// Adds the main color entries; for code 1 they go into the nested category with a hex
			// summary such as "#FF202020", for code 0 directly onto the page.
			for (int i = 0; i < colIds.length; i++) {
				tmp = new ColorPreference(context);
				tmp.setTitle(colNames[i]);
				tmp.setKey(prefOpt + "_col_" + mValue + "_" + colIds[i]);
				tmp.setDefaultColor(ObjectTunnel.getSkin().getDefaultColor(colIds[i]));
				int cCol = (int) Long.parseLong(prefs.getString(tmp.getKey(), "0"), 16);

				// Both 0 and -1 count as "not set" and fall back to the skin's color.
				if (cCol == 0 || cCol == -1) cCol = ObjectTunnel.getSkin().getColor(colIds[i], false);
				tmp.setColor(cCol);

				 if (code == 1) {
					 tmp.setSummary(String.format("#%X", cCol));
					 colorCat.addPreference(tmp);
				 } else {
					 tmp.setSummary("Touch to change color. Long-click to reset");
					 prefCat.addPreference(tmp);
				 }
			}

			// Only code 1 fills these arrays: the narrow layout adds the XY color, the wide layout
			// the touch colors; for code 0 neither loop runs.
			if (!wideLayout && colIdsBase != null) {
				for (int i = 0; i < colIdsBase.length; i++) {
					tmp = new ColorPreference(context);
					tmp.setTitle(colNamesBase[i]);
					tmp.setKey(prefOpt + "_col_" + mValue + "_" + colIdsBase[i]);
					tmp.setDefaultColor(ObjectTunnel.getSkin().getDefaultColor(colIdsBase[i]));
					appliedCol = (int) Long.parseLong(prefs.getString(tmp.getKey(), "0"), 16);

					if (appliedCol == 0 || appliedCol == -1) appliedCol = ObjectTunnel.getSkin().getColor(colIdsBase[i]);
					tmp.setColor(appliedCol);
					tmp.setSummary(String.format("#%X", appliedCol));
					if (code == 1) colorCat.addPreference(tmp);
					else prefCat.addPreference(tmp);
				}
			} else if (colIdsTouch != null) {
				for (int i = 0; i < colIdsTouch.length; i++) {
					tmp = new ColorPreference(context);
					tmp.setTitle(colNamesTouch[i]);
					tmp.setKey(prefOpt + "_col_" + mValue + "_" + colIdsTouch[i]);
					tmp.setDefaultColor(ObjectTunnel.getSkin().getDefaultColor(colIdsTouch[i]));
					appliedCol = (int) Long.parseLong(prefs.getString(tmp.getKey(), "0"), 16);

					if (appliedCol == 0 || appliedCol == -1) appliedCol = ObjectTunnel.getSkin().getColor(colIdsTouch[i]);
					tmp.setColor(appliedCol);
					tmp.setSummary(String.format("#%X", appliedCol));
					if (code == 1) colorCat.addPreference(tmp);
					else prefCat.addPreference(tmp);
				}
			}
		}catch(Exception e){e.printStackTrace();}

	}
}
