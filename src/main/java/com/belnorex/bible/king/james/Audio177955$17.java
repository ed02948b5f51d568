/*
 * Callback that copies the item's title and description, plus artist, album and year from the
 * returned metadata, into the activity's track-info fields, then swaps dialog 3 for dialog 2 and
 * logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177955$17 implements MetadataCallback {

    Audio177955$17(Audio177955 audio177955, AudioItem audioitem) {
	activity = audio177955;
	item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
	activity.removeDialog(3);
	Audio177955.access$4900(activity);
	activity.trackInfoTitle = item.title;
	// A null result still shows the dialog; the three fields are set to empty strings so no values
	// from an earlier track remain.
	if (trackmetadata != null) {
	    activity.trackInfoArtist = trackmetadata.artist;
	    activity.trackInfoAlbum = trackmetadata.album;
	    activity.trackInfoYear = trackmetadata.year;
	} else {
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	}
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	Audio177955.access$4700(activity);
	activity.showingTrackInfo = true;
	Audio177955.access$5100(activity);
	activity.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio177955 activity;
    final AudioItem item;
}
