/*
 * Passes track results for one AudioItem on to Audio154713, and keeps the error message only for
 * error codes -3 and -1.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class ItemInfoListener
        implements Callbacks.TrackListener {
    final AudioItem item;
    final Audio154713 audio;

    ItemInfoListener(Audio154713 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audio154713.handleTrackResult(this.audio, this.item, trackResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other code leaves trackErrorMessage unchanged.
        if ((code == -3) || (code == -1)) this.audio.trackErrorMessage = message;
    }
}
