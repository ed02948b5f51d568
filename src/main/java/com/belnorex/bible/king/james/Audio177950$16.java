package com.belnorex.bible.king.james;

final class Audio177950$16 implements MetadataLoader.ResultListener {
	
	final Audio177950 this$0;
	final AudioItem item;
	
	Audio177950$16(Audio177950 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 track) {
		Audio177950.showTrackInfo(this$0, item, track);
	}
	
	@Override
	public final void onError(String html, int statusCode) {
		// Only statusCode -3 or -1 records the stream's uri. Any other value leaves lastBadHtml
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			this$0.lastBadHtml = item.uri;
		}
	}
}
