/*
 * Fills the track info fields from the metadata returned for an AudioItem, using blank artist,
 * album and year when none arrives. It then shows dialog 2 and records an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177916$17 implements MetadataCallback {
	final Audio177916 owner;
	final AudioItem item;

	Audio177916$17(Audio177916 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		Audio177916.resetTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		if(metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The Shoutcast field is always blanked on this path, with or without metadata.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio177916.applyTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Audio177916.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
