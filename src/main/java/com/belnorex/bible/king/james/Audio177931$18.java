/*
 * Shows the track-info dialog with only the item's title and description, blanking the other
 * fields. It logs the AssetFileDescriptor error path to analytics.
 */
package com.belnorex.bible.king.james;

final class Audio177931$18 implements Runnable {
	final Audio177931 audio; final AudioItem item;

	Audio177931$18(Audio177931 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
