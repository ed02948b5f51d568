package com.belnorex.bible.king.james;

/*  Receives the result of a track info lookup and shows it.
 */
final class Audio178001$16 implements MetadataLoader.ResultListener {
	final Audio178001 activity;
	final AudioItem item;

	Audio178001$16(Audio178001 activity, AudioItem trackToInfo) {
		this.activity = activity;
		item = trackToInfo;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the stream's uri on the activity; others are ignored.
		if (errorCode == -3
				|| errorCode == -1
		) {
			activity.lastBadHtml = item.uri;
		}
	}
}
