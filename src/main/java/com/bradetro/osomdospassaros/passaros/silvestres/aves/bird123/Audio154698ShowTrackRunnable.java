/*
 * Handles a result with no lookup data. It fills itemName and itemPath from the item, blanks the
 * four track fields, redraws them through updateTrackInfo, sets infoReady and opens dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Shows the play dialog for an audio item without track info.
 */
final class Audio154698ShowTrackRunnable implements Runnable {
    final AudioItem audioItem;
    final Audio154698 activity;

    Audio154698ShowTrackRunnable(Audio154698 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // This ends in the same state as the track-info listener with null info. The difference is
        // that enablePlayControls runs before the fields are set.
        activity.removeDialog(3);
        // The request is ended before any field changes, the same order as in
        // Audio154698TrackInfoListener.
        activity.clearPendingTrack();
        activity.enablePlayControls();
        activity.itemName = audioItem.title;
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.itemPath = audioItem.path;
        activity.updateTrackInfo();
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
