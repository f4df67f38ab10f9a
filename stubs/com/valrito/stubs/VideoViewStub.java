package com.valrito.stubs;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for android.widget.VideoView, whose Robolectric shadow keeps the Uri and never
 * prepares it. Like the real view it plays through a MediaPlayer (so MediaPlayerStub's), only
 * without a surface: a file Uri goes to the player as its path, as MediaPlayer itself does, and a
 * source the player refuses goes to the error listener. Members MediaApp calls only.
 */
@Implements(VideoView.class)
public class VideoViewStub extends ShadowSurfaceView {
    private MediaPlayer mp;
    private MediaPlayer.OnPreparedListener prepared;
    private MediaPlayer.OnCompletionListener completion;
    private MediaPlayer.OnErrorListener error;

    @Implementation
    protected void setOnPreparedListener(MediaPlayer.OnPreparedListener l) { prepared = l; }

    @Implementation
    protected void setOnCompletionListener(MediaPlayer.OnCompletionListener l) { completion = l; }

    @Implementation
    protected void setOnErrorListener(MediaPlayer.OnErrorListener l) { error = l; }

    @Implementation
    protected void setVideoURI(Uri u) {
        stopPlayback();
        mp = new MediaPlayer();
        mp.setOnPreparedListener(prepared);
        mp.setOnCompletionListener(completion);
        mp.setOnErrorListener(error);
        try {
            mp.setDataSource(u.getScheme() == null || u.getScheme().equals("file") ? u.getPath() : u.toString());
            mp.prepareAsync();
        } catch (Exception e) {
            if (error != null) error.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Implementation
    protected void start() { if (mp != null) mp.start(); }

    @Implementation
    protected void pause() { if (mp != null) mp.pause(); }

    @Implementation
    protected boolean isPlaying() { return mp != null && mp.isPlaying(); }

    @Implementation
    protected void seekTo(int ms) { if (mp != null) mp.seekTo(ms); }

    @Implementation
    protected int getCurrentPosition() { return mp != null ? mp.getCurrentPosition() : 0; }

    @Implementation
    protected int getDuration() { return mp != null ? mp.getDuration() : -1; }

    @Implementation
    protected void stopPlayback() { if (mp != null) { mp.release(); mp = null; } }
}
