/*
 * Handles a result shown without lookup details. It closes dialog 3, ends the request, enables the
 * controls, fills the fields from the item, redraws them, sets trackInfoShown and opens dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Shows dialog 2 with only title and path filled. Every other field is blanked so no value from a
 * previous track shows.
 */
final class Audio154700ShowTrackRunnable
        implements Runnable
{

    Audio154700ShowTrackRunnable(Audio154700 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio154700.clearPendingTrack(owner);

        // Controls are enabled before the fields change here, whereas Audio154700TrackInfoListener
        // enables them afterwards.
        Audio154700.enableControls(owner);
        owner.infoTitle = item.title;
        owner.infoAlbum = "";
        owner.infoArtist = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio154700.updateTrackInfo(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

    private final Audio154700 owner;
    private final AudioItem item;
}
