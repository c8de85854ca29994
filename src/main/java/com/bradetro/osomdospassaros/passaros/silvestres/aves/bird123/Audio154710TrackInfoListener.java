package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154710TrackInfoListener
  implements TrackInfoListener
{
  final Audio154710 this$0;
  final AudioItem val$a;
  
  Audio154710TrackInfoListener(Audio154710 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The track fields are filled before showDialog(2), so the dialog shows this item's values.
    this.this$0.removeDialog(3);
    Audio154710.clearPendingTrack(this.this$0);
    this.this$0.trackTitle = this.val$a.title;
    // When info is null, artist, album and year are set to empty strings instead of keeping the
    // previous track's values.
    if (info != null)
    {
      this.this$0.trackArtist = info.artist;
      this.this$0.trackAlbum = info.album;
      this.this$0.trackYear = info.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    // The comment field is always cleared, whether or not info is present.
    this.this$0.trackComment = "";
    this.this$0.trackLocation = this.val$a.path;
    Audio154710.updateTrackInfo(this.this$0);
    this.this$0.trackInfoLoaded = true;
    Audio154710.enableControls(this.this$0);
    this.this$0.showDialog(2);
  }
}
