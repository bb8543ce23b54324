/*
 * Turns a view into its skinned form in two ways. Components get a renderer object chosen by their
 * runtime type. Plain Android views and groups instead get backgrounds, paddings, layout weights
 * or tints chosen by substrings of their resource names. Whichever entry point runs first fills
 * the shared fields metrics, prefs, screenSize and compact from that view's context, and the group
 * and view styling depend on them. Colors come from a two-row table indexed by getColorScheme().
 * resolveColor may override an entry from preferences and pass it through DeviceUtils.scaleColor.
 * Each renderer receives this skin so it can ask for colors later.
 */
package de.rennotro.android.widget.skin.button;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.TextDisplay;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Drawbar;
import de.rennotro.android.widget.music.DrumPad;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.JogShuttle;
import de.rennotro.android.widget.music.KaossControls;
import de.rennotro.android.widget.music.KaossPad;
import de.rennotro.android.widget.music.Keyboard;
import de.rennotro.android.widget.music.LCD;
import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.OctaveSelector;
import de.rennotro.android.widget.music.PitchWheel;
import de.rennotro.android.widget.music.ScrubWheel;
import de.rennotro.android.widget.music.SmallFader;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.android.widget.music.XYPad;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.cs.DrawableIds;
import de.rennotro.controlsurface.FaderView;
import de.rennotro.controlsurface.ObjectTunnel;
import de.rennotro.controlsurface.StateIndicator;

/**
 * "Pseudo Hardware" Skin.
 * Creates the renderers for the music components and assigns backgrounds, paddings
 * and colors to standard Android views and groups, chosen by their resource names.
 */

public class PseudoHardwareSkin extends Skin {
	
	/**
	 * Sets the prefix that resolveColor puts into preference keys such as "phs_col_0_5", and fills
	 * colors and presetColors with identical tables. Each row has 43 entries, so resolveColor
	 * accepts color numbers 0 to 42.
	 */
	public PseudoHardwareSkin() { 
		prefix = "phs";
		// one row per color scheme
		colors = new int[][]{
			{-14737633, -12105913, -10921639, -3698944, -7838208, -11065087, -6052957, -5592406, -10921639, -3698944, -7862264, -10012415, -11200512, -13383885, -5804288, -7862264, -7862264, -13669336, -7707639, -3698944, -6052957, 0, 0, -7707639, -10080224, -8355712, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336, -8092540, -6250336, -6250336, DeviceUtils.adjustColorHsv(-11065087, 0.4f, 1.2f), -9211021, -4473925, -4473925, DeviceUtils.adjustColorHsv(-11065087, 0.4f, 1.2f)},
			{-12040116, -12105913, -10921639, -11507043, -7838208, -15717811, -5592406, -7829368, -10921639, -11507043, -3698944, -15717811, -14665123, -13383885, -14531976, -10090745, -7862264, -13612435, -7707639, -6970687, -8976633, 0, 0, -7707639, -13612435, -8355712, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336, -8092540, -6250336, -6250336, DeviceUtils.adjustColorHsv(-11065087, 0.4f, 1.2f), -9211021, -4473925, -4473925, DeviceUtils.adjustColorHsv(-11065087, 0.4f, 1.2f)}};
		presetColors = new int[][]{
			{-14737633, -12105913, -10921639, -3698944, -7838208, -11065087, -6052957, -5592406, -10921639, -3698944, -7862264, -10012415, -11200512, -13383885, -5804288, -7862264, -7862264, -13669336, -7707639, -3698944, -6052957, 0, 0, -7707639, -10080224, -8355712, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336, -8092540, -6250336, -6250336, DeviceUtils.adjustColorHsv(-11065087, 0.4f, 1.2f), -9211021, -4473925, -4473925, DeviceUtils.adjustColorHsv(-11065087, 0.4f, 1.2f)},
			{-12040116, -12105913, -10921639, -11507043, -7838208, -15717811, -5592406, -7829368, -10921639, -11507043, -3698944, -15717811, -14665123, -13383885, -14531976, -10090745, -7862264, -13612435, -7707639, -6970687, -8976633, 0, 0, -7707639, -13612435, -8355712, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336, -8092540, -6250336, -6250336, DeviceUtils.adjustColorHsv(-11065087, 0.4f, 1.2f), -9211021, -4473925, -4473925, DeviceUtils.adjustColorHsv(-11065087, 0.4f, 1.2f)}};
	}
	
	/**
	 * The stored scale only has an effect when it is above 1. In that case resolveColor runs
	 * colors through scaleColor, and applyToGroup shifts the panel color.
	 */
	@Override
	public void setScale(float s) {
		scale = s; 
	}
	
	/**
	 * Calls Skin's own getColor rather than this class's getColor override.
	 */
	@Override
	public int getBaseColor(int col) {
		return super.getColor(col);
	}
	
	@Override
	public boolean isSupported() {
		return false;
	}
	
	/**
	 * Returns a fixed 0.9 regardless of what setScale stored.
	 */
	@Override
	public float getScale() {
		return 0.9f;
	}
	
	/**
	 * Creates and returns a ComponentRenderer for component.
	 */
	@Override
	public ComponentRenderer createRenderer(Skinnable component) {
		// Metrics, prefs, device class and compact are set up once, from the first
		// component's context. A failure leaves metrics null, so the next call tries again.
		if (metrics == null) {
			try{
				// The component must also be a View. A failed cast is caught by the catch below
				// like any other setup error.
				Resources r  = ((View) component).getContext().getResources();
				prefs = PreferenceManager.getDefaultSharedPreferences(((View)component).getContext());
				metrics = r.getDisplayMetrics();
				screenSize = DeviceUtils.classifyDevice(metrics.widthPixels, metrics.heightPixels, metrics.density);
				// Compact means the device class is positive and bit 0x20 is clear. For example, a
				// class of 0x01 gives compact and 0x21 does not.
				compact = screenSize > 0 && (screenSize & 0x20) == 0; 
			    DeviceUtils.hasSoftKeys();
			    // Stores the bitmap in a static field of ObjectTunnel, so other code sees the
			    // bitmap from whichever context created it.
			    ObjectTunnel.recordBitmap = DeviceUtils.createDotBitmap(r, DrawableIds.record_0, 0xffcc0000, metrics.widthPixels, metrics.density);
			} catch(Exception e) {e.printStackTrace();}
		} 
		// Colors are handed to every component, including types that end up without a renderer.
		component.setColors(getColors());
		
		// The first matching instanceof wins, so a type must be tested before any type it extends.
		if (component instanceof SmallFader)
			return new SlidingPanelSkin(component, this);
		else if (component instanceof Fader)
			return new MeterSkin(component, this);
		else if (component instanceof Drawbar)
			return new SliderPainter(component, this);
		else if (component instanceof Encoder) {
			// ScrubWheel and JogShuttle are checked only inside the Encoder branch, so they reach
			// their renderers only if they are Encoders. Any other Encoder gets RingDialSkin.
			if  (component instanceof ScrubWheel)
				return new DialRenderer(component, this);
			else if (component instanceof JogShuttle)
				return new GlossDialSkin(component, this);
			else
				return new RingDialSkin(component, this);
		}	else if (component instanceof NavCross)
			return new DialSkin(component, this);
		else if (component instanceof TransportButton)
			return new TransportButtonSkin(component, this);
		else if (component instanceof LevelMeter)
			return new SegmentMeterSkin(component, this);
		else if (component instanceof PitchWheel)
			return new ScrollBarRenderer(component, this);
		else if (component instanceof Keyboard)
			return new KeyboardRenderer(component, this);
		else if (component instanceof XYPad) 
			return new GradientPanel(component, this);
		else if (component instanceof KaossPad)
			return new TileDrawer(component, this);
		else if (component instanceof KaossControls)
			return new SkinDrawer(component, this);
		else if (component instanceof LaunchPad)
			return new TileGridSkin(component, this);
		else if (component instanceof StateIndicator)
			return new ButtonPairSkin(component, this);
		else if (component instanceof TitledButton)
			return new TitledButtonSkin(component, this);
		else if (component instanceof ImageButton)
			return new GlossButtonSkin(component, this);
		else if (component instanceof TextDisplay)
			return new TextDisplaySkin(component, this);
		else if (component instanceof LCD)
			return new TextDisplaySkin(component, this);
		else if (component instanceof FaderView)
			return new BarGaugeSkin(component, this);
		else if (component instanceof DrumPad)
			return new KnobPainter(component, this);
		else if (component instanceof OctaveSelector) 
			((OctaveSelector) component).setDisplayMode(getColorScheme(), true, -1);
		// Reached for OctaveSelector, which is configured in place with the current scheme, and
		// for any type that matched no branch.
		return null;
	}
	
	/**
	 * Applies Skin to an individual ViewGroup, chosen by its resource name.
	 */
	@Override
	public void applyToGroup(ViewGroup group) {
		// Views without an id (-1) are skipped because getResourceName needs a real id. An
		// exception from getId is swallowed and processing continues.
		try{ if (group.getId() == -1 || group.getId() == -1) return;} catch(Exception e) {};
		
		Context context = group.getContext();
		// The name has the form "package:type/entry". A pattern with a leading slash, such as
		// "/top", therefore matches only entries that begin with that text.
		String resName = context.getResources().getResourceName(group.getId());
		
		if (metrics == null) {
		    try {
			    metrics = context.getResources().getDisplayMetrics();
			    prefs = PreferenceManager.getDefaultSharedPreferences(group.getContext());
			    screenSize = DeviceUtils.classifyDevice(metrics.widthPixels, metrics.heightPixels, metrics.density);
			    compact = screenSize > 0 && (screenSize & 0x20) == 0; 
			    DeviceUtils.hasSoftKeys();
		    }catch(Exception e) {}
		}
		// Metrics are re-read on every call, so portrait below follows the current orientation
		// even after the one-time setup.
		try {metrics = context.getResources().getDisplayMetrics();}catch(Exception e) {}

		float dens = metrics.density;
		portrait = metrics.heightPixels > metrics.widthPixels;
		
		// kaos panels
		if  (resName.indexOf("/top") != -1 || resName.indexOf("tablet_bank_switches") != -1) {
			int col = getColorScheme() == 0 ? 0xff151515 : compact ? 0xff48484c : 0xff545458;
			// Adds or subtracts n = (int)(4*scale) in each color channel at once. For example,
			// scale 2 gives n = 8, so scheme 0 turns 0xff151515 into 0xff1d1d1d and scheme 1 turns
			// 0xff545458 into 0xff4c4c50.
			if (getColorScheme() == 0 && scale > 1)
				col += ((int) (4*scale)|((int) (4*scale)<<16)|((int) (4*scale))<<8);
			else if (getColorScheme() == 1 && scale > 1)
				col -= ((int) (4*scale)|((int) (4*scale)<<16)|((int) (4*scale))<<8);
			group.setBackgroundColor(col);
		} else if ((resName.indexOf("/channel") != -1 || resName.indexOf("/csf_master_ch") != -1) && resName.indexOf("Buttons") < 0) {
			group.setBackgroundColor(0);
			group.setBackgroundResource(DrawableIds.ch_bg);
		} else if (resName.indexOf("csf_p") != -1) {
			group.setBackgroundColor(getColorScheme()==0 ? 0xff080808 : 0xff424246);
		} else if (resName.indexOf("/light") != -1) {
			// A light group nested inside another light-named ancestor is left alone, so only the
			// outermost one gets the background.
			if (hasParentResource(group, "light")) return;
			group.setBackgroundColor(0);
			// Screens 480 px wide or narrower get the bright drawable. Wider ones get the dim
			// drawable at density 4 or more, and the plain drawable otherwise.
			if (metrics.widthPixels <= 480)
				group.setBackgroundResource(DrawableIds.light_bright);
			else
				group.setBackgroundResource(dens >= 4 ? DrawableIds.light_dim : DrawableIds.light);
		} else if (resName.indexOf("/kb_light") != -1 && compact) {
			group.setBackgroundColor(0);
			group.setBackgroundResource(DrawableIds.light);
		}  else if (resName.indexOf("/kb_light_p") != -1) {
			group.setBackgroundColor(0);
			group.setBackgroundResource(DrawableIds.light_dim);
		}  else if (resName.indexOf("/xy_dark") != -1)
			group.setBackgroundColor(getColorScheme()==0 ? 0xff0e0e0e : 0xff222222);
		else if (resName.indexOf("/ext_header") != -1)
			group.setBackgroundColor(0);
		else if (resName.indexOf("bottomRow") != -1) {
			if (portrait)
				group.setBackgroundResource(getColorScheme() == 0 ?  DrawableIds.bottom_row_bevel : DrawableIds.bottom_row_bevel_bright);
			else
				group.setBackgroundResource(getColorScheme() == 0 ?  DrawableIds.bevel_left : DrawableIds.bevel_left_bright);
		} else if (resName.indexOf("empty") != -1) {
			group.setBackgroundResource(getColorScheme() == 0 ? DrawableIds.top_row_bevel : DrawableIds.top_row_bevel_bright);
		} else if (resName.indexOf("mixer_transport") != -1) {
			if (portrait)
				group.setBackgroundResource(getColorScheme() == 0 ? DrawableIds.bevel_up : DrawableIds.bevel_up_bright);
			else
				group.setBackgroundResource(getColorScheme() == 0 ? DrawableIds.bevel_left : DrawableIds.bevel_left_bright);
		} else if (resName.indexOf("mixer_fbar") != -1) {
			if (portrait) 
				group.setBackgroundResource(getColorScheme() == 0 ? DrawableIds.bevel_down : DrawableIds.bevel_down_bright);
			else
				group.setBackgroundResource(getColorScheme() == 0 ? DrawableIds.bevel_right : DrawableIds.bevel_right_bright);
		} else if (resName.indexOf("ft_top") != -1 || resName.indexOf("fa_top") != -1 || resName.indexOf("ff_top") != -1) {
			group.setBackgroundResource(DrawableIds.floating_bg);
		} else if (resName.indexOf("csf_ledCont") != -1) {
			// In landscape the color is set and then replaced at once by the LED panel drawable.
			group.setBackgroundColor(portrait ? 0xff101010 : -16777216);
			if (!portrait) group.setBackgroundResource(DrawableIds.ledpanel_bg);
		} else if (resName.indexOf("tp_tcrow") != -1) {
			group.setBackgroundResource(getColorScheme() == 0 ? DrawableIds.bevel_down : DrawableIds.bevel_down_bright);
		} else if (resName.indexOf("tp_fbar") != -1) {
			// In landscape this group is left untouched. In portrait, density 2 gives 20 px top
			// and 8 px bottom padding.
			if (portrait) {
				group.setBackgroundResource(getColorScheme() == 0 ? DrawableIds.bottom_row_bevel : DrawableIds.bottom_row_bevel_bright);
				group.setPadding(0, (int) (10f*dens), 0, (int) (4f*dens)); 
			}
		} else if (resName.indexOf("tp_tc") != -1) {
			group.setBackgroundColor(0);
		} else if (resName.indexOf("ctrlStripTop") != -1) {
			group.setPadding(0, 0, 0, 0);
		} else if (resName.indexOf("csfp_bank_") != -1) {
			// The padding is 6 dp when density lies strictly between 1 and 1.5, and 8 dp
			// otherwise, since both compact outcomes are 8. For example, density 1.33 gives
			// (int)(6*1.33) = 7 px.
			int pad = dens > 1 && dens < 1.5 ? 6 : compact ? 8 : 8;
			group.setPadding(0, (int) (pad*dens), 0, (int) (pad*dens)); 
		} else if (resName.indexOf("csfp_t1") != -1) {
			group.setPadding(0, (int) (2f*dens), 0, 0);
		} else if (resName.indexOf("tcs_flip") != -1) {
			group.setPadding(0, 0, 0, 0);
		} else if (resName.indexOf("tcs_menu_pad_top") != -1) {
		    // A zero height with a weight lets the parent LinearLayout share its height by weight.
		    // The top pad takes 0.063 and the bottom pad 0.037.
		    group.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.063f));
		} else if (resName.indexOf("tcs_menu_pad_bottom") != -1) {
		    group.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.037f));
		} else if (resName.indexOf("mc_sm") != -1 || resName.indexOf("mc_ae") != -1) {
			((LinearLayout.LayoutParams) group.getLayoutParams()).setMargins(0, (int) (4f*dens), 0, 0);
		} else if (resName.indexOf("cs_meterContainer") != -1) {
			if (portrait)
				group.setPadding((int) (2f*dens), 0, (int) (4f*dens), 0);
			else 
				group.setPadding((int) (6f*dens), 0, (int) (4f*dens), 0);
		} else if (resName.indexOf("kb_prgchangecontainer") != -1 || resName.indexOf("kb_shortcutcontainer") != -1) {
			group.setBackgroundColor(getColorScheme()==0 ? 0 : (portrait ? 0xff282828 : 0xff1f1f1f));
		}
	}
	
	/**
	 * Applies Skin to an individual view.
	 */
	@Override
	public void applyTo(View view) {
		// Only ImageView and TextView instances are styled. Any other view, and any name that
		// matches no pattern, is left unchanged.
		if (view instanceof ImageView) {
			String resName = view.getContext().getResources().getResourceName(view.getId());
			if  (resName.indexOf("kb_sc") != -1 || resName.indexOf("m_sc") != -1 || resName.indexOf("tp_sc") != -1) {
				((ImageView) view).setImageResource(getColorScheme() == 0 ? DrawableIds.special_corner_phs : DrawableIds.special_corner_phs_bright);
				view.setBackgroundColor(0);
			}  else if (resName.indexOf("msa_context") != -1 || resName.indexOf("csf_context_left") != -1 || resName.indexOf("csf_context") != -1 || resName.indexOf("csfp_context") != -1) {
				ImageView ivObj = (ImageView) view;
				// SRC_IN keeps the image's alpha and replaces its color with the filter color,
				// which tints the icon.
				ivObj.clearColorFilter();
				ivObj.setColorFilter((getColorScheme() == 0 ?  0xff555555 : 0xff222222), PorterDuff.Mode.SRC_IN);
				view.setBackgroundColor(0);
			} 
			
		} else if (view instanceof TextView) {
			String resName = view.getContext().getResources().getResourceName(view.getId());
			if (resName.indexOf("kb_draghandle") != -1 || resName.indexOf("kb_dr_settings") != -1 || resName.indexOf("kb_sr_settings") != -1 || resName.indexOf("kb_openclose") != -1)
				((TextView) view).setTextColor(getColorScheme() == 0 ? 0xff555555 : 0xff333333);
		}
	}
	
	@Override
	public int getColor(int colNo) {
		// Always asks for the preference-aware value, so user overrides and scaling apply.
		return resolveColor(colNo, true);
	}
	
	@Override
	public int resolveColor(int colNo, boolean original) {
		// Negative numbers and numbers past the end of the table give 0.
		if(colNo < 0 || colNo >= colors[0].length) return 0;
		int col;
		// The default "FFFFFFFF" parses to 0xFFFFFFFF, which the cast turns into -1, meaning "no
		// override". A stored opaque white is therefore treated the same and gives the table
		// entry.
		if (original && prefs != null) {
			String prefName = prefix+"_col_"+getColorScheme()+"_"+colNo;
			String colStr = prefs.getString(prefName, "FFFFFFFF");
			// The hex string is parsed as a long and cut to its low 32 bits, so eight hex digits
			// give an ARGB int.
			col = (int) Long.parseLong(colStr, 16);
			if (col == -1) col = colors[getColorScheme()][colNo];
		} else col = colors[getColorScheme()][colNo];
		// Color numbers 0, 1, 2 and 5 are never scaled.
		if (scale > 1 && colNo > 2 && colNo != 5) col = DeviceUtils.scaleColor(col, scale);
		return col;
	}
	
	/**
	 * Creates a default color gradient
	 * @param sx horizontal offset of the start point
	 * @param sy vertical offset of the start point
	 * @return a gradient to be used for drawing, or null while the display metrics are unknown
	 */
	@Override
	public LinearGradient createGradient(int sx, int sy) {
		// Without metrics there is nothing to span, so callers must handle null.
		if (metrics == null) return null;
		// Runs from the negated offset to the full screen size and clamps outside that range.
		return new LinearGradient(-sx, -sy, metrics.widthPixels, metrics.heightPixels, 0x18888888, 0x02444444, Shader.TileMode.CLAMP);	
	}
	
	/**
	 * Walks up the ancestors and returns true at the first one whose resource name contains res.
	 * It returns false at the root, at an ancestor without an id, or on any exception, such as a
	 * parent that is not a ViewGroup. An id-less ancestor therefore ends the search even if higher
	 * ancestors would match.
	 */
	private boolean hasParentResource(View view, String res) {
		try {
			ViewParent par = view.getParent(); if (par == null) return false;
			ViewGroup group = (ViewGroup) par;
			try{ if (group.getId() == -1 || group.getId() == -1) return false;} catch(Exception e) {};
			String resName = group.getContext().getResources().getResourceName(group.getId());
			if(resName.indexOf(res) != -1) return true;

			return hasParentResource(group, res);
		} catch(Exception e) {}
		return false;
	}
}
