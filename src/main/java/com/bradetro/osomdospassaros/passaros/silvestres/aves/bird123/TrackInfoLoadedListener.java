/*
 * Fills the info fields of Audio154713 from one AudioItem and the TrackInfo it receives. It then
 * calls updateTrackInfo, enables the controls and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class TrackInfoLoadedListener
        implements TrackInfoListener {
    final AudioItem item;
    final Audio154713 audio;

    TrackInfoLoadedListener(Audio154713 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio154713.clearPendingTrack(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so values from an earlier
        // track are not kept.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio154713.updateTrackInfo(this.audio);
        // Set only after updateTrackInfo, once all the fields are filled.
        this.audio.trackInfoReady = true;
        Audio154713.enableControls(this.audio);
        this.audio.showDialog(2);
    }
}
