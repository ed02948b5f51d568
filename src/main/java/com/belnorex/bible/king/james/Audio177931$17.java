package com.belnorex.bible.king.james;

// Shows the track info dialog from the retrieved media metadata.
final class Audio177931$17 implements MetadataCallback {
	final Audio177931 audio; final AudioItem item;

	Audio177931$17(Audio177931 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.infoTitle = item.title;
		// Null metadata gives empty artist, album and year instead of null.
		if (metadata != null) {
			audio.infoArtist = metadata.artist;
			audio.infoAlbum = metadata.album;
			audio.infoYear = metadata.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Here the dialog is prepared after the fields and views are filled.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
