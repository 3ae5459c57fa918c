/*
 * Dialog overlay that saves the bookmark given to setBookmarkId to the user's default favorites or
 * to one of their server playlists. It can also save to a playlist it first creates from a typed
 * name. After inflation it wires the close controls and fetches the playlists into data, which
 * ListAdapter renders. A tapped row or a newly created playlist is passed to saveFavorite. Each
 * request is a GET to app.baseUrl plus an app-api endpoint and carries the user_token from the
 * login preferences.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradabex.codebase.util.JsonUtils;
import com.bradabex.codebase.util.MapUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddFavoriteView extends RelativeLayout {

    /**
     * Sent as the id parameter of every save, so setBookmarkId has to be called before a row is
     * tapped.
     */
    protected String bookmarkId;
    /**
     * Row source for ListAdapter. After loadLists, index 0 is a local Favorites entry with no id
     * and the rest are the server's playlists.
     */
    protected List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    protected ListAdapter adapter;
    protected Context context;
    protected AddFavoriteListener listener;

    public AddFavoriteView(Context context) {
        super(context);
        this.context = context;
    }

    public AddFavoriteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public void setAddFavoriteListener(AddFavoriteListener l){
        this.listener = l;
    }

    public void setBookmarkId(String id) {
        bookmarkId = id;
    }

    /**
     * Runs once the children are inflated, so the findViewById lookups below resolve. The playlist
     * fetch starts here and its result arrives asynchronously.
     */
    @Override
    public void onFinishInflate() {

        View overlay = findViewById(R.id.overlay);
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        Button closeBtn = (Button) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });
        ListView listView = (ListView) findViewById(R.id.favoritesList);

        adapter = new ListAdapter();
        listView.setAdapter(adapter);

        loadLists();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight into data because the adapter reads the same list.
                // Position 0 has no id, so tapping it saves to plain favorites.
                Map<String, Object> item = data.get(position);

                saveFavorite(item);
            }
        });

        TextView addToListLabel = (TextView) findViewById(R.id.addToListLabel);
        addToListLabel.setText(AppConfig.getInstance().getTranslatedText("Add to List"));

        TextView createListLabel = (TextView) findViewById(R.id.createListLabel);
        createListLabel.setText(AppConfig.getInstance().getTranslatedText("Create New List"));

        Button addBtn = (Button) findViewById(R.id.addBtn);
        addBtn.setText(AppConfig.getInstance().getTranslatedText("Add"));
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                final EditText nameField = (EditText) findViewById(R.id.listNameField);
                // Only an empty name is ignored; a name made only of spaces is still sent.
                if (!nameField.getText().toString().equalsIgnoreCase("")) {
                    // Hides the soft keyboard and shows the spinner before the create request goes
                    // out.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);

                    progressBar.setVisibility(View.VISIBLE);

                    AsyncHttpClient client = new AsyncHttpClient();
                    String url = AppConfig.getInstance().getString("app.baseUrl") + "app-api/createPlaylist";
                    SharedPreferences pref = context.getSharedPreferences("login", 0);
                    RequestParams params = new RequestParams();
                    params.put("token", pref.getString("user_token", ""));
                    params.put("name", nameField.getText().toString());

                    client.get(url, params,
                            new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject json) {
                                    try {
                                        // The server reports failure by setting error to true, and
                                        // the message is shown only when msg is present.
                                        if (json.getBoolean("error")) {
                                            final TextView errorLabel = (TextView) findViewById(R.id.errorLabel);
                                            if (json.has("msg")) {
                                                errorLabel.setText(json.get("msg").toString());
                                                errorLabel.setVisibility(View.VISIBLE);

                                                progressBar.setVisibility(View.INVISIBLE);
                                            }
                                        } else {
                                            // The new playlist id is wrapped in a map under id.
                                            // This makes saveFavorite take the addToPlaylist
                                            // branch, exactly as if an existing playlist row had
                                            // been tapped.
                                            String playlistId = MapUtil.getStringByPath(JsonUtils.toMap(json), "data.playlist_id");
                                            Map<String, Object> item = new HashMap<>();
                                            item.put("id", playlistId);

                                            saveFavorite(item);
                                        }
                                    } catch (Exception e) {
                                        Log.e("favorites", "error adding favorites", e);
                                    }

                                }

                            });
                }
            }
        });


    }

    /**
     * Fetches the user's playlists and, on success, rebuilds data from scratch. It clears the
     * list, adds the translated Favorites entry first, appends the server's data list, then
     * refreshes the adapter. For example, a response with two playlists yields three rows, with
     * Favorites first.
     */
    public void loadLists() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = AppConfig.getInstance().getString("app.baseUrl") + "app-api/getPlaylists";
        SharedPreferences pref = context.getSharedPreferences("login", 0);
        RequestParams params = new RequestParams();
        params.put("token", pref.getString("user_token", ""));

        client.get(url, params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, final JSONObject jsonObject) {
                        try {
                            Map<String, Object> json = JsonUtils.toMap(jsonObject);
                            if ((Boolean) json.get("error")) {
                                final TextView errorLabel = (TextView) findViewById(R.id.errorLabel);
                                if (json.containsKey("msg")) {
                                    errorLabel.setText(json.get("msg").toString());
                                    errorLabel.setVisibility(View.VISIBLE);
                                }
                            } else {
                                data.clear();

                                Map<String, Object> defaultList = new HashMap<String, Object>();
                                defaultList.put("name", AppConfig.getInstance().getTranslatedText("Favorites"));
                                data.add(defaultList);

                                // Each server entry must be a map with a name to display and an id
                                // string, which saveFavorite casts to String.
                                data.addAll((List<Map<String, Object>>) json.get("data"));

                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            Log.e("favorites", "error loading lists", e);
                        }
                    }

                });


    }

    /**
     * Detaches this view from its parent, which ends the dialog, so the view must still be
     * attached when this runs.
     */
    public void closeDialog() {
        ((ViewGroup) getParent()).removeView(this);
    }

    /**
     * Chooses the endpoint from the item. An item with an id goes to addToPlaylist with
     * playlist_id, and one without goes to saveFavoriteProgram. Both requests send the token and
     * bookmarkId; on an error the msg is shown and the dialog stays open.
     */
    protected void saveFavorite(Map<String, Object> item) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = AppConfig.getInstance().getString("app.baseUrl") + "app-api/";
        SharedPreferences pref = context.getSharedPreferences("login", 0);
        RequestParams params = new RequestParams();
        params.put("token", pref.getString("user_token", ""));
        params.put("id", this.bookmarkId);


        if (item.containsKey("id")) {
            url = url + "addToPlaylist";
            String playlistId = (String) item.get("id");
            params.put("playlist_id", playlistId);
        } else {
            url = url + "saveFavoriteProgram";
        }

        client.get(url, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, final JSONObject jsonObject) {
                        try {
                            Map<String, Object> json = JsonUtils.toMap(jsonObject);
                            if ((Boolean) json.get("error")) {
                                final TextView errorLabel = (TextView) findViewById(R.id.errorLabel);
                                if (json.containsKey("msg")) {
                                    errorLabel.setText(json.get("msg").toString());
                                    errorLabel.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // The listener is called before closeDialog, while the view is
                                // still attached.
                                if (listener!=null){
                                    listener.onSuccess();
                                }
                                closeDialog();
                            }
                        } catch (Exception e) {
                            Log.e("favorites", "error saving favorite", e);
                        }
                    }
                });

    }


    /**
     * Overrides getCount and getItem to read the outer data list instead of the adapter's own item
     * storage. Because of this, calling notifyDataSetChanged after changing data is enough to
     * refresh the list.
     */
    private class ListAdapter extends ArrayAdapter<Map<String, Object>> {

        public ListAdapter() {
            super(context, R.layout.list_withouticon_right);
        }

        @Override
        public int getCount() {
            return data != null ? data.size() : 0;
        }

        @Override
        public Map<String, Object> getItem(int i) {
            return data != null ? data.get(i) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row is built by ListViewRowFactory with the withoutIcon style and name as its
            // title field. The label is then set again directly when the row layout has one.
            Map<String, Object> editorialConf = new HashMap<>();
            editorialConf.put("tableCellStyle", "withoutIcon");
            editorialConf.put("cellTitleField", "name");

            Map<String, Object> item = getItem(position);
            ListViewRow wrapper = ListViewRowFactory.createRowView(context, editorialConf, item, parent);

            TextView label = (TextView) wrapper.findViewById(R.id.label);
            if (label != null) {
                label.setText((String) item.get("name"));
            }

            return wrapper;
        }
    }
}
