/*
 * Connects one item's lookup to Audio154702. A result calls onTrackResult with the bound item.
 * onError only stores a message, which onTrackResult later passes on to showTrackResult.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Forwards each result to the owner together with the item this listener was created for.
 */
final class Audio154702TrackListener
        implements Callbacks.TrackListener {
    final Audio154702 owner;
    final AudioItem item;

    Audio154702TrackListener(Audio154702 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        owner.onTrackResult(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 update the owner's error message; other updates are ignored.
        if (code == -3 || code == -1) {
            owner.errorMessage = message;
        }
    }

}
