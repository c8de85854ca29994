/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It picks the work by intent action and reports each outcome as a local broadcast carrying the
 * filename, playlist id or status name. Each step records its PlaylistStatus in the volatile field
 * and in SharedPreferences through setStatus, so the static helpers can read progress from any
 * ContextWrapper without a service instance. A successful load or expand stores the playlist in
 * the static currentPlaylist, which later EXPAND and SAVE requests work from, so EXPAND needs an
 * earlier successful LOAD or a call to setCurrentPlaylist. CANCEL is acted on in onStartCommand on
 * the main thread, before the request reaches the worker queue, by flagging the active loader and
 * expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio158740_PlaylistManager extends IntentService {
    /**
     * Holds the Loader of the most recent load or save. It is volatile because onStartCommand and
     * onDestroy on the main thread read and cancel it while the worker thread uses it.
     */
    private volatile Playlist.Loader loader;
    /**
     * Holds the Expander of the most recent EXPAND request, replaced on each one, so CANCEL and
     * onDestroy reach the expander that is running.
     */
    private volatile Playlist.Expander expander;
    /**
     * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status set. It is mirrored under the STATUS key in SharedPreferences and sent
     * by name in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every service instance and outlives a stopped service. It is
     * written only by a successful LOAD or EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast goes through it, so results stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Prefixes both the request actions and the broadcast actions, and is exposed through
     * getActionPrefix. Extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.birdapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio158740.PlaylistManager.";

    private static final String PREFS_NAME = "com.birdapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio158740.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Used as the maximum age only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MILLISECS_PER_DAY = 86400000L;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts sent to receivers. ERROR carries the status name plus whichever of filename and
     * playlist id is known.
     */
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.birdapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public Audio158740_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio158740_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so status readers see the
                // request as soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = // 60 seconds/minute * 60 minutes/hour * 24 hours * 1000 millisecs = max days old
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MILLISECS_PER_DAY); // default 1 day
                // A null or empty filename ends the request as ERROR_LOADING with no file access.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // loadPlaylist returns null, having set STALE, NOT_FOUND or ERROR_LOADING,
                    // whenever it yields no usable playlist.
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load finishes and wins even if a playlist
                    // was produced. A cancelled expander left from an earlier EXPAND also counts.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else {
                        // The status name tells receivers why nothing loaded, for example STALE
                        // when the saved file is older than the allowed age.
                        if (playlist == null) {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        } else {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful load, before
                                // receivers are told.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the static currentPlaylist, not from the intent; with none
                // loaded it ends as ERROR_EXPANDING with no ids.
                Playlist playlistToExpand = currentPlaylist;
                final String playlistId;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Each of the four extras is a resource id of a string array read below. The
                    // default 0 applies when an extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The playlist is saved only when the flag is true and the filename is not
                    // empty; a null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // Checked before any resources are read; returning here leaves currentPlaylist
                    // unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources r = getResources();
                        if ((r != null) ) {
                            // A new expander is made for each request and stored in the field
                            // before work starts, so a CANCEL arriving mid-expand reaches it.
                            expander =
                                    new Playlist.Expander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] audioFiles = r.getStringArray(filesResId);
                                final String[] audioTitles = r.getStringArray(titlesResId);
                                final String[] audioDescriptions = r.getStringArray(descriptionsResId);
                                final String[] audioTrackTypes = r.getStringArray(trackTypesResId);
                                // References are assigned, not copied here, so the expanded
                                // playlist keeps the source's author, category, description and
                                // version.
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.description = playlistToExpand.description;
                                expander.version = playlistToExpand.version;
                                expandedPlaylist =
                                        expander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation during expansion overrides a result that may already have been
                    // built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the source playlist that was expanded, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast. Its SAVING, then SAVED or
                        // ERROR_SAVING, status overwrites EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; with none, or with a missing filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    /**
     * Sends the name of the current status field, so callers set the status first. Filename and id
     * are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Returns a playlist only when the file loads and is fresh. The loader is stored in the field
     * before loading so CANCEL can flag it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The start time is taken before loading, so a file's age is measured from when
                // this request began.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null and leaves the status as the caller set
                // it.
                if (loader.isCancelled() || loader.hasFailed()) {
                } else {
                    final long lastSaved = loader.timestamp;
                    final long difference = start - lastSaved;
                    // Example: with maxAgeMillis 86,400,000 and a file saved two days before
                    // start, the difference is 172,800,000, which exceeds the limit, so the status
                    // is STALE. A timestamp later than start also counts as stale. A maxAgeMillis
                    // of 0 or less skips the check.
                    if ((maxAgeMillis > 0) && ((difference < 0) ||
                            (difference > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
     * request is still running. The intent is still passed on to super afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.Loader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Reads the persisted status, which lets callers query progress without a service instance.
     * The result is UNKNOWN if nothing was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Wraps the playlist in a new Loader and writes it. Success gives SAVED and PLAYLIST_SAVED. A
     * null playlist, a null or empty filename, or an IOException gives ERROR_SAVING and an error
     * broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy does not cancel the loader while the status is
            // SAVING, so this save is not cut off.
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);

    }

    /**
     * Updates the field and the preferences together, so in-process checks and readStatus agree.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatus(STATUS, s);
    }

    private void writeStatus(String key, PlaylistStatus s) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,
                        s.name());
                // commit writes synchronously, so the status is persisted before the next step
                // runs.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Current PlaylistStatus is EXPANDING.
     *
     * @return True if current PlaylistStatus is EXPANDING, false otherwise.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * Current PlaylistStatus is LOADING or EXPANDING.
     *
     * @return True if current PlaylistStatus is LOADING or EXPANDING, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Current PlaylistStatus is SAVING or EXPANDING.
     *
     * @return True if current PlaylistStatus is SAVING or EXPANDING, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit LOAD request addressed to this service for the given file.
     */
    static Intent createLoadIntent(Context c, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, c, Audio158740_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcaster exists for every request.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * Stop processing.
         */
        if (status != PlaylistStatus.SAVING) {
            // The loader is left alone while saving, so an in-progress save is not marked
            // cancelled.
            if ((loader != null) &&
                    (loader.isRunning() || loader.isPending())) {
                loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
        }
        // A running or pending expander is always cancelled when the service is destroyed.
        if ((expander != null) &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
