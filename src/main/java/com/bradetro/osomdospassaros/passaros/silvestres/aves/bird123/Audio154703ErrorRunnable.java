/*
 * Failure path for an Audio154703 lookup. It sets none of the info fields or showingInfo, so
 * whatever the screen held before stays in place.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio154703ErrorRunnable implements Runnable {
    Audio154703ErrorRunnable(Audio154703 screen) {
        outer = screen;
    }

    @Override
    public final void run(){
        // Dialog 3 is removed and a long toast is shown in place of the info dialog.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio154703 outer;
}
