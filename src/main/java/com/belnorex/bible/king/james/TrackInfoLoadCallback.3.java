package com.belnorex.bible.king.james;

final class TrackInfoLoadCallback implements MetadataLoader.ResultListener {

	final Audio177996 audio;
	final AudioItem item;

	TrackInfoLoadCallback(final Audio177996 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackMetadata2 metadata) {
		Audio177996.showTrackInfo(audio, item, metadata);
	}

	@Override
	public final void onStatus(final String error, final int requestId) {
		// Only request ids -3 and -1 store the error text. Other statuses are ignored.
		if ((requestId == -3) || (requestId == -1)) {
			audio.trackInfoError = error;
		}
	}

}
