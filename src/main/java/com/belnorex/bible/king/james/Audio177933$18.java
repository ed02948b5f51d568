/*
 * Fallback Runnable that shows track info with only the item's title and description; every
 * metadata field is empty. Unlike the metadata callback, it calls access$5100 before setting the
 * fields rather than after access$4700.
 */
package com.belnorex.bible.king.james;

final class Audio177933$18
implements Runnable
{
    final Audio177933 owner;
    final AudioItem item;

    Audio177933$18(Audio177933 audio177933, AudioItem item)
    {
        this.owner = audio177933;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audio177933.access$4900(this.owner);
        Audio177933.access$5100(this.owner);
        this.owner.mTrackInfoTitle = this.item.title;
        this.owner.mTrackInfoArtist = "";
        this.owner.mTrackInfoAlbum = "";
        this.owner.mTrackInfoYear = "";
        this.owner.mTrackInfoShoutcast = "";
        this.owner.mTrackInfoDescription = this.item.description;
        Audio177933.access$4700(this.owner);
        this.owner.mShowingTrackInfo = true;
        this.owner.showDialog(2);
        // The label marks this as the error path rather than the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
