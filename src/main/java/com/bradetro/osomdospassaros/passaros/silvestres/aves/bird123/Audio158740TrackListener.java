/*
 * Adapter from Callbacks.TrackListener to Audio158740, bound to one AudioItem for its whole life.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio158740TrackListener implements Callbacks.TrackListener {

    final Audio158740 audio;
    final AudioItem item;

    Audio158740TrackListener(Audio158740 screen, AudioItem audioItem) {
        super();
        audio = screen;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        // handleTrackResult builds the dialog callbacks with this same item and reads
        // trackErrorMessage as earlier onError calls left it.
        Audio158740.handleTrackResult(audio, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only failure codes -3 and -1 record the message. Any other code leaves trackErrorMessage
        // unchanged.
        if (code == -3 || code == -1) {
            audio.trackErrorMessage = message;
        }
    }
}
