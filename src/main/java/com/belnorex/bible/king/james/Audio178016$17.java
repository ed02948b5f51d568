/*
 * Handles the metadata result for one audio item by copying it into the activity's track info
 * fields, refreshing them and then showing dialog 2 in place of dialog 3; the activity and item
 * are fixed at construction.
 */
package com.belnorex.bible.king.james;

final class Audio178016$17 implements MetadataCallback {

    Audio178016$17(
            com.belnorex.bible.king.james.Audio178016 activity, com.belnorex.bible.king.james.AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog: artist, album and year become empty strings, while
        // title and description always come from the item.
        if(trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final com.belnorex.bible.king.james.Audio178016 outer;
    final com.belnorex.bible.king.james.AudioItem item;
}
