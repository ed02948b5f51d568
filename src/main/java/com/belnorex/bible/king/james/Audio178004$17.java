/*
 * Metadata callback bound to one activity and one audio item. When metadata arrives, it removes
 * dialog 3, fills the track-info fields (title and description from the item; artist, album and
 * year from the metadata), shows dialog 2 and logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio178004$17 implements MetadataCallback
{
    final Audio178004 activity;

    final AudioItem item;

    Audio178004$17(Audio178004 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * @param trackMetadata the metadata for our track to be displayed in the dialog
     */
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year left empty.
        if(trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
