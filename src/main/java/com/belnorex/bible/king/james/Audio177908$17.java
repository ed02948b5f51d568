/*
 * Fills the Audio177908 track-info fields for one AudioItem when metadata arrives, then shows
 * dialog 2, after first removing dialog 3 and cancelling the lookup still in progress.
 */
package com.belnorex.bible.king.james;

final class Audio177908$17 implements MetadataCallback {
	final Audio177908 audio177908;
	final AudioItem item;

	Audio177908$17(Audio177908 audio177908, AudioItem item) {
		this.audio177908 = audio177908;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		audio177908.removeDialog(3);
		audio177908.cancelTrackInfoLookup();
		audio177908.trackInfoTitle = item.title;

		if (trackmetadata != null) {
			audio177908.trackInfoArtist = trackmetadata.artist;
			audio177908.trackInfoAlbum = trackmetadata.album;
			audio177908.trackInfoYear = trackmetadata.year;
		} else {
			// Without metadata, artist, album and year are blanked so that values from an earlier
			// track are not shown.
			audio177908.trackInfoArtist = "";
			audio177908.trackInfoAlbum = "";
			audio177908.trackInfoYear = "";
		}

		// On this path the shoutcast field is always cleared, and the title and description always
		// come from the item rather than from the metadata.
		audio177908.trackInfoShoutcast = "";
		audio177908.trackInfoDescription = item.description;
		audio177908.updateTrackInfoText();
		audio177908.showingTrackInfo = true;
		audio177908.prepareTrackInfoDialog();
		audio177908.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
