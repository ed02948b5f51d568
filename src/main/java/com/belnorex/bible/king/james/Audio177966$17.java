/*
 * Once metadata for an item arrives, closes dialog 3, fills the activity's track-info fields from
 * the item and that metadata, then shows dialog 2 and logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177966$17
    implements MetadataCallback
{

    final Audio177966 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadata(TrackMetadata tm)
    {
        this$0.removeDialog(3);
        Audio177966.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Null metadata blanks artist, album and year rather than leaving earlier values.
        if(tm != null)
        {
            this$0.trackInfoArtist = tm.artist;
            this$0.trackInfoAlbum = tm.album;
            this$0.trackInfoYear = tm.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio177966.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        // Called after the fields are filled and refreshed, so the dialog is prepared with current
        // data.
        Audio177966.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio177966$17(Audio177966 audio177966, AudioItem audioitem)
    {
        this$0 = audio177966;
        val$item = audioitem;
    }
}
