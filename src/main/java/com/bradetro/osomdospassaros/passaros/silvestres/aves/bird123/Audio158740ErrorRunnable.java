/*
 * Failure step for Audio158740. It drops dialog 3, then shows the unable_to_get_track_info toast
 * for a long duration.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio158740ErrorRunnable implements Runnable
{

    /**
     * The screen serves both for removeDialog and as the toast's Context.
     */
    final Audio158740 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dismisses nothing else.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio158740ErrorRunnable(Audio158740 screen)
    {
        super();
        audio = screen;
    }
}
