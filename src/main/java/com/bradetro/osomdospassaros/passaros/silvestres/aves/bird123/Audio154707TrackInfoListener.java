package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154707TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audio154707              this$0;
    final /* synthetic */ AudioItem                 val$item;

    Audio154707TrackInfoListener( Audio154707 audio, AudioItem audioitem) {
        this.this$0 = audio;
        this.val$item = audioitem;
        return;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio154707.clearPendingTrack( this.this$0);
        // The title and file name always come from the item, not from trackinfo.
        this.this$0.infoTitle = this.val$item.title;
        // A null trackinfo blanks artist, album and genre so the previous track's values are not
        // shown.
        if (trackinfo == null) {
                this.this$0.infoArtist = "";
                this.this$0.infoAlbum = "";
                this.this$0.infoGenre = "";
            } else {
                this.this$0.infoArtist = trackinfo.artist;
                this.this$0.infoAlbum = trackinfo.album;
                this.this$0.infoGenre = trackinfo.genre;
            }
        // The comment is always cleared, whatever trackinfo holds.
        this.this$0.infoComment = "";
        this.this$0.infoFileName = this.val$item.path;
        Audio154707.updateTrackInfo( this.this$0);
        this.this$0.showTrackInfo = true;
        Audio154707.enableControls( this.this$0);
        this.this$0.showDialog(2);
        return;
    }
}
