package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio158740ErrorRunnable implements Runnable
{

    final Audio158740 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dismisses nothing else. The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio158740ErrorRunnable(Audio158740 audio1)
    {
        super();
        audio = audio1;
    }
}
