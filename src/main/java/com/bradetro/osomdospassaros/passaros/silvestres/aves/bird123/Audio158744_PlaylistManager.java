/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a
 * volatile field and also in private SharedPreferences, so the static getStatus and is... helpers
 * can read it from any context. The last loaded or expanded playlist lives in the static
 * currentPlaylist, so EXPAND and SAVE only have work to do after a successful LOAD or a
 * setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main thread, where it can
 * mark the running loader or expander cancelled while onHandleIntent is still busy.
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

public class Audio158744_PlaylistManager extends IntentService {

    /**
     * Preference key shared by putStatus, which writes the status name, and getStatus, which reads
     * it back.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance. It is written by a successful LOAD or EXPAND
     * and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. broadcastError reads this copy, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand. Once true, a later LOAD on this instance ends as
     * CANCELLED_LOADING and a later EXPAND ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save. Cancellation is done by writing its mode field from
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set in onCreate, which runs before any onHandleIntent. Every broadcast goes through it, so
     * only receivers in this app's process get them.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Default constructor
     * <p/>
     * IMPORTANT: Do not call this constructor directly, but expect that it will be done by the OS.
     */
    public Audio158744_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio158744_PlaylistManager");
    }

    /**
     * Gets an "Intent" to signal a request to load a playlist
     *
     * @param fileName File name to load the playlist.
     * @return {@linkplain Intent} with information to
     * load a playlist
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // Sets MAX_AGE_MILLISECS to 0, so loadPlaylist skips the age check. A LOAD intent without
        // that extra falls back to the 86400000 ms default read in onHandleIntent.
        return new Intent("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.action.LOAD", null, context,
                Audio158744_PlaylistManager.class).putExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME",
                fileName).putExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    }

    /**
     * Loads a playlist from storage
     *
     * @param resourceName      The name of the resource to load
     * @param maxAgeMillisecond Max age of the stored playlist; zero or less disables the check
     * @return Loaded playlist or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String resourceName, final long maxAgeMillisecond) {
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The time is taken before load runs, so elapsed is counted from the stored
                // timestamp to the start of this load.
                final long now = System.currentTimeMillis();
                this.loader.load(this, resourceName);
                // Returns without setting a status, so it stays LOADING as onHandleIntent set it.
                // The caller then tells cancellation apart from failure.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }

                // Example: with maxAge 86400000 and a timestamp 90000000 ms older than now,
                // elapsed is 90000000, which exceeds the limit, so the playlist is STALE. A
                // negative elapsed, from a timestamp in the future, is also stale.
                final long elapsed = now - this.loader.timestamp;

                if (maxAgeMillisecond > 0L && (elapsed < 0L || elapsed > maxAgeMillisecond)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist result = this.loader.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent stores currentPlaylist and broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);

                return result;
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Obtains the status of the playlist based on the information of the preferences
     *
     * @param context Context from where to retrieve the preferences
     * @return Playlist status stored or "UNKNOWN" if preferences does not exist or
     * the information was not found
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same preferences name as putStatus, so this reads what the worker thread committed.
        SharedPreferences sp = context.getSharedPreferences("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                // The stored string must be a PlaylistStatus constant name, or valueOf throws
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Obtains the action prefix used to invoke and call the manager for multiple purposes, plus
     * it's also used when the manager broadcast information to the client indicating some matter.
     *
     * @return Action prefix value
     */
    public static String getActionPrefix() {
        // The action and broadcast strings in this class start with this prefix; the extra keys do
        // not.
        return "com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.";
    }

    /**
     * Lets other code install a playlist for a later EXPAND or SAVE without going through LOAD.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves the specified playlist to the resource identified by the specified filename
     *
     * @param playlist {@linkplain Playlist} to save
     * @param filename {@linkplain String} identifying the file name
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename or a missing playlist fails right away. broadcastError leaves
        // out the FILENAME extra when the filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        Playlist.Loader saver = null;

        // Stored in loader, so a CANCEL in onStartCommand can reach it. onDestroy leaves it alone
        // while status is SAVING.
        this.loader = saver = new Playlist.Loader(playlist);
        if (saver == null) {
            return;
        }
        boolean saved = false;
        try {
            // Only an IOException counts as failure: saved stays false and the ERROR_SAVING branch
            // runs.
            this.loader.save(this, filename);
            saved = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVED);

            this.broadcastSaved(filename);
        }
    }

    /**
     * Stores the status in memory and in the preferences
     *
     * @param status New status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preferences, so a broadcastError that follows reports this
        // new status.
        this.status = status;
        this.putStatus(KEY_STATUS, status);
    }

    /**
     * Broadcasts regarding the save of playlist
     */
    private void broadcastSaved(final String filenameSaved) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filenameSaved);

        // Sent on success, carrying the filename so a receiver can match it to its request.
        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());

        // commit writes synchronously on the worker thread, so a getStatus call after it returns
        // sees the new value. Its boolean result is ignored.
        editor.commit();
    }

    /**
     * Broadcasts an error together with the current status
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell which failure happened, for example ERROR_LOADING or CANCELLED_EXPANDING,
        // from this extra alone, since the action is the same for every error.
        localIntent.putExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", this.status.name());

        // Null arguments are left out, so FILENAME and PLAYLIST_ID are optional in ERROR
        // broadcasts.
        if (filename != null) {
            localIntent.putExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            localIntent.putExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns null until a playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so it works from any ContextWrapper without a
     * service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used by a save is not marked cancelled here, because the status is then SAVING.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning()
                || this.loader.isPending())) {
            this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests sent to the manager and broadcasts
     * the outcome of each one.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        // ##############################################################
        // Handle the LOAD action
        // ##############################################################
        if ("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            this.setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86400000 ms (24 hours).
            final long maxAgeMillis = intent.getLongExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);

                this.broadcastError(fileName, null);
                return;
            }

            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after loading and takes priority, so a playlist that did
            // load is dropped if a cancel came in. An expander still cancelled from an earlier
            // EXPAND also counts.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander
                    != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    Intent localIntent = new Intent();

                    localIntent.setAction("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets this playlist.
                    currentPlaylist = playlist;

                    localIntent.putExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", fileName);
                    localIntent.putExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", playlistId);

                    this.localBroadcastManager.sendBroadcast(localIntent);
                }
            } else {
                // The STATUS extra tells why, for example STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader reported failure.
                Intent localIntent = new Intent();

                localIntent.setAction("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                localIntent.putExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", this.status.name());
                localIntent.putExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", fileName);

                this.localBroadcastManager.sendBroadcast(localIntent);
            }
            return;
        }

        // ##############################################################
        // Handle the EXPAND action
        // ##############################################################
        if ("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            // Expansion builds on the current playlist, so without a prior LOAD or
            // setCurrentPlaylist it ends as ERROR_EXPANDING.
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                this.broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            Playlist result = null;

            // All four array ids must be supplied. The default 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException for an id it cannot find.
            final int filesResId = intent.getIntExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0);
            final int trackTypesResId = intent.getIntExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
            // saveFile is true only when SAVE_AFTER_EXPANDING is set and the filename is not "". A
            // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveFile = "".equals(
                    fileName) ? false : intent.getBooleanExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

            // A cancel received before expansion starts skips the work entirely.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.Expander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        final Playlist.Expander playlistExpander = this.expander;
                        // The expander takes the metadata of the current playlist and pairs it
                        // with the resource arrays.
                        playlistExpander.author = playlist.author;
                        playlistExpander.category = playlist.category;
                        playlistExpander.description = playlist.description;
                        playlistExpander.version = playlist.version;
                        result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // The expander's cancel flag wins over a result that was already built.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
            } else if (result != null) {
                this.setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the playlist as it was before expansion, before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);

                if (result != null) {
                    Intent localIntent = new Intent();

                    localIntent.setAction("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replacing currentPlaylist means a later SAVE writes the expanded playlist.
                    currentPlaylist = result;

                    localIntent.putExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", result.id);

                    this.localBroadcastManager.sendBroadcast(localIntent);
                }

                // The save runs after the PLAYLIST_EXPANDED broadcast. savePlaylist then
                // overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                if (saveFile) {
                    this.savePlaylist(result, fileName);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                this.broadcastError(null, playlistId);
            }
            return;
        }

        if ("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist may replace this with ERROR_SAVING when there is no current playlist or
            // no filename.
            this.setStatus(PlaylistStatus.SAVING);

            Playlist playlist = getCurrentPlaylist();

            final String filename = intent.getStringExtra("com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");

            this.savePlaylist(playlist, filename);
        }

        if ("com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread when the intent arrives, before it is queued, so
        // it can stop work already running on the worker thread. A queued CANCEL alone would wait
        // behind that work.
        if (intent != null && "com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio158744.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The intent still goes to super, which queues it like any other; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
