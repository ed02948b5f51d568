/*
 * Fallback that shows track info from the item alone: it closes dialog 3, leaves artist, album,
 * year and shoutcast blank, shows dialog 2, and logs the error path to analytics.
 */
package com.belnorex.bible.king.james;

/*  Show track info basics.
 */
final class Audio178001$18 implements Runnable {
	final Audio178001 activity;
	final AudioItem item;

	Audio178001$18(Audio178001 activity, AudioItem trackToInfo) {
		this.activity = activity;
		item = trackToInfo;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
