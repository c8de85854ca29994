/*
 * Builds the Audio154703 info dialog for an item from the item alone. The pending request is ended
 * and the controls are enabled before the fields are filled. updateTrackInfo then passes the
 * fields to showInfo, and showingInfo is set just before dialog 2 opens.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154703ShowTrackRunnable implements Runnable {
    Audio154703ShowTrackRunnable(Audio154703 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void run(){
        // Dialog 3 is removed, then the info dialog shows only the title and file, with the other
        // fields blank.
        outer.removeDialog(3);
        Audio154703.clearPendingTrack(outer);
        Audio154703.enableControls(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoFile = item.path;
        Audio154703.updateTrackInfo(outer);
        outer.showingInfo = true;
        outer.showDialog(2);
    }

    final Audio154703 outer;
    final AudioItem item;
}
