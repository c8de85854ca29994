/*
 * Fills the Audio154704 info fields for one item and opens dialog 2. The title and description
 * come from the item. Artist, album and year come from trackInfo when it is non-null and are ""
 * otherwise, and the comment is always "". Dialog 3 is removed and the pending request ended
 * before any field changes.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154704TrackInfoListener implements TrackInfoListener {
    final Audio154704 activity;
    final AudioItem audioItem;
    
    Audio154704TrackInfoListener(final Audio154704 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio154704.clearPendingTrack(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;
        Audio154704.updateTrackInfo(this.activity);
        // trackInfoReady is set after every info field is filled and before showDialog(2) is
        // called.
        this.activity.trackInfoReady = true;
        // Play controls come back only once the fields have been pushed to showInfo and
        // trackInfoReady is true.
        Audio154704.enableControls(this.activity);
        this.activity.showDialog(2);
    }
}
