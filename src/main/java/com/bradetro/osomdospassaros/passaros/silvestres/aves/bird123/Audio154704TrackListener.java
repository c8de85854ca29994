/*
 * Keeps the item a lookup was started for, so onResult can hand it to
 * Audio154704.handleTrackResult together with the result. onError records a message that
 * handleTrackResult reads from lastTrackError on later results.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154704TrackListener implements Callbacks.TrackListener {
    final Audio154704 activity;
    final AudioItem audioItem;
    
    Audio154704TrackListener(final Audio154704 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(final TrackResult trackResult) {
        Audio154704.handleTrackResult(this.activity, this.audioItem, trackResult);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 update lastTrackError. Every other code is ignored.
        if (code == -3 || code == -1) {
            this.activity.lastTrackError = message;
        }
    }
}
