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

import java.util.List;
import java.util.Map;

/**
 * Main screen when app.useSideMenu is false: a tab bar built from the "tabs" config, each tab's
 * screen shown in realtabcontent.
 */
public class TabsMainActivity extends FragmentActivity {

    protected LinearLayout tabBar;
    protected ScreenInfo currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        tabBar = (LinearLayout) findViewById(R.id.tabs);
        String backgroundColor = AppConfig.getInstance().getString("tabBarSettings.backgroundColor");
        if (backgroundColor != null) {
            findViewById(R.id.tabscrollcontainer).setBackgroundColor(Color.parseColor(backgroundColor));
        }

        List<Object> tabs = AppConfig.getInstance().getListObject("tabs");
        for (int i = 0; i < tabs.size(); i++) {
            final Map<String, Object> tabConfig = (Map<String, Object>) tabs.get(i);
            Button button = new Button(this);
            String icon = Html.fromHtml(tabConfig.get("icon").toString()).toString();
            SpannableString text = new SpannableString(icon + "\n" + AppConfig.getInstance().getTranslatedText((String) tabConfig.get("title")));
            text.setSpan(new CustomTypefaceSpan(FontMap.getInstance().getTypeface(this, "FontAwesome.otf")), 0, icon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            button.setText(text);
            button.setAllCaps(false);
            button.setBackgroundColor(Color.TRANSPARENT);
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(index, (String) tabConfig.get("screen"));
                }
            });
            tabBar.addView(button);
        }

        if (tabs.size() > 0) {
            selectTab(0, (String) ((Map<String, Object>) tabs.get(0)).get("screen"));
        }
    }

    /**
     * Colours the tapped tab as active and replaces the shown screen with that tab's screen.
     */
    protected void selectTab(int index, String screenName) {
        String labelColor = AppConfig.getInstance().getString("tabBarSettings.labelColor");
        String activeColor = AppConfig.getInstance().getString("tabBarSettings.labelColorActive");
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            String color = i == index ? activeColor : labelColor;
            if (color != null) {
                ((Button) tabBar.getChildAt(i)).setTextColor(Color.parseColor(color));
            }
        }

        BaseScreenFragment fragment = BaseScreenFragment.instantiate(this, null, screenName, null, null);
        getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, fragment).commit();
        ScreenInfo screenInfo = fragment.getScreenInfo();
        screenInfo.fragment = fragment;
        setCurrentFragment(screenInfo);
    }

    public void setCurrentFragment(ScreenInfo screenInfo) {
        currentFragment = screenInfo;
    }

    @Override
    public void onBackPressed() {
        if (currentFragment == null || !(currentFragment.fragment instanceof BaseScreenFragment)
                || ((BaseScreenFragment) currentFragment.fragment).shouldOnBackPressed()) {
            super.onBackPressed();
        }
    }
}
