/*
 * Runs playlist work as a queued Android IntentService: a LOAD intent reads a playlist file, an
 * EXPAND intent builds a larger playlist from four string-array resources, and a SAVE intent
 * writes the shared playlist to a file. Intents are handled one at a time on the worker thread
 * through onHandleIntent, while a CANCEL intent is caught early in onStartCommand on the main
 * thread and flags the running loader or expander. Every status change goes through setStatus,
 * which keeps it in a field and also commits it to private shared preferences, so static helpers
 * such as isLoading can read it from elsewhere. Results travel as local broadcasts, and the loaded
 * or expanded playlist itself is parked in a static field that receivers fetch with
 * getSharedPlaylist.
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

public class Audio154691_PlaylistManager extends IntentService {
    /**
     * ACTION_* names are commands sent to this service, and BROADCAST_* names are what it sends
     * back through the local broadcast manager; both share the prefix from getActionPrefix.
     */
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys are plain literals with their own prefix, distinct from getActionPrefix, so
     * senders and receivers must use these constants rather than rebuild the strings.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS";
    /**
     * Name of the private preferences file that holds the last status under the PREFS_STATUS key.
     */
    public static final String PREFS_PLAYLIST_MANAGER =
            "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154691.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";
    /**
     * Holds the most recent playlist produced by LOAD or EXPAND. It is static so it outlives the
     * service stopping between intents, so broadcast receivers can read it, and so SAVE can use
     * it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The current job's loader and expander are kept in fields so onStartCommand and onDestroy can
     * reach them from the main thread and cancel them.
     */
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Expander playlistExpander;

    public Audio154691_PlaylistManager() {
        super("Audio154691_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0. loadPlaylist treats that as no age limit, so a
     * stored file of any age counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154691_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is young
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
     * status unchanged when the loader failed or was cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.Loader();
        Playlist playlist = null;
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // now is taken before load, so age is measured from the moment loading began.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long age = now - playlistLoader.timestamp;
                // A maxAge of 0 or less skips the age check. Example: with maxAge 86,400,000 and a
                // file stamped 2 hours ago, age is 7,200,000, so the playlist is FRESH. A file
                // stamped 25 hours ago gives 90,000,000 and is STALE. A timestamp in the future
                // makes age negative, which is also STALE.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Pass the freshly loaded playlist on to the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last committed by any instance of this service, or UNKNOWN when nothing is
     * stored yet. PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not
     * a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String playlistStatusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154691.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audio154691_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a Loader wrapped around it and reports SAVED or ERROR_SAVING by
     * broadcast. A null playlist, or a null or empty filename, is reported as an error without
     * touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.Loader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The single place that changes status, keeping the field and the preferences in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a static isLoading or isSaving call made right afterwards
     * sees the new status.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, which each caller sets just before calling. The
     * filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both treat EXPANDING as busy, so during an expand both return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every result is sent through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, except while status is
        // SAVING, so a save in progress is not flagged.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.mode = Playlist.Loader.LoadMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, the max age defaults to 1000*60*60*24 ms, which is
                // 86,400,000 ms or 24 hours. Intents from createLoadIntent always carry 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the null test, so a cancelled load is reported as
                // CANCELLED_LOADING rather than as not loaded.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING or a failed load. The
                // broadcast passes that status along with the filename.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist == null) {
                    return;
                }
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before broadcasting, so receivers that call
                // getSharedPlaylist get this one.
                sharedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever LOAD or an earlier EXPAND left in sharedPlaylist. If
                // there is none, it ends in ERROR_EXPANDING.
                Playlist playlist = sharedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four resource ids defaults to 0. Callers must pass ids of
                    // string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A save is requested only when filename is not the empty string. A missing
                    // filename is null, which still passes this check, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist != null ? playlist.id : null);
                        return;
                    } else {
                        Resources resources = playlist != null ? getResources() : null;
                        String[] filesArray = null;
                        String[] titlesArray = null;
                        String[] descriptionsArray = null;
                        String[] trackTypesArray = null;
                        if (resources != null) {
                            playlistExpander = new Playlist.Expander(playlist.id,
                                    playlist.name);
                            if (playlistExpander != null) {
                                if (resources != null) {
                                    filesArray = resources.getStringArray(filesResId);
                                }
                                if (resources != null) {
                                    titlesArray = resources.getStringArray(titlesResId);
                                }
                                if (resources != null) {
                                    descriptionsArray = resources.getStringArray(descriptionsResId);
                                }
                                if (resources != null) {
                                    trackTypesArray = resources.getStringArray(trackTypesResId);
                                }
                                // The expander copies the source playlist's description, author,
                                // category and version before building the new playlist from the
                                // four arrays.
                                Playlist.Expander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expandedPlaylist = expander
                                        .expand(filesArray, titlesArray, descriptionsArray,
                                                trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel that arrived during the expand takes precedence over any result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is handed the playlist as it was before expansion.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist == null) {
                        return;
                    }
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one before the broadcast and
                    // before the optional save, so the save writes the expanded playlist.
                    sharedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds. When it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent runs queued intents one at a time, so a
        // cancel reaching it would only run after the current job. This method runs on the main
        // thread as soon as the intent arrives.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The CANCEL intent is still passed on to super and queued, and onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
