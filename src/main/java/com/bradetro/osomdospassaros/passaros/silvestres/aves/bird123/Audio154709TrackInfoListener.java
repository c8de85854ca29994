/*
 * Handles a TrackInfo, or null, for one item. It fills Audio154709's six track fields, refreshes
 * the views, marks the info ready and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154709TrackInfoListener implements TrackInfoListener
{
  final Audio154709       outer;
  final AudioItem         item;


  Audio154709TrackInfoListener(Audio154709 screen, AudioItem audioItem)
  {
    this.outer              = screen;
    this.item               = audioItem;
  }


  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the old state is cleared before the new values are filled in.
    outer.removeDialog(3);
    Audio154709.clearTrackState(outer);
    outer.trackTitle = item.title;
    // Only creator, license and link come from the TrackInfo. The title and file always come from
    // the item, and the note is always empty.
    if (trackInfo != null)
    {
      outer.trackCreator = trackInfo.creator;
      outer.trackLicense = trackInfo.license;
      outer.trackLink = trackInfo.link;
    }
    else
    {
      // With no track info, creator, license and link become empty strings, not null.
      outer.trackCreator = "";
      outer.trackLicense = "";
      outer.trackLink = "";
    }
    outer.trackNote = "";
    outer.trackFile = item.path;
    // This runs after every field is assigned, so showInfo gets this item's values and not a mix
    // with the previous track's.
    Audio154709.refreshTrackViews(outer);
    outer.trackInfoReady = true;
    // Here hideProgress runs after the views are refreshed. The show-track runnable calls it
    // before it fills the fields.
    Audio154709.hideProgress(outer);
    outer.showDialog(2);
    }
}
