package com.belnorex.bible.king.james;

final class TrackMetadataCallback implements MetadataCallback {

	final Audio177991 owner;

	final AudioItem item;

	TrackMetadataCallback(Audio177991 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override

	public final void onMetadataRetrieved(TrackMetadata trackInformation) {

		owner.removeDialog(3); // track loading dialog
		owner.cancelTimedOutProgressDialog();
		// The title and description come from the item even when metadata is missing.
		owner.trackTitle = item.title;

		if (trackInformation != null) {

			owner.trackArtist = trackInformation.artist;
			owner.trackAlbum = trackInformation.album;
			owner.trackYear = trackInformation.year;

		} else {

			// These are cleared so the dialog does not show the previous track's values.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackShoutcast = "";

		owner.trackDescription = item.description;
		// The fields must be set before updateDisplay and showDialog read them.
		owner.updateDisplay();
		owner.showingTrackInfo = true;
		owner.closeSwipeTouchListener();
		owner.showDialog(2); // track info dialog

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
