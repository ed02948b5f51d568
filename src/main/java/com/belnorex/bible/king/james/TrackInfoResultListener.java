package com.belnorex.bible.king.james;

/**
 * Passes metadata for one item to its owner for display.
 */
final class TrackInfoResultListener implements ResultListener {

	Audio177935	owner;
	AudioItem	item;

	TrackInfoResultListener(Audio177935 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the HTML. Other errors are dropped.
		if (status == -3 || status == -1)
			owner.lastBadHtml = html;
	}

}
