/*
 * Builds a paged list screen from the shared extraConfig map. It inflates the feed layout,
 * optionally puts a TableFiltersView above the list as a header, and gives a FeedAdapter the
 * config, the header stub and any saved state. The adapter reports each response back through
 * OnFeedUpdate so the filters view can inspect it. Picking a filter resets the adapter's paging
 * and either reloads from a new URL or switches the items field. extraConfig is read by the
 * adapter and the click handler and written by filter changes, and the active filter index
 * survives recreation through the saved Bundle.
 */
package com.bradabex.codebase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bradabex.codebase.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeedFragmentController extends BaseScreenFragment implements TableFilterListener, FeedAdapter.FeedAdapterListener {
    protected FeedAdapter adapter;
    protected TableFiltersView filtersView;
    /**
     * Exposed through getFeedLoading so code outside this fragment can reach the loading spinner.
     */
    protected ProgressBar feedLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The return value of the base call is discarded; only the layout inflated below is
        // returned.
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.feed_view, container, false);
        feedLoading = (ProgressBar) view.findViewById(R.id.feedLoading);
        setupHeader(view);
        setupBookmarks();


        ListView listView = (ListView) view.findViewById(R.id.listView);
        ViewStub feedHeaderView = (ViewStub) view.findViewById(R.id.feedHeader);
        if (extraConfig.containsKey("filters")) {
            filtersView = new TableFiltersView(this.getActivity().getBaseContext(), (Map) extraConfig.get("filters"), this);
            // Filter 0 is set first so that a saved index can override it; without saved state,
            // the first filter stays active.
            filtersView.setActiveFilter(0);
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("activeFilter")) {
                    filtersView.setActiveFilter(savedInstanceState.getInt("activeFilter"));
                }
            }

            // INVISIBLE still leaves the filters view at list position 0, which is why the click
            // handler shifts positions when it exists.
            filtersView.setVisibility(View.INVISIBLE);
            listView.setHeaderDividersEnabled(true);
            listView.addHeaderView(filtersView);
        }

        // Passing savedInstanceState lets the adapter restore what its own onSaveInstanceState
        // wrote.
        adapter = new FeedAdapter(getActivity(), this, extraConfig, new ArrayList<Map<String, Object>>(), feedHeaderView, true, savedInstanceState);
        listView.setAdapter(adapter);

        adapter.feedheaderView = feedHeaderView;

        adapter.setFeedAdapterListener(this);
        listView.setOnScrollListener(new EndlessScrollListener(adapter));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                FeedAdapter feedAdapter;
                // Once a header view is added, ListView wraps the adapter in a
                // HeaderViewListAdapter and counts the header in click positions. A tap on the
                // first feed row arrives as pos 1 and becomes item 0.
                if (filtersView != null) {
                    feedAdapter = (FeedAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter();
                    pos--;
                } else {
                    feedAdapter = (FeedAdapter) parent.getAdapter();
                }
                Map<String, Object> item = feedAdapter.getItem(pos);
                Map<String, Object> clickConfig = (Map) extraConfig.get("onclick");
                // Pre-data entries take the first positions. For those, a config.onclick in the
                // entry is layered over the screen-level onclick.
                if (feedAdapter.getPreDataSize() > 0 && pos < feedAdapter.getPreDataSize()) {
                    Map<String, Object> preData = feedAdapter.getPreDataItem(pos);
                    if (MapUtil.getByPath(preData, "config.onclick") != null) {

                        // A fresh map is built so extraConfig's own onclick map is left unchanged.
                        // The screen keys are copied first and the entry keys second, so entry
                        // keys win: {a:1,b:2} plus {b:3} gives {a:1,b:3}.
                        clickConfig = new HashMap<String, Object>();
                        if (extraConfig.get("onclick") != null) {
                            clickConfig.putAll((Map) extraConfig.get("onclick"));
                        }
                        clickConfig.putAll((Map) MapUtil.getByPath(preData, "config.onclick"));
                    }
                }
                navigateOnClick(item, feedAdapter.getFeedResponse(), clickConfig);
            }
        });

        return view;
    }

    public ProgressBar getFeedLoading() {
        return feedLoading;
    }

    @Override
    public void onTableFilterChanged(String itemsField, Map<String, Object> filterConfig) {
        // Data and paging are reset before any load so results from the new filter start from page
        // 0 and do not mix with old rows.
        adapter.clearData();
        adapter.setCurrentPage(0);
        adapter.setTotalPages(0);
        if (filterConfig.containsKey("config")) {
            // The filter's config keys go into the shared extraConfig and stay there when later
            // filters are chosen, unless those filters overwrite them.
            extraConfig.putAll((Map) filterConfig.get("config"));
        }
        // With a non-null itemsUrl, the url is replaced and the feed is fetched again;
        // totalResultsField and pageField are then ignored.
        if (filterConfig.containsKey("itemsUrl") && filterConfig.get("itemsUrl") != null) {
            extraConfig.put("url", filterConfig.get("itemsUrl"));
            adapter.loadFeed();
        } else {
            if (filterConfig.get("totalResultsField") != null) {
                adapter.setCurrentTotalResultsField((String) filterConfig.get("totalResultsField"));
            }
            if (filterConfig.get("pageField") != null) {
                adapter.setCurrentPageField((String) filterConfig.get("pageField"));
            }
            // loadData is chosen only when an items field is already set, differs from the new one
            // ignoring case, and the page is not above 0. Every other case, including no items
            // field yet, uses loadFeed.
            if (adapter.getCurrentItemsField() != null && !itemsField.equalsIgnoreCase(adapter.getCurrentItemsField()) && adapter.getCurrentPage() <= 0) {
                adapter.setCurrentItemsField(itemsField);
                adapter.loadData();
            } else {
                adapter.setCurrentItemsField(itemsField);
                adapter.loadFeed();
            }
        }
    }

    public TableFiltersView getFiltersView() {
        return filtersView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            // The adapter writes its own keys first; activeFilter is then added for onCreateView
            // to read back.
            adapter.onSaveInstanceState(outState);
        }
        if (filtersView != null) {
            outState.putInt("activeFilter", filtersView.getActiveFilter());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void OnFeedUpdate(Object feedResponse) {
        // Only Map responses reach the filters view; any other response type is ignored here.
        if (filtersView != null && (feedResponse instanceof Map)) {

            filtersView.checkForItems((Map) feedResponse);
        }
    }
}
