/*
 * Links AudioScreen to Audio154697_PlaylistManager and stores the playlist through
 * getLoadedPlaylist and setLoadedPlaylist. A result for an item goes to handleTrackResult, which
 * gives showTrackResult the saved trackError plus three handlers. Audio154697TrackInfoListener
 * fills the info fields from the lookup, Audio154697ShowTrackRunnable fills them from the item
 * alone, and Audio154697ErrorRunnable only shows a toast. The static helpers let those handlers
 * end the request, redraw the fields and enable the playback controls.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154697 extends AudioScreen {
    /**
     * Written only by Audio154697TrackListener, for codes -3 and -1; otherwise it keeps its last
     * value.
     */
    String trackError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154697_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154697_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.acmestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154697_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154697_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154697TrackListener(this, item);
    }

    static void handleTrackResult(Audio154697 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.trackError, new Audio154697TrackInfoListener(activity, item),
                new Audio154697ShowTrackRunnable(activity, item), new Audio154697ErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio154697 activity) {
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio154697 activity) {
        activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoDescription);
    }

    static void enableControls(Audio154697 activity) {
        activity.enablePlayControls();
    }
}
