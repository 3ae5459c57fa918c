/*
 * Shows an action button with a FontAwesome icon, a text label and a download progress readout,
 * and takes progress callbacks as an AsyncFileDownloader.ProgressListener. Every child view is
 * looked up by id in the already inflated layout, and the icon and label colors come from
 * AppConfig keys under app.actionDetailButton.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradabex.codebase.util.AsyncFileDownloader;

public class ActionButtonView extends RelativeLayout implements AsyncFileDownloader.ProgressListener {

    protected ProgressBar progressBar;
    protected TextView percView;

    public ActionButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionButtonView(Context context) {
        super(context);
    }

    /**
     * The icon string is parsed as HTML and drawn in the FontAwesome typeface. A null icon hides
     * the view with INVISIBLE, so it still keeps its space in the layout.
     */
    public void setIcon(String icon) {
        final TextView label = (TextView) findViewById(R.id.actionButtonIcon);
        if (icon != null) {
            Typeface tf = FontMap.getInstance().getTypeface(getContext(), "FontAwesome.otf");
            label.setTypeface(tf);
            label.setText(Html.fromHtml(icon));
            label.setTextColor(Color.parseColor(AppConfig.getInstance().getString("app.actionDetailButton.iconColor")));
        } else {
            label.setVisibility(View.INVISIBLE);
        }
    }

    public void setLabel(String labelText) {
        final TextView label = (TextView) findViewById(R.id.actionButtonLabel);

        if (labelText != null) {
            label.setText(labelText);
            label.setTextColor(Color.parseColor(AppConfig.getInstance().getString("app.actionDetailButton.labelColor")));
        } else {
            label.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the percentage and progress views and keeps them in fields before hiding them. It
     * must run before setProgress, which only uses those fields.
     */
    @Override
    public void resetProgress() {
        percView = (TextView) findViewById(R.id.actionButtonPerc);
        percView.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.actionButtonProgress);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows both views and writes the percent followed by a space and a sign, so 42 becomes "42
     * %".
     */
    @Override
    public void setProgress(Integer perc) {
        percView.setVisibility(View.VISIBLE);
        percView.setText(perc + " %");
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when the layout has no imageButton.
     */
    public void setButtonClick(View.OnClickListener listener){
        final ImageButton button = (ImageButton) findViewById(R.id.imageButton);
        if (button!=null){
            button.setOnClickListener(listener);
        }
    }


}
