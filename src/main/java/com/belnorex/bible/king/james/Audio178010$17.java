/*
 * Fills the activity's track info fields from a metadata callback for one AudioItem, then shows
 * dialog 2 after removing dialog 3.
 */
package com.belnorex.bible.king.james;

final class Audio178010$17
	implements com.belnorex.bible.king.james.MetadataCallback
{
	final Audio178010 owner;
	final AudioItem item;

	Audio178010$17(Audio178010 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo)
	{
		owner.removeDialog(3);
		Audio178010.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// Title and description always come from the item; without metadata, artist, album and
		// year are set to empty strings.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are all set before refreshing, so the refreshed view and the prepared dialog
		// show the new values.
		Audio178010.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio178010.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");

	}
}
