/*
 * Search screen built on the feed screen: the user types a term and presses the search button, and
 * doSearch builds the request URL from the configured feed url, the base url, the encoded term, a
 * page number and an optional language code. The response is fetched through CacheManager and
 * replaces the list contents in a FeedAdapter that starts empty. Tapping a result navigates using
 * the item and the adapter's current feed response.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bradabex.codebase.db.FeedResponse;
import com.bradabex.codebase.util.CacheManager;
import com.bradabex.codebase.util.JsonUtils;
import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class SearchFragmentController extends FeedFragmentController {

    protected EditText editText;
    /**
     * Sent as the page parameter of each search; it starts at 1 and is not changed in this class.
     */
    protected int currentPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view built by the superclass is not returned; this screen inflates and returns
        // search_view instead.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.search_view, container, false);

        feedLoading = (ProgressBar) view.findViewById(R.id.feedLoading);

        setupHeader(view);
        addSettingsButton();

        // set background color of search header
        RelativeLayout searchHeader = (RelativeLayout) view.findViewById(R.id.searchHeader);
        if (extraConfig.containsKey("searchBackgroundColor")) {
            // Color.parseColor throws IllegalArgumentException for a value it cannot parse, so the
            // configured color must be a valid color string such as "#RRGGBB".
            searchHeader.setBackgroundColor(Color.parseColor((String) extraConfig.get("searchBackgroundColor")));
        }

        // search button
        final Button searchButton = (Button) view.findViewById(R.id.searchButton);
        Typeface font = FontMap.getInstance().getTypeface(getActivity().getBaseContext(), "FontAwesome.otf");
        searchButton.setTypeface(font);
        // The label is a single FontAwesome glyph given as an HTML numeric entity, so it only
        // shows correctly with the font set above.
        searchButton.setText(Html.fromHtml("&#xf002;"));

        // edit text search term field
        editText = (EditText) view.findViewById(R.id.editText);

        // create list view
        ListView listView = (ListView) view.findViewById(R.id.listView);
        ViewStub feedHeaderView = (ViewStub) view.findViewById(R.id.feedHeader);

        // set the adapter
        adapter = new FeedAdapter(getActivity(), this, extraConfig, new ArrayList<Map<String, Object>>(), feedHeaderView, false, savedInstanceState);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new EndlessScrollListener(adapter));

        // set an onItemClickListener for the ListView
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // Uses the adapter passed to the callback, which shadows the field of the same
                // name.
                Map<String, Object> item = ((FeedAdapter) adapter.getAdapter()).getItem(position);
                navigateOnClick(item, ((FeedAdapter) adapter.getAdapter()).getFeedResponse());
            }
        });

        // set on click for search
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // move focus from search button to edit text
                editText.requestFocus();
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchButton.getWindowToken(), 0);
                // do search
                doSearch();
            }
        });

        return view;
    }

    /**
     * Do search calls out to server and loads data
     */
    protected void doSearch() {

        this.feedLoading.setVisibility(View.VISIBLE);
        AsyncHttpClient httpClient = new AsyncHttpClient();

        // Concatenating with "" turns a missing url into the text "null" instead of throwing.
        String feedUrl = "" + this.extraConfig.get("url");

        // A relative url is joined to the base url with exactly one slash: a base ending in "/"
        // loses it and a path without a leading "/" gains one, so "B/" and "api/search" give
        // "B/api/search".
        if (!feedUrl.startsWith("http")) {

            // remove trailing / if exists on base url
            String url = AppConfig.getInstance().getString("app.baseUrl");
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }

            // add leading / to feed page url if missing
            if (!feedUrl.startsWith("/")) {
                feedUrl = "/" + feedUrl;
            }

            feedUrl = url + feedUrl;
        }

        // Uri.encode escapes the term, e.g. "cats & dogs" becomes "cats%20%26%20dogs", so it
        // cannot break the query string. The page field name comes from the adapter.
        String querystring = "query=" + Uri.encode(this.editText.getText().toString()) + "&" + this.adapter.getPageFieldVariable() + "=" + currentPage;

        if (AppConfig.getInstance().getString("app.languageParameter") != null) {

            // get language code
            String lang = getActivity().getSharedPreferences("translations", 0).getString("lang", "1");

            querystring += "&" + AppConfig.getInstance().getString("app.languageParameter") + "=" + lang;

        }

        // Appends with "&" if the configured url already has a query string, otherwise starts one
        // with "?".
        if (feedUrl.contains("?")) {
            feedUrl += "&" + querystring;
        } else {
            feedUrl += "?" + querystring;
        }

        // Results are cached for an hour per full URL, so repeating the same search within an
        // hour can return cached data.
        CacheManager.getInstance(getActivity()).getApi(feedUrl, null, CacheManager.DEFAULT_LIFETIME, new CacheManager.CacheManagerListener() {
            @Override
            public void onSuccess(FeedResponse cacheFeedResponse, boolean usingCache) {
                // A null response leaves the list as it was and the loading indicator visible.
                if (cacheFeedResponse != null) {
                    try {
                        JSONObject json = new JSONObject(cacheFeedResponse.getResponse());
                        Map<String, Object> feedResponse = JsonUtils.toMap(json);
                        adapter.setFeedResponse(feedResponse);
                        // a new search shows only its own matches
                        adapter.clearData();
                        adapter.loadData();
                    } catch (Exception ex) {
                        Log.e("search", "error calling search url", ex);
                    }

                    // Hidden after parsing even when parsing failed, because this runs outside the
                    // try block.
                    feedLoading.setVisibility(View.GONE);
                }
            }
        });
    }
}
