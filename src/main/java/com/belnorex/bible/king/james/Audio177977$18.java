/*
 * Fallback that shows dialog 2 with only the item's title and description, leaving all other
 * track-info fields empty. It logs a different analytics label from the metadata path.
 */
package com.belnorex.bible.king.james;

final class Audio177977$18 implements Runnable {
    final Audio177977 this$0;
    final AudioItem val$item;

    Audio177977$18(Audio177977 audio, AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio177977.clearTrackInfo(this$0);
        // Unlike the metadata callback, the dialog is prepared before the fields are filled;
        // refreshTrackInfo runs after they are set.
        Audio177977.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio177977.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
