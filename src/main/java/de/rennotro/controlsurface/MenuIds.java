/*
 * Collects the integer resource ids of the app's menus as named public constants, so menu code can
 * refer to them by name.
 */
package de.rennotro.controlsurface;

public final class MenuIds {
        public final static int
                tablet_ctx_menu = 0x7f0c0004,
                cs_ctx_menu = 0x7f0c0000,
                menu = 0x7f0c0002,
                msa_menu = 0x7f0c0003,
                tablet_menu = 0x7f0c0005,
                keymapper_menu = 0x7f0c0001,
                xmleditor_menu = 0x7f0c0006;
}
