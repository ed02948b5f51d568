package com.belnorex.bible.king.james;

/**
 * Used when metadata cannot be read. Shows dialog 2 like TrackInfoMetadataCallback, but only title
 * and description are filled.
 */
final class TrackInfoErrorRunnable
		implements Runnable
{
	final Audio179636 audio;
	final AudioItem item;


	TrackInfoErrorRunnable(final Audio179636 audio,
	                       final AudioItem item)
	{
		super();

		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run()
	{
		// the metadata could not be read, so just show
		// the title and description
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.removeTrackInfoTextView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.addTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.sendEvent("Audio",
		                    "Show Track Info",
		                    "Error (AssetFileDescriptor)");
	}
}
