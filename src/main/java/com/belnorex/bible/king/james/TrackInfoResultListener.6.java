package com.belnorex.bible.king.james;

final class TrackInfoResultListener
implements TrackMetadataFetcher.ResultListener {
	final Audio177992 outer;
	final AudioItem track;

	TrackInfoResultListener(Audio177992 audio, AudioItem item) {
		outer = audio;
		track = item;
	}

	@Override
	public final void onResult(TrackMetadata2 trackMetadata2) {
		Audio177992.showTrackInfo(outer, track, trackMetadata2);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML in lastBadHtml; other errors are ignored.
		if (errorCode != -3) {
			if (errorCode != -1) {
				return;
			}
		}
		outer.lastBadHtml = html;
	}
}
