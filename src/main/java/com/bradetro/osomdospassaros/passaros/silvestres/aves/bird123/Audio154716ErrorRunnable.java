/*
 * Failure step for an Audio154716 screen. removeDialog(3) runs before the toast, so dialog 3 is
 * already gone when the message appears.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user by toast that track info could not be fetched.
 */
final class Audio154716ErrorRunnable implements Runnable {
    private final Audio154716 audio;

    Audio154716ErrorRunnable(Audio154716 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The screen also serves as the toast's Context.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
