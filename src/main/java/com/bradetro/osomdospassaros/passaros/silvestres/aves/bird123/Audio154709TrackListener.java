/*
 * Per-item callback for a track request on Audio154709. It forwards results to handleTrackResult
 * together with the bound item, and it stores some error messages on the screen.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Listener bound to one Audio154709 and one item. Results are passed to handleTrackResult.
 */
final class Audio154709TrackListener implements Callbacks.TrackListener
{
  final Audio154709       outer;
  final AudioItem         item;


  Audio154709TrackListener(Audio154709 screen, AudioItem audioItem)
  {
    this.outer              = screen;
    this.item               = audioItem;
  }


  @Override
  public final void onResult(TrackResult result)
  {
    // The item comes from the constructor, so a listener made for item A always reports item A.
    Audio154709.handleTrackResult(outer, item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only -3 and -1 store the message; other values leave errorMessage unchanged.
    if (code == -3 ||
               code == -1)
    {
      outer.errorMessage = message;
    }
  }
}
