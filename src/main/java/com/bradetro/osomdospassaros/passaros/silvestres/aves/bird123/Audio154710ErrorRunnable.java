/*
 * Failure handler for Audio154710. It removes dialog 3 and shows a long toast, leaving the track
 * fields and trackInfoLoaded unchanged.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio154710ErrorRunnable
  implements Runnable
{
  final Audio154710 activity;
  
  Audio154710ErrorRunnable(Audio154710 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
