/*
 * Shows the track info dialog for one audio item using only the item's title and description, with
 * the other track info fields empty; this path is logged as an AssetFileDescriptor error.
 */
package com.belnorex.bible.king.james;

final class Audio177964$18 implements Runnable
{

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio177964.clearTrackInfo(this.owner);
		// Unlike the metadata path, the dialog is prepared here before the fields are filled.
		Audio177964.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio177964.refreshTrackInfo(this.owner);
		// indicate that the track info dialog is showing
		this.owner.showingTrackInfo = true;
		// display the dialog
		this.owner.showDialog(2);

		// track the event
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

	}

	final Audio177964 owner;
	final AudioItem item;

	Audio177964$18(Audio177964 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
