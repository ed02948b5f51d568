/*
 * Fallback for when a track's metadata could not be read: it shows the track info dialog with only
 * the track's title and description and logs an error-labelled analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio177999$18 implements Runnable {
    final Audio177999 outer;
    final AudioItem track;

    Audio177999$18(Audio177999 outer, AudioItem track) {
        super();

        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
