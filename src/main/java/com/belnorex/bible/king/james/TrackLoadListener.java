package com.belnorex.bible.king.james;

final class TrackLoadListener 
		implements MediaLoader2.ResultListener
{
	TrackLoadListener(
			Audio178000 instance,
			AudioItem item)
	{
		this.audio = instance;
		this.item = item;
	}

	private final Audio178000	audio;

	private final AudioItem	item;

	@Override
	public final void onTrackLoaded(TrackMetadata2 tm2)
	{
		this.audio.onTrackLoaded(this.item, tm2);
	}

	@Override
	public final void onLoadError(String errorMessage, int errorCode)
	{
		// Only error codes -3 and -1 record the message; any other error is dropped.
		if (errorCode == -3 ||
				errorCode == -1)
			this.audio.lastBadHtml = errorMessage;
	}

}
