/*
 * Runnable that opens the track-info dialog without metadata, using only the audio item's title
 * and description and emptying the other fields.
 */
package com.belnorex.bible.king.james;

/**
 * Shows the track info dialog without metadata.
 */
final class Audio177974$18 implements Runnable {
	final Audio177974 this$0;
	final AudioItem audioItem;

	Audio177974$18(Audio177974 audio, AudioItem audioItem) {
		this$0 = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio177974.clearTrackInfo(this$0);
		// Here the dialog is prepared before the fields below are set, the reverse of the order
		// used when metadata arrives.
		Audio177974.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = audioItem.title; 
		this$0.trackInfoArtist = ""; 
		this$0.trackInfoAlbum = "";  
		this$0.trackInfoYear = "";  
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Audio177974.refreshTrackInfo(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
