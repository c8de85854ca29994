/*
 * Fills the Audio154701 info fields from a track lookup and opens dialog 2. The title and
 * description always come from the bound item. The author, source and license come from trackInfo
 * when it is non-null.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154701TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio154701 audio;
    
    Audio154701TrackInfoListener(final Audio154701 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio154701.clearPendingTrack(this.audio);
        this.audio.infoTitle = this.item.title;
        // When trackInfo is null, the three fields are set to "" so that values from an earlier
        // track are not carried over.
        if (trackInfo != null) {
            this.audio.infoAuthor = trackInfo.author;
            this.audio.infoSource = trackInfo.source;
            this.audio.infoLicense = trackInfo.license;
        }
        else {
            this.audio.infoAuthor = "";
            this.audio.infoSource = "";
            this.audio.infoLicense = "";
        }
        // Notes are always cleared, even when track info is present.
        this.audio.infoNotes = "";
        this.audio.infoDescription = this.item.description;
        Audio154701.updateTrackInfo(this.audio);
        this.audio.infoDialogShown = true;
        Audio154701.enableControls(this.audio);
        // Runs last, so the dialog reads this item's values.
        this.audio.showDialog(2);
    }
}
