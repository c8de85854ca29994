/*
 * Runs the Audio154706 fallback steps in order: stop the lookup, drop dialog 2 so it is rebuilt,
 * fill the fields from the item, pass them to showInfo, set showTrackInfo, then show dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Shows dialog 2 for the item without lookup data. Title and path come from the track, and every
 * other field is blank.
 */
final class Audio154706ShowTrackRunnable
    implements Runnable
{

    final Audio154706 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio154706.stopTrackInfoLookup(activity);
        // Dialog 2 is dropped here before the fields change, whereas the track-info listener drops
        // it only after fillTrackInfoFields.
        Audio154706.resetTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audio154706.fillTrackInfoFields(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }

    Audio154706ShowTrackRunnable(Audio154706 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
