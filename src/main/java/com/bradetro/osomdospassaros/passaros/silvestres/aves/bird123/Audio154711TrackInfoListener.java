/*
 * Handles a TrackInfo, or null, for one Audio154711 item.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Fills the bio fields from the track info, marks the bio loaded, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio154711TrackInfoListener implements TrackInfoListener {
    final Audio154711 outer;
    final AudioItem item;

    Audio154711TrackInfoListener(final Audio154711 screen, final AudioItem audioItem) {
        this.outer = screen;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // Ends the pending request and rewires the artist button before the bio fields change. The
        // click listener reads bioUrl only when tapped.
        this.outer.setupArtistButton();
        this.outer.artist = this.item.title;
        // A null result still counts as loaded, with empty strings rather than nulls.
        if (trackInfo != null) {
            // Only name, summary and URL come from the TrackInfo. The artist and title always come
            // from the item title.
            this.outer.bioName = trackInfo.name;
            this.outer.bioSummary = trackInfo.summary;
            this.outer.bioUrl = trackInfo.url;
        }
        else {
            this.outer.bioName = "";
            this.outer.bioSummary = "";
            this.outer.bioUrl = "";
        }

        this.outer.bioContent = "";
        this.outer.trackTitle = this.item.title;
        // This runs after the URL is assigned, so the button's enabled state matches this bio. For
        // example, trackInfo.url = "" disables it.
        this.outer.setBioUrl();
        this.outer.bioLoaded = true;
        // This runs after bioLoaded is set, so a non-empty summary makes the bio section visible.
        // A null TrackInfo gives an empty summary, which hides the section.
        this.outer.setupBioSection();
        this.outer.showDialog(2);
    }
}
