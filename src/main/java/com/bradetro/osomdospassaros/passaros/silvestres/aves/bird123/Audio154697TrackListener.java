/*
 * Callback object holding one Audio154697 and one item. Its only effects on the activity are
 * calling handleTrackResult or setting trackError, which the next handleTrackResult passes to
 * showTrackResult.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154697TrackListener implements Callbacks.TrackListener {
	final Audio154697 activity;
	final AudioItem item;

	Audio154697TrackListener(Audio154697 screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		// Passes the result to the activity together with the item this listener was created for.
		Audio154697.handleTrackResult(activity, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only errors with code -3 or -1 are stored in trackError. Other codes are dropped.
		if (code == -3 || code == -1) {
			activity.trackError = message;
		}
	}
}
