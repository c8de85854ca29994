/*
 * Links AudioScreen to Audio154691_PlaylistManager and reads and writes its playlist through
 * getSharedPlaylist and setSharedPlaylist. It also keeps the tapped list row checked. Track
 * results arrive in handleDownloadResult, which passes the stored error text and three handlers
 * for the item to the base showTrackResult. The static helpers each take the screen as owner and
 * end the pending request, redraw the six info fields or clear the checked row.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

public class Audio154691 extends AudioScreen {
    /**
     * Error text that Audio154691TrackListener records for codes -3 and -1; it is handed to
     * showTrackResult with each result.
     */
    String errorMessage;
    String trackName;
    String artistName;
    String albumName;
    String genre;
    String duration;
    String itemUrl;
    boolean trackInfoReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tapped track stays selected in the list until resetTrackSelection.
        ((ListView) findViewById(R.id.list)).setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154691_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154691_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154691_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154691_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154691TrackListener(this, item);
    }

    static void handleDownloadResult(Audio154691 owner, AudioItem item, TrackResult result) {
        owner.showTrackResult(result, owner.errorMessage, new TrackInfoReceivedListener(owner, item),
                new ShowTrackInfoTask(owner, item), new TrackInfoErrorTask(owner));
    }

    static void clearPendingTrack(Audio154691 owner) {
        owner.endTrackRequest();
    }

    static void refreshTrackView(Audio154691 owner) {
        owner.showInfo(owner.trackName, owner.artistName, owner.albumName, owner.genre, owner.duration, owner.itemUrl);
    }

    static void resetTrackSelection(Audio154691 owner) {
        ListView list = owner.findViewById(R.id.list);
        // In single choice mode, which onCreate sets, getCheckedItemPosition returns the one
        // checked row, so unchecking that position leaves no row checked.
        list.setItemChecked(list.getCheckedItemPosition(), false);
    }
}
