/*
 * Failure handler passed to showTrackResult. It closes dialog 3 and shows a toast, leaving the
 * pending request, trackInfoReady and the controls untouched.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio154697ErrorRunnable implements Runnable {
	final Audio154697 activity;

	Audio154697ErrorRunnable(Audio154697 screen) {
		activity = screen;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast. No info fields change.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
