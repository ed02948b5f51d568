package com.belnorex.bible.king.james;

final class TrackInfoResultListener
		implements MetadataRequest.ResultListener
{
	final Audio179636 audio;
	final AudioItem item;


	TrackInfoResultListener(final Audio179636 audio_,
	                        final AudioItem item_)
	{
		super();

		audio = audio_;
		item = item_;
	}


	@Override
	public final void onResult(TrackMetadata2 metadata)
	{
		audio.onResult(item,
		               metadata);
	}


	/**
	 * Only action codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onError(String error, int action)
	{
		if (action == -3 || action == -1)
		{
			audio.lastBadHtml = error;
		}
	}
}
