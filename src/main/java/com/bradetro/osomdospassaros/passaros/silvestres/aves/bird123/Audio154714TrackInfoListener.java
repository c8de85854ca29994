/*
 * Handles a TrackInfo, or null, for one Audio154714 item. It fills the six info fields, updates
 * the display, enables the controls and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154714TrackInfoListener implements TrackInfoListener {
    final Audio154714 activity;
    final AudioItem item;

    Audio154714TrackInfoListener(Audio154714 activity, AudioItem item) {this.activity = activity;this.item = item;}

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        // The pending request is ended before any field is written.
        Audio154714.clearPendingTrack(this.activity);
        this.activity.infoTitle = this.item.title;
        // Without info, author, source and license are set to empty strings instead of null.
        if (info != null) {
            this.activity.infoAuthor = info.author;
            this.activity.infoSource = info.source;
            this.activity.infoLicense = info.license;
        } else {
            this.activity.infoAuthor = "";
            this.activity.infoSource = "";
            this.activity.infoLicense = "";
        }
        // The comment is cleared on every call.
        this.activity.infoComment = "";
        // The description always comes from the item, whether or not info is present.
        this.activity.infoDescription = this.item.description;
        // This runs after all six assignments because updateTrackInfo reads the fields.
        Audio154714.updateTrackInfo(this.activity);
        // Set before showDialog(2) is called.
        this.activity.trackInfoShown = true;
        // The controls are enabled only after the display shows this item's info.
        Audio154714.enableControls(this.activity);
        this.activity.showDialog(2);
    }
}
