/*
 * Callback holding an Audio154700 and one item. Results reach handleTrackResult with that item,
 * and onError sets trackInfoError, which handleTrackResult passes to showTrackResult; messages for
 * other codes leave the field unchanged.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Ties one AudioItem to a Callbacks.TrackListener, so the result is matched to the item it was
 * requested for.
 */
final class Audio154700TrackListener
        implements Callbacks.TrackListener
{

    Audio154700TrackListener(Audio154700 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        Audio154700.handleTrackResult(owner, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // only the messages for codes -3 and -1 are kept
        if(code == -3 || code == -1)
            owner.trackInfoError = message;
    }

    private final Audio154700 owner;
    private final AudioItem item;
}
