package com.belnorex.bible.king.james;

/**
 * Receives the result of a metadata lookup for an audio item.
 */
final class Audio177974$16 implements MetadataLoader.ResultListener {
	final Audio177974 this$0;
	final AudioItem audioItem;

	Audio177974$16(Audio177974 audio, AudioItem audioItem) {
		this$0 = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final TrackMetadata2 trackMetadata2) {
		this$0.showTrackInfo(audioItem, trackMetadata2);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 store the stream's uri in lastBadHtml; other codes keep the previous
		// value.
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastBadHtml = audioItem.uri;
		}
	}
}
