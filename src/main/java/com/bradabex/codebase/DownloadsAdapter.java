/*
 * Backs the downloads list. Rows come first from the manager's DOWNLOADS group, then from
 * operations still in the manager's queue, and an empty list shows a single "No Downloads"
 * placeholder row. Rows whose operation is currently downloading are kept in cachedRows by
 * position and get a progress listener. Each progress report updates the percent label on those
 * row views. A report of 100 drops the cache entry and reloads the list so the row is rebuilt as
 * finished.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bradabex.codebase.model.Course;
import com.bradabex.codebase.model.DownloadInfo;
import com.bradabex.codebase.model.Lesson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadsAdapter extends ArrayAdapter<DownloadInfo> {

    protected List<DownloadInfo> data = new ArrayList<>();
    protected Context context;
    protected Map<String, Object> config;
    protected Handler handler;

    public int counter = 0;

    /**
     * Maps a list position to every row view built for it while its download runs. getView can
     * build more than one view per position, so each one is kept and updated.
     */
    public Map<Integer, List<ListViewRow>> cachedRows = new HashMap<>();

    public DownloadsAdapter(Context context, DownloadsFragmentController fragment, Map<String, Object> config, List<DownloadInfo> dataContainer) {
        super(context, R.layout.list_download_right, dataContainer);

        this.context = context;
        this.config = config;
        // The adapter keeps the same list object the ArrayAdapter superclass was given, so
        // reloadDownloads refills it in place rather than replacing it.
        data = dataContainer;
        handler = new Handler(context.getMainLooper());

        reloadDownloads();
    }

    protected void reloadDownloads() {
        List<DownloadInfo> items = BaseDownloadManager.getInstance(context).getByGroup(BaseDownloadManager.DOWNLOADS);

        data.clear();
        data.addAll(items);

        notifyDataSetChanged();
    }

    protected void updateDownloadProgress(int position, int progress) {
        // At 100 the cache entry is dropped before the check below. Unless a new view was cached
        // in between, the loop is skipped and the reload alone redraws the row.
        if (progress >= 100) {
            cachedRows.remove(position);
            reloadDownloads();
        }

        if (cachedRows.containsKey(position) && cachedRows.get(position) != null) {
            for (ListViewRow rowView: cachedRows.get(position)) {

                if (rowView.getParent() == null) {

                }

                TextView progressLabel = (TextView) rowView.findViewById(R.id.actionButtonPerc);

                if (progress < 100) {
                    rowView.findViewById(R.id.progressView).setVisibility(View.VISIBLE);
                    rowView.findViewById(R.id.indicator).setVisibility(View.INVISIBLE);

                    if (rowView.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE) {
                        rowView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    }

                    if (progressLabel.getVisibility() != View.VISIBLE) {
                        progressLabel.setVisibility(View.VISIBLE);
                    }

                    progressLabel.setText(progress + "%");
                    progressLabel.invalidate();
                } else {
                    rowView.findViewById(R.id.progressView).setVisibility(View.INVISIBLE);
                    rowView.findViewById(R.id.indicator).setVisibility(View.VISIBLE);

                    // replace cell
                    reloadDownloads();
                }
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DownloadInfo info = getItem(position);

        DownloadOperation op = null;

        if (info != null && info.getOperation() != null) {
            op = info.getOperation();
        }

        Map<String, Object> rowConfig = new HashMap<>();
        rowConfig.putAll(config);

        Map<String, Object> data = null;

        if (info != null) {
            data = info.getDataMap();

            if (info.getType().equalsIgnoreCase("course")) {
                // The course style is set on a per-row copy, so the shared config map is left
                // unchanged for other rows.
                rowConfig.put("tableCellStyle", "download_sub");
            }
        }

        final ListViewRow rowView = ListViewRowFactory.createRowView(getContext(), rowConfig, data, parent, position);


        if (info != null) {
            TextView label = (TextView) rowView.findViewById(R.id.label);

            if (!info.getType().equalsIgnoreCase("course")) {
                label.setText(((Lesson) info.getData()).getName());
            } else {
                label.setText(((Course) info.getData()).getTitle());
                TextView sublabel = (TextView) rowView.findViewById(R.id.sublabel);
                sublabel.setText(AppConfig.getInstance(context).getTranslatedText("Full Study"));
            }
        }
        if (info == null) {
            TextView label = (TextView) rowView.findViewById(R.id.label);
            if (label != null) {
                label.setText(AppConfig.getInstance().getTranslatedText("No Downloads"));
            }
            rowView.setIndicatorText("");
            rowView.findViewById(R.id.progressView).setVisibility(View.INVISIBLE);
        } else if (op != null && BaseDownloadManager.getInstance(context).isDownloading(op.getUrl())) {
            rowView.findViewById(R.id.progressView).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.indicator).setVisibility(View.INVISIBLE);

            final int finalPosition = position;

            if (!cachedRows.containsKey(finalPosition) || cachedRows.get(finalPosition) == null) {
                cachedRows.put(finalPosition, new ArrayList<ListViewRow>());
            }

            cachedRows.get(finalPosition).add(rowView);

            // Attaching replaces the operation's earlier listener, so progress now goes to this
            // position; the position is captured as final for the callback.
            op.attachListener(context, new DownloadOperation.DownloadOperationListener() {
                @Override
                public void onProgress(int progress) {
                    updateDownloadProgress(finalPosition, progress);
                }
            });
        } else {
            rowView.findViewById(R.id.progressView).setVisibility(View.INVISIBLE);
            rowView.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    @Override
    public int getCount() {
        int queueSize = BaseDownloadManager.getInstance().getQueue().size();
        // The count is saved items plus queued operations, but never below 1, so the placeholder
        // row has a slot. For example, 0 saved and 0 queued gives 1, while 3 saved and 2 queued
        // gives 5.
        return (data.size() + queueSize) == 0 ? 1 : (data.size() + queueSize);
    }

    @Override
    public DownloadInfo getItem(int position) {
        int queueSize = BaseDownloadManager.getInstance().getQueue().size();

        DownloadInfo info = null;

        // Positions index saved items first, then queue entries offset by data.size(). For
        // example, with 3 saved items, position 4 is queue entry 1. A position past both, such as
        // the placeholder's, returns null.
        if (position < data.size()) {
            info = data.get(position);
        } else if (position < data.size() + queueSize) {
            DownloadOperation operation = BaseDownloadManager.getInstance().getQueue().get(position - data.size());
            info = operation.getInfo();
            info.setOperation(operation);
        }


        return info;
    }

}
