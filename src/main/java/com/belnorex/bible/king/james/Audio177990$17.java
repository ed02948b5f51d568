/*
 * Metadata callback bound to one AudioItem on an Audio177990 screen. It removes dialog 3 and fills
 * the track-info fields from the item and the result, blanking artist, album and year when the
 * result is null. It then shows dialog 2 and records an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177990$17 implements MetadataCallback {
	
	final Audio177990 this$0;
	final AudioItem val$item;
	
	Audio177990$17(Audio177990 audio177990, AudioItem audioitem)
	{
		super();
		this$0 = audio177990;
		val$item = audioitem;
	}

    @Override
    public final void onMetadata(TrackMetadata result)
	{
		
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.mTrackInfoTitle = val$item.title;
		if (result != null) {
			this$0.mTrackInfoArtist = result.artist;
			this$0.mTrackInfoAlbum = result.album;
			this$0.mTrackInfoYear = result.year;
		}
		else {
			this$0.mTrackInfoArtist = "";
			this$0.mTrackInfoAlbum = "";
			this$0.mTrackInfoYear = "";
		}
		this$0.mTrackInfoShoutcast = "";
		this$0.mTrackInfoDescription = val$item.description;
		this$0.refreshTrackInfo();
		this$0.mShowingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
