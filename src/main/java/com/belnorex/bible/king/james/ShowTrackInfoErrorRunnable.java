package com.belnorex.bible.king.james;

/**
 * Shows the track info dialog with only the item's title and description when metadata could not
 * be read.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {

	Audio177935	owner;
	AudioItem	item;

	ShowTrackInfoErrorRunnable(Audio177935 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Unlike ShowTrackInfoCallback, the layout is reset before the fields are filled.
		owner.resetTrackInfoLayout();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
