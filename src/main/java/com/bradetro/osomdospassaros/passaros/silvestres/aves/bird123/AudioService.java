/*
 * A started service that owns at most one MediaPlayer. play and stop send it intents. A PLAY
 * replaces the current player with a new one that starts once prepared and releases itself when
 * the track ends; a STOP just releases it. onPlaylistLoaded and onPlaylistExpanded write the
 * static playlist from any thread.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Keeps the playlist that the playlist managers last told it of and plays the item a screen asks for.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioService.action.STOP";
    static final String EXTRA_PATH = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioService.extra.PATH";

    /**
     * Static and volatile, so a write from one thread is seen by others without needing an
     * instance of the service.
     */
    private static volatile Playlist playlist;
    private MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist source) {
        playlist = source;
    }

    /** Asks the service to play the item with this path. */
    static void play(Context context, String path) {
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path));
    }

    static void stop(Context context) {
        context.startService(new Intent(ACTION_STOP, null, context, AudioService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String path = intent.getStringExtra(EXTRA_PATH);
            // The old player is always released first, so a PLAY without a path just stops
            // playback.
            release();
            if (path != null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                mediaPlayer.setOnCompletionListener(player -> release());
                try {
                    mediaPlayer.setDataSource(path);
                    // Preparation runs asynchronously; the prepared listener starts playback.
                    mediaPlayer.prepareAsync();
                } catch (IOException | RuntimeException e) {
                    // A bad path or state is logged and the half-built player is released, leaving
                    // nothing playing.
                    e.printStackTrace();
                    release();
                }
            }
        } else if (ACTION_STOP.equals(action)) {
            release();
        }
        // The service is not restarted after being killed, so a lost PLAY is not replayed.
        return START_NOT_STICKY;
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
