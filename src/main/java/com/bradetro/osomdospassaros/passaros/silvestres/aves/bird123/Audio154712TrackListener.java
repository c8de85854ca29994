/*
 * Per-item callback for Audio154712 track requests.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Forwards track results for one item to the activity and keeps selected messages.
 */
final class Audio154712TrackListener implements Callbacks.TrackListener {

    final Audio154712 outer;
    final AudioItem item;

    Audio154712TrackListener(Audio154712 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // The bound item goes with the result, so handleTrackResult builds handlers for the item
        // this listener was made for.
        outer.handleTrackResult(item, trackResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message; all other codes are dropped.
        if (code == -3 || code == -1) {
            outer.errorMessage = message;
        }
    }

}
