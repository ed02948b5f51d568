package com.belnorex.bible.king.james;

final class Audio619340$17 implements MetadataCallback {
	final AudioItem item; 
	Audio619340$17(Audio619340 activity, AudioItem inItem){ 
		owner = activity;
		item = inItem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. The fields are filled first, and the dialog is
	 * then built afresh from them.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata){
		owner.removeDialog(3);
		Audio619340.clearTrackInfo(owner);
		owner.mTrackInfoTitle = item.title;
		// Null metadata leaves artist, album and year blank rather than null. Title and
		// description always come from the item.
		if (metadata != null) {
			owner.mTrackInfoArtist = metadata.artist;
			owner.mTrackInfoAlbum = metadata.album;
			owner.mTrackInfoYear = metadata.year;
		} 
		else {
			owner.mTrackInfoArtist = "";
			owner.mTrackInfoAlbum = "";
			owner.mTrackInfoYear = "";
		} 
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		Audio619340.refreshTrackInfo(owner);
		owner.mShowingTrackInfo = true;
		Audio619340.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio619340 owner;
}
