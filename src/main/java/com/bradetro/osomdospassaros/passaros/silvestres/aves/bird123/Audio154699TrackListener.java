/*
 * Bridges Callbacks.TrackListener to Audio154699's static helpers. onResult calls
 * handleTrackResult with the stored item, and onError writes only the activity's errorMessage,
 * which the next handleTrackResult hands to showTrackResult.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Listener for one activity and one item. Track results are passed to the activity together with
 * that item.
 */
final class Audio154699TrackListener
  implements Callbacks.TrackListener
{

  Audio154699TrackListener(Audio154699 screen, AudioItem audioItem)
  {
    audio = screen;
    item = audioItem;
  }

  @Override
  public final void onResult(TrackResult trackResult)
  {
    Audio154699.handleTrackResult(audio, item, trackResult);
  }

  @Override
  public final void onError(String errorMessage, int errorCode)
  {
    // Only error codes -3 and -1 keep the message. All other codes are ignored.
    if ( (errorCode == -3) || (errorCode == -1) )
    {
      audio.errorMessage = errorMessage;
    }
  }

  final Audio154699 audio;
  final AudioItem item;
}
