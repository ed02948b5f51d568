package com.belnorex.bible.king.james;

final class TrackInfoListener 
		implements MetadataCallback
{
	TrackInfoListener(
			Audio178000 instance,
			AudioItem item)
	{
		this.audio = instance;
		this.item = item;
	}

	private final Audio178000	audio;

	private final AudioItem	item;

	@Override
	public final void onTrackInfoLoaded(TrackMetadata trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.hideTrackInfoProgress();
		this.audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year blank rather than null.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The shoutcast field is cleared on every path so no value carries over from an earlier
		// track.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// All fields are assigned before fillTrackInfoDialog runs, and dialog 2 is shown last.
		this.audio.fillTrackInfoDialog();
		this.audio.showingTrackInfo = true;
		this.audio.refreshTrackInfoViews();
		this.audio.showDialog(2);
		Analytics.trackEvent(
				"Audio", 
				"Show Track Info", 
				"MediaMetadata");
	}

}
