package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Fills the activity's info fields from the result. A null TrackInfo clears them to "", so text
 * from an earlier track is not shown.
 */
final class Audio158744TrackInfoListener
    implements TrackInfoListener
{

    Audio158744TrackInfoListener(Audio158744 audio, AudioItem audioitem)
    {
        super();
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.stopProgress();
        activity.trackTitle = item.title;
        if(trackinfo != null)
        {
            activity.infoTitle = trackinfo.title;
            activity.infoSubtitle = trackinfo.subtitle;
            activity.infoSummary = trackinfo.summary;
        } else
        {
            activity.infoTitle = "";
            activity.infoSubtitle = "";
            activity.infoSummary = "";
        }
        activity.infoExtra = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfo();
        // Set after updateTrackInfo and before updateControls, so the controls see the info as
        // ready.
        activity.trackInfoReady = true;
        activity.updateControls();
        activity.showDialog(2);
    }

    final Audio158744 activity;
    final AudioItem item;
}
