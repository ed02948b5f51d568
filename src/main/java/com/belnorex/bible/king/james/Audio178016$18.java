/*
 * Fills the activity's track info from the audio item alone, setting every metadata field to an
 * empty string and showing dialog 2 in place of dialog 3.
 */
package com.belnorex.bible.king.james;

/**
 * Shows the track info dialog without metadata when the metadata could not be
 * read.
 */
final class Audio178016$18 implements Runnable {

    Audio178016$18(
            com.belnorex.bible.king.james.Audio178016 activity, com.belnorex.bible.king.james.AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set and refreshed, whereas the
        // metadata path calls it after refreshTrackInfo.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final com.belnorex.bible.king.james.Audio178016 outer;
    final com.belnorex.bible.king.james.AudioItem item;
}
