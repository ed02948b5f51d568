/*
 * Passes a metadata lookup result for one item to Audio177971's showTrackInfo. On error code -3 or
 * -1 it records the item's uri in lastBadHtml, and any other code is ignored.
 */
package com.belnorex.bible.king.james;

final class Audio177971$16 implements MetadataLoader.ResultListener {
	final Audio177971 audio;
	final AudioItem item;
	
	Audio177971$16(final Audio177971 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 trackInfo) {
    	audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int error) {
		if (error == -3) {
			audio.lastBadHtml = item.uri;
		} else if (error == -1) {
			audio.lastBadHtml = item.uri;
		}
	}
}
