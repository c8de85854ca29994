/*
 * Fills Audio158744's track fields from an AudioItem alone and blanks all four info fields. It
 * then removes dialog 3, stops progress, refreshes the track info and controls, and shows dialog
 * 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Same as the track-info listener with no TrackInfo.
 */
final class Audio158744ShowTrackInfoRunnable
    implements Runnable
{

    Audio158744ShowTrackInfoRunnable(Audio158744 audio, AudioItem audioItem)
    {
        super();
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopProgress();
        activity.trackTitle = item.title;
        activity.infoTitle = "";
        activity.infoSubtitle = "";
        activity.infoSummary = "";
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
