/*
 * Does the same as DialogLoadCallback, but with no track info: name, summary and details are
 * blank, and the media player is released before the fields are filled.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class ResetTrackRunnable implements Runnable {
	final Audio158750 audio;
	final AudioItem item;

	ResetTrackRunnable(final Audio158750 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearPendingTrack(audio);
		audio.releaseMediaPlayer(audio);
		audio.infoTitle = item.title;
		audio.infoName = "";
		audio.infoSummary = "";
		audio.infoDetails = "";
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		audio.refreshTrackDisplay(audio);
		audio.infoReady = true;
		audio.showDialog(2);
	}

}
