/*
 * Copies the item's title and description, plus artist, album and year when metadata is present,
 * into the activity's track-info fields. It then removes dialog 3, shows dialog 2 and logs an
 * analytics event.
 */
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
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with empty artist, album and year.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
