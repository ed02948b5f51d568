/*
 * Shows the track info dialog for an item with only its title and description filled in, after
 * removing dialog 3, and logs an analytics event labelled as an asset file descriptor error.
 */
package com.belnorex.bible.king.james;

final class Audio619340$18 implements Runnable {
	final AudioItem item; 
	Audio619340$18(Audio619340 activity, AudioItem inItem){ 
		owner = activity;
		item = inItem;
	}
	
	@Override
	public final void run(){
		owner.removeDialog(3);
		Audio619340.clearTrackInfo(owner);
		// The dialog is prepared here before the fields are filled in.
		Audio619340.prepareTrackInfoDialog(owner);
		owner.mTrackInfoTitle = item.title;
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		Audio619340.refreshTrackInfo(owner);
		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", ANALYTICS_LABEL_ERROR_ASSET_FILE_DESCRIPTOR);
	}

	final Audio619340 owner;
	static final String ANALYTICS_LABEL_ERROR_ASSET_FILE_DESCRIPTOR = "Error (AssetFileDescriptor)";
}
