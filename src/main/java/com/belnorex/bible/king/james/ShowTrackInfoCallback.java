package com.belnorex.bible.king.james;

/**
 * Shows the track info dialog for an item using metadata from MediaMetadata.
 */
final class ShowTrackInfoCallback implements MetadataCallback {

	Audio177935	owner;
	AudioItem	item;

	ShowTrackInfoCallback(Audio177935 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.infoTitle = item.title;
		// Null metadata blanks the fields, so values from the previous track are not shown.
		if (metadata != null) {
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
			owner.infoYear = metadata.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		// Views are refreshed only after every field is set.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoLayout();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
