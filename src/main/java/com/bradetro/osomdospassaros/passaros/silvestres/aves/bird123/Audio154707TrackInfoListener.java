/*
 * Turns a lookup result for one Audio154707 item into the info dialog. The request is ended first,
 * then the six info fields are filled from the item and trackInfo. updateTrackInfo passes them to
 * showInfo, and showTrackInfo is set. Play controls are enabled only after all that, immediately
 * before dialog 2 opens.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154707TrackInfoListener implements TrackInfoListener {
    final Audio154707              activity;
    final AudioItem                 item;

    Audio154707TrackInfoListener( Audio154707 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio154707.clearPendingTrack( this.activity);
        // The title and file name always come from the item, not from trackInfo.
        this.activity.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and genre so the previous track's values are not
        // shown.
        if (trackInfo == null) {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            } else {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            }
        // The comment is always cleared, whatever trackInfo holds.
        this.activity.infoComment = "";
        this.activity.infoFileName = this.item.path;
        // With trackInfo holding artist "A", album "B" and genre "C" and an item titled "T",
        // showInfo receives T, A, B, C, "" and the item's path.
        Audio154707.updateTrackInfo( this.activity);
        this.activity.showTrackInfo = true;
        Audio154707.enableControls( this.activity);
        this.activity.showDialog(2);
    }
}
