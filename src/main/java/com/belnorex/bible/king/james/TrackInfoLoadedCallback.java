package com.belnorex.bible.king.james;

final class TrackInfoLoadedCallback implements MetadataCallback
{
	final private AudioItem track ;

	final private Audio177953 outer ;

	TrackInfoLoadedCallback( Audio177953 outer, AudioItem track )
	{
		this.outer = outer ;
		this.track = track ;
	}

	@Override
	public void onMetadataLoaded( TrackMetadata track ) 
	{
		final Audio177953 audio = this.outer ;

		//
		// Show the retrieved metadata, or the info
		// we have locally if there is none.
		//
		audio.removeDialog( 3 ) ;
		Audio177953.resetTrackInfo( audio ) ;

		//
		// Proceed immediately to show the track info,
		// with or without metadata.
		//
		audio.trackInfoTitle = this.track.title ;

		//
		// If we have meta data.
		//
		if ( track != null ) 
		{
			audio.trackInfoArtist = track.artist ;
			audio.trackInfoAlbum = track.album ;
			audio.trackInfoYear = track.year ;
		} 
		else
		{
			audio.trackInfoArtist = "" ;
			audio.trackInfoAlbum = "" ;
			audio.trackInfoYear = "" ;
		}

		audio.trackInfoShoutcast = "" ;

		audio.trackInfoDescription = this.track.description ;

		Audio177953.layoutTrackInfo( audio ) ;

		audio.showingTrackInfo = true ;
		Audio177953.prepareTrackInfo( audio ) ;
		audio.showDialog( 2 ) ;

		Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" ) ;

		return ;
	}
}
