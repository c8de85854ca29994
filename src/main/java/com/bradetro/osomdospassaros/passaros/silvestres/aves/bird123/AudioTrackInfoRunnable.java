/*
 * Fills the activity's track info fields from an AudioItem, keeping only its title and path and
 * blanking artist, album, year and comment.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class AudioTrackInfoRunnable implements Runnable {

    final Audio154712 outer;
    final AudioItem item;

    AudioTrackInfoRunnable(Audio154712 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackFields();
        outer.refreshTrackState();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.updateTrackDisplay();
        // The ready flag is set after the fields are filled and the display is updated, and just
        // before dialog 2 replaces dialog 3.
        outer.infoReady = true;
        outer.showDialog(2);
    }

}
