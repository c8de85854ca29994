/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * load reads a file through Playlist.Loader and checks its age, expand rebuilds the current
 * playlist from four string-array resources with Playlist.Expander, and save writes the current
 * playlist to a file. Every status change goes through setStatus, which keeps it in a volatile
 * field and also commits it to shared preferences, so the static helpers such as isLoading can
 * read it from any context. The loaded or expanded playlist sits in a static field shared across
 * service instances, and a cancel intent is handled in onStartCommand so it can flag work already
 * in progress.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154710_PlaylistManager extends IntentService {
    /**
     * Besides prefixing action and broadcast names, this string also names the shared-preferences
     * file that holds the persisted status.
     */
    private static final String PACKAGE_NAME = "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154710.PlaylistManager";
    private static final String ACTION_BASE = PACKAGE_NAME + ".action.";

    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    private static final String BROADCAST_BASE = PACKAGE_NAME + ".broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so senders and receivers
     * must use these constants rather than rebuilding the strings.
     */
    static final String EXTRA_BASE = "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    // Key of the status in the shared preferences:
    private static final String KEY_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000; used as the max age when a load intent carries no max-age
     * extra, so such a load rejects files older than one day.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * Volatile because it is written on the worker thread and read from onDestroy, which runs on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader loader = null;
    private volatile Playlist.Expander expander = null;
    /**
     * Static so the playlist outlives this instance; an IntentService stops itself once its queue
     * is empty, and a later instance handling expand or save reads it from here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public Audio154710_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio154710_PlaylistManager");
    }

    // Create an intent to load a playlist from a file:
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service with no data URI; onHandleIntent dispatches on its
        // action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154710_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // No max age will indicate a request to load the playlist regardless of its age:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Age is the time captured before loading minus the file's timestamp; with maxAge 86,400,000
     * and a timestamp one hour back, age is 3,600,000 and the playlist is FRESH. A timestamp in
     * the future gives a negative age, which is STALE unless maxAge is 0 or less. Returns null on
     * stale, missing, failed or cancelled loads; a cancel or failure without an exception leaves
     * the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.Loader();
        Playlist loadedPlaylist = null;

        if (loader != null) {
            try {
                long playlistAge = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    playlistAge -= loader.timestamp;

                    if ((maxAge <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAge))) {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when the key is absent; the stored name must
     * match a PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                String statusName = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Both the action names and the broadcast names begin with this prefix.
     */
    public static String getActionPrefix() { return PACKAGE_NAME + "."; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success the status becomes SAVED, a saved broadcast is sent and the method returns; a
     * null playlist, an empty filename or an IOException all reach the ERROR_SAVING path, which
     * sends an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if ((playlist != null) && !TextUtils.isEmpty(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            else
                return;
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory copy used by broadcasts and the persisted copy read by the static
     * helpers in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker moves on and a
     * static helper called from another component sees it at once.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so each caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;

        return expanding;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        // EXPANDING counts as loading, and isSaving below counts it as saving too.
        boolean loading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

        return loading;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        boolean saving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this being set; onCreate runs before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running load is stopped by
        // switching its mode to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is one day; createLoadIntent always sends
                // 0, which accepts a file of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

                // LOADING is persisted before the filename check, so isLoading reports true while
                // the work runs.
                setStatus(PlaylistStatus.LOADING);

                if (!TextUtils.isEmpty(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // A cancelled load skips both the loaded and not-loaded broadcasts and falls
                    // through to the error broadcast below with status CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    }
                    else {
                        Intent broadcastIntent = null;

                        if (loadedPlaylist != null) {
                            broadcastIntent = new Intent();

                            if (broadcastIntent != null) {
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced only when loading succeeded.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            }
                        }
                        else {
                            broadcastIntent = new Intent();

                            if (broadcastIntent != null) {
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Carries the status left by loadPlaylist, such as STALE or
                                // NOT_FOUND, so receivers can tell why nothing was loaded.
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            }
                        }

                        if (broadcastIntent != null) {
                            broadcastManager.sendBroadcast(broadcastIntent);

                            return;
                        }
                    }
                }
                else
                    setStatus(PlaylistStatus.ERROR_LOADING);

                // Reached for an empty filename and for a cancelled load; successful and
                // not-loaded outcomes return before this.
                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent change does not affect this
                // expansion.
                Playlist srcPlaylist = currentPlaylist;

                if (srcPlaylist != null) {
                    String srcPlaylistId = srcPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Each extra is expected to name a string-array resource of this app; a
                    // missing extra yields 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save; a null filename passes this check, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts reports CANCELLED_EXPANDING
                    // with the source id and does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    }
                    else if (srcPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander is given the source playlist's id and name.
                            expander = new Playlist.Expander(srcPlaylist.id, srcPlaylist.name);

                            if (expander != null) {
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carries author, category, description and version over, so
                                // expansion keeps the playlist's metadata.
                                expander.author = srcPlaylist.author;
                                expander.category = srcPlaylist.category;
                                expander.description = srcPlaylist.description;
                                expander.version = srcPlaylist.version;
                                expandedPlaylist = expander.expand(audioFiles, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so an expansion cancelled mid-way
                    // reports CANCELLED_EXPANDING even if it produced a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while the shared field
                        // becomes the expanded one below.
                        AudioService.onPlaylistExpanded(srcPlaylist);
                        Intent broadcastIntent = null;

                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();

                            if (broadcastIntent != null) {
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            }
                        }

                        if (broadcastIntent != null) {
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast is sent, so the status moves
                        // on to SAVING and then SAVED or ERROR_SAVING, and receivers get the
                        // expanded broadcast first.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null)
                    loader.mode = Playlist.Loader.LoadMode.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // After the stop request, onDestroy cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
