package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Shows dialog 2 for val$track without lookup data. Title and path come from the track, and every
 * other field is blank.
 */
final class Audio154706ShowTrackRunnable
    implements Runnable
{

    final Audio154706 this$0;
    final AudioItem val$track;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio154706.stopTrackInfoLookup(this$0);
        Audio154706.resetTrackInfoDialog(this$0);
        this$0.trackTitle = val$track.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackPath = val$track.path;
        Audio154706.fillTrackInfoFields(this$0);
        this$0.showTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio154706ShowTrackRunnable(Audio154706 audio154706, AudioItem audioitem)
    {
        this$0 = audio154706;
        val$track = audioitem;
    }
}
