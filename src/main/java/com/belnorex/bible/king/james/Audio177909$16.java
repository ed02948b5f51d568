/*
 * Handles one item's metadata lookup: a result goes to showTrackInfo, while error statuses -3 or
 * -1 store the item's URI in lastBadHtml.
 */
package com.belnorex.bible.king.james;

final class Audio177909$16 implements MetadataLoader.ResultListener {

	final AudioItem val$item;
	final Audio177909 this$0;

	Audio177909$16(Audio177909 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 tm) {
		this$0.showTrackInfo(val$item, tm);
	}

	@Override
	public final void onError(String html, int status) {
		// Any other error status is ignored.
		if (status == -3 || status == -1) {
			this$0.lastBadHtml = val$item.uri;
		}
	}
}
