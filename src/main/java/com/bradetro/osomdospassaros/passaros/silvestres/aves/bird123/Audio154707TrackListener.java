/*
 * Created per item by createTrackListener. onResult hands that item and the result to
 * Audio154707.handleTrackResult, which reads trackError as set by earlier onError calls.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Listener bound to a single item, which is passed along with every result.
 */
final class Audio154707TrackListener implements Callbacks.TrackListener {
    final Audio154707              activity;
    final AudioItem                 item;

    Audio154707TrackListener( Audio154707 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult( TrackResult result) {
        Audio154707.handleTrackResult( this.activity, this.item, result);
    }

    @Override
    public final void onError( String message, int code) {
        // Only codes -1 and -3 are kept as trackError. Other status messages are dropped.
        if (code == -1 || code == -3) {
                // A later -1 or -3 error overwrites any earlier message.
                this.activity.trackError = message;
            }
    }
}
