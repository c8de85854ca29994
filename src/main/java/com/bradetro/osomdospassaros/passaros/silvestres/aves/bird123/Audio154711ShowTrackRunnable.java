/*
 * Fallback handler for Audio154711. It labels the artist button with the item title, blanks the
 * bio fields and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Marks the bio loaded with every bio field empty.
 */
final class Audio154711ShowTrackRunnable implements Runnable {
    final Audio154711 outer;

    final AudioItem item;

    Audio154711ShowTrackRunnable(final Audio154711 screen, final AudioItem audioItem) {
        this.outer = screen;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // This replaces the click listener. The listener reads bioUrl when tapped, so the ""
        // assigned below is the value it will use.
        this.outer.setupArtistButton();
        // Runs before the fields are reset here, whereas Audio154711TrackInfoListener calls it last.
        this.outer.setupBioSection();
        // The artist label falls back to the item title because this path has no bio.
        this.outer.artist = this.item.title;
        this.outer.bioName = "";
        this.outer.bioSummary = "";
        this.outer.bioUrl = "";
        this.outer.bioContent = "";
        this.outer.trackTitle = this.item.title;
        // bioUrl is "" here, so setBioUrl disables the artist button.
        this.outer.setBioUrl();
        this.outer.bioLoaded = true;
        this.outer.showDialog(2);
    }
}
