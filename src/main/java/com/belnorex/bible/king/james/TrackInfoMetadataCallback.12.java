package com.belnorex.bible.king.james;

final class TrackInfoMetadataCallback
		implements MetadataCallback
{
	final Audio179636 audio;
	final AudioItem item;


	TrackInfoMetadataCallback(final Audio179636 audio,
	                          final AudioItem item)
	{
		super();

		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;

		if (metadata != null)
		{
			audio.trackInfoArtist =
					metadata.artist;
			audio.trackInfoAlbum =
					metadata.album;
			audio.trackInfoYear =
					metadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// Shoutcast is always blank for items read this way.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.addTrackInfoText();
		audio.showingTrackInfo = true;
		audio.removeTrackInfoTextView();
		audio.showDialog(2);
		Analytics.sendEvent("Audio",
		                    "Show Track Info",
		                    "MediaMetadata");
	}
}
