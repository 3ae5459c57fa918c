package com.bradabex.minibiblecollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradabex.codebase.ActionButtonView;
import com.bradabex.codebase.BaseDownloadManager;
import com.bradabex.codebase.BaseScreenFragment;
import com.bradabex.codebase.ExtendedMediaController;
import com.bradabex.codebase.MediaPlayerFragmentController;
import com.bradabex.codebase.MediaService;
import com.bradabex.codebase.R;
import com.bradabex.codebase.model.DownloadInfo;
import com.bradabex.codebase.model.Lesson;
import com.bradabex.codebase.util.AsyncFileDownloader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Map;

public class PlayerTest extends AppTestCase {

    static final String AUDIO = "http://127.0.0.1:8089/files/audio/lesson1001.wav";

    BaseScreenFragment shown() {
        return (BaseScreenFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The device's part: binding hands over the service's real binder, and the media is known. */
    MediaService bindMediaService() {
        MediaService service = Robolectric.setupService(MediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.onBind(null));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(100000, 10));
        return service;
    }

    /** Taps Listen; the device's part: the player's surface appears. */
    MediaPlayerFragmentController listen() {
        shown().getView().findViewById(R.id.listenBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayerFragmentController player = (MediaPlayerFragmentController) shown();
        player.surfaceCreated(((SurfaceView) player.getView().findViewById(R.id.videoSurface)).getHolder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return player;
    }

    @Test
    public void theLessonShowsItsNameButtonsSummaryAndDescription() {
        View lesson = openLesson();
        assertEquals("The Beginning", text(lesson, R.id.headerTitle));
        assertTrue(text(lesson, R.id.listenBtn).endsWith(" LISTEN"));
        assertTrue(text(lesson, R.id.downloadBtn).endsWith(" DOWNLOAD"));
        assertTrue(text(lesson, R.id.shareBtn).endsWith(" SHARE"));
        assertEquals("SUMMARY", text(lesson, R.id.summary));
        assertEquals("John the Baptist prepares the way and Jesus is baptised.", text(lesson, R.id.description).trim());
    }

    @Test
    public void withOnlyAUrlTheLessonComesFromTheFeed() {
        main = chooseLanguage(0);
        BaseScreenFragment lesson = BaseScreenFragment.instantiate(main, null, "lesson", Map.of("url", "app-api/course/11"), null);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, lesson).commit();
        waitFor(() -> lesson.getView() != null && "Romans".equals(text(lesson.getView(), R.id.headerTitle)));
        assertEquals("Grace and faith in the letter to the Romans.", text(lesson.getView(), R.id.description).trim());
    }

    @Test
    public void listenStreamsOrPlaysTheLocalCopyAndNeedsTheNetworkOtherwise() throws Exception {
        bindMediaService();
        openLesson();
        assertEquals(AUDIO, listen().getScreenInfo().extraConfig.get("url"));
        shown().getView().findViewById(R.id.leftButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BaseDownloadManager downloads = BaseDownloadManager.getInstance(app);
        File single = new File(downloads.getFullPath(AUDIO));
        single.getParentFile().mkdirs();
        single.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(single).toString()), new ShadowMediaPlayer.MediaInfo(1000, 1));
        DownloadInfo info = new DownloadInfo();
        info.setData(Lesson.instantiate("{'id':'1001','name':'The Beginning','audio':[{'url':'" + AUDIO + "'}]}"));
        downloads.addEntry(AUDIO, BaseDownloadManager.DOWNLOADS, info);
        assertEquals(single.getPath(), listen().getScreenInfo().extraConfig.get("url"));
        shown().getView().findViewById(R.id.leftButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File inCourse = new File(downloads.getCourseAudioPath("The Gospel of Mark", "lesson1001.wav"));
        inCourse.getParentFile().mkdirs();
        inCourse.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(inCourse).toString()), new ShadowMediaPlayer.MediaInfo(1000, 1));
        assertEquals(inCourse.getPath(), listen().getScreenInfo().extraConfig.get("url"));
        shown().getView().findViewById(R.id.leftButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        inCourse.delete();
        downloads.removeDownload(info);
        setOnline(false);
        shown().getView().findViewById(R.id.listenBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown() instanceof MediaPlayerFragmentController);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shareOffersTheAudioUrl() {
        openLesson().findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(AUDIO, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePlayerResumesPlaysWithControlsAndReportsTheFinishedFile() {
        String token = logInAsStudent();
        MediaService service = bindMediaService();
        app.getSharedPreferences("progress", 0).edit().putInt("playback_" + AUDIO, 30000).commit();

        openLesson();
        MediaPlayerFragmentController player = listen();
        assertTrue(service.isPlaying());
        assertEquals(30000, service.getCurrentPosition(), 100);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Now Playing", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());

        FrameLayout container = (FrameLayout) player.getView().findViewById(R.id.videoSurfaceContainer);
        Button pause = (Button) container.findViewById(R.id.pause);
        assertEquals("Pause", pause.getText().toString());
        pause.performClick();
        assertFalse(service.isPlaying());
        assertEquals("Play", pause.getText().toString());
        pause.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        assertNotNull(container.findViewById(R.id.pause));
        assertEquals("01:40", text(container, R.id.time));
        SeekBar bar = (SeekBar) container.findViewById(R.id.mediacontroller_progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(50000, service.getCurrentPosition(), 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));

        player.getView().findViewById(R.id.leftButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
        assertTrue(app.getSharedPreferences("progress", 0).getInt("playback_" + AUDIO, 0) > 90000);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        waitFor(() -> "in_progress".equals(((Map<?, ?>) fetch("app-api/course/10?user_token=" + token).get("current_file")).get("status")));
        assertEquals("1002", ((Map<?, ?>) fetch("app-api/course/10?user_token=" + token).get("current_file")).get("lesson_id"));
    }

    @Test
    public void theActionButtonShowsItsIconLabelAndDownloadProgress() throws Exception {
        main = chooseLanguage(0);
        ActionButtonView button = (ActionButtonView) LayoutInflater.from(main).inflate(R.layout.action_button, null);
        button.setIcon("&#xf019;");
        button.setLabel("Download");
        assertEquals("\uf019", text(button, R.id.actionButtonIcon));
        assertEquals(0xFF2E4A7D, ((TextView) button.findViewById(R.id.actionButtonIcon)).getCurrentTextColor());
        assertEquals(0xFF222222, ((TextView) button.findViewById(R.id.actionButtonLabel)).getCurrentTextColor());

        BaseDownloadManager.getInstance(app);
        button.resetProgress();
        File folder = new File(app.getCacheDir(), "action/");
        String[] progress = new String[1];
        new AsyncFileDownloader(new AsyncFileDownloader.ProgressListener() {
            @Override
            public void setProgress(Integer value) {
                button.setProgress(value);
                progress[0] = text(button, R.id.actionButtonPerc);
                assertEquals(View.VISIBLE, button.findViewById(R.id.actionButtonProgress).getVisibility());
            }

            @Override
            public void resetProgress() {
                button.resetProgress();
            }
        }, new AsyncFileDownloader.DownloadListener()).execute(AUDIO, folder.getPath() + "/", "a.wav");
        waitFor(() -> new File(folder, "a.wav").length() == 844 && button.findViewById(R.id.actionButtonPerc).getVisibility() == View.GONE);
        assertEquals("100 %", progress[0]);

        button.setIcon(null);
        assertEquals(View.INVISIBLE, button.findViewById(R.id.actionButtonIcon).getVisibility());
    }

    @Test
    public void theExtendedControllerKeepsAudioControlsShownUntilForcedToHide() {
        main = chooseLanguage(0);
        ExtendedMediaController controller = new ExtendedMediaController(main);
        controller.setMediaPlayer(new MediaController.MediaPlayerControl() {
            public void start() { }
            public void pause() { }
            public int getDuration() { return 1000; }
            public int getCurrentPosition() { return 0; }
            public void seekTo(int pos) { }
            public boolean isPlaying() { return true; }
            public int getBufferPercentage() { return 0; }
            public boolean canPause() { return true; }
            public boolean canSeekBackward() { return true; }
            public boolean canSeekForward() { return true; }
            public int getAudioSessionId() { return 0; }
        });
        controller.setAnchorView(main.findViewById(R.id.content_frame));
        controller.setType("audio");
        controller.show(0);
        controller.hide();
        assertTrue(controller.isShowing());
        controller.forceHide();
        assertFalse(controller.isShowing());
    }
}
