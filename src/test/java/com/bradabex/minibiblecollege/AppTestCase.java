package com.bradabex.minibiblecollege;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.codebase.AppConfig;
import com.bradabex.codebase.BaseApplication;
import com.bradabex.codebase.BaseDownloadManager;
import com.bradabex.codebase.BaseScreenFragment;
import com.bradabex.codebase.BookmarkManager;
import com.bradabex.codebase.SettingsActivity;
import com.bradabex.codebase.SideMenuActivity;
import com.bradabex.codebase.util.CacheManager;
import com.bradabex.codebase.util.MapUtil;
import com.bradabex.stubs.BackendServer;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orm.SugarContext;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as the manifest starts it, against the backend replacement in stubs/. The app's
 * singletons outlive one test in Robolectric's sandbox, so each test starts them afresh for its
 * own application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static BackendServer backend;
    protected BaseApplication app;
    protected SideMenuActivity main;
    protected ActivityController<?> mainController;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @Before
    public void startApp() throws Exception {
        for (Class<?> type : new Class<?>[] {AppConfig.class, CacheManager.class, BaseDownloadManager.class, BookmarkManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        SugarContext.terminate();
        app.onCreate();
    }

    @After
    public void stopApp() {
        ImageLoader.getInstance().destroy();
    }

    /** Replaces one value of config.json for this test, e.g. "app.useSideMenu". */
    protected static void setConfig(String path, Object value) throws Exception {
        Field field = AppConfig.class.getDeclaredField("data");
        field.setAccessible(true);
        Map<String, Object> data = MapUtil.makeDeepClone((Map<String, Object>) field.get(AppConfig.getInstance()));
        String[] keys = path.split("\\.");
        Map<String, Object> parent = data;
        for (int i = 0; i < keys.length - 1; i++) {
            parent = (Map<String, Object>) parent.get(keys[i]);
        }
        parent.put(keys[keys.length - 1], value);
        field.set(AppConfig.getInstance(), data);
    }

    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected void logIn(String token) {
        app.getSharedPreferences("login", 0).edit().putString("user_token", token).putInt("answeredServerAccountPromptCount", 2).commit();
    }

    /** The view of the screen shown in the activity's frame. */
    protected static View screenView(FragmentActivity activity, int frame) {
        return activity.getSupportFragmentManager().findFragmentById(frame).getView();
    }

    /** The screen's list once it holds at least that many rows, laid out. */
    protected static ListView rows(FragmentActivity activity, int frame, int count) {
        waitFor(() -> screenView(activity, frame) != null);
        ListView list = (ListView) screenView(activity, frame).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
        shadowOf(list).populateItems();
        return list;
    }

    /** The page at that address, as the app's WebView would get it. */
    protected static String page(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Asks the backend replacement for an answer, as a map. */
    protected static Map<String, Object> fetch(String path) {
        try {
            return new ObjectMapper().readValue(page(backend.base + path), Map.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs the seeded account in through the backend and stores its token as the app does. */
    protected String logInAsStudent() {
        String token = (String) ((Map<String, Object>) fetch("app-api/login?username=student&password=study").get("data")).get("user_auth_token");
        logIn(token);
        return token;
    }

    /** A map from JSON written with single quotes. */
    protected static Map<String, Object> map(String json) {
        try {
            return new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true).readValue(json, Map.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Shows a screen built from the given screen config in the activity's frame, as the menu does. */
    protected static BaseScreenFragment show(FragmentActivity activity, int frame, Map<String, Object> screenConfig) {
        BaseScreenFragment fragment = BaseScreenFragment.instantiate(activity, null, "test", screenConfig, null, null);
        activity.getSupportFragmentManager().beginTransaction().replace(frame, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** Lets the main looper and the background threads run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher, taps the language at that row and returns the main screen it opens, in front. */
    protected <T extends Activity> T chooseLanguage(int row) {
        ActivityController<SettingsActivity> launcher = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = launcher.get();
        ListView list = settings.findViewById(com.bradabex.codebase.R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
        Intent next = shadowOf(settings).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) classOf(next), next);
        mainController = controller;
        T main = controller.setup().get();
        launcher.pause().stop();
        return main;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the course at that row of the list shown now and returns its lessons. */
    protected ListView openCourse(int row) {
        ListView courses = rows(main, R.id.content_frame, 2);
        courses.performItemClick(courses.getChildAt(row), row, row);
        return rows(main, R.id.content_frame, 4);
    }

    /** From the language list to the first lesson of the first course, as a user taps. */
    protected View openLesson() {
        main = chooseLanguage(0);
        ListView lessons = openCourse(0);
        lessons.performItemClick(lessons.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return screenView(main, R.id.content_frame);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The hits the analytics stand-in has logged. */
    protected static List<String> analyticsHits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("analytics")) {
            hits.add(item.msg);
        }
        return hits;
    }

    /** The texts of every TextView under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
