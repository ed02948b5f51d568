/*
 * Shows dialog 2 with only the item's title and description, blanks the artist, album, year and
 * shoutcast text, and logs an analytics event labelled as an error.
 */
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
		Audio178012.clearTrackInfo(this.audio);
		// Unlike the metadata callback, this prepares the dialog before the fields are filled in.
		Audio178012.prepareTrackInfoDialog(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = this.item.description;
		Audio178012.refreshTrackInfo(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
