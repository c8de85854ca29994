/*
 * Closes dialog 3 on the Audio158747 activity and shows a long toast saying track info could not
 * be obtained.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Audio158747 audio;

    ToastErrorRunnable(Audio158747 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
