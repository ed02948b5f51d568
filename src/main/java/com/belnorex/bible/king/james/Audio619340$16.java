package com.belnorex.bible.king.james;

/**
 * Hands remote metadata to the owner for display.
 */
final class Audio619340$16 implements MetadataLoader.ResultListener {
	final AudioItem item; 
	Audio619340$16(Audio619340 activity, AudioItem inItem){ 
		owner = activity;
		item = inItem;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata){
		owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String responseStr, int responseCode) {
		// Only codes -3 and -1 keep the stream's uri in lastBad7Html; other errors are dropped.
		if ((responseCode == -3) 
			|| (responseCode == -1)) {
			owner.mLastBadHtml = this.item.uri;
		}
	}
	final Audio619340 owner;
}
