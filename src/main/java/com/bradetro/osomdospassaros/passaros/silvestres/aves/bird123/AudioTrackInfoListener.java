/*
 * Listener that closes dialog 3 when track info arrives, cancels the timeout, copies the item's
 * title and path and the info's artist, album and year into the activity, marks the info ready,
 * stops the request and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class AudioTrackInfoListener implements TrackInfoListener {
	final Audio154690 activity;
	final AudioItem item;
	
	AudioTrackInfoListener(Audio154690 audioActivity, AudioItem audioItem) {
		item = audioItem;
		activity = audioActivity;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.cancelTrackInfoTimeout();
		activity.trackTitle = item.title;
		// A null result leaves artist, album and year empty.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackFile = item.path;
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		activity.stopTrackInfoRequest();
		activity.showDialog(2);
	}
}
