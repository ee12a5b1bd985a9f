/*
 * Owns at most one MediaPlayer and replaces it on each PLAY request. Preparation is asynchronous
 * and playback starts in the prepared callback; any failure releases the player and shows a toast.
 * The static playlist field is filled by the two notification methods.
 */
package com.lanmerix.maybika.my_agii;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays one location at a time: PLAY takes it as the intent data (a cached file path or an http(s)
 * URL), STOP ends playback. A source that cannot be played is reported with a toast.
 */
public class AudioService extends Service {
    /**
     * The playlist the playlist manager last told about.
     */
    private static volatile Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or an unknown action does nothing.
        final String action = intent == null ? null : intent.getAction();
        if ("com.lanmerix.maybika.my_agii.AudioService.action.PLAY".equals(action)) {
            play(intent.getDataString());
        } else if ("com.lanmerix.maybika.my_agii.AudioService.action.STOP".equals(action)) {
            stop();
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(final String location) {
        // The previous player is released first, so only one source ever plays.
        stop();
        player = new MediaPlayer();
        // prepareAsync returns at once; playback begins when preparation ends.
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            unplayable();
            // Returning true marks the error as handled, so the completion listener is not called.
            return true;
        });
        try {
            player.setDataSource(location);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures in setDataSource are treated the same way as a player error.
            unplayable();
        }
    }

    private void unplayable() {
        stop();
        Toast.makeText(this, R.string.unable_to_play, Toast.LENGTH_LONG).show();
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
