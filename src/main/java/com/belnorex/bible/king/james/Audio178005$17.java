/*
 * Handles a metadata result for a track by removing dialog 3, filling the owner's track-info
 * fields and showing dialog 2. Artist, album and year come from the metadata, or are blank when it
 * is null, and the Shoutcast field is always cleared. An analytics event is then logged.
 */
package com.belnorex.bible.king.james;

final class Audio178005$17
	implements MetadataCallback
{
	final Audio178005 owner;
	final AudioItem item;

	Audio178005$17(Audio178005 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = this.item.title;
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
