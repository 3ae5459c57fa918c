/*
 * Builds a row of tab buttons from the "tabs" config and shows the chosen tab's screen as a
 * fragment in realtabcontent. onCreate builds the tabs and clicks the first one. Each button's tag
 * holds its screen name, which selectTab stores in currentTab and colourTabs compares against. A
 * tab with requiresItems starts a background check that may add its screen to hideTabs, after
 * which the bar is rebuilt without it. Back presses go to the current screen's fragment first.
 */
package com.bradabex.codebase;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bradabex.codebase.util.CustomTypefaceSpan;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main screen when app.useSideMenu is false: a tab bar built from the "tabs" config, each tab's
 * screen shown in realtabcontent.
 */
public class TabsMainActivity extends FragmentActivity {

    protected LinearLayout tabBar;
    protected ScreenInfo currentFragment;
    /**
     * Screen name of the selected tab, matched against the button tags; null until the first
     * selection.
     */
    protected String currentTab;

    /**
     * Screens whose requiresItems feed came back empty; their tabs are left out.
     */
    protected Set<String> hideTabs = new HashSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        tabBar = (LinearLayout) findViewById(R.id.tabs);
        String backgroundColor = AppConfig.getInstance().getString("tabBarSettings.backgroundColor");
        if (backgroundColor != null) {
            // Colours the scroll container that holds the bar, not the bar itself.
            findViewById(R.id.tabscrollcontainer).setBackgroundColor(Color.parseColor(backgroundColor));
        }

        loadTabs(false);
        if (tabBar.getChildCount() > 0) {
            // Clicking the first button runs selectTab for it, so a screen is shown at start.
            tabBar.getChildAt(0).performClick();
        }
    }

    /**
     * Makes a button for each tab that the side menu would list: tabs of another language and
     * those whose requiresItems feed came back empty are left out.
     */
    protected void loadTabs(boolean reload) {
        // Emptying the bar first lets a reload rebuild it from scratch.
        tabBar.removeAllViews();
        List<Object> tabs = AppConfig.getInstance().getListObject("tabs");
        for (int i = 0; i < tabs.size(); i++) {
            final Map<String, Object> tabConfig = (Map<String, Object>) tabs.get(i);
            final String screenName = (String) tabConfig.get("screen");
            if (!SideMenuActivity.isInCurrentLanguage(this, tabConfig) || hideTabs.contains(screenName)) {
                continue;
            }
            Button button = new Button(this);
            // The icon config is HTML, decoded here into the glyph text that the FontAwesome span
            // covers.
            String icon = Html.fromHtml(tabConfig.get("icon").toString()).toString();
            SpannableString text = new SpannableString(icon + "\n" + AppConfig.getInstance().getTranslatedText((String) tabConfig.get("title")));
            // Only the icon characters, up to icon.length(), use the icon font; the title after
            // the newline keeps the button's font.
            text.setSpan(new CustomTypefaceSpan(FontMap.getInstance().getTypeface(this, "FontAwesome.otf")), 0, icon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            button.setText(text);
            button.setAllCaps(false);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTag(screenName);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(screenName);
                }
            });
            tabBar.addView(button);

            // Checks run only on the first build; the reload they trigger passes true, so it
            // doesn't start them again and loop.
            if (!reload && tabConfig.containsKey("requiresItems")) {
                new SideMenuActivity.RequiredItemAsyncTask(this, tabConfig, hideTabs, new Runnable() {
                    @Override
                    public void run() {
                        loadTabs(true);
                    }
                }).execute();
            }
        }
        // Recolours after each rebuild so the selected tab keeps its active colour.
        colourTabs();
    }

    /**
     * Colours the current tab as active and the others with the plain label colour.
     */
    protected void colourTabs() {
        String labelColor = AppConfig.getInstance().getString("tabBarSettings.labelColor");
        String activeColor = AppConfig.getInstance().getString("tabBarSettings.labelColorActive");
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            // While currentTab is null, as before the first click, every button gets the plain
            // colour.
            String color = tabBar.getChildAt(i).getTag().equals(currentTab) ? activeColor : labelColor;
            // A missing colour setting leaves the button's text colour as it was.
            if (color != null) {
                ((Button) tabBar.getChildAt(i)).setTextColor(Color.parseColor(color));
            }
        }
    }

    /**
     * Marks the tapped tab as active and replaces the shown screen with that tab's screen.
     */
    protected void selectTab(String screenName) {
        currentTab = screenName;
        colourTabs();

        // A new fragment is made on every tap, even for the tab already shown.
        BaseScreenFragment fragment = BaseScreenFragment.instantiate(this, null, screenName, null, null);
        getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, fragment).commit();
        ScreenInfo screenInfo = fragment.getScreenInfo();
        // Links the screen info back to its fragment so onBackPressed can consult it.
        screenInfo.fragment = fragment;
        setCurrentFragment(screenInfo);
    }

    public void setCurrentFragment(ScreenInfo screenInfo) {
        currentFragment = screenInfo;
    }

    @Override
    public void onBackPressed() {
        // The system back runs when no BaseScreenFragment is current, or when that fragment's
        // shouldOnBackPressed returns true.
        if (currentFragment == null || !(currentFragment.fragment instanceof BaseScreenFragment)
                || ((BaseScreenFragment) currentFragment.fragment).shouldOnBackPressed()) {
            super.onBackPressed();
        }
    }
}
