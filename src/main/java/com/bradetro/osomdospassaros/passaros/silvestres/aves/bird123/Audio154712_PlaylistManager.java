/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file. Each job
 * moves a status through PlaylistStatus values, and each change made through setStatus is
 * committed to private SharedPreferences, so the static readStatus-based checks can follow
 * progress from other components. Results go out as local broadcasts. The playlist a job produces
 * is kept in the static currentPlaylist, which the expand and save jobs then read as their input.
 * Cancellation arrives through onStartCommand on the main thread and reaches the running job
 * through volatile fields.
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

public class Audio154712_PlaylistManager
        extends IntentService {
    /**
     * Prefix for actions and broadcast actions, while extras use the separate EXTRA_BASE_NAME
     * prefix. The same text is also the name of the SharedPreferences file used by readStatus and
     * saveStatus.
     */
    private static final String BASE_NAME = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154712.PlaylistManager";
    private static final String EXTRA_BASE_NAME = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager";
    private static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BASE_NAME + ".broadcast.ERROR";
    /**
     * Last status set by this instance, which broadcastError and the not-loaded broadcast read to
     * report why a job ended. It is volatile because onDestroy reads it on the main thread while
     * jobs write it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the running job, kept so that onStartCommand and onDestroy can cancel
     * them from the main thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true by a cancel intent and never reset, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared through the static accessors;
     * LOAD and EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
     * it is; without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio154712_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws. Only the
     * stale, missing and I/O cases set a status here, and a successful load sets FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.Loader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            // Taken before loading, so the age is measured from the start of the job.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                return playlist;
            }
            // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
            // 90000000, which is more than the maximum, so the status is STALE and null is
            // returned. With maxAgeMillis 0 the check is skipped.
            long age = now - this.loader.timestamp;
            // A negative age means the clock went back; such a playlist counts as stale too.
            if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status committed by saveStatus, or UNKNOWN when nothing is stored yet. A stored
     * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                wrapper.getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154712.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            storedStatus = PlaylistStatus.valueOf(name);
        }
        return storedStatus;
    }

    /**
     * Every ACTION_ and BROADCAST_ string starts with this prefix, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return BASE_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to fileName through a Loader built around it. The job ends either in SAVED
     * with a saved broadcast or in ERROR_SAVING with an error broadcast. A null playlist, or a
     * null or empty name, fails before any I/O.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.Loader(playlist);
        if (this.loader == null) {
            return;
        }
        boolean saveSuccess = false;
        try {
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            saveSuccess = true;
        } catch (IOException ioException) {
            ioException.printStackTrace();
            saveSuccess = false;
        }
        if (!saveSuccess) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the in-memory and stored copies in step. saveStatus uses commit, so the write
     * completes before the job goes on, and readStatus in another component then sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatus(String key, PlaylistStatus statusToSave) {
        SharedPreferences preferences = getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154712.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString(key, statusToSave.name());
            editor.commit();
        }
    }

    /**
     * The error broadcast always carries the current status name; the file name and playlist ID
     * are added only when they are given.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = readStatus(wrapper);
        return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = readStatus(wrapper);
        return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    public Audio154712_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio154712_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast in this class is sent
        // through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, so destroying the service does not mark a save
        // in progress as cancelled; a pending or running load is flagged CANCELLED.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
                && ((this.loader.isRunning()) || (this.loader.isPending()))) {
            this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // One day in milliseconds is used when the extra is absent, while createLoadIntent
            // always sets 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Checked before the null test, so a cancelled load reports CANCELLED_LOADING instead
            // of a plain not-loaded broadcast.
            if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled()))) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist == null) {
                // The status sent here is whatever loadPlaylist last set, such as STALE or
                // NOT_FOUND.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Stored before broadcasting, so a receiver that calls getCurrentPlaylist gets
                // this playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            int saveAfterExpanding = 0;
            // All four IDs must name string-array resources; a missing extra gives 0, which
            // getStringArray cannot resolve.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A save is queued only when the flag is set and the name is not the empty string. A
            // null name still passes here and is later rejected by savePlaylist with ERROR_SAVING.
            if ((!"".equals(fileName)) &&
                    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
                saveAfterExpanding = 1;
            Playlist expanded;
            // A cancel that arrived before this point stops the job before any resources are read.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                expanded = null;
                return;
            } else if (source == null) {
                expanded = null;
            } else {
                Resources res = getResources();
                if (res == null) {
                    expanded = null;
                } else {
                    this.expander = new Playlist.Expander(source.id, source.name);
                    if (this.expander == null) {
                        expanded = null;
                    } else {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the source's author, category, description
                        // and version.
                        this.expander.author = source.author;
                        this.expander.category = source.category;
                        this.expander.description = source.description;
                        this.expander.version = source.version;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The expander may have been cancelled from onStartCommand or onDestroy while expand
            // was running.
            if ((this.expander != null) && ((this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(source);
            if (expanded != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                // Replaced before broadcasting, so receivers see the expanded playlist, and a
                // following save writes that same playlist.
                currentPlaylist = expanded;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding != 0) {
                // Runs within the same worker call, so the save finishes before the next queued
                // intent is handled.
                savePlaylist(expanded, fileName);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set again inside savePlaylist once its inputs pass the checks.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job running
        // now instead of waiting behind it. super still queues the cancel intent, which later
        // reaches the empty branch in onHandleIntent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any loader or expander
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
