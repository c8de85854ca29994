/*
 * Fallback handler that fills Audio154714's info fields from the AudioItem alone, then shows
 * dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154714ShowTrackRunnable implements Runnable {
    final Audio154714 activity;
    final AudioItem item;

    Audio154714ShowTrackRunnable(Audio154714 activity, AudioItem item) { this.activity = activity;this.item = item;}

    @Override
    public final void run() {
        // Shows dialog 2 with the item's title and description only, and every other info field
        // blank.
        this.activity.removeDialog(3);
        // The pending request is ended before anything else changes on the screen.
        Audio154714.clearPendingTrack(this.activity);
        Audio154714.enableControls(this.activity);
        // Unlike the listener path, enableControls runs here before the fields are filled.
        this.activity.infoTitle = this.item.title;
        this.activity.infoAuthor = "";
        this.activity.infoSource = "";
        this.activity.infoLicense = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        // If item.title = "Song" and item.description = "Dawn chorus", showInfo gets ("Song", "",
        // "", "", "", "Dawn chorus").
        Audio154714.updateTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
