package com.selsaria.viewerplus.core.configuration.panels.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Locale;
import java.util.Map;

/**
 * One tile of an APP panel: its image (a drawable name or a PNG in the resources folder), its
 * label and the parameters of its action.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPanelItem {

	String imageResName;

	String imageName;

	Map<String, String> label;

	Map<String, Object> actionParameters;

	public VPPanelItem() {

	}

	public String getImageResName() {
		return imageResName;
	}

	public void setImageResName(String imageResName) {
		this.imageResName = imageResName;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public Map<String, String> getLabel() {
		return label;
	}

	public void setLabel(Map<String, String> label) {
		this.label = label;
	}

	/**
	 * Same lookup as VPPanel: the default locale's language, then "DEFAULT_LANG".
	 */
	public String getLocalizedLabel() {
		String lang = Locale.getDefault().getLanguage();
		return label.get(lang) != null ? label.get(lang) : label
				.get("DEFAULT_LANG");
	}

	public Map<String, Object> getActionParameters() {
		return actionParameters;
	}

	public void setActionParameters(Map<String, Object> actionParameters) {
		this.actionParameters = actionParameters;
	}
}
