package com.belnorex.bible.king.james;

final class Audio177963$16 implements MetadataLoader.ResultListener {
	final Audio177963 audio;
	final AudioItem item;

	Audio177963$16(final Audio177963 owner, final AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void onResult(final TrackMetadata2 trackMetadata2) {
		audio.showTrackInfo(item, trackMetadata2);
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		// Only codes -3 and -1 keep the stream's uri in lastBadHtml. Any other code is dropped.
		if (statusCode == -3 || statusCode == -1) {
			audio.lastBadHtml = item.uri;
		}
	}
}
