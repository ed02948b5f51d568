package com.belnorex.bible.king.james;

final class Audio178012$18
	implements Runnable
{
	final Audio178012 audio;
	final AudioItem item;

	Audio178012$18(Audio178012 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Audio178012.access$4900(this.audio);
		Audio178012.access$5100(this.audio);
		this.audio.trackInfoName = this.item.name;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoTitle = "";
		this.audio.trackInfoComment = "";
		this.audio.trackInfoPath = this.item.path;
		Audio178012.access$4700(this.audio);
		this.audio.trackInfoReady = true;
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
