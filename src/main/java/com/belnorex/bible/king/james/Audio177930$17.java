/*
 * Metadata callback for one AudioItem that closes the fetching dialog, releases the metadata
 * retriever, fills the outer object's info fields from the item and the returned metadata, calls
 * loadAdInfo, shows the track-info dialog and logs an analytics event marked "MediaMetadata".
 */
package com.belnorex.bible.king.james;

final class Audio177930$17 implements MetadataCallback {
        final Audio177930 outer;
        private final AudioItem item;

        Audio177930$17(final Audio177930 audio, final AudioItem item) {
            outer = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(final TrackMetadata trackMetadata) {
            outer.removeDialog(Audio177930.DIALOG_GET_TRACK_INFO_ID);

            outer.releaseMetadataRetriever();

            outer.infoTitle = item.title;

            // With null metadata, artist, album and year are set to empty strings, so nothing from
            // an earlier track remains in those fields.
            if (trackMetadata != null) {
                outer.infoArtist = trackMetadata.artist;
                outer.infoAlbum = trackMetadata.album;
                outer.infoYear = trackMetadata.year;

            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }

            outer.infoShoutcast = "";
            outer.infoDescription = item.description;
            outer.addAmazonTags();
            // The flag is set before showDialog, so it is already true when the dialog is created.
            outer.showingTrackInfo = true;
            outer.loadAdInfo();

            outer.showDialog(Audio177930.DIALOG_TRACK_INFO_ID);

            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
