/*
 * Connects one audio screen to Audio154712_PlaylistManager. Per-item listeners send results to
 * handleTrackResult, which gives showTrackResult the stored errorMessage, this screen's info
 * listener and two shared runnables. The info listener uses resetTrackFields, updateTrackDisplay
 * and refreshTrackState on the shared info fields and infoReady.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154712 extends AudioScreen {
    /**
     * Written only by Audio154712TrackListener.onError for codes -3 and -1.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Set to true by Audio154712TrackInfoListener. No shown code sets it back to false.
     */
    boolean infoReady;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154712_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154712_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154712_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154712_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154712TrackListener(this, item);
    }

    /**
     * The show-track and error handlers here are AudioTrackInfoRunnable and AudioToastRunnable,
     * not classes specific to Audio154712.
     */
    void handleTrackResult(AudioItem item, TrackResult result) {
        showTrackResult(result, errorMessage, new Audio154712TrackInfoListener(this, item),
                new AudioTrackInfoRunnable(this, item), new AudioToastRunnable(this));
    }

    /** Ends the pending track request and empties the last track's fields. */
    void resetTrackFields() {
        endTrackRequest();
        // The chained assignment sets all six fields to "", so a field that is not reassigned
        // afterwards never keeps the previous track's value.
        infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoPath = "";
    }

    void updateTrackDisplay() {
        // Order of values passed to showInfo: title, artist, album, year, comment and path.
        showInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    /** The tapped track plays: its controls are enabled. */
    void refreshTrackState() {
        enablePlayControls();
    }
}
