/*
 * Lets a list preference store several selections as one string, joining the chosen entry values
 * with "|". Before the dialog opens, restoreCheckedStates splits the stored value back into one
 * flag per entry, and the dialog's click listener updates those flags. onDialogClosed joins the
 * flags into the new value on a positive result. setTitle and onClick share the saved title and
 * summary: clearing the title hides the row's text, and the next click restores it instead of
 * opening the dialog.
 */
package de.rennotro.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * MultiChoicePreference Let's you choose more than one value from a list of entries
 */
public class MultiChoicePreference extends ListPreference{
	/**
	 * One flag per entry, index-aligned with the entries and entry values; it is resized whenever
	 * the entries change and refilled from the stored value before each dialog.
	 */
	private boolean[] checkedStates;
	private CharSequence savedTitle;
	private CharSequence savedSummary;
	
	public MultiChoicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		checkedStates = new boolean[getEntries().length];
	}
	
	@Override
	public void onClick(){//restores title and summary saved when the title was cleared, otherwise opens the dialog
		if (getTitle().toString().trim().length() == 0){
			setTitle(savedTitle);
			setSummary(savedSummary);
		}else	
		super.onClick();
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult){
		CharSequence [] entryValues = getEntryValues();
		
		if (positiveResult && entryValues != null){
			StringBuffer value = new StringBuffer();
			// Only indices that exist in both arrays are read, so extra entry values beyond the
			// entries are ignored.
			for (int i = 0; i < Math.min(getEntries().length, entryValues.length); i++) {
				if (checkedStates[i]){
					value.append(entryValues[i]);
					value.append("|");
				}
			}
			
			// The listener sees the joined text with its trailing separator, while the stored
			// value drops it: checked values "a" and "c" give "a|c|", which is saved as "a|c";
			// with nothing checked the saved value is "".
			if (callChangeListener(value)){
				String val = value.toString();
				setValue(val.length() > 0 ? val.substring(0, val.length()-1) : val);
			}
				
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
	
		// Every entry needs a matching value, because checked indices are read from the entry
		// values when the dialog closes.
		if (entries == null || entryValues == null || entries.length > entryValues.length){
			throw new IllegalStateException(
			"MultiChoicePreference - entries can not be larger than values");
		}
		
		restoreCheckedStates();
		builder.setMultiChoiceItems(entries, checkedStates,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean val) {
						checkedStates[which] = val;
					}
				});
	}
	
	@Override
	public void setEntries(CharSequence[] entries){
		super.setEntries(entries);
		checkedStates = new boolean[entries.length];
	}
	
	@Override
	public void setTitle(CharSequence title){
		// Saves the current title and summary only on the change from a non-empty title to an
		// empty one, so clearing twice keeps the first saved pair.
		if (title.length() == 0 && getTitle().length() > 0){
			savedTitle = getTitle();
			savedSummary = getSummary();
		}
		super.setTitle(title);
	}
	
	public static String[] splitValues(CharSequence raw){
		// Callers get null, not an empty array, when nothing is stored.
		if (raw == null || "".equals(raw))
			return null;
		
		return ((String)raw).split("\\|");
	}
	
	/**
	 * Clears all flags first, then sets only those the stored value lists.
	 */
	private void restoreCheckedStates(){
		CharSequence [] entryValues = getEntryValues();
		String [] vals = splitValues(getValue());
		Arrays.fill(checkedStates, false);
		
		if (vals != null){
			for (int i = 0; i < vals.length; i++) {
				String val = vals[i].trim();
				// Each stored value checks only the first entry value that equals it after
				// trimming; stored values with no match are skipped.
				for (int j = 0; j < entryValues.length; j++) {
					if (entryValues[j].equals(val)){
						checkedStates[j] = true;
						break;
					}
				}
			}
		}
	}
}
