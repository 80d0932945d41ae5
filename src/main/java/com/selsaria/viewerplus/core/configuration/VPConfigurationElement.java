/*
 * Parses a typed configuration string such as "@int/12" or "@bool/true" into a value and records
 * which kind it is. The constructor tests the prefixes in a fixed order and hands the first full
 * match to a handler. That handler strips the prefix, converts the rest and sets the kind flag,
 * the typed field, rawValue and type; anything unmatched throws. Callers then read a flag and the
 * typed accessor, or getTypeValuePair for type and raw value together.
 */
package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.util.Pair;

import com.selsaria.viewerplus.core.VPApplication;

import java.util.regex.Pattern;

public class VPConfigurationElement {

    private static final String INT_KEY = "@int/";
    private static final String BOOL_KEY = "@bool/";
    private static final String STRING_KEY = "@string/";
    private static final String FLOAT_KEY = "@float/";
    private static final String DRAWABLE_KEY = "@drawable/";
    private static final String STRING_RESOURCE_KEY = "@string_resource/";
    private static final String CLASS_KEY = "@class/";

    private static final String INT_REGEX = "^(@int/\\d+)";
    private static final String BOOL_REGEX = "^(@bool/(true|false))";
    private static final String STRING_REGEX = "^(@string/.*)";
    private static final String FLOAT_REGEX = "^(@float/\\d+\\.?\\d*)";
    private static final String DRAWABLE_REGEX = "^(@drawable/.*)";
    private static final String STRING_RESOURCE_REGEX = "^(@string_resource/.*)";
    private static final String CLASS_REGEX = "^(@class/.*)";

    private static final Pattern INT_PATTERN = Pattern.compile(INT_REGEX);
    private static final Pattern BOOL_PATTERN = Pattern.compile(BOOL_REGEX);
    private static final Pattern STRING_PATTERN = Pattern.compile(STRING_REGEX);
    private static final Pattern FLOAT_PATTERN = Pattern.compile(FLOAT_REGEX);
    private static final Pattern DRAWABLE_PATTERN = Pattern.compile(DRAWABLE_REGEX);
    private static final Pattern STRING_RESOURCE_PATTERN = Pattern.compile(STRING_RESOURCE_REGEX);
    private static final Pattern CLASS_PATTERN = Pattern.compile(CLASS_REGEX);

    /**
     * Kind flags; each handler sets exactly one, and all stay false when the input string is null.
     */
    boolean isBool = false;
    boolean isString = false;
    boolean isFloat = false;
    boolean isInt = false;
    boolean isDrawable = false;
    boolean isClass = false;

    private Object rawValue;
    private String stringValue;
    private int intValue;
    private boolean boolValue;
    private float floatValue;
    private String drawableValue;
    private Class<?> classValue;

    private Class<?> type;

    public VPConfigurationElement(String value) throws Exception {
        if (value != null) {
            if (INT_PATTERN.matcher(value).matches()) {
                handleIntType(value);

            } else if (STRING_PATTERN.matcher(value).matches()) {
                handleStringType(value);

            } else if (BOOL_PATTERN.matcher(value).matches()) {
                handleBoolType(value);

            } else if (FLOAT_PATTERN.matcher(value).matches()) {
                handleFloatType(value);

            } else if (DRAWABLE_PATTERN.matcher(value).matches()) {
                handleDrawableType(value);

            } else if (STRING_RESOURCE_PATTERN.matcher(value).matches()) {
                handleStringResourceType(value);

            } else if (CLASS_PATTERN.matcher(value).matches()) {
                handleClassType(value);

            } else {
                throw new Exception("Illegal value " + value);
            }
        }
    }

    public String stringValue() {
        return stringValue;
    }

    public int intValue() {
        return intValue;
    }

    public boolean boolValue() {
        return boolValue;
    }

    public float floatValue() {
        return floatValue;
    }

    /**
     * Resolves the stored drawable name to a resource id in the app package on every call;
     * Resources.getIdentifier returns 0 when no drawable has that name.
     */
    public int drawableValue(Context context) {
        String packageName = context.getPackageName();
        int resourceId = context.getResources().getIdentifier(drawableValue, "drawable", packageName);
        return resourceId;
    }

    public Class<?> classValue() {
        return classValue;
    }

    private void handleIntType(String value) {
        isInt = true;
        String toParse = value.replace(INT_KEY, "");
        // Digits that overflow int, e.g. "@int/3000000000", pass the regex but make
        // Integer.parseInt throw NumberFormatException out of the constructor.
        intValue = Integer.parseInt(toParse);
        rawValue = intValue;
        type = Integer.class;
    }

    private void handleStringType(String value) {
        isString = true;
        String toParse = value.replace(STRING_KEY, "");
        stringValue = toParse;
        rawValue = stringValue;
        type = String.class;
    }

    private void handleBoolType(String value) {
        isBool = true;
        String toParse = value.replace(BOOL_KEY, "");
        // Example: "@bool/true" leaves "true" after stripping, so boolValue becomes true and the
        // pair is (Boolean.class, true).
        boolValue = Boolean.parseBoolean(toParse);
        rawValue = boolValue;
        type = Boolean.class;
    }

    private void handleFloatType(String value) {
        isFloat = true;
        String toParse = value.replace(FLOAT_KEY, "");
        floatValue = Float.parseFloat(toParse);
        rawValue = floatValue;
        type = Float.class;
    }

    private void handleDrawableType(String value) {
        isDrawable = true;
        String toParse = value.replace(DRAWABLE_KEY, "");
        drawableValue = toParse;
        rawValue = drawableValue;
        type = Integer.class;
    }

    private void handleStringResourceType(String value) {
        // Sets isString, so a resolved resource looks the same to callers as a literal "@string/"
        // value. VPApplication.staticContext must be set before construction; a name with no
        // matching string resource gives id 0, and getString(0) throws
        // Resources.NotFoundException.
        isString = true;
        String toParse = value.replace(STRING_RESOURCE_KEY, "");
        String packageName = VPApplication.staticContext.getPackageName();
        int resourceId = VPApplication.staticContext.getResources().getIdentifier(toParse, "string", packageName);
        stringValue = VPApplication.staticContext.getResources().getString(resourceId);
        rawValue = stringValue;
        type = String.class;
    }

    private void handleClassType(String value) {
        isClass = true;
        String toParse = value.replace(CLASS_KEY, "");
        try {
            classValue = Class.forName(toParse);
        } catch (ClassNotFoundException e) {
            // A missing class is an illegal value, so construction fails like any other.
            throw new IllegalArgumentException("Illegal value " + value, e);
        }
        rawValue = classValue;
        // The pair's type is the loaded class itself, so getTypeValuePair returns (classValue,
        // classValue).
        type = classValue;
    }

    public boolean isBool() {
        return isBool;
    }

    public boolean isString() {
        return isString;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public boolean isInt() {
        return isInt;
    }

    public boolean isClass() {
        return isClass;
    }

    @Override
    public String toString() {
        // Checks kinds in the order int, float, bool, string, class and appends a newline; an
        // element with no kind set, such as one built from null, prints "UnrecognizedValue".
        return (isInt ? intValue +"\n" : (
                isFloat ? floatValue +"\n" : (
                        isBool ? boolValue +"\n" : (
                                isString ? stringValue +"\n" : (
                                        isClass ? classValue.getName()+"\n" : "UnrecognizedValue\n"
                                )
                        )
                )
        ));
    }

    /**
     * A new Pair is built on each call; for an element built from null both members are null.
     */
    public Pair <Class<?>, Object> getTypeValuePair() {
        return new Pair<>(type, rawValue);
    }
}
