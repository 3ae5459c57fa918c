/*
 * Holds the description of one screen: its tag, the class to show, its argument bundle, its name
 * and two config maps. The constructor does not set fragment, so it stays null until assigned.
 */
package com.bradabex.codebase;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Map;

public class ScreenInfo {

    public final String tag;
    public final Class<?> clss;
    public final Bundle args;
    public Fragment fragment;
    public Map<String, Object> screenConfig, extraConfig;
    public String screenName;

    public ScreenInfo(String _tag, Class<?> _class, Bundle _args, String _screenName, Map<String, Object> _screenConfig, Map<String, Object> _extraConfig) {
        tag = _tag;
        clss = _class;
        args = _args;
        screenConfig = _screenConfig;
        extraConfig = _extraConfig;
        screenName = _screenName;
    }
}
