/*
 * Connects one audio screen to Audio154710_PlaylistManager for the load intent, the prefixes and
 * the current playlist. Each item gets its own listener, which sends results to handleTrackResult.
 * handleTrackResult gives showTrackResult the stored trackErrorMessage and three handlers. The
 * handlers share the track fields and trackInfoLoaded, and they call clearPendingTrack,
 * updateTrackInfo and enableControls.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154710 extends AudioScreen {
    /**
     * Written only by Audio154710TrackListener.onError for codes -3 and -1, then read by
     * handleTrackResult.
     */
    String trackErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackLocation;
    /**
     * The info listener and the show-track runnable set this to true. The error runnable does not
     * change it.
     */
    boolean trackInfoLoaded;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154710_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154710_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        // This prefix comes from the manager's EXTRA_BASE constant, not from a string literal.
        return Audio154710_PlaylistManager.EXTRA_BASE;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154710_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154710_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154710TrackListener(this, item);
    }

    /**
     * Builds new handlers on each call, all bound to this activity and the given item.
     */
    static void handleTrackResult(Audio154710 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.trackErrorMessage, new Audio154710TrackInfoListener(activity, item),
                new Audio154710ShowTrackRunnable(activity, item), new Audio154710ErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio154710 activity) {
        activity.endTrackRequest();
    }

    /**
     * Arguments go to showInfo in order: title, artist, album, year, comment and location.
     */
    static void updateTrackInfo(Audio154710 activity) {
        activity.showInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackYear,
                activity.trackComment, activity.trackLocation);
    }

    static void enableControls(Audio154710 activity) {
        activity.enablePlayControls();
    }
}
