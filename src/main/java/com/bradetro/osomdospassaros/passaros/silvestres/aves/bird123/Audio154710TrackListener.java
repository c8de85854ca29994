/*
 * Per-item callback for Audio154710 track requests. It forwards results with the bound item and
 * records some error messages.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154710TrackListener
  implements Callbacks.TrackListener
{
  final Audio154710 activity;
  final AudioItem item;
  
  Audio154710TrackListener(Audio154710 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackResult result)
  {
    // The bound item is passed on, so the result is always paired with the item this listener was
    // made for.
    Audio154710.handleTrackResult(this.activity, this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message. All other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.activity.trackErrorMessage = message;
    }
  }
}
