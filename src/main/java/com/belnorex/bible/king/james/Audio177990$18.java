/*
 * Fallback used when track info could not be read. After removing dialog 3, it shows dialog 2 with
 * only the item's title and description, leaves every other field blank, and logs an analytics
 * event labelled as an AssetFileDescriptor error.
 */
package com.belnorex.bible.king.james;

final class Audio177990$18 implements Runnable {

	final Audio177990 this$0;
	final AudioItem val$item;
	
	Audio177990$18(Audio177990 audio177990, AudioItem audioitem)
	{
		super();
		this$0 = audio177990;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.mTrackInfoTitle = val$item.title;
		this$0.mTrackInfoArtist = "";
		this$0.mTrackInfoAlbum = "";
		this$0.mTrackInfoYear = "";
		this$0.mTrackInfoShoutcast = "";
		this$0.mTrackInfoDescription = val$item.description;
		this$0.refreshTrackInfo();
		this$0.mShowingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
		        "Error (AssetFileDescriptor)");
	}
}
