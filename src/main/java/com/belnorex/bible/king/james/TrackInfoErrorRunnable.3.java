package com.belnorex.bible.king.james;

/**
 * Shows dialog 2 with only the track title and description when metadata could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final private AudioItem track ;

	final private Audio177953 outer ;

	TrackInfoErrorRunnable( Audio177953 outer, AudioItem track )
	{
		this.outer = outer ;
		this.track = track ;
	}

	@Override
	public void run()
	{
		final Audio177953 audio = this.outer ;
		audio.removeDialog( 3 ) ;
		Audio177953.resetTrackInfo( audio ) ;
		// prepareTrackInfo runs here before the fields are filled in, unlike in
		// TrackInfoLoadedCallback.
		Audio177953.prepareTrackInfo( audio ) ;

		audio.trackInfoTitle = track.title ;
		audio.trackInfoArtist = "" ;
		audio.trackInfoAlbum = "" ;
		audio.trackInfoYear = "" ;
		audio.trackInfoShoutcast = "" ;
		audio.trackInfoDescription = track.description ;

		Audio177953.layoutTrackInfo( audio ) ;
		audio.showingTrackInfo = true ;
		audio.showDialog( 2 ) ;

		Analytics.trackEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" ) ;
	}
}
