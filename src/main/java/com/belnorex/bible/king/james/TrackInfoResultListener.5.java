package com.belnorex.bible.king.james;

final class TrackInfoResultListener implements TrackMetadataLoader.ResultListener {

	final Audio177991 owner;

	final AudioItem item;

	TrackInfoResultListener(Audio177991 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}

	@Override

	public final void onLoaded(TrackMetadata2 trackInfo) {

		owner.onTrackMetadataLoaded(item, trackInfo);
	}

	@Override

	public final void onLoadFailed(String url, int bytesReceived) {

		// Only these two codes record the url; every other failure is ignored.
		if (bytesReceived == -3 || bytesReceived == -1) {

			owner.lastBadHtml = url;
		}
	}
}
