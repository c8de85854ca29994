/*
 * Receives the track-info result for one AudioItem, copies it onto the owning screen, refreshes
 * the view and swaps dialog 3 for dialog 2. The title and path always come from the item, not from
 * the result.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class TrackInfoReceivedListener implements TrackInfoListener {

    final Audio154691 owner;
    final AudioItem item;

    TrackInfoReceivedListener(Audio154691 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio154691.clearPendingTrack(owner);
        owner.trackName = item.title;
        // A null result still shows the dialog, with artist, album and genre blanked instead of
        // failing.
        if(trackInfo != null) {
            owner.artistName = trackInfo.artist;
            owner.albumName = trackInfo.album;
            owner.genre = trackInfo.genre;
        } else {
            owner.artistName = "";
            owner.albumName = "";
            owner.genre = "";
        }
        // Duration is always blank, whatever the result contains.
        owner.duration = "";
        owner.itemUrl = item.path;
        Audio154691.refreshTrackView(owner);
        owner.trackInfoReady = true;
        Audio154691.resetTrackSelection(owner);
        owner.showDialog(2);
    }
}
