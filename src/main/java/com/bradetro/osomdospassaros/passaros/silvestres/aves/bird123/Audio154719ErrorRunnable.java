/*
 * Failure step for an Audio154719 screen. It removes dialog 3 and shows the
 * unable_to_get_track_info message.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio154719ErrorRunnable
    implements Runnable
{

    Audio154719ErrorRunnable(Audio154719 screen)
    {
        audio = screen;
    }

    @Override
    public final void run()
    {
        // This shows a long toast, which needs a thread with a Looper.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The screen serves both for removeDialog and as the toast's Context.
     */
    final Audio154719 audio;
}
