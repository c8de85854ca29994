/*
 * Shows an item when no lookup data is used. It ends the request and enables the controls first,
 * then fills and redraws the fields, sets showTrackInfo and opens dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154699ShowTrackRunnable
  implements Runnable
{

  Audio154699ShowTrackRunnable(Audio154699 screen, AudioItem audioItem)
  {
    audio = screen;
    item = audioItem;
  }

  /**
   * Gives the same fields as the null track info case above. Every text is cleared except title
   * and description, which come from the item.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio154699.clearPendingTrack(audio);
    Audio154699.enableControls(audio);
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackSummary = "";
    audio.trackNotes = "";
    audio.trackDescription = item.description;
    Audio154699.updateTrackInfo(audio);
    // showTrackInfo is set after updateTrackInfo, so it is already true when dialog 2 opens.
    audio.showTrackInfo = true;
    audio.showDialog(2);
  }

  final Audio154699 audio;
  final AudioItem item;
}
