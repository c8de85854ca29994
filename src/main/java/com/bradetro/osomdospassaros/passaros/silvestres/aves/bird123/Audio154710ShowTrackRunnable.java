package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154710ShowTrackRunnable
  implements Runnable
{
  final Audio154710 this$0;
  final AudioItem val$a;
  
  Audio154710ShowTrackRunnable(Audio154710 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }
  
  /**
   * This follows the same steps as the track info listener but without info, so only the title and
   * location are set.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio154710.clearPendingTrack(this.this$0);
    Audio154710.enableControls(this.this$0);
    this.this$0.trackTitle = this.val$a.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.trackLocation = this.val$a.path;
    Audio154710.updateTrackInfo(this.this$0);
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
