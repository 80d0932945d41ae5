/*
 * Reads the app's VPConfiguration and checks typed values, defaults and the panel configuration.
 * Keys are dotted paths into nested maps, so "banner.size" is the size entry inside banner, and
 * values are strings tagged like @int/ or @float/ that the typed getters convert. The last two
 * tests build their own root map with Gson and pass it in, so they do not depend on the asset
 * file.
 */
package com.selsaria.viewerplus.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelConfiguration;

import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The configuration read from the assets: typed values, manifest settings and the panels. */
@RunWith(RobolectricTestRunner.class)
public class VPConfigurationTest {

    @Before
    public void setUp() {
        // a phone has a device id; the requests carry it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @Test
    public void typedValuesAndManifestSettingsAreRead() {
        VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
        assertEquals("zedit", conf.getAppId());
        assertEquals(VPConfiguration.Store.PLAYSTORE, conf.getStore());
        assertEquals(VPConfiguration.Environment.PRO, conf.getEnvironment());
        // The default 0 is used only for a missing key, so 5 must come from the file.
        assertEquals(5, conf.getIntForKey("banner.numberOfSwipeForInterstitial", 0));
        assertTrue(conf.isPurchasingEnabled());
        // True is passed as the default, so a false result can only come from the file.
        assertFalse(conf.getBooleanForKey("contents.multiServer", true));
        // a key the file does not have gives the caller's default
        assertEquals("none", conf.getStringForKey("contents.noSuchKey", "none"));
    }

    @Test
    public void panelConfigurationIsCopiedFromTheAssetsOnFirstRun() {
        final VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
        final List<VPPanelConfiguration> seen = new ArrayList<VPPanelConfiguration>();
        // seen.get(0) is read right after this call without waiting, so the callback must have run
        // by the time fetchConfiguration returns; otherwise that read throws
        // IndexOutOfBoundsException.
        conf.fetchConfiguration(new VPConfiguration.OnFetchConfigurationListener() {
            @Override
            public void onFetchComplete() {
                // the first notice comes from the asset copy, before any download
                if (seen.isEmpty()) {
                    seen.add(conf.getPanelConfiguration());
                }
            }

            // A failed fetch is ignored here; only the first completion is checked.
            @Override
            public void onFetchFail() {
            }
        });

        VPPanelConfiguration panels = seen.get(0);
        assertEquals(0, panels.getStartIndex());
        assertEquals(1, panels.getPanels().size());
        VPPanel all = panels.getPanels().get(0);
        assertEquals("ALL", all.getId());
        assertEquals(VPPanel.VP_ISSUE, all.getItemType());
        // editionPanel defaults to true when the file leaves it out
        assertTrue(all.isEditionPanel());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nestedObjectIsReadAsMap() {
        // the configuration files are read with Gson, as here
        Map<String, Object> root = new Gson().fromJson("{\"banner\":{\"size\":{\"w\":\"@int/320\"}}}", HashMap.class);
        // getMapForKey returns the inner map as it is, so w is still the raw tagged string, not an
        // int.
        assertEquals("@int/320", VPApplication.getInstance().getVPConfiguration().getMapForKey(root, "banner.size").get("w"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void floatWithTwoDecimalsIsRead() {
        Map<String, Object> root = new Gson().fromJson("{\"banner\":{\"ratio\":\"@float/1.25\"}}", HashMap.class);
        // A delta of 0 demands exact equality, which 1.25 allows because it is exact in binary
        // floating point.
        assertEquals(1.25f, VPApplication.getInstance().getVPConfiguration().getFloatForKey(root, "banner.ratio", 0f), 0f);
    }
}
