/*
 * Holds only the activity. Unlike the other two handlers, run never calls clearPendingTrack or
 * updateTrackInfo, so the pending request is not ended here and the info fields keep their values.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio154698ErrorRunnable implements Runnable {
    final Audio154698 activity;
    Audio154698ErrorRunnable(Audio154698 activity) { super(); this.activity = activity; }
    @Override
    public final void run() {
        // Only removes dialog 3 and shows a toast. infoReady and the play controls stay as they
        // were.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
