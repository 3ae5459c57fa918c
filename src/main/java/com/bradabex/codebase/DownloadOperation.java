/*
 * Ties one download (its URL, download-manager id, info record, button and local file URI) to a
 * listener that receives percent progress. attachListener does one of two things. If the URL is
 * downloading, it starts a ProgressRunnable that polls the file download manager every 500 ms on
 * the main looper. Otherwise it reports 100 at once. downloadComplete stops polling and reports
 * 100. Attaching a new listener first stops the previous poller, so only the newest runnable keeps
 * rescheduling.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bradabex.codebase.model.DownloadInfo;
import com.bradabex.codebase.util.FileDownloadManager;

public class DownloadOperation {

    protected ActionButtonView button;
    protected Uri localUri;
    protected DownloadInfo info;
    protected long downloadId;
    protected String url;
    protected ProgressRunnable progressRunnable;

    protected DownloadOperationListener listener;

    public DownloadOperation(String url, long downloadId, DownloadInfo info, ActionButtonView button, Uri localUri) {
        this.url = url;
        this.downloadId = downloadId;
        this.button = button;
        this.localUri = localUri;
        this.info = info;
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public String getUrl() {
        return url;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public ActionButtonView getButton() {
        return button;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public void attachListener(Context context, DownloadOperationListener listener) {
        this.listener = listener;

        // Stopping the old poller first keeps two runnables from both reporting to the listener
        // after a reattach.
        if (progressRunnable != null) {
            progressRunnable.stopExecuting();
        }

        if (BaseDownloadManager.getInstance(context).isDownloading(url)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            progressRunnable = new ProgressRunnable(context);
            mainHandler.post(progressRunnable);
        } else {
            // A URL that is not in progress is treated as finished, so the new listener
            // immediately receives 100.
            listener.onProgress(100);
        }
    }

    public void downloadComplete() {
        if (progressRunnable != null) {
            progressRunnable.stopExecuting();
        }
        if (listener != null) {
            listener.onProgress(100);
        }
    }

    protected class ProgressRunnable implements Runnable {

        /**
         * Cleared to end polling. It is volatile so that a write from another thread is visible to
         * run.
         */
        protected volatile boolean execute = true;

        protected Handler mainHandler;
        protected FileDownloadManager downloadManager;

        protected ProgressRunnable(Context context) {
            downloadManager = new FileDownloadManager(context);
            mainHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            if (listener != null) {
                int progress = downloadManager.getDownloadProgress(downloadId);
                if (listener != null) {
                    listener.onProgress(progress);

                    // Reaching 100 ends the loop after this final report. For example, a reading
                    // of 99 reschedules in 500 ms, but 100 does not.
                    if (progress >= 100) {
                        execute = false;
                    }
                } else {
                    // stop polling when no listener is bound
                    execute = false;
                }


                if (execute) {
                    mainHandler.postDelayed(this, 500);
                }
            }
        }

        public void stopExecuting() {
            execute = false;
        }
    }

    public interface DownloadOperationListener {
        void onProgress(int progress);
    }

}
