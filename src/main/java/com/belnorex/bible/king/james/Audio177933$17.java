/*
 * Metadata callback that closes dialog 3 and fills the owner's track-info fields, using the item's
 * title and description and the metadata's artist, album and year. It then calls access$4700,
 * marks the track info as shown, calls access$5100, opens dialog 2 and logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177933$17
implements MetadataCallback
{
    final Audio177933 owner;
    final AudioItem item;

    Audio177933$17(Audio177933 audio177933, AudioItem item)
    {
        this.owner = audio177933;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this.owner.removeDialog(3);
        Audio177933.access$4900(this.owner);
        this.owner.mTrackInfoTitle = this.item.title;
        // Null metadata still opens dialog 2, with artist, album and year left empty.
        if (metadata != null)
        {
            this.owner.mTrackInfoArtist = metadata.artist;
            this.owner.mTrackInfoAlbum = metadata.album;
            this.owner.mTrackInfoYear = metadata.year;
        }
        else
        {
            this.owner.mTrackInfoArtist = "";
            this.owner.mTrackInfoAlbum = "";
            this.owner.mTrackInfoYear = "";
        }
        this.owner.mTrackInfoShoutcast = "";
        this.owner.mTrackInfoDescription = this.item.description;
        Audio177933.access$4700(this.owner);
        this.owner.mShowingTrackInfo = true;
        Audio177933.access$5100(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
