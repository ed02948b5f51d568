package com.belnorex.bible.king.james;

final class Audio177971$18 implements Runnable {
	final Audio177971 audio;
	final AudioItem item;

	Audio177971$18(final Audio177971 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Shows the item's own title and description with artist, album and year blanked. Here the old
	 * info dialog is removed before the fields are set.
	 */
	@Override
	public final void run() {
		// Dialog 3 is the "please wait" dialog, dialog 2 the track info dialog
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoForDialog();

		audio.showingTrackInfo = true;
		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
