package com.belnorex.bible.king.james;

final class Audio177971$17 implements MetadataCallback {
	final Audio177971 audio;
	final AudioItem item;

	Audio177971$17(final Audio177971 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
		// Dialog 3 is the "please wait" dialog, dialog 2 the track info dialog
		audio.removeDialog(3);
		audio.clearTrackInfo();

		// Title and description always come from the item. Metadata supplies only artist, album
		// and year.
		audio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoForDialog();

		audio.showingTrackInfo = true;
		// The old info dialog is removed after the fields are set and before the dialog opens.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
