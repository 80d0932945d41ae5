package com.selsaria.viewerplus.core.configuration.panels.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The newsstand panels read from catalogPanels.json. Unknown JSON keys are skipped, as in VPPanel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPanelConfiguration {

	int version;

	int defaultConfigurationVersion;

	int startIndex;

	/**
	 * Empty (not null) for the empty configuration built when no file could be read.
	 */
	List<VPPanel> panels = new ArrayList<VPPanel>();

	public VPPanelConfiguration() {

	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getDefaultConfigurationVersion() {
		return defaultConfigurationVersion;
	}

	public void setDefaultConfigurationVersion(int defaultConfigurationVersion) {
		this.defaultConfigurationVersion = defaultConfigurationVersion;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public List<VPPanel> getPanels() {
		return panels;
	}

	public void setPanels(List<VPPanel> panels) {
		this.panels = panels;
	}
}
