/*
 * Holds one Audio154698 and the item a lookup was requested for. Results go to the instance method
 * handleTrackResult with that item. errorMessage, set here for two codes, is what the next
 * handleTrackResult passes on to showTrackResult.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Receives the result of a track lookup for an audio item.
 */
final class Audio154698TrackListener implements Callbacks.TrackListener {
    final Audio154698 activity;
    final AudioItem audioItem;

    Audio154698TrackListener(Audio154698 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // Every result is passed on unchanged, together with the item captured at construction.
        activity.handleTrackResult(audioItem, trackResult);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Remember the error message for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes are ignored, and errorMessage keeps its previous value.
            activity.errorMessage = message;
        }
    }
}
