package com.belnorex.bible.king.james;

final class Audio178012$17
	implements MetadataCallback
{
	final Audio178012 audio;
	final AudioItem item;

	Audio178012$17(Audio178012 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata metadata)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio178012.access$4900(this.audio);
		this.audio.trackInfoName = this.item.name;
		if (metadata != null)
		{
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoTitle = metadata.title;
		}
		else
		{
			// Null metadata leaves empty strings, so the dialog never reads null fields.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoTitle = "";
		}
		this.audio.trackInfoComment = "";
		this.audio.trackInfoPath = this.item.path;
		Audio178012.access$4700(this.audio);
		// Set before showDialog(2), which displays these fields.
		this.audio.trackInfoReady = true;
		Audio178012.access$5100(this.audio);
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
