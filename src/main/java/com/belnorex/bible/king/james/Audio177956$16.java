/*
 * Listener for a track metadata lookup: a result is shown as track info for the stored item
 * through the owning Audio177956, and on status code -3 or -1 the returned HTML is kept in
 * lastBadHtml.
 */
package com.belnorex.bible.king.james;

final class Audio177956$16 implements MetadataLoader.ResultListener {

	Audio177956$16(final Audio177956 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(final TrackMetadata2 result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			outer.lastBadHtml = html;
		}
	}

	final Audio177956 outer;
	final AudioItem item;
	
}
