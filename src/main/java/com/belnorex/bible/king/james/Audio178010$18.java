/*
 * Shows the track info dialog for one AudioItem with only its title and description, leaving
 * artist, album, year and stream fields empty.
 */
package com.belnorex.bible.king.james;

final class Audio178010$18
	implements Runnable
{
	final Audio178010 owner;
	final AudioItem item;

	Audio178010$18(Audio178010 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio178010.clearTrackInfo(owner);
		// Unlike the metadata callback, the dialog is prepared here before the fields are filled
		// and refreshed.
		Audio178010.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio178010.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
