/*
 * Fills the activity's track fields once track info arrives, then shows dialog 2 after removing
 * dialog 3. The item supplies the title and path, and the info supplies the artist, album and
 * year.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class TrackInfoReadyListener implements TrackInfoListener {

    final Audio154689 activity;
    final AudioItem item;

    TrackInfoReadyListener(Audio154689 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        this.activity.removeDialog(3);

        Audio154689.clearTrackInfo(activity);

        this.activity.title = this.item.title;
        // A null trackInfo still leads to dialog 2, with artist, album and year set to empty
        // strings; genre is emptied in every case.
        if (trackInfo != null) {
            this.activity.artist = trackInfo.artist;
            this.activity.album = trackInfo.album;
            this.activity.year = trackInfo.year;
        } else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.year = "";
        }
        this.activity.genre = "";
        this.activity.path = this.item.path;
        Audio154689.refreshTrackDetails(activity);
        this.activity.hasInfo = true;

        Audio154689.prepareTrackInfo(activity);

        this.activity.showDialog(2);
    }

}
