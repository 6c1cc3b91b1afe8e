/*
 * Plays a video as a loop in a VideoView. play shows the progress view and installs a prepared
 * listener before setting the URI. That listener turns on looping, hides progress, calls the
 * caller's listener and starts playback. Each play call replaces the listener and reloads the URL.
 */
package com.obvotra.components.views;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

/**
 * Plays a video URL in a VideoView, in a loop, showing the progress view until it is ready.
 */
public class VideoPlayer {

    private final VideoView videoView;
    private final View progress;
    private final MediaPlayer.OnPreparedListener onPrepared;
    private final String url;

    /** onPrepared may be null; it runs once the video is ready to play. */
    public VideoPlayer(VideoView videoView, View progress, MediaPlayer.OnPreparedListener onPrepared, String url) {
        this.videoView = videoView;
        this.progress = progress;
        this.onPrepared = onPrepared;
        this.url = url;
    }

    public void play() {
        // progress may be null and is then never touched.
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        // Installed before setVideoURI, since preparation starts once the URI is set.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                if (onPrepared != null) {
                    // The caller's listener runs with looping already on, before start.
                    onPrepared.onPrepared(mp);
                }
                videoView.start();
            }
        });
        videoView.setVideoURI(Uri.parse(url));
    }
}
