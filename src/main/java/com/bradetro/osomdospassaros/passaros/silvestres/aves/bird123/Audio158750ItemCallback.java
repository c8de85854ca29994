/*
 * Track listener bound to one Audio158750 screen and one AudioItem for its whole life.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

/**
 * Passes track results to the Audio158750 instance. Records the message only for status codes -3
 * and -1.
 */
final class Audio158750ItemCallback implements Callbacks.TrackListener {
	final Audio158750 audio;
	final AudioItem item;

	Audio158750ItemCallback(final Audio158750 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult trackResult) {
		// applyTrackResult is static, and the audio reference is used only as its first argument.
		audio.applyTrackResult(audio, item, trackResult);
	}

	@Override
	public final void onError(final String message, int code) {
		// All other codes are ignored.
		switch (code) {
			case -3:
			case -1:
				// A later -3 or -1 message replaces an earlier one.
				audio.errorMessage = message;
				break;
		}
	}

}
