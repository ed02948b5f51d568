package com.belnorex.bible.king.james;

/**
 * Passes the item's loaded metadata back to Audio178012.
 */
final class Audio178012$16 implements MetadataLoader.ResultListener
{
	final Audio178012 audio;
	final AudioItem item;

	Audio178012$16(Audio178012 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata)
	{
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the stream's uri; other errors are ignored.
		if ((code == -3) || (code == -1))
			this.audio.lastBadHtml = this.item.uri;
	}
}
