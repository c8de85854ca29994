/*
 * Runnable that shows dialog 2 for an item without fetched track info. It removes dialog 3 and
 * fills the activity's fields from the item alone.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class TrackInfoUpdater implements Runnable {

    final Audio154689 activity;
    final AudioItem item;

    TrackInfoUpdater(Audio154689 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        Audio154689.clearTrackInfo(activity);
        // Unlike TrackInfoReadyListener, this calls prepareTrackInfo before the fields are set,
        // not after refreshTrackDetails.
        Audio154689.prepareTrackInfo(activity);

        // Show the item's own title and path with empty details
        this.activity.title = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.year = "";
        this.activity.genre = "";
        this.activity.path = this.item.path;
        Audio154689.refreshTrackDetails(activity);
        this.activity.hasInfo = true;

        this.activity.showDialog(2);
    }

}
