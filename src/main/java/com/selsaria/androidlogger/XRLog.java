/*
 * Static logging front end over android.util.Log that writes only in a debuggable app with logging
 * not switched off, and tags each line with the caller's class, method and line. Each level method
 * asks buildTag for a tag, and logs only if the debug flag is set, the global switch is off and
 * the tag is non-null. It then passes the message, formatted when arguments are given, to the
 * matching Log call. All state is static, so init must run first, and format and switch changes
 * apply to every later call.
 */
package com.selsaria.androidlogger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.selsaria.androidlogger.annotation.XRLogDisable;

/**
 * Utility class for logging 
 *
 */
public class XRLog {

    private static final String DEFAULT_TAG_FORMAT = "[%s.%s() : %d]";

    private static String mTagFormat = DEFAULT_TAG_FORMAT;
    /**
     * Stays false until init reports a debuggable app, so nothing is written before init or in a
     * non-debuggable build.
     */
    private static boolean mIsDebugMode = false;
    /**
     * Checked next to the debug flag, so it can silence logging even in a debuggable build.
     */
    private static boolean mIsGloballyDisabled = false;

    /**
     * Set log tag format
     *
     * @param format the tag format
     */
    public static void setLoggerFormat(String format) {
        // The format must take two strings and then an integer; it is applied outside the try in
        // buildTag, so a mismatch makes String.format throw from the logging call itself.
        mTagFormat = format;
    }

    /**
     * Init the utiity
     * @see ApplicationInfo
     *
     * @param applicationContext The application context
     */
    public static void init(Context applicationContext) {
        mIsDebugMode = (applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Set global disable
     *
     * @param forceDisable enable or disable the logging
     */
    public static void setGloballyDisabled(boolean forceDisable) {
        mIsGloballyDisabled = forceDisable;
    }

    public static void v(String msg) {
        String tag = buildTag();
        // This first tag only decides whether to log: null means the caller's class carries
        // XRLogDisable, while the empty tag from a failed lookup still lets the line through.
        if (mIsDebugMode && !mIsGloballyDisabled && tag != null) {
            // The tag is built again here from the same method, so stack index 4 still reaches the
            // same caller.
            Log.v(buildTag(), msg);
        }
    }

    public static void d(String msg) {
        String tag = buildTag();
        if (mIsDebugMode && !mIsGloballyDisabled && tag != null) {
            Log.d(buildTag(), msg);
        }
    }

    public static void i(String msg) {
        String tag = buildTag();
        if (mIsDebugMode && !mIsGloballyDisabled && tag != null) {
            Log.i(buildTag(), msg);
        }
    }

    public static void w(String msg) {
        String tag = buildTag();
        if (mIsDebugMode && !mIsGloballyDisabled && tag != null) {
            Log.w(buildTag(), msg);
        }
    }

    public static void e(String msg) {
        String tag = buildTag();
        if (mIsDebugMode && !mIsGloballyDisabled && tag != null) {
            Log.e(buildTag(), msg);
        }
    }

    /**
     * Only these overloads read the message as a Formatter pattern; the one-argument ones pass a
     * literal percent sign through as is.
     */
    public static void v(String msg, Object... msgParams) {
        String tag = buildTag();
        if (mIsDebugMode && !mIsGloballyDisabled && tag != null) {
            Log.v(buildTag(), String.format(msg, msgParams));
        }
    }

    public static void d(String msg, Object... msgParams) {
        String tag = buildTag();
        if (mIsDebugMode && !mIsGloballyDisabled && tag != null) {
            Log.d(buildTag(), String.format(msg, msgParams));
        }
    }

    public static void i(String msg, Object... msgParams) {
        String tag = buildTag();
        if (mIsDebugMode && !mIsGloballyDisabled && tag != null) {
            Log.i(buildTag(), String.format(msg, msgParams));
        }
    }

    public static void w(String msg, Object... msgParams) {
        String tag = buildTag();
        if (mIsDebugMode && !mIsGloballyDisabled && tag != null) {
            Log.w(buildTag(), String.format(msg, msgParams));
        }
    }

    public static void e(String msg, Object... msgParams) {
        String tag = buildTag();
        if (mIsDebugMode && !mIsGloballyDisabled && tag != null) {
            Log.e(buildTag(), String.format(msg, msgParams));
        }
    }


    /**
     * Must be called directly from one of the public level methods, because the frame index below
     * counts on exactly that call depth.
     */
    private static String buildTag() {
            String currentClassName;
            String currentMethodName;
            int currentLineNumber;

            try {
                // Index 4 is taken as the frame of the code that called v, d, i, w or e; an extra
                // helper in between would shift it.
                StackTraceElement e = Thread.currentThread().getStackTrace()[4];
                String className = e.getClassName();

                boolean isAnnotationClassPresent = Class.forName(className).isAnnotationPresent(XRLogDisable.class);
                if (isAnnotationClassPresent) {
                    return null;
                }

                // Keeps the text after the last dot: com.a.Foo becomes Foo, com.a.Foo$Bar becomes
                // Foo$Bar, and a name with no dot stays whole because lastIndexOf gives -1.
                currentClassName = className.substring(className.lastIndexOf(".") + 1);
                currentMethodName = e.getMethodName();
                currentLineNumber = e.getLineNumber();
            } catch (Exception e) {
                // Written straight to Log under a fixed tag, ignoring the debug and disable flags.
                Log.e("SYSTEM", e.getLocalizedMessage(), e);
                return "";
            }

            return String.format(mTagFormat, currentClassName, currentMethodName, currentLineNumber);
    }

}
