/*
 * Per-item callback for Audio154711. It sends results to the screen's handleDownloadResult and
 * stores some error messages.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Forwards a finished download for this item to the outer activity.
 */
final class Audio154711TrackListener implements Callbacks.TrackListener {
    final Audio154711 outer;
    final AudioItem item;

    Audio154711TrackListener(final Audio154711 screen, final AudioItem audioItem) {
        this.outer = screen;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackResult downloadResult) {
        // The bound item goes with the result, so the screen builds its handlers for the item this
        // listener was created for.
        outer.handleDownloadResult(item, downloadResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message; any other code is dropped.
        if (code == -3 || code == -1) {
            this.outer.errorMessage = message;
        }
    }
}
