/*
 * Classic theme: supplies its own colour and preset tables under the "cla" preference prefix,
 * picks a renderer per widget type, and restyles view groups and image views by matching
 * substrings of their resource names. The first createRenderer or applyToGroup call fills display
 * metrics, screenSize and the compact flag; only createRenderer also loads the default shared
 * preferences that resolveColor uses for overrides. Both name-matching methods are first-match
 * if/else chains, so a name containing several keys gets only the earliest rule.
 */
package de.rennotro.android.widget.skin.classic;

import android.content.Context;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.rennotro.android.widget.TextDisplay;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.JogShuttle;
import de.rennotro.android.widget.music.OctaveSelector;
import de.rennotro.android.widget.music.ScrubWheel;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.Skin;
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.android.widget.skin.cs.TextDisplaySkin;
import de.rennotro.controlsurface.DeviceUtils;
import de.rennotro.cs.DrawableIds;
import de.rennotro.controlsurface.StateIndicator;

public class ClassicSkin extends Skin {
	
	
	public ClassicSkin() {
		// Makes preference keys like "cla_col_1_8" for scheme 1, key 8.
		prefix = "cla";
		this.colors = new int[][]{{-14737633,-12105913,-10921639,-3698944,-9010269,-10921639,-5000269, 
				-3698944,-10921639,-3698944,-3698944,-10012415,-3698944,-13383885,-3698944,-7270131,-7270131,-13669336,
				-7707639,-3698944,-5000269, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336, -9211021, 
				-6250336, -6250336, -9211021, -9211021, -6710887, -6710887, -5592406},
				{-14737633,-12105913,-10921639,-3698944,-9010269,-10921639,-5000269, 
				-3698944,-10921639,-3698944,-3698944,-13383885,-3698944,-13383885,-13383885,-3698944,-7270131,-13669336,
				-7707639,-5000269,-5000269, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336, -9211021, -6250336, 
				-6250336, -9211021, -9211021, -6710887, -6710887, -5592406}};
		
		// Starts with the same values as colors but is a separate array, so setColor edits to
		// colors leave getPresetColor returning these values.
		this.presetColors = new int[][]{{-14737633,-12105913,-10921639,-3698944,-9010269,-10921639,-5000269, 
				-3698944,-10921639,-3698944,-3698944,-10012415,-3698944,-13383885,-3698944,-7270131,-7270131,-13669336,
				-7707639,-3698944,-5000269, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336, -9211021, 
				-6250336, -6250336, -9211021, -9211021, -6710887, -6710887, -5592406},
				{-14737633,-12105913,-10921639,-3698944,-9010269,-10921639,-5000269, 
				-3698944,-10921639,-3698944,-3698944,-13383885,-3698944,-13383885,-13383885,-3698944,-7270131,-13669336,
				-7707639,-5000269,-5000269, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336, -9211021, -6250336, 
				-6250336, -9211021, -9211021, -6710887, -6710887, -5592406}};
	}

	@Override
	public ComponentRenderer createRenderer(Skinnable skinnable) {
		
		// Runs until metrics is set; metrics is assigned first, so if a later line in this block
		// throws, metrics stays non-null, the block is not retried and prefs may stay null.
		if(metrics == null){
			try{
				metrics = ((View)skinnable).getContext().getResources().getDisplayMetrics();
				prefs = PreferenceManager.getDefaultSharedPreferences(((View)skinnable).getContext());
				screenSize = DeviceUtils.classifyDevice(metrics.widthPixels, metrics.heightPixels, metrics.density);
				// Compact needs a positive class with bit 0x20 clear: 0x01 is compact, 0x21 and 0
				// are not.
				compact = screenSize > 0 && ((screenSize & 0x20) == 0);
				DeviceUtils.hasSoftKeys();
			} catch(Exception e){}
		}
		
		// Every widget gets the current scheme's row, including those that end up with a null
		// renderer.
		skinnable.setColors(getColors());
		if (skinnable instanceof JogShuttle ||
				skinnable instanceof ScrubWheel)
			return null;
		else if(skinnable instanceof Fader) return new BarRenderer(skinnable, this);
		else if(skinnable instanceof Encoder) return new CircleRenderer(skinnable, this);
		else if(skinnable instanceof TextDisplay) return new TextDisplaySkin(skinnable, this);
		else if(skinnable instanceof OctaveSelector) {
			((OctaveSelector)skinnable).setDisplayMode(-1, false, 3);
		} else if(skinnable instanceof StateIndicator){
			((StateIndicator)skinnable).setColorAt(3, getColor(3));
		}
		
		return null;
	}

	@Override
	public void applyToGroup(ViewGroup parent) {
		
		// Groups without an id (-1) are skipped, since the name lookup below needs a real resource
		// id.
		try{ if(parent.getId() == -1) return; }catch(Exception e){	}
		Context ctx = parent.getContext();
		// Android returns names as "package:type/entry", which is why keys like "/top" match only
		// at the start of the entry name.
		String name = ctx.getResources().getResourceName(parent.getId());
		
		// Density turns the dp-style sizes below into pixels: 8 * sd with sd 2 gives 16.
		float sd = ctx.getResources().getDisplayMetrics().density;
		
		if(metrics == null){
			try{
				metrics = parent.getContext().getResources().getDisplayMetrics();
				screenSize = DeviceUtils.classifyDevice(metrics.widthPixels, metrics.heightPixels, metrics.density);
				compact = screenSize > 0 && ((screenSize & 0x20) == 0);
				DeviceUtils.hasSoftKeys();
			} catch(Exception e){}
		}
		
		// Refreshed on every call so portrait follows the current orientation, unlike the one-time
		// block above.
		try{
			metrics = ctx.getResources().getDisplayMetrics();
		} catch(Exception e){};
		
		portrait = metrics.heightPixels > metrics.widthPixels;
		
		if (name.indexOf("/top") != -1 || name.indexOf("tablet_bank_switches") != -1) {
			parent.setBackgroundColor(getColor(0));
		} else if (name.indexOf("/light") != -1 || name.indexOf("/kb_light") != -1) {
			parent.setBackgroundColor(0);
		} else if (name.indexOf("/channel") != -1 || name.indexOf("/csf_master_ch") != -1) {
			parent.setBackgroundColor(0);
		} else if (name.indexOf("empty") != -1) {
			parent.setBackgroundColor(0);
		} else if (name.indexOf("/xy_dark") != -1) {
			parent.setBackgroundColor(0);
		} else if (name.indexOf("bottomRow") != -1) {
			parent.setBackgroundColor(getColor(8));
		} else  if (name.indexOf("mixer_transport") != -1) {
			parent.setBackgroundColor(0);
		} else if (name.indexOf("mixer_fbar") != -1) {
			parent.setBackgroundColor(0);
		} else if (name.indexOf("ft_top") != -1 || name.indexOf("fa_top") != -1 || name.indexOf("ff_top") != -1) {
			parent.setBackgroundColor(getColor(0));
		} else if (name.indexOf("csf_ledCont") != -1) {
			parent.setBackgroundColor(0);
		} else if (name.indexOf("tp_timecode") != -1) {
			parent.setBackgroundColor(0xFF000000);
		} else if (name.indexOf("tp_tc") != -1) {
			parent.setBackgroundColor(0);
		} else if (name.indexOf("tp_fbar") != -1) {
			parent.setBackgroundColor(0);
			// With sd 2 this gives 16 px top and 20 px bottom padding.
			parent.setPadding(0,(int)(8*sd),0,(int)(10*sd));
		} else if (name.indexOf("/ext_header") != -1) {
			parent.setBackgroundColor(-15724528);
		} else if (name.indexOf("ctrlStripTop") != -1) {
			parent.setPadding((int)(4*sd), 0, (int)(2*sd), (int)(4*sd));
		} else if (name.indexOf("csfp_bank_") != -1) {
			// non-compact layouts keep the small default padding
			int p = 8;
			// Compact example traces: sd 1 with height 1100 gives p 15, so 15 px; sd 2.5 with
			// width 1350 gives 1350 / 2.5 = 540, so p 10 and 25 px; sd 3 otherwise uses base 16,
			// so 48 px; non-compact stays at 8.
			int base = 12;
			if(sd >=2) base = 16;
			if(compact) {
				p = sd==1 && metrics.heightPixels > 1024 ? 15 : base;
				p = sd==2.5f && metrics.widthPixels/sd == 540 ? 10 : p; 
			}
			parent.setPadding(0, (int)(p * sd), 0, (int)(p * sd));
		} else if (name.indexOf("csfp_t1") != -1) {
			parent.setPadding(0, 0, 0, 0);
		} else if (name.indexOf("tcs_flip") != -1) {
			parent.setPadding(0, (int)(3.5f * sd), 0, 0);
		} else if (name.indexOf("tcs_menu_pad_top") != -1) {
			// Height 0 with a weight lets the parent share leftover height, this spacer taking
			// 0.03 of the weight.
			parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,0,.03f));
		} else if (name.indexOf("tcs_menu_pad_bottom") != -1) {
			parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,0,.07f));
		} else if (name.indexOf("mc_sm") != -1 || name.indexOf("mc_ae") != -1) {
			((LinearLayout.LayoutParams)parent.getLayoutParams()).setMargins((int)(10*sd), (int)(4*sd), 0, 0);
		} else if (name.indexOf("cs_meterContainer") != -1) {
			if(portrait) parent.setPadding((int)(4*sd), 0, (int)(4*sd), 0);
			else parent.setPadding((int)(6*sd), 0, (int)(6*sd), 0);
		}
	}

	@Override
	public void applyTo(View view) {
		
		if (view instanceof ImageView) {
			String name = view.getContext().getResources().getResourceName(view.getId());
			if (name.indexOf("kb_sc") != -1 || name.indexOf("m_sc") != -1 || name.indexOf("tp_sc") != -1) {
				((ImageView)view).setImageResource(DrawableIds.special_corner);
				view.setBackgroundColor(0);
			} else if (name.indexOf("csf_context") != -1 || name.indexOf("msa_context") != -1 || name.indexOf("csf_context_left") != -1) {
				((ImageView)view).clearColorFilter();
				((ImageView)view).setColorFilter(-11184811, PorterDuff.Mode.SRC_IN);
				view.setBackgroundColor(0);
			}
		}
	}
}
