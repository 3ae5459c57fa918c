/*
 * Header view for a feed detail screen that fills an image and a description from the previous
 * screen's data. The fields are chosen by names in the header config, and optional background and
 * text colors are applied. A nested listener reacts to the description becoming ellipsized by
 * removing the ellipsize listeners and calling makeExpandable.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradabex.codebase.util.AsyncImage;

import java.util.Map;

public class FeedDetailHeaderView extends RelativeLayout {

    protected int maxLines;

    public FeedDetailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedDetailHeaderView(Context context) {
        super(context);
    }

    public void setContent(Map<String, Object> headerConfig, Map<String, Object> extraConfig) {
        if (headerConfig.containsKey("backgroundColor")) {
            setBackgroundColor(Color.parseColor((String) headerConfig.get("backgroundColor")));
        }

        // extraConfig must hold a prevData map; the image URL and description are both looked up
        // in it.
        Map<String, Object> prevData = (Map<String, Object>) extraConfig.get("prevData");

        ImageView imageView = (ImageView) findViewById(R.id.imageView);

        String url = (String) prevData.get(headerConfig.get("imageField"));

        if (imageView != null && url != null) {
            AsyncImage.drawImageView(headerConfig, imageView, url, null);
        }

        String desField = (String) headerConfig.get("descriptionField");

        TextView textView = (TextView) findViewById(R.id.textView);
        // The text is cleared first so a reused view does not keep an earlier description when the
        // field is absent.
        textView.setText("");

        if (prevData.containsKey(desField)) {
            String description = (String) prevData.get(desField);
            // fromHtml drops markup and decodes entities. For example, "<b>Hi</b> &amp; bye"
            // becomes "Hi & bye".
            String descriptionString = Html.fromHtml(description).toString();
            textView.setText(descriptionString);
        }

        if (headerConfig.containsKey("textColor")) {
            textView.setTextColor(Color.parseColor((String) headerConfig.get("textColor")));

        }
    }

    protected void makeExpandable() {
    }

    private class TextEllipsizeListener implements EllipsizingTextView.EllipsizeListener {

        private FeedDetailHeaderView headerView;

        public TextEllipsizeListener(FeedDetailHeaderView headerView) {
            this.headerView = headerView;
        }

        public void ellipsizeStateChanged(boolean ellipsized) {


            if (ellipsized) {
                // findViewById here runs on the enclosing header view, not on the listener.
                EllipsizingTextView textView = (EllipsizingTextView) findViewById(R.id.textView);
                textView.removeAllEllipsizeListeners();
                headerView.makeExpandable();
            }
        }

    }
}
