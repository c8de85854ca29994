/*
 * Per-item callback for Audio154714 track requests. It forwards each result with the item it was
 * built for, and it stores the message from some errors on the activity.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154714TrackListener implements Callbacks.TrackListener {
    final Audio154714 activity;
    final AudioItem item;

    Audio154714TrackListener(Audio154714 activity, AudioItem item) {this.activity = activity;this.item = item;}

    @Override
    public final void onResult(TrackResult result) {
        // Passes the result on together with the item this listener was created for.
        Audio154714.handleTrackResult(this.activity, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 record the message; all other codes are ignored.
        if ((code == -3) || (code == -1))
            this.activity.errorMessage = message;
    }
}
