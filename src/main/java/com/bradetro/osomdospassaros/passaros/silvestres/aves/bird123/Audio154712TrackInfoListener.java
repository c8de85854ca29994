/*
 * Handles a TrackInfo, or null, for one Audio154712 item. It fills the info fields, updates the
 * display, marks them ready, enables the controls and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Fills the activity's info fields for one item; a null result leaves artist, album and year empty
 * instead of null.
 */
final class Audio154712TrackInfoListener implements TrackInfoListener {

    final Audio154712 outer;
    final AudioItem item;

    Audio154712TrackInfoListener(Audio154712 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dismiss progress indicator regardless if retrieval was successful.
        outer.removeDialog(3);

        // This both ends the pending request and blanks every info field, so the assignments below
        // start from "".
        outer.resetTrackFields();

        outer.infoTitle = item.title;
        if (trackInfo != null) {
            // Only artist, album and year come from the TrackInfo. The title and path always come
            // from the item.
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;

        // For example, with a null TrackInfo, title "Song" and path "a.mp3", the display gets
        // ("Song", "", "", "", "", "a.mp3").
        outer.updateTrackDisplay();
        // Set only after the display update, so refreshTrackState() sees the finished fields.
        outer.infoReady = true;
        outer.refreshTrackState();

        outer.showDialog(2);

    }

}
