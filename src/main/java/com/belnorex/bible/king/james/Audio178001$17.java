package com.belnorex.bible.king.james;

/*  Shows the track info from the retrieved media metadata.
 */
final class Audio178001$17 implements MetadataCallback {
	final Audio178001 this$0;
	final AudioItem item;

	Audio178001$17(Audio178001 activity, AudioItem trackToInfo) {
		this$0 = activity;
		item = trackToInfo;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackTitle = item.title;
		// Null metadata still opens the dialog with artist, album and year blank. Title and
		// description always come from the item.
		if (metadata != null) {
			this$0.trackArtist = metadata.artist;
			this$0.trackAlbum = metadata.album;
			this$0.trackYear = metadata.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
