/*
 * Row container for list cells. Its methods look up child views by id, and they switch between the
 * progress bar and the indicator text so that only one shows.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListViewRow extends RelativeLayout {
    public ListViewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicatorText(String text) {
        TextView view = (TextView) findViewById(R.id.indicator);
        view.setText(text);
    }

    /**
     * GONE removes the indicator from the layout so it takes no space; hideProgressBar reverses
     * both visibilities.
     */
    public void displayProgressBar() {
        ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.indicator)).setVisibility(View.GONE);
    }

    public void hideProgressBar() {
        ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.indicator)).setVisibility(View.VISIBLE);
    }
}
