/*
 * Binds AudioScreen to Audio154690_PlaylistManager for the load intent, action prefix and current
 * playlist, with a fixed extra prefix. Unlike the sibling screens here, its result and info
 * helpers are instance methods, so listener objects call them on the screen they were given.
 * handleTrackResult gives the base showTrackResult the stored error text and three handlers made
 * for one item.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154690 extends AudioScreen {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackFile;
    boolean trackInfoReady;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154690_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154690_PlaylistManager.getPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154690_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154690_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new AudioTrackListener(this, item);
    }

    void handleTrackResult(AudioItem item, TrackResult result) {
        showTrackResult(result, errorMessage, new AudioTrackInfoListener(this, item), new AudioRefreshTask(this, item),
                new AudioInfoErrorTask(this));
    }

    /**
     * cancelTrackInfoTimeout and stopTrackInfoRequest both end the request through endTrackRequest
     * and differ only in name.
     */
    void cancelTrackInfoTimeout() {
        endTrackRequest();
    }

    void updateTrackInfo() {
        showInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackFile);
    }

    void stopTrackInfoRequest() {
        endTrackRequest();
    }
}
