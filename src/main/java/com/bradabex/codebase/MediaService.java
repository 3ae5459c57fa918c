/*
 * A bound service that owns one MediaPlayer for its whole life and passes each playback call
 * straight to it. Clients reach the service through LocalBinder.getService. They then call
 * setDataSource, prepareAsync and, once the prepared listener fires, start. Because setDataSource
 * resets the player first, the same sequence can be run again for another file.
 */
package com.bradabex.codebase;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Bound service holding the one MediaPlayer the player screen drives.
 */
public class MediaService extends Service {

    protected final IBinder binder = new LocalBinder();
    protected final MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Clients cast the IBinder from onBind to this class and call getService to reach the service
     * object directly.
     */
    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Frees the player's native resources; the player can't be used after this.
        mediaPlayer.release();
        super.onDestroy();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener);
    }

    public void setDisplay(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    /**
     * Resets the player first, so another file can follow the one played before.
     */
    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.reset();
        mediaPlayer.setDataSource(context, uri);
    }

    /**
     * Returns at once; preparation finishes later through the listener given to
     * setOnPreparedListener, and start belongs after that.
     */
    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void stop() {
        mediaPlayer.stop();
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }
}
