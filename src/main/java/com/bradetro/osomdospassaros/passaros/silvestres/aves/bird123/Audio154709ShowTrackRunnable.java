/*
 * Fallback handler that fills Audio154709's track fields from the AudioItem alone, refreshes the
 * views and then shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Used when there is no track info. Only the title and file name are filled, other fields are set
 * empty, then dialog 2 is shown.
 */
final class Audio154709ShowTrackRunnable implements Runnable
{
  final Audio154709       outer;
  final AudioItem         item;


  Audio154709ShowTrackRunnable(Audio154709 screen, AudioItem audioItem)
  {
    this.outer              = screen;
    this.item               = audioItem;
  }


  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audio154709.clearTrackState(outer);

    Audio154709.hideProgress(outer);
    // If item.title = "Song" and item.path = "a.mp3", refreshTrackViews passes showInfo ("Song",
    // "", "", "", "", "a.mp3").
    outer.trackTitle = item.title;
    outer.trackCreator = "";
    outer.trackLicense = "";
    outer.trackLink = "";
    outer.trackNote = "";
    outer.trackFile = item.path;
    // This runs after all six assignments because refreshTrackViews reads the fields. Calling it
    // earlier would show the previous track's values.
    Audio154709.refreshTrackViews(outer);
    outer.trackInfoReady = true;
    outer.showDialog(2);
  }
}
