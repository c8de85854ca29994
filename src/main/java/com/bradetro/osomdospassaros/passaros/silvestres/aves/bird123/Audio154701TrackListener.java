/*
 * One listener is made per item, so each result is handed to Audio154701.handleTrackResult
 * together with the item it was requested for. onError only records a message and starts no dialog
 * or toast.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Forwards a lookup result for this item to the owning Audio154701.
 */
final class Audio154701TrackListener implements Callbacks.TrackListener {
    final AudioItem item;
    final Audio154701 audio;
    
    Audio154701TrackListener(final Audio154701 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackResult result) {
        Audio154701.handleTrackResult(this.audio, this.item, result);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message. Other errors are dropped.
        if (code == -3 || code == -1) {
            this.audio.lastErrorMessage = message;
        }
    }
}
