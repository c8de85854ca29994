/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches by action. Load reads a saved
 * playlist through Playlist.Loader and may reject it by age. Expand builds a new playlist from the
 * static current playlist plus four string-array resources. Save writes the current playlist. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers such as readStatus can query progress without a service instance. A cancel request is
 * handled in onStartCommand so it can reach the loader or expander already at work.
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
 * The worker handles one intent at a time, so loader, expander and status describe the request in
 * progress. onStartCommand and onDestroy read them from the main thread, which is why they are
 * volatile.
 */
public class Audio154703_PlaylistManager extends IntentService {
    
    /**
     * Request actions; LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is acted
     * on in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154703.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154703.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154703.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154703.PlaylistManager.action.CANCEL";
    
    /**
     * Outgoing actions, sent through LocalBroadcastManager, so only receivers registered in this
     * app process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154703.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154703.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154703.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * EXTRA_FILENAME is read from requests and also written into outgoing broadcasts; the status
     * and playlist id extras appear only in broadcasts, and the resource id and
     * save-after-expanding extras are read only for EXPAND.
     */
    private static final String EXTRA_FILENAME =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Preferences file holding the last status under KEY_PLAYLIST_STATUS, stored as the enum
     * constant's name.
     */
    private static final String SHARED_PREFS_NAME =
            "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154703.PlaylistManager";
    private static final String KEY_PLAYLIST_STATUS = "STATUS";
    
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the work in progress; loader is
     * replaced by every load and save.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    
    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast copy
     * it into EXTRA_PLAYLIST_STATUS, so the status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by a cancel request and cleared nowhere here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Obtained in onCreate; every broadcast helper dereferences it without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a service instance: EXPAND and SAVE read it, and a successful LOAD or
     * EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;

    public Audio154703_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio154703_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAgeMillis is above 0, so a saved playlist of any age is accepted. Without this extra,
     * onHandleIntent would fall back to its nonzero default.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio154703_PlaylistManager.ACTION_LOAD, null, context,
                Audio154703_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Returns the built playlist or null. Success sets FRESH and notifies AudioService; a stale
     * file sets STALE, a thrown exception sets NOT_FOUND or ERROR_LOADING, and the caller turns
     * the result into a broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.Loader();
        if (loader == null) {
            return null;
        }
        
        PlaylistStatus loadingErrorStatus = null;
        try {
            // The time is captured before load, so the age is measured from the start of the
            // load rather than from when load finishes.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // A positive maxAgeMillis rejects saved playlists that are older or dated in the future
                long age = now - loader.timestamp;
                // Example: maxAgeMillis 1000 and a timestamp 1500 ms before now give age 1500 >
                // 1000, so STALE; a timestamp 200 ms after now gives age -200, also STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is built only after the age check passes, so a stale file never
                // reaches createPlaylist or AudioService.
                Playlist playlist = loader.createPlaylist(this); 
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                
                return playlist;
            }
            
            // A cancelled or failed load returns without calling setStatus, so the status stays
            // at whatever it was (LOADING when reached from onHandleIntent).
            return null;
        }
        catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, separate from the ERROR_LOADING used for
            // other I/O errors.
            loadingErrorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            loadingErrorStatus = PlaylistStatus.ERROR_LOADING;
        }
        
        setStatus(loadingErrorStatus);
        return null;
    }
    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none is stored.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_PLAYLIST_STATUS)) {
                String statusName = preferences.getString(KEY_PLAYLIST_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        
        return status;
    }
    
    /**
     * Matches the start of every ACTION_ constant above but not of the EXTRA_ keys, whose prefix
     * lacks the Audio154703 segment.
     */
    public static String getActionPrefix() {
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154703.PlaylistManager.";
    }

    /**
     * Sets the playlist that later EXPAND and SAVE requests read as their source.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio154703_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes through a Loader wrapping the playlist. A null playlist or a null or empty name fails
     * at once with ERROR_SAVING and an error broadcast. Otherwise the outcome is SAVED plus a
     * saved broadcast, or ERROR_SAVING plus an error broadcast when save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        // SAVING must be set before the write starts, because onDestroy checks it and skips
        // cancelling the loader during a save.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Loader(playlist);
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, fileName);
            
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * commit writes synchronously, so readStatus called right afterwards sees this value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus(KEY_PLAYLIST_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra is taken from the field, so the caller sets the failure status first. The
     * file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio154703_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the persisted status, not the field, so they work without a running
     * service. A status left at LOADING or EXPANDING by an interrupted run still reads as in
     * progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio154703_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio154703_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches the worker thread, which uses it for every broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a load or expansion that is still pending or
        // running is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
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
                // The default applies only when the request carries no max-age extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // LOADING has already been persisted, so a missing or empty name moves straight on
                // to ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation from the flag, the loader or the expander overrides whatever status
                // loadPlaylist set, turning it into CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled()) 
                        && (expander == null || !expander.isCancelled())) {
                    // The status sent here tells why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } 
                    else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the static current playlist, which later
                            // EXPAND and SAVE requests use.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local, so a later setCurrentPlaylist call does not swap the
                // source partway through.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourcePlaylistId = sourcePlaylist.id;
                
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off. A null name keeps the flag as sent, and
                // savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(fileName) ? false 
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = 
                                new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander starts from the source playlist's own metadata before the
                            // resource arrays are passed to expand.
                            expander.author = sourcePlaylist.author;
                            expander.category = sourcePlaylist.category;
                            expander.description = sourcePlaylist.description;
                            expander.version = sourcePlaylist.version;
                            playlist = expander.expand(files,  titles,  descriptions, trackTypes).
                                    build();
                        }
                    }
                }
                // Cancellation is checked after the build, so a cancelled expansion is discarded
                // even if expand returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, while the new playlist replaces
                    // currentPlaylist below.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent); 
                    }
                    // Saving runs within the same request, moving the status on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist makes savePlaylist end in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.Loader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
