/*
 * Audio154707 is an AudioScreen whose load intent, action prefix and current playlist come from
 * Audio154707_PlaylistManager. Audio154707TrackListener forwards each lookup result to
 * handleTrackResult, which hands showTrackResult the stored trackError and three callbacks tied to
 * the item. Those callbacks use the static helpers to end the request, push the info fields to
 * showInfo and re-enable play controls. They then set showTrackInfo and open dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154707 extends AudioScreen {
    /**
     * Set only from Audio154707TrackListener.onError, for codes -1 and -3.
     */
    String trackError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Holds the item's path and is passed to showInfo as the sixth argument.
     */
    String infoFileName;
    boolean showTrackInfo;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154707_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154707_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154707_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154707_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154707TrackListener(this, item);
    }

    static void handleTrackResult(Audio154707 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.trackError, new Audio154707TrackInfoListener(activity, item),
                new Audio154707ShowTrackRunnable(activity, item), new Audio154707ErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio154707 activity) {
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio154707 activity) {
        activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoFileName);
    }

    static void enableControls(Audio154707 activity) {
        activity.enablePlayControls();
    }
}
