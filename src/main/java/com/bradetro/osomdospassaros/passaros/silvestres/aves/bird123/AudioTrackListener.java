package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class AudioTrackListener implements Callbacks.TrackListener {
	final Audio154690 activity;
	final AudioItem item;
	
	AudioTrackListener(Audio154690 audioActivity, AudioItem audioItem) {
		item = audioItem;
		activity = audioActivity;
	}

	@Override
	public final void onResult(TrackResult result) {
		activity.handleTrackResult(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message as the activity's error message. Every
		// other code is ignored.
		if (code == -3 || code == -1) {
			activity.errorMessage = message;
		}
	}
}
