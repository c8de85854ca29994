package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Listener bound to a single item, which is passed along with every result.
 */
final class Audio154707TrackListener implements Callbacks.TrackListener {
    final /* synthetic */ Audio154707              this$0;
    final /* synthetic */ AudioItem                 val$item;

    Audio154707TrackListener( Audio154707 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
        return;
    }

    @Override
    public final void onResult( TrackResult out) {
        Audio154707.handleTrackResult( this.this$0, this.val$item, out);
        return;
    }

    @Override
    public final void onError( String message, int code) {
        // Only codes -1 and -3 are kept as trackError. Other status messages are dropped.
        if (code == -1 || code == -3) {
                this.this$0.trackError = message;
            }
        return;
    }
}
