/*
 * One listener is created per item by createTrackListener. The stored trackErrorMessage is read by
 * handleTrackResult and passed on to showTrackResult.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Forwards the lookup result for the item to Audio154706.handleTrackResult.
 */
final class Audio154706TrackListener implements Callbacks.TrackListener {
    final Audio154706           activity;
    final AudioItem             item;

    @Override
    public final void onResult(TrackResult result)
    {
        Audio154706.handleTrackResult(activity, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep their message in trackErrorMessage. Any other code is dropped.
        if (code == -3 || code == -1)
        {
            activity.trackErrorMessage = message;
        }
    }

    Audio154706TrackListener(Audio154706 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
