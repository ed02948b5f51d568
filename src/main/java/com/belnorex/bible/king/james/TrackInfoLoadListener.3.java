package com.belnorex.bible.king.james;

/**
 * Passes metadata for one item to the activity. Errors do not close or show any dialog.
 */
final class TrackInfoLoadListener implements TrackMetadataLoader.ResultListener {

	TrackInfoLoadListener(Audio178003 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 trackMetadata) {
		Audio178003.showTrackInfo(this.outer, this.item, trackMetadata);
	}

	@Override
	public final void onError(String bad, int httpError) {
		// Remember the text only for error codes -3 and -1.
		if (httpError == -3
				|| httpError == -1) {
			outer.lastBadHtml = bad;
		}
	}
	private final AudioItem item;
	private final Audio178003 outer;
	
}
