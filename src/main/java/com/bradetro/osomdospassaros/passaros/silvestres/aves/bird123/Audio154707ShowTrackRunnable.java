/*
 * Opens dialog 2 for an Audio154707 item without lookup data. Dialog 3 is removed, the pending
 * request is ended and the controls are enabled. The fields are then set from the item and passed
 * to showInfo through updateTrackInfo, and showTrackInfo is set before showDialog(2).
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Fallback that shows only the item's title and file name, with every other field blank.
 */
final class Audio154707ShowTrackRunnable implements Runnable {
    final Audio154707              activity;
    final AudioItem                 item;

    Audio154707ShowTrackRunnable( Audio154707 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the track-info listener, except that enableControls runs before the fields
        // are filled.
        this.activity.removeDialog(3);
        Audio154707.clearPendingTrack( this.activity);
        Audio154707.enableControls( this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        // infoFileName takes the item's path, not a separate name.
        this.activity.infoFileName = this.item.path;
        Audio154707.updateTrackInfo( this.activity);
        this.activity.showTrackInfo = true;
        this.activity.showDialog(2);
    }
}
