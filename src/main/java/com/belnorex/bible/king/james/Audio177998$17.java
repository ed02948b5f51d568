/*
 * Fills the activity's track info fields from the track and the delivered metadata, then
 * refreshes, prepares and shows the track info dialog and logs an analytics event.
 */
package com.belnorex.bible.king.james;

// presents track info once the metadata is ready
final class Audio177998$17
implements MetadataCallback {
	final /* synthetic */ Audio177998 activity;
	final /* synthetic */ AudioItem track;

Audio177998$17(Audio177998 activity,
			final AudioItem audioItem) {
		super();
		this.activity = activity;
		this.track = audioItem;
	}

	// MetadataCallback

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.activity.removeDialog(3);
		Audio177998.clearTrackInfo(this.activity);
		this.activity.trackInfoTitle = this.track.title;
		// With null metadata, artist, album and year become empty strings, while the title and
		// description still come from the track.
		if (trackMetadata != null) {
			this.activity.trackInfoArtist = trackMetadata.artist;
			this.activity.trackInfoAlbum = trackMetadata.album;
			this.activity.trackInfoYear = trackMetadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.track.description;
		// All fields are set before refreshTrackInfo and prepareTrackInfoDialog run, and
		// showingTrackInfo is set before showDialog.
		Audio177998.refreshTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		Audio177998.prepareTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
