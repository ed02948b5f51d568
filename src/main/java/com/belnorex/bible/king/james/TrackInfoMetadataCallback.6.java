package com.belnorex.bible.king.james;

final class TrackInfoMetadataCallback implements TrackMetadataListener
{
	final AudioItem track;
	final Audio177979 activity;
	
	TrackInfoMetadataCallback(final Audio177979 activity, final AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}

	/**
	 * A null response still opens dialog 2, with artist, album and year blank rather than left
	 * over from an earlier track.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata serviceResponse)
	{
		this.activity.removeDialog(3);

		Audio177979.access$4900(this.activity);
		
    	this.activity.trackInfoTitle = this.track.title;
    	
    	// Now get the other details
    	if (serviceResponse != null)
    	{
        	this.activity.trackInfoArtist = serviceResponse.artist;
        	this.activity.trackInfoAlbum = serviceResponse.album;
        	this.activity.trackInfoYear = serviceResponse.year;
    	}
    	else
    	{
        	this.activity.trackInfoArtist = "";
        	this.activity.trackInfoAlbum = "";
        	this.activity.trackInfoYear = "";
    	}
    	// trackInfoShoutcast is always cleared here, so no earlier value is shown.
    	this.activity.trackInfoShoutcast = "";
    	this.activity.trackInfoDescription = this.track.description;
		Audio177979.access$4700(this.activity);
    	this.activity.showingTrackInfo = true;
    	Audio177979.access$5100(this.activity);
    	this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
