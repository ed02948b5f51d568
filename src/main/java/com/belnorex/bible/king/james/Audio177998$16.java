package com.belnorex.bible.king.james;

// forwards metadata loader results to the audio activity
final class Audio177998$16
implements MetadataLoader.ResultListener  {
	final /* synthetic */ Audio177998 activity;
	final /* synthetic */ AudioItem track;

Audio177998$16(Audio177998 activity,
			final AudioItem audioItem) {
		super();
		this.activity = activity;
		this.track = audioItem;
	}

	// MetadataLoader.ResultListener

	@Override
	public final void onResult(TrackMetadata2 trackMetadata2) {
		this.activity.showTrackInfo(this.track, trackMetadata2);
	}

	@Override
	public final void onError(String html, int status) {
		// Only status -3 and -1 keep the failing stream's uri. Other failures are dropped.
		if (status == -3 || status == -1) {
			this.activity.lastBadHtml = this.track.uri;
		}
	}

}
