package com.belnorex.bible.king.james;

final class TrackInfoMetadataCallback
implements MetadataCallback {
	final Audio177992 outer;
	final AudioItem track;

	TrackInfoMetadataCallback(Audio177992 audio, AudioItem audioItem) {
		this.outer = audio;
		this.track = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// The pending dialog is removed and the request cancelled before the fields are filled.
		// Null metadata leaves artist, album and year empty.
		outer.removeDialog(3);
		Audio177992.cancelTrackInfoRequest(this.outer);
		outer.trackInfoTitle = this.track.title;
		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.track.description;
		Audio177992.updateTrackInfoText(this.outer);
		outer.showingTrackInfo = true;
		// Prepared after the text is updated so dialog 2 shows this track.
		Audio177992.prepareTrackInfoDialog(this.outer);
		outer.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
