/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A LOAD request reads a playlist file
 * through a Playlist.Loader and stores the result in the shared static loadedPlaylist. A later
 * EXPAND request builds a larger playlist from that stored one plus four string-array resources,
 * and may then save it. A SAVE request writes the stored playlist to a file. Every stage is
 * recorded through setStatus both in a field and in SharedPreferences, so other components can
 * query progress through the static readStatus helpers while CANCEL intents interrupt work from
 * the main thread.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Audio154697_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service: LOAD and EXPAND replace it before broadcasting,
     * EXPAND and SAVE read it as their input, and other code reaches it through getLoadedPlaylist
     * and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus. It is volatile because onDestroy
     * reads it on the main thread while onHandleIntent writes it on the worker thread. Error and
     * not-loaded broadcasts send its name as their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loader used while loading or saving a playlist. Saved so it can be cancelled.
    private volatile Playlist.Loader loader;

    /**
     * Set in onCreate, which runs before any intent is handled. Every broadcast goes through it,
     * so results reach only receivers registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Created afresh for each EXPAND request and kept in the field so onStartCommand and onDestroy
     * can cancel an expansion in progress.
     */
    private volatile Playlist.Expander expander;

    // Used to indicate if the playlist work should be aborted
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio154697_PlaylistManager() {
        super("Audio154697_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service carrying filePath. Because the max age is 0,
     * loadPlaylist accepts the file whatever its timestamp, unlike a LOAD intent without that
     * extra, which gets the default age limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        // Populate parameters into the Intent
        Intent intent = new Intent("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.action.LOAD",
                null, context, Audio154697_PlaylistManager.class);
        intent.putExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME",
                filePath);
        // A max age of 0 disables the age check
        intent.putExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Load a playlist from the given filePath. A positive maxAgeMilliSeconds is the maximum age (relative to
     * the current time) the playlist can have; an older playlist is treated as stale and not loaded. A value of
     * zero or less disables the age check.
     *
     * @param filePath Full path of playlist
     * @param maxAgeMilliSeconds maximum age of the playlist in milliseconds
     *
     * @return Returns the loaded playlist or null if unable to load
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMilliSeconds) {
        // Stays null unless the file loads, is not cancelled or failed, and passes the age check.
        Playlist playlist = null;
        // Stored in the field rather than a local so a CANCEL handled by onStartCommand can mark
        // this loader CANCELLED while load() runs.
        loader = new Playlist.Loader();

        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();

                loader.load(this, filePath);

                // When the loader was cancelled or failed without an exception, no status is set
                // here, so the status stays LOADING and the method returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the moment loading started, not from when it finished.
                    long age = startTime - loader.timestamp;

                    // Worked example: with maxAgeMilliSeconds of 86400000 and a timestamp 1000 ms
                    // before startTime, age is 1000 and the playlist is FRESH; a timestamp later
                    // than startTime gives a negative age and is treated as STALE.
                    if ((maxAgeMilliSeconds <= 0L) || ((age >= 0) && (age <= maxAgeMilliSeconds))) {
                        // The playlist is a valid age so proceed with loading.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED, and this call runs on the worker thread.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch because
                // FileNotFoundException is a subclass of IOException. A missing file is reported
                // as NOT_FOUND, without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value that saveStatusPref writes, from the same preferences file and key. Because
     * it reads storage rather than the instance field, callers do not need a running service. If
     * the stored string is not an enum constant name, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager",
                Context.MODE_PRIVATE);

        // A missing key yields UNKNOWN.
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The action and broadcast names used in this class start with this prefix; the extra keys use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.";
    }

    /**
     * Lets other code install a playlist that later EXPAND and SAVE requests will use as their
     * input.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes playlist to filePath and reports SAVED with a PLAYLIST_SAVED broadcast.
     * errorsDuringSave starts true, and only a save that finishes clears it. So a null playlist, a
     * null or empty path, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        Playlist.Loader saveLoader = null;
        boolean errorsDuringSave = true;

        if ((playlist != null) && (filePath != null) && (!"".equals(filePath))) {
            // Setting SAVING before the loader starts makes onDestroy leave this save running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a CANCEL arriving now marks the save loader
            // CANCELLED; onStartCommand does not check the status first.
            loader = new Playlist.Loader(playlist);
            saveLoader = loader;
        }

        if (saveLoader != null) {
            try {
                saveLoader.save(this, filePath);
                errorsDuringSave = false;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (errorsDuringSave) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * Every status change goes to both the field and preferences. commit() writes synchronously,
     * so readStatus called elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent intent = new Intent();

        // Receivers get the saved path in the FILENAME extra.
        intent.setAction("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME",
                filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum constant's name under the given key; readStatus turns it back with valueOf.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences playlistManagerData = getSharedPreferences(
                "com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager",
                Context.MODE_PRIVATE);

        if (playlistManagerData != null) {
            SharedPreferences.Editor playlistManagerDataEditor = playlistManagerData.edit();

            if (playlistManagerDataEditor != null) {
                playlistManagerDataEditor.putString(key, status.name());
                playlistManagerDataEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current status, so every caller sets the failure status
     * before calling this. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell which stage failed, for example ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS",
                status.name());

        if (fileName != null)
            intent.putExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME",
                    fileName);

        if (playlistId != null)
            intent.putExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads stored status, so it reflects the last recorded state even when no instance of the
     * service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saving and expanding count as busy; a plain LOAD does not.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running or pending loader unless a save is in progress, and always cancels an
     * active expander. This matters when CANCEL calls stopSelf while the worker thread is still
     * busy.
     */
    @Override
    public void onDestroy() {
        // A running save is not cancelled
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.mode = Playlist.Loader.LoadMode.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time and in arrival order, so a LOAD,
     * EXPAND and SAVE sent in that order see each other's results through loadedPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.action.LOAD"
                    .equals(action)) {
                String fileName;
                long maxAgeMillis;
                Playlist playlist;

                // Set before the extras are read so isLoading reports true for the whole request,
                // including when the file name turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);

                fileName = intent.getStringExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
                // Default max age is one day
                maxAgeMillis = intent.getLongExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty file name skips loading and ends in ERROR_LOADING.
                if ((fileName != null) && (!"".equals(fileName))) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);

                    // The result counts only if neither the service flag, the loader nor any
                    // expander kept in the field reports cancellation; otherwise CANCELLED_LOADING
                    // is broadcast with the file name.
                    if (!cancelled && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();

                                broadcast.setAction("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcastManager.sendBroadcast is called, so
                                // getLoadedPlaylist already returns it at that point.
                                loadedPlaylist = playlist;
                                broadcast.putExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME",
                                        fileName);
                                broadcast
                                        .putExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Sent when loadPlaylist returned null. STATUS then holds what it
                            // left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                            // loader failed without throwing.
                            Intent broadcast = new Intent();

                            broadcast.setAction("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcast.putExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME",
                                    fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if ("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // EXPAND works on the playlist stored in loadedPlaylist, so a LOAD or
                // setLoadedPlaylist must come first; without one the request ends in
                // ERROR_EXPANDING with no id or file name.
                setStatus(PlaylistStatus.EXPANDING);

                String filePath = "";
                String playlistId = "";
                Playlist playlist = null;

                Playlist loaded = loadedPlaylist;

                if (loaded != null) {
                    playlistId = loaded.id;
                    // Each of the four resource-id extras must name a string array; their default
                    // of 0 is not a valid resource id.
                    int filesResId = intent.getIntExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    // May be null when the extra is absent.
                    filePath = intent.getStringExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");

                    // Saving happens only when the SAVE_AFTER_EXPANDING flag is true and the path
                    // is not empty. A null path still passes this test, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filePath)
                            && intent.getBooleanExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    // The cancel flag is checked once before the expansion starts. If it is
                    // already set, the request ends here with CANCELLED_EXPANDING and no save
                    // happens.
                    if (!cancelled) {
                        if (loaded != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                String[] fileList = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;

                                // Construct the expander
                                expander = new Playlist.Expander(loaded.id, loaded.name);

                                // If expander was successfully constructed
                                if (expander != null) {
                                    // The four arrays go to expand in this order: files, titles,
                                    // descriptions, track types.
                                    fileList = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copy the settings of the loaded playlist
                                    expander.author = loaded.author;
                                    expander.category = loaded.category;
                                    expander.description = loaded.description;
                                    expander.version = loaded.version;

                                    playlist = expander.expand(fileList, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);

                        playlist = null;
                        return;
                    }

                    // A cancellation reported by the expander takes precedence over any playlist
                    // it returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // expanded one replaces loadedPlaylist just below, before the broadcast.
                        AudioService.onPlaylistExpanded(loaded);

                        Intent broadcast = new Intent();

                        broadcast.setAction("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // Runs after the EXPANDED broadcast, so status moves from EXPANDED through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Saves the shared playlist as it is now; savePlaylist sets SAVING again only when
                // its inputs are valid.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is handled in onStartCommand by setting the cancelled flag
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. That lets CANCEL take
     * effect at once instead of waiting behind the work in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154697.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.mode = Playlist.Loader.LoadMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which applies the same loader and expander
                // cancellation again.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
