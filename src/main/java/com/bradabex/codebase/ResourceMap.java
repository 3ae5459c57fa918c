/*
 * Maps resource names such as file names to Android resource ids and drawables, caching each
 * lookup per resource type in a static map. getDrawableByName and getLayoutId both go through
 * getResourceId, which normalizes the name before looking it up.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class ResourceMap {

    public static final String LAYOUT = "layout";
    public static final String DRAWABLE = "drawable";
    private static ResourceMap instance = null;
    /**
     * Cache of type to normalized name to id; a name that is not found is stored with id 0, so
     * misses are cached too, while the -1 from a failed lookup is not stored.
     */
    protected static Map<String, Map<String, Integer>> resources = new HashMap<String, Map<String, Integer>>();

    private ResourceMap() {
        // singleton
    }

    /**
     * Created on the first call and shared afterwards; the cache itself is static.
     */
    public static ResourceMap getInstance() {
        if (instance == null) {
            instance = new ResourceMap();
        }
        return instance;
    }

    public Drawable getDrawableByName(Context context, String filename) {
        Integer res = getResourceId(context, filename, DRAWABLE);
        // ids of 0 (not found) or -1 (lookup failed) have no drawable
        if (res != null && res > 0) {
            Resources resources = context.getResources();
            return resources.getDrawable(res);
        }
        return null;
    }

    public Integer getLayoutId(Context context, String filename) {
        return getResourceId(context, filename.toLowerCase(), LAYOUT);
    }

    /**
     * Normalizes the name before lookup: the text after the last dot is dropped, dashes become
     * underscores and letters are lowercased, e.g. "Header-Bg.PNG" becomes "header_bg". Returns 0
     * when no resource has that name.
     */
    public Integer getResourceId(Context context, String filename, String type) {
        Integer resourceId;
        if (filename.contains(".")) {
            filename = filename.substring(0, filename.lastIndexOf('.'));
        }
        filename = filename.replace("-", "_").toLowerCase();
        Map<String, Integer> typeResources = resources.get(type);
        if (typeResources == null) {
            typeResources = new HashMap<String, Integer>();
            resources.put(type, typeResources);
        }
        if (typeResources.containsKey(filename)) {
            resourceId = typeResources.get(filename);
        } else {
            try {
                resourceId = context.getResources().getIdentifier(filename, type, context.getPackageName());
                typeResources.put(filename, resourceId);
            } catch (Exception ex) {
                ex.printStackTrace();
                resourceId = -1;
            }
        }
        return resourceId;
    }
}
