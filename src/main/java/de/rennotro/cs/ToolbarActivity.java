/*
 * Base activity that makes the window fullscreen and loads the default shared preferences in
 * onCreate, and offers toolbar setup and int saving to subclasses.
 */
package de.rennotro.cs;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;

public class ToolbarActivity extends AppCompatActivity{
	SharedPreferences preferences;
	SharedPreferences.Editor editor;



	/**
	 * Needs a content view that holds the toolbar to be set already; any failure during setup is
	 * ignored.
	 */
	void setupToolbar() {
		try {
			Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
			setSupportActionBar(toolbar);

			getSupportActionBar().setTitle(StringIds.toolbarTitle);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			// tint the overflow icon on versions before Lollipop
			if(Build.VERSION.SDK_INT >= 21) return;

			Drawable d = toolbar.getOverflowIcon();
			if(d != null) {
				d = DrawableCompat.wrap(d);
				DrawableCompat.setTint(d.mutate(), 0xffaaaaaa);
				toolbar.setOverflowIcon(d);
			}
		} catch (Exception e) {

		}
	}

	protected void saveInt(String key, int value) {
		try {
			// The editor is created once and then reused. Before onCreate, preferences is null, so
			// the call fails quietly and the value is not saved; commit writes before returning.
			if(editor == null) editor = preferences.edit();
			editor.putInt(key, value);
			editor.commit();
		} catch (Exception ex) {}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}
}
