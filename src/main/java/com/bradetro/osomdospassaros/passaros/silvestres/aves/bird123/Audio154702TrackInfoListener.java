/*
 * Turns a track lookup for one item into the Audio154702 details dialog. The title and description
 * come from the item, and name, author and source come from trackInfo when it is present. Notes
 * are always blank. applyDetails then passes all six values to showInfo.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154702TrackInfoListener implements TrackInfoListener {
    final Audio154702 owner;
    final AudioItem item;

    Audio154702TrackInfoListener(Audio154702 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the request finished before the details are filled. A null
        // trackInfo leaves name, author and source empty rather than null, and dialog 2 opens
        // last.
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.detailTitle = item.title;
        if (trackInfo != null) {
            owner.detailName = trackInfo.name;
            owner.detailAuthor = trackInfo.author;
            owner.detailSource = trackInfo.source;
        } else {
            owner.detailName = "";
            owner.detailAuthor = "";
            owner.detailSource = "";
        }
        owner.detailNotes = "";
        owner.detailDescription = item.description;
        owner.applyDetails();
        owner.detailsReady = true;
        // Controls are re-enabled only after detailsReady is true, just before dialog 2 opens.
        owner.enableControls();
        owner.showDialog(2);
    }

}
