/*
 * Runs as a foreground IntentService: onStartCommand posts its notification, then each request is
 * handled on the worker thread, where the map AudioCacheService holds under the FILENAME extra is
 * written to the same-named file in the files directory and one local broadcast reports the
 * outcome. The reply always carries FILENAME, so a listener can match it to its request.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file of the app's files
 * directory and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try {
            // An unregistered name is turned into an IOException so that it reaches the same ERROR
            // path as a failed write.
            if (map == null) throw new IOException("No cache registered as " + fileName);
            map.write(getFileStreamPath(fileName));
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR, for example PREFIX plus
        // AudioCacheSaver.broadcast.ERROR.
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
