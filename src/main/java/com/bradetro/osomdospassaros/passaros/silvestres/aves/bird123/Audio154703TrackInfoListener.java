/*
 * Turns a lookup result for one item into the Audio154703 info dialog. The fields are filled,
 * passed to showInfo through updateTrackInfo, and showingInfo is set. Controls are enabled only
 * after that, right before dialog 2 opens.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154703TrackInfoListener implements TrackInfoListener {
    Audio154703TrackInfoListener(Audio154703 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio154703.clearPendingTrack(outer);
        outer.infoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blank. Title and
        // file always come from item.
        if ( trackInfo != null ) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment field is blank on every path, whether or not trackInfo is present.
        outer.infoComment = "";
        outer.infoFile = item.path;
        Audio154703.updateTrackInfo(outer);
        outer.showingInfo = true;
        Audio154703.enableControls(outer);
        outer.showDialog(2);
    }

    final Audio154703 outer;
    final AudioItem item;
}
