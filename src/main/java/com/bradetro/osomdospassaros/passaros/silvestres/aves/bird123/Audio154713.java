/*
 * Connects one audio screen to Audio154713_PlaylistManager. Per-item ItemInfoListener instances
 * lead to handleTrackResult, which gives showTrackResult the stored trackErrorMessage and three
 * handlers. Those handlers work on the shared info fields and trackInfoReady. They call
 * clearPendingTrack, updateTrackInfo and enableControls.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154713 extends AudioScreen {
    /**
     * handleTrackResult reads this and passes it to showTrackResult unchanged.
     */
    String trackErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Audio154713ShowTrackInfoTask sets this to true after it fills the fields.
     */
    boolean trackInfoReady;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154713_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        // The manager prefix here comes from getPackagePrefix, not getActionPrefix.
        return Audio154713_PlaylistManager.getPackagePrefix();
    }

    @Override
    String extraPrefix() {
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154713_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154713_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        // The per-item listener here is ItemInfoListener, bound to this screen and the item.
        return new ItemInfoListener(this, item);
    }

    /**
     * Creates new handlers bound to this activity and the given item on every call.
     */
    static void handleTrackResult(Audio154713 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.trackErrorMessage, new TrackInfoLoadedListener(activity, item),
                new Audio154713ShowTrackInfoTask(activity, item), new ShowTrackInfoError(activity));
    }

    static void clearPendingTrack(Audio154713 activity) {
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio154713 activity) {
        // The sixth value passed to showInfo is infoDescription, which the handlers fill from the
        // item's description, not its path.
        activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear,
                activity.infoComment, activity.infoDescription);
    }

    static void enableControls(Audio154713 activity) {
        activity.enablePlayControls();
    }
}
