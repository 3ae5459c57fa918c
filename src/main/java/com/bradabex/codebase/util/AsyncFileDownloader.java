package com.bradabex.codebase.util;

import android.os.AsyncTask;
import android.util.Log;

import com.bradabex.codebase.BaseDownloadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads info[0] into the file path info[1] + info[2], reports percent progress and tells the
 * queue and listener when it ends.
 */
public class AsyncFileDownloader extends AsyncTask<String, Integer, String> {

    protected DownloadListener listener;
    protected ProgressListener actionButton;
    protected String downloadUrl;

    public AsyncFileDownloader(ProgressListener actionButton, DownloadListener listener) {
        super();
        this.actionButton = actionButton;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... info) {
        try {
            downloadUrl = info[0];
            URL url = new URL(info[0]);
            String path = info[1];
            File pathDir = new File(path);
            // The target folder must exist before the FileOutputStream opens.
            pathDir.mkdirs();
            Log.i("download", "starting download: " + downloadUrl);
            String filename = info[2];

            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            // The path and the name are joined with no separator, so the path must end with one.
            try (InputStream input = new BufferedInputStream(url.openStream());
                 OutputStream output = new FileOutputStream(path + filename)) {

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // A cancelled task stops reading; onCancelled then deletes the partial file.
                while (!isCancelled() && (count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress, when the server gave the length
                    if (fileLength > 0) {
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
                output.flush();
            }

        } catch (Exception e) {
            Log.e("download", "error writing download", e);
            // A failed download ends as a cancelled one: the listener gets onCancel and the
            // missing or partial file is deleted, so onComplete only hands on whole files.
            cancel(false);
        }
        return info[1] + info[2];
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        actionButton.setProgress(0);

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        actionButton.setProgress(progress[0]);
    }

    @Override
    protected void onCancelled(String result) {
        actionButton.resetProgress();
        listener.onCancel();
        // Leaves the queue so the same URL can be queued again.
        if (downloadUrl != null) {
            BaseDownloadManager.getInstance().removeFromQueue(downloadUrl);
        }
        try {
            // try to delete partial file
            File file = new File(result);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e("download", "error deleting cancelled file: " + result, e);
        }
    }

    @Override
    protected void onPostExecute(String result) {

        // Leaves the queue, as onCancelled does after a cancel or a failure.
        if (downloadUrl != null) {
            BaseDownloadManager.getInstance().removeFromQueue(downloadUrl);
        }

        actionButton.resetProgress();
        if (listener != null) {
            listener.onComplete(result);
        }
    }

    public void setProgressListener(ProgressListener actionButton) {
        this.actionButton = actionButton;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public static class DownloadListener {

        public void onComplete(String filename) {

        }

        public void onCancel() {

        }
    }

    public interface ProgressListener {

        void setProgress(Integer value);

        void resetProgress();
    }

}
