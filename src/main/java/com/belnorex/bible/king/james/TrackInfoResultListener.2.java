package com.belnorex.bible.king.james;

/**
 * Passes track metadata results to Audio177937 for the given item.
 */
final class TrackInfoResultListener implements TrackMetadataLoader.ResultListener {
	final Audio177937 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio177937 owner, AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}

    @Override
    public final void onResult(TrackMetadata2 metadata) {
        Audio177937.computeTrackInfo(this.owner, this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two error codes keep the returned html; other errors are ignored.
        if((errorCode == -3) || (errorCode == -1)) {
            this.owner.lastBadHtml = html;
        }
    }
}
