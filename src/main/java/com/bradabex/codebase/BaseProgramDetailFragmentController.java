/*
 * Builds a program detail screen from a layout chosen by text direction, then fills it from item
 * data already in extraConfig or from a fetched feed. onCreateView sets the header title, the
 * header and the optional bookmarks before it branches. Subclasses implement loadData to read
 * extraConfig "data". When no data was passed, loadFeed resolves the feed URL and fetches it
 * through CacheManager. Its callback stores the chosen item in extraConfig "data" before it calls
 * loadData.
 */
package com.bradabex.codebase;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradabex.codebase.db.FeedResponse;
import com.bradabex.codebase.util.CacheManager;
import com.bradabex.codebase.util.FeedFieldUtils;
import com.bradabex.codebase.util.JsonUtils;
import com.bradabex.codebase.util.MapUtil;
import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseProgramDetailFragmentController extends BaseScreenFragment {

	protected View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The layout name is "programdetail_view" plus the configured text direction suffix, so
		// each direction needs its own layout resource.
		Integer layoutId = ResourceMap.getInstance().getLayoutId(getActivity().getBaseContext(),  "programdetail_view" + AppConfig.getInstance().getTextDirection());

		view = inflater.inflate(layoutId, container, false);
		
		Map<String, Object> data = (Map<String, Object>) extraConfig.get("data");
		
		if (extraConfig.get("titleField") != null) {
			
			String text = FeedFieldUtils.getLabelForItem(data, extraConfig, "titleField");
			this.setHeaderTitle(text);
		
		}
		this.setupHeader(view);
		// Bookmarks are set up unless showBookmark is present and false; a missing key counts as
		// true.
		if (!this.screenConfig.containsKey("showBookmark") || (Boolean) this.screenConfig.get("showBookmark"))
			this.setupBookmarks();

		if (extraConfig.get("data") != null) {
			this.loadData();
		} else {
			this.loadFeed();
		}
		
		return view;
		
	}
	
	/**
	 * Renders from extraConfig "data". It runs either right after inflation or later from the feed
	 * callback.
	 */
	public abstract void loadData();
	
	public void loadFeed() {
	
		AsyncHttpClient client = new AsyncHttpClient();
		
		String feedUrl = (String) extraConfig.get("url");
		
		// A relative feed path is joined to app.baseUrl with exactly one slash: a base ending in
		// "/" loses it, and a path without a leading "/" gains one.
		if (!feedUrl.startsWith("http")) {
			
			String url = AppConfig.getInstance().getString("app.baseUrl");
			if (url.endsWith("/"))
				url = url.substring(0, url.length()-1);
			
			if (!feedUrl.startsWith("/"))
				feedUrl = "/" + feedUrl;
			url += feedUrl;
			
			feedUrl = url;
		
		} 
		
		// If we have a language param set in the app config, do the filtering here
		if (AppConfig.getInstance().getString("app.languageParameter") != null) {
			
			// The value comes from the "translations" preferences key "lang" and defaults to "1".
			// It is appended with "&" when the URL already has a query and with "?" otherwise.
			if (feedUrl.contains("?")) {
				feedUrl += "&" + AppConfig.getInstance().getString("app.languageParameter") + "=" +
				getActivity().getSharedPreferences("translations", 0).getString("lang", "1");
			} else {
				feedUrl += "?" + AppConfig.getInstance().getString("app.languageParameter") + "=" +
						getActivity().getSharedPreferences("translations", 0).getString("lang", "1");				
			}
			
		}
		
		// Responses are cached for one hour.
		CacheManager.getInstance(getActivity()).getApi(feedUrl, null, CacheManager.DEFAULT_LIFETIME, new CacheManager.CacheManagerListener() {

			@Override
			public void onSuccess(FeedResponse feedResponse, boolean usingCache) {

				if (feedResponse != null) {
					
					try {
						
						final JSONObject json = new JSONObject(feedResponse.getResponse());
						
						Map<String, Object> feed = JsonUtils.toMap(json);
						
						// Without itemsField the response is parsed, but nothing is stored and
						// loadData is not called.
						if (extraConfig.containsKey("itemsField")) {
							
							Object items = MapUtil.getByPath(feed, (String) extraConfig.get("itemsField"));
							
							if (items instanceof ArrayList) {
								
								// A non-empty list is wrapped: its first element becomes "item",
								// and when ministryItem is set, the value at that path becomes
								// "ministry". An empty list leaves "data" unset.
								if (((ArrayList<?>) items).size() > 0) {
								
									Map<String, Object> data = new HashMap<String, Object>();					
									data.put("item", ((ArrayList<?>) items).get(0));
									
									if (extraConfig.containsKey("ministryItem")) {
										data.put("ministry", MapUtil.getByPath(feed, (String) extraConfig.get("ministryItem")));
									}
									
									extraConfig.put("data", data);
									bookmarkData = data;
									
								}
							
							} else if (items instanceof Map) {
								extraConfig.put("data", items);
							}
							
							// Runs whenever itemsField is configured, including for an empty list
							// or a value that is neither a list nor a map, so loadData may find
							// "data" still null.
							loadData();
							
						}
						
					} catch (Exception e) {
						// Any parse or path error is only logged, and the screen stays as
						// inflated.
						Log.e("program", "error loading program feed", e);
					}
					
				}
				
			}
			
		});
		
	}
	
}
