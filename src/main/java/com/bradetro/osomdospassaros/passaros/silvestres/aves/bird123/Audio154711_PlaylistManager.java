/*
 * Runs playlist work in an IntentService: loading a playlist from a file, expanding the in-memory
 * playlist with tracks from resource string arrays, saving it to a file, or cancelling work in
 * progress. Requests are queued and handled one at a time on a worker thread by onHandleIntent.
 * Meanwhile onStartCommand acts on cancel requests at once on the main thread, through the
 * volatile loader, expander and cancelled fields. Each step records a PlaylistStatus in
 * SharedPreferences, so readStatus and the is* helpers can read it from any context, and results
 * go out as local broadcasts. The loaded or expanded playlist is kept in the static sharedPlaylist
 * for callers to fetch.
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
 * This class manages playlists in the background. Loading, for example, runs in the
 * background and sends a broadcast when finished. Usage:
 * 1) Start the service with the intent from createLoadIntent(). When the load completes, a broadcast will be sent.
 * 2) Receive the broadcast. Get the ID and store it.
 * 3) Call getSharedPlaylist() to get the loaded playlist.
 * 4) Call readStatus() to get the current status.
 * 5) Receive status broadcasts to update the UI.
 */
public class Audio154711_PlaylistManager extends IntentService {

    /**
     * Also names the private SharedPreferences file that holds the status, so readStatus and
     * saveStatusToPrefs must use this same name.
     */
    private static final String PKG = "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154711.PlaylistManager";

    public static final String ACTION_PREFIX = PKG + ".";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /** Shared playlist, in memory. */
    private static Playlist sharedPlaylist;

    // A flag indicating that a request to cancel this service has been received.
    private volatile boolean cancelled;
    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile; status is also mirrored to preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio154711_PlaylistManager() {
        super("Audio154711_PlaylistManager");
    }

    /**
     * Creates an intent to use with startService() to cause this intent service to
     * initiate a load.
     *
     * @param context Context for creating the intent.
     * @param filename Name of the file to load.
     * @return An Intent for use with startService()
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154711_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so any readable file is
        // accepted; without this extra, onHandleIntent would use one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load ends without cancel or failure and is young enough;
     * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. Status stays at
     * LOADING when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.Loader();
        if (loader != null) {

            try {

                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                // Reading the file can throw an IOException.
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000, a timestamp two hours before now
                    // gives age 7,200,000, so the playlist is FRESH. A timestamp 25 hours old, or
                    // one later than now, gives STALE; a maxAgeMillis of 0 or less accepts any
                    // age.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent stores
                        // it as sharedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }

            } catch (FileNotFoundException e) {
                // This catch must come first because FileNotFoundException is a subclass of
                // IOException, so a missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Reads the status last written by setStatus from the shared preferences file, and returns
     * UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        // Default if no status has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Load from preferences.
        SharedPreferences prefs = context.getSharedPreferences(PKG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
     * Otherwise a Loader wrapping the playlist writes the file, ending either in SAVED with a
     * saved broadcast or in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field lets onStartCommand reach this loader; onDestroy skips
            // cancelling it while status is SAVING.
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(STATUS_PREFERENCE_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PKG, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always attached, so receivers can tell a cancel from a load,
     * expand or save error, since all of them share this one action.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both checks are true
        // during an expand.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    static boolean isSaving(final ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return saving;
    }

    ////////
    // Lifecycle callbacks.
    ////////
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, which sends every broadcast, only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled, but not while saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.mode = Playlist.Loader.LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    ////////
    // IntentService callbacks.
    ////////
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            String sAction = intent.getAction();

            if (ACTION_LOAD.equals(sAction)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, when the extra is
                // absent; createLoadIntent always sends 0, meaning no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel is reported like an error.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // The cancel checks come before the null check, because a cancelled load
                        // also returns null and would otherwise be reported as not loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader stopped without an exception.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // Set the shared playlist, then broadcast that it is loaded.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver that calls getSharedPlaylist gets
                            // the new playlist.
                            sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(sAction)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Obtain the original playlist and related parameters.
                Playlist orig = sharedPlaylist;
                // Expanding needs a playlist already in sharedPlaylist from a load or an earlier
                // expand; without one the request ends in ERROR_EXPANDING with no ids.
                if (orig != null) {
                    String playlistId = orig.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist with the tracks from the resource arrays.
                    Playlist expanded = null;
                    // A cancel received before this point stops here without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                        return;
                    } else if (orig != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Expander(orig.id, orig.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                // Metadata is copied from the original onto the expander before
                                // the tracks from the four arrays are added and the result is
                                // built.
                                Playlist.Expander currentExpander = expander;
                                currentExpander.author = orig.author;
                                currentExpander.category = orig.category;
                                currentExpander.description = orig.description;
                                currentExpander.version = orig.version;
                                expanded = currentExpander
                                        .expand(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // A cancel during the expand takes precedence over any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, then sharedPlaylist is
                        // replaced with the expanded one before the broadcast.
                        AudioService.onPlaylistExpanded(orig);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving happens after the expanded broadcast, so receivers get the
                        // expanded event first and then a saved or error event.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(sAction)) {
                // savePlaylist sets SAVING again when its input is usable, or ERROR_SAVING when
                // not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(sAction)) {
                // Handled in onStartCommand().
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, so a
        // cancel reaches the current loader and expander at once instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Only set here, and checked by the load and expand paths in onHandleIntent.
            cancelled = true;
            if (loader != null) {
                loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
