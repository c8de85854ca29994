/*
 * Completes a lookup for one item on an Audio154700. Title and path come from the item, and album,
 * artist and year come from the details. After the redraw, the flag is set, the controls are
 * enabled and dialog 2 opens.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Fills the info fields from the details and shows dialog 2. Null details give blank album, artist
 * and year, so no earlier track's values remain.
 */
final class Audio154700TrackInfoListener
        implements TrackInfoListener
{

    Audio154700TrackInfoListener(Audio154700 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo details)
    {
        owner.removeDialog(3);
        // The request is ended right after dialog 3 is dropped and before any field is written.
        Audio154700.clearPendingTrack(owner);
        owner.infoTitle = item.title;
        if(details != null)
        {
            owner.infoAlbum = details.album;
            owner.infoArtist = details.artist;
            owner.infoYear = details.year;
        } else
        {
            owner.infoAlbum = "";
            owner.infoArtist = "";
            owner.infoYear = "";
        }
        // The comment field is always cleared; details never fill it.
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio154700.updateTrackInfo(owner);
        // Set before showDialog, so the flag is already true while dialog 2 is built.
        owner.trackInfoShown = true;

        Audio154700.enableControls(owner);
        owner.showDialog(2);
    }

    private final Audio154700 owner;
    private final AudioItem item;
}
