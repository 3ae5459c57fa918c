/*
 * Robolectric tests of the app's entry screens: language choice and the preferences it stores,
 * left-direction layouts, fonts in the language list, the side-menu and tab-bar main activities,
 * header styles and the header buttons. Each test picks a language with chooseLanguage, and some
 * first change config with setConfig. Setting app.useSideMenu to false makes the main activity a
 * TabsMainActivity. Views are read back through the menu and titles helpers, and after each click
 * the main looper is idled so fragment transactions run before colours, texts or started
 * activities are checked.
 */
package com.bradabex.minibiblecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.codebase.AppConfig;
import com.bradabex.codebase.EditAccountActivity;
import com.bradabex.codebase.FeedFragmentController;
import com.bradabex.codebase.FontMap;
import com.bradabex.codebase.LoginActivity;
import com.bradabex.codebase.R;
import com.bradabex.codebase.SearchFragmentController;
import com.bradabex.codebase.SettingsActivity;
import com.bradabex.codebase.SideMenuActivity;
import com.bradabex.codebase.TabsMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainScreensTest extends AppTestCase {

    /**
     * The shadow call lays out the menu's rows, which titles and item clicks need.
     */
    static ListView menu(SideMenuActivity main) {
        ListView menu = (ListView) main.findViewById(R.id.menuList);
        shadowOf(menu).populateItems();
        return menu;
    }

    /**
     * Reads every child's R.id.itemTitle, so it expects a populated list whose rows all have that
     * view.
     */
    static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.itemTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void choosingALanguageStoresItAndTranslatesTheMainScreen() {
        SideMenuActivity main = chooseLanguage(0);
        SharedPreferences prefs = app.getSharedPreferences("translations", 0);
        // The "translations" preferences hold the language id, its direction and the downloaded
        // translation table.
        assertEquals("1", prefs.getString("lang", null));
        assertEquals("Right", prefs.getString("direction", null));
        assertTrue(prefs.getString("translations", "").contains("Begin Study"));
        // Waiting for the rows makes sure the screen has loaded before its header is read.
        rows(main, R.id.content_frame, 2);
        assertEquals("Courses", ((TextView) main.findViewById(R.id.headerTitle)).getText().toString());
    }

    @Test
    public void aLeftLanguageTranslatesAndLoadsTheLeftLayouts() {
        SideMenuActivity main = chooseLanguage(2);
        // Language 2 sets the left text direction, and its rows are laid out right to left with
        // the translated strings.
        assertTrue(AppConfig.getInstance().isTextDirectionLeft());
        ListView list = rows(main, R.id.content_frame, 2);
        assertEquals("الدورات", ((TextView) main.findViewById(R.id.headerTitle)).getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, list.getChildAt(0).getRawLayoutDirection());
        assertEquals("إنجيل مرقس", ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void aLanguageIsListedInTheFontConfigNamesForIt() throws Exception {
        // The key's numeric suffix picks the language that gets the font; it is expected on the
        // third row and not on the first.
        setConfig("fonts.3", map("{'androidFontName':'FontAwesome.otf'}"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        Typeface font = FontMap.getInstance().getTypeface(app, "FontAwesome.otf");
        assertEquals(font, ((TextView) list.getChildAt(2).findViewById(R.id.label)).getTypeface());
        assertNotEquals(font, ((TextView) list.getChildAt(0).findViewById(R.id.label)).getTypeface());
    }

    @Test
    public void offlineWithNothingCachedTheLanguageListShowsTheNetworkAlert() {
        setOnline(false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Offline with no cached list, the language list stays empty and the network alert is
        // shown.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ((ListView) settings.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void sideMenuListsTheTabsOpensTheFirstAndSwapsScreensOnATap() {
        SideMenuActivity main = chooseLanguage(0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FeedFragmentController);
        ListView menu = menu(main);
        assertEquals(Arrays.asList("Courses", "Search", "Downloads", "About"), titles(menu));

        menu.performItemClick(menu.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFragmentController);
        TextView active = (TextView) menu.getChildAt(1).findViewById(R.id.itemTitle);
        TextView other = (TextView) menu.getChildAt(0).findViewById(R.id.itemTitle);
        // The active menu item and the other items use two different colours.
        assertEquals(Color.parseColor("#F5BE1E"), active.getCurrentTextColor());
        assertEquals(Color.parseColor("#C8D2E6"), other.getCurrentTextColor());

        // back from another activity, the screen shown stays
        mainController.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFragmentController);
    }

    @Test
    public void aTabWhoseRequiredFeedIsEmptyAndTabsOfOtherLanguagesLeaveTheMenu() {
        SideMenuActivity main = chooseLanguage(1);
        // The menu shrinks only after the required feed is fetched, so the test polls for the
        // final count of 2.
        waitFor(() -> main.findViewById(R.id.menuList) != null && ((ListView) main.findViewById(R.id.menuList)).getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Buscar", "Descargas"), titles(menu(main)));
    }

    @Test
    public void theHeaderMenuButtonOpensTheDrawer() {
        SideMenuActivity main = chooseLanguage(0);
        rows(main, R.id.content_frame, 1);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        screenView(main, R.id.content_frame).findViewById(R.id.leftButton).performClick();
        // The drawer opens by animation; the loop steps the looper 16 ms at a time and drives
        // computeScroll, for up to 100 steps.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void tabbedMainScreenShowsTabsOpensTheFirstAndPushesAndPopsScreens() throws Exception {
        // With the side menu turned off, the main screen uses a tab bar.
        setConfig("app.useSideMenu", false);
        TabsMainActivity main = chooseLanguage(0);
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tabs);
        assertEquals(4, tabs.getChildCount());
        assertEquals(Color.parseColor("#F5BE1E"), ((Button) tabs.getChildAt(0)).getCurrentTextColor());
        ListView courses = rows(main, R.id.realtabcontent, 2);

        courses.performItemClick(courses.getChildAt(0), 0, 0);
        ListView lessons = rows(main, R.id.realtabcontent, 4);
        assertEquals("The Beginning", ((TextView) lessons.getChildAt(1).findViewById(R.id.label)).getText().toString());
        // Back pops the pushed lesson screen and returns to the course list in the same tab.
        main.onBackPressed();
        assertEquals("The Gospel of Mark", ((TextView) rows(main, R.id.realtabcontent, 2).getChildAt(0).findViewById(R.id.label)).getText().toString());

        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof SearchFragmentController);
        // Switching tabs gives the first tab the inactive colour.
        assertEquals(Color.parseColor("#C8D2E6"), ((Button) tabs.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void theTabBarLeavesOutTabsOfOtherLanguagesAndOnesWhoseRequiredFeedIsEmpty() throws Exception {
        setConfig("app.useSideMenu", false);
        TabsMainActivity main = chooseLanguage(1);
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tabs);
        waitFor(() -> tabs.getChildCount() == 2);
        // Each tab's text is an icon character, a newline and the translated title.
        assertEquals(Arrays.asList("\uf002\nBuscar", "\uf019\nDescargas"), texts(tabs));
    }

    @Test
    public void aRowTapPushesTheNextScreenWithItsTitleAndBackReturns() {
        SideMenuActivity main = chooseLanguage(0);
        ListView courses = rows(main, R.id.content_frame, 2);
        courses.performItemClick(courses.getChildAt(1), 1, 1);
        ListView lessons = rows(main, R.id.content_frame, 4);
        View pushed = screenView(main, R.id.content_frame);
        assertEquals("Letters of Paul", ((TextView) pushed.findViewById(R.id.headerTitle)).getText().toString());
        Button back = (Button) pushed.findViewById(R.id.leftButton);
        // A pushed screen's left button reads "Back" and pops the screen.
        assertEquals("Back", back.getText().toString());
        assertEquals("Romans", ((TextView) lessons.getChildAt(1).findViewById(R.id.label)).getText().toString());

        back.performClick();
        assertEquals("The Gospel of Mark", ((TextView) rows(main, R.id.content_frame, 2).getChildAt(0).findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void headerStylesShowATitleOnlyWhereTheyHaveOne() {
        SideMenuActivity main = chooseLanguage(0);
        for (String style : new String[] {"title", "mainnavtitle", "notitle", "image"}) {
            View screen = show(main, R.id.content_frame, map("{'view':'FeedViewController','headerStyle':'" + style + "','config':"
                    + "{'headerTitle':'Downloads','itemsField':'items','tableCellStyle':'withoutIcon','cellTitleField':'t','data':{'items':[]}}}")).getView();
            TextView title = (TextView) screen.findViewById(R.id.headerTitle);
            // Only "title" and "mainnavtitle" show the title, while "notitle" and "image" have no
            // title view; the style is passed as the assert message.
            assertEquals(style, style.contains("title") && !style.equals("notitle") ? "Downloads" : null, title == null ? null : title.getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.leftButton).getVisibility());
        }
    }

    @Test
    public void theAccountButtonOpensLoginThenMyAccountAndNeedsTheNetwork() {
        SideMenuActivity main = chooseLanguage(0);
        rows(main, R.id.content_frame, 1);
        View account = screenView(main, R.id.content_frame).findViewById(R.id.rightButton);
        account.performClick();
        // With no login, the account button opens LoginActivity; after logIn it opens
        // EditAccountActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        logIn("token");
        account.performClick();
        assertEquals(EditAccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        setOnline(false);
        // Offline, the account button starts no activity and shows the network alert.
        account.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theSettingsButtonOpensTheLanguageList() {
        SideMenuActivity main = chooseLanguage(0);
        ListView menu = menu(main);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // On the search screen the right header button opens the language list.
        screenView(main, R.id.content_frame).findViewById(R.id.rightButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
