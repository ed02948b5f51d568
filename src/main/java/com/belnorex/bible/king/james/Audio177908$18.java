/*
 * Shows the track-info dialog for one AudioItem from its title and description alone, blanks the
 * other fields, and logs the event as the error fallback.
 */
package com.belnorex.bible.king.james;

final class Audio177908$18 implements Runnable {
	final Audio177908 audio177908;
	final AudioItem item;

	Audio177908$18(Audio177908 audio177908, AudioItem item) {
		this.audio177908 = audio177908;
		this.item = item;
	}

	@Override
	public final void run() {
		audio177908.removeDialog(3);
		audio177908.cancelTrackInfoLookup();
		// Unlike the metadata callback, this path calls prepareTrackInfoDialog before the fields
		// are filled.
		audio177908.prepareTrackInfoDialog();
		audio177908.trackInfoTitle = item.title;
		audio177908.trackInfoArtist = "";
		audio177908.trackInfoAlbum = "";
		audio177908.trackInfoYear = "";
		audio177908.trackInfoShoutcast = "";
		audio177908.trackInfoDescription = item.description;
		audio177908.updateTrackInfoText();
		audio177908.showingTrackInfo = true;
		audio177908.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
