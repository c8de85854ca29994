/*
 * Shows the item's title and description in dialog 2 without any lookup data. Dialog 3 is removed,
 * the pending request is ended and the controls are enabled. The other info fields are then set to
 * "" and updateTrackInfo pushes them to the screen before the dialog opens.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154701ShowTrackRunnable implements Runnable {
    final AudioItem item;
    final Audio154701 audio;
    
    Audio154701ShowTrackRunnable(final Audio154701 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio154701.clearPendingTrack(this.audio);
        Audio154701.enableControls(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoAuthor = "";
        this.audio.infoSource = "";
        this.audio.infoLicense = "";
        this.audio.infoNotes = "";
        this.audio.infoDescription = this.item.description;
        Audio154701.updateTrackInfo(this.audio);
        this.audio.infoDialogShown = true;
        // The fields are set first so the dialog shows this item.
        this.audio.showDialog(2);
    }
}
