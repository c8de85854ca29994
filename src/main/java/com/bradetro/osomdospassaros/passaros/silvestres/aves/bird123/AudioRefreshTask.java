/*
 * Runnable that closes dialog 3, stops the track-info timeout and request, and then fills the
 * activity's track fields from the item alone, with only the title and path set. It marks the info
 * ready and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class AudioRefreshTask implements Runnable {
	final Audio154690 activity;
	final AudioItem item;

	AudioRefreshTask(Audio154690 audioActivity, AudioItem audioItem) {
		item = audioItem;
		activity = audioActivity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoTimeout();
		activity.stopTrackInfoRequest();
		
		// reset the track info fields
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackFile = item.path;
		activity.updateTrackInfo();
		activity.trackInfoReady = true;
		
		activity.showDialog(2);
	}
}
