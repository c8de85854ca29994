/*
 * Shows an item without lookup data. It drops dialog 3, ends the request, enables the controls,
 * fills the info fields from the item, redraws them, sets trackInfoReady and shows dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154697ShowTrackRunnable implements Runnable {
	final Audio154697 activity;
	final AudioItem item;

	Audio154697ShowTrackRunnable(Audio154697 screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio154697.clearPendingTrack(activity);
		// Controls are enabled before the fields are filled here, while the info listener enables
		// them afterwards.
		Audio154697.enableControls(activity);
		// The same outcome as a null track info: only the title and description come from the
		// item, and the rest are cleared.
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio154697.updateTrackInfo(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
