/*
 * Builds ListView rows from a JSON feed described by a config map: rows are pulled out of each
 * response by a dotted items path, appended to a shared list, and drawn by ListViewRowFactory.
 * Construction restores any saved response and paging state, then initData seeds rows from the
 * config's "preData", replays a restored response, or fetches the first page. loadFeed builds the
 * request URL, fetches through CacheManager, and hands the parsed map to loadData. loadData
 * appends the items, notifies the list and listener, advances currentPage/totalPages by one of
 * several paging schemes, and on its first run inflates a header into the ViewStub. With the
 * "loadProgress" layout, the first row becomes a header with study and download buttons, and
 * lesson rows are marked complete up to the lesson named in the response's current_file.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradabex.codebase.db.FeedResponse;
import com.bradabex.codebase.model.CourseFeed;
import com.bradabex.codebase.model.DownloadInfo;
import com.bradabex.codebase.model.MediaItem;
import com.bradabex.codebase.util.AsyncFileDownloader;
import com.bradabex.codebase.util.CacheManager;
import com.bradabex.codebase.util.CustomTypefaceSpan;
import com.bradabex.codebase.util.FileDownloadManager;
import com.bradabex.codebase.util.JsonUtils;
import com.bradabex.codebase.util.MapUtil;
import com.bradabex.codebase.util.NetworkHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The same list object is handed to ArrayAdapter and kept in data, so loadData can append to it
 * and then call notifyDataSetChanged; getCount and getItem are overridden to allow an extra header
 * slot.
 */
public class FeedAdapter extends ArrayAdapter<Map<String,Object>> {

    protected Context context;
    protected FeedAdapterListener listener;
    protected Map<String,Object> config;
    /**
     * Page state set by loadData; when above 0, loadFeed asks for page currentPage+1, and at 0 it
     * sends no page parameter at all.
     */
    protected int currentPage=0;
    /**
     * Page total as set by loadData: under the pageVariableField scheme, -1 means the last page
     * still returned items and 0 means it returned none.
     */
    protected int totalPages=0;
    protected FeedFragmentController fragment;
    /**
     * Rows in display order: pre-data items first, then feed items in the order pages arrived;
     * loadData appends and clearData empties.
     */
    protected List<Map<String,Object>> data;
    /**
     * False until the first loadData finishes; it limits the loading indicator and header setup to
     * the first load after initData.
     */
    protected boolean viewLoaded=false;
    protected boolean prefetch;
    /**
     * Dotted path to the item list inside a Map response; it also names where initData nests the
     * pre-data items.
     */
    protected String currentItemsField;
    /**
     * Dotted paths to the current page number and total result count in the response; each stays
     * null when the config lacks the key.
     */
    protected String currentPageField;
    protected String currentTotalResultsField;
    /**
     * Query parameter name loadFeed uses for the page number; the pageVariableField scheme in
     * loadData replaces it with a value read from the response.
     */
    protected String pageFieldVariable="page";
    /**
     * The latest response, either a Map or a List; getView, getProgressIndex and
     * onSaveInstanceState all read it.
     */
    protected Object feedResponse;
    protected FileDownloadManager downloadManager;
    /**
     * A ViewStub can be inflated only once, since inflating removes it from its parent, so it is
     * inflated only inside loadData's first-load block.
     */
    protected ViewStub feedheaderView;
    /**
     * True from the moment loadFeed issues its request until its success callback has finished;
     * readable through isLoading.
     */
    protected boolean loading=false;

    /**
     * Request code passed with the storage permission request made by either download row.
     */
    public final int PERMISSIONS_DOWNLOAD=1001;

    /**
     * prefetchFirstPage decides whether initData fetches the first page when no response was
     * restored; values found in savedInstanceState override those read from config.
     */
    public FeedAdapter(Context context, FeedFragmentController fragment, Map<String,Object> config, List<Map<String,Object>> data, ViewStub headerView, boolean prefetchFirstPage, Bundle savedInstanceState) {
        super(context, R.layout.list_withouticon_right, data);

        this.context=context;
        this.config=config;
        this.data=data;
        this.fragment=fragment;
        this.feedheaderView=headerView;
        this.prefetch=prefetchFirstPage;
        downloadManager=new FileDownloadManager(context);

        // itemsField is always read; pageField and totalResultsField are read only when present
        // and otherwise stay null.
        this.currentItemsField= MapUtil.getStringByPath(config,"itemsField");
        if (config.containsKey("pageField")) {
            this.currentPageField= MapUtil.getStringByPath(config,"pageField");
        }
        if (config.containsKey("totalResultsField")) {
            this.currentTotalResultsField= MapUtil.getStringByPath(config,"totalResultsField");
        }

        // The keys here match those written by onSaveInstanceState.
        if (savedInstanceState!=null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                if (savedInstanceState.containsKey("feedResponse")) {
                    // The response was saved as JSON text; it comes back as a Map, or as a list
                    // when it was stored as one.
                    this.feedResponse=mapper.readValue(savedInstanceState.getString("feedResponse"), Object.class);
                }
                if (savedInstanceState.containsKey("currentPage")) {
                    currentPage = savedInstanceState.getInt("currentPage");
                }
                if (savedInstanceState.containsKey("totalPages")) {
                    totalPages = savedInstanceState.getInt("totalPages");
                }
                if (savedInstanceState.containsKey("currentItemsField")) {
                    currentItemsField = savedInstanceState.getString("currentItemsField");
                }
                if (savedInstanceState.containsKey("currentPageField")) {
                    currentPageField = savedInstanceState.getString("currentPageField");
                }
                if (savedInstanceState.containsKey("currentTotalResultsField")) {
                    currentTotalResultsField = savedInstanceState.getString("currentTotalResultsField");
                }
            } catch (Exception ex) {
                // An exception leaves any keys read before it restored; initData still runs with
                // whatever state was set.
                ex.printStackTrace();
            }
        }
        initData();
    }

    public void initData() {
        // Resetting this lets the next loadData redo the first-load header setup and lets loadFeed
        // show the loading indicator again.
        viewLoaded=false;
        // The paging state as it is now (new or restored), put back after the pre-data rows and
        // after a restored response are loaded, since neither is a newly fetched page.
        int page=currentPage, pages=totalPages;
        // Saved alongside the page counters, because loadData may replace the page parameter name
        // while handling the pre-data rows.
        String pageVariable=pageFieldVariable;
        // Each preData entry wraps its row under "item"; the entry's optional "config" is merged
        // over the adapter config for that row in getView.
        if (config.containsKey("preData")) {
            List<Map<String,Object>> preData=(List<Map<String,Object>>)config.get("preData");
            ArrayList<Map<String,Object>> preItems=new ArrayList<Map<String,Object>>();
            for (Map p : preData) {
                preItems.add((Map<String,Object>)p.get("item"));
            }

            // build nested maps along the items field path, with the pre-data items at the end
            String[] keys=currentItemsField.split("\\.");
            Map<String,Object> preDictionary = new HashMap<String, Object>();
            Object d=null;
            // Worked example: itemsField "data.lessons" splits into ["data","lessons"]; the first
            // pass stores {"data": {}}, the second puts preItems under "lessons", giving {"data":
            // {"lessons": preItems}}, so MapUtil.getByPath finds the list at the same path a real
            // response uses. d always points at the map most recently added.
            for (int i=0; i<keys.length; i++) {
                Object v;
                if (i==keys.length-1) {
                    v=preItems;
                } else {
                    v=new HashMap<String,Object>();
                }
                if (d==null) {
                    preDictionary.put(keys[i], v);
                    d=preDictionary.get(keys[i]);
                } else {
                    ((Map<String, Object>) d).put(keys[i], v);
                    d=((Map<String, Object>) d).get(keys[i]);
                }
            }
            // feedResponse is pointed at the synthetic dictionary only long enough for loadData to
            // append the pre-data items. It is cleared afterwards, and the paging state put back,
            // so the code below still decides whether a real response must be loaded or fetched.
            feedResponse=preDictionary;
            // When data starts empty, this puts the pre-data rows at positions 0 to
            // getPreDataSize()-1, which is the range getView checks for them.
            loadData();
            feedResponse=null;
            currentPage=page;
            totalPages=pages;
            pageFieldVariable=pageVariable;
        }
        // A response restored from saved state is replayed without a network call, keeping the
        // restored paging state. Otherwise the first page is fetched only when prefetch is set,
        // and inline "data" in the config wins over the url.
        if (feedResponse!=null) {
            loadData();
            currentPage=page;
            totalPages=pages;
        } else if (prefetch) {
            // Inline config "data" may be a Map or a List, since loadData handles both shapes.
            if (config.get("data")!=null) {
                feedResponse=config.get("data");
                loadData();
            } else {
                loadFeed();
            }
        }
    }

    @Override
    public int getCount() {
        if (config.containsKey("addStaticHeaderCellStyle")) {
            return data.size()+1;
        } else {
            return data.size();
        }
    }

    /**
     * Writes the same keys the constructor reads, with the response serialised to a JSON string by
     * Jackson. The item list is not written; on restore the rows come back by replaying the saved
     * response through loadData.
     */
    public void onSaveInstanceState(Bundle outState) {

        try {
            ObjectMapper mapper = new ObjectMapper();
            if (feedResponse!=null) {
                outState.putString("feedResponse",mapper.writeValueAsString(feedResponse));
            }
            outState.putInt("currentPage",currentPage);
            outState.putInt("totalPages",totalPages);
            outState.putString("currentItemsField",currentItemsField);
            outState.putString("currentPageField",currentPageField);
            outState.putString("currentTotalResultsField",currentTotalResultsField);
        } catch (Exception ex) {
            // If serialising the response fails, the paging keys after it are not written either,
            // and the constructor keeps its config values.
            ex.printStackTrace();
        }

    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Map<String,Object> item=null;
        // With a static header, position 0 has no item (null) and every other position is shifted
        // back by one, so position 3 shows data[2].
        if (config.containsKey("addStaticHeaderCellStyle")) {
            if (position>0) {
                item=data.get(position-1);
            }
        } else {
            item=data.get(position);
        }
        ViewGroup rowView;
        // Positions below the pre-data count are drawn with that entry's own config merged over
        // the adapter config.
        if (getPreDataSize()>0 && position<getPreDataSize()) {

            // create a merged config with the original config and the item specific config (if available)
            Map<String,Object> modifiedConfig=new HashMap<String,Object>();
            modifiedConfig.putAll(config);
            Map<String,Object> preData=getPreDataItem(position);
            if (preData.containsKey("config")) {
                modifiedConfig.putAll((Map<String,Object>)preData.get("config"));
            }

            rowView= ListViewRowFactory.createRowView(getContext(), modifiedConfig, item, parent, position);
        } else {
            // The config is copied so that per-row overrides never change the shared adapter
            // config.
            Map<String,Object> modifiedConfig=new HashMap<String,Object>();
            modifiedConfig.putAll(this.config);
            // The header row is built with the addStaticHeaderCellStyle value as its
            // tableCellStyle; the progressBtn and downloadBtn looked up below must exist in that
            // layout.
            if (config.containsKey("addStaticHeaderCellStyle") && position==0) {
                modifiedConfig.put("tableCellStyle",config.get("addStaticHeaderCellStyle"));
            }
            rowView = ListViewRowFactory.createRowView(getContext(), modifiedConfig, item, parent, position);
            if (config.containsKey("addStaticHeaderCellStyle") && position==0) {
                Button btn=(Button)rowView.findViewById(R.id.progressBtn);
                // The span 0..2 covers the icon glyph and the space after it, drawing them in the
                // icon font; the icon string must decode to one character for the span to cover
                // exactly that glyph.
                SpannableString btnText = new SpannableString(Html.fromHtml(AppConfig.getInstance().getString("app.listenIcon")) + " " + AppConfig.getInstance().getTranslatedText("Begin Study").toUpperCase());
                btnText.setSpan(new CustomTypefaceSpan(CustomFont.getFontAwesome(context)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                btn.setText(btnText);

                Button downloadBtn=(Button)rowView.findViewById(R.id.downloadBtn);
                String downloadTitle = AppConfig.getInstance().getTranslatedText("Download");
                String downloadIcon = Html.fromHtml(AppConfig.getInstance().getString("app.downloadIcon")).toString();
                SpannableString downloadSpan = new SpannableString(downloadIcon+" "+downloadTitle.toUpperCase());
                downloadSpan.setSpan(new CustomTypefaceSpan(CustomFont.getFontAwesome(context)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                downloadBtn.setText(downloadSpan);
            }

            // if the config flag indicates that the view uses progress data, add a circle and mark it if the progress is complete
            if (config.containsKey("afterTableLayout") && config.get("afterTableLayout").equals("loadProgress") && feedResponse!=null) {
                // Items-list index of the lesson in current_file, or -1 when there is none.
                int progressIndex = getProgressIndex();
                // status stays "" when the response has no current_file, so the text comparisons
                // below have a value to work on and getProgressIndex returns -1.
                Map<String,Object> currentFile=(Map<String,Object>)((Map<String,Object>)feedResponse).get("current_file");
                String status="";
                if (currentFile!=null) {
                    status=(String)currentFile.get("status");
                }
                // Position 0 is the header row with the study and download buttons; every other
                // row is a lesson row.
                if (position==0) {

                    Button btn=(Button)rowView.findViewById(R.id.progressBtn);
                    final ListView parentList=(ListView)parent;
                    // Resume clicks row progressIndex+1, because the header takes position 0: a
                    // current lesson at items index 3 is row 4. Otherwise the click goes to row 1,
                    // the first lesson.
                    if (progressIndex>-1 && !status.equalsIgnoreCase("not_started")) {
                        SpannableString btnText = new SpannableString(Html.fromHtml(AppConfig.getInstance().getString("app.listenIcon")) + " " + AppConfig.getInstance().getTranslatedText("Resume Study").toUpperCase());
                        btnText.setSpan(new CustomTypefaceSpan(CustomFont.getFontAwesome(context)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        btn.setText(btnText);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The click is sent to the list itself with a null view and id 1,
                                // so the list's own item-click handling decides what opens.
                                parentList.performItemClick(null, progressIndex + 1, 1);
                            }
                        });
                    } else {
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                parentList.performItemClick(null, 1, 1);
                            }
                        });
                    }

                    final Button downloadButton=(Button)rowView.findViewById(R.id.downloadBtn);
                    final LinearLayout headerButtons = (LinearLayout)rowView.findViewById(R.id.headerButtons);
                    // The course is parsed from the current response when the row is bound and
                    // captured by the click listener below.
                    final CourseFeed courseFeed=CourseFeed.instantiate((Map<String,Object>) feedResponse);

                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The button's tag works as a toggle: true means the download rows are
                            // showing. Collapsing removes children from the end down to index 2,
                            // keeping the first two, and counting down keeps the remaining indices
                            // valid.
                            if (downloadButton.getTag()!=null && (Boolean)downloadButton.getTag()) {
                                downloadButton.setTag(false);
                                for (int i=headerButtons.getChildCount()-1; i>1; i--) {
                                    headerButtons.removeViewAt(i);
                                }
                            } else {
                                // add download entries for course feed
                                if (courseFeed.getCourse()!=null) {
                                    // One row for the whole course audio comes first, then one row
                                    // per course resource; nothing is added when the course is
                                    // missing, but the tag is still set.
                                    View downloadRow=createAudioDownloadButton(headerButtons, courseFeed);
                                    headerButtons.addView(downloadRow);
                                    for (MediaItem mediaItem : courseFeed.getCourse().getResources()) {
                                        View resourceRow=createResourceDownloadButton(headerButtons, mediaItem);
                                        headerButtons.addView(resourceRow);
                                    }
                                }
                                downloadButton.setTag(true);
                            }
                        }
                    });
                } else {
                    boolean updatedNumber=false;
                    TextView subLabel=(TextView)rowView.findViewById(R.id.sublabel);
                    // Rows for items before the current lesson get the complete circle, and every
                    // row does when the status is "completed". With progressIndex 2, positions 1
                    // and 2 (items 0 and 1) are marked and position 3 shows "3".
                    if ((position-1)<progressIndex || status.equalsIgnoreCase("completed")) {
                        ImageView circleImage=(ImageView)rowView.findViewById(R.id.imageView);
                        circleImage.setImageResource(R.drawable.circle_complete);
                        subLabel.setText("");
                        updatedNumber=true;
                    }
                    if (subLabel!=null && !updatedNumber) {
                        // Because the header takes position 0, the position equals the lesson's
                        // 1-based number.
                        subLabel.setText(position+"");
                    }
                }
            }
        }

        return rowView;

    }

    /**
     * Builds the row for downloading all course audio. Its label reflects the state at build time:
     * a running download shows progress, an existing one offers removal. A click then cancels,
     * removes or starts the download, depending on the state at click time.
     */
    protected View createAudioDownloadButton(ViewGroup parentView, CourseFeed courseFeed) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup rowView = (ViewGroup) inflater.inflate(R.layout.download_item, parentView, false);

        final TextView label=(TextView)rowView.findViewById(R.id.label);
        label.setText(AppConfig.getInstance(context).getTranslatedText("All Course Audio"));

        String url=courseFeed.getCourse().getUrl();
        // A relative course URL is prefixed with the base URL exactly as stored, with no slash
        // handling, unlike loadFeed.
        if (!url.startsWith("http")) {
            url=AppConfig.getInstance().getString("app.baseUrl")+url;
        }
        final String finalUrl = url;

        // The stored entry is looked up by the course URL as given, while the queue is checked
        // with the absolute URL.
        DownloadInfo info = BaseDownloadManager.getInstance(context).getEntry(courseFeed.getCourse().getUrl(), BaseDownloadManager.DOWNLOADS);
        // Reattaching a progress listener to a running operation lets a newly built row keep
        // showing that download's progress.
        if (BaseDownloadManager.getInstance(context).isDownloading(finalUrl)) {
            DownloadOperation operation=BaseDownloadManager.getInstance().getFromQueue(finalUrl);
            if (operation!=null) {
                rowView.findViewById(R.id.actionButtonProgress).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.actionButtonPerc).setVisibility(View.VISIBLE);
                operation.attachListener(context, new DownloadOperation.DownloadOperationListener() {
                    @Override
                    public void onProgress(int progress) {
                        updateDownloadProgress(rowView, progress, true);
                    }
                });
            }
        } else if (info!=null && BaseDownloadManager.getInstance(context).courseFeedExists(courseFeed.getCourse())) {
            label.setText(AppConfig.getInstance().getTranslatedText("Remove Download"));
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // make sure we check for and request permission
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSIONS_DOWNLOAD);
                } else {

                    // cancel a running download, remove an existing one, or start a new one
                    DownloadInfo info = BaseDownloadManager.getInstance(context).getEntry(courseFeed.getCourse().getUrl(), BaseDownloadManager.DOWNLOADS);
                    if (BaseDownloadManager.getInstance(context).isDownloading(finalUrl)) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogStyle)
                                        .setTitle(AppConfig.getInstance(context).getTranslatedText("Cancel Download"))
                                        .setMessage(AppConfig.getInstance(context).getTranslatedText("Do you want to cancel this download?"))
                                        .setPositiveButton(AppConfig.getInstance(context).getTranslatedText("Yes"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                // cancel the download and remove it from the queue
                                                DownloadOperation operation=BaseDownloadManager.getInstance(context).getFromQueue(finalUrl);
                                                if (operation!=null) {
                                                    downloadManager.cancelDownload(operation.getDownloadId());
                                                }
                                                BaseDownloadManager.getInstance(context).removeFromQueue(finalUrl);

                                                Handler handler = new Handler(Looper.getMainLooper());
                                                // After 500 ms, progress 100 with complete false
                                                // hides the indicator and restores the label without
                                                // switching it to "Remove Download".
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updateDownloadProgress(rowView,100, false);
                                                        TextView label=(TextView)rowView.findViewById(R.id.label);
                                                        label.setText(AppConfig.getInstance().getTranslatedText("All Course Audio"));
                                                    }
                                                }, 500);
                                            }
                                        })
                                        .setNegativeButton(AppConfig.getInstance(context).getTranslatedText("No"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // do nothing here
                                            }
                                        })
                                        .show();
                            }
                        });
                    } else if (info!=null && BaseDownloadManager.getInstance(context).courseFeedExists(courseFeed.getCourse())) {
                        BaseDownloadManager.getInstance(context).removeDownload(info);
                        TextView label=(TextView)view.findViewById(R.id.label);
                        label.setText(AppConfig.getInstance().getTranslatedText("All Course Audio"));
                    } else {
                        // When offline this shows the network alert and returns early, so no
                        // analytics hit is sent.
                        if (!NetworkHelper.isOnline(context)) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    NetworkHelper.showNetworkRequiredAlert(context);
                                }
                            });
                            return;
                        } else {
                            String title=courseFeed.getCourse().getTitle();

                            BaseDownloadManager.getInstance(context).saveCourseFeed(courseFeed);
                            DownloadInfo downloadInfo = new DownloadInfo();
                            downloadInfo.setData(courseFeed.getCourse());
                            String downloadUrl=finalUrl;

                            DownloadOperation operation = downloadManager.startDownload(downloadUrl, title, downloadInfo);
                            // Progress updates go to the clicked view, which is this same row.
                            final View finalView = view;
                            operation.attachListener(context, new DownloadOperation.DownloadOperationListener() {
                                @Override
                                public void onProgress(int progress) {
                                    updateDownloadProgress(finalView, progress, true);
                                }
                            });
                        }
                    }

                    // if an analytics code is available, send a hit
                    if (AppConfig.getInstance().getString("app.googleAnalyticsId")!=null) {
                        GoogleAnalytics ga=GoogleAnalytics.getInstance(context);
                        Tracker tracker=ga.getTracker(AppConfig.getInstance().getString("app.googleAnalyticsId"));
                        tracker.set("&cd","download");
                        tracker.send(MapBuilder.createAppView().build());
                    }

                }
            }
        });
        return rowView;

    }

    /**
     * Builds one row per course resource. A click downloads the file with AsyncFileDownloader into
     * the download path, showing a percentage, then opens the result as a PDF. This row does not
     * check for an earlier download, so each permitted online tap downloads again.
     */
    protected View createResourceDownloadButton(ViewGroup parentView, MediaItem mediaItem) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup rowView = (ViewGroup) inflater.inflate(R.layout.download_item, parentView, false);

        TextView label=(TextView)rowView.findViewById(R.id.label);
        label.setText(mediaItem.getName());

        String url=mediaItem.getUrl();
        if (!url.startsWith("http")) {
            url=AppConfig.getInstance().getString("app.baseUrl")+url;
        }
        final String finalUrl = url;

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // asynchronously download file
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSIONS_DOWNLOAD);
                } else if (!NetworkHelper.isOnline(context)) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            NetworkHelper.showNetworkRequiredAlert(context);
                        }
                    });
                } else {

                    // The downloader receives the URL, the download directory and the derived file
                    // name as its three parameters.
                    String filename=BaseDownloadManager.prepFilename(finalUrl);
                    view.findViewById(R.id.actionButtonProgress).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.actionButtonPerc).setVisibility(View.VISIBLE);
                    final View finalView=view;
                    // setProgress writes the percentage; resetProgress and onComplete both clear
                    // it and hide the spinner, and only onComplete opens the file.
                    AsyncFileDownloader downloader=new AsyncFileDownloader(new AsyncFileDownloader.ProgressListener() {
                        @Override
                        public void setProgress(Integer progress) {
                            TextView perc=(TextView)finalView.findViewById(R.id.actionButtonPerc);
                            perc.setText(progress+"%");
                        }
                        @Override
                        public void resetProgress() {
                            ((TextView)finalView.findViewById(R.id.actionButtonPerc)).setText("");
                            finalView.findViewById(R.id.actionButtonProgress).setVisibility(View.GONE);
                        }
                    }, new AsyncFileDownloader.DownloadListener() {
                        @Override
                        public void onComplete(String path) {
                            ((TextView)finalView.findViewById(R.id.actionButtonPerc)).setText("");
                            finalView.findViewById(R.id.actionButtonProgress).setVisibility(View.GONE);
                            displayFile(path);
                        }
                    });
                    downloader.execute(finalUrl, BaseDownloadManager.getInstance(context).getDownloadPath(), filename);

                    // if an analytics code is available, send a hit
                    if (AppConfig.getInstance().getString("app.googleAnalyticsId")!=null) {
                        GoogleAnalytics ga=GoogleAnalytics.getInstance(context);
                        Tracker tracker=ga.getTracker(AppConfig.getInstance().getString("app.googleAnalyticsId"));
                        tracker.set("&cd","download");
                        tracker.send(MapBuilder.createAppView().build());
                    }

                }
            }
        });
        return rowView;

    }

    /**
     * Below 100 it shows the spinner and a percentage, e.g. 42 becomes "42%". At 100 or more it
     * clears both, and complete decides whether the label changes to "Remove Download".
     */
    protected void updateDownloadProgress (View rowView, int progress, boolean complete) {

        TextView progressLabel=(TextView)rowView.findViewById(R.id.actionButtonPerc);
        if (progress<100) {
            if (rowView.findViewById(R.id.actionButtonProgress).getVisibility()!=View.VISIBLE) {
                rowView.findViewById(R.id.actionButtonProgress).setVisibility(View.VISIBLE);
            }
            if (progressLabel.getVisibility()!=View.VISIBLE) {
                progressLabel.setVisibility(View.VISIBLE);
            }
            progressLabel.setText(progress+"%");
            progressLabel.invalidate();
        } else {
            progressLabel.setText("");
            rowView.findViewById(R.id.actionButtonProgress).setVisibility(View.GONE);
            TextView label=(TextView)rowView.findViewById(R.id.label);
            if (complete) {
                label.setText(AppConfig.getInstance().getTranslatedText("Remove Download"));
            }
        }

    }

    /**
     * Checks for any activity that handles ACTION_VIEW for "application/pdf" before starting one,
     * because startActivity with no matching handler throws; otherwise a toast is shown.
     */
    public void displayFile(String path) {

        File file=new File(path);
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        PackageManager pm = context.getPackageManager();

        intent.setType("application/pdf");
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() > 0) {
            intent.setDataAndType(uri, "application/pdf");
            // FLAG_ACTIVITY_NEW_TASK allows the activity to be started from a context that is not
            // an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "no PDF application installed", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns the index in the items list of the first item whose "id" equals current_file's
     * "lesson_id", ignoring case; lesson_id "L7" on items[3] gives 3. The result is -1 when there
     * is no response, no current_file, the status is "not_started", nothing matches, or any lookup
     * or cast throws.
     */
    protected int getProgressIndex() {

        int index=-1;
        if (feedResponse!=null) {
            try {
                Map<String, Object> currentFile = (Map<String, Object>) ((Map<String, Object>) feedResponse).get("current_file");
                if (currentFile != null) {
                    String status = (String) currentFile.get("status");
                    String lessonId = (String) currentFile.get("lesson_id");
                    if (!status.equalsIgnoreCase("not_started")) {
                        List<Map<String, Object>> checkItems = (List<Map<String, Object>>) MapUtil.getByPath((Map<String, Object>) feedResponse, currentItemsField);
                        for (int i = 0; i < checkItems.size(); i++) {
                            Map<String, Object> checkItem = checkItems.get(i);
                            if (((String) checkItem.get("id")).equalsIgnoreCase(lessonId)) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("feed","could not load progress index: "+ex.getLocalizedMessage());
            }
        }
        return index;

    }

    /**
     * Builds the request URL from the config url, base URL, language, page and user token, fetches
     * it through CacheManager with the default lifetime, then parses, filters and loads the
     * result.
     */
    public void loadFeed() {

        // The loading indicator appears only before the first load, so fetching later pages does
        // not show it.
        if (!viewLoaded && fragment!=null && fragment.getFeedLoading()!=null) {
            fragment.getFeedLoading().setVisibility(View.VISIBLE);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        String feedUrl=(String)config.get("url");
        if (!feedUrl.startsWith("http")) {
            String url=AppConfig.getInstance().getString("app.baseUrl");
            // A base ending in "/" and a path "lessons" join as the base without its slash plus
            // "/lessons", giving exactly one slash whether or not either side had one.
            if (url.endsWith("/")) {
                url=url.substring(0,url.length()-1);
            }
            if (!feedUrl.startsWith("/")) {
                feedUrl="/"+feedUrl;
            }
            feedUrl=url+feedUrl;
        }
        // The language value comes from the "translations" preferences key "lang", falling back to
        // "1" when unset.
        if (AppConfig.getInstance().getString("app.languageParameter")!=null) {
            if (feedUrl.contains("?")) {
                feedUrl=feedUrl+"&"+AppConfig.getInstance().getString("app.languageParameter")+"="+fragment.getActivity().getSharedPreferences("translations", Context.MODE_PRIVATE).getString("lang","1");
            } else {
                feedUrl=feedUrl+"?"+AppConfig.getInstance().getString("app.languageParameter")+"="+fragment.getActivity().getSharedPreferences("translations", Context.MODE_PRIVATE).getString("lang","1");
            }
        }
        // The first request has no page parameter; with currentPage 1 the URL gets "page=2",
        // joined with "&" or "?" depending on whether a query already exists.
        if (currentPage>0) {
            if (feedUrl.contains("?")) {
                feedUrl=feedUrl+"&"+pageFieldVariable+"="+(currentPage+1);
            } else {
                feedUrl=feedUrl+"?"+pageFieldVariable+"="+(currentPage+1);
            }
        }
        // The token is URL-encoded; if encoding fails the error is logged and the request goes out
        // without the token.
        if (AppConfig.getInstance().isLoggedIn()) {
            try {
                if (feedUrl.contains("?")) {
                    feedUrl = feedUrl + "&user_token=" + URLEncoder.encode(AppConfig.getInstance().getUserToken(), "utf-8") ;
                } else {
                    feedUrl = feedUrl + "?user_token=" + URLEncoder.encode(AppConfig.getInstance().getUserToken(), "utf-8") ;
                }
            } catch (Exception ex) {
                Log.e("feed","error encoding user token: "+ex.getLocalizedMessage());
            }
        }

        loading=true;
        CacheManager.getInstance(context).getApi(feedUrl,null,CacheManager.DEFAULT_LIFETIME,new CacheManager.CacheManagerListener() {
            @Override
            public void onSuccess(FeedResponse cacheFeedResponse, boolean usingCache) {
                try {
                    if (cacheFeedResponse!=null) {
                        JSONObject json = new JSONObject(cacheFeedResponse.getResponse());
                        feedResponse = JsonUtils.toMap(json);
                    }

                    // remove any rows specified by the configuration
                    if (config.containsKey("removeEmpty") && (Boolean)config.get("removeEmpty") && config.containsKey("emptyRowField")) {
                        List<Map<String,Object>> filteredItems=(List<Map<String,Object>>)MapUtil.getByPath((Map<String,Object>)feedResponse, currentItemsField);
                        Set<Map<String,Object>> itemsToRemove=new HashSet<Map<String,Object>>();
                        String emptyRowField=config.get("emptyRowField").toString();
                        for (Map<String,Object> filteredItem : filteredItems) {
                            Object filterField=MapUtil.getByPath(filteredItem,emptyRowField);
                            if (filterField instanceof List && ((List)filterField).size()==0) {
                                itemsToRemove.add(filteredItem);
                            }
                        }
                        filteredItems.removeAll(itemsToRemove);
                    }

                    if (fragment!=null && fragment.getFeedLoading()!=null) {
                        fragment.getFeedLoading().setVisibility(View.GONE);
                    }
                    loadData();
                } catch (Exception ex) {
                    // Any failure in parsing, filtering or loadData is logged here, and loading is
                    // still cleared below.
                    Log.e("feed","error loading feed data",ex);
                }
                loading=false;
            }
        });

    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Takes the items from a List response directly, or from a Map at currentItemsField, and
     * appends them; it never replaces rows, so callers call clearData first to start over.
     */
    public void loadData() {

        List<Map<String,Object>> newItems=null;
        if (feedResponse instanceof ArrayList) {
            newItems = (ArrayList<Map<String,Object>>) feedResponse;
        } else if (feedResponse instanceof Map) {
            newItems = (List<Map<String,Object>>)MapUtil.getByPath((Map<String,Object>)feedResponse, currentItemsField);
        }
        if (newItems!=null) {
            data.addAll(newItems);
        }

        notifyDataSetChanged();
        // The listener gets the whole response, which during initData's pre-data pass is the
        // synthetic nested map.
        if (listener!=null) {
            listener.OnFeedUpdate(feedResponse);
        }

        // The paging scheme is chosen in this order: a total-results value in the response, a
        // config pageVariableField, a fixed config totalPages, or else no paging.
        if (currentItemsField!=null) {
            if (feedResponse instanceof Map && MapUtil.getByPath((Map<String,Object>)feedResponse,currentTotalResultsField)!=null) {

                try {
                    int totalItems = Integer.parseInt(MapUtil.getByPath((Map<String,Object>)feedResponse,currentTotalResultsField).toString());
                    int pageSize = Integer.parseInt(MapUtil.getByPath((Map<String,Object>)feedResponse,"count").toString());
                    // totalPages is computed only on the first page, as the rounded-up quotient of
                    // total results and the response's "count": 45 results with count 20 gives
                    // (45+19)/20 = 3. Any missing or unparsable field throws, leaving the values
                    // not yet set unchanged.
                    if (currentPage==0 && totalItems>0 && pageSize>0) {
                        totalPages = (totalItems + pageSize - 1) / pageSize;
                    }
                    currentPage = Integer.parseInt(MapUtil.getByPath((Map<String,Object>)feedResponse,currentPageField).toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if (config.containsKey("pageVariableField")) {
                // The response value at pageVariableField becomes the query parameter name
                // loadFeed uses for the page. totalPages stays -1 while pages return items and
                // becomes 0 on the first empty one.
                pageFieldVariable=(String)MapUtil.getByPath((Map<String,Object>)feedResponse, config.get("pageVariableField").toString());
                currentPage++;
                if (newItems!=null && newItems.size()>0) {
                    totalPages=-1;
                } else {
                    totalPages=0;
                }
            } else if (config.containsKey("totalPages")) {
                // With a fixed total from config, an empty page sets totalPages to the new
                // currentPage, e.g. an empty third fetch leaves both at 3.
                currentPage++;
                if (newItems!=null && newItems.size()>0) {
                    totalPages=(Integer)config.get("totalPages");
                } else {
                    totalPages=currentPage;
                }
            } else {
                // A feed with none of these paging fields is treated as a single page.
                currentPage=0;
                totalPages=0;
            }
        }

        // set up the header on the first load only
        if (!viewLoaded) {
            if (config.get("screenHeader")!=null) {
                Map<String,Object> headerConfig=(Map<String,Object>)config.get("screenHeader");
                // The header type is compared ignoring case. The value at imagesField may be a
                // non-empty list or a single image string, which is wrapped in a one-element list;
                // without imagesField the images come from the header config.
                if (((String)headerConfig.get("view")).equalsIgnoreCase("CarouselView")) {
                    if (headerConfig.containsKey("imagesField")) {
                        Object carouselItems=MapUtil.getByPath((Map<String,Object>)feedResponse,(String)headerConfig.get("imagesField"));
                        if (carouselItems!=null && carouselItems instanceof ArrayList && ((ArrayList)carouselItems).size()>0) {
                            setCarousel((ArrayList)carouselItems);
                        } else if (carouselItems!=null && carouselItems instanceof String) {
                            ArrayList<String> imageArray=new ArrayList<String>();
                            imageArray.add((String)carouselItems);
                            setCarousel(imageArray);
                        }
                    } else {
                        ArrayList<Map<String,String>> carouselItems = (ArrayList<Map<String,String>>) headerConfig.get("images");
                        if (carouselItems != null && carouselItems.size() > 0) {
                            setCarousel(carouselItems);
                        }
                    }
                } else if (((String)headerConfig.get("view")).equalsIgnoreCase("HeaderDetailView")) {
                    createHeaderDetailView(headerConfig);
                }
            }

            // The bookmark button and the filters view are updated once the first data has
            // arrived.
            if (fragment.getBookmarkGroup()!=null) {
                fragment.updateBookmarkButton();
            }
            if (fragment.getFiltersView()!=null) {
                fragment.getFiltersView().setVisibility(View.VISIBLE);
            }

        }
        // Set on every call, so the first-load block above runs only until the next initData
        // resets it.
        viewLoaded=true;

    }

    protected void setCarousel(ArrayList<?> carouselItems) {
        // The stub's layout is set before inflating, which replaces the stub with the carousel;
        // the height comes from a dimension resource.
        feedheaderView.setLayoutResource(R.layout.carousel);
        CarouselView carouselView = (CarouselView) feedheaderView.inflate();
        ViewGroup.LayoutParams params = carouselView.getLayoutParams();
        params.height = (int) getContext().getResources().getDimension(R.dimen.carousel_height);
        carouselView.setLayoutParams(params);
        carouselView.setImages((ArrayList<?>) carouselItems, fragment);
    }

    protected void createHeaderDetailView(Map<String,Object> headerConfig) {

        // The layout id is looked up by the name "feedheader_detail" followed by the current text
        // direction value.
        Integer layoutId= ResourceMap.getInstance().getLayoutId(context,"feedheader_detail"+AppConfig.getInstance().getTextDirection());
        this.feedheaderView.setLayoutResource(layoutId);
        FeedDetailHeaderView headerView = (FeedDetailHeaderView) feedheaderView.inflate();
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        params.height = (int) getContext().getResources().getDimension(R.dimen.feed_header_detail_height);
        headerView.setLayoutParams(params);
        headerView.setContent(headerConfig, this.config);

    }

    public Object getFeedResponse() {
        return feedResponse;
    }

    /**
     * Only stores the response; nothing is shown until loadData runs.
     */
    public void setFeedResponse(Object feedResponse) {
        this.feedResponse = feedResponse;
    }

    @Override
    public Map<String,Object> getItem(int pos) {
        // With a static header, position 0 returns null and the rest shift back by one; without
        // one, positions past the end return null instead of throwing.
        Map<String,Object> map=null;
        if (config.containsKey("addStaticHeaderCellStyle")) {
            if (pos!=0) {
                map=data.get(pos-1);
            }
        } else if (data.size()>pos) {
            map=data.get(pos);
        }
        return map;
    }

    public void clearData() {
        // Empties the shared row list without notifying the list or resetting the page counters.
        data.clear();
    }

    public String getCurrentItemsField() {
        return currentItemsField;
    }

    public void setCurrentItemsField(String currentItemsField) {
        this.currentItemsField = currentItemsField;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public String getCurrentPageField() {
        return currentPageField;
    }

    public void setCurrentPageField(String currentPageField) {
        this.currentPageField = currentPageField;
    }

    public String getPageFieldVariable() {
        return pageFieldVariable;
    }

    public String getCurrentTotalResultsField() {
        return currentTotalResultsField;
    }

    public void setCurrentTotalResultsField(String currentTotalResultsField) {
        this.currentTotalResultsField = currentTotalResultsField;
    }

    public void setFeedAdapterListener(FeedAdapterListener listener) {
        this.listener=listener;
    }

    public int getPreDataSize() {
        // The number of config preData entries, or 0 when the key is absent.
        return config.containsKey("preData") ? ((List<Map<String,Object>>)config.get("preData")).size() : 0;
    }

    public Map<String,Object> getPreDataItem(int index) {
        // Returns the raw entry, including its optional "config", not the row item it wraps; index
        // must be below getPreDataSize.
        List<Map<String,Object>> preData=(List<Map<String,Object>>)config.get("preData");
        return preData.get(index);
    }

    /**
     * Called at the end of each data load with the current response, including the synthetic
     * pre-data map built by initData.
     */
    public interface FeedAdapterListener {
        public void OnFeedUpdate(Object feedResponse);
    }

}
