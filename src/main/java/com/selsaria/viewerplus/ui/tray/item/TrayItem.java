/*
 * Holds one drawer list entry: id, icon resource, title, and a section-header flag, plus an action
 * name with argument values and argument types. All values are set once in the constructor and
 * have only getters. The arrays are stored as the references passed in.
 */
package com.selsaria.viewerplus.ui.tray.item;

import com.selsaria.widget.drawer.interfaces.XRDrawerItem;

/**
 * Implements drawer list item.
 * 
 */
public class TrayItem implements XRDrawerItem {
	private boolean isSectionHeader;
	private String id;
	private String label;
	private int icon;
	/**
	 * Returned as-is by getActionArgs, so a caller that changes the array changes this item's
	 * arguments.
	 */
	private Object[] args;
	private Class<?>[] argsTypes;
	private String action;

	public TrayItem(String id, int icon, String label, boolean isSectionHeader, String actionName, Object[] args,
			Class<?>[] argsTypes) {
		this.id = id;
		this.icon = icon;
		this.label = label;
		this.action = actionName;
		this.args = args;
		this.argsTypes = argsTypes;
		this.isSectionHeader = isSectionHeader;
	}

	/**
	 * Name of the action bound to this item.
	 */
	public String getAction() {
		return action;
	}

	public Object[] getActionArgs() {
		return args;
	}

	public Class<?>[] getActionArgsTypes() {
		return argsTypes;
	}

	@Override
	public String getTitle() {
		return label;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getIconResId() {
		return icon;
	}

	@Override
	public boolean isSelectable() {
		// Returns true for every item, section headers included.
		return true;
	}

	@Override
	public boolean isSectionHeader() {
		return isSectionHeader;
	}

}
