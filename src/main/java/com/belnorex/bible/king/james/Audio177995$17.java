/*
 * Callback that fills the activity's track-info fields from the item and the returned metadata,
 * then shows dialog 2 in place of dialog 3 and logs an analytics event. When metadata is null, the
 * artist, album and year are set to empty strings.
 */
package com.belnorex.bible.king.james;

final class Audio177995$17 implements MetadataCallback {
    final Audio177995 activity;

    final AudioItem item;

    Audio177995$17(Audio177995 audio, AudioItem aItem) {
        this.activity = audio;
        this.item = aItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = this.item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, because this metadata source has no value
        // for it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoView();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
