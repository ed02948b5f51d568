/*
 * Shows the track info dialog with only the item's title and description, blanking the artist,
 * album, year and Shoutcast fields. It records an analytics event marking the error path.
 */
package com.belnorex.bible.king.james;

final class Audio177916$18 implements Runnable {
	final Audio177916 owner;
	final AudioItem item;

	Audio177916$18(Audio177916 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio177916.resetTrackInfoViews(owner);
		Audio177916.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio177916.applyTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
