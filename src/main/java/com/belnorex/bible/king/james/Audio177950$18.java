/*
 * Clears the track-info fields, removes dialog 3, then shows dialog 2 and logs the event under an
 * AssetFileDescriptor error label.
 */
package com.belnorex.bible.king.james;

// Shows the track info dialog with only the item's own title and description.
final class Audio177950$18 implements Runnable {
	
	final Audio177950 this$0;
	final AudioItem item;
	
	Audio177950$18(Audio177950 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio177950.clearTrackInfo(this$0);
		// Here prepareTrackInfoDialog runs before the fields are filled, and updateTrackInfoViews
		// then pushes the new values to the views.
		Audio177950.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio177950.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
