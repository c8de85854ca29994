/*
 * Connects AudioScreen to Audio154698_PlaylistManager for the load intent, prefix and current
 * playlist. The result, request and redraw helpers are instance methods that
 * Audio154698TrackListener and the three handlers call directly. handleTrackResult hands
 * showTrackResult the stored errorMessage and three handlers: one for lookup data, one for the
 * item alone and one for failure.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154698 extends AudioScreen {
    String errorMessage;
    String itemName;
    String itemPath;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    boolean infoReady;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154698_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154698_PlaylistManager.getPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154698_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154698_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154698TrackListener(this, item);
    }

    void handleTrackResult(AudioItem item, TrackResult result) {
        showTrackResult(result, errorMessage, new Audio154698TrackInfoListener(this, item), new Audio154698ShowTrackRunnable(this, item),
                new Audio154698ErrorRunnable(this));
    }

    void clearPendingTrack() {
        endTrackRequest();
    }

    void updateTrackInfo() {
        // The item name leads the argument list and the path ends it, with the lookup fields
        // between them.
        showInfo(itemName, trackTitle, trackArtist, trackAlbum, trackComment, itemPath);
    }
}
