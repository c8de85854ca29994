package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio154707ErrorRunnable implements Runnable {
    final /* synthetic */ Audio154707              this$0;

    Audio154707ErrorRunnable( Audio154707 audio) {
        this.this$0 = audio;
        return;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first, then shows a long toast in place of the track info.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
