package com.selsaria.viewerplus.core.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Utils class to get info about current device running the application.
 *
 * It includes methods to create global name modifiers strings:
 * device density ( mdpi, hdpi, ... ) and device language ( en, fr, ... )
 *
 */
public class VPDeviceUtils {

	public static final String MDPI_DENSITY 	= "mdpi";
	public static final String HDPI_DENSITY 	= "hdpi";
	public static final String XHDPI_DENSITY 	= "xhdpi";
	public static final String XXHDPI_DENSITY 	= "xxhdpi";
	public static final String XXXHDPI_DENSITY 	= "xxxhdpi";

	private static String mDeviceDensityString = null;

	public static String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getDeviceDensity(final Context context,
			final String mdpi,
			final String hdpi,
			final String xhdpi,
			final String xxhdpi,
			final String xxxhdpi) {

		if (mDeviceDensityString == null) {
			int density = context.getResources().getDisplayMetrics().densityDpi;

			if( density <= DisplayMetrics.DENSITY_MEDIUM ) {
				mDeviceDensityString = (mdpi == null) ? MDPI_DENSITY : mdpi;

			}else if( density <= DisplayMetrics.DENSITY_HIGH ) {
				mDeviceDensityString = (hdpi == null) ? HDPI_DENSITY : hdpi;

			}else if( density <= DisplayMetrics.DENSITY_XHIGH ) {
				mDeviceDensityString = (xhdpi == null) ? XHDPI_DENSITY : xhdpi;

			}else if( density <= DisplayMetrics.DENSITY_XXHIGH ) {
				mDeviceDensityString = (xxhdpi == null) ? XXHDPI_DENSITY : xxhdpi;

			}else if( density <= DisplayMetrics.DENSITY_XXXHIGH ) {
				mDeviceDensityString = (xxxhdpi == null) ? XXXHDPI_DENSITY : xxxhdpi;
			}
		}

		return mDeviceDensityString;
	}

	public enum DisplayDensity {
		MEDIUM(MDPI_DENSITY),
		HIGH(HDPI_DENSITY),
		XHIGH(XHDPI_DENSITY),
		XXHIGH(XXHDPI_DENSITY),
		XXXHIGH(XXXHDPI_DENSITY);

		private final String mCode;

	    DisplayDensity(String code) {
	        this.mCode = code;
	    }

	    public String getCode() {
			return mCode;
		}

	    /**
		 * Get a {@link DisplayDensity} enum for a String code
		 *
		 * @param code 		The serialized String code for the enum
		 * @return 			A {@link DisplayDensity} correspondig to String code or NULL
		 */
		public static DisplayDensity getEnumFromCode(String code) {
			if(code != null) {
				for(DisplayDensity dd : values()) {
					if(code.equals(dd.mCode)) {
						return dd;
					}
				}
			}

			return null;
		}
	}
}
