/*
 * Fallback for an Audio154719 track with no info. It opens dialog 2 showing only the item's title
 * and path.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154719ShowTrackRunnable
    implements Runnable
{

    Audio154719ShowTrackRunnable(Audio154719 screen, AudioItem audioItem)
    {
        audio = screen;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // These are the same steps as the null-info case of the track-info listener, except
        // enableControls runs before the fields are set instead of after.
        audio.removeDialog(3);
        Audio154719.clearPendingTrack(audio);
        Audio154719.enableControls(audio);
        audio.title = item.title;
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.comment = "";
        // The path comes from the item. Artist, album, genre and comment are blanked so no earlier
        // track's text remains.
        audio.path = item.path;
        Audio154719.updateTrackInfo(audio);
        // showingTrackInfo turns true before dialog 2 opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio154719 audio;
    final AudioItem item;
}
