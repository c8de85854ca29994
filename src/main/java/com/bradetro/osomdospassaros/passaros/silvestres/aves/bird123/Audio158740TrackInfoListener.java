/*
 * Receives the TrackInfo for one AudioItem and writes it into Audio158740's info fields, then
 * shows them through updateTrackInfo and dialog 2. The item always supplies the title and
 * description. The TrackInfo supplies artist, album and details.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio158740TrackInfoListener implements TrackInfoListener
{

    final Audio158740 audio;
    final AudioItem item;

    Audio158740TrackInfoListener(Audio158740 screen, AudioItem audioItem) {
        super();
        audio = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first, and dialog 2 is shown only after every info field is set.
        audio.removeDialog(3);
        Audio158740.clearPendingTrack(audio);
        audio.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and details blank rather than
        // null.
        if(trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoDetails = trackInfo.details;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoDetails = "";
        }
        // infoExtra is blanked on every call.
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio158740.updateTrackInfo(audio);
        audio.showingTrackInfo = true;
        // Controls are enabled only after the info is applied and the flag is set.
        Audio158740.enableControls(audio);
        audio.showDialog(2);
    }
}
