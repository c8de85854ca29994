/*
 * Fallback handler that fills Audio154710's track fields from the AudioItem alone, then shows
 * dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154710ShowTrackRunnable
  implements Runnable
{
  final Audio154710 activity;
  final AudioItem item;
  
  Audio154710ShowTrackRunnable(Audio154710 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * This follows the same steps as the track info listener but without info, so only the title and
   * location are set.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio154710.clearPendingTrack(this.activity);
    // Here the controls are enabled before the fields are set. The info listener enables them
    // after updateTrackInfo.
    Audio154710.enableControls(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackComment = "";
    this.activity.trackLocation = this.item.path;
    // If item.title = "Song" and item.path = "a.mp3", showInfo gets ("Song", "", "", "", "",
    // "a.mp3").
    Audio154710.updateTrackInfo(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
