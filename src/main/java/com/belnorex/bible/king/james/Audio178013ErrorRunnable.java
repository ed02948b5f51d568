/*
 * Runnable built from the owning Audio178013 and the failed track; it replaces the progress dialog
 * with the track-info dialog, fills that dialog from the track's own title and description, and
 * logs an analytics event.
 */
package com.belnorex.bible.king.james;

final class Audio178013ErrorRunnable implements Runnable {

    final Audio178013 owner;
    final AudioItem track;

    Audio178013ErrorRunnable(Audio178013 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        // close the progress dialog
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        // These are blanked because the track supplies only a title and a description.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        // show the track info dialog
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
