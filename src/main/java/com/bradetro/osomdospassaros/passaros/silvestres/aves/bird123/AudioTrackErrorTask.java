/*
 * Runnable for an Audio154692 activity that, when run, removes dialog 3 and shows a long toast
 * saying track information could not be obtained.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class AudioTrackErrorTask implements Runnable
{

    AudioTrackErrorTask(Audio154692 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio154692 outer;
}
