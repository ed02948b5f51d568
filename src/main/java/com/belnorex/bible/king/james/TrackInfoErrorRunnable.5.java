package com.belnorex.bible.king.james;

final class TrackInfoErrorRunnable implements Runnable
{
	final AudioItem track;
	final Audio177979 activity;

	TrackInfoErrorRunnable(final Audio177979 activity, final AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}

	/**
	 * When metadata cannot be read, dialog 2 still opens, showing the track's own title and
	 * description with every other field blank.
	 */
	public final void run()
	{
		this.activity.removeDialog(3);
		Audio177979.access$4900(this.activity);
		Audio177979.access$5100(this.activity);
    	this.activity.trackInfoTitle = this.track.title;
    	this.activity.trackInfoArtist = "";
    	this.activity.trackInfoAlbum = "";
    	this.activity.trackInfoYear = "";
    	this.activity.trackInfoShoutcast = "";
    	this.activity.trackInfoDescription = this.track.description;
		Audio177979.access$4700(this.activity);
    	this.activity.showingTrackInfo = true;
    	this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
