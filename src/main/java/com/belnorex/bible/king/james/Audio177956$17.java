/*
 * Callback that shows track info once media metadata arrives. It takes the title and description
 * from the item, and artist, album and year from the metadata, or empty strings when the metadata
 * is null. It then refreshes the owner's view, marks the info as shown, removes dialog 3, shows
 * dialog 2 and logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177956$17 implements MetadataCallback {

	Audio177956$17(final Audio177956 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.removeDialog(3);
		outer.resetTrackInfoFields();
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoView();
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio177956 outer;
	final AudioItem item;
	
}
