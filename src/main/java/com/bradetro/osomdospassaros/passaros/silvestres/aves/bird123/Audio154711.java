/*
 * Screen that uses its own layout and Audio154711_PlaylistManager's shared playlist. Per-item
 * listeners send results to handleDownloadResult, which gives showTrackResult the stored
 * errorMessage and three handlers. The info and show-track handlers then call setupArtistButton,
 * setBioUrl and setupBioSection. These three methods read the shared artist, title and bio fields.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A screen with an artist button, which opens the bio page of the tapped track's artist, and a bio
 * section showing the bio's summary.
 */
public class Audio154711 extends AudioScreen {
    /**
     * Written only by Audio154711TrackListener.onError for codes -3 and -1.
     */
    String errorMessage;
    String artist;
    String trackTitle;
    String bioName;
    String bioSummary;
    String bioUrl;
    /**
     * Both handlers that write bio fields set this to "". It is passed to showInfo as the last
     * argument.
     */
    String bioContent;
    /**
     * Set to true by both handlers. setupBioSection reads it, so the section is shown only after a
     * bio has loaded.
     */
    boolean bioLoaded;

    @Override
    int layoutId() {
        // This screen uses its own layout, which must contain the artist and bio views that are
        // looked up below.
        return R.layout.audio_154711;
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio154711_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String managerPrefix() {
        return Audio154711_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.acmeapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio154711_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154711_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    Callbacks.TrackListener createTrackListener(AudioItem item) {
        return new Audio154711TrackListener(this, item);
    }

    /**
     * Creates new handlers bound to this screen and the given item on every call.
     */
    void handleDownloadResult(AudioItem item, TrackResult result) {
        showTrackResult(result, errorMessage, new Audio154711TrackInfoListener(this, item), new Audio154711ShowTrackRunnable(this, item),
                new Audio154711ErrorRunnable(this));
    }

    /** Ends the pending track request; the artist button opens the bio URL. */
    void setupArtistButton() {
        // The pending request is ended before the button is rewired. Each call replaces the
        // previous click listener.
        endTrackRequest();
        // The lambda reads bioUrl when the button is tapped, not when the listener is set, so
        // assignments made after this call still take effect.
        findViewById(R.id.artist).setOnClickListener(
                view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bioUrl))));
    }

    /** Puts the artist on the artist button, enabled when there is a bio URL, and shows the fields. */
    void setBioUrl() {
        Button button = findViewById(R.id.artist);
        button.setText(artist);
        // For example, bioUrl = null or "" disables the button, so a tap can never parse an empty
        // URL.
        button.setEnabled(bioUrl != null && !bioUrl.isEmpty());
        // Unlike the other screens, this passes showInfo five values: title, name, summary, URL
        // and content.
        showInfo(trackTitle, bioName, bioSummary, bioUrl, bioContent);
    }

    /** Shows the loaded bio's summary in the bio section; hides the section without one. */
    void setupBioSection() {
        TextView bio = findViewById(R.id.bio);
        bio.setText(bioSummary);
        // For example, bioLoaded = true with bioSummary = "" hides the section. Both a non-empty
        // summary and bioLoaded = true are needed to show it.
        bio.setVisibility(bioLoaded && bioSummary != null && !bioSummary.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
