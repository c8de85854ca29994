/*
 * Loads, expands and saves playlists on an IntentService worker thread, handling one queued intent
 * at a time and reporting each outcome as a local broadcast. onHandleIntent dispatches on the
 * action. LOAD reads a file through a Playlist.Loader and checks its age. EXPAND builds a new
 * playlist from the current one plus four resource string arrays and can save it afterwards. SAVE
 * writes the current playlist. Each status change goes through setStatus, which keeps the volatile
 * field and a SharedPreferences entry in step so the static helpers can read it from other
 * components, while a CANCEL intent is acted on in onStartCommand before it is queued.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154713_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND set it on success, as does
     * setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read from onDestroy on the main thread. It mirrors the
     * value that saveStatus persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never reset, so once an instance has seen CANCEL, its later
     * LOAD and EXPAND runs all end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy,
     * on the main thread, cancel them.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Loader loader;

    public Audio154713_PlaylistManager() {
        super("Audio154713_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit. An intent built without that
     * extra gets onHandleIntent's default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.action.LOAD", null, context, Audio154713_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and passes the
     * age check. Stale, missing and unreadable files set their status and return null. A cancelled
     * or failed load returns null without a status change, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load rather
                // than its end.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
                    // a max age of 0 or less disables the age check
                    long age = now - this.loader.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000, which exceeds maxAge, so the result is STALE. A timestamp in the
                    // future gives a negative age and is also stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Works from any ContextWrapper and returns UNKNOWN when no status has been stored yet.
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        // The file name must match saveStatus or the two will not see each
        // other's values.
        SharedPreferences preferences = wrapper.getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return defaultStatus;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast. On success it sets SAVED and broadcasts PLAYLIST_SAVED. The new loader replaces
     * this.loader, and onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean success = true;
        if ((pl == null) || (filename == null)
                || ("".equals(filename))) {
            success = false;
        }
        if (success) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.Loader(pl);
            if (this.loader == null) return;
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first and then persisted. Because commit is synchronous, readStatus
     * callers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus ps) {
        this.status = ps;
        saveStatus("STATUS", ps);
    }

    /**
     * Local broadcast, so only receivers registered with LocalBroadcastManager in this process get
     * it.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * commit blocks until the value is written, which is acceptable because every caller runs on
     * the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus ps) {
        SharedPreferences sp = getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, ps.name());
                spe.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened. The filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) errorIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) errorIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Ends with a dot and matches the start of the action strings. The extra keys use a different
     * prefix, without the Audio154713 segment.
     */
    public static String getPackagePrefix() {
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value, so a LOADING or EXPANDING status left by a killed process keeps
     * this true until the next setStatus.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }

    /**
     * Like isLoading, this counts EXPANDING as well, because an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every broadcast method relies on broadcastManager, and IntentService calls onCreate before
     * any onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is running or pending is cancelled unless the status is SAVING, so a save in
     * progress is allowed to finish. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
            this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            Intent resultIntent;
            if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filetoLoad = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is 86400000 ms, which is one day.
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filetoLoad != null) && (!"".equals(filetoLoad))) {
                    playlist = loadPlaylist(filetoLoad, maxAge);
                    // Checked before the result, so a load that finished after CANCEL still
                    // reports CANCELLED_LOADING. An expander cancelled by an earlier EXPAND in
                    // this instance also triggers this branch.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filetoLoad, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory("android.intent.category.DEFAULT");
                            // Set before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filetoLoad);
                            resultIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(resultIntent);
                        }
                        return;
                    }
                    // Carries the status left by loadPlaylist, which is STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    resultIntent = new Intent();
                    resultIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory("android.intent.category.DEFAULT");
                    resultIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", this.status.name());
                    resultIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filetoLoad);
                    this.broadcastManager.sendBroadcast(resultIntent);
                    return;
                }
                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filetoLoad, null);
                return;
            }
            if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
                // Without one the result is ERROR_EXPANDING with neither a filename nor an id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    // All four ids must name string arrays in this app's resources, since each is
                    // passed to getStringArray.
                    int filesResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileToSave = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
                    // An empty filename disables the save, but a null one does not, because
                    // "".equals(null) is false. In that case savePlaylist later reports
                    // ERROR_SAVING.
                    boolean saveAfter = ((!"".equals(fileToSave)) && (intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    Playlist expanded = null;
                    // A CANCEL that arrived before this intent stops the expand before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.Expander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                // The expander takes the current playlist's metadata before
                                // the resource arrays are added.
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.description = playlist.description;
                                this.expander.version = playlist.version;
                                expanded = this.expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while expand was running, even if it returned
                    // a result.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = expanded;
                            resultIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the status moves on to SAVED or
                        // ERROR_SAVING, and receivers get a second broadcast for the save.
                        if (saveAfter) savePlaylist(expanded, fileToSave);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Nothing is left to do here, because onStartCommand already applied the cancel when
            // the intent arrived.
            if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154713.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            if (this.expander != null) this.expander.cancel();
            stopSelf();
        }
        // The superclass queues every intent for onHandleIntent, including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
