/*
 * Removes dialog 3 and shows dialog 2 for one AudioItem with only its title and description filled
 * in and every other field blank, then logs an event labelled as an AssetFileDescriptor error.
 */
package com.belnorex.bible.king.james;

final class Audio177968$18 implements Runnable {
    final Audio177968 this$0;
    final AudioItem val$audioItem;

    Audio177968$18(Audio177968 playlistActivity, AudioItem audioItem) {
        this.this$0 = playlistActivity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio177968.resetTrackInfoFields(this.this$0);
        Audio177968.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // Here prepareTrackInfoDialog runs before the fields are set, while updateTrackInfoViews
        // runs after, so the views get the values assigned above.
        Audio177968.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
