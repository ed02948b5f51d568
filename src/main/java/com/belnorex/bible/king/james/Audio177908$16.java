/*
 * Passes a metadata lookup result for one AudioItem back to its Audio177908, either showing the
 * track info or recording the item's uri on certain error codes.
 */
package com.belnorex.bible.king.james;

final class Audio177908$16 implements MetadataLoader.ResultListener {
	final Audio177908 audio177908;
	final AudioItem item;

	Audio177908$16(Audio177908 audio177908, AudioItem item) {
		this.audio177908 = audio177908;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 result) {
		audio177908.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only codes -3 and -1 record the stream's uri; other codes are ignored.
		if (statusCode == -3 || statusCode == -1) {
			// Each matching error overwrites any uri stored earlier in lastBad7Html.
			audio177908.lastBad7Html = item.uri;
		}
	}

}
