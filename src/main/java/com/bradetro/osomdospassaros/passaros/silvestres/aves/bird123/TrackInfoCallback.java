/*
 * Handles track info for one AudioItem: it fills the activity's track fields from the info,
 * blanking artist, album and year when the info is null, then adds the track to the database,
 * marks it ready, reloads the grid and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio158747 audio;
    final AudioItem item;

    TrackInfoCallback(Audio158747 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is also closed by ToastErrorRunnable, so both success and error close it.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.year = trackInfo.year;
        } else {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }
        audio.comment = "";
        audio.trackUrl = item.path;
        audio.addToDatabase();
        audio.trackReady = true;
        audio.reloadGrid();
        audio.showDialog(2);
    }
}
