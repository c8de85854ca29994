/*
 * Keeps one cache's CacheItems in insertion order and does the bookkeeping behind
 * AudioCacheService. Setters go through item(), which creates a missing entry and trims the oldest
 * entries past capacity. For each trimmed item whose file exists, it starts a FileDeleteTask and
 * reports the outcome to deleteListener. Lookups of an unknown URI return CacheItem.empty() and
 * add nothing. read and write convert the whole map to and from a JSON array in the same
 * oldest-first order.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Context;
import android.net.Uri;

import com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.CacheItem.CacheStatus;
import com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDeleteTask.DeleteResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache by URI, oldest first, kept as a JSON file. Over capacity the
 * oldest item is dropped and its file deleted. Every status change goes to statusCallback.
 */
public class AudioCacheMap {
    /**
     * Called once an evicted item's file deletion finishes, with the item's URI, its path and
     * whether deletion succeeded.
     */
    public interface MapDeleteListener {
        void onDelete(String fromDownloadURI, String localFilePath, boolean success);
    }

    /**
     * A shared map with capacity 0, so any item it gains is dropped again at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The app's context, for the cache directory; AudioCacheService sets it when it is created. */
    static Context context;

    /**
     * Called from setItemStatus only when a status actually changes. A null value means no one is
     * told.
     */
    public StatusListener statusCallback;
    public MapDeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order makes the first entry always the oldest. Putting an existing key again does
     * not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The item of this URI, added if it is new. */
    private CacheItem item(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            item.source = fromURI;
            items.put(fromURI, item);
            // Trimming happens only when an entry is inserted, so updating an existing item never
            // evicts anything.
            dropOverCapacity();
        }
        return item;
    }

    private void dropOverCapacity() {
        // A single iterator walks from the oldest entry, and removing through it avoids
        // ConcurrentModificationException. For example, with capacity 2 and entries A, B, C, only
        // A is removed, the size falls to 2 and the loop ends.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            final Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            final String path = entry.getValue().path;
            // Only a non-empty path that exists on disk is deleted. The entry itself is dropped
            // either way.
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new DeleteResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // deleteListener is read when the callback runs, not when the task starts.
                        // entry and path are final so the callback can capture them.
                        if (deleteListener != null) deleteListener.onDelete(entry.getKey(), path, success);
                    }
                }).execute(path);
            }
        }
    }

    /** The other map's items join this one and replace its items of the same URI. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // A URI already present keeps its old position but takes the other map's item. New URIs go
        // to the end as the newest.
        items.putAll(other.items);
        // The merge can exceed capacity, so the oldest entries are trimmed here all at once.
        dropOverCapacity();
    }

    /** The directory of the downloaded files, in the app's cache. */
    public String getDirectory() {
        // The static context must be set before this is called.
        return new File(context.getCacheDir(), "audio").getPath();
    }

    /** A file in getDirectory for this URI, named after its last path segment. */
    public String createPath(String fromURI) {
        String name = Uri.parse(fromURI).getLastPathSegment();
        // A hex hash of the whole URI is prefixed so same-named files from different URIs rarely
        // clash. Any character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore. For example, a last segment of "bird song.mp3" gives "<hash>-bird_song.mp3",
        // and a URI with no last segment gives "<hash>-audio".
        name = Integer.toHexString(fromURI.hashCode()) + "-" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "audio");
        return new File(getDirectory(), name).getPath();
    }

    public synchronized boolean hasItem(String fromURI) {
        return items.containsKey(fromURI);
    }

    public synchronized CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        // Returning CacheItem.empty() without adding the URI means a lookup never grows the map.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isItemCached(String fromURI) {
        return getItem(fromURI).cached;
    }

    public String getItemPath(String fromURI) {
        return getItem(fromURI).path;
    }

    public String getItemSource(String fromURI) {
        return getItem(fromURI).source;
    }

    public CacheStatus getItemStatus(String fromURI) {
        return getItem(fromURI).status;
    }

    public synchronized void setItemPath(String fromURI, String path) {
        item(fromURI).path = path;
    }

    public synchronized void setItemSize(String fromURI, int size) {
        item(fromURI).size = size;
    }

    public synchronized void setItemCached(String fromURI, boolean cached) {
        item(fromURI).cached = cached;
    }

    public synchronized void setItemProgress(String fromURI, int progress, CacheStatus status) {
        item(fromURI).progress = progress;
        // The status goes through setItemStatus so that a changed status still reaches
        // statusCallback. Java monitors are reentrant, so the nested synchronized call does not
        // block.
        setItemStatus(fromURI, status);
    }

    public synchronized void setItemStatus(String fromURI, CacheStatus status) {
        CacheItem item = item(fromURI);
        // An unchanged status returns early, so repeated progress updates with the same status
        // send no callback.
        if (item.status == status) return;
        item.status = status;
        // The callback runs while this map's lock is held.
        if (statusCallback != null) statusCallback.onStatusChanged(fromURI, status);
    }

    /** Reads a map written by write. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file is read at once and parsed as a single JSON array.
        JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A loaded map gets the default capacity and no delete listener. read does not trim, so a
        // file with more entries than that keeps them all until the next insertion.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = json.getString("path");
            item.source = json.getString("source");
            item.size = json.getInt("size");
            item.progress = json.getInt("progress");
            // The status is stored by enum name, so valueOf throws IllegalArgumentException for a
            // name the enum lacks.
            item.status = CacheStatus.valueOf(json.getString("status"));
            // The cached flag is stored under the key "flag".
            item.cached = json.getBoolean("flag");
            // Entries are put in file order, which keeps oldest-first order across a write
            // followed by a read.
            map.items.put(json.getString("uri"), item);
        }
        return map;
    }

    synchronized void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each entry becomes one object with the keys uri, path, source, size, progress,
            // status and flag. Calling status.name() requires the status to be non-null.
            array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path).put("source", item.source)
                    .put("size", item.size).put("progress", item.progress).put("status", item.status.name())
                    .put("flag", item.cached));
        }
        // FileOutputStream truncates the file first, and try-with-resources closes it even if the
        // write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
