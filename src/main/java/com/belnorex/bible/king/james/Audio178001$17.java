/*
 * Metadata callback that closes dialog 3, fills the activity's track info fields from the item and
 * the returned metadata, then shows dialog 2 and logs an analytics event.
 */
package com.belnorex.bible.king.james;

/*  Shows the track info from the retrieved media metadata.
 */
final class Audio178001$17 implements MetadataCallback {
	final Audio178001 activity;
	final AudioItem item;

	Audio178001$17(Audio178001 activity, AudioItem trackToInfo) {
		this.activity = activity;
		item = trackToInfo;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackTitle = item.title;
		// With null metadata, artist, album and year are blank, while the title and description
		// still come from the item.
		if (metadata != null) {
			activity.trackArtist = metadata.artist;
			activity.trackAlbum = metadata.album;
			activity.trackYear = metadata.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
