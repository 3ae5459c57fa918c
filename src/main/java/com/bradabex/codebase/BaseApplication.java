/*
 * Sets up the Sugar ORM, the Universal Image Loader with default settings and NetworkHelper
 * activity watching. It also creates the AppConfig singleton with the application context, so
 * later context-free getInstance calls find it.
 */
package com.bradabex.codebase;

import android.app.Application;

import com.bradabex.codebase.util.NetworkHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orm.SugarContext;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        NetworkHelper.watchActivities(this);

        if ((Boolean) AppConfig.getInstance(getApplicationContext()).getObject("app.pushNotifications")) {
        }
    }
}
