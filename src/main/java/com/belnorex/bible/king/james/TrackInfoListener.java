package com.belnorex.bible.king.james;

/**
 * Shows track info on a result; on failure it only keeps the response text for some codes.
 */
final class TrackInfoListener implements TrackInfoLookup.ResultListener
{
	final private AudioItem track ;

	final private Audio177953 outer ;

	TrackInfoListener( Audio177953 outerObj, AudioItem track )
	{
		this.outer = outerObj ;

		this.track = track ;
	}

	@Override
	public void onResult( TrackMetadata2 metadata )
	{
		//
		// Show track info with the retrieved metadata.
		//
		Audio177953.showTrackInfo( this.outer, track, metadata ) ;
	}

	@Override
	public void onError( String responseString, int errorCode )
	{
		//
		// Keep the response text for these error codes.
		//
		if (( errorCode == -3 )  ||
				( errorCode == -1 ))
		{
			this.outer.lastBadHtml = responseString ;
		}
	}
}
