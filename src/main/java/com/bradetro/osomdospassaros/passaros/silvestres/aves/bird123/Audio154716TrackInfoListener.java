/*
 * Receives the TrackInfo looked up for one AudioItem and copies it into the Audio154716 screen's
 * info fields, then shows them through updateTrackInfo and dialog 2. The item always supplies the
 * title and detail. The TrackInfo, when present, supplies heading, subheading and description.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154716TrackInfoListener implements TrackInfoListener {
    private final Audio154716 audio;
    private final AudioItem item;

    Audio154716TrackInfoListener(Audio154716 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the info.
        this.audio.removeDialog(3);
        // The pending track request is ended before any field is written.
        Audio154716.clearPendingTrack(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null info still opens dialog 2, with the item's title and detail and empty text
        // fields.
        if (trackInfo != null) {
            this.audio.infoHeading = trackInfo.heading;
            this.audio.infoSubheading = trackInfo.subheading;
            this.audio.infoDescription = trackInfo.description;
        } else {
            this.audio.infoHeading = "";
            this.audio.infoSubheading = "";
            this.audio.infoDescription = "";
        }
        // infoNote is emptied on every call, whether or not trackInfo is null.
        this.audio.infoNote = "";
        this.audio.infoDetail = this.item.description;
        Audio154716.updateTrackInfo(this.audio);
        // The flag is set before dialog 2 is shown.
        this.audio.trackInfoShown = true;
        // Here the controls are enabled only after the info is applied and the flag is set.
        Audio154716.enableControls(this.audio);
        this.audio.showDialog(2);
    }
}
