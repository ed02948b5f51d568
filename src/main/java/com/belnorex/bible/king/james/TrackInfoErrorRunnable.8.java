package com.belnorex.bible.king.james;

/**
 * Used when metadata cannot be read. It shows dialog 2 with only the item's title and description;
 * the other fields are blank.
 */
final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(Audio178003 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio178003.resetTrackInfo(outer);
		Audio178003.prepareTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio178003.refreshTrackInfo(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	private final AudioItem item;
	private final Audio178003 outer;
	
}
