package com.belnorex.bible.king.james;

final class MetadataTrackInfoCallback implements
MetadataCallback {

	/**
	 * On metadata, dialog 3 is closed and dialog 2 shown. Reset runs before the fields are
	 * assigned.
	 */
	MetadataTrackInfoCallback(Audio178003 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		Audio178003.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio178003.refreshTrackInfo(outer);
		outer.showingTrackInfo = true;
		Audio178003.prepareTrackInfo(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	private final AudioItem item;
	private final Audio178003 outer;
	
}
