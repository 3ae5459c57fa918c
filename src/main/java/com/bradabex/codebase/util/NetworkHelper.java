/*
 * Checks connectivity and tells the user when a network is needed, choosing an alert dialog or a
 * toast depending on whether the context is an activity that can show one. watchActivities must be
 * registered on the Application for the stopped set to fill; without it, every activity that isn't
 * finishing counts as visible.
 */
package com.bradabex.codebase.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.bradabex.codebase.AppConfig;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class NetworkHelper {

    /** Activities stopped behind another screen: an alert built on one of them is not seen. */
    private static final Set<Activity> stopped = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * Call once with the application; each call registers another callback.
     */
    public static void watchActivities(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // An activity leaves the set when it starts and joins it when it stops; the weak map
            // drops activities once they are garbage collected.
            @Override public void onActivityStarted(Activity activity) { stopped.remove(activity); }
            @Override public void onActivityStopped(Activity activity) { stopped.add(activity); }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network at all, or when it isn't connected.
        return info != null && info.isConnected();
    }

    /**
     * An alert on a running activity; any other context gets a toast, which needs no window.
     */
    public static void showNetworkRequiredAlert(Context context) {
        AppConfig config = AppConfig.getInstance(context);
        String title = config.getTranslatedText("No Connection");
        String message = config.getTranslatedText("Internet Required");
        // All three conditions must hold: the context is an Activity, it isn't finishing, and it
        // isn't stopped.
        if (context instanceof Activity && !((Activity) context).isFinishing() && !stopped.contains(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(config.getTranslatedText("OK"), null)
                    .show();
        } else {
            // Uses the application context, so the toast works for any context passed in.
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
