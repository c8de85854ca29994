/*
 * An AudioScreen for Audio158750_PlaylistManager with static helpers for its callbacks.
 * Audio158750ItemCallback passes results to applyTrackResult, which gives showTrackResult the
 * stored error text plus a DialogLoadCallback, a ResetTrackRunnable and a TrackInfoErrorRunnable.
 * refreshTrackDisplay sends the six info fields to showInfo, and releaseMediaPlayer calls
 * resetPlayback.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio158750 extends AudioScreen {
    /**
     * Written by Audio158750ItemCallback.onError for codes -3 and -1, and read when a result
     * arrives.
     */
    String errorMessage;
    String infoTitle;
    String infoName;
    String infoSummary;
    String infoDetails;
    String infoExtra;
    String infoDescription;
    boolean infoReady;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio158750_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio158750_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.appmaker.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio158750_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio158750_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        // Each request gets its own callback bound to its item.
        return new Audio158750ItemCallback(this, item);
    }

    static void applyTrackResult(Audio158750 audio, AudioItem item, TrackResult result) {
        // The same item goes to DialogLoadCallback and ResetTrackRunnable. The error runnable
        // needs only the screen.
        audio.showTrackResult(result, audio.errorMessage, new DialogLoadCallback(audio, item),
                new ResetTrackRunnable(audio, item), new TrackInfoErrorRunnable(audio));
    }

    static void clearPendingTrack(Audio158750 audio) {
        audio.endTrackRequest();
    }

    static void refreshTrackDisplay(Audio158750 audio) {
        // The fields are passed in declaration order, which decides the showInfo slot each one
        // fills.
        audio.showInfo(audio.infoTitle, audio.infoName, audio.infoSummary, audio.infoDetails, audio.infoExtra,
                audio.infoDescription);
    }

    /** Stops what the media player of AudioService plays. */
    static void releaseMediaPlayer(Audio158750 audio) {
        audio.resetPlayback();
    }
}
