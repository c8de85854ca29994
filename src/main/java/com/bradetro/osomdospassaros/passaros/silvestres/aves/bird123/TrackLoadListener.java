/*
 * Track callback bound to one activity and item. A result is handed to
 * Audio154689.handleTrackResult, while an error only records its message on the activity.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class TrackLoadListener implements Callbacks.TrackListener {

    final Audio154689 activity;
    final AudioItem item;

    TrackLoadListener(Audio154689 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audio154689.handleTrackResult(this.activity, this.item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only these error codes keep their message
        if (errorCode == -3 || errorCode == -1) {
            this.activity.errorMessage = errorMessage;
        }
    }

}
