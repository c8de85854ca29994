/*
 * On its worker thread, marks one cache entry as downloaded and persists the whole cache file. The
 * map comes from AudioCacheService when it holds one under the file name, so the live cache sees
 * the change. Otherwise it is read from the file, or a new map of the default size is started when
 * no file exists. The reply copies every extra of the request, so a listener can tell which KEY it
 * answers.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records the file PATH of the URI KEY as downloaded in the cache
 * AUDIO_CACHE_FILENAME (its registered map, else its file), writes that file and broadcasts SAVED
 * or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = file.isFile() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // All three fields change in memory first, and the file is written once, after them.
            map.setItemPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setItemCached(key, true);
            map.setItemStatus(key, CacheStatus.DOWNLOADED);
            map.write(file);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Any failure, including an IllegalArgumentException raised while updating, becomes an
            // ERROR reply; nothing is rethrown.
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
