/*
 * Runnable for an Audio158740 result that carries no track info. It ends the pending request and
 * opens dialog 2 from the AudioItem's own fields.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Opens dialog 2 for the item without track info. Only the title and description are filled, and
 * the other fields are blank strings.
 */
final class Audio158740ShowTrackRunnable implements Runnable
{

    final Audio158740 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio158740.clearPendingTrack(audio);
        // Controls are enabled before the fields are filled, whereas the TrackInfoListener enables
        // them last.
        Audio158740.enableControls(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoDetails = "";
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio158740.updateTrackInfo(audio);
        // showingTrackInfo is set just before dialog 2 opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio158740ShowTrackRunnable(Audio158740 screen, AudioItem audioItem)
    {
        super();
        audio = screen;
        item = audioItem;
    }
}
