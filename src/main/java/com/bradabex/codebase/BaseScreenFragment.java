/*
 * Builds and runs configuration-driven screens: a static instantiate resolves a fragment class
 * from a screen's "view" entry, creates it, layers the screen's "config" map and caller options
 * into extraConfig, and records an analytics view. Once a subclass has its layout, setupHeader
 * inflates a header chosen by "headerStyle" and wires the left and right buttons for back, side
 * menu, settings or account. navigateOnClick turns an item tap into a new screen pushed on the
 * back stack with this screen as its parent, and popFragmentFromStack undoes that. setupBookmarks,
 * clickedBookmark and updateBookmarkButton share the bookmark fields to track and toggle a
 * favourite, either against the server API or in the local BookmarkManager store. Both config maps
 * are written as JSON on save and read back in onCreateView and onActivityCreated.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradabex.codebase.model.DownloadInfo;
import com.bradabex.codebase.model.Lesson;
import com.bradabex.codebase.util.FeedFieldUtils;
import com.bradabex.codebase.util.JsonUtils;
import com.bradabex.codebase.util.MapUtil;
import com.bradabex.codebase.util.NetworkHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base fragment class. It represents a single tab entry.
 */
public class BaseScreenFragment extends Fragment {
    /**
     * Log tag, used when neither package holds the requested view class.
     */
    private static final String TAG = "BaseScreenFragment";

    /**
     * Key looked up in AppConfig to find this screen's entry, and sent as the analytics screen
     * name in trackScreenView.
     */
    protected String screenName;

    /**
     * This screen's AppConfig entry. It is read for "view", "headerStyle", "showTabBar" and
     * "bookmarkGroup". instantiate replaces it when given one, and onCreateView replaces it with a
     * parsed copy on restore.
     */
    protected Map<String, Object> screenConfig = new HashMap<>();

    /**
     * Per-screen options. When the screen config has a "config" map, instantiate points this field
     * at that same map object, so entries merged in later also show up under screenConfig's
     * "config".
     */
    protected Map<String, Object> extraConfig = new HashMap<>();

    /**
     * Arguments given to Fragment.instantiate, kept so getScreenInfo can describe this screen
     * again.
     */
    protected Bundle bundleArgs;

    /**
     * Header buttons, found in setupHeader after the header layout is inflated. They stay null
     * until then, or when the inflated layout has no such id, and every setter checks for that.
     */
    protected Button rightButton;

    protected Button leftButton;

    /**
     * Can be set through setHeaderTitle before the view exists. setupHeader then shows it for the
     * "title" and "mainnavtitle" styles, unless extraConfig has a "headerTitle", which takes
     * precedence.
     */
    protected String headerTitle = null;

    /**
     * Values handed over by the screen that opened this one. navigateOnClick uses them as a
     * fallback source for "extraDataFields".
     */
    protected Map<String, Object> extraData;

    /**
     * Root view passed to setupHeader. setHeaderTitle and showCreateAccount reach the header and
     * the parent container through it, so they depend on setupHeader having run with a view.
     */
    protected View view;

    /**
     * Screen that pushed this one. When set, the header shows a Back button, and popping makes it
     * the current fragment again.
     */
    protected BaseScreenFragment parentFragment;

    /**
     * Name of the "bookmarks.<group>" config entry. It also picks the server action and local
     * store group.
     */
    protected String bookmarkGroup;

    /**
     * Item being bookmarked, taken from extraConfig "data" or "prevData". A playlist match can add
     * a "playlist" key to it.
     */
    protected Map<String, Object> bookmarkData = null;

    /**
     * Item id read from bookmarkData at the group's "idField" path, then compared with server
     * favourites or local entries.
     */
    protected String bookmarkId;

    /**
     * Drives which icon updateBookmarkButton shows. It flips only after a server success or a
     * local store change.
     */
    protected boolean isBookmarked = false;

    /**
     * When false, addSettingsButton adds nothing.
     */
    protected boolean allowSettingsButton = true;

    /**
     * Flags that keep the one-time padding step in the image setters from running again when an
     * icon is swapped, for example on each bookmark toggle.
     */
    protected boolean rightButtonSetup = false;

    protected boolean leftButtonSetup = false;

    /**
     * Becomes true once the login dialog is left by success or by choosing create account. Until
     * then, with fewer than two prompt answers, every bookmark tap shows the login view again.
     */
    protected boolean loginViewShown = false;

    /**
     * Instantiate fragment.
     */
    public static BaseScreenFragment instantiate(Context context, Bundle args, String screenName,
                                                 Map<String, Object> screenConfig,
                                                 Map<String, Object> extraConfig,
                                                 Map<String, Object> extraData) {

        // find the view controller class name
        String viewType = (String) screenConfig.get("view");

        // fix for views that were originally setup as viewControllers and are now fragments
        viewType = viewType.replace("ViewController", "FragmentController");

        // The class is looked up in the app's own package first and then in the library package,
        // so an app class with the same name wins. Example: "ListViewController" becomes
        // "ListFragmentController" and is tried as <appPackage>.ListFragmentController before the
        // library one.
        Class clazz = null;

        // first look in project namespace
        try {
            clazz = Class.forName(context.getPackageName() + "." + viewType);
        } catch (ClassNotFoundException e) {
            try {
                // next look in library namespace
                clazz = Class.forName("com.bradabex.codebase." + viewType);
            } catch (ClassNotFoundException e1) {
                Log.e(TAG, "could not find view class");
            }
        }

        // Fully qualified name, as Fragment.instantiate needs for reflection.
        viewType = clazz.getName();

        // The given screenConfig goes straight to the building overload, with no AppConfig lookup.
        return BaseScreenFragment.instantiate(context, viewType, args, screenName, screenConfig, extraConfig, extraData);

    }

    /**
     * Same as above, but the screen config is fetched from AppConfig by screenName.
     * navigateOnClick uses this form with null args.
     */
    public static BaseScreenFragment instantiate(Context context, Bundle args,
                                                 String screenName, Map<String, Object> extraConfig,
                                                 Map<String, Object> extraData) {

        // find specified screen in the AppConfig
        Map<String, Object> screenConfig = AppConfig.getInstance().getScreenConfig(screenName);

        // find the view controller class name
        String viewType = (String) screenConfig.get("view");

        // fix for views that were originally setup as viewControllers and are now fragments
        viewType = viewType.replace("ViewController", "FragmentController");

        Class clazz = null;

        // first look in project namespace
        try {
            // The same two-package lookup as in the overload above.
            clazz = Class.forName(context.getPackageName() + "." + viewType);
        } catch (ClassNotFoundException e) {
            try {
                // next look in library namespace
                clazz = Class.forName("com.bradabex.codebase." + viewType);
            } catch (ClassNotFoundException e1) {
                Log.e(TAG, "could not find view class");
            }
        }

        viewType = clazz.getName();

        // The AppConfig entry is passed on, so its "config" map becomes the base of extraConfig.
        return BaseScreenFragment.instantiate(context, viewType, args, screenName, screenConfig, extraConfig, extraData);

    }

    /**
     * Common builder. Fragment.instantiate creates the class through its no-argument constructor
     * and attaches args. The fields below live only on this object; only screenConfig and
     * extraConfig are also written to saved state.
     */
    public static BaseScreenFragment instantiate(Context context, String fname, Bundle args,
                                                 String screenName,
                                                 Map<String, Object> screenConfig,
                                                 Map<String, Object> extraConfig,
                                                 Map<String, Object> extraData) {

        // instantiate fragment
        BaseScreenFragment fragment = (BaseScreenFragment) Fragment.instantiate(context, fname, args);

        // save bundle and screen name
        fragment.bundleArgs = args;
        fragment.screenName = screenName;

        // save screen config (if given)
        if (screenConfig != null) {
            // Kept as given, so the fragment shares this map with its caller.
            fragment.screenConfig = screenConfig;

            // set extra config
            if (screenConfig.get("config") != null) {
                // The screen's own "config" map comes first.
                fragment.extraConfig = (Map) screenConfig.get("config");
            }
        }

        // set extra config
        if (extraConfig != null) {
            // Caller options are merged on top, so on key clashes the caller wins. Example: screen
            // config {"config": {"url": "a"}} plus extraConfig {"url": "b"} leaves url "b".
            fragment.extraConfig.putAll(extraConfig);
        }

        // save extra args
        fragment.extraData = extraData;

        // The analytics view is recorded when the fragment is created, not when it is first shown.
        fragment.trackScreenView(context);

        return fragment;
    }

    /**
     * Setup header if this is a non-tabs fragment.
     */
    protected void setupHeader(View view) {

        // Any screen that sets up its header locks the activity to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (view != null) {
            // Saved even when the config has no headerStyle, for later title and dialog lookups.
            this.view = view;

            if (screenConfig != null) {
                String headerStyle = (String) screenConfig.get("headerStyle");

                if (headerStyle != null) {
                    // Style details come from "headerStyles.<headerStyle>". A "titleImage" key
                    // there picks the image header whatever the style is called.
                    Map<String, Object> headerConfig = (Map) AppConfig.getInstance().getObject("headerStyles." + headerStyle);

                    HeaderView headerView = (HeaderView) view.findViewById(R.id.headerView);

                    // adjust height for image types (add an offset to the margin)
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
                    // Both dimensions are in pixels. If header_max_height is larger, the margin is
                    // negative and the content below slides under the header. Example: 88 and
                    // 128.5 give dy −40.5; floor makes it −41, not −40.
                    float dy = getResources().getDimension(R.dimen.header_height) - getResources().getDimension(R.dimen.header_max_height);

                    params.bottomMargin = (int) Math.floor(dy);

                    headerView.setLayoutParams(params);

                    // Needed so the header draws above content that the negative margin makes it
                    // overlap.
                    headerView.bringToFront();

                    // Checked in this order: image, "notitle", "title", "mainnavtitle", each name
                    // compared case-insensitively. Any other style inflates nothing into the
                    // header.
                    if (headerConfig.get("titleImage") != null) {
                        getActivity().getLayoutInflater().inflate(R.layout.header_image, headerView);

                    } else if (headerStyle.equalsIgnoreCase("notitle")) {
                        getActivity().getLayoutInflater().inflate(R.layout.header_notitle, headerView);

                    } else if (headerStyle.equalsIgnoreCase("title")) {
                        getActivity().getLayoutInflater().inflate(R.layout.header_title, headerView);

                        TextView titleView = (TextView) headerView.findViewById(R.id.headerTitle);
                        if (titleView != null) {
                            // The configured title is passed through AppConfig translation and
                            // replaces any title set earlier through setHeaderTitle.
                            if (extraConfig.containsKey("headerTitle")) {
                                headerTitle = AppConfig.getInstance().getTranslatedText((String) extraConfig.get("headerTitle"));
                            }
                            titleView.setText(headerTitle);
                        }
                    } else if (headerStyle.equalsIgnoreCase("mainnavtitle")) {
                        getActivity().getLayoutInflater().inflate(R.layout.header_mainnavtitle, headerView);

                        TextView titleView = (TextView) headerView.findViewById(R.id.headerTitle);
                        if (titleView != null) {
                            if (extraConfig.containsKey("headerTitle")) {
                                headerTitle = AppConfig.getInstance().getTranslatedText((String) extraConfig.get("headerTitle"));
                            }
                            titleView.setText(headerTitle);
                        }
                    }

                    // Found after inflation and hidden at once. Each setter below makes a button
                    // visible only when it gives it a role.
                    rightButton = (Button) headerView.findViewById(R.id.rightButton);
                    leftButton = (Button) headerView.findViewById(R.id.leftButton);

                    if (rightButton != null) {
                        rightButton.setVisibility(View.INVISIBLE);
                    }

                    if (leftButton != null) {
                        leftButton.setVisibility(View.INVISIBLE);
                    }

                    // A pushed screen gets a Back button on the left. A root screen gets side
                    // menu, settings and account buttons instead.
                    if (parentFragment != null) {

                        setLeftButton(AppConfig.getInstance().getTranslatedText("Back"), true);

                        leftButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Clicking Back pops this screen and hands the current-screen
                                // record back to the parent.
                                popFragmentFromStack();
                            }
                        });

                    } else {

                        if (AppConfig.getInstance().hasSideMenu()) {
                            // Takes the left slot, so in side-menu mode addSettingsButton places
                            // settings on the right instead.
                            addSideMenuButton();
                        }

                        // Settings and account are added when "hideSettings" is missing or false.
                        if (!extraConfig.containsKey("hideSettings") ||
                                ((Boolean) extraConfig.get("hideSettings")) == false) {

                            // Runs before the account setup below. In side-menu mode the right
                            // button's click listener set below replaces the one set there.
                            addSettingsButton();

                            String accountIcon = AppConfig.getInstance().getString("app.accountIcon");
                            // Html.fromHtml turns the configured icon text, such as a character
                            // reference, into the character drawn with the icon font set next.
                            setRightButton(Html.fromHtml(accountIcon).toString());

                            rightButton.setTypeface(CustomFont.getFontAwesome(getActivity()));
                            // Resource id 0 clears the button background, so only the glyph shows.
                            rightButton.setBackgroundResource(0);
                            rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontAwesomeButtonSize));

                            // Undoes any fixed image width that setRightButton(Drawable) may have
                            // set, so the glyph sizes the button.
                            rightButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

                            rightButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // see if we're online
                                    if (!NetworkHelper.isOnline(getActivity())) {

                                        // we're not online--show message

                                        Handler mainHandler = new Handler(Looper.getMainLooper());
                                        // The alert is posted to the main looper so it runs on the
                                        // UI thread.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                NetworkHelper.showNetworkRequiredAlert(getActivity());
                                            }

                                        });

                                    } else if (AppConfig.getInstance().isLoggedIn()) {
                                        // show edit account activity
                                        Intent intent = new Intent(getActivity(),
                                                EditAccountActivity.class);
                                        // NO_HISTORY keeps the account or login activity out of
                                        // the back stack once the user leaves it.
                                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        getActivity().startActivity(intent);
                                    } else {
                                        // show login activity
                                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        getActivity().startActivity(intent);
                                    }
                                }
                            });

                        }
                    }

                } else {
                    view.findViewById(R.id.headerView);
                }

                // The tab bar is handled only in tab mode. A screen-level "showTabBar" false hides
                // it first, then an app-level false does. Otherwise it is made visible again,
                // since an earlier screen may have hidden the shared container.
                if (!AppConfig.getInstance().hasSideMenu()) {

                    if (screenConfig.containsKey("showTabBar") &&
                            ((Boolean) screenConfig.get("showTabBar")) == false) {
                        // hide tab bar
                        getActivity().findViewById(R.id.tabscrollcontainer).setVisibility(View.GONE);
                    } else if (AppConfig.getInstance().getObject("app.showTabBar") != null &&
                            ((Boolean) AppConfig.getInstance().getObject("app.showTabBar")) == false) {
                        getActivity().findViewById(R.id.tabscrollcontainer).setVisibility(View.GONE);
                    } else {

                        getActivity().findViewById(R.id.tabscrollcontainer).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Base answer is true; subclasses can override it.
     */
    public boolean shouldOnBackPressed() {
        return true;
    }

    /**
     * Image mode: the drawable sits above the (emptied) text, the text size is 0, and the width is
     * fixed to header_image_button_width, so an earlier text or glyph setup is wiped.
     */
    protected void setRightButton(Drawable image) {
        if (rightButton != null) {
            rightButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);

            if (!rightButtonSetup) {
                rightButton.setPadding(rightButton.getPaddingLeft(), rightButton.getPaddingTop(), rightButton.getPaddingRight(), rightButton.getPaddingBottom());
                rightButtonSetup = true;
            }

            // Set on every call, nudging the icon 2px down.
            rightButton.setPadding(0, 2, 0, 0);

            // adjust width for image button size
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
            params.width = (int) getResources().getDimension(R.dimen.header_image_button_width);

            rightButton.setTextSize(0);
            rightButton.setText("");

            rightButton.setLayoutParams(params);

            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With backImage false the current background is left as it is, not reset.
     */
    protected void setLeftButton(String text, boolean backImage) {
        if (leftButton != null) {
            leftButton.setText(text);
            leftButton.setVisibility(View.VISIBLE);

            if (backImage) {
                leftButton.setBackgroundResource(R.drawable.navbackbuttonback);
            }
        }
    }

    /**
     * Text mode keeps the current width, typeface and drawables.
     */
    protected void setRightButton(String text) {
        if (rightButton != null) {
            rightButton.setText(text);
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    public void setAllowSettingsButton(boolean allow) {
        allowSettingsButton = allow;
    }

    /**
     * The button is hidden for lack of a network only when "app.noConnectionTab" is configured.
     * getActiveNetworkInfo returns null with no network, and that counts as offline too.
     */
    protected void addSettingsButton() {

        boolean connected = true;

        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (AppConfig.getInstance().getString("app.noConnectionTab") != null &&
                (networkInfo == null || networkInfo.isConnected() == false)) {
            // no Internet connection available
            connected = false;
        }

        if (allowSettingsButton && connected) {

            String settingsIcon = AppConfig.getInstance().getString("app.settingsIcon");

            // In side-menu mode settings is an image on the right. Otherwise it is an icon-font
            // glyph on the left, since the left slot is then free.
            if (AppConfig.getInstance().hasSideMenu()) {
                setRightButton(ResourceMap.getInstance().getDrawableByName(getActivity().getBaseContext(), settingsIcon));
                if (rightButton != null) {
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(getActivity(), SettingsActivity.class);
                            getActivity().startActivity(i);
                        }
                    });
                }
            } else {
                setLeftButton(Html.fromHtml(settingsIcon).toString(), false);
                leftButton.setTypeface(CustomFont.getFontAwesome(getActivity()));
                leftButton.setBackgroundResource(0);
                leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontAwesomeButtonSize));

                // Wrap-content width replaces the fixed image width so the glyph fits.
                ViewGroup.LayoutParams params = leftButton.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                leftButton.setLayoutParams(params);

                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(getActivity(), SettingsActivity.class);
                        getActivity().startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * The click casts the host activity to SideMenuActivity, so this button suits only that host.
     */
    protected void addSideMenuButton() {
        String icon = AppConfig.getInstance().getString("app.sidemenuIcon");

        setLeftButton(ResourceMap.getInstance().getDrawableByName(getActivity().getBaseContext(), icon));

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SideMenuActivity) getActivity()).openDrawer();
            }
        });
    }

    /**
     * The child replaces whatever is in the shared container (content_frame with a side menu,
     * realtabcontent with tabs). The transaction is tagged and named on the back stack with this
     * parent's tag, so popping restores this screen. commit runs asynchronously.
     */
    public void addFragmentToStack(BaseScreenFragment fragment) {
        // Linked first, so the child's setupHeader shows Back.
        fragment.setParentFragment(this);

        if (AppConfig.getInstance().hasSideMenu()) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment, getScreenTag())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(getScreenTag())
                    .commit();
        } else {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.realtabcontent, fragment, getScreenTag())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(getScreenTag())
                    .commit();
        }

        // Describes this parent screen but points its fragment at the child, so the tab activity
        // records the visible screen.
        ScreenInfo screenInfo = getScreenInfo();
        screenInfo.fragment = fragment;

        if (!AppConfig.getInstance().hasSideMenu()) {
            ((TabsMainActivity) getActivity()).setCurrentFragment(screenInfo);
        }
    }

    /**
     * Removes this fragment, then pops the entry added by addFragmentToStack, which brings the
     * replaced parent back.
     */
    protected void popFragmentFromStack() {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();

        getActivity().getSupportFragmentManager()
                .popBackStack();

        ScreenInfo screenInfo = getScreenInfo();
        // Hands the current-screen record back to the parent.
        screenInfo.fragment = parentFragment;

        if (!AppConfig.getInstance().hasSideMenu()) {
            ((TabsMainActivity) getActivity()).setCurrentFragment(screenInfo);
        }
    }

    public void setParentFragment(BaseScreenFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    /**
     * Both maps are stored as JSON strings through Jackson. If writing fails, the trace is printed
     * and the state is saved without the rest.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ObjectMapper mapper = new ObjectMapper();

        try {
            // save screen configs so we can restore them later if needed
            if (screenConfig != null) {
                outState.putString("screenConfig", mapper.writeValueAsString(screenConfig));
            }
            if (extraConfig != null) {
                outState.putString("extraConfig", mapper.writeValueAsString(extraConfig));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onCreateView has already restored extraConfig from the same bundle. This second parse
     * replaces that map with a fresh copy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {

            try {
                // restore extra config
                if (savedInstanceState.containsKey("extraConfig")) {
                    String extraConfigJson = savedInstanceState.getString("extraConfig");
                    ObjectMapper mapper = new ObjectMapper();
                    extraConfig = mapper.readValue(extraConfigJson, Map.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built from hashCode, e.g. "screen12345678". It is used as the transaction tag and back-stack
     * name, and a recreated instance gets a new one.
     */
    public String getScreenTag() {
        return "screen" + hashCode();
    }

    /**
     * Creates a new record on each call, holding this fragment's class and current maps.
     */
    public ScreenInfo getScreenInfo() {
        return new ScreenInfo(getScreenTag(), this.getClass(), bundleArgs, screenName, screenConfig, extraConfig);
    }

    /**
     * On feed item click default navigation method.
     *
     * @param item             Item in data array
     * @param feedResponseData Response results
     */
    public void navigateOnClick(Map<String, Object> item, Object feedResponseData) {
        // Takes extraConfig's "onclick" entry through MapUtil.makeDeepClone. The overload below
        // does nothing when the result is null.
        Map<String, Object> clickConfig = MapUtil.makeDeepClone((Map) extraConfig.get("onclick"));
        navigateOnClick(item, feedResponseData, clickConfig);
    }

    /**
     * Builds the next screen's extraConfig from the click config: "feedField" passes a URL taken
     * from the item, "feedData" passes data drawn from the item or the response, and
     * "extraDataFields" copies values into the new screen's extraData.
     */
    public void navigateOnClick(Map<String, Object> item, Object feedResponseData, Map<String, Object> clickConfig) {
        // Does nothing when detached from the activity or when no onclick config is given; the
        // checks come before clickConfig is read.
        if (getActivity() != null && getActivity().getBaseContext() != null && clickConfig != null) {
            // Name of the AppConfig screen to open, resolved through the AppConfig-lookup
            // instantiate.
            String clickScreen = (String) clickConfig.get("screen");

            // setup extra config
            Map<String, Object> _extraConfig = new HashMap<>();

            // save previous item
            _extraConfig.put("prevData", item);

            // "feedField" names an item key whose value becomes the new screen's "url". Example:
            // feedField "feedUrl" with item {"feedUrl": "X"} gives url "X". An optional
            // "itemsField" is passed along unchanged.
            if (clickConfig.get("feedField") != null) {
                String newFeedUrl = (String) item.get(clickConfig.get("feedField"));

                _extraConfig.put("url", newFeedUrl);

                if (clickConfig.containsKey("itemsField")) {
                    String itemsField = (String) clickConfig.get("itemsField");
                    _extraConfig.put("itemsField", itemsField);

                }

            } else if (clickConfig.get("feedData") != null) {

                // find data value(s) at given key, eg. prevData, data(this will include which data item was clicked),
                // program.collection_name, etc.

                if (clickConfig.get("feedData") instanceof ArrayList) {
                    // feed data is an array of fields--fill in the field data found using navigation
                    Map<String, Object> feedData = new HashMap<>();
                    // Each list entry becomes a key in "data". "item" (any case) maps to the whole
                    // clicked item. Other entries are paths into the response, which must be a Map
                    // here. Example: ["item", "program.collection_name"] gives {"item": item,
                    // "program.collection_name": value at that path}.
                    ArrayList<String> dataItems = (ArrayList) clickConfig.get("feedData");
                    for (int i = 0; i < dataItems.size(); i++) {
                        String key = dataItems.get(i);
                        if (key.equalsIgnoreCase("item")) {
                            // add item to data instead of a part of it
                            feedData.put(key, item);
                        } else {
                            Object dataItem = MapUtil.getByPath((Map) feedResponseData, key);
                            feedData.put(key, dataItem);
                        }
                    }

                    _extraConfig.put("data", feedData);

                } else {
                    // feed data is a single field
                    String data = (String) clickConfig.get("feedData");
                    // As a single string, only "item" has an effect. Any other value adds no
                    // "data".
                    if (data.equalsIgnoreCase("item")) {
                        _extraConfig.put("data", item);
                    }
                }
            }

            // set extra data
            Map<String, Object> screenExtraData = null;

            if (clickConfig.containsKey("extraDataFields")) {
                // some ListViews contain all the data needed to populate another view, so
                // unlike just passing an url and fetching the data from another request, grab this
                // data from the feed results now and pass it to the new screen
                screenExtraData = new HashMap<String, Object>();

                // Each path is read from the clicked item first, then from this screen's own
                // extraData. A path found in neither is left out. Example: "title" missing from
                // the item but present in extraData is passed on from extraData.
                List<String> extraDataFields = (List) MapUtil.getByPath(clickConfig, "extraDataFields");

                for (String key : extraDataFields) {

                    if (MapUtil.getByPath(item, key) != null) {
                        screenExtraData.put(key, MapUtil.getByPath(item, key));
                    } else {
                        if (extraData != null && MapUtil.getByPath(extraData, key) != null) {
                            screenExtraData.put(key, MapUtil.getByPath(extraData, key));
                        }
                    }
                }

            }

            // instantiate screen so we can set navigation back to this tab
            BaseScreenFragment fragment = BaseScreenFragment.instantiate(getActivity().getBaseContext(),
                    null, clickScreen, _extraConfig, screenExtraData);

            // The title is set before the new fragment has a view, so it is stored in headerTitle
            // and shown when that fragment's setupHeader runs.
            if (clickConfig.containsKey("headerTitleField")) {

                String title = FeedFieldUtils.getLabelForItem(item, clickConfig, "headerTitleField");

                if (title != null) {
                    fragment.setHeaderTitle(title);
                }
            }

            // add fragment
            addFragmentToStack(fragment);
        }
    }

    /**
     * May be null when no title was set or configured.
     */
    public String getHeaderTitle() {
        return headerTitle;
    }

    /**
     * Stores the title and, if the header is already built, updates the title text at once.
     */
    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;

        if (view != null) {
            HeaderView headerView = (HeaderView) view.findViewById(R.id.headerView);
            if (headerView != null) {
                TextView titleView = (TextView) headerView.findViewById(R.id.headerTitle);
                if (titleView != null) {
                    titleView.setText(headerTitle);
                }
            }
        }
    }

    public void displayFile(String path) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);


        Intent intent = new Intent(Intent.ACTION_VIEW);

        PackageManager pm = getActivity().getPackageManager();

        intent.setType("application/pdf");

        List<ResolveInfo> list = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        int size = list.size();
        if (size > 0) {
            intent.setDataAndType(uri, "application/pdf");
            startActivity(intent);
        } else {
            String toastMessage = "no PDF application installed";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(getActivity().getBaseContext(), toastMessage, duration);
            toast.show();
        }
    }

    /**
     * Bookmark related stuff.
     */
    public void setupBookmarks() {
        // setup bookmark button
        if (screenConfig.containsKey("bookmarkGroup")) {
            // The screen config's group is preferred over one passed in extraConfig. With neither,
            // nothing below runs.
            bookmarkGroup = (String) screenConfig.get("bookmarkGroup");
        } else if (extraConfig != null && extraConfig.containsKey("bookmarkGroup")) {
            bookmarkGroup = (String) extraConfig.get("bookmarkGroup");
        }

        if (bookmarkGroup != null) {

            // see if bookmarked already
            if (extraConfig != null && extraConfig.containsKey("data")) {
                // "data" is preferred over "prevData", the two keys navigateOnClick puts into
                // extraConfig.
                bookmarkData = (Map) extraConfig.get("data");
            } else if (extraConfig != null && extraConfig.containsKey("prevData")) {
                bookmarkData = (Map) extraConfig.get("prevData");
            }

            // get bookmark config
            Map<String, Object> bookmarkConfig = (Map) AppConfig.getInstance().getObject("bookmarks." + bookmarkGroup);
            // Example: bookmarks.programs = {"idField": "id"} with bookmarkData {"id": "42"} gives
            // bookmarkId "42".
            String idField = (String) bookmarkConfig.get("idField");
            bookmarkId = MapUtil.getStringByPath(bookmarkData, idField);

            // Starts as not bookmarked, so the plain icon shows until the lookup answers.
            this.isBookmarked = false;

            String bookmarkIcon = AppConfig.getInstance().getString("app.bookmarkIcon");

            // Also sets the bookmark icon as the right button's image. The wrap-content width
            // below then replaces the fixed image width.
            setRightButton(ResourceMap.getInstance().getDrawableByName(getActivity().getBaseContext(), bookmarkIcon));

            // update layout params
            ViewGroup.LayoutParams params = rightButton.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            rightButton.setLayoutParams(params);

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickedBookmark();
                }
            });

            // Server mode fetches all favourites with the stored login token. A match is a
            // case-insensitive id equal to bookmarkId in "programs" (program_id), "ministries"
            // (id) or any playlist's "programs". A playlist match also stores that playlist's id
            // in bookmarkData, which makes clickedBookmark use the playlist actions.
            if (BookmarkManager.usingServerBookmarks(getActivity())) {
                AsyncHttpClient client = new AsyncHttpClient();
                String url = AppConfig.getInstance().getString("app.baseUrl") + "app-api/getFavorites";
                SharedPreferences pref = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);

                RequestParams apiParams = new RequestParams();
                // Sends an empty token when none is stored.
                apiParams.put("token", pref.getString("user_token", ""));

                client.get(url, apiParams, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {
                            Map<String, Object> json = JsonUtils.toMap(response);

                            // A true "error" flag logs the server message and leaves isBookmarked
                            // false.
                            if ((Boolean) json.get("error")) {
                                Log.e("bookmark", "error loading favorites: " + json.get("msg"));
                            } else {

                                Map<String, Object> data = (Map) json.get("data");

                                // see if one of our favorites
                                if (data.containsKey("programs")) {
                                    List<Map<String, Object>> programs = (List) data.get("programs");

                                    for (Map<String, Object> program : programs) {
                                        String programId = (String) program.get("program_id");
                                        if (programId != null && programId.equalsIgnoreCase(bookmarkId)) {
                                            isBookmarked = true;
                                            break;
                                        }
                                    }

                                }

                                if (data.containsKey("ministries")) {
                                    List<Map<String, Object>> ministries = (List) data.get("ministries");

                                    for (Map<String, Object> ministry : ministries) {
                                        String ministryId = (String) ministry.get("id");
                                        if (ministryId != null && ministryId.equalsIgnoreCase(bookmarkId)) {
                                            isBookmarked = true;
                                            break;
                                        }
                                    }
                                }

                                if (data.containsKey("playlists")) {
                                    List<Map<String, Object>> playlists = (List) data.get("playlists");

                                    for (Map<String, Object> playlist : playlists) {

                                        List<Map<String, Object>> programs = (List) playlist.get("programs");

                                        if (programs != null) {
                                            for (Map<String, Object> program : programs) {
                                                String programId = (String) program.get("program_id");
                                                if (programId != null && programId.equalsIgnoreCase(bookmarkId)) {
                                                    isBookmarked = true;
                                                    bookmarkData.put("playlist", playlist.get("id"));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("bookmarks", "error loading bookmarks", e);
                        }

                        // Runs after the response even if parsing threw. The call below has
                        // already run with the starting state, so the icon can change twice.
                        updateBookmarkButton();
                    }
                });
            } else {

                BookmarkManager bookmarkManager = BookmarkManager.getInstance(getActivity().getBaseContext());
                // Local mode: bookmarked means the store has an entry for this id and group.
                isBookmarked = bookmarkManager.getEntry(bookmarkId, bookmarkGroup) != null;
            }

            updateBookmarkButton();

        }

    }

    /**
     * Needs data, id and group, or a tap does nothing. The order is: login prompt first (fewer
     * than two prompt answers and no login shown yet), then server toggle, then local toggle.
     */
    protected void clickedBookmark() {

        if (bookmarkData != null && bookmarkId != null && bookmarkGroup != null) {

            if (BookmarkManager.answerServerAccountPromptCount(getActivity()) < 2 &&
                    !loginViewShown) {
                // show login

                Integer layoutId = ResourceMap.getInstance().getLayoutId(getActivity(), "view_login" + AppConfig.getInstance().getTextDirection());

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated against the fragment root only for layout params, then added to it
                // further down.
                final LoginView loginView = (LoginView) inflater.inflate(layoutId, (ViewGroup) getView(), false);
                loginView.setLoginListener(new LoginListener() {
                    @Override
                    public void onSuccess() {
                        // close view
                        loginView.closeDialog();
                        // Set before retrying, so the retry skips the login branch and goes on to
                        // the server or local toggle.
                        loginViewShown = true;

                        // relaunch this screen
                        clickedBookmark();
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void createAccount() {
                        // close the login view
                        loginView.closeDialog();
                        // Marks login as shown so the next tap skips the prompt even if no account
                        // is made.
                        loginViewShown = true;

                        // show create account view
                        showCreateAccount();
                    }
                });
                ((ViewGroup) getView()).addView(loginView);

            } else if (BookmarkManager.usingServerBookmarks(getActivity())) {

                // Adding a program in server mode goes through the add-favourite popup. Removing,
                // and every other group, use the direct API calls below.
                if (!isBookmarked && bookmarkGroup.equalsIgnoreCase("programs")) {
                    // show add to favorites popup
                    Integer layoutId = ResourceMap.getInstance().getLayoutId(getActivity(), "view_addfavorite" + AppConfig.getInstance().getTextDirection());
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The popup is added inside the root's first child, which must be a
                    // RelativeLayout.
                    RelativeLayout layout = (RelativeLayout) ((ViewGroup) getView()).getChildAt(0);
                    AddFavoriteView addFavoriteView = (AddFavoriteView) inflater.inflate(layoutId, layout, false);
                    addFavoriteView.setBookmarkId(bookmarkId);
                    layout.addView(addFavoriteView);

                    addFavoriteView.setAddFavoriteListener(new AddFavoriteListener() {
                        @Override
                        public void onSuccess() {
                            // The popup reports success, so only the local state and icon are
                            // updated here.
                            isBookmarked = true;
                            updateBookmarkButton();
                        }
                    });

                } else {

                    AsyncHttpClient client = new AsyncHttpClient();
                    String url = AppConfig.getInstance().getString("app.baseUrl") + "app-api/";
                    SharedPreferences pref = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);

                    RequestParams apiParams = new RequestParams();
                    apiParams.put("token", pref.getString("user_token", ""));
                    apiParams.put("id", bookmarkId);

                    // A playlist id found during setupBookmarks is sent with both add and remove.
                    if (bookmarkData.containsKey("playlist")) {
                        apiParams.put("playlist_id", (String) bookmarkData.get("playlist"));
                    }

                    // Action by state: bookmarked with a playlist gives removeFromPlaylist, a
                    // ministry gives removeFavoriteMinistry, anything else removeFavoriteProgram;
                    // not bookmarked gives the matching addToPlaylist, saveFavoriteMinistry or
                    // saveFavoriteProgram. Example: an unbookmarked ministry calls
                    // ".../app-api/saveFavoriteMinistry".
                    String action = "";

                    if (isBookmarked) {
                        if (bookmarkData.containsKey("playlist")) {
                            action = "removeFromPlaylist";
                        } else if (bookmarkGroup.equalsIgnoreCase("ministries")) {
                            action = "removeFavoriteMinistry";
                        } else {
                            action = "removeFavoriteProgram";
                        }
                    } else {
                        if (bookmarkData.containsKey("playlist")) {
                            action = "addToPlaylist";
                        } else if (bookmarkGroup.equalsIgnoreCase("ministries")) {
                            action = "saveFavoriteMinistry";
                        } else {
                            action = "saveFavoriteProgram";
                        }
                    }

                    client.get(url + action, apiParams, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            try {
                                Map<String, Object> json = JsonUtils.toMap(response);

                                if ((Boolean) json.get("error")) {
                                    Log.e("bookmark", "error loading favorites: " + json.get("msg"));
                                } else {

                                    // The state flips only when the server reports no error, so a
                                    // failed call leaves the icon as it was.
                                    isBookmarked = !isBookmarked;

                                    updateBookmarkButton();

                                }
                            } catch (Exception e) {
                                Log.e("bookmarks", "error loading favorites", e);
                            }
                        }
                    });
                }

            } else {

                // without an account the favourite is kept in the local store
                BookmarkManager bookmarkManager = BookmarkManager.getInstance(getActivity().getBaseContext());
                // A new local entry wraps a Lesson built from bookmarkData's "item" map when
                // present, otherwise from bookmarkData itself.
                if (isBookmarked) {
                    bookmarkManager.removeEntry(bookmarkId, bookmarkGroup);
                } else {
                    DownloadInfo info = new DownloadInfo();
                    info.setData(Lesson.instantiate((Map<String, Object>) (bookmarkData.containsKey("item") ? bookmarkData.get("item") : bookmarkData)));
                    bookmarkManager.addEntry(bookmarkId, bookmarkGroup, info);
                }
                // Local changes take effect at once, with no callback to wait for.
                isBookmarked = !isBookmarked;
                updateBookmarkButton();
            }

        }

    }

    /**
     * The dialog is added to the parent of the view saved by setupHeader. A successful sign-up
     * retries the bookmark tap, and since loginViewShown is already true the retry goes on to
     * toggle.
     */
    public void showCreateAccount() {

        Integer layoutId = ResourceMap.getInstance().getLayoutId(getActivity(), "view_createaccount");
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final CreateAccountView createAccountView = (CreateAccountView) inflater.inflate(layoutId, (ViewGroup) view.getParent(), false);
        createAccountView.setLoginListener(new LoginListener() {
            @Override
            public void onSuccess() {
                // close view
                createAccountView.closeDialog();

                // relaunch this screen
                clickedBookmark();
            }

            @Override
            public void onError() {
            }

            @Override
            public void createAccount() {
                // not shown
            }
        });
        ((ViewGroup) view.getParent()).addView(createAccountView);
    }


    /**
     * Skips the update once the fragment is detached, which matters when a server reply arrives
     * late. Otherwise it shows "app.bookmarkedIcon" or "app.bookmarkIcon" through
     * setRightButton(Drawable).
     */
    public void updateBookmarkButton() {
        if (getActivity() != null && getActivity().getBaseContext() != null) {
            if (isBookmarked == true) {
                String bookmarkIcon = AppConfig.getInstance().getString("app.bookmarkedIcon");
                setRightButton(ResourceMap.getInstance().getDrawableByName(getActivity().getBaseContext(), bookmarkIcon));
            } else {
                String bookmarkIcon = AppConfig.getInstance().getString("app.bookmarkIcon");
                setRightButton(ResourceMap.getInstance().getDrawableByName(getActivity().getBaseContext(), bookmarkIcon));
            }
        }
    }

    public String getBookmarkGroup() {
        return bookmarkGroup;
    }

    public Button getLeftButton() {
        return leftButton;
    }

    /**
     * Works like setRightButton(Drawable), except the padding step adds 2px on the left once per
     * fragment and there is no per-call padding reset.
     */
    protected void setLeftButton(Drawable image) {
        if (leftButton != null) {
            leftButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);

            if (!leftButtonSetup) {
                leftButton.setPadding(leftButton.getPaddingLeft() + 2, leftButton.getPaddingTop(), leftButton.getPaddingRight(), leftButton.getPaddingBottom());
                leftButtonSetup = true;
            }

            // adjust width for image button size
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
            params.width = (int) getResources().getDimension(R.dimen.header_image_button_width);

            leftButton.setTextSize(0);
            leftButton.setText("");

            leftButton.setLayoutParams(params);

            leftButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores both config maps from the JSON saved in onSaveInstanceState, then returns null,
     * which the framework treats as a fragment with no view of its own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            try {
                // restore screen config
                ObjectMapper mapper = new ObjectMapper();

                if (savedInstanceState.containsKey("screenConfig")) {
                    String screenConfigJson = savedInstanceState.getString("screenConfig");
                    // Jackson reads Map.class into plain maps and lists, so restored values are
                    // generic JSON types, not the original objects.
                    screenConfig = mapper.readValue(screenConfigJson, Map.class);
                }

                // restore extra config
                if (savedInstanceState.containsKey("extraConfig")) {
                    String extraConfigJson = savedInstanceState.getString("extraConfig");
                    extraConfig = mapper.readValue(extraConfigJson, Map.class);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    /**
     * Runs only when "app.googleAnalyticsId" is configured. "&cd" is the Google Analytics
     * screen-name field, so the app-view hit is credited to screenName.
     */
    protected void trackScreenView(Context context) {
        // google analytics
        if (AppConfig.getInstance().getString("app.googleAnalyticsId") != null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
            Tracker tracker = ga.getTracker(AppConfig.getInstance().getString("app.googleAnalyticsId"));
            tracker.set("&cd", screenName);
            tracker.send(MapBuilder
                    .createAppView()
                    .build());
        }
    }

}
