/*
 * Resolves which activity and fragment classes the app launches by reading class names from the
 * application's manifest meta-data, falling back to a built-in default class for each screen. The
 * private constructor leaves init as the only way to obtain the shared instance. Every getter
 * pairs one metadata key with one default and delegates to the private getClass helper. Each
 * lookup reads the package meta-data afresh, so nothing is cached between calls.
 */
package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.application.newsstand.FragmentNewsstandPanels;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.richtext.RichTextActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceFragment;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivityNew;
import com.selsaria.viewerplus.application.settings.user.VPLoginFragment;
import com.selsaria.viewerplus.application.settings.user.VPRecoverPasswordFragment;
import com.selsaria.viewerplus.application.settings.user.VPSignInFragment;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivityNew;
import com.selsaria.viewerplus.application.settings.user.VPUserAccountActivity;
import com.selsaria.viewerplus.application.multi_index.VPIndexActivityNew;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;
import com.selsaria.viewerplus.viewer.ReaderActivity;

/**
 * Helper class for dynamic activities/fragments loading.
 * Application manifest should conform to a fixed contract, in order to use this helper class.
 * Using it, you have the chance to override default behavior at runtime, without changing source code.
 * For example, you can override default SettingsActivity, just implementing yours and adding
 * positioning its class name in the apk manifest file.
 *
 */
public class VPClassLoader implements VPClassLoaderInterface {

    /**
     * Meta-data names looked up in the manifest; each value must be a fully qualified class name
     * that Class.forName can load, otherwise the matching default class is used.
     */
    private static final String KEY_SPLASH_SCREEN_ACTIVITY = "it.viewerplus.metadata.SPLASHSCREEN_ACTIVITY";
	private static final String KEY_NEWSSTAND_ACTIVITY = "it.viewerplus.metadata.NEWSSTAND_ACTIVITY";
	private static final String KEY_READER_ACTIVITY = "it.viewerplus.metadata.READER_ACTIVITY";
	private static final String KEY_ISSUE_SUMMARY_ACTIVITY = "it.viewerplus.metadata.ISSUE_SUMMARY_ACTIVITY";
	private static final String KEY_SUBSCRIPTION_ACTIVITY = "it.viewerplus.metadata.SUBSCRIPTIONS_ACTIVITY";
	private static final String KEY_LOGIN_ACTIVITY = "it.viewerplus.metadata.LOGIN_ACTIVITY";
	private static final String KEY_USER_ACCOUNT_ACTIVITY = "it.viewerplus.metadata.USER_ACCOUNT_ACTIVITY";
	private static final String KEY_SETTINGS_ACTIVITY = "it.viewerplus.metadata.SETTINGS_ACTIVITY";
	private static final String KEY_INDEX_ACTIVITY = "it.viewerplus.metadata.INDEX_ACTIVITY";
	private static final String KEY_NEWSSTAND_FRAGMENT = "it.viewerplus.metadata.NEWSSTAND_FRAGMENT_CLASS";
	private static final String KEY_SETTINGS_FRAGMENT = "it.viewerplus.metadata.SETTINGS_FRAGMENT_CLASS";
    private static final String KEY_LOGIN_FRAGMENT = "it.viewerplus.metadata.LOGIN_FRAGMENT_CLASS";
    private static final String KEY_SIGN_IN_FRAGMENT = "it.viewerplus.metadata.SIGN_IN_FRAGMENT_CLASS";
    private static final String KEY_RECOVER_PASSWORD_FRAGMENT = "it.viewerplus.metadata.RECOVER_PASSWORD_FRAGMENT_CLASS";
    private static final String KEY_RICHTEXT_ACTIVITY = "it.viewerplus.metadata.RICHTEXT_ACTIVITY";

    /**
     * Process-wide singleton set once by init; it keeps whatever Context the first caller passed.
     */
    private static VPClassLoader mInstance;

	/**
	 * Used only to reach the package name and the PackageManager, and held for the singleton's
	 * lifetime.
	 */
	private Context mContext;

	private VPClassLoader(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized so that concurrent first calls create just one instance; later calls ignore
	 * their argument and return the existing instance, even when a different Context is passed.
	 */
	public synchronized static VPClassLoader init(Context context) {
		if (mInstance == null) {
			XRLog.d("Initializing...");
			mInstance = new VPClassLoader(context);
		}
		return mInstance;
	}
	
	/**
	 * Looks up classManifestKey in the app's meta-data bundle and loads the named class. Three
	 * failure paths each log a warning and return defaultClass: the named class cannot be loaded,
	 * the package is not found, or a NullPointerException arises because the manifest declares no
	 * meta-data (metaData is null) or lacks this key (getString returns null and Class.forName
	 * rejects null). Callers receive whatever class the manifest names; it is not checked to
	 * extend the default.
	 */
	private Class<?> getClass(String classManifestKey, Class<?> defaultClass) {
		try {
			String packageName = mContext.getPackageName();
			ApplicationInfo ai = mContext.getPackageManager()
					.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// Example: for KEY_READER_ACTIVITY, an entry naming a class present in the apk returns
			// that class, while a missing entry makes getString yield null and the
			// NullPointerException branch returns ReaderActivity.
			String metadataString = ai.metaData.getString(classManifestKey);
			// Exceptions other than the three caught below, such as an error raised while the
			// loaded class initializes, reach the caller.
			return Class.forName(metadataString);
			
		} catch (ClassNotFoundException e) {
			XRLog.w( "ClassNotFoundException. Class manifest key %s not found \nSwitch to default class %s", classManifestKey, defaultClass.getName());
		} catch (NullPointerException e) {
			XRLog.w( "NullPointerException. Class manifest key %s not found \nSwitch to default class %s", classManifestKey, defaultClass.getName());
		} catch (PackageManager.NameNotFoundException e) {
			XRLog.w( "NameNotFoundException. Class manifest key %s not found \nSwitch to default class %s", classManifestKey, defaultClass.getName());
		}
		return defaultClass;
	}

    /**
     * Every getter below follows this pattern of a fixed key and a fixed default passed to
     * getClass, so adding a replaceable screen means a new key constant, an interface method and a
     * getter like this one.
     */
    @Override
    public Class<?> getSplashScreenActivityClass() {
        Class<?> defaultClass = VPSplashScreenActivity.class;
        String classManifestKey = KEY_SPLASH_SCREEN_ACTIVITY;
        return getClass(classManifestKey, defaultClass);
    }

    @Override
	public Class<?> getNewsstandActivityClass() {
		Class<?> defaultClass = VPBaseNewsstandActivity.class;
		String classManifestKey = KEY_NEWSSTAND_ACTIVITY;
		return getClass(classManifestKey, defaultClass);
	}

	@Override
	public Class<?> getReaderActivityClass() {
		Class<?> defaultClass = ReaderActivity.class;
		String classManifestKey = KEY_READER_ACTIVITY;
		return getClass(classManifestKey, defaultClass);
	}

    @Override
    public Class<?> getRichTextActivityClass() {
        Class<?> defaultClass = RichTextActivity.class;
        String classManifestKey = KEY_RICHTEXT_ACTIVITY;
        return getClass(classManifestKey, defaultClass);
    }

    @Override
	public Class<?> getIssueSummaryActivityClass() {
		Class<?> defaultClass = SummaryActivity.class;
		String classManifestKey = KEY_ISSUE_SUMMARY_ACTIVITY;
		return getClass(classManifestKey, defaultClass);
	}
	
	@Override
	public Class<?> getSettingsActivityClass() {
		Class<?> defaultClass = VPPreferenceActivity.class;
		String classManifestKey = KEY_SETTINGS_ACTIVITY;
		return getClass(classManifestKey, defaultClass);
	}

    @Override
    public Class<?> getLoginActivityClass() {
        Class<?> defaultClass = VPLoginActivityNew.class;
        String classManifestKey = KEY_LOGIN_ACTIVITY;
        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getUserAccountActivityClass() {
        Class<?> defaultClass = VPUserAccountActivity.class;
        String classManifestKey = KEY_USER_ACCOUNT_ACTIVITY;
        return getClass(classManifestKey, defaultClass);
    }

	@Override
	public Class<?> getSubscriptionActivityClass() {
		Class<?> defaultClass = VPSubscriptionActivityNew.class;
		String classManifestKey = KEY_SUBSCRIPTION_ACTIVITY;
		return getClass(classManifestKey, defaultClass);
	}

	@Override
	public Class<?> getIndexActivityClass() {
		Class<?> defaultClass = VPIndexActivityNew.class;
		String classManifestKey = KEY_INDEX_ACTIVITY;
		return getClass(classManifestKey, defaultClass);
	}

	/**
	 * Fragment lookups use the same meta-data mechanism as activities; only a Class comes back, so
	 * callers instantiate the fragment themselves.
	 */
	@Override
	public Class<?> getNewsstandFragmentClass() {
		Class<?> defaultClass = FragmentNewsstandPanels.class;
		String classManifestKey = KEY_NEWSSTAND_FRAGMENT;
		return getClass(classManifestKey, defaultClass);
	}

	@Override
	public Class<?> getSettingsFragmentClass() {
		Class<?> defaultClass = VPPreferenceFragment.class;
		String classManifestKey = KEY_SETTINGS_FRAGMENT;
		return getClass(classManifestKey, defaultClass);
	}

	@Override
	public Class<?> getLoginFragmentClass() {
		Class<?> defaultClass = VPLoginFragment.class;
		String classManifestKey = KEY_LOGIN_FRAGMENT;
		return getClass(classManifestKey, defaultClass);
	}

    @Override
    public Class<?> getSignInFragmentClass() {
        Class<?> defaultClass = VPSignInFragment.class;
        String classManifestKey = KEY_SIGN_IN_FRAGMENT;
        return getClass(classManifestKey, defaultClass);
    }

    @Override
    public Class<?> getRecoverPasswordFragmentClass() {
        Class<?> defaultClass = VPRecoverPasswordFragment.class;
        String classManifestKey = KEY_RECOVER_PASSWORD_FRAGMENT;
        return getClass(classManifestKey, defaultClass);
    }
}
