/*
 * Main-thread callback for a failed track-info fetch: it removes dialog 3 from the given activity
 * and shows a long toast with the unable-to-get-track-info string.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable
{
    final Audio154704 activity;
    
    ShowTrackErrorRunnable(final Audio154704 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
