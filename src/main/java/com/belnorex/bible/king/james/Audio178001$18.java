package com.belnorex.bible.king.james;

/*  Show track info basics.
 */
final class Audio178001$18 implements Runnable {
	final Audio178001 this$0;
	final AudioItem item;

	Audio178001$18(Audio178001 activity, AudioItem trackToInfo) {
		this$0 = activity;
		item = trackToInfo;
	}

	@Override
	public final void run() {
		// Fallback path when the metadata can't be read: only the item's title and description are
		// shown, and the other fields are blank.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
