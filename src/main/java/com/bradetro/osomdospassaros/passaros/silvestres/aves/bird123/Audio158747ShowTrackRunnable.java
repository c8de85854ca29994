/*
 * Fallback for an Audio158747 result without track info. It stores a record for the item and opens
 * dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Same steps as TrackInfoCallback without track info: title and url come from the item and every
 * other field is blank. The grid reloads before the insert rather than after it.
 */
final class Audio158747ShowTrackRunnable implements Runnable {
    final Audio158747 audio;
    final AudioItem item;

    Audio158747ShowTrackRunnable(Audio158747 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // reloadGrid runs before addToDatabase, so the grid does not list this record until the
        // next reload.
        this.audio.reloadGrid();
        this.audio.trackTitle = this.item.title;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.year = "";
        this.audio.comment = "";
        this.audio.trackUrl = this.item.path;
        this.audio.addToDatabase();
        // The flag is set only after the record is written and shown.
        this.audio.trackReady = true;
        this.audio.showDialog(2);
    }
}
