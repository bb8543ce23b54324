/*
 * Checks that the numeric id constants in StringIds, MenuIds, PrefIds, ResourceIds and DrawableIds
 * name the expected entries in the app's resource table. It does this by asking Resources for each
 * id's entry name under Robolectric.
 */
package de.rennotro.controlsurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.rennotro.cs.DrawableIds;

/** The ids the code holds as numbers name the same resources in the built table. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void pinnedIdsResolveToTheirNames() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        assertEquals("app_name", r.getResourceEntryName(StringIds.app_name));
        assertEquals("cs_ctx_menu", r.getResourceEntryName(MenuIds.cs_ctx_menu));
        assertEquals("root", r.getResourceEntryName(PrefIds.root));
        assertEquals("addcnts", r.getResourceEntryName(ResourceIds.addcnts));
        assertEquals("wtp_xml", r.getResourceEntryName(DrawableIds.wtp_xml));
        assertEquals("abc_ab_share_pack_mtrl_alpha", r.getResourceEntryName(DrawableIds.abc_ab_share_pack_mtrl_alpha));
        // The drawable must also load through getDrawable with no theme, so the id points at a
        // usable resource and not just at a table entry.
        assertNotNull(r.getDrawable(DrawableIds.wtp_xml, null));
    }
}
