/*
 * Leaves the track fields, showTrackInfo and dialog 2 as they were. The toast text comes from
 * R.string.unable_to_get_track_info.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched. Closes dialog 3 and shows a message instead.
 */
final class Audio154706ErrorRunnable
    implements Runnable
{

    final Audio154706 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio154706ErrorRunnable(Audio154706 activity)
    {
        this.activity = activity;
    }
}
