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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Status is also
 * written to SharedPreferences so other components can query it through the static helpers.
 */
public class Audio154690_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every component in the process. The worker thread replaces it
     * after a load or an expand.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because the main thread reads and writes them in onStartCommand and
     * onDestroy while the worker thread is running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander builder;
    private LocalBroadcastManager broadcaster;

    public Audio154690_PlaylistManager() {
        super("Audio154690_PlaylistManager");
    }

    private void writeStatus(String s, PlaylistStatus playliststatus) {
        // The file name must match the one in readStatus. commit() is synchronous, so a readStatus
        // that follows sees the new value.
        SharedPreferences sharedpreferences = getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(s, playliststatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS")) {
            // valueOf throws on a name that is not a PlaylistStatus constant, so renaming a
            // constant breaks reading any value already stored.
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", playliststatus.name()));
        }
        return playliststatus;
    }

    static Intent createLoadIntent(Context context, String s) {
        Intent intent = new Intent("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.LOAD", null, context, com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690_PlaylistManager.class);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", s);
        // A max age of 0 turns off the staleness check, so a playlist with any timestamp is
        // accepted.
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading and as saving, so isLoading and isSaving are both true during an
     * expand.
     */
    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an IOException. On
     * cancel or loader failure the status is left as LOADING.
     */
    private Playlist loadPlaylist(String s, long l) {
        Playlist playlist;
        playlist = null;
        loader = new Playlist.Loader();
        if (loader != null)
            try {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10000, timestamp 4000, max age 5000 gives an age of 6000, which
                    // is STALE. A timestamp of 12000 gives -2000, which is also STALE.
                    long l2 = l1 - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (l > 0L && (l2 < 0L || l2 > l)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This runs before onHandleIntent stores the playlist in currentPlaylist,
                        // so getCurrentPlaylist still returns the previous playlist here.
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

    private void savePlaylist(Playlist playlist, String s) {
        // A null playlist, or a null or empty file name, skips straight to ERROR_SAVING.
        if (playlist != null && s != null && !"".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(s);
                // Returning here keeps a successful save out of the error path below. An
                // IOException falls through to it.
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        writeStatus("STATUS", playliststatus);
    }

    private void broadcastSaved(String s) {
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", s);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The current status is sent, so setStatus must run before every call to this method.
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so broadcaster is set before any broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish. Reads and writes in
        // other states are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.mode = Playlist.Loader.LoadMode.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // CANCEL is handled here on the main thread. Queued through onHandleIntent, it would run
        // only after the current work ended.
        if (intent != null && "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean flag = true;
        Playlist playlist;
        Playlist playlist1;
        if (intent != null) {
            String s = intent.getAction();
            String s1;
            if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.LOAD".equals(s)) {
                setStatus(PlaylistStatus.LOADING);
                playlist1 = null;
                s1 = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is missing. createLoadIntent always
                // supplies 0.
                long l = intent.getLongExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (s1 == null || "".equals(s1) == flag) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                } else {
                    playlist1 = loadPlaylist(s1, l);
                    // Cancellation takes precedence over any playlist that was loaded.
                    if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s1, null);
                    } else if (playlist1 != null) {
                        if (playlist1 != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist1;
                            intent1.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", s1);
                            intent1.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a loader failure.
                        intent2.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", s1);
                        broadcaster.sendBroadcast(intent2);
                    }
                }
            } else if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.EXPAND".equals(s)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on the playlist from a previous load. Without one, the result
                // is ERROR_EXPANDING.
                playlist = currentPlaylist;
                if (playlist != null) {
                    s1 = playlist.id;
                    playlist1 = null;
                    // The four array ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    int i = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int i1 = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s2 = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
                    boolean flag1;
                    // A null file name passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(s2) && intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        flag1 = flag;
                    else
                        flag1 = false;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.Expander(playlist.id, playlist.name);
                            if (builder != null) {
                                String as[] = resources.getStringArray(i);
                                String as1[] = resources.getStringArray(j);
                                String as2[] = resources.getStringArray(k);
                                String as3[] = resources.getStringArray(i1);
                                builder.author = playlist.author;
                                builder.category = playlist.category;
                                builder.description = playlist.description;
                                builder.version = playlist.version;
                                playlist1 = builder.expand(as, as1, as2, as3).build();
                            }
                        }
                    }
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s1);
                    } else if (playlist1 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist before expansion, not playlist1.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist1 != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist1;
                            intent3.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
                            broadcaster.sendBroadcast(intent3);
                        }
                        // The save happens after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVING.
                        if (flag1)
                            savePlaylist(playlist1, s2);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s1);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.SAVE".equals(s)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If there is none, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME"));
            } else {
                "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.action.CANCEL".equals(s);
            }
        }
    }

    public static String getPrefix() {
        // This is the shared prefix of the action names and the preferences file name.
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154690.PlaylistManager.";
    }
}
