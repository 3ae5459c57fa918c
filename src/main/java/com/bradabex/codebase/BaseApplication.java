package com.bradabex.codebase;

import android.app.Application;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Throws on unboxing if "app.pushNotifications" is missing from config.
        if ((Boolean) AppConfig.getInstance(getApplicationContext()).getObject("app.pushNotifications")) {
        }
    }
}
