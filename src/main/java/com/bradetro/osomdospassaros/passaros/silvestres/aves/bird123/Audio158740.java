/*
 * An AudioScreen bound to Audio158740_PlaylistManager, with static helpers that its listener and
 * runnables call on the instance. handleTrackResult gives showTrackResult the stored error text
 * and three callbacks for one item. The callbacks fill the six info fields, updateTrackInfo passes
 * those fields to showInfo in declaration order, and enableControls turns on the play controls.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio158740 extends AudioScreen {
    /**
     * Set by Audio158740TrackListener.onError for codes -3 and -1, and never cleared here.
     */
    String trackErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoDetails;
    String infoExtra;
    String infoDescription;
    /**
     * Becomes true each time dialog 2 is about to open.
     */
    boolean showingTrackInfo;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio158740_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio158740_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.birdapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio158740_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio158740_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio158740TrackListener(this, item);
    }

    static void handleTrackResult(Audio158740 activity, AudioItem item, TrackResult result) {
        // trackErrorMessage is read when the result arrives, so an error stored before it is
        // passed along.
        activity.showTrackResult(result, activity.trackErrorMessage, new Audio158740TrackInfoListener(activity, item),
                new Audio158740ShowTrackRunnable(activity, item), new Audio158740ErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio158740 activity) {
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio158740 activity) {
        // This argument order decides which showInfo slot each field fills. Renaming or reordering
        // the fields means changing this call too.
        activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoDetails,
                activity.infoExtra, activity.infoDescription);
    }

    static void enableControls(Audio158740 activity) {
        activity.enablePlayControls();
    }
}
