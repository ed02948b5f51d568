/*
 * Fills the activity's track-info fields from an item and its metadata, then shows dialog 2 and
 * logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177909$17 implements MetadataCallback {

	final AudioItem val$item;
	final Audio177909 this$0;

	Audio177909$17(Audio177909 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this$0.removeDialog(3);
		Audio177909.clearTrackInfo(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio177909.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		// Preparation runs after every field is set and refreshed, just before dialog 2 is shown.
		Audio177909.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
