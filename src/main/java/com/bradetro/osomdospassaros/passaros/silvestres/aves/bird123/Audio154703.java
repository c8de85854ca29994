/*
 * Audio154703 is an AudioScreen whose playlist and load intent come from
 * Audio154703_PlaylistManager. Its static helpers take the screen as an argument, so the listener
 * and runnable classes can call endTrackRequest, showInfo and enablePlayControls on it.
 * handleTrackResult gives showTrackResult the last stored error and three callbacks bound to the
 * item. Those callbacks fill the info fields, call updateTrackInfo, set showingInfo and open
 * dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154703 extends AudioScreen {
    String lastError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    /**
     * Holds the item's path and is passed to showInfo as the sixth argument.
     */
    String infoFile;
    boolean showingInfo;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154703_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154703_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154703_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154703_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154703TrackListener(this, item);
    }

    static void handleTrackResult(Audio154703 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.lastError, new Audio154703TrackInfoListener(activity, item),
                new Audio154703ShowTrackRunnable(activity, item), new Audio154703ErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio154703 activity) {
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio154703 activity) {
        activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear,
                activity.infoComment, activity.infoFile);
    }

    static void enableControls(Audio154703 activity) {
        activity.enablePlayControls();
    }
}
