package com.belnorex.bible.king.james;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio177945            activity;
    final AudioItem item;

    TrackInfoErrorRunnable(com.belnorex.bible.king.james.Audio177945 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.checkTempMediaPlayer();
        activity.getTrackInfoTextView();
        
        // Only title and description come from the item; every other field is blanked, as when
        // metadata is null.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.makeHtmlTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // This label keeps this path apart from the MediaMetadata one in the analytics events.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
