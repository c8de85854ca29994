/*
 * Applies a finished lookup for one item to an Audio154699. Title and description come from the
 * item, while artist, album and summary come from the info, or are blank when it is null. The
 * fields are then redrawn, showTrackInfo is set, the controls are enabled and dialog 2 opens.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154699TrackInfoListener
  implements TrackInfoListener
{

  Audio154699TrackInfoListener(Audio154699 screen, AudioItem audioItem)
  {
    audio = screen;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    Audio154699.clearPendingTrack(audio);
    audio.trackTitle = item.title;
    if (trackInfo != null)
    {
      audio.trackArtist = trackInfo.artist;
      audio.trackAlbum = trackInfo.album;
      audio.trackSummary = trackInfo.summary;
    } else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackSummary = "";
    }
    audio.trackNotes = "";
    audio.trackDescription = item.description;
    Audio154699.updateTrackInfo(audio);
    audio.showTrackInfo = true;
    Audio154699.enableControls(audio);
    audio.showDialog(2);
  }

  final Audio154699 audio;
  final AudioItem item;
}
