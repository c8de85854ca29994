/*
 * Passes track lookup callbacks for one AudioItem to the Audio158747 activity: a result is handed
 * on together with its item, and an error only stores the message for certain status codes.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class AudioItemCallback implements Callbacks.TrackListener {
    final Audio158747 audio;
    final AudioItem item;

    AudioItemCallback(Audio158747 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this.audio.onResult(this.item, trackResult);
    }

    @Override
    public final void onError(String message, int statusCode) {
        // Only the codes -3 and -1 keep the message
        if (statusCode == -3 || statusCode == -1) {
            this.audio.errorMessage = message;
        }
    }
}
