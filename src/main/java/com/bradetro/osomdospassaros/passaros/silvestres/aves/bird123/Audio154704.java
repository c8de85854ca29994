/*
 * Audio154704 is an AudioScreen whose load intent and current playlist are delegated to
 * Audio154704_PlaylistManager. A lookup reaches handleTrackResult through
 * Audio154704TrackListener. handleTrackResult passes showTrackResult the stored lastTrackError, an
 * Audio154704TrackInfoListener, a ShowTrackRunnable and a ShowTrackErrorRunnable, with the first
 * two bound to the item. The static helpers let those classes end the request, push the info
 * fields to showInfo and re-enable play controls.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154704 extends AudioScreen {
    /**
     * Written by Audio154704TrackListener.onError, and only for codes -3 and -1.
     */
    String lastTrackError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    /**
     * Filled from the item's description and passed to showInfo as the last argument.
     */
    String infoDescription;
    boolean trackInfoReady;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154704_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154704_PlaylistManager.getPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154704_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154704_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154704TrackListener(this, item);
    }

    static void handleTrackResult(Audio154704 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.lastTrackError, new Audio154704TrackInfoListener(activity, item),
                new ShowTrackRunnable(activity, item), new ShowTrackErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio154704 activity) {
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio154704 activity) {
        activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear,
                activity.infoComment, activity.infoDescription);
    }

    static void enableControls(Audio154704 activity) {
        activity.enablePlayControls();
    }
}
