/*
 * Holds app-wide settings as a process singleton. config.json from the assets is read once with
 * Jackson into a map that is queried by path through MapUtil. Translations, text direction and
 * language id are loaded from the translations shared preferences. getInstance(Context) must run
 * once before the no-argument getInstance is used, because the latter only returns the stored
 * instance. Text lookups fall back from the loaded translations to the text.en config block and
 * then to the original text.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.bradabex.codebase.util.MapUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfig {

    public final static String TRANSLATIONS_PREFS = "translations";

    private Map<String, Object> translations;
    private Map<String, Object> data;
    private Context context;
    private static AppConfig instance;
    private String textDirection = "_right";
    private String currentLanguageId = "";

    /**
     * If config.json cannot be read, the error is only printed, and data and translations stay
     * null.
     */
    private AppConfig(Context c) {
        context = c;
        ObjectMapper mapper = new ObjectMapper();
        try {
            data = mapper.readValue(context.getAssets().open("config.json"), Map.class);

            // Wraps the top-level map so callers cannot add or remove top-level keys.
            data = Collections.unmodifiableMap(data);

            reloadTranslations();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public static AppConfig getInstance(Context c) {
        if (instance == null) {
            instance = new AppConfig(c);
        }
        return instance;
    }

    public List<Object> getListObject(String path) {

        return (List<Object>) MapUtil.getByPath(data, path);

    }

    public Object getObject(String path) {

        return MapUtil.getByPath(data, path);

    }

    public String getString(String path) {

        return (String) getObject(path);
    }

    public Map<String, Object> getScreenConfig(String screenId) {
        Map<String, Object> screenConfigs = (Map<String, Object>) MapUtil.getByPath(data, "screens");

        return MapUtil.makeDeepClone((Map<String, Object>) screenConfigs.get(screenId));
    }

    /**
     * Reloads state from preferences, where translations holds a JSON object string. A direction
     * of Left, in any case, selects _left; any other value or a missing key gives _right. Without
     * a stored translations entry, the map is emptied and the direction is left unchanged.
     */
    public void reloadTranslations() {
        SharedPreferences settings = context.getSharedPreferences(TRANSLATIONS_PREFS, 0);
        if (settings.contains("translations")) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                translations = mapper.readValue(settings.getString("translations", "{}"), Map.class);

                if (settings.getString("direction", "Right").equalsIgnoreCase("Left")) {
                    textDirection = "_left";
                } else {
                    textDirection = "_right";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            translations = new HashMap<String, Object>();
        }

        // Cached here for hasCustomFont and getCurrentFont, so a language change only takes effect
        // there after reloadTranslations runs.
        currentLanguageId = settings.getString("lang", "");
    }

    /**
     * Reads the preferences on every call, unlike the cached id, and returns null for a missing or
     * empty lang.
     */
    public String getCurrentLanguageId() {
        SharedPreferences settings = context.getSharedPreferences(TRANSLATIONS_PREFS, 0);
        if (settings.contains("lang") && !settings.getString("lang", "").isEmpty()) {
            return settings.getString("lang", "");
        } else {
            return null;
        }
    }

    /**
     * For example, with no translations entry for Add and no text.en entry either, Add is returned
     * unchanged.
     */
    public String getTranslatedText(String text) {
        String translatedText;
        if (translations != null && MapUtil.getStringByPath(translations, text) != null) {
            translatedText = MapUtil.getStringByPath(translations, text);
        } else {
            Map<String, String> enMap = (Map<String, String>) getObject("text.en");

            if (enMap != null && enMap.containsKey(text)) {
                translatedText = enMap.get(text);
            } else {
                translatedText = text;
            }
        }
        return translatedText;
    }

    public String getTextDirection() {
        return textDirection;
    }

    public boolean isTextDirectionLeft() {
        return textDirection.equalsIgnoreCase("_left");
    }

    public boolean isLanguageSet() {
        SharedPreferences settings = context.getSharedPreferences(TRANSLATIONS_PREFS, 0);
        return settings.contains("lang");
    }

    /**
     * Uses the language id cached at the last reloadTranslations and checks whether the config
     * names an androidFontName for it under fonts.
     */
    public boolean hasCustomFont() {
        if (currentLanguageId != null && currentLanguageId != "") {
            return getString("fonts." + currentLanguageId + ".androidFontName") != null;
        } else {
            return false;
        }
    }

    public Typeface getCurrentFont(Typeface defaultTypeface) {
        Typeface result = defaultTypeface;
        if (hasCustomFont()) {
            String fontsFileName = getString("fonts." + currentLanguageId + ".androidFontName");
            result = FontMap.getInstance().getTypeface(context, fontsFileName);
        }
        return result;
    }

    public boolean hasCustomFontForLanguage(String languageId) {

        return getString("fonts." + languageId + ".androidFontName") != null;
    }

    public Typeface getCustomFontForLanguage(String languageId) {
        String fontsFileName = getString("fonts." + languageId + ".androidFontName");
        return FontMap.getInstance().getTypeface(context, fontsFileName);
    }

    /**
     * A missing app.useSideMenu key counts as false.
     */
    public boolean hasSideMenu() {
        return getInstance().getObject("app.useSideMenu") != null ? (Boolean) getInstance().getObject("app.useSideMenu") : false;
    }

    /**
     * The user counts as logged in when a user_token is stored and is not empty.
     */
    public boolean isLoggedIn() {
        SharedPreferences pref = context.getSharedPreferences("login", 0);
        return pref.contains("user_token") && !pref.getString("user_token", "").equals("");
    }

    public String getUserToken() {
        SharedPreferences pref = context.getSharedPreferences("login", 0);
        return pref.getString("user_token", "");
    }

}
