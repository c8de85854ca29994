/*
 * Failure handler that handleTrackResult passes to showTrackResult. It holds only its screen,
 * because it shows a toast and touches no track fields.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. Track fields and trackInfoReady are left unchanged.
 */
final class Audio154709ErrorRunnable implements Runnable
{
  final Audio154709       outer;


  Audio154709ErrorRunnable(Audio154709 screen)
  {
    this.outer              = screen;
  }


  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}
