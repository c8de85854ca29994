/*
 * Failure path for an Audio154702 track lookup. It removes dialog 3 and shows a long toast,
 * leaving the detail fields and detailsReady untouched.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio154702ErrorRunnable
        implements Runnable {
    final Audio154702 owner;

    Audio154702ErrorRunnable(Audio154702 screen) {
        owner = screen;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // No details dialog opens on this path.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
