/*
 * Runnable that shows the track-info dialog with only the item's title and description, blanking
 * artist, album, year and shoutcast; its analytics label marks the AssetFileDescriptor error path.
 */
package com.belnorex.bible.king.james;

final class Audio177955$18 implements Runnable {

    Audio177955$18(Audio177955 audio177955, AudioItem audioitem) {
	activity = audio177955;
	item = audioitem;
    }

    @Override
    public final void run() {
	activity.removeDialog(3);
	Audio177955.access$4900(activity);
	// Unlike the metadata callback, access$5100 runs here before the fields are set.
	Audio177955.access$5100(activity);
	activity.trackInfoTitle = item.title;
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	Audio177955.access$4700(activity);
	activity.showingTrackInfo = true;
	activity.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio177955 activity;
    final AudioItem item;
}
