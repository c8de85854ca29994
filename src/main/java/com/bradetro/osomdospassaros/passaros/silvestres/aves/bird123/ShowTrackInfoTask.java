/*
 * A Runnable that fills the owning screen's track fields from the AudioItem alone. It closes
 * dialog 3, clears the pending track and resets the selection, then shows dialog 2 once the view
 * is refreshed.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class ShowTrackInfoTask implements Runnable {

    final Audio154691 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio154691 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio154691.clearPendingTrack(owner);
        Audio154691.resetTrackSelection(owner);
        owner.trackName = item.title;
        // No metadata lookup happened on this path, so only the title and path come from the item
        // and every other field is blanked.
        owner.artistName = "";
        owner.albumName = "";
        owner.genre = "";
        owner.duration = "";
        owner.itemUrl = item.path;
        Audio154691.refreshTrackView(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
