/*
 * Downloads a file for a DownloadInfo, queues it with BaseDownloadManager and, when the file is
 * kept, adds it there as a download entry. startDownload connects an AsyncFileDownloader to
 * listeners that write into the static progress map. The static downloads map holds running
 * downloaders by the same id, which is what getDownloadProgress and cancelDownload look up.
 * Because both maps and the id counter are static, every instance sees the same downloads.
 */
package com.bradabex.codebase.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bradabex.codebase.BaseDownloadManager;
import com.bradabex.codebase.DownloadOperation;
import com.bradabex.codebase.model.DownloadInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs downloads in the background with AsyncFileDownloader and keeps their progress by id, shared
 * by every instance. A lesson's audio goes to BaseDownloadManager.getFullPath(url); a course's
 * audio archive is unpacked into the course folder.
 */
public class FileDownloadManager {

    protected static long lastDownloadId = 0;
    protected static final Map<Long, Integer> progress = new HashMap<Long, Integer>();
    protected static final Map<Long, AsyncFileDownloader> downloads = new HashMap<Long, AsyncFileDownloader>();

    protected Context context;

    public FileDownloadManager(Context context) {
        this.context = context;
    }

    public DownloadOperation startDownload(final String url, String title, final DownloadInfo info) {
        final BaseDownloadManager manager = BaseDownloadManager.getInstance(context);
        // Ids start at 1 and rise by one per download within the process; they are the keys of
        // both maps.
        final long id = ++lastDownloadId;
        final boolean course = info.getType().equalsIgnoreCase("course");
        // A course downloads into its own subfolder, such as downloadPath + "Intro/" for the title
        // "Intro"; a lesson goes straight into the download path.
        final String folder = course ? manager.getDownloadPath() + title + "/" : manager.getDownloadPath();
        final String filename = BaseDownloadManager.prepFilename(url);
        final DownloadOperation operation = new DownloadOperation(url, id, info, null, Uri.fromFile(new File(folder + filename)));

        // Set to 0 at the start so that a query before the first update reads 0 rather than the
        // 100 given for unknown ids.
        progress.put(id, 0);
        AsyncFileDownloader downloader = new AsyncFileDownloader(new AsyncFileDownloader.ProgressListener() {
            @Override
            public void setProgress(Integer value) {
                progress.put(id, value);
            }

            @Override
            public void resetProgress() {
            }
        }, new AsyncFileDownloader.DownloadListener() {
            @Override
            public void onComplete(String path) {
                downloads.remove(id);
                // a failed download ends in onCancel, so the file here came in whole
                boolean arrived = new File(path).exists();
                progress.put(id, 100);
                // A lesson skips unpacking; a course counts only if its archive unpacks, and only
                // then is the entry added.
                if (arrived && (!course || unpack(new File(path), folder))) {
                    manager.addEntry(url, BaseDownloadManager.DOWNLOADS, info);
                } else {
                    new File(path).delete();
                }
                // Runs whether the file was kept or deleted.
                operation.downloadComplete();
            }

            @Override
            public void onCancel() {
                downloads.remove(id);
                // A cancelled download also reads as 100, so anything polling sees it as ended.
                progress.put(id, 100);
            }
        });
        // Registered before execute so that cancelDownload can find the downloader as soon as this
        // method returns.
        downloads.put(id, downloader);
        manager.addToQueue(operation);
        downloader.execute(url, folder, filename);
        return operation;
    }

    /**
     * 0 to 100 for that download; 100 once it has ended.
     */
    public int getDownloadProgress(long id) {
        Integer value = progress.get(id);
        return value != null ? value : 100;
    }

    public void cancelDownload(long id) {
        AsyncFileDownloader downloader = downloads.get(id);
        if (downloader != null) {
            downloader.cancel(true);
        }
    }

    /**
     * Unpacks the archive into the folder by the entries' file names, then deletes the archive.
     */
    protected boolean unpack(File archive, String folder) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the last name segment of the entry is kept, so "audio/part1.mp3" lands as
                // folder/part1.mp3, and entries with the same name overwrite each other.
                try (OutputStream out = new FileOutputStream(new File(folder, new File(entry.getName()).getName()))) {
                    int count;
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("download", "error unpacking course audio", e);
            return false;
        } finally {
            // The archive is deleted in every case, whether unpacking succeeded or not.
            archive.delete();
        }
    }
}
