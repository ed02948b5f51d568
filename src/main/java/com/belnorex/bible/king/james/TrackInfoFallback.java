package com.belnorex.bible.king.james;

final class TrackInfoFallback implements Runnable
{
	TrackInfoFallback( final Audio177978 owner, final AudioItem item )
	{
		this.owner = owner;
		this.item = item;

	}

	@Override
	public void run()
	{
			// Shows the same dialog as the metadata callback, but only title and description are
			// filled in. The analytics label shows this path was taken.
			owner.removeDialog( 3 );
			owner.resetTrackInfo();
			owner.updateTrackInfoButtons();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog( 2 );
			Analytics.sendEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
		}
	final Audio177978 owner;
	final AudioItem item;
}
