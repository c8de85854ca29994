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
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * The last status is stored in shared preferences, where getStatus can read it from other
 * components, and each result is reported by local broadcast.
 */
public class Audio154686_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the status under the key "STATUS". getStatus and saveStatus must
     * both use this name.
     */
    private static final String STATUS_SHARED_PREFERENCES =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154686.PlaylistManager";

    /**
     * Action and broadcast names all start with getPrefix(), so change them together with it.
     */
    public static final String actionLoad =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154686.PlaylistManager.action.LOAD";
    public static final String actionExpand =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154686.PlaylistManager.action.EXPAND";
    public static final String actionSave =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154686.PlaylistManager.action.SAVE";
    public static final String actionCancel =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154686.PlaylistManager.action.CANCEL";

    public static final String broadcastPlaylistNotLoaded =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String broadcastPlaylistLoaded =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154686.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String broadcastPlaylistExpanded =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154686.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String broadcastPlaylistSaved =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154686.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String broadcastError =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154686.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix and do not start with getPrefix().
     */
    public static final String extraStatus =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS";
    public static final String extraFilename =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME";
    public static final String extraPlaylistId =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID";
    public static final String extraMaxAgeMilliSecs =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extraFilesResId =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID";
    public static final String extraTitlesResId =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extraDescriptionsResId =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extraTrackTypesResId =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String extraSaveAfterExpanding =
            "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a cancel intent and never reset here. A later request handled by the same
     * instance therefore still sees it.
     */
    private volatile boolean cancelled;

    // The playlist most recently loaded or expanded
    private static Playlist currentPlaylist;
    /**
     * Static, so a playlist loaded by one service instance is still available to a later instance
     * that handles expand or save.
     */
    static Playlist getCurrentPlaylist() {
        return Audio154686_PlaylistManager.currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Audio154686_PlaylistManager.currentPlaylist = playlist;
    }

    // Sends broadcasts to listeners within this application
    private LocalBroadcastManager broadcaster;

    public Audio154686_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio154686_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent to perform a {@link #actionLoad} action with the desired parameters.
     *
     * @param context the context within which the method is called
     * @param filename the file from which to load the playlist
     * @return the intent with which to start the action
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio154686_PlaylistManager.actionLoad, null, context,
            Audio154686_PlaylistManager.class);
        intent.putExtra(Audio154686_PlaylistManager.extraFilename, filename);
        // A maximum age of 0 loads the file regardless of its age
        intent.putExtra(Audio154686_PlaylistManager.extraMaxAgeMilliSecs, (long) 0);
        return intent;
    }

    /**
     * Gets the status of playlist management as saved in a package's shared preferences.
     *
     * @param contextWrapper the context within which the method is called
     * @return the most recent status of playlist management as saved in shared preferences
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status has been saved yet. The stored value is a PlaylistStatus
        // constant name written by saveStatus, so renaming a constant makes valueOf throw for a
        // value saved under the old name.
        PlaylistStatus filestatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusSharedPreferences = contextWrapper.getSharedPreferences(
            Audio154686_PlaylistManager.STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if ((statusSharedPreferences != null) && statusSharedPreferences.contains("STATUS")) {
            filestatus = PlaylistStatus.valueOf(statusSharedPreferences.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return filestatus;
    }

    /**
     * Returns the prefix shared by the names of this service's actions and broadcasts.
     *
     * @return the action and broadcast name prefix
     */
    public static String getPrefix() {
        return "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154686.PlaylistManager.";
    }

    /**
     * Returns whether the playlist is being expanded, as most recently saved in shared preferences.
     *
     * @param contextWrapper the context within which the method is called
     * @return {@code true} if the status is {@code PlaylistStatus.EXPANDING} or {@code false}
     *         otherwise (or if unable to read the shared preferences)
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio154686_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns {@code true} if the status indicates that the playlist is currently being loaded or
     * {@code false} otherwise.
     *
     * @param contextWrapper the context within which the method is called
     * @return {@code true} if the current status indicates that the file is being loaded or
     *         {@code false} otherwise (or if unable to read the shared preferences).
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING counts as loading, and in isSaving as saving too, because an expand may end
        // with a save.
        PlaylistStatus filestatus = Audio154686_PlaylistManager.getStatus(contextWrapper);
        return (filestatus == PlaylistStatus.LOADING) || (filestatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns {@code true} if the status indicates that the playlist is currently being saved
     * @param contextWrapper contextWrapper
     * @return boolean true if saving (or expanding and saving upon completion) or false otherwise
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus filestatus = Audio154686_PlaylistManager.getStatus(contextWrapper);
        return (filestatus == PlaylistStatus.SAVING) || (filestatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance to send completion notices to listeners
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading is cancelled, but one the service is saving with is
        // allowed to run on, so a save in progress is not cut off.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
                && (this.loader.isRunning() || this.loader.isPending())) {
            // Cancel the loader unless the service itself is saving
            this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio154686_PlaylistManager.actionLoad.equals(action)) {
                // Playlist file is being loaded
                this.setStatus(PlaylistStatus.LOADING);

                // Used when the intent does not specify a maximum age
                long defaultMaxAgeMilliSecs = 24 * 60 * 60 * 1000;

                // When the extra is absent, the maximum age defaults to 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day. createLoadIntent always puts 0, which turns the age
                // check off.
                String filename = intent.getStringExtra(Audio154686_PlaylistManager.extraFilename);
                long maxAgeMilliSecs = intent.getLongExtra(Audio154686_PlaylistManager.extraMaxAgeMilliSecs,
                        defaultMaxAgeMilliSecs);
                Playlist playlist = null;
                // A missing or empty filename sends only an error broadcast with ERROR_LOADING,
                // never a not-loaded broadcast.
                if ((filename == null) || "".equals(filename)) {
                    // There is no file to load from
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                } else {
                    // A filename has been properly specified
                    playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading returns, so a cancelled load reports
                    // CANCELLED_LOADING through an error broadcast and is never made current.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
                            || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast that playlist loaded successfully and send the playlist id
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio154686_PlaylistManager.broadcastPlaylistLoaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before broadcasting, so receivers that call
                        // getCurrentPlaylist see the new one.
                        Audio154686_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(Audio154686_PlaylistManager.extraFilename, filename);
                        broadcastIntent.putExtra(Audio154686_PlaylistManager.extraPlaylistId, playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A playlist was not loaded
                    // Broadcast that playlist was not loaded successfully and send status
                    Intent broadcastIntent = new Intent();
                    // The status extra tells listeners why nothing loaded, for example STALE for a
                    // file older than the maximum age or NOT_FOUND for a missing one.
                    broadcastIntent.setAction(Audio154686_PlaylistManager.broadcastPlaylistNotLoaded);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio154686_PlaylistManager.extraStatus, this.status.name());
                    broadcastIntent.putExtra(Audio154686_PlaylistManager.extraFilename, filename);
                    // No current playlist id (didn't load one)
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (Audio154686_PlaylistManager.actionExpand.equals(action)) {
                // Populate playlist by expanding file references to playlist file objects
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio154686_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four array ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int filesArrayResId = intent.getIntExtra(Audio154686_PlaylistManager.extraFilesResId, 0);
                    int titlesArrayResId = intent.getIntExtra(Audio154686_PlaylistManager.extraTitlesResId, 0);
                    int descriptionsArrayResId = intent.getIntExtra(
                            Audio154686_PlaylistManager.extraDescriptionsResId, 0);
                    int trackTypesArrayResId = intent.getIntExtra(Audio154686_PlaylistManager.extraTrackTypesResId,
                            0);
                    String filename = intent.getStringExtra(Audio154686_PlaylistManager.extraFilename);
                    // Save only when asked and the filename is not empty. A null filename gets
                    // past this check but is rejected by savePlaylist with ERROR_SAVING.
                    boolean saveFile = (!"".equals(filename)
                            && intent.getBooleanExtra(Audio154686_PlaylistManager.extraSaveAfterExpanding, false));
                    Playlist playlistWithItems = null;
                    // A cancel that arrives before expanding starts skips the work.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel an
                            // expansion while it is running.
                            this.expander = new Playlist.Expander(playlist.id,
                                playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                                // Carry the playlist's settings over to the expander
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.description = playlist.description;
                                this.expander.version = playlist.version;
                                playlistWithItems = this.expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result is used, so a cancelled expansion never becomes
                    // the current playlist.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        // The expander was cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlistWithItems != null) {
                        // The playlist items were populated correctly
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Let AudioService know the current playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast that playlist expanded successfully and send the playlist id
                        if (playlistWithItems != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio154686_PlaylistManager.broadcastPlaylistExpanded);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio154686_PlaylistManager.setCurrentPlaylist(playlistWithItems);
                            broadcastIntent.putExtra(Audio154686_PlaylistManager.extraPlaylistId, playlistWithItems.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so listeners get the expanded
                        // notice before the saved or error notice.
                        if (saveFile) {
                            this.savePlaylist(playlistWithItems, filename);
                        }
                    } else {
                        // Expanding did not produce a playlist
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (Audio154686_PlaylistManager.actionSave.equals(action)) {
                // Create/overwrite playlist file content (and create file if doesn't exist)
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing or empty filename ends in ERROR_SAVING.
                String filename = intent.getStringExtra(Audio154686_PlaylistManager.extraFilename);
                Playlist currentPlaylist = Audio154686_PlaylistManager.getCurrentPlaylist();
                this.savePlaylist(currentPlaylist, filename);
            } else if (Audio154686_PlaylistManager.actionCancel.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread because queued intents run one at a time
            // in onHandleIntent, and a cancel queued there would only run after the work it is
            // meant to stop.
            if (Audio154686_PlaylistManager.actionCancel.equals(action)) {
                // Stop any loading, saving or expanding in progress and stop the service
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename the name/path of the file from which to load the playlist
     *
     * @param maxAgeMilliSecs the maximum age in milliseconds for the file to be considered fresh
     *        (if older the playlist will not be loaded)
     *
     * @return the loaded playlist or {@code null} if unable to load
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field so that a cancel intent can reach it during load.
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The start time is taken before loading, so the file's age is measured from when
                // the request began.
                long opStartTimeMilliSecs = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the loader reports cancelled or failed, no playlist is built and the status
                // stays LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: a start time of 1,000,000 and a last-modified time of 400,000 give
                    // an age of 600,000 ms, which is accepted under the one-day default. A
                    // negative age, where the file was modified after the start, is rejected
                    // unless the maximum age is 0 or less.
                    long fileAgeMilliSecs = opStartTimeMilliSecs - this.loader.timestamp;
                    if ((maxAgeMilliSecs <= 0) || ((fileAgeMilliSecs >= 0)
                            && (fileAgeMilliSecs <= maxAgeMilliSecs))) {
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // Let AudioService know a playlist has been loaded
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // File doesn't exist
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException.
                // Any other I/O failure lands here.
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the current playlist to a file.
     *
     * @param playlist  the current playlist
     * @param filename  the name/path of the file in which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // There is no current playlist and/or filename
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // A playlist has been specified
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the field, but onDestroy leaves it running while the status is SAVING.
            this.loader = new Playlist.Loader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field feeds the status extra in broadcasts, and the saved copy serves getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio154686_PlaylistManager.broadcastPlaylistSaved);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio154686_PlaylistManager.extraFilename, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String statusName, PlaylistStatus status) {
        SharedPreferences statusSharedPreferences = this.getSharedPreferences(
            Audio154686_PlaylistManager.STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (statusSharedPreferences != null) {
            SharedPreferences.Editor statusSharedPreferencesEditor =
                statusSharedPreferences.edit();
            if (statusSharedPreferencesEditor != null) {
                statusSharedPreferencesEditor.putString(statusName, status.name());
                // commit writes synchronously, so a listener reacting to the broadcast that
                // follows reads the new status.
                statusSharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * The status extra is always sent. The filename and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio154686_PlaylistManager.broadcastError);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio154686_PlaylistManager.extraStatus, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio154686_PlaylistManager.extraFilename, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio154686_PlaylistManager.extraPlaylistId, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

}
