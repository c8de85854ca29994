/*
 * Fallback handler that fills Audio154713's info fields from the AudioItem alone, then shows
 * dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Same steps as TrackInfoLoadedListener given no track info: artist, album, year and comment stay
 * blank.
 */
final class Audio154713ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio154713 audio;

    Audio154713ShowTrackInfoTask(Audio154713 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The pending request is ended before the controls are enabled and before any field
        // changes.
        Audio154713.clearPendingTrack(this.audio);
        // Here enableControls runs before the fields are set, not after.
        Audio154713.enableControls(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        // Here the last field comes from item.description, not from a file path.
        this.audio.infoDescription = this.item.description;
        // If item.title = "Song" and item.description = "Dawn chorus", showInfo gets ("Song", "",
        // "", "", "", "Dawn chorus").
        Audio154713.updateTrackInfo(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
