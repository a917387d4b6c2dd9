/*
 * Checks, in one Robolectric test, that each listed image name resolves through AppCatalog both as
 * a drawable and as a bitmap, and that the built-in app list parses into five entries with the
 * third entry's fields intact.
 */
package com.inter.firesdklib.util;

import static org.junit.Assert.*;

import com.inter.firesdklib.TestSupport;
import com.inter.firesdklib.model.ApkAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppCatalogTest {

    /**
     * Bare names: the test adds the com_iinmobi_adsdk_ prefix before each lookup. One of them,
     * app_default_icon_write, is the name the third catalog entry's icon URL holds with that
     * prefix.
     */
    private static final String[] DRAWABLES = {"bg_white_solid_circle", "bg_yellow_solid_circle", "close",
            "ic_back", "ic_big_star", "ic_default_icon", "ic_diamond", "ic_down_contine", "ic_down_install",
            "ic_down_start", "ic_down_stop", "ic_hot", "ic_loading", "ic_red_ring", "ic_small_diamond",
            "ic_small_star", "ic_top_title", "app_default_icon_news_hunt", "app_default_icon_teen_patti",
            "app_default_icon_write", "app_default_icon_nine_games", "app_default_icon_sexy"};

    @Test
    public void everyDrawableResolvesAndTheCatalogHoldsFiveApps() throws Exception {
        TestSupport.newProcess();
        for (String name : DRAWABLES) {
            // The resource name is the failure message, so a missing resource is reported by name.
            assertNotNull(name, AppCatalog.loadDrawable("com_iinmobi_adsdk_" + name));
            assertNotNull(name, AppCatalog.loadBitmap("com_iinmobi_adsdk_" + name));
        }

        List<ApkAppInfo> apps = AppCatalog.parseAppList();

        assertEquals(5, apps.size());
        ApkAppInfo write = apps.get(2);
        assertEquals(119390, write.getId());
        assertEquals("com.Write.Pictures.App", write.getPackageName());
        assertEquals("Write on Pictures App", write.getTitle());
        assertEquals("com_iinmobi_adsdk_app_default_icon_write", write.getIconUrl());
        assertEquals(3774873, write.getSize());
        assertEquals(10000, write.getVersionCode());
        assertEquals("10000.10", write.getVersionName());
        assertEquals(9, write.getRateScore());
        assertEquals(1, write.getTagId());
        // Only the suffix is compared, and its pid matches the entry id 119390.
        assertTrue(write.getDownloadUrl().endsWith(".apk?pid=119390&m=FImGzHjFXepsaWchhgupfA&t=1426896000"));
    }
}
