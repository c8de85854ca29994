/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. Toast needs a
 * Looper thread, so this runs on the UI thread.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio158744UnableToastRunnable
    implements Runnable
{

    Audio158744UnableToastRunnable(Audio158744 audio)
    {
        super();
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio158744 activity;
}
