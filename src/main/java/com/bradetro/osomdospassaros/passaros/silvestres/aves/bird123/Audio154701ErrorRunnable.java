/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, leaving the
 * Audio154701 screen's info fields unchanged.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio154701ErrorRunnable implements Runnable {
    final Audio154701 audio;
    
    Audio154701ErrorRunnable(final Audio154701 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
