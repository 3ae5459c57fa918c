/*
 * Robolectric tests of the feed screens run against the test backend: course lists paged by
 * FeedAdapter, FeedFieldUtils label filters, the three paging schemes, filter buttons, pre-data
 * rows, carousel and detail headers, saved state, search, the embedded web page, offline handling,
 * CacheManager caching and analytics screen views. Most tests first call chooseLanguage and let a
 * screen load. Loading is asynchronous, so tests poll with waitFor until an adapter count or a
 * drawable is reached. After each click they idle the main looper so fragment transactions and
 * posted work run before the asserts. The helpers label, labels, openTab and findView read views
 * back, and Answer collects CacheManager callbacks for await to poll.
 */
package com.bradabex.minibiblecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.codebase.BaseScreenFragment;
import com.bradabex.codebase.CarouselView;
import com.bradabex.codebase.FeedAdapter;
import com.bradabex.codebase.FeedDetailHeaderView;
import com.bradabex.codebase.FeedFragmentController;
import com.bradabex.codebase.R;
import com.bradabex.codebase.SearchFragmentController;
import com.bradabex.codebase.SideMenuActivity;
import com.bradabex.codebase.db.FeedResponse;
import com.bradabex.codebase.util.CacheManager;
import com.bradabex.codebase.util.FeedFieldUtils;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedsTest extends AppTestCase {

    /**
     * Rows are counted among the ListView's current child views, so the list must already be
     * populated and the chosen child must hold an R.id.label, or the cast chain throws.
     */
    static String label(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.label)).getText().toString();
    }

    /**
     * Returns only the rows that have a label view, so the result can be shorter than the adapter
     * count; the filter test sees four adapter rows but three labels.
     */
    static List<String> labels(ListView list) {
        // A ListView under Robolectric has no child views until this shadow call lays its items
        // out.
        shadowOf(list).populateItems();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.label) != null) {
                labels.add(label(list, i));
            }
        }
        return labels;
    }

    @Test
    public void theCourseListShowsRowsWithImagesAndPagesAsTheUserScrolls() {
        SideMenuActivity main = chooseLanguage(0);
        ListView list = rows(main, R.id.content_frame, 3);
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        // Both counters at 2 mean the scroll has fetched the second page and that it is the last
        // one.
        assertEquals(2, adapter.getCurrentPage());
        assertEquals(2, adapter.getTotalPages());
        assertEquals(List.of("The Gospel of Mark", "Letters of Paul", "The Psalms"), labels(list));
        assertEquals("Prayers and songs of Israel.", ((TextView) list.getChildAt(2).findViewById(R.id.sublabel)).getText().toString());
        ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.imageView);
        // Row images load asynchronously, so the test polls until the drawable is set.
        waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void labelFiltersJoinListsReplaceParseFormatAndTranslate() {
        // Language 1 is picked so that translateRegexReplace below has its translation table,
        // which is Spanish here.
        chooseLanguage(1);
        Map<String, Object> item = map("{'tags':['a','b'],'date':'2026-03-01','title':'Back to Downloads'}");
        // The config key "f" names the item field, and its filters are read from "fFilters"; with
        // no filters a list value is joined with ", ", giving "a, b".
        assertEquals("a, b", FeedFieldUtils.getLabelForItem(item, map("{'f':'tags'}"), "f"));
        // The first filter parses the ISO-style value with the yyyy-MM-dd pattern, and the second
        // formats the parsed date with its androidFormat pattern, day first with dots.
        assertEquals("01.03.2026", FeedFieldUtils.getLabelForItem(item, map("{'f':'date','fFilters':["
                + "{'type':'stringToDate','format':'yyyy-MM-dd'},{'type':'dateToString','androidFormat':'dd.MM.yyyy'}]}"), "f"));
        // The title cannot be parsed by the stringToDate pattern, so the label comes through
        // unchanged.
        assertEquals("Back to Downloads", FeedFieldUtils.getLabelForItem(item, map("{'f':'title','fFilters':["
                + "{'type':'stringToDate','format':'yyyy-MM-dd'},{'type':'dateToString','format':'dd.MM.yyyy'}]}"), "f"));
        // Each match of the search pattern is replaced by its translation in the current language;
        // the next filter then matches '$', the end of the string, so '!' is appended.
        assertEquals("Atrás to Descargas!", FeedFieldUtils.getLabelForItem(item, map("{'f':'title','fFilters':["
                + "{'type':'translateRegexReplace','search':'Back|Downloads'},{'type':'regexReplace','search':'$','replace':'!'}]}"), "f"));
        // A field missing from the item yields an empty string, not null.
        assertEquals("", FeedFieldUtils.getLabelForItem(item, map("{'f':'missing'}"), "f"));
    }

    @Test
    public void theThreePagingSchemesAndASinglePage() {
        SideMenuActivity main = chooseLanguage(0);
        // The inline data holds no items, so total pages starts at 0.
        Map<String, Object> config = map("{'url':'app-api/course/10','itemsField':'items','tableCellStyle':'withoutIcon','cellTitleField':'t','data':{'items':[]}}");
        FeedFragmentController screen = (FeedFragmentController) show(main, R.id.content_frame, Map.of("view", "FeedViewController", "config", config));
        FeedAdapter adapter = (FeedAdapter) ((ListView) screen.getView().findViewById(R.id.listView)).getAdapter();
        assertEquals(0, adapter.getTotalPages());

        // This is scheme one, counting by total results: 45 results at 20 per page round up to 3
        // pages, and the current page is read from the response's "page" field.
        adapter.setCurrentTotalResultsField("total");
        adapter.setCurrentPageField("page");
        adapter.setFeedResponse(map("{'items':[{'t':'a'}],'total':45,'count':20,'page':1}"));
        adapter.loadData();
        assertEquals(3, adapter.getTotalPages());
        assertEquals(1, adapter.getCurrentPage());

        // This is scheme two, following a page variable: the "next" value is kept for the next
        // request and total pages is -1 while pages still bring items.
        adapter.setCurrentTotalResultsField(null);
        config.put("pageVariableField", "next");
        adapter.setFeedResponse(map("{'items':[{'t':'a'}],'next':'offset'}"));
        adapter.loadData();
        assertEquals("offset", adapter.getPageFieldVariable());
        assertEquals(-1, adapter.getTotalPages());
        // An empty page with a page variable sets the total to 0, which ends paging.
        adapter.setFeedResponse(map("{'items':[],'next':'offset'}"));
        adapter.loadData();
        assertEquals(0, adapter.getTotalPages());

        // This is scheme three, a fixed page count from config; the current page is reset so the
        // loads count from the start.
        config.remove("pageVariableField");
        config.put("totalPages", 5);
        adapter.setCurrentPage(0);
        adapter.setFeedResponse(map("{'items':[{'t':'a'}]}"));
        adapter.loadData();
        assertEquals(5, adapter.getTotalPages());
        // An empty response ends the fixed scheme early, and the configured 5 drops to 2 after the
        // second load.
        adapter.setFeedResponse(map("{'items':[]}"));
        adapter.loadData();
        assertEquals(2, adapter.getTotalPages());

        // pre-data rows are no page: the first fetch asks for the first page
        FeedAdapter withPreData = new FeedAdapter(main, screen, map("{'url':'app-api/courses','itemsField':'courses','totalPages':5,"
                + "'tableCellStyle':'withoutIcon','cellTitleField':'title','preData':[{'item':{'title':'All'}}]}"), new ArrayList<>(), null, true, null);
        // The count of 3 is the pre-data row plus the fetched courses; the pre-data row holds
        // index 0, so the first course sits at index 1.
        waitFor(() -> withPreData.getCount() == 3);
        assertEquals(1, withPreData.getCurrentPage());
        assertEquals("The Gospel of Mark", withPreData.getItem(1).get("title"));
    }

    @Test
    public void filtersSwitchTheListHighlightTheActiveButtonAndHideEmptyOnes() {
        SideMenuActivity main = chooseLanguage(0);
        FeedFragmentController screen = (FeedFragmentController) show(main, R.id.content_frame, map("{'view':'FeedViewController','config':"
                + "{'url':'app-api/course/10','itemsField':'lessons','tableCellStyle':'withoutIcon','cellTitleField':'name',"
                + "'filters':{'items':[{'title':'A','itemsField':'lessons'},{'title':'B','itemsField':'course.resources'},{'title':'C','itemsField':'none'}]}}}"));
        ListView list = (ListView) screen.getView().findViewById(R.id.listView);
        // The filter buttons are the children of the filters view's first child, in the order of
        // the config items.
        ViewGroup buttons = (ViewGroup) screen.getFiltersView().getChildAt(0);
        // The adapter holds four rows, but only three of them carry a label.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(View.VISIBLE, screen.getFiltersView().getVisibility());
        // Filter C's itemsField "none" matches nothing in the response, so its button is hidden.
        assertEquals(View.GONE, buttons.getChildAt(2).getVisibility());
        assertEquals(List.of("The Beginning", "Calling Disciples", "Parables"), labels(list));

        // Filter B's itemsField is a dotted path into the response, and tapping it rebuilds the
        // list from that field.
        buttons.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Study Guide"), labels(list));
        assertEquals(1, screen.getFiltersView().getActiveFilter());
        // The active filter button's text turns opaque white.
        assertEquals(0xFFFFFFFF, ((Button) buttons.getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void preDataRowsComeFirstWithTheirOwnClickAndEmptyRowsAreRemoved() {
        SideMenuActivity main = chooseLanguage(0);
        FeedFragmentController screen = (FeedFragmentController) show(main, R.id.content_frame, map("{'view':'FeedViewController','config':"
                + "{'url':'app-api/course/12','itemsField':'lessons','tableCellStyle':'withoutIcon','cellTitleField':'name','removeEmpty':true,"
                + "'emptyRowField':'resources','preData':[{'item':{'name':'Search all'},'config':{'onclick':{'screen':'search'}}}],"
                + "'onclick':{'screen':'lesson','feedData':['item']}}}"));
        ListView list = (ListView) screen.getView().findViewById(R.id.listView);
        // With removeEmpty, lessons whose "resources" field is empty are dropped; the pre-data row
        // plus two lessons remain.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(List.of("Search all", "Psalm 1", "Psalm 23"), labels(list));

        // The pre-data row uses its own onclick (search), not the screen's lesson onclick.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFragmentController);

        // a pre-data row's own click works on a screen that has none
        screen = (FeedFragmentController) show(main, R.id.content_frame, map("{'view':'FeedViewController','config':{'itemsField':'lessons','data':{'lessons':[]},"
                + "'tableCellStyle':'withoutIcon','cellTitleField':'name','preData':[{'item':{'name':'Search all'},'config':{'onclick':{'screen':'search'}}}]}}"));
        ListView alone = (ListView) screen.getView().findViewById(R.id.listView);
        // The data is inline, so no fetch is awaited; the list only needs its child views laid
        // out.
        shadowOf(alone).populateItems();
        alone.performItemClick(alone.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFragmentController);
    }

    @Test
    public void aCarouselHeaderPicksTheSmallestImageWiderThanTheScreenAndALinkedImageNavigates() {
        SideMenuActivity main = chooseLanguage(0);
        // The first image maps widths to URLs, and only the 800 entry points at a real image, so a
        // loaded drawable shows that 800 was chosen over the narrower 100 and the wider 1200. The
        // "url" key makes this image a link. The second entry is a plain URL string.
        FeedFragmentController screen = (FeedFragmentController) show(main, R.id.content_frame, map("{'view':'FeedViewController','config':"
                + "{'itemsField':'items','tableCellStyle':'withoutIcon','cellTitleField':'t','data':{'items':[{'t':'a'}]},"
                + "'onclick':{'screen':'search'},'screenHeader':{'view':'CarouselView','images':["
                + "{'100':'http://127.0.0.1:8089/files/images/none.png','800':'http://127.0.0.1:8089/files/images/banner.png',"
                + "'1200':'http://127.0.0.1:8089/files/images/none.png','url':'x'},'http://127.0.0.1:8089/files/images/banner.png']}}}"));
        CarouselView carousel = findCarousel(screen.getView());
        ViewPager pager = (ViewPager) carousel.findViewById(R.id.carouselContent);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView first = (ImageView) pager.getChildAt(0);
        waitFor(() -> first.getDrawable() != null);
        // On the first page only the right arrow shows; the left arrow is INVISIBLE, not GONE, so
        // it keeps its space.
        assertEquals(View.VISIBLE, carousel.findViewById(R.id.carousel_right).getVisibility());
        assertEquals(View.INVISIBLE, carousel.findViewById(R.id.carousel_left).getVisibility());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, carousel.findViewById(R.id.carousel_left).getVisibility());
        // The pager returns to the first page so that the linked image is the one clicked.
        pager.setCurrentItem(0);

        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the linked image opens the screen's onclick target, here search.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFragmentController);
    }

    @Test
    public void aDetailHeaderShowsTheClickedItemsImageAndPlainText() {
        SideMenuActivity main = chooseLanguage(0);
        Map<String, Object> config = map("{'itemsField':'items','tableCellStyle':'withoutIcon','cellTitleField':'t','data':{'items':[]},"
                + "'screenHeader':{'view':'HeaderDetailView','imageField':'image','descriptionField':'text','textColor':'#123456'}}");
        // prevData is the item passed from the previous screen, and the header reads its "image"
        // and "text" fields as named by imageField and descriptionField.
        config.put("prevData", map("{'image':'http://127.0.0.1:8089/files/images/banner.png','text':'<b>Study</b> well'}"));
        FeedFragmentController screen = (FeedFragmentController) show(main, R.id.content_frame, Map.of("view", "FeedViewController", "config", config));
        FeedDetailHeaderView header = findView(screen.getView(), FeedDetailHeaderView.class);
        TextView text = (TextView) header.findViewById(R.id.textView);
        // The HTML description is shown as plain text: "<b>Study</b> well" becomes "Study well".
        assertEquals("Study well", text.getText().toString());
        // The "#123456" colour is parsed to the opaque ARGB value 0xFF123456.
        assertEquals(0xFF123456, text.getCurrentTextColor());
        waitFor(() -> ((ImageView) header.findViewById(R.id.imageView)).getDrawable() != null);
    }

    @Test
    public void savedStateRebuildsTheListWithoutANewRequest() {
        SideMenuActivity main = chooseLanguage(0);
        ListView list = rows(main, R.id.content_frame, 3);
        FeedFragmentController screen = (FeedFragmentController) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Bundle state = new Bundle();
        ((FeedAdapter) list.getAdapter()).onSaveInstanceState(state);

        // Offline, any request would raise the network alert, so no alert below shows that the
        // restored adapter did not fetch.
        setOnline(false);
        Map<String, Object> config = map("{'url':'app-api/courses','itemsField':'courses','tableCellStyle':'withIcon','cellTitleField':'title'}");
        FeedAdapter restored = new FeedAdapter(main, screen, config, new ArrayList<>(), null, true, state);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, restored.getCurrentPage());
        // The restored response is the saved map, whose "total" is 3; the last row is the third
        // course.
        assertEquals(3, restored.getFeedResponse() instanceof Map ? ((Map<?, ?>) restored.getFeedResponse()).get("total") : null);
        assertEquals("The Psalms", restored.getItem(restored.getCount() - 1).get("title"));

        // a page counted before the save is not counted again
        config.put("totalPages", 5);
        // The bundle is built by hand with the keys feedResponse, currentPage and totalPages that
        // the adapter reads back.
        Bundle counted = new Bundle();
        counted.putString("feedResponse", "{\"courses\":[{\"title\":\"A\"}]}");
        counted.putInt("currentPage", 1);
        counted.putInt("totalPages", 5);
        assertEquals(1, new FeedAdapter(main, screen, config, new ArrayList<>(), null, true, counted).getCurrentPage());
    }

    /**
     * Taps the side-menu row, then idles the looper so the fragment swap finishes before the new
     * content view is returned.
     */
    static View openTab(SideMenuActivity main, int row) {
        ListView menu = (ListView) main.findViewById(R.id.menuList);
        shadowOf(menu).populateItems();
        menu.performItemClick(menu.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return screenView(main, R.id.content_frame);
    }

    @Test
    public void searchListsTheMatchesOfEachNewQueryOnlyAndATapNavigates() {
        SideMenuActivity main = chooseLanguage(0);
        View screen = openTab(main, 1);
        EditText query = (EditText) screen.findViewById(R.id.editText);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        query.setText("psalm");
        screen.findViewById(R.id.searchButton).performClick();
        // The query "psalm" matches one course and three lessons.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(List.of("The Psalms", "Psalm 1", "Psalm 23", "Psalm 121"), labels(list));

        // A new query replaces the earlier matches; it does not add to them.
        query.setText("romans");
        screen.findViewById(R.id.searchButton).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("Romans"), labels(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping the lesson match opens its course's lesson list, titled with the course name.
        ListView lessons = rows(main, R.id.content_frame, 4);
        assertEquals("Letters of Paul", ((TextView) screenView(main, R.id.content_frame).findViewById(R.id.headerTitle)).getText().toString());
        assertEquals("Romans", label(lessons, 1));
    }

    @Test
    public void theEmbeddedPageAddsTheLanguageOpensPdfsInTheViewerAndBackWalksItsHistory() {
        SideMenuActivity main = chooseLanguage(0);
        View screen = openTab(main, 3);
        WebView web = (WebView) screen.findViewById(R.id.webView);
        // The chosen language's id is appended to the page URL as "lang".
        assertEquals("http://127.0.0.1:8089/app-api/page?lang=1", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page on the backend loads in the WebView itself, so the client does not override it.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8089/app-api/page"));
        // A PDF link is overridden and reloaded inside the Google Docs viewer, with the PDF's URL
        // passed as the url parameter.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8089/files/resources/guide.pdf"));
        assertEquals("https://docs.google.com/gview?embedded=true&url=http://127.0.0.1:8089/files/resources/guide.pdf", shadowOf(web).getLastLoadedUrl());

        // the device's part: the two pages it navigated through
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8089/app-api/page?lang=1");
        shadowOf(web).pushEntryToHistory("https://docs.google.com/gview?embedded=true&url=http://127.0.0.1:8089/files/resources/guide.pdf");
        BaseScreenFragment page = (BaseScreenFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // While the WebView has history, back steps back within it and returns false; at the first
        // entry it returns true, so the activity handles back.
        assertFalse(page.shouldOnBackPressed());
        assertEquals("http://127.0.0.1:8089/app-api/page?lang=1", web.getUrl());
        assertTrue(page.shouldOnBackPressed());

        // Without a config this screen builds no view.
        assertNull(show(main, R.id.content_frame, map("{'view':'ExternalPageViewController'}")).getView());
    }

    @Test
    public void offlineTheEmbeddedPageShowsTheNetworkAlertInstead() {
        SideMenuActivity main = chooseLanguage(0);
        setOnline(false);
        WebView web = (WebView) openTab(main, 3).findViewById(R.id.webView);
        // Offline the page is never loaded, and the network alert appears instead.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineAnUncachedCourseShowsTheNetworkMessageOnTheScreenInFront() {
        main = chooseLanguage(0);
        ListView courses = rows(main, R.id.content_frame, 2);
        setOnline(false);
        courses.performItemClick(courses.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The failure is shown as a toast on the current screen, not as a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("An internet connection is required.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterARotationOnACoursesLessonsBackShowsAWorkingCourseList() {
        main = chooseLanguage(0);
        openCourse(0);
        // recreate replaces the activity, so main must point at the new instance before it is
        // used.
        main = (SideMenuActivity) mainController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        ListView courses = rows(main, R.id.content_frame, 1);
        assertEquals("Courses", text(screenView(main, R.id.content_frame), R.id.headerTitle));
        assertEquals(1, labels(courses).size());
    }

    /**
     * Collects a CacheManager callback. cached is a Boolean that stays null until onSuccess runs,
     * so await can tell "no answer yet" from a false flag.
     */
    static class Answer implements CacheManager.CacheManagerListener {
        FeedResponse response;
        Boolean cached;

        @Override
        public void onSuccess(FeedResponse response, boolean usingCachedResponse) {
            this.response = response;
            cached = usingCachedResponse;
        }
    }

    /**
     * The callback also arrives when nothing can be served (response null), so polling on cached
     * ends in both cases.
     */
    static Answer await(Answer answer) {
        waitFor(() -> answer.cached != null);
        return answer;
    }

    @Test
    public void responsesAreCachedPerUrlAndParamsForTheirLifetimeAndServedStaleOffline() {
        CacheManager cache = CacheManager.getInstance(app);
        String url = backend.base + "app-api/courses";
        // A cache key is the URL followed by ":name=value" for each parameter in map iteration
        // order; the TreeMap sorts them, giving a before b.
        assertEquals(url + ":a=1:b=2", cache.makeCacheKey(url, new java.util.TreeMap<>(Map.of("b", "2", "a", "1"))));

        Answer fresh = await(answerOf(cache, url, "2", 60));
        assertFalse(fresh.cached);
        assertTrue(fresh.response.getResponse().contains("The Psalms"));
        // The same URL and parameters within the 60-second lifetime are served from the cache.
        assertTrue(await(answerOf(cache, url, "2", 60)).cached);
        // A different page parameter makes a different key, so it is fetched.
        assertFalse(await(answerOf(cache, url, "1", 60)).cached);

        // Backdating the last load by 120 seconds puts the entry past its 60-second lifetime, and
        // save persists that.
        fresh.response.setLastLoad(new Date(System.currentTimeMillis() - 120000));
        fresh.response.save();
        setOnline(false);
        // Offline, an expired entry is still served and flagged as cached.
        Answer stale = await(answerOf(cache, url, "2", 60));
        assertTrue(stale.cached);
        assertEquals(fresh.response.getResponse(), stale.response.getResponse());
        // Offline with nothing cached for the key, the callback gets a null response and a toast
        // is posted.
        Answer none = await(answerOf(cache, url, "3", 60));
        assertNull(none.response);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("An internet connection is required.", ShadowToast.getTextOfLatestToast());

        setOnline(true);
        // Back online, the expired entry is fetched again.
        assertFalse(await(answerOf(cache, url, "2", 60)).cached);
    }

    /**
     * The parameters are wrapped in a mutable HashMap. The lifetime is in seconds, as the
     * 120-second backdating against 60 shows.
     */
    static Answer answerOf(CacheManager cache, String url, String page, int lifetime) {
        Answer answer = new Answer();
        cache.getApi(url, new HashMap<>(Map.of("page", page)), lifetime, answer);
        return answer;
    }

    @Test
    public void postPlainTextArraysAndRelativeUrlsAreFetchedTheSameWay() {
        CacheManager cache = CacheManager.getInstance(app);
        Answer relative = new Answer();
        // A relative URL is fetched from the backend base, and a JSON array body is accepted as
        // well as an object.
        cache.getApi("app-api/languages", null, 60, relative);
        assertTrue(await(relative).response.getResponse().startsWith("[{\"id\":\"1\""));
        Answer posted = new Answer();
        cache.postApi(backend.base + "app-api/courses", null, 60, posted);
        assertTrue(await(posted).response.getResponse().contains("The Gospel of Mark"));
        Answer postedArray = new Answer();
        cache.postApi(backend.base + "app-api/languages", new HashMap<>(Map.of("by", "post")), 60, postedArray);
        assertTrue(await(postedArray).response.getResponse().startsWith("[{\"id\":\"1\""));
        Answer notJson = new Answer();
        // A URL that yields no usable JSON gives a null response.
        cache.getApi(backend.base + "missing", null, 60, notJson);
        assertNull(await(notJson).response);
        Answer text = new Answer();
        // getText fetches a body that is not JSON, and it is cached by URL like the JSON calls.
        cache.getText(backend.base + "app-api/page", 60, text);
        assertTrue(await(text).response.getResponse().contains("About the college"));
        Answer again = new Answer();
        cache.getText(backend.base + "app-api/page", 60, again);
        assertTrue(await(again).cached);
    }

    @Test
    public void eachScreenRecordsAScreenView() {
        SideMenuActivity main = chooseLanguage(0);
        rows(main, R.id.content_frame, 1);
        openTab(main, 1);
        // Each screen shown sends one appview hit carrying its screen name in &cd.
        assertTrue(analyticsHits().contains("{&cd=courses, &t=appview, &tid=UA-00000000-1}"));
        assertTrue(analyticsHits().contains("{&cd=search, &t=appview, &tid=UA-00000000-1}"));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static CarouselView findCarousel(View view) {
        return findView(view, CarouselView.class);
    }
}
