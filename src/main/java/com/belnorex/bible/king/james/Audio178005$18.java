/*
 * Fallback run when track metadata cannot be read: after removing dialog 3 it shows dialog 2 with
 * only the item's title and description, leaves every other track-info field blank, and logs an
 * analytics event naming the AssetFileDescriptor error.
 */
package com.belnorex.bible.king.james;

final class Audio178005$18 implements Runnable
{
	final AudioItem item;
	final Audio178005 owner;

	Audio178005$18(Audio178005 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
