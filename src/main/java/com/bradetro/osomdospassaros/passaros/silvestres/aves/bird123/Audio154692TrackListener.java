/*
 * Pairs one item with an Audio154692 screen. Results go to Audio154692.applyTrackResult along with
 * the item fixed at construction, and error callbacks only touch the screen's errorMessage field.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154692TrackListener implements Callbacks.TrackListener
{
    final AudioItem item;

    Audio154692TrackListener(Audio154692 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        Audio154692.applyTrackResult(outer, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message on outer. Other codes are dropped.
        if(code == -3 || code == -1)
            outer.errorMessage = message;
    }

    final Audio154692 outer;
}
