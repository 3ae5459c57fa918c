/*
 * Builds a navigation drawer menu from the app config's "tabs" list and shows the chosen tab's
 * screen as a fragment in content_frame. Tabs naming another language are skipped, as are screens
 * listed in hideTabs. A tab with "requiresItems" triggers a feed check that can add its screen to
 * hideTabs and rebuild the menu. menuItems is shared by the adapter and the click listener. A
 * click records currentTab, recolors the rows and loads the fragment. onStart clicks the first row
 * when nothing is shown yet.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradabex.codebase.db.FeedResponse;
import com.bradabex.codebase.util.CacheManager;
import com.bradabex.codebase.util.JsonUtils;
import com.bradabex.codebase.util.MapUtil;
import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SideMenuActivity extends ActionBarActivity
{
	private static final String TAG = "SideMenuActivity";
	private DrawerLayout mDrawerLayout;
	private RelativeLayout mDrawerView;
	private ListView menuList;
	private ActionBarDrawerToggle mDrawerToggle;
	protected Fragment fragment;
	protected MenuListAdapter adapter;
	/**
	 * Screen name of the selected tab. getView uses it to give that row the active label color.
	 */
	private String currentTab;

	/**
	 * Screen names whose required feed came back empty; loadData skips them. The same set object
	 * is handed to every RequiredItemAsyncTask.
	 */
	protected Set<String> hideTabs = new HashSet<String>();
	/**
	 * The rows actually shown, in config order after filtering. The adapter and the click listener
	 * both index into it.
	 */
	protected List<Map<String, Object>> menuItems = new ArrayList<Map<String, Object>>();

	/**
	 * Passes no list to ArrayAdapter, so rows live in menuItems, and getItem and getCount are
	 * overridden to read from it.
	 */
	public class MenuListAdapter extends ArrayAdapter<Map<String, Object>>
	{
		protected Context context;

		public MenuListAdapter(SideMenuActivity context, List<Map<String, Object>> dataContainer)
		{
			super(context, R.layout.sidemenu_item);
			this.context = context;
			// Rows are read from the config synchronously, so menuItems is already filled when
			// onStart runs.
			loadData(false);
		}
		
		/**
		 * Appends the visible tabs to menuItems, so a caller that reloads must clear it first.
		 * Passing reload as true skips starting feed checks, so a refresh caused by one check
		 * starts no further checks.
		 */
		public void loadData(boolean reload)
		{
			List<Object> tabs = AppConfig.getInstance().getListObject("tabs");
			
			for (int i = 0; i < tabs.size(); i++)
			{
				Map<String, Object> tabConfig = (Map<String, Object>) tabs.get(i);
				
				// check language settings
				if (!isInCurrentLanguage(context, tabConfig))
				{
					continue;
				}
			
				String screenName = MapUtil.getStringByPath(tabConfig, "screen");
				MapUtil.getStringByPath(tabConfig, "icon");
				
				if (!hideTabs.contains(screenName))
				{
					menuItems.add(tabConfig);
					
					// check if we need to make a feed request to verify that there is data available for this tab
					if (!reload && tabConfig.containsKey("requiresItems"))
					{
						// The runnable reads the adapter field, which onCreate assigns right after
						// this constructor returns; it only runs later from the feed callback.
						// Example: when a tab with screen news gets an empty feed, news goes into
						// hideTabs and the menu is rebuilt without it.
						RequiredItemAsyncTask task = new RequiredItemAsyncTask(SideMenuActivity.this, tabConfig, hideTabs, new Runnable()
						{
							@Override
							public void run()
							{
								// rebuild the rows without the hidden tab so the tabs will be refreshed
								menuItems.clear();
								adapter.loadData(true);
							}
						});
						task.execute();
					}
				}
			}
			
			// refresh
			notifyDataSetChanged();
		}
		
		@Override
		public Map<String, Object> getItem(int pos)
		{
			return menuItems.get(pos);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Returns null when the position is out of range or no inflater is available;
			// otherwise a new row is inflated on each call.
			ViewGroup rowView = null;

			if (position < getCount())
			{
				Map<String, Object> tabConfig = getItem(position);

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (inflater != null)
				{
					rowView = (ViewGroup) inflater.inflate(R.layout.sidemenu_item, parent, false);
					
					TextView textView = (TextView) rowView.findViewById(R.id.itemIcon);
					// The icon is an HTML entity string drawn in the FontAwesome typeface, so
					// every tab config needs an icon key.
					textView.setText(Html.fromHtml(tabConfig.get("icon").toString()));
					textView.setTypeface(FontMap.getInstance().getTypeface(SideMenuActivity.this.getBaseContext(), "FontAwesome.otf"));
					
					TextView titleView = (TextView) rowView.findViewById(R.id.itemTitle);
					String title = AppConfig.getInstance().getTranslatedText((String) tabConfig.get("title"));
					titleView.setText(title);
					
					// tint labels if needed
					String labelColor = AppConfig.getInstance().getString("tabBarSettings.labelColor");

					// Color.parseColor throws IllegalArgumentException on an unknown format.
					// Without labelColor, the layout's own colors stay.
					if (labelColor != null)
					{
						textView.setTextColor(Color.parseColor(labelColor));
						titleView.setTextColor(Color.parseColor(labelColor));
					}
					
					if (currentTab != null)
					{
						// The row for the selected screen switches to labelColorActive when that
						// key is set.
						if (tabConfig.get("screen").toString().equals(currentTab))
						{
							labelColor = AppConfig.getInstance().getString("tabBarSettings.labelColorActive");

							if (labelColor != null)
							{
								textView.setTextColor(Color.parseColor(labelColor));
								titleView.setTextColor(Color.parseColor(labelColor));
							}
						}
					}
				}
			}

			return rowView;
		}

		@Override
		public int getCount()
		{
			return menuItems.size();
		}
	}
	
	/**
	 * Whether the tab is shown in the chosen language: a tab that names another language is not.
	 */
	public static boolean isInCurrentLanguage(Context context, Map<String, Object> tabConfig)
	{
		if (MapUtil.getStringByPath(tabConfig, "language") != null)
		{
			String languageId = AppConfig.getInstance(context).getCurrentLanguageId();
			
			// With no current language the id becomes an empty string, so a tab naming a language
			// is hidden. Case is ignored: a tab language of EN matches en.
			if (languageId == null)
			{
				languageId = "";
			}
			
			return MapUtil.getStringByPath(tabConfig, "language").equalsIgnoreCase(languageId);
		}
		return true;
	}

	/**
	 * Checks whether a tab's feed has any items and hides the tab when the list is empty: its
	 * screen goes into hideTabs and refresh rebuilds the tabs.
	 */
	static class RequiredItemAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private Context context;
		private String url;
		private String itemsField;
		/**
		 * Screen name added to hideTabs when the feed has no items.
		 */
		private String tabTag;
		private Set<String> hideTabs;
		private Runnable refresh;
		
		/**
		 * Reads the feed url, the items path and the screen name from the tab config. The url must
		 * be set, because onPostExecute calls startsWith on it.
		 */
		public RequiredItemAsyncTask(Context context, Map<String, Object> tabConfig, Set<String> hideTabs, Runnable refresh)
		{
			this.context = context;
			this.url = MapUtil.getStringByPath(tabConfig, "requiresItems.url");
			this.itemsField = MapUtil.getStringByPath(tabConfig, "requiresItems.itemField");
			this.tabTag = MapUtil.getStringByPath(tabConfig, "screen");
			this.hideTabs = hideTabs;
			this.refresh = refresh;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Nothing runs off the UI thread; all the work is in onPostExecute.
			return null;
		}

		/**
		 * The request is made on the UI thread, where the HTTP client can post its answer, once the
		 * menu and its adapter exist.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			new AsyncHttpClient();
			String feedUrl = this.url;
			
			// Joins a relative url to app.baseUrl the same way the settings feed does, with
			// exactly one slash between them.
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
			
			// append the language if needed
			if (AppConfig.getInstance().getString("app.languageParameter") != null)
			{
				// With app.languageParameter set to lang and fr chosen, .../items becomes
				// .../items?lang=fr and .../items?page=1 becomes .../items?page=1&lang=fr.
				if (feedUrl.contains("?"))
				{
					feedUrl = feedUrl + "&" + AppConfig.getInstance().getString("app.languageParameter") 
							+ "=" + AppConfig.getInstance().getCurrentLanguageId();
				}
				else
				{
					feedUrl = feedUrl + "?" + AppConfig.getInstance().getString("app.languageParameter") 
							+ "=" + AppConfig.getInstance().getCurrentLanguageId();
				}
			}
			
			CacheManager.getInstance(context).getApi(feedUrl, null, CacheManager.DEFAULT_LIFETIME, new CacheManager.CacheManagerListener()
			{
				@Override
				public void onSuccess(FeedResponse cacheFeedResponse, boolean usingCache)
				{
					try
					{
						// The feed is parsed as a JSON object and the list is read at itemsField.
						// If that path is missing, the resulting exception is caught and logged,
						// and the tab stays.
						JSONObject json = new JSONObject(cacheFeedResponse.getResponse());
						
						Map<String, Object> feedResponse = JsonUtils.toMap(json);
						
						// convert it to just an array of items from the response
						if (feedResponse instanceof List)
						{
							if (((List) feedResponse).size() == 0)
							{
								hideTabs.add(tabTag);
								refresh.run();
							}
						}
						else
						{
							Map<String, Object> data = (Map<String, Object>) feedResponse;
							List items = (List) MapUtil.getByPath(data, itemsField);

							// Only an empty list hides the tab; a non-empty one leaves the menu as
							// it is.
							if (items.size() == 0)
							{
								// setup a map entry to hide this tab
								hideTabs.add(tabTag);
								refresh.run();
							}
						}
					}
					catch (Exception e)
					{
						Log.e("sidemenu", "error loading required items", e);
					}
				}
			});
		}
	}

	/**
	 * Recolors the visible rows, remembers the chosen screen and shows its fragment.
	 */
	private class MenuItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Map<String, Object> item = menuItems.get(position);
			
			// reset label colors on all rows and highlight the selected one
			for (int i = 0; i < menuList.getChildCount(); i++)
			{
				ViewGroup rowView = (ViewGroup) menuList.getChildAt(i);
				TextView textView = (TextView) rowView.findViewById(R.id.itemIcon);
				TextView titleView = (TextView) rowView.findViewById(R.id.itemTitle);
				
				// tint labels if needed
				String labelColor = AppConfig.getInstance().getString("tabBarSettings.labelColor");
				String selectedLabelColor = AppConfig.getInstance().getString("tabBarSettings.labelColorActive");

				if (labelColor != null)
				{
					textView.setTextColor(Color.parseColor(labelColor));
					titleView.setTextColor(Color.parseColor(labelColor));
				}
				
				if (menuList.getPositionForView(rowView) == position)
				{
					if (selectedLabelColor != null)
					{
						textView.setTextColor(Color.parseColor(selectedLabelColor));
						titleView.setTextColor(Color.parseColor(selectedLabelColor));
					}
				}
			}
			
			String screen = (String) item.get("screen");
			// Set before loading, so rows built afterwards by getView highlight this screen.
			currentTab = screen;
			
			loadFragment(screen);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sidemenu);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		mDrawerView = (RelativeLayout) findViewById(R.id.left_drawer);

		menuList = (ListView) findViewById(R.id.menuList);
		// The listener is attached before the adapter exists; it only reads menuItems when a row
		// is clicked.
		menuList.setOnItemClickListener(new MenuItemClickListener());
		
		// The constructor fills menuItems from the config and starts any required-items checks.
		adapter = new MenuListAdapter(this, new ArrayList<Map<String, Object>>());
		menuList.setAdapter(adapter);
		
		String tabBackgroundColor = AppConfig.getInstance().getString("tabBarSettings.backgroundColor");
		if (tabBackgroundColor != null)
		{
			menuList.setBackgroundColor(Color.parseColor(tabBackgroundColor));
		}
		// A transparent cache color hint keeps the list from painting a solid color behind rows
		// while scrolling over the custom background.
		menuList.setCacheColorHint(Color.TRANSPARENT);

		// The toggle ties the action bar icon to the drawer; its open and close callbacks do
		// nothing.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open, /*
															 * "open drawer"
															 * description
															 */
				R.string.drawer_close)/* "close drawer" description */
		{
			public void onDrawerClosed(View view)
			{
			}

			public void onDrawerOpened(View drawerView)
			{
			}
		};
		
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// select first tab, unless a screen is already shown (back from another activity)
		if (fragment == null && !menuItems.isEmpty())
		{
			// This goes through MenuItemClickListener with a null view, which that listener never
			// reads, and loads the first row's screen.
			menuList.performItemClick(null, 0, 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Activate the navigation drawer 
		if (mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}
		else
		{
			// Handle your other action bar items...
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		if (mDrawerToggle != null)
		{
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Forwarding the change lets the toggle update its indicator for the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		mDrawerLayout.isDrawerOpen(mDrawerView);
		
		return super.onPrepareOptionsMenu(menu); 
	}
	
	public void openDrawer()
	{
		mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	/**
	 * Maps a "...ViewController" view name to "...FragmentController" and tries the app package
	 * first, then com.bradabex.codebase. If neither class exists, viewClass stays null and the
	 * exception that follows is logged.
	 */
	protected void loadFragment(String screenName)
	{
		Map<String, Object> screenConfig = AppConfig.getInstance().getScreenConfig(screenName);
		Map<String, Object> extraConfig = (Map<String, Object>) screenConfig.get("config");
		String viewType = (String) screenConfig.get("view");
		// Example: a view of NewsViewController is looked up as NewsFragmentController.
		viewType = viewType.replace("ViewController", "FragmentController");
		
		// create view controller instance
		try {
			Class viewClass = null;
			try { viewClass = Class.forName(this.getPackageName() + "." + viewType); } 
			catch (ClassNotFoundException e) 
			{ 
				try { viewClass = Class.forName("com.bradabex.codebase." + viewType); } 
				catch (ClassNotFoundException e1) 
				{ 
					Log.e(TAG, "could not find view class"); 
				} 
			}
			// fragment changes only when instantiate returns, so a failure keeps the previous
			// screen and its back handling.
			fragment = BaseScreenFragment.instantiate(SideMenuActivity.this, viewClass.getName(), null, screenName, screenConfig, extraConfig, null);
			
			// Insert the fragment by replacing any existing fragment
		    FragmentManager fragmentManager = getSupportFragmentManager();
		    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "could not instantiate view controller : " + viewType, e);
		}

		// close the drawer
		mDrawerLayout.closeDrawers();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		// check if the fragment lets us
		if (fragment == null || !(fragment instanceof BaseScreenFragment) || ((BaseScreenFragment) fragment).shouldOnBackPressed())
		{
			super.onBackPressed();
		}
	}
}
