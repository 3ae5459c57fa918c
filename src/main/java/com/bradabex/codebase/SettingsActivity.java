/*
 * Shows a list of languages loaded from the feed url in the "settings" screen config. Tapping a
 * row stores the language choice and its translations, then opens the app's main screen. The
 * adapter starts loading the feed as soon as it is built, so onCreate must look up progressBar
 * before creating it. On a tap, the row's id, an optional direction and a translations map go into
 * the "translations" SharedPreferences file. The app config then reloads translations, and either
 * the side menu or the tabs activity is started.
 */
package com.bradabex.codebase;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradabex.codebase.db.FeedResponse;
import com.bradabex.codebase.util.CacheManager;
import com.bradabex.codebase.util.JsonUtils;
import com.bradabex.codebase.util.MapUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class SettingsActivity extends FragmentActivity
{
	protected Map<String, Object> screenConfig;
	/**
	 * The "config" map under screenConfig. It supplies the feed url and the optional
	 * directionField and translationsField paths read on a tap.
	 */
	protected Map<String, Object> extraConfig;
	protected ProgressBar progressBar;

	/**
	 * Holds the language rows in the list it was given and fills that list from the feed. The
	 * adapter and the click listener both read rows through it.
	 */
	private class SettingsAdapter extends ArrayAdapter<Map<String, Object>>
	{
		protected List<Map<String, Object>> data;

		public SettingsAdapter(List<Map<String, Object>> dataContainer)
		{
			super(SettingsActivity.this.getBaseContext(), R.layout.list_withouticon_right, dataContainer);

			data = dataContainer;
			loadFeed();
		}

		public void loadFeed()
		{
			progressBar.setVisibility(View.VISIBLE);

			new AsyncHttpClient();
			String feedUrl = (String) extraConfig.get("url");
			
			// A url without an http prefix is joined to app.baseUrl with exactly one slash between
			// them. A base ending in /api/ with a url of langs gives .../api/langs, and a url of
			// /langs gives the same result.
			if (!feedUrl.startsWith("http"))
			{
				String url = AppConfig.getInstance().getString("app.baseUrl");
				
				if (url.endsWith("/"))
				{
					url = url.substring(0, url.length() - 1);
				}
				
				if (!feedUrl.startsWith("/"))
				{
					feedUrl = "/" + feedUrl;
				}
				
				feedUrl = url + feedUrl;
			}
			
			// The response may come from the cache, up to one hour old.
			CacheManager.getInstance(SettingsActivity.this).getApi(feedUrl, null, CacheManager.DEFAULT_LIFETIME, new CacheManager.CacheManagerListener()
			{
				@Override
				public void onSuccess(FeedResponse cacheFeedResponse, boolean usingCache)
				{
					try
					{
						// The feed must be a JSON array of objects, and each object becomes one
						// row map. A parse failure is logged and leaves the spinner visible,
						// because hiding it comes after the parse.
						JSONArray json = new JSONArray(cacheFeedResponse.getResponse());
						List<Map<String, Object>> items = (List<Map<String, Object>>) JsonUtils.toList(json);

						// add to adapter
						data.clear();
						// Rows are replaced, not appended, so a repeated callback does not
						// duplicate them.
						data.addAll(items);
						progressBar.setVisibility(View.GONE);

						notifyDataSetChanged();
					}
					catch (Exception e)
					{
						Log.e("settings", "error loading settings feed", e);
					}
				}
			});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Map<String, Object> item = data.get(position);
			// Every row needs an id, which keys the per-language font below; a row without an id
			// throws here.
			String languageId = item.get("id").toString();
			ListViewRow rowView = ListViewRowFactory.createRowView(getContext(), extraConfig, item, parent);
			rowView.setIndicatorText("");

			// if need be update font for this translation
			TextView label = (TextView) rowView.findViewById(R.id.label);

			if ((label != null) && AppConfig.getInstance().hasCustomFontForLanguage(languageId))
			{
				label.setTypeface(AppConfig.getInstance().getCustomFontForLanguage(languageId));
			}

			return rowView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setWindowAnimations(android.R.anim.bounce_interpolator);

		setContentView(R.layout.settings_view);

		screenConfig = AppConfig.getInstance(getBaseContext()).getScreenConfig("settings");
		extraConfig = (Map<String, Object>) MapUtil.getByPath(screenConfig, "config");

		// get progress bar reference
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new SettingsAdapter(new ArrayList<Map<String, Object>>()));
		final SettingsActivity activity = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(pos);

				// store language and translations
				final String PREFS_FILE = "translations";
				final String PREF_TRANSLATIONS = "translations";
				final String PREF_DIRECTION = "direction";
				final String PREF_LANG = "lang";

				SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				ObjectMapper mapper = new ObjectMapper();

				// A null item stores nothing but still moves on to the main screen below.
				if (item != null)
				{
					editor.putString(PREF_LANG, item.get("id").toString());

					if (extraConfig.containsKey("directionField"))
					{
						editor.putString(PREF_DIRECTION, (String) MapUtil.getByPath(item, (String) extraConfig.get("directionField")));
					}

					// look for a sub item to use for the translations, otherwise use this item
					Map<String, Object> translations;

					// With translationsField set, only the sub-map at that path is stored. It is
					// put here and put again after empty values are stripped, and the later
					// putString replaces this one.
					if (extraConfig.containsKey("translationsField"))
					{
						translations = (Map<String, Object>) MapUtil.getByPath(item, (String) extraConfig.get("translationsField"));

						try
						{
							String translationsJson = mapper.writeValueAsString(translations);
							editor.putString(PREF_TRANSLATIONS, translationsJson);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// Without translationsField, the whole row is used. It is cloned so that
						// stripping keys does not change the row the adapter shows.
						translations = MapUtil.makeDeepClone(item);
					}

					// translations can't have nulls
					Set<String> keysToRemove = new HashSet<String>();

					for (String key : translations.keySet())
					{
						if ((translations.get(key) == null) || (translations.get(key).toString().isEmpty()))
						{
							keysToRemove.add(key);
						}
					}

					// Keys are collected first and removed afterwards, because removing entries
					// while iterating keySet would throw ConcurrentModificationException. Example:
					// {title: Home, about: ""} becomes {title: Home}.
					for (String key : keysToRemove)
					{
						translations.remove(key);
					}

					try
					{
						String translationsJson = mapper.writeValueAsString(translations);
						editor.putString(PREF_TRANSLATIONS, translationsJson);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// commit writes synchronously, so the stored language and translations are in
					// place before reloadTranslations runs.
					editor.commit();

					// reload translations
					AppConfig.getInstance(getBaseContext()).reloadTranslations();
				}

				if (AppConfig.getInstance().hasSideMenu())
				{
					Intent intent = new Intent(activity, SideMenuActivity.class);
					activity.startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(activity, TabsMainActivity.class);
					activity.startActivity(intent);
				}
			}
		});
	}
}
