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
	public final void onError(String context, int status) {
		// Only statuses -3 and -1 record the context text as the activity's error message. Every
		// other status is ignored.
		if (status == -3 || status == -1) {
			activity.errorMessage = context;
		}
	}
}
