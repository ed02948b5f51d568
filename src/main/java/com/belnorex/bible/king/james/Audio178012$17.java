/*
 * Fills the activity's track info fields for one item from its media metadata, then removes dialog
 * 3, shows dialog 2 and logs an analytics event.
 */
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
	public final void onMetadata(TrackMetadata metadata)
	{
		this.audio.removeDialog(3);
		// Fields are cleared before they are set, so values from a track shown earlier never carry
		// over; null metadata leaves artist, album and year as empty strings.
		Audio178012.clearTrackInfo(this.audio);
		this.audio.infoTitle = this.item.title;
		if (metadata != null)
		{
			this.audio.infoArtist = metadata.artist;
			this.audio.infoAlbum = metadata.album;
			this.audio.infoYear = metadata.year;
		}
		else
		{
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = this.item.description;
		Audio178012.refreshTrackInfo(this.audio);
		this.audio.showingTrackInfo = true;
		Audio178012.prepareTrackInfoDialog(this.audio);
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
