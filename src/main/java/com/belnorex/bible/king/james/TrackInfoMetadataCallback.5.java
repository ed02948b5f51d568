package com.belnorex.bible.king.james;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	TrackInfoMetadataCallback( final Audio177978 owner, final AudioItem item )
	{
		this.owner = owner;
		this.item = item;

	}

	@Override
	public void onMetadataLoaded( final TrackMetadata md )
	{
		// Dialog 3 is removed before dialog 2 is shown. A null md leaves artist, album and year
		// blank.
		owner.removeDialog( 3 );
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if ( md != null )
		{
			owner.trackInfoArtist = md.artist;
			owner.trackInfoAlbum = md.album;
			owner.trackInfoYear = md.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Views are updated before showDialog, so the dialog opens with these values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoButtons();
		owner.showDialog( 2 );
		Analytics.sendEvent( "Audio", "Show Track Info", "MediaMetadata" );
	}
	final Audio177978 owner;
	final AudioItem item;
}
