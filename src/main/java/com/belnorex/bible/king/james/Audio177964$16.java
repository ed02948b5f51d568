package com.belnorex.bible.king.james;

final class Audio177964$16 implements MetadataLoader.ResultListener
{

	@Override
	public final void onResult(TrackMetadata2 trackInfo)
	{
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String badHtml, int httpStatus)
	{
		// Only -3 or -1 keep the stream's uri on the owner; other errors are ignored.
		if ((httpStatus == -3) || (httpStatus == -1))
		{
			this.owner.lastBadHtml = this.item.uri;
		}
	}

	final Audio177964 owner;
	final AudioItem item;
	
	Audio177964$16(Audio177964 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
