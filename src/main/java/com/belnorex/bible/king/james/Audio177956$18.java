/*
 * Fallback that shows track info using only the item's title and description, with artist, album,
 * year and shoutcast blank. It removes dialog 3, shows dialog 2 and logs an event naming the
 * AssetFileDescriptor error.
 */
package com.belnorex.bible.king.james;

final class Audio177956$18 implements Runnable {

	Audio177956$18(final Audio177956 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoFields();
		outer.prepareTrackInfoView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio177956 outer;
	final AudioItem item;
	
}
