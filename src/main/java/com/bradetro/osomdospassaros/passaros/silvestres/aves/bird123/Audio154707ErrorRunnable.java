/*
 * Failure callback for an Audio154707 lookup. None of the info fields, showTrackInfo or the play
 * controls change on this path.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio154707ErrorRunnable implements Runnable {
    final Audio154707              activity;

    Audio154707ErrorRunnable( Audio154707 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first, then shows a long toast in place of the track info.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
