/*
 * Shows the track info dialog once metadata arrives for an item. It removes dialog 3 and clears
 * the fields, then fills the title and description from the item and the artist, album and year
 * from the metadata. Those three are left blank when the metadata is null. It then refreshes the
 * views, prepares and shows dialog 2, and logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177922$17 implements MetadataCallback {
    final Audio177922 activity;
    final AudioItem item;

    Audio177922$17( Audio177922 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        activity.removeDialog( 3);
        activity.clearTrackInfoFields();
        activity.trackTitle = item.title;
        // A null result still opens the dialog, with just the item's own title and description.
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog( 2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
