/*
 * Holds one panel's configuration as Jackson reads it from JSON, ignoring unknown properties: an
 * id, an item type string, magazine ids, a label map keyed by language code and the panel's items.
 * The editionPanel flag stays true unless the JSON sets it. getLocalizedLabel picks the label for
 * the device's default language, and toString returns that label. copy builds a new panel with new
 * id and itemType strings, a new magazine id list and a new label map, but the items list is
 * shared with the original.
 */
package com.selsaria.viewerplus.core.configuration.panels.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPanel {
	
	public static final String APP = "APP";
	public static final String VP_ISSUE = "VP_ISSUE";
	public static final String VP_SUPPLEMENTS = "VP_SUPPLEMENTS";
	public static final String VP_DEMO = "VP_DEMO";
	public static final String WEBSITE = "WEBSITE";

	public VPPanel() {

	}
	
	public VPPanel(String id, String itemType, boolean editionPanel,
			List<String> magazineIds, Map<String, String> label, List<VPPanelItem> items) {
		super();
		this.id = id;
		this.itemType = itemType;
		this.magazineIds = magazineIds;
		this.label = label;
		this.items = items;
		this.editionPanel = editionPanel;
	}

	String id;

	String itemType;

	
	List<String> magazineIds;
	
	Map<String, String> label;

	List<VPPanelItem> items;

	@JsonProperty(required = false)
	boolean editionPanel = true;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public List<String> getMagazineIds() {
		return magazineIds;
	}
	
	public void setMagazineIds(List<String> magazineIds) {
		this.magazineIds = magazineIds;
	}
	
	public Map<String, String> getLabel() {
		return label;
	}

	/**
	 * Looks up the default locale's language code first and falls back to the "DEFAULT_LANG" key;
	 * for example, with language "fr" and no "fr" entry it returns the "DEFAULT_LANG" value. It
	 * returns null when neither key exists and throws NullPointerException when label is null.
	 */
	public String getLocalizedLabel() {
		String lang = Locale.getDefault().getLanguage();
		return label.get(lang) != null ? label.get(lang) : label
				.get("DEFAULT_LANG");
	}

	public void setLabel(Map<String, String> label) {
		this.label = label;
	}

	public List<VPPanelItem> getItems() {
		return items;
	}

	public void setItems(List<VPPanelItem> items) {
		this.items = items;
	}

	public boolean isEditionPanel() {
		return editionPanel;
	}

	public void setEditionPanel(boolean editionPanel) {
		this.editionPanel = editionPanel;
	}
	
	
	@Override
	public String toString() {
		return getLocalizedLabel();
	}

	
	/**
	 * Builds the copy by hand instead of calling super.clone, so this override never throws
	 * CloneNotSupportedException itself; a null id, itemType, magazineIds or label makes it throw
	 * NullPointerException.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		VPPanel clonedPanel = new VPPanel();
		clonedPanel.id = new String(id);
		
		clonedPanel.magazineIds = new ArrayList<String>();
		for(String m : magazineIds){
			clonedPanel.magazineIds.add(new String(m));
		}
		
		clonedPanel.itemType = new String(itemType);
		clonedPanel.label = new HashMap<String,String>(label);
		clonedPanel.editionPanel = editionPanel;
		// Only the reference is copied, so adding or removing items through either panel changes
		// both.
		clonedPanel.items = items;
		return clonedPanel;
	}
	
	/**
	 * Returns null only when clone throws CloneNotSupportedException; the stack trace is printed
	 * and the exception is not rethrown.
	 */
	public VPPanel copy(){
		VPPanel panel = null;
		try {
			panel = (VPPanel) this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return panel;
	}
}
