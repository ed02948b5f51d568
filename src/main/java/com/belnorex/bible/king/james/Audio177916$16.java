package com.belnorex.bible.king.james;

final class Audio177916$16 implements MetadataLoader.ResultListener {
	final Audio177916 owner;
	final AudioItem item;

	Audio177916$16(Audio177916 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata2 trackMetadata) {
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// The stream's uri is kept only for error codes -3 and -1. Every other error is dropped
		// without any action.
		if ( (errorCode == -3)
				|| (errorCode == -1) ) {
			owner.lastBadHtml = item.uri;
		}
	}
}
