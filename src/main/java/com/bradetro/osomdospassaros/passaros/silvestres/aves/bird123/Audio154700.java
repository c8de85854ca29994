/*
 * Fits AudioScreen to Audio154700_PlaylistManager for the load intent, action prefix and current
 * playlist, with a fixed extra prefix. handleTrackResult passes a result, the stored
 * trackInfoError and three handlers for the item to showTrackResult: one fills the fields from
 * lookup details, one from the item alone, and one only shows a toast. The static helpers let
 * those handlers end the request, redraw the fields and enable the controls.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154700 extends AudioScreen {
    /**
     * Set by Audio154700TrackListener only for codes -3 and -1.
     */
    String trackInfoError;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean trackInfoShown;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154700_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154700_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.exampledev.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154700_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154700_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154700TrackListener(this, item);
    }

    static void handleTrackResult(Audio154700 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.trackInfoError, new Audio154700TrackInfoListener(activity, item),
                new Audio154700ShowTrackRunnable(activity, item), new Audio154700ErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio154700 activity) {
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio154700 activity) {
        // infoArtist is passed before infoAlbum, the reverse of their field order.
        activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear,
                activity.infoComment, activity.infoPath);
    }

    static void enableControls(Audio154700 activity) {
        activity.enablePlayControls();
    }
}
