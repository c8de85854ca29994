/*
 * When track info arrives for an AudioItem, this callback dismisses dialog 3 and clears the
 * pending track. It fills the activity's info fields from the item and the info, using blanks when
 * the info is null, then marks the info ready, releases the media player and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class DialogLoadCallback implements TrackInfoListener {
	final Audio158750 audio;
	final AudioItem item;

	DialogLoadCallback(final Audio158750 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearPendingTrack(audio);
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoName = trackInfo.name;
			audio.infoSummary = trackInfo.summary;
			audio.infoDetails = trackInfo.details;
		} else {
			audio.infoName = "";
			audio.infoSummary = "";
			audio.infoDetails = "";
		}
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		audio.refreshTrackDisplay(audio);
		audio.infoReady = true;
		audio.releaseMediaPlayer(audio);
		audio.showDialog(2);
	}

}
