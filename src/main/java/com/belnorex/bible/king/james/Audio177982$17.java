/*
 * Receives the fetched metadata for the item an Audio177982 instance asked about and shows it in
 * track-info dialog 2, after closing dialog 3. Artist, album and year come from the metadata, or
 * are blank when it is null, while title and description always come from the item. The fields are
 * filled before refreshTrackInfo and showDialog run, so the dialog shows them.
 */
package com.belnorex.bible.king.james;

final class Audio177982$17 implements MetadataCallback {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audio177982 this$0;

    Audio177982$17(Audio177982 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        this.this$0.removeDialog(3);
        Audio177982.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio177982.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio177982.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
