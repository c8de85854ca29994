package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Fallback that shows only the item's title and file name, with every other field blank.
 */
final class Audio154707ShowTrackRunnable implements Runnable {
    final /* synthetic */ Audio154707              this$0;
    final /* synthetic */ AudioItem                 val$item;

    Audio154707ShowTrackRunnable( Audio154707 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
        return;
    }

    @Override
    public final void run() {
        // Same steps as the track-info listener, except that enableControls runs before the fields
        // are filled.
        this.this$0.removeDialog(3);
        Audio154707.clearPendingTrack( this.this$0);
        Audio154707.enableControls( this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoFileName = this.val$item.path;
        Audio154707.updateTrackInfo( this.this$0);
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
        return;
    }
}
