/*
 * Cache files are read here instead of on the main thread. An IntentService handles its intents
 * one at a time on a worker thread, so a slow read never blocks the UI. Callers learn the outcome
 * only from the action suffix of the broadcast.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache file FILENAME of the app's files directory, registers its map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(fileName);
        // isFile is also false for a directory, which likewise reports FILE_NOT_FOUND.
        if (!file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(fileName, AudioCacheMap.read(file));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        // CATEGORY_DEFAULT lets receivers whose intent filters list that category match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a receiver can match each reply to its
        // FILENAME and MERGE_AND_DELETE.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
