/*
 * Lists ad banner positions, each paired with a string name, and getFromString maps such a string
 * back to its constant, returning UNKNOWN when nothing matches.
 */
package com.selsaria.viewerplus.core.data.advertising;

public enum BannerPosition {
	SPONSOR_LOGO("sponsorLogo"), 
	SPLASH_PAGE("splashPage"), 
	CATALOG_BOTTOM_T("catalogBottom-T"),
	CATALOG_BOTTOM_S("catalogBottom-S"),
	INTERSTITIAL("interstitial"),
	PROMOBOX("promoBox"),
	VIEWER_FOOTER_FIXED("viewerFooterFixed"),
	VIEWER_FOOTER_EXPANDABLE("viewerFooterExpandable"),
	VIEWER_PRE_COVER("viewerPreCover"), 
	VIEWER_SPLASH("viewerSplash"),
	SECONDEXPERIENCE_PROMOBOX("secondexperience_promobox"),
	KIOSK_BOTTOM("kioskBottom"),
	UNKNOWN("unknown");

	/**
	 * Differs from the enum's built-in name(): for SPONSOR_LOGO, getName returns "sponsorLogo"
	 * while name() returns "SPONSOR_LOGO".
	 */
	private final String name;

	/**
	 * Private constructor
	 */
	private BannerPosition(String s) {
		name = s;
	}
	
	/**
	 * Public getter for name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Compares the string exactly and case-sensitively against each constant's string;
	 * "catalogBottom-T" gives CATALOG_BOTTOM_T, while "sponsorlogo" or any other unmatched text
	 * gives UNKNOWN. A null argument throws NullPointerException.
	 */
	public static BannerPosition getFromString(String s){
		return s.equals(SPONSOR_LOGO.name) ? SPONSOR_LOGO : s.equals(SPLASH_PAGE.name) ? SPLASH_PAGE : s.equals(CATALOG_BOTTOM_T.name) ? CATALOG_BOTTOM_T : s.equals(CATALOG_BOTTOM_S.name) ? CATALOG_BOTTOM_S : s.equals(KIOSK_BOTTOM.name) ? KIOSK_BOTTOM : s.equals(INTERSTITIAL.name) ? INTERSTITIAL : s.equals(PROMOBOX.name) ? PROMOBOX : s.equals(VIEWER_FOOTER_FIXED.name) ? VIEWER_FOOTER_FIXED : s.equals(VIEWER_FOOTER_EXPANDABLE.name) ? VIEWER_FOOTER_EXPANDABLE : s.equals(VIEWER_PRE_COVER.name) ? VIEWER_PRE_COVER : s.equals(VIEWER_SPLASH.name) ? VIEWER_SPLASH : s.equals(SECONDEXPERIENCE_PROMOBOX.name) ? SECONDEXPERIENCE_PROMOBOX : UNKNOWN;
	}
}
