package com.belnorex.bible.king.james;

final class Audio177955$16 implements MetadataLoader.ResultListener {

    Audio177955$16(Audio177955 audio177955, AudioItem audioitem) {
	activity = audio177955;
	item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata2 trackmetadata) {
	Audio177955.access$3100(activity, item, trackmetadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
	// Only codes -3 and -1 store the stream's uri in lastBadHtml; any other error code is ignored
	// here.
	if (statusCode == -3 || statusCode == -1) {
	    activity.lastBadHtml = item.uri;
	}
    }

    final Audio177955 activity;
    final AudioItem item;
}
