/*
 * Shows a single-choice list of preset names, loaded from one of three string arrays chosen by
 * maxValue. Each tap shows or hides the container of the ms_presets_ch view depending on where the
 * tapped item sits relative to the MIDI Volume and Empty entries. A second tap within 350 ms also
 * triggers the editor's double-click callback. attach fills the list and both indices, so taps
 * rely on it having run.
 */
package de.rennotro.controlsurface;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;

import org.w3c.dom.Element;

import de.rennotro.controlsurface.ControlEditPanel.ControlTypeAdapter;
import de.rennotro.android.widget.music.PadStore;

public class PresetsPage extends PadBuilder {

	private ListView presetList;
	/**
	 * Index of the last name starting with "MIDI Volume"; it stays −1 if no name matches.
	 */
	private int midiVolumeIndex = -1;
	/**
	 * Index of the first name starting with "Empty". If there is none it stays at MAX_VALUE, so
	 * the upper bound test in updatePresetVisibility always passes.
	 */
	private int emptyPresetIndex = Integer.MAX_VALUE;
	
	PresetsPage(int idx, ViewGroup container, boolean isDark) {
		super(idx, container, isDark);
	}
	
	@Override
	void attach(EditableSubActivity parent, PadEditor editor) {
		super.attach(parent, editor);

		presetList = (ListView) rootView.findViewById(ViewIds.presetlist);
		presetList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// If the first item ends in ".xml", position −1 is passed, which always hides the
				// channel row.
				int pos = adapterView.getAdapter().getItem(0).toString().endsWith(".xml") ? -1 : position;
				try {
					updatePresetVisibility(pos);
				} catch (Exception e) {}
				// a second tap within 350 ms counts as a double tap
				if ((System.currentTimeMillis() - timestamp) < 350) {
					try {
						PresetsPage.this.editor.editorListener.onDoubleClick(-1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Updated after the check, so each tap is timed against the one before it.
				timestamp = System.currentTimeMillis();
			}
		});

		Resources r = rootView.getResources();
		// maxValue 4 and 3 pick their own arrays; any other value uses the ms_presets_wb array.
		String[] names = r.getStringArray((maxValue == 4) ? ResourceIds.ms_presets : (maxValue == 3) ? ResourceIds.ms_presets_kb : ResourceIds.ms_presets_wb);
		for (int i = 0; i < names.length; ++i) {
			if (names[i].startsWith("MIDI Volume"))
				midiVolumeIndex = i;
			if (names[i].startsWith("Empty") && emptyPresetIndex == Integer.MAX_VALUE)
				emptyPresetIndex = i;
		}
		presetList.setAdapter(new ControlTypeAdapter(rootView.getContext(), LayoutIds.controllistitem, Arrays.asList(names)));
	}	
	
	@Override
	void bind(Element note, int index, PadStore store) {
		super.bind(note, index, store);
	}
	
	private void updatePresetVisibility(int position) {
		// With maxValue 4 and midiVolumeIndex 5, positions 1 to 4 show the row. With maxValue 6,
		// only positions strictly between midiVolumeIndex and emptyPresetIndex show it. Any other
		// maxValue hides it.
		boolean show = (maxValue == 4) ? (position > 0 && position < midiVolumeIndex) : (maxValue == 6) ? ((position > midiVolumeIndex && position < emptyPresetIndex)) : false;
		// If the view or its parent is missing, the exception is swallowed and visibility is left
		// unchanged.
		try {
			((View) rootView.findViewById(ViewIds.ms_presets_ch).getParent()).setVisibility(show ? View.VISIBLE : View.GONE);
		} catch (Exception e) {}
	}
}
