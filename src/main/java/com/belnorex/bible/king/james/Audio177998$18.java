/*
 * Shows the track info dialog with only the track's title and description and all metadata fields
 * blank, then logs an analytics event for the asset file descriptor error case.
 */
package com.belnorex.bible.king.james;

// presents basic track info when the asset file descriptor could not be used
final class Audio177998$18
implements Runnable {
	final /* synthetic */ Audio177998 activity;
	final /* synthetic */ AudioItem track;

Audio177998$18(Audio177998 activity, final AudioItem audioItem) {
		super();
		this.activity = activity;
		this.track = audioItem;
	}

	// Runnable

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio177998.clearTrackInfo(this.activity);
		// Unlike the metadata path, this prepares the dialog before filling the fields, while
		// refreshTrackInfo still runs after them.
		Audio177998.prepareTrackInfoDialog(this.activity);
		this.activity.trackInfoTitle = this.track.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.track.description;
		Audio177998.refreshTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
