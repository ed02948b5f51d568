/*
 * Shows the track-info dialog using only the item's title and description, with every metadata
 * field blank, and logs the event under an error label.
 */
package com.belnorex.bible.king.james;

final class Audio177966$18
    implements Runnable
{

    final Audio177966 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio177966.clearTrackInfo(this$0);
        // Here the dialog is prepared before the fields are set, the reverse of the metadata
        // callback's order.
        Audio177966.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio177966.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio177966$18(Audio177966 audio177966, AudioItem audioitem)
    {
        this$0 = audio177966;
        val$item = audioitem;
    }
}
