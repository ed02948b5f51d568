package com.belnorex.bible.king.james;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio177991 owner;

	final AudioItem item;

	TrackInfoErrorRunnable(Audio177991 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override

	public final void run() {

		// The loading dialog and the timeout are closed before the info dialog opens.
		owner.removeDialog(3); // track loading dialog
		owner.cancelTimedOutProgressDialog();
		owner.closeSwipeTouchListener();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2); // track info dialog

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
