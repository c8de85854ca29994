/*
 * An AudioScreen bound to Audio154717_PlaylistManager that keeps the shown track info fresh.
 * showURLInfo records the item and result it receives and passes them to showTrackResult together
 * with this screen's listener and runnables. scheduleRefreshTrackInfo later replays showURLInfo
 * with that same pair after REFRESH_MILLIS on the main looper. Both a new track request and
 * onDestroy cancel a replay that is still waiting.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Audio154717 extends AudioScreen {
    /** How long the shown track info stays before it is read again. */
    static final long REFRESH_MILLIS = 30000L;

    /**
     * Passed as the second argument of showTrackResult on each showURLInfo call.
     */
    String lastError;
    String sourceUrl;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackNote;
    String trackCover;
    boolean infoReady;
    /**
     * The handler is bound to the main looper, so the refresh runs on the UI thread that shows the
     * dialogs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks can match and cancel it. A new lambda
     * on each call would not match.
     */
    private final Runnable refresh = this::refreshTrackInfo;
    /**
     * shownItem and shownResult hold the last pair given to showURLInfo, which refreshTrackInfo
     * replays.
     */
    private AudioItem shownItem;
    private TrackResult shownResult;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154717_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154717_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154717_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154717_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        // A new request replaces the refresh of the track shown before.
        handler.removeCallbacks(refresh);
        return new Audio154717TrackListener(this, item);
    }

    void showURLInfo(AudioItem item, TrackResult result) {
        shownItem = item;
        shownResult = result;
        showTrackResult(result, lastError, new Audio154717TrackInfoListener(this, item),
                new Audio154717RefreshRunnable(this, item), new Audio154717ErrorRunnable(this));
    }

    void clearPendingTrack() {
        endTrackRequest();
    }

    void updateTrackInfo() {
        showInfo(trackTitle, trackArtist, trackAlbum, trackNote, sourceUrl);
    }

    /** Reads the shown track's info again after REFRESH_MILLIS, replacing a refresh already scheduled. */
    void scheduleRefreshTrackInfo() {
        // The earlier post is removed first, so at most one refresh is ever queued. For example,
        // two calls 10 s apart leave a single refresh 30 s after the second call.
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, REFRESH_MILLIS);
    }

    private void refreshTrackInfo() {
        showURLInfo(shownItem, shownResult);
    }

    @Override
    protected void onDestroy() {
        // Cancelling first keeps the handler from calling showURLInfo on a screen that is being
        // destroyed.
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }
}
