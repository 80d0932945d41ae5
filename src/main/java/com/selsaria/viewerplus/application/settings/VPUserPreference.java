/*
 * Saves the chosen contents language code in a private SharedPreferences file and reads it back.
 * Reading falls back from the saved code, to the device's language, to DEFAULT. VPLanguage maps
 * each short code to a display name written in that language.
 */
package com.selsaria.viewerplus.application.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class VPUserPreference {

    public enum VPLanguage {

        DEFAULT("default", "Default"),
        ITALIAN("it", "Italiano"),
        ENGLISH("en", "English"),
        FRENCH("fr", "Français"),
        SPANISH("es", "Español"),
        GERMAN("de", "Deutsch"),
        PORTUGUESE("pt", "Português"),
        RUSSIAN("ru", "Русский"),
        TURKISH("tr", "Türkçe"),
        CHINESE("zh", "中文");


        private final String mCode;
        private final String mDescription;

        VPLanguage(String code, String description) {
            this.mCode = code;
            this.mDescription = description;
        }

        public String getCode() {
            return mCode;
        }

        public String getDescription() {
            return mDescription;
        }

        /**
         * A linear search over the constants returns the first code match, or null. For example,
         * "it" gives ITALIAN, while "ja" or null gives null.
         */
        public static VPLanguage valueFromCode(String codeValue) {
            VPLanguage lang = null;
            for (VPLanguage language: VPLanguage.values()) {
                if (language.mCode.equals(codeValue)) {
                    lang = language;
                    break;
                }
            }
            return lang;
        }

        @Override
        public String toString() {
            // Returns the native-language name, so lists and adapters show entries such as
            // "Deutsch" rather than the constant name.
            return mDescription;
        }

    }

    private static final String PREFS_LANGUAGE = "vpLanguage";
    private static final String PREFS_KEY_LANGUAGE_CODE = "vpLanguageCode";

    /**
     * A null language writes nothing and returns false. Otherwise the code is committed
     * synchronously, and the method returns commit's result.
     */
    public static boolean saveContentsLanguage(Context context, VPLanguage language) {
        boolean success = false;
        if (language != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_LANGUAGE, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_KEY_LANGUAGE_CODE, language.getCode());
            success = editor.commit();
        }
        return success;
    }

    /**
     * Example: a saved "de" gives GERMAN. With nothing saved, or with an unknown saved code, a
     * device language of "fr" gives FRENCH, and "ja" falls through to DEFAULT.
     */
    public static VPLanguage getContentsLanguage(Context context) {
        VPLanguage savedLanguage = null;
        String savedLanguageCode = context.getSharedPreferences(PREFS_LANGUAGE, 0).getString(PREFS_KEY_LANGUAGE_CODE, null);

        if (savedLanguageCode != null) {
            savedLanguage = VPLanguage.valueFromCode(savedLanguageCode);
        }

        if (savedLanguage == null) {
            String deviceCountryCode = Locale.getDefault().getLanguage();
            savedLanguage = VPLanguage.valueFromCode(deviceCountryCode);
        }

        if (savedLanguage == null) {
            savedLanguage = VPLanguage.DEFAULT;
        }

        return savedLanguage;
    }

}
