/*
 * Opens the Audio154702 details dialog for an item when no lookup data is used. It ends the
 * request, fills the detail fields from the item and passes them to showInfo through applyDetails.
 * It then shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154702ShowTrackRunnable
        implements Runnable {
    final Audio154702 owner;
    final AudioItem item;

    Audio154702ShowTrackRunnable(Audio154702 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as a null trackInfo, but enableControls runs before they are set and before
        // detailsReady becomes true.
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.enableControls();
        owner.detailTitle = item.title;
        owner.detailName = "";
        owner.detailAuthor = "";
        owner.detailSource = "";
        owner.detailNotes = "";
        owner.detailDescription = item.description;
        owner.applyDetails();
        owner.detailsReady = true;
        owner.showDialog(2);
    }

}
