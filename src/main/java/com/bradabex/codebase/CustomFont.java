/*
 * Loads typefaces from the app's assets by file name and caches them in a static map, so each font
 * file that loads successfully is read only once. The three static getters fetch fixed Montserrat
 * and FontAwesome files through a lazily created shared instance.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class CustomFont {

    protected static Map<String, Typeface> fonts = new HashMap<String, Typeface>();

    private static CustomFont instance;
    
    public static Typeface getRegularFont(Context context) { return getInstance().getTypeface(context, "Montserrat-Regular.ttf"); }
    public static Typeface getBoldFont(Context context) { return getInstance().getTypeface(context, "Montserrat-Bold.ttf"); }
    public static Typeface getFontAwesome(Context context) { return getInstance().getTypeface(context, "FontAwesome.otf"); }

    public static CustomFont getInstance() {
        if (instance == null) {
            instance = new CustomFont();
        }
        return instance;
    }

    public Typeface getTypeface(Context context, String filename) {

        // If a load fails, nothing is stored. This call then returns null, and the next call tries
        // the load again.
        if (!fonts.containsKey(filename)) {
            try {
                Typeface t = Typeface.createFromAsset(context.getAssets(), filename);
                fonts.put(filename, t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fonts.get(filename);
    }

}
