/*
 * Handles a TrackInfo, or null, for one Audio154710 item. It fills the six track fields, updates
 * the displayed info, marks it loaded, enables the controls and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154710TrackInfoListener
  implements TrackInfoListener
{
  final Audio154710 activity;
  final AudioItem item;
  
  Audio154710TrackInfoListener(Audio154710 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The track fields are filled before showDialog(2), so the dialog shows this item's values.
    this.activity.removeDialog(3);
    // The pending request is ended before any field is written, so each later step works on a
    // finished request.
    Audio154710.clearPendingTrack(this.activity);
    this.activity.trackTitle = this.item.title;
    // When info is null, artist, album and year are set to empty strings instead of keeping the
    // previous track's values.
    if (info != null)
    {
      // Only artist, album and year come from the TrackInfo. The title and location always come
      // from the item.
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // The comment field is always cleared, whether or not info is present.
    this.activity.trackComment = "";
    this.activity.trackLocation = this.item.path;
    // This runs after all six fields are assigned, because updateTrackInfo reads them.
    Audio154710.updateTrackInfo(this.activity);
    this.activity.trackInfoLoaded = true;
    // On this path the controls are enabled only after the fields and the display are up to date.
    Audio154710.enableControls(this.activity);
    this.activity.showDialog(2);
  }
}
