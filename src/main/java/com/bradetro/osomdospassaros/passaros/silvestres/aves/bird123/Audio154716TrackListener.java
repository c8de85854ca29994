/*
 * Adapter from Callbacks.TrackListener to the Audio154716 screen. Results go to its static
 * handleTrackResult, and errors only store a message.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Track listener bound to one audio item, which is passed along with each result.
 */
final class Audio154716TrackListener implements Callbacks.TrackListener {
    private final Audio154716 audio;
    private final AudioItem item;

    Audio154716TrackListener(Audio154716 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // The item given to the constructor goes along with every result, so one listener serves
        // one track.
        Audio154716.handleTrackResult(this.audio, this.item, trackResult);
    }

    @Override
    public final void onError(String message, int resultCode) {
        // Only result codes -3 and -1 record the message. Other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            // A later matching error overwrites the stored message, and nothing here clears it.
            this.audio.errorMessage = message;
        }
    }
}
