/*
 * Copies title, subtitle and summary from a TrackInfo into Audio158744, or blanks them when
 * trackInfo is null. The item's title and description always come from the AudioItem, then the
 * activity refreshes and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio158744TrackInfoListener
    implements TrackInfoListener
{

    Audio158744TrackInfoListener(Audio158744 audio, AudioItem audioItem)
    {
        super();
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.stopProgress();
        activity.trackTitle = item.title;
        if(trackInfo != null)
        {
            activity.infoTitle = trackInfo.title;
            activity.infoSubtitle = trackInfo.subtitle;
            activity.infoSummary = trackInfo.summary;
        } else
        {
            activity.infoTitle = "";
            activity.infoSubtitle = "";
            activity.infoSummary = "";
        }
        // infoExtra is always cleared, whether or not info arrived.
        activity.infoExtra = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfo();
        // Set before updateControls, so the refreshed controls treat the info as ready.
        activity.trackInfoReady = true;
        activity.updateControls();
        activity.showDialog(2);
    }

    final Audio158744 activity;
    final AudioItem item;
}
