/*
 * Carries one owner screen and one item, so a download result reaches
 * Audio154691.handleDownloadResult paired with the item it was requested for. Selected error
 * messages are stored on the owner for the next showTrackResult call.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Forwards download callbacks to the owning screen for one item.
 */
final class Audio154691TrackListener implements Callbacks.TrackListener {

    final Audio154691 owner;
    final AudioItem item;

    Audio154691TrackListener(Audio154691 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audio154691.handleDownloadResult(owner, item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. Other codes are ignored.
        if(code == -3 || code == -1)
            owner.errorMessage = message;
    }
}
