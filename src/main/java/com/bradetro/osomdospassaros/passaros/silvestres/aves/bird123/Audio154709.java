/*
 * Connects one audio screen to Audio154709_PlaylistManager for the load intent, the action prefix
 * and the current playlist, and creates a fresh set of track handlers for each item. The listener
 * from createTrackListener sends results to handleTrackResult. handleTrackResult gives
 * showTrackResult the stored errorMessage and three handlers. The handlers share this activity's
 * track fields and trackInfoReady, and they call clearTrackState, refreshTrackViews and
 * hideProgress as helpers.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154709 extends AudioScreen {
    /**
     * Only Audio154709TrackListener.onError writes this, and only for codes -3 and -1. It is
     * passed unchanged to showTrackResult.
     */
    String errorMessage;
    String trackTitle;
    String trackCreator;
    String trackLicense;
    String trackLink;
    String trackNote;
    String trackFile;
    /**
     * The info listener and the show-track runnable set this to true after they fill the fields.
     * The error runnable leaves it as it is, and no shown code sets it back to false.
     */
    boolean trackInfoReady;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154709_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154709_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "example.birdapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154709_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154709_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154709TrackListener(this, item);
    }

    /**
     * Creates all three handlers for this one item on every call, so a handler never refers to an
     * earlier item.
     */
    static void handleTrackResult(Audio154709 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.errorMessage, new Audio154709TrackInfoListener(activity, item),
                new Audio154709ShowTrackRunnable(activity, item), new Audio154709ErrorRunnable(activity));
    }

    static void clearTrackState(Audio154709 activity) {
        activity.endTrackRequest();
    }

    /**
     * Sends the six track fields to showInfo in this fixed order: title, creator, license, link,
     * note and file.
     */
    static void refreshTrackViews(Audio154709 activity) {
        activity.showInfo(activity.trackTitle, activity.trackCreator, activity.trackLicense, activity.trackLink,
                activity.trackNote, activity.trackFile);
    }

    /** Hides the progress dialog. */
    static void hideProgress(Audio154709 activity) {
        activity.removeDialog(3);
    }
}
