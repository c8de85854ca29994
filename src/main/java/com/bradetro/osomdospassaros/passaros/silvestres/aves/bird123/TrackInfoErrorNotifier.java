/*
 * Runnable that, when run on the given activity, removes dialog 3 and then shows a long toast
 * saying that the track info could not be got.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {

    final Audio154689 activity;

    TrackInfoErrorNotifier(Audio154689 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        // Show "Unable to get track info" Toast
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
