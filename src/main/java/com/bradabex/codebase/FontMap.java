/*
 * Caches Typefaces loaded from app assets, keyed by asset filename, so each font file is read
 * once. The map is static and is shared through the lazily created singleton.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontMap {
    private static FontMap instance;
    protected static Map<String, Typeface> fonts = new HashMap<String, Typeface>();

    private FontMap() {

    }

    public static FontMap getInstance() {
        if (instance == null) {
            instance = new FontMap();
        }
        return instance;
    }

    public Typeface getTypeface(Context context, String filename) {
        if (!fonts.containsKey(filename)) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), filename);
            fonts.put(filename, typeface);
        }
        return fonts.get(filename);
    }
}
