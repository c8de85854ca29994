/*
 * Main-thread callback that hands a fetched AudioItem to the activity. It removes dialog 3, clears
 * the pending track and re-enables the controls. It then fills the info fields from the item's
 * title and description and blanks the artist, album, year and comment fields. updateTrackInfo
 * runs only after every field is set, and trackInfoReady is set just before dialog 2 is shown.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class ShowTrackRunnable implements Runnable
{
    final Audio154704 activity;
    final AudioItem audioItem;
    
    ShowTrackRunnable(final Audio154704 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio154704.clearPendingTrack(this.activity);
        Audio154704.enableControls(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;
        Audio154704.updateTrackInfo(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
