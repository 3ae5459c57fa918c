package com.bradabex.codebase.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.bradabex.codebase.AppConfig;

public class NetworkHelper {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * An alert on a running activity; any other context gets a toast, which needs no window.
     */
    public static void showNetworkRequiredAlert(Context context) {
        AppConfig config = AppConfig.getInstance(context);
        String title = config.getTranslatedText("No Connection");
        String message = config.getTranslatedText("Internet Required");
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(config.getTranslatedText("OK"), null)
                    .show();
        } else {
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
