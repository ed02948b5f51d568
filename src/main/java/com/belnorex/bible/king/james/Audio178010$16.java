/*
 * Receives the result of a metadata request for one AudioItem and passes found metadata to the
 * owning activity's showTrackInfo.
 */
package com.belnorex.bible.king.james;

final class Audio178010$16
	implements com.belnorex.bible.king.james.MetadataLoader.ResultListener
{
	final Audio178010 owner;
	final AudioItem item;

	Audio178010$16(Audio178010 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata2 track)
	{
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the html in lastBadHtml; other errors are dropped.
		if(errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}
}
