/*
 * Plays one audio or video item through a bound MediaService, drawing video onto a SurfaceView and
 * driving a MediaControllerView. onCreateView resolves the uri, registers this fragment as the
 * surface callback and binds the service. Whichever comes second, the service connection or the
 * created surface, calls loadMedia, which prepares the item asynchronously. onPrepared then sizes
 * the video, resumes from the position saved in the "progress" preferences and starts playback.
 * Pausing and leaving the screen save the position, and passing 90% of the duration reports the
 * file as completed to the server.
 */
package com.bradabex.codebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bradabex.codebase.util.JsonUtils;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also acts as the MediaPlayerControl for its own controller view, forwarding every playback call
 * to mediaService, so those calls need the service to be bound.
 */
public class MediaPlayerFragmentController extends BaseScreenFragment implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaControllerView.MediaPlayerControl {

    protected RelativeLayout view;
    protected SurfaceView videoSurface;
    protected SurfaceHolder surfaceHolder;
    /**
     * Set once the surface exists, so a service that connects later knows it can load media
     * straight away instead of waiting for surfaceCreated.
     */
    protected boolean surfaceCreated;
    protected Uri uri;
    /**
     * Reference to the fragment for use inside the anonymous ServiceConnection, where "this" would
     * mean the connection.
     */
    protected MediaPlayerFragmentController thisController;
    protected ServiceConnection mediaServiceConnection;
    protected MediaService mediaService;
    MediaControllerView controller;
    ProgressBar progressBar;
    PowerManager.WakeLock wl;

    String type;
    ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // keep screen on while playing
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreateView(inflater, container, savedInstanceState);

        // The config must contain "type", because it is dereferenced here and again in onPrepared;
        // "video" and anything else (treated as audio) take different paths there.
        type = (String) extraConfig.get("type");

        if (type.equalsIgnoreCase("video")) {

        }

        thisController = this;

        view = (RelativeLayout) inflater.inflate(R.layout.media_player, container, false);
        setupHeader(view);

        imageView = (ImageView) view.findViewById(R.id.imageView);
        // The configured name is resolved as a drawable resource, not loaded from a network
        // address.
        if (AppConfig.getInstance().getString("app.mediaplayerBackgroundImage") != null) {
            String imageUrl = AppConfig.getInstance().getString("app.mediaplayerBackgroundImage");
            imageView.setImageDrawable(ResourceMap.getInstance().getDrawableByName(getActivity().getBaseContext(), imageUrl));
        }

        // get the file to play
        if (uri == null) {
            String url = (String) extraConfig.get("url");
            if (!url.startsWith("http")) {
                File file = new File(url);
                uri = Uri.fromFile(file);
            } else {
                uri = Uri.parse(url);
            }
        }

        // setup connection to media service
        mediaServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mediaService = ((MediaService.LocalBinder) iBinder).getService();
                mediaService.setOnPreparedListener(thisController); // for processing when the media player is ready

                // link the media service with the surface view
                if (surfaceHolder != null) {
                    mediaService.setDisplay(surfaceHolder);
                }

                // If the surface already exists its callback will not fire again, so media must be
                // loaded here; otherwise surfaceCreated loads it once the surface appears.
                if (!surfaceCreated) {
                    createSurface();
                } else {
                    loadMedia();
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Clearing the reference makes loadMedia, storeProgress and the surface callback
                // skip the service until it reconnects.
                mediaService = null;
            }
        };

        // setup video surface and progress bar
        createSurface();

        // connect to the media service (will call loadMedia)
        Intent serviceIntent = new Intent(getActivity(), MediaService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running; the connection
        // callback above fires asynchronously after this returns.
        getActivity().bindService(serviceIntent, mediaServiceConnection, Context.BIND_AUTO_CREATE);

        // The controller is only given its player and anchor in onPrepared; until then a tap only
        // calls show on it.
        controller = new MediaControllerView(getActivity().getBaseContext());

        FrameLayout videoContainer = (FrameLayout) view.findViewById(R.id.videoSurfaceContainer);

        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.show();
            }
        });

        // create notification to say we are playing
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification brings the running activity of the same class back to the front
        // instead of starting a new one.
        Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent and replaces
        // its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = null;

        String playingTitle = "";
        String playingText = "";

        if (extraConfig.containsKey("playingTitle")) {
            playingTitle = (String) extraConfig.get("playingTitle");
        }
        if (extraConfig.containsKey("playingText")) {
            playingText = (String) extraConfig.get("playingText");
        }

        // the builder methods may be missing on older platforms
        try {
            notification = new Notification.Builder(getActivity())
                    .setContentTitle(playingTitle)
                    .setContentText(playingText).setTicker("Now Playing")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .build();
        } catch (NoSuchMethodError ex) {
            Log.e("media", "error creating notification for media player: " + ex);
        }
        if (notification != null) {
            // Posted under id 2; leaving the screen removes it with cancelAll, which clears every
            // notification from the app, not only this one.
            nm.notify(2, notification);
        }

        return view;
    }

    /**
     * Registers this fragment for surface callbacks and looks up the progress bar, which stays
     * visible until onPrepared hides it.
     */
    public void createSurface() {

        videoSurface = (SurfaceView) view.findViewById(R.id.videoSurface);
        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(this);
        // Push-buffer type is the legacy setting needed for MediaPlayer video output on older
        // platforms.
        videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        videoSurface.setKeepScreenOn(true);
    }

    @Override
    protected void popFragmentFromStack() {

        // remove the keep screen on flag
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // remove the notification
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        // stop media playing
        if (mediaService != null && mediaService.isPlaying()) {
            mediaService.stop();
        }

        // store progress
        storeProgress();

        // disconnect from the media service
        if (mediaServiceConnection != null) {
            // The connection is always created in onCreateView, so this unbinds whenever the view
            // was built.
            getActivity().unbindService(mediaServiceConnection);
        }

        super.popFragmentFromStack();
    }

    protected void storeProgress() {

        // Nothing is saved while the service is unbound.
        if (mediaService != null) {

            // store progress
            String key = "playback_" + uri.toString();
            SharedPreferences pref = getActivity().getSharedPreferences("progress", 0);
            SharedPreferences.Editor editor = pref.edit();

            // A position past the duration is not saved; the stale key is removed so the next play
            // starts from the beginning.
            if (mediaService.getCurrentPosition() <= mediaService.getDuration()) {

                editor.putInt(key, mediaService.getCurrentPosition());

            } else {
                editor.remove(key);
            }

            // commit writes synchronously, so the saved position is on disk before the fragment is
            // popped.
            editor.commit();

            // store progress to server
            if (mediaService.getDuration() > 0 && (mediaService.getCurrentPosition() * 1f) / (mediaService.getDuration() * 1f) > 0.9f) {
                final String fileId = (String) extraConfig.get("audioFileId");
                AsyncHttpClient client = new AsyncHttpClient();
                // The file id from "audioFileId" is appended after "id," in the path, and the user
                // token goes as a query parameter.
                String url = AppConfig.getInstance().getString("app.baseUrl") + "/app-api/saveCompletedFile/id," + fileId;
                RequestParams params = new RequestParams();
                params.put("user_token", AppConfig.getInstance().getUserToken());
                client.get(url, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            Map<String, Object> data = JsonUtils.toMap(response);
                            // A missing "error" field makes the unboxing throw, which the catch
                            // below logs.
                            boolean error = (Boolean) data.get("error");
                            if (error) {
                                Log.e("media", "error saving file progress");
                            } else {
                                Log.i("media", "storing file completed: " + fileId);
                            }
                        } catch (Exception ex) {
                            Log.e("media", "error saving progress", ex);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void trackScreenView(Context context) {

        // report screen to google analytics
        if (AppConfig.getInstance().getString("app.googleAnalyticsId") != null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
            Tracker tracker = ga.getTracker(AppConfig.getInstance().getString("app.googleAnalyticsId"));
            if (extraConfig != null) {
                String type = (String) extraConfig.get("type");
                if (type.equalsIgnoreCase("audio")) {
                    tracker.set("&cd", "listenAudio");
                    tracker.send(MapBuilder.createAppView().build());
                } else if (type.equalsIgnoreCase("video")) {
                    tracker.set("&cd", "watchVideo");
                    tracker.send(MapBuilder.createAppView().build());
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns false so the touch is not consumed and still reaches other handlers.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        controller.show();
        return false;
    }

    /**
     * Only starts preparing when the service is bound and idle, so a playback already running in
     * the service is not reset; onPrepared receives the result asynchronously. Errors from
     * setDataSource or prepareAsync are printed and loading stops.
     */
    protected void loadMedia() {
        try {

            if (mediaService != null) {
                if (!mediaService.isPlaying()) {
                    mediaService.setDataSource(getActivity().getBaseContext(), uri);
                    mediaService.prepareAsync();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        // Kept so that a service connecting later can attach its display to this holder.
        this.surfaceHolder = surfaceHolder;
        this.surfaceCreated = true;

        try {
            // Without a bound service the display and loading wait for onServiceConnected.
            if (mediaService != null) {
                mediaService.setDisplay(surfaceHolder);
                loadMedia();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // set controller
        controller.setMediaPlayer(this);
        // Anchored to the same container whose click handler shows the controller.
        controller.setAnchorView((FrameLayout) view.findViewById(R.id.videoSurfaceContainer));

        progressBar.setVisibility(View.GONE);

        // Video hides the background image and uses the controller's default show; audio keeps the
        // image and calls show(0).
        if (type.equalsIgnoreCase("video")) {
            imageView.setVisibility(View.GONE);
            controller.show();
        } else {
            controller.show(0);
        }

        // size video to best fit full screen
        if (type.equalsIgnoreCase("video")) {
            int videoWidth = mediaService.getVideoWidth();
            int videoHeight = mediaService.getVideoHeight();
            float videoProportion = (float) videoWidth / (float) videoHeight;

            int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            float screenProportion = (float) screenWidth / (float) screenHeight;

            android.view.ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();

            // A relatively wider video fills the screen width; a relatively taller one fills the
            // height and is narrowed to its ratio.
            if (videoProportion > screenProportion) {
                lp.width = screenWidth;
                lp.height = (int) ((float) screenWidth / videoProportion);
            } else {
                lp.width = (int) ((float) screenHeight * videoProportion);
                lp.height = screenHeight;
            }
            videoSurface.setLayoutParams(lp);
        }

        // restore from progress
        SharedPreferences prefs = this.getActivity().getSharedPreferences("progress", Context.MODE_PRIVATE);
        String key = "playback_" + uri.toString();
        // Restores the position written by storeProgress for this uri, so pausing or leaving and
        // coming back resumes where playback stopped.
        if (prefs.contains(key)) {
            mediaService.seekTo(prefs.getInt(key, 0));
        }

        // Starts only if the service is not already playing, then refreshes the controller's
        // button to match.
        if (!mediaService.isPlaying()) {
            mediaService.start();
            controller.updatePausePlay(); // update the play/pause button
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Always reports 0, so the controller shows no buffering progress.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return mediaService.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaService.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mediaService.isPlaying();
    }

    @Override
    public void pause() {
        mediaService.pause();
        // Saving on every pause lets a later session resume here even if the screen is never
        // closed normally.
        storeProgress(); // store current progress
    }

    @Override
    public void seekTo(int pos) {
        mediaService.seekTo(pos);
    }

    @Override
    public void start() {
        mediaService.start();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void toggleFullScreen() {
    }
}
