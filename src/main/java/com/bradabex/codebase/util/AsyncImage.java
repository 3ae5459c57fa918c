/*
 * Shows an image from a URL in an ImageView through Universal Image Loader, cached in memory and
 * on disk. It is cropped to a circle when the settings ask for a circular mask.
 */
package com.bradabex.codebase.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Map;

public class AsyncImage {


    public static void drawImageView(Map<String, Object> settings, ImageView imageView, String url, ImageLoadingListener listener) {

        DisplayImageOptions displayOptions;
        // Either iconMask or imageMask equal to circle, case ignored, picks the round displayer.
        // Null settings give the plain one. Both values are cast to String, so a non-string value
        // there throws.
        if (settings != null && (settings.containsKey("iconMask") && ((String) settings.get("iconMask")).equalsIgnoreCase("circle") || (settings.containsKey("imageMask") && ((String) settings.get("imageMask")).equalsIgnoreCase("circle")))) {
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new CircleBitmapDisplayer())
                    .build();
        } else {
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
        }

        ImageLoader.getInstance().displayImage(url, imageView, displayOptions, listener);

    }

}
