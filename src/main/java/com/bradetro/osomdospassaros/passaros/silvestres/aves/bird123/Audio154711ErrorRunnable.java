/*
 * Failure handler for Audio154711. It removes dialog 3 and shows a long toast, using only its
 * reference to the screen.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. bioLoaded and the bio fields stay untouched.
 */
final class Audio154711ErrorRunnable implements Runnable {
    final Audio154711 outer;

    Audio154711ErrorRunnable(final Audio154711 screen) {
        this.outer = screen;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
