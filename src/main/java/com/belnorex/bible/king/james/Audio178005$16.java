package com.belnorex.bible.king.james;

final class Audio178005$16 implements MetadataLoader.ResultListener
{
	final AudioItem item;
	final Audio178005 owner;

	Audio178005$16(Audio178005 paramPlayer, AudioItem paramAudioItem)
	{
		owner = paramPlayer;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackMetadata2 paramTrackMetadata2)
	{
		owner.showTrackInfo(this.item, paramTrackMetadata2);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 store the stream's uri in lastBad7Html. Other error codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			owner.lastBad7Html = this.item.uri;
	}
}
