/*
 * Shows one lesson's detail screen: a header, a description and three buttons labelled with an
 * icon glyph and translated text, plus a download list that the download button expands and
 * collapses. The list has the lesson-audio row first, then one row per lesson resource. Tapping
 * the audio row cancels a running download, deletes a saved copy, or starts a tracked download
 * whose progress is drawn in that row. Tapping a resource row downloads the file and opens it.
 * Listen opens a media player screen on a saved copy if one exists, or else on the remote URL.
 * loadData sets the lesson, course and context fields that the adapter and every click handler
 * read, so it has to run before any of them.
 */
package com.bradabex.minibiblecollege;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.codebase.AppConfig;
import com.bradabex.codebase.BaseDownloadManager;
import com.bradabex.codebase.BaseProgramDetailFragmentController;
import com.bradabex.codebase.BaseScreenFragment;
import com.bradabex.codebase.CustomFont;
import com.bradabex.codebase.DownloadOperation;
import com.bradabex.codebase.model.Course;
import com.bradabex.codebase.model.DownloadInfo;
import com.bradabex.codebase.model.Lesson;
import com.bradabex.codebase.model.MediaItem;
import com.bradabex.codebase.util.AsyncFileDownloader;
import com.bradabex.codebase.util.CustomTypefaceSpan;
import com.bradabex.codebase.util.FileDownloadManager;
import com.bradabex.codebase.util.NetworkHelper;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramDetailFragmentController extends BaseProgramDetailFragmentController
{
    /**
     * Attached to downloadMenu in loadData; its row count follows menuExpanded, not the size of
     * the data list.
     */
    protected DownloadsMenuAdapter downloadsMenuAdapter;
    /**
     * Backing rows shared by the adapter and the item click handler, which both index it by list
     * position. Each map holds "title" and "type" ("audio" or "resource"), and resource rows also
     * hold "url".
     */
    protected List<Map<String, String>> downloadMenuData = new ArrayList<Map<String, String>>();
    /**
     * While false, the adapter reports zero rows, so the list shows nothing even though
     * downloadMenuData is filled.
     */
    protected boolean menuExpanded = false;
    protected ListView downloadMenu;
    /**
     * Starts and cancels the lesson-audio downloads; resource downloads use AsyncFileDownloader
     * instead.
     */
    protected FileDownloadManager downloadManager;
    /**
     * Assigned in loadData from the activity's base context, so the FileDownloadManager built in
     * onCreateView gets whatever this field holds at that moment.
     */
    protected Context context;
    protected Lesson lesson;
    /**
     * Never left null after loadData: it is an empty Course when the feed has no "course" entry,
     * so course.getTitle() can always be called.
     */
    protected Course course;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Built after super.onCreateView, which supplies the view that loadData later searches for
        // buttons and lists.
        downloadManager = new FileDownloadManager(context);
        return view;
    }

    @Override
    public void loadData()
    {
        context = this.getActivity().getBaseContext();
        
        // Expects extraConfig "data" to be a map holding an "item" map for the lesson and,
        // optionally, a "course" map; both casts are unchecked.
        Map<String, Object> feedItems = (Map<String, Object>)extraConfig.get("data");

        lesson = Lesson.instantiate((Map<String, Object>)feedItems.get("item"));

        if (feedItems.containsKey("course")) {
            course = Course.instantiate((Map<String, Object>) feedItems.get("course"));
        }
        else {
            course = new Course();
        }

        setHeaderTitle(lesson.getName());

        String listenTitle = AppConfig.getInstance().getTranslatedText("Listen");
        // Html.fromHtml turns any HTML entities in the configured icon string into real characters
        // before the label is built.
        String listenIcon = Html.fromHtml(AppConfig.getInstance().getString("app.listenIcon")).toString();
        // The label is icon + space + upper-cased title. The span over indices 0 to 2 gives the
        // first two characters the icon font; for a one-character icon "X" and title "Listen", the
        // text is "X LISTEN" and the span covers "X ".
        SpannableString listenBtnText = new SpannableString(listenIcon + " " + listenTitle.toUpperCase());
        listenBtnText.setSpan(new CustomTypefaceSpan(CustomFont.getFontAwesome(getActivity())),
                0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Button listenBtn = (Button)view.findViewById(R.id.listenBtn);
        listenBtn.setText(listenBtnText);

        String downloadTitle = AppConfig.getInstance().getTranslatedText("Download");
        // Built the same way as the listen label: icon font on the first two characters, then the
        // translated title in upper case.
        String downloadIcon = Html.fromHtml(AppConfig.getInstance().getString("app.downloadIcon")).toString();
        SpannableString downloadBtnText = new SpannableString(downloadIcon + " " + downloadTitle.toUpperCase());
        downloadBtnText.setSpan(new CustomTypefaceSpan(CustomFont.getFontAwesome(getActivity())),
                0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Button downloadBtn = (Button)view.findViewById(R.id.downloadBtn);
        downloadBtn.setText(downloadBtnText);

        String shareTitle = AppConfig.getInstance().getTranslatedText("Share");
        // Same icon-plus-title construction, using the share icon and the translated "Share".
        String shareIcon = Html.fromHtml(AppConfig.getInstance().getString("app.shareIcon")).toString();
        SpannableString shareBtnText = new SpannableString(shareIcon + " " + shareTitle.toUpperCase());
        shareBtnText.setSpan(new CustomTypefaceSpan(CustomFont.getFontAwesome(getActivity())),
                0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Button shareBtn = (Button)view.findViewById(R.id.shareBtn);
        shareBtn.setText(shareBtnText);

        TextView summaryText = (TextView)view.findViewById(R.id.summary);
        summaryText.setText(AppConfig.getInstance().getTranslatedText("Summary").toUpperCase());

        TextView description = (TextView)view.findViewById(R.id.description);
        String descriptionText = lesson.getDescription();

        // Description text is HTML. When it is null, the description view keeps whatever text the
        // layout gave it.
        if (descriptionText != null) {
            description.setText(Html.fromHtml(descriptionText));
        }

        // Must run before the adapter is created, because the adapter wraps this same list and the
        // click handler reads it by position.
        createDownloadMenuData();

        downloadMenu = (ListView)view.findViewById(R.id.downloadList);
        downloadsMenuAdapter = new DownloadsMenuAdapter();

        downloadMenu.setAdapter(downloadsMenuAdapter);

        downloadMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int pos, long id)
            {
                // if the permission to write hasn't been granted already, request it
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // A tap without write permission only asks for it and does nothing else. The
                    // answer comes back to onRequestPermissionsResult under PERMISSIONS_DOWNLOAD,
                    // and the user must tap the row again.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_DOWNLOAD);
                }
                else {
                    // Positions line up with downloadMenuData because getView builds row N from
                    // element N; position 0 is the audio row.
                    final Map<String, String> item = downloadMenuData.get(pos);

                    if (item.get("type").equalsIgnoreCase("audio")) {
                        String audioUrl = lesson.getAudioUrl();

                        // Relative paths get app.baseUrl in front. For example, "/audio/l1.mp3"
                        // becomes baseUrl + "/audio/l1.mp3". Both "http" and "https" URLs pass
                        // through unchanged because each starts with "http".
                        if (!audioUrl.startsWith("http")) {
                            audioUrl = AppConfig.getInstance().getString("app.baseUrl") + audioUrl;
                        }

                        final String url = audioUrl;

                        // The checks run in this order: active download, copy in the course
                        // folder, general download record, then new download. So a lesson that is
                        // downloading always gets the cancel dialog first.
                        if (BaseDownloadManager.getInstance(context).isDownloading(audioUrl)) {
                            // show alert asking if user wants to cancel the download
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is built on the UI thread.
                                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                                            .setTitle(AppConfig.getInstance(context).getTranslatedText("Cancel Download"))
                                            .setMessage(AppConfig.getInstance(context).getTranslatedText("Do you want to cancel this download?"))
                                            .setPositiveButton(AppConfig.getInstance(context).getTranslatedText("Yes"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Cancels through the operation's download id only
                                                    // if the queue still holds it, then removes the
                                                    // queue entry for the URL in either case.
                                                    DownloadOperation operation = BaseDownloadManager.getInstance(context).getFromQueue(url);
                                                    if (operation != null) {
                                                        downloadManager.cancelDownload(operation.getDownloadId());
                                                    }
                                                    BaseDownloadManager.getInstance(context).removeFromQueue(url);
                                                }
                                            })
                                            .setNegativeButton(AppConfig.getInstance(context).getTranslatedText("No"), new DialogInterface.OnClickListener() {
                                                // "No" only dismisses the dialog, so the download
                                                // keeps running.
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                        else if (BaseDownloadManager.getInstance(context).courseAudioLessonExists(course.getTitle(), lesson.getAudioFile())) {
                            // if it already exists, then delete it
                            BaseDownloadManager.getInstance(context).deleteCourseAudioFile(course.getTitle(), lesson.getAudioFile());

                            // Relabels the tapped row so the next tap starts a fresh download
                            // instead of deleting again.
                            TextView label = (TextView) view.findViewById(R.id.label);
                            label.setText(AppConfig.getInstance().getTranslatedText("Lesson Audio"));
                        }
                        else if (BaseDownloadManager.getInstance(context).downloadExists(audioUrl)) {
                            // if it already exists, then delete it
                            DownloadInfo downloadEntry = BaseDownloadManager.getInstance(context).getEntry(audioUrl,
                                    BaseDownloadManager.DOWNLOADS);
                            // Removes the record found in the DOWNLOADS list for this URL, then
                            // resets the row label as the branch above does.
                            BaseDownloadManager.getInstance(context).removeDownload(downloadEntry);

                            TextView label = (TextView) view.findViewById(R.id.label);
                            label.setText(AppConfig.getInstance().getTranslatedText("Lesson Audio"));
                        }
                        else {
                            // if not connected to network, stop here
                            if (!NetworkHelper.isOnline(context)) {
                                // The alert is shown on the UI thread. The return below also skips
                                // the analytics hit at the end of the audio branch.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NetworkHelper.showNetworkRequiredAlert(getActivity());
                                    }
                                });

                                return;
                            }

                            String titleField = null;

                            // Any non-null "titleField" in extraConfig makes the lesson name the
                            // download title; otherwise the title passed is null.
                            if (extraConfig.get("titleField") != null) {
                                titleField = lesson.getName();
                            }

                            DownloadInfo downloadInfo = new DownloadInfo();
                            // Stores the lesson with the download record so the saved entry
                            // carries its lesson data.
                            downloadInfo.setData(lesson);

                            // The screen is kept on while the audio download runs, until its row
                            // shows it ended. This flag is also set again in getView when a row is
                            // rebound to an active download.
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            // start the download and show its progress in the tapped row
                            final DownloadOperation newDownload = downloadManager.startDownload(audioUrl, titleField, downloadInfo);

                            // Progress goes to the row view that was tapped. At 100,
                            // updateDownloadProgress clears the keep-screen-on flag and relabels
                            // the row "Remove Download".
                            newDownload.attachListener(context, new DownloadOperation.DownloadOperationListener() {
                                @Override
                                public void onProgress(int progress) {
                                    updateDownloadProgress(view, progress);
                                }
                            });
                        }

                        // Reached after every audio branch except the offline return, including
                        // when only the cancel dialog was shown. In this tracker API, "&cd" sets
                        // the screen name, so each tap is sent as a "download" screen view.
                        if (AppConfig.getInstance().getString("app.googleAnalyticsId")
                                != null) {
                            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
                            Tracker t = googleAnalytics.getTracker(AppConfig.getInstance()
                                    .getString("app.googleAnalyticsId"));
                            t.set("&cd", "download");
                            t.send(MapBuilder.createAppView().build());
                        }
                    }
                    else {
                        // if not connected to network, stop here
                        if (!NetworkHelper.isOnline(context)) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NetworkHelper.showNetworkRequiredAlert(getActivity());
                                }
                            });

                            return;
                        }

                        // Resource rows carry their own URL, which gets the same base-URL
                        // prefixing as the lesson audio.
                        String resUrl = item.get("url");

                        if (!resUrl.startsWith("http")) {
                            resUrl = AppConfig.getInstance().getString("app.baseUrl") + resUrl;
                        }

                        final String url = resUrl;

                        // The local file name comes from the full, prefixed URL.
                        String filename = BaseDownloadManager.prepFilename(resUrl);

                        // The spinner and percentage are shown at once, before the task reports
                        // any progress.
                        view.findViewById(R.id.actionButtonProgress).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.actionButtonPerc).setVisibility(View.VISIBLE);

                        // download the resource and open it when done
                        AsyncFileDownloader downloader = new AsyncFileDownloader(
                                new AsyncFileDownloader.ProgressListener() {
                                    @Override
                                    public void setProgress(Integer progress)
                                    {
                                        // Progress arrives as a whole percent; 42 is shown as
                                        // "42%".
                                        TextView perc = (TextView)view.findViewById(R.id.actionButtonPerc);
                                        perc.setText(progress + "%");
                                    }

                                    @Override
                                    public void resetProgress()
                                    {
                                        // Clears the text and hides the spinner; the percentage
                                        // view stays visible but empty.
                                        TextView perc = (TextView)view.findViewById(R.id.actionButtonPerc);
                                        perc.setText("");
                                        view.findViewById(R.id.actionButtonProgress).setVisibility(View.GONE);
                                    }
                                },
                                new AsyncFileDownloader.DownloadListener() {
                                    @Override
                                    public void onComplete(String path) {
                                        // Clears the row's indicators the same way as
                                        // resetProgress, then hands the saved file path to
                                        // displayFile to open it.
                                        TextView perc = (TextView)view.findViewById(R.id.actionButtonPerc);
                                        perc.setText("");
                                        view.findViewById(R.id.actionButtonProgress).setVisibility(View.GONE);

                                        displayFile(path);
                                    }
                                });

                        // The task takes three arguments in this order: source URL, target
                        // directory, file name.
                        downloader.execute(resUrl, BaseDownloadManager.getInstance(context)
                                .getDownloadPath(), filename);

                        // Sends the same "download" screen view as the audio branch, but only once
                        // a resource download has been started.
                        if (AppConfig.getInstance().getString("app.googleAnalyticsId")
                                != null) {
                            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
                            Tracker t = googleAnalytics.getTracker(AppConfig.getInstance()
                                    .getString("app.googleAnalyticsId"));
                            t.set("&cd", "download");
                            t.send(MapBuilder.createAppView().build());
                        }
                    }
                }
            }
        });

        // Captured so the listen handler can call addFragmentToStack on this controller rather
        // than on the anonymous listener.
        final ProgramDetailFragmentController controller = this;

        listenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored when the lesson has no audio entries.
                if (lesson.getAudio() != null && lesson.getAudio().size() > 0) {
                    String url = lesson.getAudioUrl();

                    if (!url.startsWith("http")) {
                        url = AppConfig.getInstance().getString("app.baseUrl") + url;
                    }

                    Map<String, Object> config = new HashMap<String, Object>();

                    // Playback prefers the copy in the course folder, then a general downloaded
                    // file, and streams the remote URL only when the device is online.
                    if (BaseDownloadManager.getInstance(context).courseAudioLessonExists(
                            course.getTitle(), lesson.getAudioFile())) {
                        // if it exists, then set the URL to the path to the file
                        config.put("url", BaseDownloadManager.getInstance().getCourseAudioPath(
                                course.getTitle(), lesson.getAudioFile()));
                    }
                    else if (BaseDownloadManager.getInstance(context).downloadExists(url)) {
                        // if it exists, then set the URL to the path to the file
                        config.put("url", BaseDownloadManager.getInstance().getFullPath(url));
                    }
                    else {
                        // if not connected to network, stop here
                        if (!NetworkHelper.isOnline(context)) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NetworkHelper.showNetworkRequiredAlert(getActivity());
                                }
                            });

                            return;
                        }

                        config.put("url", url);
                    }

                    // These keys make up the config read by the media player screen: the source
                    // URL, audio id, type, and the title and subtitle to show while playing.
                    config.put("audioFileId", lesson.getAudioId());
                    config.put("type", "audio");
                    config.put("playingTitle", lesson.getName());
                    config.put("playingText", "");

                    // The player screen is looked up by the name stored in the mediaplayer_screen
                    // string resource, and it keeps this screen's header title.
                    BaseScreenFragment fragment = BaseScreenFragment.instantiate(getActivity().getBaseContext(),
                            null, (getResources().getString(R.string.mediaplayer_screen)), config, null);
                    fragment.setHeaderTitle(headerTitle);
                    controller.addFragmentToStack(fragment);
                }
            }
        });

        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggled before notifyDataSetChanged so that getCount, used in the loop below,
                // already reflects the new state.
                menuExpanded = !menuExpanded;
                downloadsMenuAdapter.notifyDataSetChanged();

                if (menuExpanded) {
                    downloadMenu.setVisibility(View.VISIBLE);

                    int totalHeight = 0;

                    // Each row is inflated and measured with unspecified size (measure(0, 0)) to
                    // get its natural height.
                    for (int i = 0; i < downloadsMenuAdapter.getCount(); i++) {
                        View listItem = downloadsMenuAdapter.getView(i, null, downloadMenu);
                        listItem.measure(0, 0);
                        totalHeight += listItem.getMeasuredHeight();
                    }

                    ViewGroup.LayoutParams params = downloadMenu.getLayoutParams();
                    // The list height is set to fit every row, so the whole menu shows at once.
                    // For example, 3 rows of 48px with a 1px divider give 144 + 1 × 2 = 146. When
                    // expanded there is at least the audio row, so count - 1 is never negative.
                    params.height = totalHeight + (downloadMenu.getDividerHeight() * (downloadMenu.getCount() - 1));
                    downloadMenu.setLayoutParams(params);
                    downloadMenu.requestLayout();
                }
                else {
                    // GONE also frees the space the list took up in the layout.
                    downloadMenu.setVisibility(View.GONE);
                }
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing only works when the lesson has audio; it sends the absolute audio URL as
                // plain text through the system chooser.
                if (lesson.getAudio() != null && !lesson.getAudio().isEmpty()) {
                    String url = lesson.getAudioUrl();

                    if (!url.startsWith("http")) {
                        url = AppConfig.getInstance().getString("app.baseUrl") + url;
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    if (url != null) {
                        if (!url.startsWith("http")) {
                            url = AppConfig.getInstance().getString("app.baseUrl") + url;
                        }

                        // The chooser title "Share" is passed as a literal, not through the
                        // translated-text lookup the buttons use.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                        startActivity(Intent.createChooser(shareIntent, "Share"));
                    }
                }
            }
        });
    }

    /**
     * Draws one download's progress into the given row. Below 100 it makes the spinner and
     * percentage visible and updates the text. At 100 or above it hides the spinner, clears the
     * text, drops the keep-screen-on flag and relabels the row "Remove Download" so the next tap
     * deletes the file.
     */
    protected void updateDownloadProgress(final View view, int progress)
    {
        TextView perc = (TextView)view.findViewById(R.id.actionButtonPerc);

        if (progress < 100) {
            // show the progress indicator and the percentage value
            if (view.findViewById(R.id.actionButtonProgress)
                    .getVisibility() != View.VISIBLE) {
                view.findViewById(R.id.actionButtonProgress)
                        .setVisibility(View.VISIBLE);
            }

            if (perc.getVisibility() != View.VISIBLE) {
                perc.setVisibility(View.VISIBLE);
            }

            perc.setText(progress + "%");
            // Forces a redraw of the percentage text.
            perc.invalidate();
        } else {
            perc.setText("");

            view.findViewById(R.id.actionButtonProgress)
                    .setVisibility(View.GONE);

            // Progress callbacks can arrive after the fragment has left its activity, so the
            // window flag is only cleared while an activity is attached.
            if (getActivity() != null) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            TextView label = (TextView) view.findViewById(R.id.label);
            label.setText(AppConfig.getInstance().getTranslatedText(
                    "Remove Download"));
        }
    }

    protected void createDownloadMenuData()
    {
        // Cleared first so that repeated calls rebuild the list instead of adding duplicate rows.
        downloadMenuData.clear();
        Map<String, String> download = new HashMap<String, String>();
        String url = lesson.getAudioUrl();

        // Checks the lesson's audio URL as stored, before any base-URL prefixing, to choose the
        // first row's title.
        if (BaseDownloadManager.getInstance(context).downloadExists(url)) {
            download.put("title", AppConfig.getInstance().getTranslatedText("Remove Download"));
        }
        else {
            download.put("title", AppConfig.getInstance().getTranslatedText("Lesson Audio"));
        }

        // The audio row is always added first, and the click handler and getView depend on it
        // being at index 0.
        download.put("type", "audio");
        downloadMenuData.add(download);

        // Adds one row per lesson resource, each with its name as the label and its own URL.
        for (MediaItem resource : lesson.getResources()) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("title", resource.getName());
            item.put("url", resource.getUrl());
            item.put("type", "resource");
            downloadMenuData.add(item);
        }
    }

    /**
     * Builds download-menu rows from downloadMenuData. The row count is zero while the menu is
     * collapsed.
     */
    protected class DownloadsMenuAdapter extends ArrayAdapter<Map<String, String>>
    {
        public DownloadsMenuAdapter()
        {
            super(context, R.layout.download_item, downloadMenuData);
        }

        @Override
        public int getCount()
        {
            // When the menu is collapsed the list reports no rows, even though the data stays
            // filled.
            return !menuExpanded ? 0 : downloadMenuData.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so a listener
            // attached below belongs to the row returned now.
            final LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Map<String, String> item = downloadMenuData.get(position);
            final ViewGroup rowView = (ViewGroup) inflater.inflate(
                    R.layout.download_item, parent, false);
            final TextView label = (TextView)rowView.findViewById(R.id.label);
            label.setText(item.get("title"));

            // Only the audio row reflects download state; resource rows show just their title.
            if (position == 0) {
                String url = lesson.getAudioUrl();

                if (!url.startsWith("http")) {
                    url = AppConfig.getInstance().getString("app.baseUrl") + url;
                }

                final String finalUrl = url;

                // When the list is redrawn during an audio download, this shows the indicators
                // again and reattaches the progress listener to the new row view, so updates land
                // in the row that is on screen.
                if (BaseDownloadManager.getInstance(context).isDownloading(finalUrl)) {
                    final DownloadOperation operation = BaseDownloadManager.getInstance()
                            .getFromQueue(finalUrl);

                    if (operation != null) {
                        rowView.findViewById(R.id.actionButtonProgress).setVisibility(View.VISIBLE);
                        rowView.findViewById(R.id.actionButtonPerc).setVisibility(View.VISIBLE);

                        // The keep-screen-on flag is set again here because the row may be rebuilt
                        // while the download is still running.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        operation.attachListener(context, new DownloadOperation.DownloadOperationListener() {
                            @Override
                            public void onProgress(int progress) {
                                updateDownloadProgress(rowView, progress);
                            }
                        });
                    }
                }
                else if (BaseDownloadManager.getInstance(context).courseAudioLessonExists(course.getTitle(), lesson.getAudioFile())) {
                    label.setText(AppConfig.getInstance().getTranslatedText("Remove Download"));
                }
                else if (BaseDownloadManager.getInstance(context).downloadExists(finalUrl)) {
                    label.setText(AppConfig.getInstance().getTranslatedText("Remove Download"));
                }
            }

            return rowView;
        }
    }

    /**
     * Request code passed to requestPermissions when a download row is tapped, and matched in
     * onRequestPermissionsResult.
     */
    public final int PERMISSIONS_DOWNLOAD = 1001;

    // Permission stuff
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only PERMISSIONS_DOWNLOAD is matched; any other request code falls through the switch
        // with no effect.
        switch (requestCode) {
            case PERMISSIONS_DOWNLOAD: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                // Neither the granted nor the refused result starts a download; the user has to
                // tap the row again after granting.
                return;
            }
        }
    }
}
