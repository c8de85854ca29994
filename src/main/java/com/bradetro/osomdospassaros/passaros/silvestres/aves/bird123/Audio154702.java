/*
 * Audio154702 is an AudioScreen whose playlist and load intent come from
 * Audio154702_PlaylistManager. A track lookup goes through Audio154702TrackListener, which calls
 * onTrackResult. That method hands showTrackResult the stored errorMessage and three callbacks
 * bound to the item. The callbacks fill the detail fields, call applyDetails to pass them to
 * showInfo, set detailsReady and open dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154702 extends AudioScreen {
    /**
     * Set by Audio154702TrackListener.onError for codes -3 and -1, and read each time
     * onTrackResult runs.
     */
    String errorMessage;
    String detailTitle;
    String detailName;
    String detailAuthor;
    String detailSource;
    String detailNotes;
    String detailDescription;
    boolean detailsReady;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154702_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154702_PlaylistManager.getPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154702_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154702_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154702TrackListener(this, item);
    }

    void onTrackResult(AudioItem item, TrackResult result) {
        showTrackResult(result, errorMessage, new Audio154702TrackInfoListener(this, item), new Audio154702ShowTrackRunnable(this, item),
                new Audio154702ErrorRunnable(this));
    }

    void finishTrackInfoRequest() {
        endTrackRequest();
    }

    void applyDetails() {
        showInfo(detailTitle, detailName, detailAuthor, detailSource, detailNotes, detailDescription);
    }

    void enableControls() {
        enablePlayControls();
    }
}
