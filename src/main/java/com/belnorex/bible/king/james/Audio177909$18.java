package com.belnorex.bible.king.james;

final class Audio177909$18 implements Runnable {

	final AudioItem val$item;
	final Audio177909 this$0;

	Audio177909$18(Audio177909 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run() {
		// Fallback path: only title and description come from the item. prepareTrackInfoDialog runs
		// before the fields are set here, but after them in Audio177909$17.
		this$0.removeDialog(3);
		Audio177909.clearTrackInfo(this$0);
		Audio177909.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio177909.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
