package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Listener bound to one Audio154709 and one item. Results are passed to handleTrackResult.
 */
final class Audio154709TrackListener implements Callbacks.TrackListener
{
  final Audio154709       outer;
  final AudioItem         item;


  Audio154709TrackListener(Audio154709 outerObject, AudioItem itemPassed)
  {
    this.outer              = outerObject;
    this.item               = itemPassed;
  }


  @Override
  public final void onResult(TrackResult result)
  {
    Audio154709.handleTrackResult(outer, item, result);
  }

  @Override
  public final void onError(String trackPage, int trackNumber)
  {
    // Only -3 and -1 store the page; other values leave trackPage unchanged.
    if (trackNumber == -3 ||
               trackNumber == -1)
    {
      outer.trackPage = trackPage;
    }
  }
}
