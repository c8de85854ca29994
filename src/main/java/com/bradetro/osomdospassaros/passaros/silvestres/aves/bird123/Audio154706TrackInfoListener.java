package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154706TrackInfoListener implements TrackInfoListener {
    final Audio154706 this$0;
    final AudioItem   val$track;

    Audio154706TrackInfoListener(Audio154706 audio154706, AudioItem audioitem) {
        this$0 = audio154706;
        val$track = audioitem;
    }
		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			// Dialog 3 is closed and the lookup stopped before the fields are filled and dialog 2
			// is shown.
			this$0.removeDialog(3);
			Audio154706.stopTrackInfoLookup(this$0);
			this$0.trackTitle = val$track.title;
			// Title and path always come from val$track. With no lookup result, artist, album and
			// genre are blank.
			if (trackinfo != null) {
				this$0.trackArtist = trackinfo.artist;
				this$0.trackAlbum = trackinfo.album;
				this$0.trackGenre = trackinfo.genre;
			} else {
				this$0.trackArtist = "";
				this$0.trackAlbum = "";
				this$0.trackGenre = "";
			}
			this$0.trackComment = "";
			this$0.trackPath = val$track.path;
			Audio154706.fillTrackInfoFields(this$0);
			this$0.showTrackInfo = true;
			Audio154706.resetTrackInfoDialog(this$0);
			this$0.showDialog(2);
		}
}
