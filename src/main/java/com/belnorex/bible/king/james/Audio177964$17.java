/*
 * Fills the owner's track info fields from one audio item and the metadata passed in, then marks
 * the track info dialog as showing, displays it and logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177964$17 implements MetadataCallback
{

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this.owner.removeDialog(3);
		Audio177964.clearTrackInfo(this.owner);
		// initialize the track info strings
		this.owner.trackInfoTitle = this.item.title;
		// Null metadata still shows the dialog: artist, album and year are set to empty strings so
		// each field holds a defined value.
		if (metadata != null)
		{
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio177964.refreshTrackInfo(this.owner);
		// indicate that the track info dialog is showing
		this.owner.showingTrackInfo = true;
		Audio177964.prepareTrackInfoDialog(this.owner);
		// display the dialog
		this.owner.showDialog(2);

		// track the event
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio177964 owner;
	final AudioItem item;

	Audio177964$17(Audio177964 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
