/*
 * Connects one audio screen to Audio154714_PlaylistManager. Per-item listeners send results to
 * handleTrackResult, which gives showTrackResult the stored errorMessage and three Audio154714
 * handlers. The info listener and the show-track runnable fill the shared info fields and set
 * trackInfoShown. They use clearPendingTrack, updateTrackInfo and enableControls.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154714 extends AudioScreen {
    /**
     * Written only by Audio154714TrackListener.onError for codes -3 and -1.
     */
    String errorMessage;
    String infoTitle;
    String infoAuthor;
    String infoSource;
    String infoLicense;
    String infoComment;
    String infoDescription;
    /**
     * The info listener and the show-track runnable set this to true. The error runnable does not
     * change it.
     */
    boolean trackInfoShown;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154714_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154714_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154714_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154714_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154714TrackListener(this, item);
    }

    /**
     * Creates new handlers bound to this activity and the given item on every call.
     */
    static void handleTrackResult(Audio154714 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.errorMessage, new Audio154714TrackInfoListener(activity, item),
                new Audio154714ShowTrackRunnable(activity, item), new Audio154714ErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio154714 activity) {
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio154714 activity) {
        // Order of values passed to showInfo: title, author, source, license, comment and
        // description.
        activity.showInfo(activity.infoTitle, activity.infoAuthor, activity.infoSource, activity.infoLicense,
                activity.infoComment, activity.infoDescription);
    }

    static void enableControls(Audio154714 activity) {
        activity.enablePlayControls();
    }
}
