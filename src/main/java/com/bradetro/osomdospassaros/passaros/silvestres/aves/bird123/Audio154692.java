/*
 * Ties AudioScreen to Audio154692_PlaylistManager for the load intent, prefixes and current
 * playlist. Audio154692TrackListener sends each result to applyTrackResult, which hands
 * showTrackResult the saved error text plus an info listener, a loaded task and an error task for
 * that item. The static helpers let those classes end the request, push the six info fields to
 * showInfo and reset playback on the screen passed in.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154692 extends AudioScreen {
    String errorMessage;
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String path;
    boolean loaded;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154692_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154692_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154692_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154692_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154692TrackListener(this, item);
    }

    static void applyTrackResult(Audio154692 outer, AudioItem item, TrackResult result) {
        outer.showTrackResult(result, outer.errorMessage, new Audio154692TrackInfoListener(outer, item),
                new AudioTrackLoadedTask(outer, item), new AudioTrackErrorTask(outer));
    }

    static void clearTrackState(Audio154692 outer) {
        outer.endTrackRequest();
    }

    static void refreshTrackViews(Audio154692 outer) {
        outer.showInfo(outer.title, outer.artist, outer.album, outer.genre, outer.comment, outer.path);
    }

    /**
     * A static wrapper around the instance resetPlayback, with the screen passed as outer like the
     * other helpers.
     */
    static void resetPlayback(Audio154692 outer) {
        outer.resetPlayback();
    }
}
