package com.selsaria.viewerplus.core.data.advertising;

/**
 * Device classes banners are made for (see VPUtilities.getDeviceType). The suffix is appended to
 * banner file names and sent as the "format" parameter of the banner download.
 */
public enum DeviceType {
	TABLET_HD("_tablet_hd"),
	TABLET_FULL_HD("_tablet_fullhd"),
	SMARTPHONE_LOW("_smartphone_low"),
	SMARTPHONE_HD("_smartphone_hd"),
	SMARTPHONE_FULL_HD("_smartphone_fullhd");

	private final String suffix;

	private DeviceType(String s) {
		suffix = s;
	}

	public String getSuffix() {
		return this.suffix;
	}
}
