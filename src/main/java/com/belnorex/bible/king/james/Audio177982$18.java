/*
 * Shows track-info dialog 2 for an item with only its title and description filled and the other
 * fields blank, after closing dialog 3; the logged event names an AssetFileDescriptor error as the
 * cause. Unlike the metadata path, prepareTrackInfoDialog runs here before the fields are filled.
 */
package com.belnorex.bible.king.james;

final class Audio177982$18 implements Runnable {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audio177982 this$0;

    Audio177982$18(Audio177982 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio177982.clearTrackInfo(this.this$0);
        Audio177982.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio177982.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
