package com.belnorex.bible.king.james;

final class TrackInfoLoadListener implements MetadataLoader.ResultListener
{
	TrackInfoLoadListener( final Audio177978 owner, final AudioItem item )
	{
		this.owner = owner;
		this.item = item;

	}

	@Override
	public void onResult( final TrackMetadata2 md )
	{
		owner.showTrackInfo( item, md );
	}

	@Override
	public void onResponse( final String html, final int responseCode )
	{
		// Only response codes -3 and -1 keep the HTML in owner.lastBadHtml. Other codes are
		// ignored.
		if ( responseCode == -3 || responseCode == -1 )
		{
			owner.lastBadHtml = html;
		}
	}
	final Audio177978 owner;
	final AudioItem item;
}
