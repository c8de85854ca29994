/*
 * Copies a TrackInfo for one AudioItem into the Audio154719 screen's info fields, refreshes the
 * shown info and opens dialog 2. It runs the same steps whether or not a TrackInfo came back.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154719TrackInfoListener
    implements TrackInfoListener
{

    Audio154719TrackInfoListener(Audio154719 screen, AudioItem audioItem)
    {
        audio = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        // The pending track request is ended before any field is written.
        Audio154719.clearPendingTrack(audio);
        audio.title = item.title;
        // Without track info, artist, album and genre become empty strings, never null. Title and
        // path always come from the item, and comment is always cleared.
        if (trackInfo != null)
        {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.genre = trackInfo.genre;
        } else
        {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        audio.comment = "";
        audio.path = item.path;
        // Every field is set before showDialog(2) is called.
        Audio154719.updateTrackInfo(audio);
        audio.showingTrackInfo = true;
        // Controls are enabled after the flag is set and before the dialog opens. The fallback
        // runnable enables them first instead.
        Audio154719.enableControls(audio);
        audio.showDialog(2);
    }

    final Audio154719 audio;
    final AudioItem item;
}
