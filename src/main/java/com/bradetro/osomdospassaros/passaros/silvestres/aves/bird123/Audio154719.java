/*
 * An AudioScreen tied to Audio154719_PlaylistManager whose static helpers are called by its
 * listener and runnable classes. A track result goes to handleTrackResult, which gives
 * showTrackResult a TrackInfoListener, a ShowTrackRunnable and an ErrorRunnable for the same item.
 * Those callbacks fill the package-visible info fields, then call updateTrackInfo and
 * enableControls.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154719 extends AudioScreen {
    /**
     * Written by Audio154719TrackListener.onError and read each time a result arrives.
     */
    String errorMessage;
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String path;
    /**
     * Set to true right before dialog 2 opens, and never reset here.
     */
    boolean showingTrackInfo;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154719_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154719_PlaylistManager.getPackagePrefix();
    }

    @Override
    String extraPrefix() {
        return "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154719_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154719_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        // A new listener per item binds each result to its own track.
        return new Audio154719TrackListener(this, item);
    }

    static void handleTrackResult(Audio154719 activity, AudioItem item, TrackResult result) {
        // errorMessage is read at call time, so a message stored by an earlier error goes along
        // with this result.
        activity.showTrackResult(result, activity.errorMessage, new Audio154719TrackInfoListener(activity, item),
                new Audio154719ShowTrackRunnable(activity, item), new Audio154719ErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio154719 activity) {
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio154719 activity) {
        activity.showInfo(activity.title, activity.artist, activity.album, activity.genre, activity.comment,
                activity.path);
    }

    static void enableControls(Audio154719 activity) {
        activity.enablePlayControls();
    }
}
