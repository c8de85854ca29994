/*
 * An AudioScreen tied to Audio158744_PlaylistManager whose helpers are instance methods.
 * handleTrackResult passes the stored error text and three callbacks for one item to
 * showTrackResult. updateTrackInfo sends the six info fields to showInfo, and updateControls
 * enables the play controls only when trackInfoReady is true.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio158744 extends AudioScreen {
    /**
     * Passed unchanged as the error text of every showTrackResult call.
     */
    String errorMessage;
    String trackTitle;
    String infoTitle;
    String infoSubtitle;
    String infoSummary;
    String infoExtra;
    String trackDescription;
    boolean trackInfoReady;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio158744_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio158744_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio158744_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio158744_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio158744TrackListener(this, item);
    }

    void handleTrackResult(AudioItem item, TrackResult result) {
        // The same item goes to both the info listener and the show runnable. The toast runnable
        // needs only the screen.
        showTrackResult(result, errorMessage, new Audio158744TrackInfoListener(this, item),
                new Audio158744ShowTrackInfoRunnable(this, item), new Audio158744UnableToastRunnable(this));
    }

    void stopProgress() {
        endTrackRequest();
    }

    void updateTrackInfo() {
        // trackTitle fills the first slot and infoTitle the second, so the two titles are not
        // interchangeable.
        showInfo(trackTitle, infoTitle, infoSubtitle, infoSummary, infoExtra, trackDescription);
    }

    /** The play controls are enabled once the track info is ready. */
    void updateControls() {
        // When trackInfoReady is false this does nothing. It never disables controls.
        if (trackInfoReady) enablePlayControls();
    }
}
