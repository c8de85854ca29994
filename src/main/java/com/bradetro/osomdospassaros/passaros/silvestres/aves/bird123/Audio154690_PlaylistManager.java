/*
 * Loads, expands and saves a Playlist one request at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static is* helpers can check progress from any
 * component. The playlist being worked on lives in a static shared with other code. LOAD and
 * EXPAND replace it, while EXPAND and SAVE read it, so those two need a prior successful load or a
 * call to setCurrentPlaylist. A CANCEL request is handled at once on the main thread by flagging
 * and stopping the running loader or expander.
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

public class Audio154690_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and callers. It is null until a load succeeds or setCurrentPlaylist
     * is called; while it is null, EXPAND reports ERROR_EXPANDING and SAVE reports ERROR_SAVING.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander builder;
    private LocalBroadcastManager broadcaster;

    public Audio154690_PlaylistManager() {
        super("Audio154690_PlaylistManager");
    }

    /**
     * Uses commit rather than apply, so the value is already stored when the call returns and
     * readStatus in another component sees the new state at once.
     */
    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet. The stored string is always an enum
     * name written by writeStatus, so valueOf converts it back; any other value would make valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist. An intent built elsewhere
     * without this extra gets the nonzero default read in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.LOAD", null, context, com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both LOADING and EXPANDING count as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an EXPAND request can end with savePlaylist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the loader finished without cancelling or failing and the age
     * check passed. Every other path returns null and leaves the status at STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged. The loader is stored in the field so that CANCEL and onDestroy
     * can stop it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;
        playlist = null;
        loader = new Playlist.Loader();
        if (loader != null)
            try {
                // Age is measured from the moment just before loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 60000 and a stored timestamp 100000 ms before now, age
                    // is 100000, which is more than 60000, so the status becomes STALE and null is
                    // returned. With maxAge 0 the check is skipped.
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException filenotfoundexception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
     * ERROR broadcast. Only a successful save returns early, with SAVED and a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both copies are updated. The field feeds the STATUS extra in broadcastError and the check in
     * onDestroy; the preference feeds readStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is read here, so callers must set the failure status before they call
        // broadcastError.
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path dereferences it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not cut
        // short when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.mode = Playlist.Loader.LoadMode.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
        // worker. Cancelling here takes effect on the running request instead of waiting in the
        // queue behind it. The flag makes the later checks in onHandleIntent report a CANCELLED_*
        // status.
        if (intent != null && "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued for onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean flag = true;
        Playlist playlist;
        Playlist result;
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            // On LOAD, a missing filename or a cancellation sends ERROR, and success sends
            // PLAYLIST_LOADED with the filename and the playlist id. Any other outcome sends
            // PLAYLIST_NOT_LOADED carrying the status that loadPlaylist left.
            if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                result = null;
                filename = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
                // This nonzero default applies only when the extra is absent.
                long maxAge = intent.getLongExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (filename == null || "".equals(filename) == flag) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    result = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel that arrived during
                    // loading is reported as CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful, uncancelled
                            // load.
                            currentPlaylist = result;
                            loadedIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    result = null;
                    // The resource ids default to 0, so the caller must supply all four.
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int filesResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // An empty filename disables saving even when saving was requested. A missing
                    // (null) filename does not disable it, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(saveFilename) && intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = flag;
                    else
                        saveAfterExpanding = false;
                    // A CANCEL received before expansion starts ends the request here, without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and name through its constructor and author,
                            // category, description and version through its fields. The result
                            // therefore keeps the source playlist's metadata and adds the tracks
                            // from the four arrays.
                            builder = new Playlist.Expander(playlist.id, playlist.name);
                            if (builder != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                builder.author = playlist.author;
                                builder.category = playlist.category;
                                builder.description = playlist.description;
                                builder.version = playlist.version;
                                result = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation of the expander takes priority over any result it produced.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist before expansion, not result.
                        AudioService.onPlaylistExpanded(playlist);
                        if (result != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist becomes the expanded result, so a later SAVE writes
                            // the expanded form.
                            currentPlaylist = result;
                            expandedIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs on this same worker thread after the EXPANDED broadcast.
                        // It moves the status to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(result, saveFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. A null currentPlaylist leads to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME"));
            } else {
                "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * The action and broadcast names built in this class start with this prefix. The extra keys
     * use a shorter prefix without the Audio154690 segment.
     */
    public static String getPrefix() {
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.";
    }
}
