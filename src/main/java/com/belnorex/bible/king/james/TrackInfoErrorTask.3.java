package com.belnorex.bible.king.james;

final class TrackInfoErrorTask
		implements Runnable
{
	TrackInfoErrorTask(
			Audio178000 instance,
			AudioItem item)
	{
		this.audio = instance;
		this.item = item;
	}

	private final Audio178000	audio;

	private final AudioItem	item;

	@Override
	public final void run()
	{
		// Mirrors the null-metadata path of TrackInfoListener. A different analytics label keeps
		// the two apart.
		this.audio.removeDialog(3);
		this.audio.hideTrackInfoProgress();
		this.audio.refreshTrackInfoViews();
		// Everything except title and description is blanked.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.fillTrackInfoDialog();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics.trackEvent(
				"Audio", 
				"Show Track Info", 
				"Error (AssetFileDescriptor)");
	}

}
