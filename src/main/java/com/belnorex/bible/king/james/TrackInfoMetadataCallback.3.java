package com.belnorex.bible.king.james;

final class TrackInfoMetadataCallback implements MetadataCallback
{
    final Audio177945            activity;
    final AudioItem item;

    TrackInfoMetadataCallback(com.belnorex.bible.king.james.Audio177945 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Every track-info field is assigned before makeHtmlTrackInfo and showDialog run.
        activity.removeDialog(3);
        activity.checkTempMediaPlayer();
        activity.trackInfoTitle = item.title;
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else
        {
            // Null metadata blanks these fields, so values from an earlier track do not linger.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blank on this path, whatever the metadata holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.makeHtmlTrackInfo();
        activity.showingTrackInfo = true;
        activity.getTrackInfoTextView();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
