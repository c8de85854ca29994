package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio154691 owner;

    TrackInfoErrorTask(Audio154691 screen) {
        owner = screen;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open
        // behind the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
