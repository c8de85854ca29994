/*
 * Audio154706 is an AudioScreen whose load intent and current playlist are delegated to
 * Audio154706_PlaylistManager. Audio154706TrackListener sends each lookup result to
 * handleTrackResult, which gives showTrackResult the stored trackErrorMessage and three callbacks
 * bound to the item. Those callbacks stop the lookup, fill the track fields and push them to
 * showInfo through fillTrackInfoFields. They then set showTrackInfo and open dialog 2, calling
 * resetTrackInfoDialog first so the dialog is created anew.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154706 extends AudioScreen {
    String trackErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    /**
     * Holds the item's path and is passed to showInfo as the sixth argument.
     */
    String trackPath;
    boolean showTrackInfo;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154706_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154706_PlaylistManager.getPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154706_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154706_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154706TrackListener(this, item);
    }

    static void handleTrackResult(Audio154706 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.trackErrorMessage, new Audio154706TrackInfoListener(activity, item),
                new Audio154706ShowTrackRunnable(activity, item), new Audio154706ErrorRunnable(activity));
    }

    static void stopTrackInfoLookup(Audio154706 activity) {
        activity.endTrackRequest();
    }

    static void fillTrackInfoFields(Audio154706 activity) {
        activity.showInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
                activity.trackComment, activity.trackPath);
    }

    /** Drops the info dialog, so that it is built anew for the next track. */
    static void resetTrackInfoDialog(Audio154706 activity) {
        // With Android's managed dialogs, removeDialog(2) discards the cached dialog, so the next
        // showDialog(2) goes through onCreateDialog again.
        activity.removeDialog(2);
    }
}
