package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Forwards the lookup result for val$track to Audio154706.handleTrackResult.
 */
final class Audio154706TrackListener implements Callbacks.TrackListener {
    final Audio154706           this$0;
    final AudioItem             val$track;

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audio154706.handleTrackResult(this$0, val$track, trackresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep their message in trackErrorMessage. Any other code is dropped.
        if (code == -3 || code == -1)
        {
            this$0.trackErrorMessage = message;
        }
    }

    Audio154706TrackListener(Audio154706 audio154706, AudioItem audioitem)
    {
        this$0 = audio154706;
        val$track = audioitem;
    }
}
