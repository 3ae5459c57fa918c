/*
 * Shows playback controls for whatever MediaPlayerControl is set: a play/pause button, a seek bar
 * scaled 0 to 1000, and labels for the current and total time. setAnchorView must come before
 * show, because show adds this view to the anchor's bottom only when an anchor is set, and hide
 * takes it off again. Both timed jobs run on a main-looper Handler: progressRunnable refreshes the
 * bar once a second while the controls are showing, and hideRunnable hides them after the timeout.
 * Tapping the button or releasing the seek bar restarts that timeout, and detaching from the
 * window cancels both jobs.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The player's controls: play/pause, a seek bar and the current and total time, placed at the
 * bottom of an anchor view and driven through a MediaPlayerControl.
 */
public class MediaControllerView extends FrameLayout {

    /**
     * Milliseconds the controls stay up when show() is called without a timeout.
     */
    protected static final int DEFAULT_TIMEOUT = 3000;

    protected MediaPlayerControl player;
    protected ViewGroup anchor;
    protected View root;
    protected Button pauseButton;
    protected SeekBar progress;
    protected TextView currentTime;
    protected TextView endTime;
    protected boolean showing;
    /**
     * The last timeout passed to show, reused when a tap or seek shows the controls again; 0 means
     * they never hide by themselves.
     */
    protected int timeout = DEFAULT_TIMEOUT;
    /**
     * True while the user drags the seek bar, so the periodic refresh doesn't move the thumb under
     * the finger.
     */
    protected boolean dragging;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    protected final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    protected final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once hidden or with no player, so the loop ends until the
            // next show posts it again.
            if (showing && player != null) {
                if (!dragging) {
                    setProgress();
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    public MediaControllerView(Context context) {
        super(context);
        // Inflated without attaching; setAnchorView adds it as this view's only child.
        root = LayoutInflater.from(context).inflate(R.layout.media_controller, this, false);
        pauseButton = (Button) root.findViewById(R.id.pause);
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // Updates the label to the new state and restarts the hide timer with the last
                // timeout.
                updatePausePlay();
                show(timeout);
            }
        });
        progress = (SeekBar) root.findViewById(R.id.mediacontroller_progress);
        // Seek bar positions are thousandths of the duration; setProgress and the seek listener
        // both use this scale.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser && player != null) {
                    // The multiplication is done in long so long media can't overflow int:
                    // 3,000,000 ms times 1000 exceeds int range. With a 120000 ms duration and
                    // value 250, the seek goes to 30000 ms.
                    int position = (int) ((long) player.getDuration() * value / 1000L);
                    player.seekTo(position);
                    currentTime.setText(stringForTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                // Keeps the controls from hiding mid-drag; onStopTrackingTouch posts the timer
                // again.
                handler.removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                show(timeout);
            }
        });
        currentTime = (TextView) root.findViewById(R.id.time_current);
        endTime = (TextView) root.findViewById(R.id.time);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
    }

    public void setAnchorView(ViewGroup view) {
        anchor = view;
        // Clears first so that repeated calls keep root as the single child.
        removeAllViews();
        addView(root);
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controls at the anchor's bottom; a timeout of 0 keeps them until hide. Using them
     * shows them again for the same time.
     */
    public void show(int timeout) {
        this.timeout = timeout;
        // The showing flag keeps a second show from adding this view to the anchor twice.
        if (!showing && anchor != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            anchor.addView(this, params);
            showing = true;
        }
        setProgress();
        updatePausePlay();
        // Removing before posting keeps one progress loop running, however often show is called.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
        // Each show replaces the pending hide, so the timeout counts from the latest call.
        handler.removeCallbacks(hideRunnable);
        if (timeout != 0) {
            handler.postDelayed(hideRunnable, timeout);
        }
    }

    public void hide() {
        if (showing && anchor != null) {
            anchor.removeView(this);
            showing = false;
        }
        // Runs even when the controls are not showing or there is no anchor, so no refresh stays
        // queued after a hide.
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Leaving the player screen takes the controls off the window: their updates stop with them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(hideRunnable);
    }

    public void updatePausePlay() {
        if (player != null) {
            pauseButton.setText(getContext().getString(player.isPlaying() ? R.string.pause : R.string.play));
        }
    }

    protected void setProgress() {
        if (player == null) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (duration > 0) {
            // Skipped while the duration is 0 or unknown, which avoids a divide by zero. For
            // example, position 45000 of 180000 ms gives 250.
            progress.setProgress((int) (1000L * position / duration));
        }
        // The buffer percentage, 0 to 100, is multiplied by 10 to match the 0 to 1000 bar.
        progress.setSecondaryProgress(player.getBufferPercentage() * 10);
        endTime.setText(stringForTime(duration));
        currentTime.setText(stringForTime(position));
    }

    protected String stringForTime(int millis) {
        // Negative times clamp to 0. For example, 3725000 ms is 3725 s, which gives 1:02:05, while
        // 65000 ms gives 01:05.
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (totalSeconds / 60) % 60, totalSeconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * What the controller needs from a player; this view itself calls only start, pause,
     * isPlaying, seekTo, getDuration, getCurrentPosition and getBufferPercentage.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }
}
