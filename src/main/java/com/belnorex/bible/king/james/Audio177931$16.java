package com.belnorex.bible.king.james;

final class Audio177931$16 implements MetadataLoader.ResultListener {
	final Audio177931 audio; final AudioItem item;

	Audio177931$16(Audio177931 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}
	
	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only error codes -3 and -1 keep the stream's uri on the activity; other codes discard
		// it.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = item.uri;
		}
	}
}
