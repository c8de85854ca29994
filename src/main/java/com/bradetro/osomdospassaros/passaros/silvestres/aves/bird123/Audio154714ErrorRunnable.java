/*
 * Failure handler for Audio154714. It leaves the info fields and trackInfoShown unchanged.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio154714ErrorRunnable implements Runnable {
    final Audio154714 activity;

    Audio154714ErrorRunnable(Audio154714 activity) { this.activity = activity;}

    @Override
    public final void run() {
        // Dialog 3 is removed and a long toast is shown instead of the info dialog.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
