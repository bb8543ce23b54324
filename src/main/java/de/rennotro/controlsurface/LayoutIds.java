/*
 * Mirrors twenty-eight R.layout ids as public constants under the same names, kept in alphabetical
 * order, so code can name a layout through LayoutIds. Each field is assigned straight from
 * R.layout, so renaming or removing a layout resource breaks compilation here. A new layout needs
 * its own line before it can be reached through this class.
 */
package de.rennotro.controlsurface;

/**
 * Holds one alias for each layout in R.layout that the code inflates through this class, under the
 * same name, so every value here always equals its R.layout counterpart.
 */
public final class LayoutIds {
	public static final int bigtime = R.layout.bigtime;
	public static final int colorwheel_dialog = R.layout.colorwheel_dialog;
	public static final int controllistitem = R.layout.controllistitem;
	public static final int dlg_save = R.layout.dlg_save;
	public static final int duo_syx_entry = R.layout.duo_syx_entry;
	public static final int emulistitem = R.layout.emulistitem;
	public static final int fl_auto = R.layout.fl_auto;
	public static final int fl_function = R.layout.fl_function;
	public static final int floating = R.layout.floating;
	public static final int gamepadmapper = R.layout.gamepadmapper;
	public static final int iconpref = R.layout.iconpref;
	/**
	 * intro_0 to intro_2 are three separate layouts, with one field and one id each.
	 */
	public static final int intro_0 = R.layout.intro_0;
	public static final int intro_1 = R.layout.intro_1;
	public static final int intro_2 = R.layout.intro_2;
	public static final int keymapper = R.layout.keymapper;
	public static final int menu_button = R.layout.menu_button;
	public static final int menu_dialog = R.layout.menu_dialog;
	public static final int mixer = R.layout.mixer;
	public static final int multislider = R.layout.multislider;
	public static final int padeditor = R.layout.padeditor;
	public static final int settings = R.layout.settings;
	/**
	 * swipetarget_dialog and swipetarget_dialog_tablet are two separate layouts with distinct ids;
	 * nothing in this class chooses between them.
	 */
	public static final int swipetarget_dialog = R.layout.swipetarget_dialog;
	public static final int swipetarget_dialog_tablet = R.layout.swipetarget_dialog_tablet;
	public static final int sysex_entry = R.layout.sysex_entry;
	public static final int wb_info_dlg = R.layout.wb_info_dlg;
	public static final int workshop = R.layout.workshop;
	public static final int xmleditor = R.layout.xmleditor;
	public static final int xypad = R.layout.xypad;
}
