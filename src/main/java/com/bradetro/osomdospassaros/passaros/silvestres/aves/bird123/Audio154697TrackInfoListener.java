/*
 * Applies a finished lookup for one item to an Audio154697 screen. It ends the request, copies
 * title and description from the item and artist, album and genre from the info, and redraws the
 * fields. It then marks trackInfoReady, enables the controls and opens dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154697TrackInfoListener implements TrackInfoListener {
	final Audio154697 activity;
	final AudioItem item;

	Audio154697TrackInfoListener(Audio154697 screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		Audio154697.clearPendingTrack(activity);
		activity.infoTitle = item.title;
		// Without track info the fields are emptied, not left over from an earlier track.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// infoComment is never filled from trackInfo, so it is always blank after this call.
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio154697.updateTrackInfo(activity);
		activity.trackInfoReady = true;
		Audio154697.enableControls(activity);
		activity.showDialog(2);
	}
}
