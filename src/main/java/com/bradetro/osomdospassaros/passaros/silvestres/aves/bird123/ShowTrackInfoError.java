/*
 * Removes dialog 3 from Audio154713, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio154713 audio;

    ShowTrackInfoError(Audio154713 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
