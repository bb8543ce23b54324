/*
 * Keeps colours in a table with one row per scheme and one column per component key, lets
 * SharedPreferences override single entries, and caches prerendered bitmaps keyed by a flags value
 * plus pixel size. Colour reads go through resolveColor, which tries a preference key built from
 * prefix, scheme and key before falling back to the table. Renderers fetch cached bitmaps with
 * findBitmap or findTag, store them with addBitmap or addBitmapWithTag, and evict them with
 * removeCached or update. createRenderer, applyTo and applyToGroup throw here, so a subclass must
 * override them before widgets are skinned.
 */
package de.rennotro.android.widget.skin;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

/**
 * 
 * Base class for skinning and color scheme functions.
 *
 */
public class Skin {
	
	/**
	 * Row index into colors and presetColors; with two-row tables only 0 and 1 are valid, and
	 * other values make every colour lookup throw.
	 */
	public int colorScheme;
	public float scale = 1.0f;
	/**
	 * Searched linearly, so the first entry whose flags and size match wins and a later duplicate
	 * is never returned.
	 */
	private Vector<CachedBitmap> cache = new Vector<CachedBitmap>();
	public int[][] colors = new int[][]{{-14737633,-12105913,-10921639,-3698944,-9010269,-10921639,-5000269, 
			-3698944,-10921639,-3698944,-3698944,-10012415,-7073252,-13383885,-3698944,-7270131,-7270131,-13669336,
			-7707639,-3698944,-5000269, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336, -9211021, 
			-6250336, -6250336, -9211021, -9211021, -6710887, -6710887, -5592406},
			{-14737633,-12105913,-10921639,-3698944,-9010269,-10921639,-5000269, 
			-3698944,-10921639,-3698944,-3698944,-13383885,-7073252,-13383885,-13383885,-3698944,-7270131,-13669336,
			-7707639,-5000269,-5000269, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336, -9211021, -6250336, 
			-6250336, -9211021, -9211021, -6710887, -6710887, -5592406}};
	/**
	 * Left null here, so getPresetColor throws until a subclass such as ClassicSkin assigns it.
	 */
	public int [][] presetColors;
	public String prefix = "";
	public SharedPreferences prefs;
	public DisplayMetrics metrics;
	public boolean compact;
	public boolean portrait;
	public int screenSize;
	
	
	public int getColor(int comp) {
		return resolveColor(comp, true);
	}
	
	public int[] getColors() {
		return this.colors[this.getColorScheme()];
	}
	
	public int getBaseColor(int colKey) {
		return colors[getColorScheme()][colKey];
	}
	
	public void setColorScheme(int scheme){
		this.colorScheme = scheme;
	}
	
	public int getColorScheme(){
		return colorScheme;	
	}

	public int resolveColor(int col, boolean solid){
		if(solid && this.prefs != null){
			// The default "FFFFFFFF" parses as a long and casts to int -1, which means no
			// override; e.g. prefix "cla", scheme 0, key 3 reads "cla_col_0_3", and any stored
			// value other than -1 replaces colors[0][3].
			int pcol = (int)Long.parseLong(prefs.getString(this.prefix+"_col_"+getColorScheme()+"_"+col, "FFFFFFFF"), 16);
			return pcol == -1 ? colors[getColorScheme()][col] : pcol;		
		} else return colors[getColorScheme()][col];
	}
	
	/** Names the legacy setup screen (ChannelStripSetup) uses for resolveColor, getBaseColor and setColorScheme. */
	public int getColor(int col, boolean solid){ return resolveColor(col, solid); }
	public int getDefaultColor(int colKey){ return getBaseColor(colKey); }
	public void setTheme(int scheme){ setColorScheme(scheme); }

	public int getPresetColor(int preset){
		return presetColors[getColorScheme()][preset];
	}
	
		
	public void setColor(int comp, int col) {
		// Out-of-range keys are ignored; only the current scheme's row is changed, in place.
		if(comp >= 0 && comp < colors[getColorScheme()].length) this.colors[getColorScheme()][comp] =col;
	}
	
	
	public Bitmap findBitmap(int flags, int width, int height){
		for(CachedBitmap cb : cache){
			if(cb.size == flags && cb.bitmap.getWidth() == width && cb.bitmap.getHeight() == height) return cb.bitmap;
		}
		return null;
	}
	
	public Object findTag(int flags, int width, int height, int id){
		for(CachedBitmap cb : cache){
			// Unlike findBitmap, untagged entries are skipped, so an untagged bitmap of the same
			// size does not hide a tagged one.
			if(cb.size == flags && cb.bitmap.getWidth() == width && cb.bitmap.getHeight() == height && cb.tag != null) return cb.tag;
		}
		return null;
	}
	
	public void removeCached(int flags, int width, int height){
		// Flags of -1 empties the whole cache whatever the size arguments are.
		if(flags == -1) {
			cache.removeAllElements();
			return;
		}
		
		for(CachedBitmap cb : cache){
			// A width or height of zero or less matches any size; the break right after removal
			// stops iterating the changed Vector, so at most one entry goes per call.
			if(cb.size == flags && (width <= 0 || cb.bitmap.getWidth() == width) && (height <= 0 || cb.bitmap.getHeight() == height)) {
				cache.remove(cb);
				break;
			}
		}
	}
	
	public void addBitmap(Bitmap bmp, int flags){
		cache.add(new CachedBitmap(bmp, flags, null));
	}
	
	public void addBitmapWithTag(Bitmap bmp, int flags, Object tag){
		cache.add(new CachedBitmap(bmp, flags, tag));
	}
	
	public LinearGradient createGradient(int color, int position){
		return null;
	}
	
	/**
	 * Override to return the appropriate <code>ComponentRenderer</code>.
	 * @param skinnable The component to draw.
	 * @return The <code>ComponentRenderer</code> for the requested component. <code>null</code> for simple (non-Bitmap cached) drawing.
	 */
	public ComponentRenderer createRenderer(Skinnable skinnable){
		throw new NullPointerException();
	}
	
	public void setScale(float zoom){
		
	}
	
	public void applyTo(View v){
		throw new NullPointerException();
	}
	
	public void applyToGroup(ViewGroup parent){
		throw new NullPointerException();
	}
	
	public boolean isSupported(){
		return true;
	}

	public float getScale() {
		return 1;
	}

	/** Names the surfaces use: colour scale, text scale, default look, coloured record dot, cache reset. */
	public void setColorScale(float scale){ setScale(scale); }
	public float getTextScale(){ return getScale(); }
	public boolean isDefault(){ return isSupported(); }
	/**
	 * With the base isSupported returning true, this yields false.
	 */
	public boolean isColored(){ return !isSupported(); }
	public void update(int flags, int width, int height){ removeCached(flags, width, height); }
	
	protected class CachedBitmap{
		Bitmap bitmap;
		int size;
		Object tag;
		
		CachedBitmap(Bitmap bmp, int flags, Object tag){
			this.bitmap = bmp;
			this.size = flags;
			this.tag = tag;
		}
	}
}
