/*
 * Asks a FeedAdapter to load its next page when the list is scrolled near its end.
 */
package com.bradabex.codebase;

import android.widget.AbsListView;

public class EndlessScrollListener implements AbsListView.OnScrollListener {

    protected FeedAdapter adapter;
    protected int visibleThreshold = 5;

    public EndlessScrollListener(FeedAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A total of -1 bypasses both page checks. Otherwise loading needs more than one page, a
        // current page below the total, and no load already running.
        if ((adapter.getTotalPages() > 1 || adapter.getTotalPages() == -1) && (adapter.getCurrentPage() < adapter.getTotalPages() || adapter.getTotalPages() == -1) && !adapter.isLoading()) {
            // Loads when the hidden rows number at most visibleThreshold plus firstVisibleItem, or
            // when every item fits on screen. For example, 40 items with 10 visible and first at
            // 26 gives 30 <= 31.
            if ((totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem) || (firstVisibleItem == 0 && visibleItemCount == totalItemCount)) {

                adapter.loadFeed();

            }
        }
    }

}
