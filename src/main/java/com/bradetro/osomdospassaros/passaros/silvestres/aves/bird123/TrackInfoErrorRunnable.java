/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained, with the
 * activity as the toast's context.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio158750 audio;

	TrackInfoErrorRunnable(final Audio158750 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
