package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Typeface;

import com.selsaria.androidlogger.XRLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces of the app by name, read once from the asset "fonts/&lt;name&gt;.ttf" and kept for the
 * life of the process. An unknown name gives the default typeface.
 */
public class VPFontManager {

    private static VPFontManager mInstance;

    private final Context mContext;
    private final Map<String, Typeface> mTypefaces = new HashMap<>();

    private VPFontManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized VPFontManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new VPFontManager(context);
        return mInstance;
    }

    public synchronized Typeface getTypeFace(String name) {
        Typeface typeface = mTypefaces.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                XRLog.e("typeface not found: " + name);
                typeface = Typeface.DEFAULT;
            }
            mTypefaces.put(name, typeface);
        }
        return typeface;
    }

    /**
     * Applies the typeface named by the view's vpTypeface attribute, "medium" when it has none.
     */
    static Typeface getTypeFace(Context context, android.util.AttributeSet attrs) {
        String name = null;
        if (attrs != null) {
            android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, com.selsaria.viewerplus.R.styleable.TypefacedView);
            name = a.getString(com.selsaria.viewerplus.R.styleable.TypefacedView_vpTypeface);
            a.recycle();
        }
        return getInstance(context).getTypeFace(name != null ? name : "medium");
    }
}
