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
 * An IntentService for managing Playlists on a background thread.
 * It can load, save or expand playlists in response to different actions
 * represented by Intents that implement different Intent actions.
 *
 * This class stores a single static current Playlist, maintains and
 * exposes messages about its current status, and broadcasts Intents
 * notifying other objects of Playlist updates as needed.
 * Its static currentPlaylist can be expanded by adding Tracks to it
 * and saved to a Playlist file.
 * The AudioService is notified when a Playlist is loaded or expanded.
 *
 */
public class Audio158750_PlaylistManager extends IntentService {

    /** UI broadcast intent actions. **/
    // New Playlist Loaded Broadcast (sent to broadcaster)
    public static final String ACTION_PLAYLIST_LOADED =
            ((getActionPrefix()) + "broadcast.PLAYLIST_LOADED");
    // Missing Playlist Not Loaded Broadcast (sent to broadcaster)
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ((getActionPrefix()) + "broadcast.PLAYLIST_NOT_LOADED");
    // Playlist Expanded Broadcast (sent to broadcaster)
    public static final String ACTION_PLAYLIST_EXPANDED =
            ((getActionPrefix()) + "broadcast.PLAYLIST_EXPANDED");
    // Playlist Saved Broadcast (sent to broadcaster)
    public static final String ACTION_PLAYLIST_SAVED =
            ((getActionPrefix()) + "broadcast.PLAYLIST_SAVED");
    // Error Broadcast (sent to broadcaster)
    public static final String ACTION_PLAYLIST_ERROR =
            (getActionPrefix() + "broadcast.ERROR");

    /** Service intent actions. **/
    // Load a Playlist action.
    static final String ACTION_LOAD =
            ((getActionPrefix()) + "action.LOAD");
    // Expand the current Playlist action.
    static final String ACTION_EXPAND =
            ((getActionPrefix()) + "action.EXPAND");
    // Save the current Playlist action.
    static final String ACTION_SAVE =
            ((getActionPrefix()) + "action.SAVE");
    // Cancel Load/Expand action.
    static final String ACTION_CANCEL =
            ((getActionPrefix()) + "action.CANCEL");
    /** Extra Intent keys. **/
    // Extra for passing Playlist File Name (upon load request or response).
    static final String FILENAME_KEY =
            "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123" +
                ".PlaylistManager.extra.FILENAME";
    // Extra for passing Max Age of Playlist File in Milliseconds.
    // Playlists with an older 'created time' are not loaded.
    static final String MAX_AGE_EXTRA =
            "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123" +
                ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Extra for passing Playlist Status
    static final String STATUS_EXTRA =
            "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123" +
                ".PlaylistManager.extra.STATUS";
    // Extra for passing Files XML Array ID
    static final String FILES_RES_ID_KEY =
            "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123" +
                ".PlaylistManager.extra.FILES_RES_ID";
    // Extra for passing Titles XML Array ID
    static final String TITLES_RES_ID_KEY =
            "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123" +
                ".PlaylistManager.extra.TITLES_RES_ID";
    // Extra for passing Descriptions XML Array ID
    static final String DESCRIPTIONS_RES_ID_KEY =
            "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123" +
                ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Extra for passing Track Types XML Array ID
    static final String TRACK_TYPES_RES_ID_KEY =
            "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123" +
                ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Extra for passing Playlist ID.
    static final String PLAYLIST_ID_EXTRA =
            "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123" +
                ".PlaylistManager.extra.PLAYLIST_ID";
    // Extra for passing Save After Expanding flag
    static final String SAVE_AFTER_EXPANDING_KEY =
            "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123" +
                ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // File name key for preferences.
    static final String PREF_FILE_KEY =
            "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123" +
                ".Audio158750.PlaylistManager";
    // Preference key for storing Status
    static final String STATUS_KEY = "STATUS";

    // Default max age of playlist in milliseconds when the load request has none.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Broadcast Manager for sending broadcast Intents.
    private LocalBroadcastManager broadcaster;

    // Current status of the manager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Playlist loader for loading or saving the current playlist on background thread. **/
    private volatile Playlist.Loader loader;

    /** Playlist expander for expanding current playlist on background thread. **/
    private volatile Playlist.Expander expander;

    /** Current Playlist, static to persist when service is not running. **/
    private static Playlist currentPlaylist;

    /** Cancellation register for cancelling any un-started or in progress
     * load or expand background asynchronous threads. **/
    private volatile boolean cancelled;

    public Audio158750_PlaylistManager() {
        // The name is given to the worker thread, where onHandleIntent runs one intent at a time.
        super("Audio158750_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio158750_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        // A max age of 0 turns the age check in loadPlaylist off, so this intent loads a file of
        // any age. The 24-hour default applies only when the extra is absent.
        intent.putExtra(MAX_AGE_EXTRA, 0L);

        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                Audio158750_PlaylistManager.PREF_FILE_KEY,
                android.content.Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                // valueOf throws IllegalArgumentException for any stored text that is not a
                // PlaylistStatus name. Renaming or removing a constant therefore breaks reading a
                // status stored under the old name.
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Return prefix prepended to all action name Strings to ensure
     * uniqueness in scheme:
     * "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123.Audio158750.PlaylistManager."
     * @return Action prefix for actions being sent with the broadcaster.
     */
    public static String getActionPrefix() {
        // Every action string is built from this prefix in static initializers, so changing it
        // renames all actions at once. The extra keys use their own literal prefix and are
        // unaffected.
        return "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123.Audio158750.PlaylistManager.";
    }

    // Set the current Playlist without saving or expanding it.
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    // Save Playlist to given file.
    private void savePlaylist(Playlist playlist, String filename) {

        boolean isSaved = false;

        // A null playlist or a null or empty name skips the save and falls through to ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so onDestroy and a cancel request act on the loader doing this
            // save.
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                isSaved = true;
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that a Playlist was saved.
                broadcastSaved(filename);
            } catch (IOException e) {
                // An IOException leaves isSaved false, so the failure is reported below.
                e.printStackTrace();
            }
        }
        if (isSaved == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every change is written through to preferences so the static helpers can read it from
        // other components, even while no service instance exists. commit writes synchronously,
        // and setStatus is only called from onHandleIntent on the worker thread.
        saveStatus(STATUS_KEY, status);
    }

    // Send Playlist Saved Broadcast Notification (for error checking).
    private void broadcastSaved(String filename) {

        Intent localIntent = new Intent();

        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(FILENAME_KEY, filename);

        // Broadcast whatever the status of the service is.
        broadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                Audio158750_PlaylistManager.PREF_FILE_KEY,
                android.content.Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    // Send Error Broadcast Notification Intents.
    private void broadcastError(String filename, String playlistId) {

        Intent localIntent = new Intent();

        localIntent.setAction(ACTION_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries whichever status was set last, letting receivers tell why the
        // operation failed.
        localIntent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            localIntent.putExtra(FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(Audio158750_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
        }

        // Broadcast whatever the status of the service is.
        broadcaster.sendBroadcast(localIntent);
    }

    // Load given Playlist on background thread and return the Playlist
    // loaded or null if Playlist was not loaded successfully or
    // the Playlist was not loaded because it was older than the max age
    // allowed.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist loadedPlaylist = null;
        long createdAge = 0;
        long currentTime = 0;

        // Reset loader.
        loader = new Playlist.Loader();
        // Load Playlist with given name from file.
        if (loader != null) {
            try {
                // The clock is read before open, so time spent opening the file does not count
                // toward its age.
                currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // load must run before the timestamp is read. A cancelled or failed load leaves the
                // status unchanged and returns null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Playlist was not loaded.
                    loadedPlaylist = null;
                } else {
                    createdAge = (currentTime - loader.timestamp);
                    // A file is stale only when a positive max age is given. With the 24-hour
                    // default of 86,400,000 ms, a file created 25 hours ago has an age of
                    // 90,000,000 ms and is rejected. A created time later than now gives a
                    // negative age and is rejected too.
                    if ((maxAgeMillisecs > 0) &&
                            ((createdAge < 0) ||
                                    (createdAge > maxAgeMillisecs))) {
                        // DO NOT LOAD THIS PLAYLIST - WILL NEED TO RE-EXPAND.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService learns of the playlist here, before onHandleIntent makes it
                        // the current playlist.
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify AudioService of the loaded Playlist.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status. This catch has to stay above the
                // IOException one, since Java rejects catching a subclass after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    // Public HELPER CLASS METHODS.


    /**
     * Return last set static currentPlaylist.
     * @return currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true if and only if the saved PlaylistManager status is
     * equal to PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if and only if the saved PlaylistManager status is
     * equal to PlaylistStatus.LOADING or PlaylistStatus.EXPANDING.
     * Use to prevent re-starting a service if it is already LOADING or
     * EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // The status comes from preferences, not from a running service. Within this class it
        // changes only through setStatus, so it reflects the last step stored, even after the
        // service has stopped.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if and only if the saved PlaylistManager status is
     * equal to PlaylistStatus.SAVING or PlaylistStatus.EXPANDING.
     * Use to prevent re-starting a service if it is already SAVING or
     * EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    // OVERRIDDEN METHODS.

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any asynchronous threads that are still running
        // (loading or expanding); a running save is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            // status, loader and expander are volatile because this runs on the main thread while
            // the worker thread writes them.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Called by the OS each time a Start request is made.
    // Sets the Cancellation flag and cancels running threads in response
    // to a Cancel Request.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect while onHandleIntent is still busy on the worker thread, instead of waiting
        // its turn behind the running job.
        if (intent != null) {
            String action = intent.getAction();
            if (Audio158750_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // This class never clears the flag. Once set, it holds for the rest of this
                // instance's life, and every later load or expand it handles reports as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.Loader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf(); // CAUTION: IF PLAYLIST NOT SAVED,
                            // USER MAY HAVE NOTHING TO LOAD NEXT TIME!
            }
        }
        // The cancel intent is still queued here. onHandleIntent has no branch for ACTION_CANCEL
        // and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        String filename = null;
        long maxAgeMillisecs = 0;

        if (intent != null) {
            action = intent.getAction();

            // Load the Playlist from storage.
            if (Audio158750_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(FILENAME_KEY);
                maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA,
                        DEFAULT_MAX_AGE_MILLISECS);
                // Load Playlist.
                if (filename == null || "".equals(filename)) {
                    // No response because no Playlist to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast error message.
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel that arrived during the load wins over its result, even if a playlist
                // was loaded.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    // Cancelled before completing load.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Broadcast error message.
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    // Broadcast that Playlist was not loaded.
                    Intent localIntent = new Intent();

                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadPlaylist returns null for stale, missing, failed and unreadable files
                    // alike. The status extra is what tells them apart.
                    localIntent.putExtra(STATUS_EXTRA, status.name());
                    localIntent.putExtra(Audio158750_PlaylistManager.FILENAME_KEY,
                            filename);
                    // Broadcast whatever the status of the service is.
                    broadcaster.sendBroadcast(localIntent);
                } else {
                    // Broadcast that Playlist was loaded.
                    Playlist playlist = loadedPlaylist;
                    if (playlist != null) {
                        Intent localIntent = new Intent();

                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so a receiver calling
                        // getCurrentPlaylist gets the loaded playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(FILENAME_KEY,
                                filename);
                        localIntent.putExtra(Audio158750_PlaylistManager.PLAYLIST_ID_EXTRA,
                                playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
                return;
            // Expand the current Playlist & conditionally save it to a file.
            } else if (Audio158750_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                // Expanding needs a current playlist, set by a completed load or by
                // setCurrentPlaylist.
                if (playlistToExpand == null) {
                    // No response because no Playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    // The ID is taken before expanding so the cancellation broadcast can name the
                    // playlist.
                    playlistId = playlistToExpand.id;
                }

                // A missing resource ID reads as 0, and Resources.getStringArray throws
                // Resources.NotFoundException for it. An expand intent must carry all four array
                // IDs.
                int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                String saveToFilename = intent.getStringExtra(FILENAME_KEY);
                boolean saveToFile = false;
                // Only an empty name skips the save flag. A missing name reads as null, so with
                // the flag set savePlaylist gets null and reports ERROR_SAVING.
                if (!("".equals(saveToFilename))) {
                    saveToFile = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY,
                            false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast error message.
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    expandedPlaylist = null;
                    if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Recreate a new expander to reset all expander variables.
                            expander = new Playlist.Expander(playlistToExpand.id,
                                    playlistToExpand.name);
                            if (expander != null) {

                                String [] files =
                                        resources.getStringArray(filesResId);
                                String [] titles =
                                        resources.getStringArray(titlesResId);
                                String [] descriptions =
                                        resources.getStringArray(descsResId);
                                String [] trackTypes =
                                        resources.getStringArray(typesResId);

                                // These settings are copied so the expanded playlist keeps the
                                // current playlist's author, category, description and version.
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.description = playlistToExpand.description;

                                expander.version = playlistToExpand.version;

                                expandedPlaylist = expander.
                                        expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A null expander counts as not cancelled here. The outcome then depends only on
                // whether expandedPlaylist was built.
                if (expander == null || !(expander.isCancelled())) {

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify AudioService that the Playlist was expanded.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        // Broadcast that Playlist was expanded.
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();

                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so a receiver
                            // calling getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers learn of the
                        // expansion even if the save fails.
                        if (saveToFile) {
                            savePlaylist(expandedPlaylist, saveToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast error message.
                    broadcastError(null, playlistId);
                }
                return;
            // Save the current Playlist to a File.
            } else if (Audio158750_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Save the (expanded) current Playlist to a file.
                setStatus(PlaylistStatus.SAVING);
                // Saving takes whatever playlist is current at this moment. With none set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filenameToSaveTo =
                        intent.getStringExtra(FILENAME_KEY);

                savePlaylist(playlist, filenameToSaveTo);
                return;
            }
        }
    }
}
