/*
 * Fetches API feeds and plain text with AsyncHttpClient and keeps each reply body in the
 * FeedResponse table, under a key built from the URL and its sorted parameters. callApi resolves
 * relative slugs against app.baseUrl and adds the current language parameter. It then serves the
 * stored body if it is fresh, or if it is stale while offline. Otherwise it makes the request,
 * stores the reply and hands the record to a CacheManagerListener. With no stored body and no
 * network, it shows an alert and reports null.
 */
package com.bradabex.codebase.util;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bradabex.codebase.AppConfig;
import com.bradabex.codebase.db.FeedResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheManager {

    /**
     * One hour in seconds (3600), for use as cacheInSeconds.
     */
    public static final int DEFAULT_LIFETIME = 60 * 60;

    protected final String METHOD_POST = "POST";
    protected final String METHOD_GET = "GET";
    protected static CacheManager instance;
    protected Context context;

    private CacheManager(Context context) {
        this.context = context;
    }

    /**
     * The first call's context is kept for the instance's whole life. Contexts passed on later
     * calls are ignored.
     */
    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }

        return instance;
    }

    /**
     * Parameter names are sorted, so the map's iteration order cannot change the key. For example,
     * slug news with {b=2, a=1} gives news:a=1:b=2. A null map gives the slug alone.
     */
    public String makeCacheKey(String slug, Map<String, String> params) {
        String key = slug;

        if (params != null) {

            // sort params
            ArrayList<String> list = new ArrayList<String>();
            list.addAll(params.keySet());

            Collections.sort(list);

            for (String k : list) {
                key += ":" + k + "=" + params.get(k);
            }
        }

        return key;
    }

    public FeedResponse getCachedResponse(String cacheKey) {
        FeedResponse cache = null;
        try {
            // Matches the stored key exactly and takes the first row. A database error is logged
            // and yields null, which callApi treats as nothing cached and so makes a request.
            List<FeedResponse> results = FeedResponse.find(FeedResponse.class, "slug =?", cacheKey);

            if (results != null && results.size() > 0) {
                cache = results.get(0);
            }
        } catch (SQLiteException ex) {
            Log.e("sugar", "error in db query", ex);
        }

        return cache;
    }

    public void getApi(String slug, Map<String, String> params, int cacheInSeconds, CacheManagerListener listener) {
        callApi(slug, params, METHOD_GET, cacheInSeconds, listener);
    }

    public void postApi(String slug, Map<String, String> params, int cacheInSeconds, CacheManagerListener listener) {
        callApi(slug, params, METHOD_POST, cacheInSeconds, listener);
    }

    /**
     * Does nothing, and never calls the listener, when the slug is null.
     */
    protected void callApi(String slug, Map<String, String> params, String method, int cacheInSeconds, CacheManagerListener listener) {

        if (slug != null) {
            // Both http and https URLs pass through unchanged. Anything else is treated as a path
            // under app.baseUrl.
            if (!slug.startsWith("http")) {
                slug = AppConfig.getInstance(context).getString("app.baseUrl") + slug;
            }


            String languageParameter = AppConfig.getInstance(context).getString("app.languageParameter");
            String languageId = AppConfig.getInstance(context).getCurrentLanguageId();

            if (params == null) {
                params = new HashMap<String, String>();
            }

            // The current language id is added unless the URL text or the params already name the
            // language parameter. When the caller passed a map, that map itself receives the
            // entry.
            if (!slug.contains(languageParameter) && !params.containsKey(languageParameter)) {
                params.put(AppConfig.getInstance(context).getString("app.languageParameter"), languageId);
            }

            // The key uses the full URL plus the language, so each language is cached separately.
            final String cacheKey = makeCacheKey(slug, params);

            Log.i("feed", "cache key = " + cacheKey);

            FeedResponse feedResponse = getCachedResponse(cacheKey);

            // Requests when nothing is stored, or when the stored body is stale and the network is
            // up. A stale body while offline falls to the last branch and is served as cached. For
            // example, a record 2 hours old with a 3600 s lifetime is served from cache when
            // offline and refetched when online.
            if (feedResponse == null || (feedResponse.needsRefresh(cacheInSeconds) && NetworkHelper.isOnline(context))) {
                // Reached only when nothing is stored and there is no network.
                if (!NetworkHelper.isOnline(context)) {

                    // Posted to the main looper so the alert is shown on the UI thread, whichever
                    // thread called callApi.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            NetworkHelper.showNetworkRequiredAlert(context);
                        }
                    });

                    // The listener is still called, with null, so a caller waiting on it can
                    // finish. No request follows.
                    if (listener != null) {
                        listener.onSuccess(null, false);
                    }

                    return;
                }

                // Sends the same map that went into the cache key, including the added language
                // parameter.
                RequestParams reqParams = new RequestParams(params);
                AsyncHttpClient client = new AsyncHttpClient();
                // Timeout in milliseconds: 30 seconds.
                client.setTimeout(30 * 1000);
                // update cache


                if (method.equalsIgnoreCase(METHOD_POST)) {
                    client.post(slug, reqParams, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            // do something with JSON response
                            FeedResponse feedResponse = getCachedResponse(cacheKey);
                            // The row is looked up again when the reply arrives and updated in
                            // place when found, so each key keeps one record.
                            if (feedResponse == null) {
                                feedResponse = new FeedResponse();
                                feedResponse.setSlug(cacheKey);
                            }

                            feedResponse.setResponse(response.toString());
                            feedResponse.setLastLoad(new Date());

                            try {
                                // A save failure is only logged. The listener still gets the fresh
                                // record in memory.
                                feedResponse.save();
                            } catch (SQLiteException se) {
                                Log.e("db", "error saving cache to database", se);
                            }

                            if (listener != null) {
                                listener.onSuccess(feedResponse, false);
                            }

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, final JSONArray response) {
                            // An array is stored the same way, as its string form.
                            onSuccess(statusCode, headers, new JSONObject() {
                                // Only toString is overridden. The object handler reads nothing
                                // else, so the array text is stored verbatim.
                                @Override
                                public String toString() {
                                    return response.toString();
                                }
                            });
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Log.e("main", "error api", throwable);
                            if (listener != null) {
                                // Passes on the record read before the request: null when none
                                // existed, otherwise the old stale body, still flagged as not
                                // cached.
                                listener.onSuccess(feedResponse, false);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // A JSON error body, or none, ends the same way.
                            onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                        }
                    });
                } else {
                    // Both array and object bodies are stored as their text, and the listener is
                    // then notified.
                    client.get(slug, reqParams, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            FeedResponse feedResponse = getCachedResponse(cacheKey);
                            if (feedResponse == null) {
                                feedResponse = new FeedResponse();
                                feedResponse.setSlug(cacheKey);
                            }

                            feedResponse.setResponse(response.toString());
                            feedResponse.setLastLoad(new Date());

                            try {
                                feedResponse.save();
                            } catch (SQLiteException se) {
                                Log.e("db", "error saving cache to database", se);
                            }

                            if (listener != null) {
                                listener.onSuccess(feedResponse, false);
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            // do something with JSON response
                            FeedResponse feedResponse = getCachedResponse(cacheKey);
                            if (feedResponse == null) {
                                feedResponse = new FeedResponse();
                                feedResponse.setSlug(cacheKey);
                            }

                            feedResponse.setResponse(response.toString());
                            feedResponse.setLastLoad(new Date());
                            feedResponse.save();

                            if (listener != null) {
                                listener.onSuccess(feedResponse, false);
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            Log.e("main", "error api", throwable);
                            if (listener != null) {
                                // Same as the POST failure path: the record read before the
                                // request, possibly null, flagged as not cached.
                                listener.onSuccess(feedResponse, false);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A body that is not JSON, on success or failure, ends the same way.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                }
            } else if (listener != null) {
                // No request is made. The stored body goes to the listener flagged as cached,
                // whether it was fresh or stale while offline.
                listener.onSuccess(feedResponse, true);
            }
        }

    }

    /**
     * The key is the slug alone. No base URL is added, no language parameter is added and no
     * params are used.
     */
    public void getText(String slug, int cacheInSeconds, CacheManagerListener listener) {
        final String cacheKey = makeCacheKey(slug, null);
        FeedResponse feedResponse = getCachedResponse(cacheKey);

        // Unlike callApi, there is no network check here. A stale or missing body always triggers
        // a request, and no alert is shown.
        if (feedResponse == null || feedResponse.needsRefresh(cacheInSeconds)) {
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(slug, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("main", "error api", throwable);
                    if (listener != null) {
                        // On failure, the listener gets the record read before the request, which
                        // may be null or stale.
                        listener.onSuccess(feedResponse, false);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    FeedResponse feedResponse = getCachedResponse(cacheKey);

                    if (feedResponse == null) {
                        feedResponse = new FeedResponse();
                        feedResponse.setSlug(cacheKey);
                    }

                    feedResponse.setResponse(responseString);
                    feedResponse.setLastLoad(new Date());
                    // The response text is stored as is, not parsed.
                    feedResponse.save();

                    if (listener != null) {
                        listener.onSuccess(feedResponse, false);
                    }

                }

            });

        } else if (listener != null) {
            listener.onSuccess(feedResponse, true);
        }
    }

    public interface CacheManagerListener {

        /**
         * The single callback reports both outcomes. response may be null. usingCachedResponse is
         * true only when no request was made.
         */
        public void onSuccess(FeedResponse response, boolean usingCachedResponse);
    }
}
