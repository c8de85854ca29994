/*
 * Passes track results to Audio158744.handleTrackResult with the AudioItem it was built for, and
 * keeps an error message only for two specific codes.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio158744TrackListener implements Callbacks.TrackListener {
    final Audio158744 activity;
    final AudioItem item;

    Audio158744TrackListener(Audio158744 audio, AudioItem audioItem)
    {
        super();
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        activity.handleTrackResult(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // only codes -3 and -1 keep their message
        if(code == -3 || code == -1)
        {
            // For any other code, errorMessage keeps its earlier value.
            activity.errorMessage = message;
        }
    }
}
