/*
 * Gives feedback for a successful scan by playing a short raw-resource beep and vibrating. A
 * single MediaPlayer is held. initMediaPlayer builds it when it is missing and close releases it,
 * and the activity closes it on pause and rebuilds it on resume. The public entry points and the
 * error callback are synchronized, so they change the player under one lock.
 */
package com.norviren.aztec.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

final class BeepManager implements MediaPlayer.OnErrorListener, Closeable {
    private static final String logTag = "b";
    private final Activity activity;
    private MediaPlayer mediaPlayer;
    private boolean playBeep = true;
    private boolean vibrate = true;

    BeepManager(Activity activity) {
        this.activity = activity;
        this.mediaPlayer = null;
        initMediaPlayer();
    }

    /**
     * Builds a player only when none exists, so the call from the constructor and later calls from
     * onResume keep a single instance.
     */
    final synchronized void initMediaPlayer() {
        if (this.playBeep && this.mediaPlayer == null) {
            this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.mediaPlayer = buildMediaPlayer(this.activity);
        }
    }

    /**
     * Returns null when the resource cannot be loaded, after releasing the partly set-up player,
     * so callers have to check for null.
     */
    private MediaPlayer buildMediaPlayer(Context context) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            } finally {
                assetFileDescriptor.close();
            }
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            // Plays at one tenth of full volume on both channels.
            mediaPlayer.setVolume(0.1f, 0.1f);
            // Prepares synchronously, so the player is ready to start as soon as it is returned.
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (IOException e) {
            Log.w(logTag, e);
            mediaPlayer.release();
            return null;
        }
    }

    /**
     * If loading failed, the beep is skipped, but the 200 ms vibration still runs.
     */
    final synchronized void playBeepAndVibrate() {
        if (this.playBeep && this.mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (this.vibrate) {
            ((Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
        }
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public final synchronized boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // If the media server died, the activity finishes. Any other error rebuilds the player.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            this.activity.finish();
        } else {
            close();
            initMediaPlayer();
        }
        // Returning true marks the error as handled for MediaPlayer.
        return true;
    }
}
