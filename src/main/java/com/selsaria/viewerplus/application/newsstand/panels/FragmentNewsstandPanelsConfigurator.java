package com.selsaria.viewerplus.application.newsstand.panels;

import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;

import java.util.List;

/**
 * Supplies FragmentNewsstandPanels with its panels, the magazine whose editions are chosen and the
 * action bar label; implemented by the activity hosting the fragment.
 */
public interface FragmentNewsstandPanelsConfigurator {

    String magazineId();

    List<VPPanel> getPanels();

    String getActionBarLabel();
}
