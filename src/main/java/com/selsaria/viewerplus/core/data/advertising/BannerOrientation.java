package com.selsaria.viewerplus.core.data.advertising;

/**
 * Orientation a banner image is made for. The name is used in banner file names and in the
 * "orientation" parameter of the banner download.
 */
public enum BannerOrientation {
	PORTRAIT("portrait"),
	LANDSCAPE("landscape"),
	UNSPECIFIED("unspecified");

	private final String name;

	private BannerOrientation(String s) {
		name = s;
	}

	public String getName() {
		return this.name;
	}
}
