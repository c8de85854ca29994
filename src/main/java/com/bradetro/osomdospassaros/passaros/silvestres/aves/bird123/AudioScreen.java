/*
 * Base activity for the audio screens. onCreate asks the screen's playlist manager to load the
 * file named after the screen's number. The manager's broadcasts either fill the list from
 * getCurrentPlaylist or, when nothing could be loaded, trigger expand, after which the list is
 * filled on PLAYLIST_EXPANDED. Tapping an item shows the progress dialog and asks
 * AudioCacheService for the item's path. One track receiver at a time listens to the cache's
 * broadcasts and hands the listener a TrackResult. Subclasses then pass that result to
 * showTrackResult, which reads the tag, updates the UI and starts AudioService.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What every audio screen shares: the list of its playlist's item titles, loaded through the
 * screen's own playlist manager (or expanded from the app's arrays the first time), and a tap on an
 * item that plays it and shows its track info. Dialog 3 is the progress dialog, dialog 2 the info
 * dialog.
 */
abstract class AudioScreen extends Activity {
    private static final String CACHE = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.";
    private static final String EXTRA = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.";

    /**
     * Kept in the same order as the adapter's titles, so one list position indexes both.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private ArrayAdapter<String> titles;
    private TextView message;
    private Button stopButton;
    private String infoText = "";
    private AlertDialog infoDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver playlistReceiver;
    /**
     * Non-null only while a track request is pending; endTrackRequest clears it.
     */
    private BroadcastReceiver trackReceiver;

    /** The load intent of the screen's own manager. */
    abstract Intent createLoadIntent(String fileName);

    /** The prefix of the manager's actions and broadcasts, ending with ".". */
    abstract String managerPrefix();

    /** The prefix of the manager's extras, ending with "extra.". */
    abstract String extraPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Callbacks.TrackListener createTrackListener(AudioItem item);

    /** The screen's layout: it holds at least the views that this class looks up. */
    int layoutId() {
        return R.layout.audio_screen;
    }

    /** The screen's number, as in its class name. */
    final String number() {
        // Strips the leading five characters: a subclass named Audio12 gives 12, so its playlist
        // file is 12.playlist.
        return getClass().getSimpleName().substring("Audio".length());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isOnline needs a context before the first track request; the application context is
        // stored so that it outlives this activity.
        NetworkUtil.context = getApplicationContext();
        setContentView(layoutId());
        message = findViewById(R.id.message);
        stopButton = findViewById(R.id.stop);
        stopButton.setOnClickListener(view -> resetPlayback());
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.list);
        list.setAdapter(titles);
        list.setOnItemClickListener((parent, view, position, id) -> play(items.get(position)));

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(managerPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both mean the manager has set the current
                // playlist, so either one redraws the list from it. A load failure starts
                // expanding instead.
                if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) expand();
                else showItems(getCurrentPlaylist());
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Loading is requested only after the receiver is registered, so no reply can be missed.
        startService(createLoadIntent(number() + ".playlist"));
    }

    /** Sets a new current playlist and has the manager expand it from the app's arrays, then save it. */
    private void expand() {
        // An empty playlist, with the screen's number as id and its title as name, is set before
        // the EXPAND request goes out.
        setCurrentPlaylist(new Playlist(number(), getTitle().toString()));
        String extra = extraPrefix();
        // The component of a load intent is reused so the EXPAND action reaches the same manager
        // class; the empty file name only serves to build that intent.
        startService(new Intent(managerPrefix() + "action.EXPAND").setComponent(createLoadIntent("").getComponent())
                .putExtra(extra + "FILENAME", number() + ".playlist")
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    private void showItems(Playlist playlist) {
        items.clear();
        titles.clear();
        // A null playlist leaves the list empty rather than failing.
        if (playlist == null) return;
        items.addAll(playlist.items);
        for (AudioItem item : items) titles.add(item.title);
    }

    /** Shows the progress dialog and asks for the item's track, which plays once its result shows. */
    private void play(AudioItem item) {
        // onCreateDialog builds dialog 3 as an indeterminate progress dialog.
        showDialog(3);
        requestTrack(item.path, createTrackListener(item));
    }

    /**
     * Fetches the item's audio through AudioCacheService and tells the listener how it went.
     */
    private void requestTrack(String path, Callbacks.TrackListener listener) {
        // Drops any earlier receiver first, so at most one request is listened to at a time and a
        // late reply to an older tap is ignored.
        endTrackRequest();
        // When offline, the listener gets code -3 and a failed result at once, and no receiver is
        // registered.
        if (!NetworkUtil.isOnline()) {
            listener.onError(getString(R.string.no_connection), -3);
            listener.onResult(new TrackResult(path, null, false));
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        trackReceiver = new BroadcastReceiver() {
            // Set once a STATUS_CHANGE reports ERROR for this path; only then does an ERROR
            // broadcast end the request.
            private boolean failed;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith(".ERROR")) {
                    // The cache reports the message of a failed download right after its ERROR status.
                    if (failed) finish(intent.getStringExtra(EXTRA + "FILE"));
                } else if (action.endsWith(".STATUS_CHANGE")) {
                    // Status changes for other paths are ignored.
                    if (!path.equals(intent.getStringExtra(EXTRA + "FILE"))) return;
                    String status = intent.getStringExtra(EXTRA + "STATUS");
                    if ("ERROR".equals(status)) failed = true;
                    else if ("CANCELLED".equals(status)) finish(status);
                } else if (path.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    // Reached for DOWNLOADED or ALREADY_IN_CACHE whose FROM_URI equals the
                    // requested path. The receiver is dropped before the listener runs, so the
                    // result is delivered once.
                    endTrackRequest();
                    listener.onResult(new TrackResult(path, new File(intent.getStringExtra(EXTRA + "TO_PATH")), true));
                }
            }

            private void finish(String error) {
                endTrackRequest();
                // Code -1 marks a failed download, as opposed to -3 for no connection. The message
                // is either the FILE extra of the ERROR broadcast or the status CANCELLED.
                listener.onError(error, -1);
                listener.onResult(new TrackResult(path, null, false));
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(trackReceiver, filter);
        // The receiver is already registered when the download is requested.
        startService(new Intent(CACHE + "action.DOWNLOAD", null, this, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", path));
    }

    /** Ends the pending track request, if any. */
    void endTrackRequest() {
        // Does nothing when no request is pending, so callers may call it at any time.
        if (trackReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(trackReceiver);
            trackReceiver = null;
        }
    }

    /**
     * Reads the result's tag off the main thread, then on it runs: onError for a failed result
     * (and shows the recorded error message), withTag for a file with a tag, withoutTag otherwise;
     * then plays a fetched file.
     */
    void showTrackResult(TrackResult result, String recordedError, TrackInfoListener withTag, Runnable withoutTag,
                         Runnable onError) {
        new Thread(() -> {
            // Only a successful result has a file to read, so a failed one skips the read and goes
            // straight to onError.
            TrackInfo info = result.success ? TrackInfo.read(result.file) : null;
            runOnUiThread(() -> {
                if (!result.success) {
                    onError.run();
                    if (recordedError != null) message.setText(recordedError);
                } else if (info != null) {
                    withTag.onTrackInfo(info);
                } else {
                    withoutTag.run();
                }
                // Playback starts after the UI callback in every successful case, whether or not a
                // tag was read.
                if (result.success) AudioService.play(this, result.file.getPath());
            });
        }).start();
    }

    /** Sets what the info dialog shows: the non-empty fields, one a line. */
    void showInfo(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // Null and empty fields are skipped, and a newline goes only between kept fields: the
            // fields A, null, empty, B give A, then B on the next line.
            if (field != null && !field.isEmpty()) text.append(text.length() > 0 ? "\n" : "").append(field);
        }
        infoText = text.toString();
        // Before dialog 2 is first created, the text is only stored; it becomes the message when
        // onCreateDialog builds the dialog.
        if (infoDialog != null) infoDialog.setMessage(infoText);
    }

    void enablePlayControls() {
        stopButton.setEnabled(true);
    }

    /** Stops what AudioService plays. */
    void resetPlayback() {
        AudioService.stop(this);
        stopButton.setEnabled(false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // The built dialog is kept so that later showInfo calls can update its message.
            return infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered so that no broadcast reaches a destroyed activity.
        endTrackRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }
}
