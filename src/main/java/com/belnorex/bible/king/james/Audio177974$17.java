/*
 * Callback that, once track metadata arrives, fills the Audio177974 instance's track-info fields
 * from the metadata and the audio item, then opens the track-info dialog.
 */
package com.belnorex.bible.king.james;

/**
 * Shows the track info dialog once the track metadata is retrieved.
 */
final class Audio177974$17 implements MetadataCallback {
	final Audio177974 this$0;
	final AudioItem audioItem;

	Audio177974$17(Audio177974 audio, AudioItem audioItem) {
		this$0 = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this$0.removeDialog(3);
		Audio177974.clearTrackInfo(this$0);
		this$0.trackInfoTitle = audioItem.title; 
		// A null metadata result still opens the dialog, with artist, album and year set to empty
		// strings rather than null.
		if (trackMetadata != null) {
			this$0.trackInfoArtist = trackMetadata.artist; 
			this$0.trackInfoAlbum = trackMetadata.album; 
			this$0.trackInfoYear = trackMetadata.year; 
		} else {
			this$0.trackInfoArtist = ""; 
			this$0.trackInfoAlbum = "";  
			this$0.trackInfoYear = "";  
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Audio177974.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		// Preparation runs after all fields are set and refreshed.
		Audio177974.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
