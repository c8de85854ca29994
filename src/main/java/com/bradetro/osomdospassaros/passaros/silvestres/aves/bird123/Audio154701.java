/*
 * Joins AudioScreen to Audio154701_PlaylistManager for the load intent, action prefix and current
 * playlist, with a fixed extra prefix. handleTrackResult gives showTrackResult the result,
 * lastErrorMessage and three handlers built for the item: an info listener, a show runnable and an
 * error runnable. The static helpers take the activity as an argument, so those classes can end
 * the request, redraw the six info fields and enable the controls.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154701 extends AudioScreen {
    String lastErrorMessage;
    String infoTitle;
    String infoAuthor;
    String infoSource;
    String infoLicense;
    String infoNotes;
    String infoDescription;
    boolean infoDialogShown;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154701_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154701_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.sampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154701_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154701_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154701TrackListener(this, item);
    }

    static void handleTrackResult(Audio154701 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.lastErrorMessage, new Audio154701TrackInfoListener(activity, item),
                new Audio154701ShowTrackRunnable(activity, item), new Audio154701ErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio154701 activity) {
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio154701 activity) {
        // The fields go to showInfo in declaration order, from infoTitle to infoDescription.
        activity.showInfo(activity.infoTitle, activity.infoAuthor, activity.infoSource, activity.infoLicense,
                activity.infoNotes, activity.infoDescription);
    }

    static void enableControls(Audio154701 activity) {
        activity.enablePlayControls();
    }
}
