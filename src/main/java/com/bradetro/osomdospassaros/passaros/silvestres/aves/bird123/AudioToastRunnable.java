/*
 * Reports a failed track info lookup: closes the activity's dialog 3, then shows a long toast with
 * the matching message.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {

    final Audio154712 outer;

    AudioToastRunnable(Audio154712 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
