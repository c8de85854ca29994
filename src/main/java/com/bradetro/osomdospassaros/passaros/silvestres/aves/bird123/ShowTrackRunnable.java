package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class ShowTrackRunnable implements Runnable
{
    final Audio154704 this$0;
    final AudioItem val$currentAudioItem;
    
    ShowTrackRunnable(final Audio154704 this$0, final AudioItem val$currentAudioItem) {
        this.this$0 = this$0;
        this.val$currentAudioItem = val$currentAudioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio154704.clearPendingTrack(this.this$0);
        Audio154704.enableControls(this.this$0);
        this.this$0.infoTitle = this.val$currentAudioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$currentAudioItem.description;
        Audio154704.updateTrackInfo(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
