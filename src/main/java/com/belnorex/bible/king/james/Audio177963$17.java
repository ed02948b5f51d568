/*
 * Handles a track's metadata result on the owning Audio177963. It removes dialog 3, resets the
 * track-info fields and fills them from the item and the metadata, then shows dialog 2 and logs an
 * analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177963$17 implements MetadataCallback {
	final Audio177963 audio;
	final AudioItem item;

	Audio177963$17(final Audio177963 owner, final AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			// A null result still opens the dialog, with only the title and description filled.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
