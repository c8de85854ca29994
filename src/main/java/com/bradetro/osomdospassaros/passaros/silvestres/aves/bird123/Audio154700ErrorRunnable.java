/*
 * Failure handler for an Audio154700 result. Unlike the other two handlers, it never calls
 * clearPendingTrack, enableControls or updateTrackInfo.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a toast.
 */
final class Audio154700ErrorRunnable
        implements Runnable
{

    Audio154700ErrorRunnable(Audio154700 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

    private final Audio154700 owner;
}
