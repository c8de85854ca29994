/*
 * Connects one audio screen to Audio154716_PlaylistManager for the load intent, the prefixes and
 * the current playlist. Per-item listeners reach handleTrackResult, which gives showTrackResult
 * the stored errorMessage and three Audio154716 handlers bound to this activity and the item. The
 * helpers clearPendingTrack, updateTrackInfo and enableControls wrap the base screen's methods for
 * those handlers.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;

public class Audio154716 extends AudioScreen {
    /**
     * handleTrackResult reads this and passes it to showTrackResult unchanged.
     */
    String errorMessage;
    String infoTitle;
    String infoHeading;
    String infoSubheading;
    String infoDescription;
    String infoNote;
    String infoDetail;
    /**
     * Only the handlers can set this; nothing in this class sets it.
     */
    boolean trackInfoShown;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154716_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154716_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154716_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154716_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154716TrackListener(this, item);
    }

    /**
     * Creates new handlers on every call, so each one refers to this activity and this item only.
     */
    static void handleTrackResult(Audio154716 activity, AudioItem item, TrackResult result) {
        activity.showTrackResult(result, activity.errorMessage, new Audio154716TrackInfoListener(activity, item),
                new Audio154716ShowTrackRunnable(activity, item), new Audio154716ErrorRunnable(activity));
    }

    static void clearPendingTrack(Audio154716 activity) {
        // Ends the pending track request through the base screen.
        activity.endTrackRequest();
    }

    static void updateTrackInfo(Audio154716 activity) {
        // Order of values passed to showInfo: title, heading, subheading, description, note and
        // detail.
        activity.showInfo(activity.infoTitle, activity.infoHeading, activity.infoSubheading, activity.infoDescription,
                activity.infoNote, activity.infoDetail);
    }

    static void enableControls(Audio154716 activity) {
        activity.enablePlayControls();
    }
}
