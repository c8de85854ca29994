/*
 * Adapts the shared AudioScreen to one playlist manager. The load intent, action prefix and
 * current playlist all go through Audio154689_PlaylistManager, and the extra prefix is a fixed
 * string. handleTrackResult passes a track result to the base showTrackResult, along with the
 * stored error message and three handlers built for that item. The static helpers take the
 * activity as an argument, so other classes can end the request, redraw the info fields or drop
 * dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154689 extends AudioScreen {
    /**
     * Passed to showTrackResult as the error text; it keeps whatever value was last assigned to
     * it.
     */
    String errorMessage;
    String title;
    String artist;
    String album;
    String year;
    String genre;
    String path;
    boolean hasInfo;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154689_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154689_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154689_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154689_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    static void handleTrackResult(Audio154689 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.errorMessage, new TrackInfoReadyListener(activity, item),
                new TrackInfoUpdater(activity, item), new TrackInfoErrorNotifier(activity));
    }

    static void clearTrackInfo(Audio154689 activity) {
        activity.endTrackRequest();
    }

    static void refreshTrackDetails(Audio154689 activity) {
        activity.showInfo(activity.title, activity.artist, activity.album, activity.year, activity.genre, activity.path);
    }

    /** Prepares the info dialog for the track's info: the one built for an earlier track is dropped. */
    static void prepareTrackInfo(Audio154689 activity) {
        // Android's removeDialog discards the cached dialog, so the next showDialog(2) builds it
        // again through onCreateDialog.
        activity.removeDialog(2);
    }
}
