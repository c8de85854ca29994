/*
 * Attaches AudioScreen to Audio154699_PlaylistManager for the load intent, action prefix and
 * current playlist, with a fixed extra prefix. handleTrackResult pairs a result with the stored
 * error text and three handlers: one fills the fields from lookup data, one fills them from the
 * item alone, and one only reports failure. The static helpers let those handler classes end the
 * request, redraw the six info fields and enable the controls.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154699 extends AudioScreen {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    /**
     * Besides artist and album, trackSummary is the only field filled from lookup data; the
     * handlers always set trackNotes to blank.
     */
    String trackSummary;
    String trackNotes;
    String trackDescription;
    boolean showTrackInfo;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154699_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154699_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154699_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154699_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154699TrackListener(this, item);
    }

    static void handleTrackResult(Audio154699 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.errorMessage, new Audio154699TrackInfoListener(activity, item),
                new Audio154699ShowTrackRunnable(activity, item), new Audio154699ErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio154699 activity) {
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio154699 activity) {
        activity.showInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackSummary,
                activity.trackNotes, activity.trackDescription);
    }

    static void enableControls(Audio154699 activity) {
        activity.enablePlayControls();
    }
}
