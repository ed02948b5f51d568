package com.belnorex.bible.king.james;

/**
 * Routes the metadata result to the item captured when this listener was created.
 */
final class Audio177990$16 implements MetadataLoader.ResultListener {
	
	final Audio177990 this$0;
	final AudioItem val$item;
	
	Audio177990$16(Audio177990 audio177990, AudioItem audioitem)
	{
		super();
		this$0 = audio177990;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata2 result)
	{
		this$0.showTrackInfo(val$item, result);
	}
	
	@Override
	public final void onError(String html, int httpResultCode)
	{
        // Only these two codes store the stream's uri in lastBadHtml; other failures are dropped.
        if (httpResultCode == -3 || httpResultCode == -1) {
            this$0.mLastBadHtml = val$item.uri;
        }
	}
}
