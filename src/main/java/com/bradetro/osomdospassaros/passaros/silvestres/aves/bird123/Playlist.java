/*
 * Playlist is the in-memory model: Loader moves it to and from a JSON file, and Expander builds it
 * from resource string arrays. Both helpers track progress in a volatile state that, once
 * CANCELLED, is never overwritten by their own steps. The lastModified of a loaded or saved file
 * is kept in the loader's timestamp.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of audio items with its metadata, kept as a JSON file.
 */
public class Playlist {
    public String id;
    public String name;
    public String author;
    public String category;
    public String description;
    public String version;
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A file name is taken from the app's files directory unless it is an absolute path.
     */
    static File fileOf(Context context, String filename) {
        File file = new File(filename);
        // Relative names resolve under the files directory: 12.playlist becomes
        // filesDir/12.playlist, while an absolute path such as /data/x.json is used as is.
        return file.isAbsolute() ? file : new File(context.getFilesDir(), filename);
    }

    /**
     * Reads a playlist file (load, then createPlaylist) or writes one (save).
     */
    public static class Loader {
        public enum LoadMode { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so another thread can read the progress or set CANCELLED while a load runs.
         */
        public volatile LoadMode mode = LoadMode.PENDING;
        /** Last-modified time of the file read or written. */
        public long timestamp;
        /**
         * Set by load or by the one-argument constructor; save needs it to be non-null.
         */
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return mode == LoadMode.PENDING;
        }

        public boolean isRunning() {
            return mode == LoadMode.RUNNING;
        }

        public boolean hasFailed() {
            return mode == LoadMode.FAILED;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        private void start() {
            // Both start and finish leave CANCELLED in place, so a cancel set from outside
            // survives the rest of the run.
            if (mode != LoadMode.CANCELLED) mode = LoadMode.RUNNING;
        }

        private void finish(LoadMode result) {
            if (mode != LoadMode.CANCELLED) mode = result;
        }

        public void load(Context context, String filename) throws IOException {
            start();
            File file = fileOf(context, filename);
            // A missing file is marked FAILED before FileNotFoundException is thrown.
            if (!file.isFile()) {
                finish(LoadMode.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // optString with a null default gives null for absent keys, so missing fields stay
                // null rather than becoming empty strings.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.description = json.optString("description", null);
                loaded.version = json.optString("version", null);
                JSONArray items = json.optJSONArray("items");
                // A file without an items array yields an empty playlist; an entry that is not an
                // object throws JSONException and fails the load.
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.optString("title", null), item.optString("description", null),
                            item.optString("path", null), item.optString("type", null)));
                }
                // The playlist and timestamp change only after the whole file has parsed, so a
                // failed load keeps the previous result.
                playlist = loaded;
                timestamp = file.lastModified();
                finish(LoadMode.FINISHED);
            } catch (JSONException | IOException e) {
                finish(LoadMode.FAILED);
                throw new IOException("Unreadable playlist " + file, e);
            }
        }

        public Playlist createPlaylist(Context context) {
            // Returns the last loaded or given playlist, or null if neither happened; the context
            // is not used.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            start();
            File file = fileOf(context, filename);
            try (OutputStream out = new FileOutputStream(file)) {
                JSONObject json = new JSONObject();
                // org.json drops a key whose value is null, so null fields are left out of the
                // file and load reads them back as null.
                json.put("id", playlist.id).put("name", playlist.name).put("author", playlist.author)
                        .put("category", playlist.category).put("description", playlist.description)
                        .put("version", playlist.version);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("path", item.path).put("type", item.type));
                }
                json.put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                finish(LoadMode.FAILED);
                throw new IOException("Unable to write playlist " + file, e);
            }
            // Taken after the stream has closed, so it reflects the finished write.
            timestamp = file.lastModified();
            finish(LoadMode.FINISHED);
        }
    }

    /**
     * Builds a playlist from the four parallel string arrays of the app's resources.
     */
    public static class Expander {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String author;
        public String category;
        public String description;
        public String version;
        private final Playlist playlist;
        private volatile State state = State.PENDING;

        public Expander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * files sets the item count, and a shorter parallel array gives empty strings: with three
         * files and two titles, the third item gets an empty title.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander moves to RUNNING, so a cancelled one stays cancelled.
            if (state == State.PENDING) state = State.RUNNING;
            // cancel is checked before every item, and the items added so far stay in the
            // playlist.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                playlist.items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], entry(trackTypes, i)));
            }
            if (state != State.CANCELLED) state = State.FINISHED;
            return this;
        }

        private static String entry(String[] array, int index) {
            // A null array, or an index past its end, yields an empty string.
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * Copies the public metadata fields into the playlist and returns the same instance each
         * time, so later expand calls also change a playlist already built.
         */
        public Playlist build() {
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.version = version;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
