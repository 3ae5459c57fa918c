/*
 * Manages downloaded media in a folder named after the app on external storage. Each download is
 * recorded as an entry in the inherited BookmarkManager store under the downloads list. An
 * in-memory queue of DownloadOperation objects, matched by URL ignoring case, tracks downloads in
 * progress. Each course gets a folder named by its title, holding feed.txt and its audio files.
 * Lesson audio sits at the root under a name derived from its URL.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.bradabex.codebase.model.Course;
import com.bradabex.codebase.model.CourseFeed;
import com.bradabex.codebase.model.DownloadInfo;
import com.bradabex.codebase.model.Lesson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BaseDownloadManager extends BookmarkManager {

    public static String DOWNLOADS = "downloads";

    /**
     * Singleton; getInstance() returns null until getInstance(Context) has run.
     */
    protected static BaseDownloadManager instance;

    protected List<DownloadOperation> queue = new ArrayList<>();

    protected BaseDownloadManager(Context c) {
        super(c);
    }

    public static BaseDownloadManager getInstance() {

        return instance;

    }

    public static BaseDownloadManager getInstance(Context c) {
        if (instance == null) {
            instance = new BaseDownloadManager(c);
        }
        return instance;
    }

    /**
     * Always ends with a slash. With an app_name of Demo, it is the external storage root followed
     * by /Demo/.
     */
    public String getDownloadPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_name) +"/";
    }

    public static String prepFilename(String filename) {
        return filename.replace("/", "-")
                .replace(" ", "")
                .replace(":", "")
                .replaceAll("\\?.*", "");
    }

    public String getFullPath(String url) {
        return getDownloadPath() + prepFilename(url);
    }

    /**
     * Canonical paths resolve .. and symlinks, so a course title like ../x is rejected. Requiring
     * the base plus a separator also rejects the base folder itself and sibling folders such as
     * Demo2. Any IOException counts as outside.
     */
    private boolean isInsideDownloadPath(File file) {
        try {
            String base = new File(getDownloadPath()).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True only when both the stored entry and the file exist.
     */
    public boolean downloadExists(String url) {
        File postDownload = new File(getFullPath(url));
        return getEntry(url, DOWNLOADS) != null && postDownload.exists();
    }

    /**
     * Deletes children depth-first, then the folder itself. The result only reports whether the
     * top folder was removed, and it is false for a missing path or a plain file.
     */
    protected boolean deleteDirectory(File path) {
        boolean ok = false;
        if (path.exists() && path.isDirectory()) {
            for (File f : path.listFiles()) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
            ok = path.delete();
        }
        return ok;
    }

    /**
     * A course is removed by deleting its title folder and is keyed by the course URL. A lesson is
     * removed by deleting its first audio file and is keyed by that audio URL. For a lesson
     * without audio, downloadUrl stays null and no file is touched. The result is whatever
     * removeEntry returns.
     */
    public boolean removeDownload(DownloadInfo info) {

        String downloadUrl = null;
        if (info.getType().equalsIgnoreCase("course")) {
            //remove whole folder
            Course course = (Course) info.getData();
            downloadUrl = course.getUrl();

            File dir = new File(BaseDownloadManager.getInstance(context).getDownloadPath() + course.getTitle());
            if (isInsideDownloadPath(dir)) {
                deleteDirectory(dir);
            }
        } else {
            Lesson lesson = (Lesson) info.getData();
            if (lesson.getAudio() != null && lesson.getAudio().size() > 0) {
                downloadUrl = lesson.getAudio().get(0).getUrl();
                File f = new File(getFullPath(downloadUrl));
                if (f.exists()) {
                    f.delete();
                }
            }
        }
        return removeEntry(downloadUrl, DOWNLOADS);
    }

    public List<DownloadOperation> getQueue() {
        return queue;
    }

    public void addToQueue(DownloadOperation op) {
        queue.add(op);
    }

    /**
     * Only one operation is removed per call; if several share the key, the last match found is
     * removed.
     */
    public void removeFromQueue(String key) {
        DownloadOperation downloadOperation = null;
        for (DownloadOperation op : queue) {
            if (key.equalsIgnoreCase(op.getUrl())) {
                downloadOperation = op;
            }
        }
        if (downloadOperation != null) {
            queue.remove(downloadOperation);
        }
    }

    public DownloadOperation getFromQueue(String key) {
        for (DownloadOperation op : queue) {
            if (key.equalsIgnoreCase(op.getUrl())) {
                return op;
            }
        }
        return null;
    }

    public boolean isDownloading(String key) {
        for (DownloadOperation op : queue) {
            if (key.equalsIgnoreCase(op.getUrl())) {
                return true;
            }
        }
        return false;
    }

    public boolean courseFeedExists(Course course) {
        String path = getDownloadPath() + course.getTitle() + "/feed.txt";
        File file = new File(path);
        return file.exists();
    }

    /**
     * The path is checked before mkdirs, so no folder is created outside the download root. An
     * existing feed.txt is overwritten, and write errors are only logged.
     */
    public void saveCourseFeed(CourseFeed feed) {
        String path = getDownloadPath() + feed.getCourse().getTitle();
        File dir = new File(path);
        File file = new File(path + "/feed.txt");
        if (!isInsideDownloadPath(file)) {
            Log.e("download", "error saving course download feed: invalid course folder");
            return;
        }
        dir.mkdirs();

        try {

            FileWriter fw = new FileWriter(file);
            fw.write(feed.toJson());
            fw.close();

        } catch (Exception e) {
            Log.e("download", "error saving course download feed", e);
        }
    }


    /**
     * Lines are joined without newlines before parsing. Returns null when the feed is missing,
     * resolves outside the root, or fails to read or parse.
     */
    public CourseFeed getCourseFeed(Course course) {
        CourseFeed courseFeed = null;
        if (courseFeedExists(course)) {
            try {

                String path = getDownloadPath() + course.getTitle() + "/feed.txt";
                if (!isInsideDownloadPath(new File(path))) {
                    return null;
                }
                BufferedReader br = new BufferedReader(new FileReader(path));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                courseFeed = CourseFeed.instantiate(sb.toString());

            } catch (Exception e) {
                Log.e("download", "error loading downloaded course feed", e);
            }
        }
        return courseFeed;
    }

    public boolean hasActiveDownloads(){
        return queue.size() > 0;
    }

    /**
     * The file name is used as given, without prepFilename.
     */
    public String getCourseAudioPath(String courseTitle, String fileName) {
        return getDownloadPath() + courseTitle + "/" + fileName;
    }

    public boolean courseAudioLessonExists(String courseTitle, String fileName) {
        String path = getCourseAudioPath(courseTitle, fileName);
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns false when the file is missing, lies outside the root, or cannot be deleted.
     */
    public boolean deleteCourseAudioFile(String courseTitle, String fileName){
        boolean result = false;
        if (courseAudioLessonExists(courseTitle, fileName)) {
            String path = getCourseAudioPath(courseTitle, fileName);
            File file = new File(path);
            if (isInsideDownloadPath(file)) {
                result = file.delete();
            }
        }
        return result;
    }

}
