package com.belnorex.bible.king.james;

final class Audio178005$16 implements MetadataLoader.ResultListener
{
	final AudioItem item;
	final Audio178005 owner;

	Audio178005$16(Audio178005 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata)
	{
		owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 store the stream's uri in lastBad7Html. Other error codes are ignored.
		if ((errorCode == -3) || (errorCode == -1))
			owner.lastBad7Html = this.item.uri;
	}
}
