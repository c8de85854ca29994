/*
 * Applies a finished lookup for one item to an Audio154698. After closing dialog 3 and ending the
 * request, it copies the item's title and path and the info's title, artist and album into the
 * activity and redraws them. It then sets infoReady, enables the controls and opens dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Listener that is called when track info lookup is complete.
 */
final class Audio154698TrackInfoListener implements TrackInfoListener {
    final AudioItem audioItem;
    final Audio154698 activity;

    Audio154698TrackInfoListener(Audio154698 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null trackInfo is tolerated: title, artist and album become empty strings. The item is
        // still marked ready and the dialog is still shown. trackComment is always cleared.
        activity.removeDialog(3);
        activity.clearPendingTrack();
        activity.itemName = audioItem.title;
        if (trackInfo != null) {
            activity.trackTitle = trackInfo.title;
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
        } else {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        activity.trackComment = "";
        activity.itemPath = audioItem.path;
        activity.updateTrackInfo();
        activity.infoReady = true;
        // Controls are enabled only after infoReady is set, so the fields and the flag are already
        // in place when enablePlayControls runs.
        activity.enablePlayControls();
        activity.showDialog(2);
    }
}
