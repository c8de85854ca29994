/*
 * Builds the Audio154706 track dialog for one item from a lookup result. The fields are filled and
 * pushed through fillTrackInfoFields, and showTrackInfo is set. Dialog 2 is then removed and shown
 * again, so showDialog(2) creates it afresh with these values.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154706TrackInfoListener implements TrackInfoListener {
    final Audio154706 activity;
    final AudioItem   item;

    Audio154706TrackInfoListener(Audio154706 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Dialog 3 is closed and the lookup stopped before the fields are filled and dialog 2
			// is shown.
			activity.removeDialog(3);
			Audio154706.stopTrackInfoLookup(activity);
			activity.trackTitle = item.title;
			// Title and path always come from the item. With no lookup result, artist, album and
			// genre are blank.
			if (info != null) {
				activity.trackArtist = info.artist;
				activity.trackAlbum = info.album;
				activity.trackGenre = info.genre;
			} else {
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackGenre = "";
			}
			// The comment is "" on both branches.
			activity.trackComment = "";
			activity.trackPath = item.path;
			Audio154706.fillTrackInfoFields(activity);
			activity.showTrackInfo = true;
			Audio154706.resetTrackInfoDialog(activity);
			activity.showDialog(2);
		}
}
