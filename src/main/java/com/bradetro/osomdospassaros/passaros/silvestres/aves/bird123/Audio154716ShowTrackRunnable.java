/*
 * Fallback for an Audio154716 track that came back without info. It ends the pending request,
 * fills the info fields from the AudioItem alone and opens dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Shows dialog 2 with only the item's title and detail, and every other info field blank.
 */
final class Audio154716ShowTrackRunnable implements Runnable {
    private final Audio154716 audio;
    private final AudioItem item;

    Audio154716ShowTrackRunnable(Audio154716 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio154716.clearPendingTrack(this.audio);
        // Unlike the info listener, enableControls runs here before the fields are filled.
        Audio154716.enableControls(this.audio);
        // Only the title and detail come from the item. Heading, subheading, description and note
        // are emptied, so updateTrackInfo never shows text left over from an earlier track.
        this.audio.infoTitle = this.item.title;
        this.audio.infoHeading = "";
        this.audio.infoSubheading = "";
        this.audio.infoDescription = "";
        this.audio.infoNote = "";
        this.audio.infoDetail = this.item.description;
        Audio154716.updateTrackInfo(this.audio);
        // The flag turns true just before dialog 2 opens.
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
