/*
 * Declares one lookup per replaceable activity or fragment, each returning the Class to launch or
 * instantiate; VPClassLoader implements it by reading manifest meta-data with built-in defaults.
 */
package com.selsaria.viewerplus.core.configuration;

public interface VPClassLoaderInterface {

    Class<?> getSplashScreenActivityClass();

	Class<?> getNewsstandActivityClass();
	
	Class<?> getReaderActivityClass();
	
	Class<?> getIssueSummaryActivityClass();
	
	Class<?> getSettingsActivityClass();

    Class<?> getLoginActivityClass();

	Class<?> getSubscriptionActivityClass();
	
	Class<?> getIndexActivityClass();

	Class<?> getNewsstandFragmentClass();
	
	Class<?> getSettingsFragmentClass();

	Class<?> getLoginFragmentClass();

    Class<?> getSignInFragmentClass();

    Class<?> getRecoverPasswordFragmentClass();

    Class<?> getRichTextActivityClass();

    Class<?> getUserAccountActivityClass();
}
