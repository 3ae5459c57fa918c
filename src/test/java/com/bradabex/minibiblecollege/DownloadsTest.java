/*
 * Drives the download features through the real screens against the backend replacement on
 * loopback, checking labels, files under the download path and the download manager's entries.
 * Each test starts with storage permission granted and the main screen open for the first
 * language; JUnit runs the base class's @Before first, so the app is already fresh when this one
 * runs. Several tests pass a list to ShadowPausedAsyncTask.overrideExecutor, so background work is
 * only queued. A started download then stays running until the test runs the held Runnables
 * itself, which lets a test act while it is still in progress.
 */
package com.bradabex.minibiblecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.codebase.BaseDownloadManager;
import com.bradabex.codebase.DownloadOperation;
import com.bradabex.codebase.R;
import com.bradabex.codebase.model.DownloadInfo;
import com.bradabex.codebase.model.Lesson;
import com.bradabex.codebase.util.AsyncFileDownloader;
import com.bradabex.codebase.util.FileDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DownloadsTest extends AppTestCase {

    /**
     * The course archive on the backend replacement; once downloaded, its entry is kept under
     * DOWNLOADS but no file by its prepared name stays in the course folder.
     */
    static final String COURSE_AUDIO = "http://127.0.0.1:8089/files/course/10.zip";
    static final String LESSON_AUDIO = "http://127.0.0.1:8089/files/audio/lesson1001.wav";

    /**
     * Granting here, before any screen opens, means taps start downloads without a permission
     * prompt; the permission test denies it again itself.
     */
    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = chooseLanguage(0);
    }

    /** Taps Download in the lessons' header row and returns the header's buttons. */
    static ViewGroup downloadRows(ListView lessons) {
        lessons.getChildAt(0).findViewById(R.id.downloadBtn).performClick();
        return (ViewGroup) lessons.getChildAt(0).findViewById(R.id.headerButtons);
    }

    /**
     * Moves the main looper's clock on by 600 ms, so messages posted with a delay up to that run
     * too, not only those due now.
     */
    static void advance() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void theLessonsHeaderBeginsStudyAndListsTheCourseDownloads() {
        // Child 0 of the lessons list is the header row, so lessons start at child 1; the second
        // lesson's sublabel is its number, "2".
        ListView lessons = openCourse(0);
        Button begin = (Button) lessons.getChildAt(0).findViewById(R.id.progressBtn);
        assertTrue(begin.getText().toString().endsWith(" BEGIN STUDY"));
        assertEquals("2", text(lessons.getChildAt(2), R.id.sublabel));

        ViewGroup buttons = downloadRows(lessons);
        assertEquals(4, buttons.getChildCount());
        assertEquals("All Course Audio", text(buttons.getChildAt(2), R.id.label));
        assertEquals("Study Guide", text(buttons.getChildAt(3), R.id.label));
        lessons.getChildAt(0).findViewById(R.id.downloadBtn).performClick();
        assertEquals(2, buttons.getChildCount());

        // With no lesson finished, the header button opens the first lesson, "The Beginning".
        begin.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The Beginning", ((TextView) screenView(main, R.id.content_frame).findViewById(R.id.headerTitle)).getText().toString());
    }

    @Test
    public void theHeaderResumesAtTheCurrentLessonAndFinishedLessonsAreMarked() {
        // Marking lesson a1001 finished on the backend before the course opens lets the list and
        // header show that progress.
        String token = logInAsStudent();
        fetch("app-api/saveCompletedFile/id,a1001?user_token=" + token);
        ListView lessons = openCourse(0);
        Button resume = (Button) lessons.getChildAt(0).findViewById(R.id.progressBtn);
        assertTrue(resume.getText().toString().endsWith(" RESUME STUDY"));
        // The finished row shows the complete circle and an empty sublabel, while the next lesson
        // keeps its number; Resume then opens that next lesson, "Calling Disciples".
        assertEquals(R.drawable.circle_complete, shadowOf(((android.widget.ImageView) lessons.getChildAt(1).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        assertEquals("", text(lessons.getChildAt(1), R.id.sublabel));
        assertEquals("2", text(lessons.getChildAt(2), R.id.sublabel));

        resume.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Calling Disciples", ((TextView) screenView(main, R.id.content_frame).findViewById(R.id.headerTitle)).getText().toString());
    }

    @Test
    public void courseAudioDownloadsIntoTheCourseFolderThenIsRemovedOnTheNextTap() {
        ViewGroup buttons = downloadRows(openCourse(0));
        View audio = buttons.getChildAt(2);
        audio.performClick();
        // The label turns to "Remove Download" once the download has ended, so polling for it
        // waits out the background work.
        waitFor(() -> "Remove Download".equals(text(audio, R.id.label)));
        BaseDownloadManager downloads = BaseDownloadManager.getInstance(app);
        File folder = new File(downloads.getDownloadPath() + "The Gospel of Mark");
        assertTrue(downloads.courseAudioLessonExists("The Gospel of Mark", "lesson1003.wav"));
        assertTrue(new File(folder, "feed.txt").exists());
        assertNotNull(downloads.getEntry(COURSE_AUDIO, BaseDownloadManager.DOWNLOADS));
        assertFalse(new File(folder, BaseDownloadManager.prepFilename(COURSE_AUDIO)).exists());
        assertTrue(analyticsHits().contains("{&cd=download, &t=appview, &tid=UA-00000000-1}"));

        // Removal needs no wait: right after this tap the label, the course folder and the entry
        // are all checked as gone.
        audio.performClick();
        assertEquals("All Course Audio", text(audio, R.id.label));
        assertFalse(folder.exists());
        assertNull(downloads.getEntry(COURSE_AUDIO, BaseDownloadManager.DOWNLOADS));
    }

    @Test
    public void aDownloadTapWithoutStoragePermissionAsksForItAndTheNextTapDownloads() {
        // Without the permission a tap only asks for it, with request code 1001, and starts
        // nothing; after granting, the same row downloads on its next tap.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View audio = downloadRows(openCourse(0)).getChildAt(2);
        audio.performClick();
        assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(BaseDownloadManager.getInstance(app).isDownloading(COURSE_AUDIO));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        audio.performClick();
        waitFor(() -> "Remove Download".equals(text(audio, R.id.label)));
    }

    @Test
    public void aTapOnARunningDownloadAsksThenCancelsIt() {
        // Holding the executor keeps the download running, so the second tap meets it in progress
        // and opens the Cancel Download dialog instead of removing anything.
        List<Runnable> waiting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ViewGroup buttons = downloadRows(openCourse(0));
        View audio = buttons.getChildAt(2);
        audio.performClick();
        assertTrue(BaseDownloadManager.getInstance(app).isDownloading(COURSE_AUDIO));
        audio.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel Download", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After Yes the cancel is only complete once delayed work has run, hence the clock advance
        // before the checks.
        advance();
        assertFalse(BaseDownloadManager.getInstance(app).isDownloading(COURSE_AUDIO));
        assertNull(BaseDownloadManager.getInstance(app).getEntry(COURSE_AUDIO, BaseDownloadManager.DOWNLOADS));
        assertEquals("All Course Audio", text(audio, R.id.label));
    }

    /** Lets the held download run to its end while the cancel dialog is open, then taps Yes. */
    void endThenTapYes(List<Runnable> waiting, String url) {
        // Idling first lets the dialog raised by the second tap be shown, so getLatestDialog
        // returns it rather than an older one.
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Running the held tasks ends the download while the dialog is still open; clearing the
        // list leaves only tasks queued later for the next call.
        waiting.forEach(Runnable::run);
        waiting.clear();
        waitFor(() -> !BaseDownloadManager.getInstance(app).isDownloading(url));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes arrives after the download has finished, and the finished download's entry must
        // still be there.
        assertNotNull(BaseDownloadManager.getInstance(app).getEntry(url, BaseDownloadManager.DOWNLOADS));
    }

    @Test
    public void aDownloadThatEndsWhileItsCancelDialogIsOpenIsKeptOnYes() {
        List<Runnable> waiting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ListView menu = lessonMenu();
        // The first tap starts the lesson audio and the second opens its cancel dialog, because
        // the held executor keeps it running.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        endThenTapYes(waiting, LESSON_AUDIO);

        // Back returns to the lessons list, where the same sequence is repeated for the course
        // archive.
        main.onBackPressed();
        View audio = downloadRows(rows(main, R.id.content_frame, 4)).getChildAt(2);
        audio.performClick();
        audio.performClick();
        endThenTapYes(waiting, COURSE_AUDIO);
    }

    @Test
    public void aFailedDownloadRecordsNothing() {
        // A file the backend does not have; the download goes straight through FileDownloadManager
        // with a DownloadInfo built from lesson JSON.
        String missing = "http://127.0.0.1:8089/files/audio/missing.wav";
        DownloadInfo info = new DownloadInfo();
        info.setData(Lesson.instantiate("{'id':'9','name':'Missing','audio':[{'url':'" + missing + "'}]}"));
        DownloadOperation operation = new FileDownloadManager(app).startDownload(missing, null, info);
        waitFor(() -> !BaseDownloadManager.getInstance(app).isDownloading(missing));
        // A failed download still reports progress 100, yet leaves no file and no entry.
        assertEquals(100, new FileDownloadManager(app).getDownloadProgress(operation.getDownloadId()));
        assertFalse(BaseDownloadManager.getInstance(app).downloadExists(missing));
        assertNull(BaseDownloadManager.getInstance(app).getEntry(missing, BaseDownloadManager.DOWNLOADS));

        // a resource that fails is not handed on to be opened
        List<String> ends = new ArrayList<>();
        // The listener records which end it got; failure must call onCancel, not onComplete. The
        // execute arguments are the address, the target folder and the file name.
        new AsyncFileDownloader(new AsyncFileDownloader.ProgressListener() {
            @Override
            public void setProgress(Integer value) { }

            @Override
            public void resetProgress() { }
        }, new AsyncFileDownloader.DownloadListener() {
            @Override
            public void onComplete(String path) {
                ends.add("complete");
            }

            @Override
            public void onCancel() {
                ends.add("cancel");
            }
        }).execute(missing, BaseDownloadManager.getInstance(app).getDownloadPath(), "missing.wav");
        waitFor(() -> !ends.isEmpty());
        assertEquals(List.of("cancel"), ends);
    }

    @Test
    public void aResourceDownloadsAndOpensAsAPdf() {
        ViewGroup buttons = downloadRows(openCourse(0));
        buttons.getChildAt(3).performClick();
        // Robolectric has no PDF viewer, so the toast only appears once the guide has downloaded
        // and the app tried to open it.
        waitFor(() -> "no PDF application installed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(BaseDownloadManager.getInstance(app).getFullPath("http://127.0.0.1:8089/files/resources/guide.pdf")).exists());
    }

    /** Opens the first lesson's detail from the lessons screen and its download menu. */
    ListView lessonMenu() {
        return lessonMenu(0);
    }

    /**
     * Row 1 is the first lesson because row 0 is the header. The detail's Download button shows
     * downloadList; populateItems lays its rows out so getChildAt returns them.
     */
    ListView lessonMenu(int course) {
        ListView lessons = openCourse(course);
        lessons.performItemClick(lessons.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View detail = screenView(main, R.id.content_frame);
        detail.findViewById(R.id.downloadBtn).performClick();
        ListView menu = (ListView) detail.findViewById(R.id.downloadList);
        shadowOf(menu).populateItems();
        return menu;
    }

    /**
     * Lays the rows out again before reading, so the view returned is the one the list holds now.
     */
    static View shown(ListView list, int row) {
        shadowOf(list).populateItems();
        return list.getChildAt(row);
    }

    @Test
    public void lessonAudioDownloadsFromTheDetailMenuThenIsRemoved() {
        ListView menu = lessonMenu();
        // The menu has one row for the lesson audio and one for the lesson's PDF.
        assertEquals(2, menu.getChildCount());
        View audio = menu.getChildAt(0);
        assertEquals("Lesson Audio", text(audio, R.id.label));
        assertEquals("The Beginning (PDF)", text(menu.getChildAt(1), R.id.label));
        menu.performItemClick(audio, 0, 0);
        // the list redraws its rows as the download runs: the row shown now is the one to read
        waitFor(() -> "Remove Download".equals(text(shown(menu, 0), R.id.label)));
        BaseDownloadManager downloads = BaseDownloadManager.getInstance(app);
        assertTrue(downloads.downloadExists(LESSON_AUDIO));

        // A tap on the row shown now removes the download at once; the same view's label turns
        // back to "Lesson Audio" and the file is gone.
        View shown = shown(menu, 0);
        menu.performItemClick(shown, 0, 0);
        assertEquals("Lesson Audio", text(shown, R.id.label));
        assertFalse(downloads.downloadExists(LESSON_AUDIO));
        assertFalse(new File(downloads.getFullPath(LESSON_AUDIO)).exists());
    }

    @Test
    public void theDownloadsScreenListsStoredAndQueuedDownloadsAndOpensThemOffline() {
        // Tab 2 is the downloads screen; with nothing stored it shows a single "No Downloads" row.
        View screen = FeedsTest.openTab(main, 2);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        assertEquals("No Downloads", text(list.getChildAt(0), R.id.label));

        FeedsTest.openTab(main, 0);
        ViewGroup buttons = downloadRows(openCourse(0));
        buttons.getChildAt(2).performClick();
        waitFor(() -> "Remove Download".equals(text(buttons.getChildAt(2), R.id.label)));
        // The header's left button leads back, after which the executor is held so the second
        // course's lesson audio stays queued.
        screenView(main, R.id.content_frame).findViewById(R.id.leftButton).performClick();
        List<Runnable> waiting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ListView menu = lessonMenu(1);
        menu.performItemClick(menu.getChildAt(0), 0, 0);

        screen = FeedsTest.openTab(main, 2);
        ListView downloads = (ListView) screen.findViewById(R.id.listView);
        shadowOf(downloads).populateItems();
        // The finished course shows as "Full Study"; the queued one, "Romans", shows its progress
        // view.
        assertEquals(2, downloads.getChildCount());
        assertEquals("The Gospel of Mark", text(downloads.getChildAt(0), R.id.label));
        assertEquals("Full Study", text(downloads.getChildAt(0), R.id.sublabel));
        assertEquals("Romans", text(downloads.getChildAt(1), R.id.label));
        assertEquals(View.VISIBLE, downloads.getChildAt(1).findViewById(R.id.progressView).getVisibility());

        // Offline, the stored course still opens its lessons, and the queued entry still opens a
        // screen titled "Romans".
        setOnline(false);
        downloads.performItemClick(downloads.getChildAt(0), 0, 0);
        ListView lessons = rows(main, R.id.content_frame, 4);
        assertEquals("Calling Disciples", text(lessons.getChildAt(2), R.id.label));

        screenView(main, R.id.content_frame).findViewById(R.id.leftButton).performClick();
        downloads = rows(main, R.id.content_frame, 2);
        downloads.performItemClick(downloads.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Romans", ((TextView) screenView(main, R.id.content_frame).findViewById(R.id.headerTitle)).getText().toString());
    }
}
