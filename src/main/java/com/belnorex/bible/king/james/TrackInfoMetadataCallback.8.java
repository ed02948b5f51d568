package com.belnorex.bible.king.james;

final class TrackInfoMetadataCallback implements MetadataCallback {

	final Audio177996 audio;
	final AudioItem item;

	TrackInfoMetadataCallback(final Audio177996 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.removeDialog(3);
		Audio177996.clearTrackInfo(audio);
		audio.trackTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and genre left blank.
		if (metadata != null) {
			audio.trackArtist = metadata.artist;
			audio.trackAlbum = metadata.album;
			audio.trackGenre = metadata.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackPath = item.path;
		Audio177996.updateTrackInfoFields(audio);
		// The ready flag is set only after all fields are filled, and before the view is prepared
		// and the dialog shown.
		audio.trackInfoReady = true;
		Audio177996.prepareTrackInfoView(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}

}
