package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable
{
    final Audio154704 this$0;
    
    ShowTrackErrorRunnable(final Audio154704 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
