package com.belnorex.bible.king.james;

// forwards metadata loader results to the audio activity
final class Audio177998$16
implements MetadataLoader.ResultListener  {
	final /* synthetic */ Audio177998 this$0;
	final /* synthetic */ AudioItem val$track;

Audio177998$16(Audio177998 audio177998,
			final AudioItem audioItem) {
		super();
		this.this$0 = audio177998;
		this.val$track = audioItem;
	}

	// MetadataLoader.ResultListener

	@Override
	public final void onResult(TrackMetadata2 trackMetadata2) {
		this.this$0.showTrackInfo(this.val$track, trackMetadata2);
	}

	@Override
	public final void onError(String html, int status) {
		// Only status -3 and -1 keep the failing stream's uri. Other failures are dropped.
		if (status == -3 || status == -1) {
			this.this$0.lastBadHtml = this.val$track.uri;
		}
	}

}
