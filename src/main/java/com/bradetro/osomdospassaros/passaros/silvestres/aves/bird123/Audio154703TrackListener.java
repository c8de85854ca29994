/*
 * One listener is made per item, so results reach Audio154703.handleTrackResult together with that
 * item. A message stored by onError in lastError is what handleTrackResult passes to
 * showTrackResult for later results.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154703TrackListener implements Callbacks.TrackListener {
    Audio154703TrackListener(Audio154703 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult){
        // Passes the result to the outer object together with the item.
        Audio154703.handleTrackResult(outer, item, trackResult);
    }

    @Override
    public final void onError(String message, int code){
        // Only codes -3 and -1 store the message as lastError; other codes are ignored.
        if (code == -3 || code == -1) {
            outer.lastError = message;
        }
    }

    final Audio154703 outer;
    final AudioItem item;
}
