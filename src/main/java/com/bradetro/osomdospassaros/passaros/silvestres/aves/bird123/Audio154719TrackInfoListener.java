package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154719TrackInfoListener
    implements TrackInfoListener
{

    Audio154719TrackInfoListener(Audio154719 audio154719, AudioItem audioitem)
    {
        audio = audio154719;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio154719.clearPendingTrack(audio);
        audio.title = item.title;
        // Without track info, artist, album and genre become empty strings, never null. Title and
        // path always come from the item, and comment is always cleared.
        if (trackinfo != null)
        {
            audio.artist = trackinfo.artist;
            audio.album = trackinfo.album;
            audio.genre = trackinfo.genre;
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
        Audio154719.enableControls(audio);
        audio.showDialog(2);
    }

    final Audio154719 audio;
    final AudioItem item;
}
