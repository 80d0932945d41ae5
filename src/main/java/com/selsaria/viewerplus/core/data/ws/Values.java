/*
 * Holds the string values used as format, build type, store and dpi parameters for web service
 * requests, plus ReceiptType, which pairs each kind of purchase with a fixed integer code.
 */
package com.selsaria.viewerplus.core.data.ws;

public final class Values {
	// formats
	public final static String FORMAT_PDF = "pdf";
	public final static String FORMAT_JPG = "jpg";
	public final static String FORMAT_VPP = "vpp";
	public final static String FORMAT_IMAGE = "image";
	// types
	public final static String TYPE_PRODUCTION = "production";
	public final static String TYPE_TEST = "test";
	// stores
	public final static String STORE_ITUNES = "itunes";
	public final static String STORE_AMAZON = "amazon";
	public final static String STORE_SAMSUNG = "samsung";
	public final static String STORE_PLAY = "play";
	// resolutions
	public final static String RESOLUTION_15dpi = "15";
	public final static String RESOLUTION_30dpi = "30";
	public final static String RESOLUTION_50dpi = "50";
	public final static String RESOLUTION_75dpi = "75";
	public final static String RESOLUTION_150dpi = "150";

    //
    // INDICATE BOUGHT ARTICLE OR ISSUE
    //
    public static enum ReceiptType {
        /**
         * getValue returns the number in brackets, e.g. BUNDLE gives 11; the codes are not
         * consecutive, so ordinal() cannot stand in for them.
         */
        UNKOWN(0), ISSUE(1), ARTICLE(2), BUNDLE(11), SUBSCRIPTION(100);

        int value;

        ReceiptType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

}
