package com.belnorex.bible.king.james;

final class TrackInfoLoadCallback implements TrackInfoService.Listener
{
	final AudioItem track;
	final Audio177979 activity;
	
	TrackInfoLoadCallback(final Audio177979 activity, final AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		Audio177979.access$3100(this.activity, this.track, trackInfo);
	}

	@Override
	public final void onResponse(String html, int status)
	{
		// Only responses with status -3 or -1 keep their HTML on the activity as lastBadHtml.
		if (status == -3 || status == -1)
			this.activity.lastBadHtml = html;
	}
}
