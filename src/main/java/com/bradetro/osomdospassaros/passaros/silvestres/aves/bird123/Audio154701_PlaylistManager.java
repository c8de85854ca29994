/*
 * Loads, expands and saves one playlist in the background as an IntentService, driven by intents
 * whose actions are LOAD, EXPAND, SAVE or CANCEL. onHandleIntent takes LOAD, EXPAND and SAVE one
 * at a time on the worker thread and reports each outcome as a local broadcast. Every step records
 * a PlaylistStatus through setStatus, which writes both the field and shared preferences so that
 * other components can poll it with readStatus and the helper checks. The static currentPlaylist
 * is shared with callers: a successful load or expand replaces it, and EXPAND and SAVE read it.
 * CANCEL is caught in onStartCommand on the main thread, so it can stop work that an earlier
 * intent is still running.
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

public class Audio154701_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it to
     * decide whether a save is running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the worker thread by loadPlaylist and savePlaylist, and read on the main thread by
     * onStartCommand and onDestroy to cancel work in progress.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; callers read it between intents, and a later
     * EXPAND or SAVE works on it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio154701_PlaylistManager() {
        super("Audio154701_PlaylistManager");
    }

    /**
     * The max age is set to 0, which loadPlaylist treats as "no age limit"; without this extra,
     * onHandleIntent would fall back to 86400000 ms (24 × 60 × 60 × 1000).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.action.LOAD",
                null, context, Audio154701_PlaylistManager.class);
        intent.putExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Shared start of the action and broadcast names, so receivers can build their filters from
     * it.
     */
    public static String getActionPrefix() {
        return "com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string is written only by
     * saveStatus as an enum name, so valueOf gets back a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left running while the status is SAVING, so a save in progress is not cut off;
     * an expander is cancelled whatever the status.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
                // A LOAD intent without this extra accepts a stored playlist only if it is at most
                // one day old.
                long maxAge = intent.getLongExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) { // If something's there
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and outranks its result, so a
                    // playlist loaded just before a CANCEL is dropped and an error broadcast goes
                    // out instead.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // At this point the status is NOT_FOUND, STALE or ERROR_LOADING, or it is
                        // still LOADING when the loader reported failure; the broadcast carries
                        // that name so receivers can tell these cases apart.
                        if (playlist == null) {
                            // If playlist hasn't been loaded, broadcast
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else { // Broadcast that new playlist has been loaded
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is replaced before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or SAVE left in the static; with none it ends at
                // ERROR_EXPANDING and broadcasts no filename or id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String sourcePlaylistId = playlist.id;
                    int allfilesResId = intent.getIntExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID", 0);
                    int labelsResId = intent.getIntExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
                    // A missing filename gives "".equals(null) == false, so a true
                    // SAVE_AFTER_EXPANDING extra still asks for a save; savePlaylist then rejects
                    // the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that onStartCommand or onDestroy can call
                            // cancel on it while expand is running on this thread.
                            expander = new Playlist.Expander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays come from the resource ids passed in the intent;
                                // expand receives them as given, so their lengths are expected to
                                // match.
                                String[] allFiles = resources.getStringArray(allfilesResId);
                                String[] labels = resources.getStringArray(labelsResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The expanded playlist keeps the source playlist's author,
                                // category, description and version.
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.expand(allFiles, labels, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // Cancellation during expand outranks any result, and the error broadcast
                    // names the source playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        // If there's been an error
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the source playlist that existed before expansion,
                            // not expandedPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                // Let listeners know that a new playlist was expanded
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is replaced before the broadcast, as in LOAD, so
                                // receivers read the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The expanded playlist is saved after EXPANDED is broadcast; if the
                            // save fails, the status moves on to ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename ends in ERROR_SAVING with an error
                // broadcast.
                savePlaylist(playlist, filename);
            } else if ("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so CANCEL can
     * take effect while onHandleIntent is busy with an earlier intent. The CANCEL intent is still
     * passed to super and queued, but onHandleIntent does nothing with it; stopSelf leads to
     * onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.action.CANCEL".equals(action)) {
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

    @SuppressWarnings("deprecation")
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure no status is set here, so it stays LOADING and null is
                // returned.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    if (maxAgeInMilliSeconds <= 0
                            || (age >= 0 && age <= maxAgeInMilliSeconds)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
        }
        return playlist;
    }

    /**
     * The playlist is wrapped in a fresh loader stored in the shared field; because the status is
     * SAVING first, onDestroy leaves that loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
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

    /**
     * The field feeds broadcasts and onDestroy in this process, and the preference feeds
     * readStatus callers; both change together on every call.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Persist the status so it can be read through readStatus
        SharedPreferences preferences = getSharedPreferences("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager",
                MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes before it returns, so the value is stored by the time the broadcast that
        // follows a status change goes out.
        editor.commit();
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name is always included; filename and playlist id are added only when not
     * null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154701.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
